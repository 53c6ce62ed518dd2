package com.welrono.plugin.collection;

import com.welrono.plugin.model.PlayerSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Tracks active fights between players to provide bidirectional PvP context.
 * When player A attacks player B, both get full snapshots captured when they join the fight.
 */
public class FightTracker {

    private final SnapshotService snapshotService;
    
    // Active fights: Map<PlayerUUID, FightContext>
    private final Map<UUID, FightContext> activeFights = new ConcurrentHashMap<>();
    
    // Cooldown tracking: Map<AttackerUUID, NextAllowedLogTick>
    private final Map<UUID, Long> hitCooldowns = new ConcurrentHashMap<>();
    
    private static final long FIGHT_TIMEOUT_MS = 30_000; // 30 seconds of inactivity ends the fight
    private static final int HIT_COOLDOWN_TICKS = 100;   // 5 seconds between logging the same attacker

    public FightTracker(SnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }

    /**
     * Record a hit between attacker and victim. Both players get full snapshots.
     * 
     * @param attacker The player dealing damage
     * @param victim The player receiving damage
     * @param tick Current server tick for cooldown tracking
     * @return HitResult containing snapshots and fight context, or null if a repeated hit is on cooldown
     */
    public HitResult recordHit(Player attacker, Player victim, long tick) {
        UUID attackerUuid = attacker.getUniqueId();
        UUID victimUuid = victim.getUniqueId();
        long now = System.currentTimeMillis();
        
        // Get or create fight context
        FightContext attackerFight = activeFights.get(attackerUuid);
        FightContext victimFight = activeFights.get(victimUuid);
        
        FightContext fight;
        boolean attackerNewToFight = false;
        boolean victimNewToFight = false;
        
        if (attackerFight == null && victimFight == null) {
            // New fight between these players
            fight = new FightContext(now);
            attackerNewToFight = true;
            victimNewToFight = true;
        } else if (attackerFight != null && victimFight == null) {
            // Attacker has an ongoing fight, add victim to it
            fight = attackerFight;
            victimNewToFight = true;
        } else if (attackerFight == null && victimFight != null) {
            // Victim has an ongoing fight, add attacker to it
            fight = victimFight;
            attackerNewToFight = true;
        } else if (attackerFight == victimFight) {
            // Same fight - both already participants
            fight = attackerFight;
        } else {
            // Different fights - merge them
            fight = mergeFights(attackerFight, victimFight);
        }
        
        // Update fight timestamp
        fight.lastActivityMs = now;
        
        PlayerSnapshot attackerSnapshot = null;
        PlayerSnapshot victimSnapshot = null;
        
        // Capture full snapshots for NEW participants
        if (attackerNewToFight) {
            attackerSnapshot = snapshotService.captureFullSnapshot(attacker);
            fight.addParticipant(attackerUuid, attacker.getName(), attackerSnapshot, now);
            activeFights.put(attackerUuid, fight);
        }
        
        if (victimNewToFight) {
            victimSnapshot = snapshotService.captureFullSnapshot(victim);
            fight.addParticipant(victimUuid, victim.getName(), victimSnapshot, now);
            activeFights.put(victimUuid, fight);
        }
        
        // Check if this attacker has hit this victim before in this fight
        boolean isFirstAttackInDirection = fight.recordAttack(attackerUuid, victimUuid);
        
        // If this is the first attack in this direction, capture a fresh attacker snapshot
        if (!attackerNewToFight && isFirstAttackInDirection) {
            attackerSnapshot = snapshotService.captureFullSnapshot(attacker);
            fight.updateSnapshot(attackerUuid, attackerSnapshot);
        }
        
        // Check cooldown - don't log if still on cooldown
        Long cooldownUntil = hitCooldowns.get(attackerUuid);
        // A null entry (attacker never logged, or cleared by cleanup or endFightForPlayer) counts
        // as off cooldown. The window is per attacker, not per victim, so hitting a second player
        // within 100 ticks is still on cooldown.
        boolean onCooldown = cooldownUntil != null && tick < cooldownUntil;
        if (!onCooldown) {
            // The cooldown restarts only when a hit is allowed through, so continuous hitting is
            // logged once per 100 ticks rather than being pushed back forever.
            hitCooldowns.put(attackerUuid, tick + HIT_COOLDOWN_TICKS);
        }
        
        // Repeated hit in a known direction: log without snapshots only when not on cooldown
        if (!attackerNewToFight && !victimNewToFight && !isFirstAttackInDirection) {
            if (!onCooldown) {
                return new HitResult(true, null, null, fight, false);
            }
            // Callers must treat null as "skip logging"; it is returned only for a repeated,
            // already-seen direction while on cooldown.
            return null;
        }
        
        // Get snapshots for the result (may be from fight context if not newly captured)
        PlayerSnapshot attackerResultSnapshot = attackerSnapshot != null ? attackerSnapshot : fight.getSnapshot(attackerUuid);
        PlayerSnapshot victimResultSnapshot = victimSnapshot != null ? victimSnapshot : fight.getSnapshot(victimUuid);
        
        // True only when an existing participant first hits someone who hit them, e.g. B, hit
        // earlier by A, now hits A. A brand-new attacker never counts as retaliating.
        boolean isRetaliation = isFirstAttackInDirection && !attackerNewToFight
                && fight.getVictims(victimUuid).contains(attackerUuid);
        
        return new HitResult(
                true, // shouldLog
                attackerResultSnapshot,
                victimResultSnapshot,
                fight,
                isRetaliation
        );
    }

    /**
     * Get the fight context for a player.
     */
    public FightContext getFightContext(UUID playerUuid) {
        return activeFights.get(playerUuid);
    }

    /**
     * Remove a player from their active fight.
     * If at most one participant remains, the fight is removed entirely.
     */
    public void endFightForPlayer(UUID playerUuid) {
        // Removing the caller's entry first means a player with no fight still gets their cooldown
        // cleared below.
        FightContext fight = activeFights.remove(playerUuid);
        if (fight != null) {
            fight.removeParticipant(playerUuid);
            // If fight has only one participant left, remove remaining too
            if (fight.getParticipantCount() <= 1) {
                for (UUID remaining : fight.getParticipantUuids()) {
                    activeFights.remove(remaining);
                    hitCooldowns.remove(remaining);
                }
            }
        }
        hitCooldowns.remove(playerUuid);
    }

    /**
     * Clean up stale fights that haven't had activity in a while.
     */
    public void cleanupStaleFights() {
        long now = System.currentTimeMillis();
        // Collected as a set because every participant's entry points at the same context; each
        // stale fight is then cleared once for all its members.
        Set<FightContext> staleFights = new HashSet<>();
        
        for (Map.Entry<UUID, FightContext> entry : activeFights.entrySet()) {
            // Any participant's entry can mark the fight stale, since lastActivityMs lives on the
            // shared context. 30 s without a hit ends it.
            if (now - entry.getValue().lastActivityMs > FIGHT_TIMEOUT_MS) {
                staleFights.add(entry.getValue());
            }
        }
        
        for (FightContext fight : staleFights) {
            for (UUID uuid : fight.getParticipantUuids()) {
                activeFights.remove(uuid);
                hitCooldowns.remove(uuid);
            }
        }
    }

    /**
     * Handle player quit - clean up their fight.
     */
    public void onPlayerQuit(UUID playerUuid) {
        endFightForPlayer(playerUuid);
    }

    private FightContext mergeFights(FightContext fight1, FightContext fight2) {
        // Use the older fight as the base
        FightContext target = fight1.startTimeMs < fight2.startTimeMs ? fight1 : fight2;
        FightContext source = target == fight1 ? fight2 : fight1;
        
        // Move all participants to target
        for (UUID uuid : source.getParticipantUuids()) {
            ParticipantData data = source.getParticipantData(uuid);
            // Existing participants in the target keep their own data; only newcomers are copied
            // over with their original join time and snapshot.
            if (data != null && !target.hasParticipant(uuid)) {
                target.addParticipant(uuid, data.name, data.initialSnapshot, data.joinedAtMs);
            }
            // Every source participant is repointed, including ones already in the target, so no
            // map entry is left referring to the discarded fight.
            activeFights.put(uuid, target);
        }
        
        // Merge attack records
        target.mergeAttacks(source);
        
        return target;
    }

    /**
     * Result of a recorded hit, containing all necessary data for logging.
     */
    public record HitResult(
            boolean shouldLog,
            PlayerSnapshot attackerSnapshot,
            PlayerSnapshot victimSnapshot,
            FightContext fight,
            boolean isRetaliation
    ) {}

    /**
     * Participant data within a fight.
     */
    public static class ParticipantData {
        public final String name;
        public final PlayerSnapshot initialSnapshot;
        public final long joinedAtMs;
        
        public ParticipantData(String name, PlayerSnapshot initialSnapshot, long joinedAtMs) {
            this.name = name;
            this.initialSnapshot = initialSnapshot;
            this.joinedAtMs = joinedAtMs;
        }
    }

    /**
     * Context for an active fight involving one or more players.
     */
    public static class FightContext {
        public final long startTimeMs;
        public long lastActivityMs;
        
        // All participants in this fight
        private final Map<UUID, ParticipantData> participants = new ConcurrentHashMap<>();
        
        // Who has attacked whom in this fight: Map<AttackerUUID, Set<VictimUUID>>
        private final Map<UUID, Set<UUID>> attackGraph = new ConcurrentHashMap<>();
        
        public FightContext(long startTimeMs) {
            this.startTimeMs = startTimeMs;
            this.lastActivityMs = startTimeMs;
        }
        
        public void addParticipant(UUID uuid, String name, PlayerSnapshot snapshot, long joinedAtMs) {
            participants.put(uuid, new ParticipantData(name, snapshot, joinedAtMs));
        }
        
        public void removeParticipant(UUID uuid) {
            participants.remove(uuid);
            // Drops the player both as an attacker and, below, as a victim, so determineRole and
            // getAttackers no longer report them.
            attackGraph.remove(uuid);
            // Also remove as a victim from all attackers
            for (Set<UUID> victims : attackGraph.values()) {
                victims.remove(uuid);
            }
        }
        
        public boolean hasParticipant(UUID uuid) {
            return participants.containsKey(uuid);
        }
        
        public ParticipantData getParticipantData(UUID uuid) {
            return participants.get(uuid);
        }
        
        public PlayerSnapshot getSnapshot(UUID uuid) {
            ParticipantData data = participants.get(uuid);
            return data != null ? data.initialSnapshot : null;
        }
        
        public int getParticipantCount() {
            return participants.size();
        }
        
        public Set<UUID> getParticipantUuids() {
            // A copy, so callers can remove map entries or participants while looping without
            // touching this set.
            return new HashSet<>(participants.keySet());
        }
        
        /**
         * Record that attacker hit victim. Returns true if this is the first hit in this direction.
         */
        public boolean recordAttack(UUID attacker, UUID victim) {
            Set<UUID> victims = attackGraph.computeIfAbsent(attacker, k -> ConcurrentHashMap.newKeySet());
            // Set.add returns false for a direction already recorded, which is how the first hit
            // from attacker to victim is detected.
            return victims.add(victim);
        }
        
        public void updateSnapshot(UUID uuid, PlayerSnapshot snapshot) {
            ParticipantData existing = participants.get(uuid);
            if (existing != null) {
                // ParticipantData is immutable, so it is replaced, keeping name and join time.
                // Unknown players are ignored.
                participants.put(uuid, new ParticipantData(existing.name, snapshot, existing.joinedAtMs));
            }
        }
        
        public void mergeAttacks(FightContext other) {
            for (Map.Entry<UUID, Set<UUID>> entry : other.attackGraph.entrySet()) {
                // Attack edges from both fights are unioned; directions already seen in either
                // fight stay "not first".
                attackGraph.computeIfAbsent(entry.getKey(), k -> ConcurrentHashMap.newKeySet())
                         .addAll(entry.getValue());
            }
        }
        
        /**
         * Get all attackers who have hit this player in this fight.
         */
        public Set<UUID> getAttackers(UUID victimUuid) {
            Set<UUID> attackers = new HashSet<>();
            for (Map.Entry<UUID, Set<UUID>> entry : attackGraph.entrySet()) {
                if (entry.getValue().contains(victimUuid)) {
                    attackers.add(entry.getKey());
                }
            }
            return attackers;
        }
        
        /**
         * Get all victims this player has hit.
         */
        public Set<UUID> getVictims(UUID attackerUuid) {
            Set<UUID> victims = attackGraph.get(attackerUuid);
            return victims != null ? new HashSet<>(victims) : new HashSet<>();
        }
        
        /**
         * Build a summary of all participants for inclusion in combat logs.
         */
        public List<Map<String, Object>> buildParticipantSummary(UUID excludeUuid) {
            List<Map<String, Object>> summary = new ArrayList<>();
            for (Map.Entry<UUID, ParticipantData> entry : participants.entrySet()) {
                UUID uuid = entry.getKey();
                // The excluded player is the reference point that determineRole checks each role
                // against, e.g. the player who died.
                if (uuid.equals(excludeUuid)) continue;
                
                ParticipantData data = entry.getValue();
                Map<String, Object> participant = new HashMap<>();
                participant.put("uuid", uuid.toString());
                participant.put("name", data.name);
                participant.put("role", determineRole(uuid, excludeUuid));
                // Health is included only when a snapshot with vitals exists; otherwise the key is
                // left out rather than written as null.
                if (data.initialSnapshot != null && data.initialSnapshot.getVitals() != null) {
                    participant.put("initial_health", data.initialSnapshot.getVitals().getHealth());
                }
                summary.add(participant);
            }
            return summary;
        }
        
        private String determineRole(UUID participantUuid, UUID deadPlayerUuid) {
            // Set.of() stands in for players with no outgoing attacks, so lookups never hit null.
            boolean attackedDead = attackGraph.getOrDefault(participantUuid, Set.of()).contains(deadPlayerUuid);
            boolean wasAttackedByDead = attackGraph.getOrDefault(deadPlayerUuid, Set.of()).contains(participantUuid);
            
            if (attackedDead && wasAttackedByDead) {
                return "mutual_combatant";
            } else if (attackedDead) {
                return "attacker";
            } else if (wasAttackedByDead) {
                return "victim";
            } else {
                return "bystander";
            }
        }
    }
}
