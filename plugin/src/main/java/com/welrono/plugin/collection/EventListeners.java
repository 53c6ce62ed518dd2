/*
 * Turns Bukkit player and world events into queued McaEvent records, each carrying an event type,
 * the world's game tick, the player's UUID, a full snapshot from SnapshotService, an
 * event-specific data map and an environment map from captureContext. Join and quit bracket the
 * per-player state: join opens snapshot and session tracking and seeds the last-chunk map, and
 * quit records the final snapshot, closes the sessions and clears the three per-player maps and
 * the fight tracker entry. Hits that leave a player at 5.0 health or less cache the inventory for
 * the later death event. FightTracker decides which PvP hits are logged. Movement writes
 * chunk-entry rows through a separate persister call instead of the event queue.
 */
package com.welrono.plugin.collection;

import com.welrono.plugin.McaPlugin;
import com.welrono.plugin.model.McaEvent;
import com.welrono.plugin.model.PlayerSnapshot;
import com.welrono.plugin.persistence.EventPersister;
import com.welrono.plugin.persistence.SessionManager;
import com.welrono.plugin.util.DimensionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Event listeners - captures player actions with full context.
 * Logged events include a PlayerSnapshot for inventory/state tracking.
 */
public class EventListeners implements Listener {

    /**
     * Supplies the config flags checked by the handlers and the logger used on join and quit.
     */
    private final McaPlugin plugin;
    private final SnapshotService snapshotService;
    private final EventPersister eventPersister;
    private final SessionManager sessionManager;
    /**
     * Filled by onEntityDamageByEntity when a hit leaves 5.0 health or less, taken out by
     * onPlayerDeath, and dropped on quit. An entry from a hit the player survived is kept until
     * the next death or quit.
     */
    private final Map<UUID, List<ItemStack>> preDeathInventoryCache = new ConcurrentHashMap<>();
    /**
     * Game tick of each player's last logged mob kill, used by onEntityDeath to throttle. Only
     * logged kills update it, and quit removes it.
     */
    private final Map<UUID, Long> lastMobKillTick = new ConcurrentHashMap<>();
    /**
     * Created in the constructor from the same SnapshotService. PvP hits feed it, death reads it
     * and then ends the fight, quit clears it, and getFightTracker shares it.
     */
    private FightTracker fightTracker;
    /**
     * Optional. It stays null until setTickCollector is called, and the join and quit handlers
     * skip it while it is null.
     */
    private TickCollector tickCollector;

    /** Last chunk position per player. Inline record keyed by player UUID. */
    private record ChunkPos(int x, int z, int y, String dimension) {}
    /**
     * Seeded on join, replaced only when onPlayerMove sees a new chunk or dimension, and removed
     * on quit.
     */
    private final Map<UUID, ChunkPos> lastChunk = new ConcurrentHashMap<>();

    public EventListeners(McaPlugin plugin, SnapshotService snapshotService, EventPersister eventPersister, SessionManager sessionManager) {
        this.plugin = plugin;
        this.snapshotService = snapshotService;
        this.eventPersister = eventPersister;
        this.sessionManager = sessionManager;
        this.fightTracker = new FightTracker(snapshotService);
    }

    /**
     * Joins and quits handled before this is called are not forwarded to the collector.
     */
    public void setTickCollector(TickCollector tickCollector) {
        this.tickCollector = tickCollector;
    }

    /**
     * Opens per-player tracking before capturing anything: snapshotService.startSession runs
     * before the first captureFullSnapshot, and initializeChunkTracking seeds lastChunk so the
     * first move inside the spawn chunk is not logged again. The same snapshot goes both to
     * SessionManager and to the player_join event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        long tick = player.getWorld().getGameTime();

        // Initialize snapshot tracking for this player
        snapshotService.startSession(player);
        initializeChunkTracking(player);

        // Register player with tick collector
        if (tickCollector != null) {
            tickCollector.onPlayerJoin(player);
        }

        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);
        sessionManager.startSession(player.getUniqueId(), player.getName(), tick, snapshot);

        Map<String, Object> eventData = new HashMap<>();
        // hasPlayedBefore is negated, so first_join is true only on the player's first visit to
        // this server.
        eventData.put("first_join", !player.hasPlayedBefore());
        eventData.put("join_message", event.getJoinMessage());

        eventPersister.enqueue(McaEvent.builder()
            .type("player_join")
            .serverTick(tick)
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());

        plugin.getLogger().info("Player joined: " + player.getName());
    }

    /**
     * Records the final state before anything is torn down. The snapshot and player_quit event
     * come first, then SessionManager closes the session with that same snapshot, and only after
     * that are the snapshot session and the per-player caches released.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        long tick = player.getWorld().getGameTime();

        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("quit_message", event.getQuitMessage());

        eventPersister.enqueue(McaEvent.builder()
            .type("player_quit")
            .serverTick(tick)
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());

        sessionManager.endSession(player.getUniqueId(), tick, snapshot);

        // Clean up tracking data
        snapshotService.endSession(player);
        // Removing each player's entries keeps the maps from growing with every player who has
        // ever joined, and it means a rejoin starts without an old chunk, throttle stamp or cached
        // inventory.
        cleanupChunkTracking(player);
        preDeathInventoryCache.remove(player.getUniqueId());
        fightTracker.onPlayerQuit(player.getUniqueId());
        lastMobKillTick.remove(player.getUniqueId());

        // Unregister from tick collector
        if (tickCollector != null) {
            tickCollector.onPlayerQuit(player);
        }

        plugin.getLogger().info("Player quit: " + player.getName());
    }

    /**
     * This handler does not set ignoreCancelled, so it checks cancellation itself; a cancelled
     * kick logs nothing.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerKick(PlayerKickEvent event) {
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("reason", event.getReason());

        eventPersister.enqueue(McaEvent.builder()
            .type("player_kick")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    /**
     * Records whether the respawn uses a bed or a respawn anchor, plus the target coordinates and
     * the target world's dimension name taken from the event's respawn location.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("bed_spawn", event.isBedSpawn());
        eventData.put("anchor_spawn", event.isAnchorSpawn());

        Location respawnLoc = event.getRespawnLocation();
        eventData.put("respawn_x", respawnLoc.getX());
        eventData.put("respawn_y", respawnLoc.getY());
        eventData.put("respawn_z", respawnLoc.getZ());
        eventData.put("respawn_world", DimensionUtils.getDimensionNamespace(respawnLoc.getWorld()));

        eventPersister.enqueue(McaEvent.builder()
            .type("player_respawn")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    /**
     * Builds one player_death event for the victim and, when another player gets kill credit, a
     * second pvp_kill event for the killer. The fight context is read at the start and the fight
     * is ended only as the last step, so both events see the same participant data.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        long tick = victim.getWorld().getGameTime();

        // Capture victim state BEFORE inventory is cleared
        PlayerSnapshot victimSnapshot = snapshotService.captureFullSnapshot(victim);

        // Get fight context for participant tracking
        FightTracker.FightContext fightContext = fightTracker.getFightContext(victim.getUniqueId());

        // Get last damage info from the victim
        EntityDamageEvent lastDamage = victim.getLastDamageCause();
        // With no recorded damage cause the death is still logged, with cause UNKNOWN and
        // final_damage 0.
        String deathCause = lastDamage != null ? lastDamage.getCause().name() : "UNKNOWN";
        double finalDamage = lastDamage != null ? lastDamage.getFinalDamage() : 0;

        // Capture items that were in the death drops
        List<Map<String, Object>> drops = new ArrayList<>();
        // Each drop is reduced to its material name and stack size, so enchantments and other item
        // data are not recorded.
        for (ItemStack item : event.getDrops()) {
            Map<String, Object> drop = new HashMap<>();
            drop.put("type", item.getType().name());
            drop.put("amount", item.getAmount());
            drops.add(drop);
        }

        // Retrieve the pre-death inventory cached at EntityDamageByEntityEvent (before clear)
        List<Map<String, Object>> preDeathInventory = null;
        // remove both reads and clears the entry. It is null when no entity hit brought the player
        // to 5.0 health or less since the last death or join, for example on a fall death, and
        // then pre_death_inventory is left out of the event.
        List<ItemStack> preDeathInv = preDeathInventoryCache.remove(victim.getUniqueId());
        if (preDeathInv != null) {
            preDeathInventory = new ArrayList<>();
            for (ItemStack item : preDeathInv) {
                // getContents reports empty slots as null or AIR. Both are skipped, so the list
                // holds only real stacks.
                if (item != null && item.getType() != Material.AIR) {
                    Map<String, Object> itemMap = new HashMap<>();
                    itemMap.put("type", item.getType().name());
                    itemMap.put("amount", item.getAmount());
                    preDeathInventory.add(itemMap);
                }
            }
        }

        // Check if killed by player or mob
        Player killer = victim.getKiller();
        Map<String, Object> deathEventData = new HashMap<>();
        deathEventData.put("death_message", event.getDeathMessage());
        deathEventData.put("cause", deathCause);
        deathEventData.put("final_damage", finalDamage);
        deathEventData.put("dropped_exp", event.getDroppedExp());
        deathEventData.put("keep_inventory", event.getKeepInventory());
        deathEventData.put("keep_level", event.getKeepLevel());
        deathEventData.put("drops", drops);

        // Store pre-death inventory (all items that were on the player, including kept items)
        if (preDeathInventory != null) {
            deathEventData.put("pre_death_inventory", preDeathInventory);
        }

        // getKiller is set only when a player gets kill credit. Otherwise the killer comes from
        // the last damage event when that was entity damage: the entity type is recorded, plus the
        // name for living entities. Environmental deaths get no killer keys at all.
        if (killer != null) {
            deathEventData.put("killer_uuid", killer.getUniqueId().toString());
            deathEventData.put("killer_name", killer.getName());
            deathEventData.put("killer_type", "PLAYER");

            // Weapon used
            ItemStack weapon = killer.getInventory().getItemInMainHand();
            if (weapon.getType() != Material.AIR) {
                deathEventData.put("weapon_type", weapon.getType().name());
            }
        } else if (lastDamage instanceof EntityDamageByEntityEvent entityDamage) {
            Entity damager = entityDamage.getDamager();
            deathEventData.put("killer_type", damager.getType().name());
            if (damager instanceof LivingEntity living) {
                deathEventData.put("killer_name", living.getName());
            }
        }

        // Add fight participants
        if (fightContext != null) {
            // Participants are summarised from the victim's point of view. An empty summary is
            // left out rather than stored as an empty list.
            List<Map<String, Object>> participants = fightContext.buildParticipantSummary(victim.getUniqueId());
            if (!participants.isEmpty()) {
                deathEventData.put("fight_participants", participants);
            }
        }

        // Record death event for victim
        eventPersister.enqueue(McaEvent.builder()
            .type("player_death")
            .serverTick(tick)
            .playerUuid(victim.getUniqueId())
            .playerSnapshot(victimSnapshot)
            .eventData(deathEventData)
            .context(captureContext(victim))
            .build());

        // If killed by player, ALSO record as kill for the attacker
        if (killer != null) {
            // A second snapshot is taken so the pvp_kill event carries the killer's own state at
            // the moment of the kill, not the victim's.
            PlayerSnapshot killerSnapshot = snapshotService.captureFullSnapshot(killer);

            Map<String, Object> killEventData = new HashMap<>();
            killEventData.put("victim_uuid", victim.getUniqueId().toString());
            killEventData.put("victim_name", victim.getName());
            killEventData.put("death_message", event.getDeathMessage());

            // Weapon used for the kill
            ItemStack weapon = killer.getInventory().getItemInMainHand();
            if (weapon.getType() != Material.AIR) {
                killEventData.put("weapon_type", weapon.getType().name());
            }

            // Fight context
            if (fightContext != null) {
                // Victim's initial health from the fight tracking
                FightTracker.ParticipantData victimData = fightContext.getParticipantData(victim.getUniqueId());
                // The participant entry, its initial snapshot or its vitals may each be missing,
                // and in any of those cases victim_initial_health is simply omitted.
                if (victimData != null && victimData.initialSnapshot != null) {
                    PlayerSnapshot vs = victimData.initialSnapshot;
                    if (vs.getVitals() != null) {
                        killEventData.put("victim_initial_health", vs.getVitals().getHealth());
                    }
                }

                // Add other participants (what were attacker's opponents?)
                List<Map<String, Object>> participants = fightContext.buildParticipantSummary(killer.getUniqueId());
                // Remove the victim from this list (they're already in victim context above)
                participants.removeIf(p -> victim.getUniqueId().toString().equals(p.get("uuid")));
                if (!participants.isEmpty()) {
                    killEventData.put("fight_participants", participants);
                }
            }

            eventPersister.enqueue(McaEvent.builder()
                .type("pvp_kill")
                .serverTick(tick)
                .playerUuid(killer.getUniqueId())
                .playerSnapshot(killerSnapshot)
                .eventData(killEventData)
                .context(captureContext(killer))
                .build());
        }

        // End fight tracking for this player
        fightTracker.endFightForPlayer(victim.getUniqueId());
    }

    /**
     * Does two separate jobs. First it caches the inventory whenever any entity damages a player,
     * regardless of config or damager type. Then, only for player-on-player hits with PvP logging
     * on, it asks FightTracker whether to log and emits one attacker-side and one victim-side
     * event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Cache inventory right before potential death clears it
        if (event.getEntity() instanceof Player victim) {
            // The threshold uses health after this hit: health 8 with final damage 4 leaves 4,
            // which is at most 5.0, so the inventory is cached, while health 12 with the same hit
            // leaves 8 and caches nothing. The clone copies only the slot array, not the ItemStack
            // objects it refers to.
            if (victim.getHealth() - event.getFinalDamage() <= 5.0) {
                preDeathInventoryCache.put(victim.getUniqueId(),
                    Arrays.asList(victim.getInventory().getContents().clone()));
            }
        }

        // PvP logging is on when the key is absent from the config.
        if (!plugin.getConfig().getBoolean("events.log_pvp_combat", true)) {
            return;
        }

        // For arrows and other projectiles the damager is the projectile entity, not the shooter,
        // so those hits stop here.
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }

        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        long tick = attacker.getWorld().getGameTime();

        // Use FightTracker for fight-aware hit recording
        FightTracker.HitResult hitResult = fightTracker.recordHit(attacker, victim, tick);

        // Only log if FightTracker says we should
        if (hitResult == null || !hitResult.shouldLog()) {
            return;
        }

        // damage is the raw amount and finalDamage the amount left after reductions such as
        // armour. Both are stored in each event.
        double damage = event.getDamage();
        double finalDamage = event.getFinalDamage();
        // Predicted from the pre-hit health, because the damage event fires before the hit is
        // applied. It is clamped at zero, so health 3 and final damage 7 give 0 rather than -4.
        double victimHealthAfter = Math.max(0, victim.getHealth() - finalDamage);

        // Capture weapon info
        ItemStack weapon = attacker.getInventory().getItemInMainHand();
        // null marks an empty hand and keeps weapon_type and weapon_used out of both maps.
        String weaponType = weapon.getType() != Material.AIR ? weapon.getType().name() : null;

        Map<String, Object> attackerEventData = new HashMap<>();
        attackerEventData.put("damage", damage);
        attackerEventData.put("final_damage", finalDamage);
        attackerEventData.put("victim_uuid", victim.getUniqueId().toString());
        attackerEventData.put("victim_name", victim.getName());
        attackerEventData.put("victim_health_after", victimHealthAfter);
        if (weaponType != null) {
            attackerEventData.put("weapon_type", weaponType);
        }
        // is_retaliation is only written when true, so its absence means false.
        if (hitResult.isRetaliation()) {
            attackerEventData.put("is_retaliation", true);
        }

        // HitResult may carry no fresh snapshot for this hit. In that case the snapshot the fight
        // already holds for the attacker is used.
        PlayerSnapshot attackerSnapshot = hitResult.attackerSnapshot();
        if (attackerSnapshot == null) {
            attackerSnapshot = hitResult.fight().getSnapshot(attacker.getUniqueId());
        }

        // Emitted for every hit FightTracker approves, not only the opening one; is_retaliation
        // marks the hits it flags as retaliation.
        eventPersister.enqueue(McaEvent.builder()
            .type("pvp_first_attacker")
            .serverTick(tick)
            .playerUuid(attacker.getUniqueId())
            .playerSnapshot(attackerSnapshot)
            .eventData(attackerEventData)
            .context(captureContext(attacker))
            .build());

        // Log damage received for victim
        Map<String, Object> victimEventData = new HashMap<>();
        victimEventData.put("damage", damage);
        victimEventData.put("final_damage", finalDamage);
        victimEventData.put("attacker_uuid", attacker.getUniqueId().toString());
        victimEventData.put("attacker_name", attacker.getName());
        victimEventData.put("health_after", victimHealthAfter);
        if (weaponType != null) {
            victimEventData.put("weapon_used", weaponType);
        }

        // Uses the same fallback as the attacker side, taking the victim's entry in the fight.
        PlayerSnapshot victimSnapshot = hitResult.victimSnapshot();
        if (victimSnapshot == null) {
            victimSnapshot = hitResult.fight().getSnapshot(victim.getUniqueId());
        }

        eventPersister.enqueue(McaEvent.builder()
            .type("pvp_damage_received")
            .serverTick(tick)
            .playerUuid(victim.getUniqueId())
            .playerSnapshot(victimSnapshot)
            .eventData(victimEventData)
            .context(captureContext(victim))
            .build());
    }

    /**
     * Cheap checks run first. A kill with no player killer, a player victim already covered by
     * onPlayerDeath, or disabled mob logging ends the handler before the throttle map or a
     * snapshot is touched. Mob kill logging is off unless the config enables it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Player killer = entity.getKiller();

        if (killer == null) {
            return;
        }

        // Skip player kills (already handled by PlayerDeathEvent)
        if (entity instanceof Player) {
            return;
        }

        if (!plugin.getConfig().getBoolean("events.log_mob_kills", false)) {
            return;
        }

        long tick = killer.getWorld().getGameTime();
        // With the default of 20 ticks, a kill at tick 1000 is logged, one at 1015 is skipped (15
        // < 20) without moving the stamp, and one at 1020 is logged and becomes the new stamp.
        int throttleTicks = plugin.getConfig().getInt("collection.throttle.mob_kill_interval_ticks", 20);
        Long lastTick = lastMobKillTick.get(killer.getUniqueId());
        if (lastTick != null && (tick - lastTick) < throttleTicks) {
            return; // Too soon, skip
        }
        lastMobKillTick.put(killer.getUniqueId(), tick);
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(killer);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("mob_type", entity.getType().name());
        eventData.put("mob_name", entity.getName());
        eventData.put("dropped_exp", event.getDroppedExp());

        // Capture drops
        List<Map<String, Object>> drops = new ArrayList<>();
        for (ItemStack item : event.getDrops()) {
            Map<String, Object> drop = new HashMap<>();
            drop.put("type", item.getType().name());
            drop.put("amount", item.getAmount());
            drops.add(drop);
        }
        eventData.put("drops", drops);

        // Weapon used
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        if (weapon.getType() != Material.AIR) {
            eventData.put("weapon_type", weapon.getType().name());
        }

        eventPersister.enqueue(McaEvent.builder()
            .type("player_kill_mob")
            .serverTick(tick)
            .playerUuid(killer.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(killer))
            .build());
    }

    /**
     * from_world comes from the event's previous world and to_world from the player's current
     * world, which is already the destination when this event fires.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("from_world", DimensionUtils.getDimensionNamespace(event.getFrom()));
        eventData.put("to_world", DimensionUtils.getDimensionNamespace(player.getWorld()));

        eventPersister.enqueue(McaEvent.builder()
            .type("dimension_change")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    /**
     * Any advancement key containing recipes/ is dropped before a snapshot is taken. Every other
     * completed advancement is logged with its full namespaced key.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        Player player = event.getPlayer();
        String advancementKey = event.getAdvancement().getKey().toString();

        // Skip recipe advancements (too common)
        if (advancementKey.contains("recipes/")) {
            return;
        }

        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("advancement", advancementKey);

        eventPersister.enqueue(McaEvent.builder()
            .type("advancement")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    /**
     * direction comes from comparing the two levels: old 4 to new 7 gives up, and 7 to 2 gives
     * down.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerLevelChange(PlayerLevelChangeEvent event) {
        Player player = event.getPlayer();

        // Only log actual level changes, not exp changes
        if (event.getOldLevel() == event.getNewLevel()) {
            return;
        }

        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("old_level", event.getOldLevel());
        eventData.put("new_level", event.getNewLevel());
        eventData.put("direction", event.getNewLevel() > event.getOldLevel() ? "up" : "down");

        eventPersister.enqueue(McaEvent.builder()
            .type("level_change")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    /**
     * Checks cancellation itself because ignoreCancelled is not set. old_gamemode is the player's
     * mode read when the event fires, and new_gamemode is the mode the event carries.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerGameModeChange(PlayerGameModeChangeEvent event) {
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("old_gamemode", player.getGameMode().name());
        eventData.put("new_gamemode", event.getNewGameMode().name());
        eventPersister.enqueue(McaEvent.builder()
            .type("gamemode_change")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    /**
     * Has two gates: a cancelled event, or any bed-enter result other than OK, logs nothing. Only
     * an actual entry records the bed block's coordinates.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerBedEnter(PlayerBedEnterEvent event) {
        if (event.isCancelled()) return;
        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) return;
        Player player = event.getPlayer();
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);
        Block bed = event.getBed();
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("bed_x", bed.getX());
        eventData.put("bed_y", bed.getY());
        eventData.put("bed_z", bed.getZ());
        eventPersister.enqueue(McaEvent.builder()
            .type("bed_enter")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    /**
     * Exits early when chunk logging is disabled, when there is no destination, or when the move
     * stays within one block, and touches the map only after those checks. Output goes to
     * logChunkEntry with both the game tick and wall-clock milliseconds.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("collection.chunk_log.enabled", true)) return;

        Location to = event.getTo();
        if (to == null) return;

        // Only process if position actually changed (not just head rotation)
        Location from = event.getFrom();
        if (from.getBlockX() == to.getBlockX() &&
            from.getBlockY() == to.getBlockY() &&
            from.getBlockZ() == to.getBlockZ()) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // >> 4 is floor division by 16, so block x 17 is chunk 1, x 15 is chunk 0 and x -1 is
        // chunk -1, which matches chunk boundaries for negative coordinates.
        int chunkX = to.getBlockX() >> 4;
        int chunkZ = to.getBlockZ() >> 4;
        String dimension = DimensionUtils.getDimensionNamespace(to.getWorld());

        // Check if we crossed a chunk boundary
        ChunkPos prev = lastChunk.get(uuid);
        // A change of dimension counts as a new chunk even at the same x and z. y is stored but
        // not compared, so climbing or falling inside one chunk is not logged.
        if (prev != null && prev.x == chunkX && prev.z == chunkZ && prev.dimension.equals(dimension)) {
            return; // Same chunk, skip
        }

        // New chunk - log it
        long tick = player.getWorld().getGameTime();
        int y = to.getBlockY();
        // The arguments are passed in the record's component order: x, z, y, dimension.
        lastChunk.put(uuid, new ChunkPos(chunkX, chunkZ, y, dimension));

        eventPersister.logChunkEntry(uuid.toString(), tick, System.currentTimeMillis(), chunkX, chunkZ, y, dimension);
    }

    /**
     * Initialize chunk tracking for a player and log their starting chunk.
     * Call this from PlayerJoinEvent.
     */
    public void initializeChunkTracking(Player player) {
        // lastChunk is seeded even when chunk logging is disabled, so turning logging on later
        // compares against the join position instead of treating the first move as new.
        Location loc = player.getLocation();
        int chunkX = loc.getBlockX() >> 4;
        int chunkZ = loc.getBlockZ() >> 4;
        int y = loc.getBlockY();
        String dimension = DimensionUtils.getDimensionNamespace(loc.getWorld());

        lastChunk.put(player.getUniqueId(), new ChunkPos(chunkX, chunkZ, y, dimension));

        if (plugin.getConfig().getBoolean("collection.chunk_log.enabled", true)) {
            eventPersister.logChunkEntry(player.getUniqueId().toString(), player.getWorld().getGameTime(), System.currentTimeMillis(),
                chunkX, chunkZ, y, dimension);
        }
    }

    /**
     * Clean up chunk tracking for a player who left.
     * Call this from PlayerQuitEvent.
     */
    public void cleanupChunkTracking(Player player) {
        // This removes only the chunk entry; the other per-player maps are cleared directly in
        // onPlayerQuit.
        lastChunk.remove(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Block breaks are logged by default. The exp the break will drop is recorded, and the
        // main-hand tool too when the hand is not empty.
        if (!plugin.getConfig().getBoolean("events.log_block_breaks", true)) {
            return;
        }

        Player player = event.getPlayer();
        Block block = event.getBlock();
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("block_type", block.getType().name());
        eventData.put("block_x", block.getX());
        eventData.put("block_y", block.getY());
        eventData.put("block_z", block.getZ());
        eventData.put("dropped_exp", event.getExpToDrop());

        // Tool used
        ItemStack tool = player.getInventory().getItemInMainHand();
        if (tool.getType() != Material.AIR) {
            eventData.put("tool_type", tool.getType().name());
        }

        eventPersister.enqueue(McaEvent.builder()
            .type("block_break")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Records the placed block's type and position; unlike breaks, no tool or exp is recorded.
        if (!plugin.getConfig().getBoolean("events.log_block_places", true)) {
            return;
        }

        Player player = event.getPlayer();
        Block block = event.getBlock();
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("block_type", block.getType().name());
        eventData.put("block_x", block.getX());
        eventData.put("block_y", block.getY());
        eventData.put("block_z", block.getZ());

        eventPersister.enqueue(McaEvent.builder()
            .type("block_place")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Container opens are logged for players only, and the player's own inventory views are
        // filtered out by their inventory type names.
        if (!plugin.getConfig().getBoolean("events.log_container_opens", true)) {
            return;
        }

        // getPlayer returns a HumanEntity, so the pattern match both filters and casts.
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        // Skip player's own inventory
        String invType = event.getInventory().getType().name();
        if (invType.equals("PLAYER") || invType.equals("CRAFTING")) {
            return;
        }

        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("inventory_type", invType);

        // Try to get block location if it's a container
        var location = event.getInventory().getLocation();
        // Inventories without a location are logged with no coordinates.
        if (location != null) {
            eventData.put("container_x", location.getBlockX());
            eventData.put("container_y", location.getBlockY());
            eventData.put("container_z", location.getBlockZ());
        }

        eventPersister.enqueue(McaEvent.builder()
            .type("container_open")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        // The stack is read from the dropped Item entity, so the amount is what actually left the
        // inventory.
        if (!plugin.getConfig().getBoolean("events.log_item_drops", true)) {
            return;
        }

        Player player = event.getPlayer();
        Item droppedItem = event.getItemDrop();
        ItemStack item = droppedItem.getItemStack();
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("item_type", item.getType().name());
        eventData.put("item_amount", item.getAmount());

        eventPersister.enqueue(McaEvent.builder()
            .type("item_drop")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerItemConsume(PlayerItemConsumeEvent event) {
        // Logs every consume that is not cancelled. is_food comes from Material.isEdible, so
        // potions and milk record false.
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(player);

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("item_type", item.getType().name());
        eventData.put("is_food", item.getType().isEdible());

        eventPersister.enqueue(McaEvent.builder()
            .type("item_consume")
            .serverTick(player.getWorld().getGameTime())
            .playerUuid(player.getUniqueId())
            .playerSnapshot(snapshot)
            .eventData(eventData)
            .context(captureContext(player))
            .build());
    }

    /**
     * Capture environmental context around the player.
     * This is recorded with every event for filtering/analysis.
     */
    private Map<String, Object> captureContext(Player player) {
        // When disabled it returns null, and every event built with it carries a null context.
        // Biome and light level sit in try blocks whose failures only leave those keys out, while
        // world_time, is_night and weather are always set.
        if (!plugin.getConfig().getBoolean("events.capture_environment", true)) {
            return null; // No context capture
        }

        Map<String, Object> context = new HashMap<>();

        Location loc = player.getLocation();

        // Biome
        try {
            context.put("biome", loc.getBlock().getBiome().name());
        } catch (Exception e) {
            // Biome not available
        }

        // Light level
        try {
            context.put("light_level", loc.getBlock().getLightLevel());
        } catch (Exception e) {
            // Light not available
        }

        // World time (0-24000 ticks, where 0 is sunrise)
        long time = player.getWorld().getTime();
        context.put("world_time", time);
        // Night is strictly between 13000 and 23000: time 18000 gives true, while 13000 and 23000
        // themselves give false.
        context.put("is_night", time > 13000 && time < 23000);

        // Weather
        if (player.getWorld().hasStorm()) {
            // Thunder counts only while a storm is active; thundering without a storm still
            // reports CLEAR.
            context.put("weather", player.getWorld().isThundering() ? "THUNDER" : "RAIN");
        } else {
            context.put("weather", "CLEAR");
        }

        // Nearby players (for social context)
        if (plugin.getConfig().getBoolean("events.capture_nearby_players", true)) {
            // getNearbyEntities takes half-extents, so the default 48 searches a 96-block box
            // around the player. The recorded distance is straight-line, so a player in a corner
            // of the box can be about 83 blocks away.
            int radius = plugin.getConfig().getInt("events.nearby_radius", 48);
            List<Map<String, Object>> nearbyPlayers = new ArrayList<>();

            for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
                // The player's own entity is excluded, and nearby_players is stored only when the
                // list is non-empty.
                if (entity instanceof Player nearby && !nearby.equals(player)) {
                    Map<String, Object> nearbyInfo = new HashMap<>();
                    nearbyInfo.put("uuid", nearby.getUniqueId().toString());
                    nearbyInfo.put("name", nearby.getName());
                    nearbyInfo.put("distance", player.getLocation().distance(nearby.getLocation()));
                    nearbyPlayers.add(nearbyInfo);
                }
            }

            if (!nearbyPlayers.isEmpty()) {
                context.put("nearby_players", nearbyPlayers);
            }
        }

        return context;
    }

    /**
     * Get the fight tracker for external access.
     */
    public FightTracker getFightTracker() {
        // Returns the instance created in the constructor, so outside callers and this listener
        // share its fight state.
        return fightTracker;
    }
}
