package com.welrono.plugin.collection;

import com.welrono.plugin.McaPlugin;
import com.welrono.plugin.model.McaEvent;
import com.welrono.plugin.persistence.EventPersister;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Collects per-tick events for threshold detection and time anchors.
 * This runs on every tick and must be efficient.
 */
public class TickCollector {

    private final McaPlugin plugin;
    private final SnapshotService snapshotService;
    private final EventPersister eventPersister;
    private BukkitTask tickTask;

    // Track last known values for threshold detection
    private final Map<UUID, Double> lastHealth = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> isDrowning = new ConcurrentHashMap<>();
    private long lastAnchorTick = -1;

    // PvP tracking
    private FightTracker fightTracker;
    private int tickCounter = 0;

    public TickCollector(McaPlugin plugin, SnapshotService snapshotService, EventPersister eventPersister) {
        this.plugin = plugin;
        this.snapshotService = snapshotService;
        this.eventPersister = eventPersister;
    }

    /**
     * Set the fight tracker for session cleanup.
     */
    public void setFightTracker(FightTracker fightTracker) {
        this.fightTracker = fightTracker;
    }

    /**
     * Start tick-based collection.
     */
    public void start() {
        // Run every tick
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::onTick, 1L, 1L);
        // The task first runs one tick after scheduling and then once per tick, on the main server
        // thread.
        plugin.getLogger().info("TickCollector started");
    }

    /**
     * Stop tick-based collection.
     */
    public void stop() {
        if (tickTask != null) {
            // The field is cleared so that a second stop call is harmless.
            tickTask.cancel();
            tickTask = null;
        }
        plugin.getLogger().info("TickCollector stopped");
    }

    /**
     * Called every tick.
     */
    private void onTick() {
        // Ticks are taken from the first loaded world and used for every player, so all events in
        // one run share a tick.
        long tick = Bukkit.getWorlds().get(0).getGameTime();
        long now = System.currentTimeMillis();

        // Time anchor logging (enabled by config)
        if (plugin.getConfig().getBoolean("collection.log_time_anchors", false)) {
            // lastAnchorTick starts at -1, so the first enabled tick always records an anchor.
            // Later anchors come at least 100 ticks apart.
            if (tick - lastAnchorTick >= 100) {  // Every 100 ticks = 5 seconds
                eventPersister.recordTimeAnchor(tick, now);
                lastAnchorTick = tick;
            }
        }

        // Check thresholds for each online player
        for (Player player : Bukkit.getOnlinePlayers()) {
            checkHealthThreshold(player, tick);
            checkAirThreshold(player, tick);
        }

        // Periodic cleanup of stale PvP fight sessions (~every 10 seconds)
        tickCounter++;
        // The counter counts onTick calls rather than game time, so 200 calls means about 10
        // seconds at 20 ticks per second.
        if (tickCounter >= 200) {
            tickCounter = 0;
            // Cleanup is skipped until a fight tracker has been set.
            if (fightTracker != null) {
                fightTracker.cleanupStaleFights();
            }
        }
    }

    /**
     * Check if player health crossed the critical threshold.
     */
    private void checkHealthThreshold(Player player, long tick) {
        UUID uuid = player.getUniqueId();
        double currentHealth = player.getHealth();
        Double previousHealth = lastHealth.get(uuid);
        // The current value is stored before the null check, so the first tick only primes the map
        // and the next tick can compare.
        lastHealth.put(uuid, currentHealth);

        // Skip when there is no previous value yet
        if (previousHealth == null) {
            return;
        }

        // Crossed below 3 hearts (6 health)
        if (previousHealth > 6.0 && currentHealth <= 6.0) {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("previous_health", previousHealth);
            eventData.put("current_health", currentHealth);

            eventPersister.enqueue(
                    McaEvent.builder()
                            .type("health_critical")
                            .serverTick(tick)
                            .playerUuid(uuid)
                            .playerSnapshot(snapshotService.captureFullSnapshot(player, tick))
                            .eventData(eventData)
                            .build()
            );
        }
    }

    /**
     * Check if player started or stopped drowning.
     */
    private void checkAirThreshold(Player player, long tick) {
        UUID uuid = player.getUniqueId();
        // A dead player is never counted as drowning, so respawning with no air does not start a
        // new event by itself.
        boolean currentlyDrowning = player.getRemainingAir() <= 0 && !player.isDead();
        Boolean wasDrowning = isDrowning.get(uuid);

        if (currentlyDrowning) {
            // The event is raised once per drowning spell. The flag stays true until air returns
            // or the player dies.
            if (wasDrowning == null || !wasDrowning) {
                // Just started drowning
                isDrowning.put(uuid, true);

                Map<String, Object> eventData = new HashMap<>();
                eventData.put("remaining_air", player.getRemainingAir());
                eventData.put("max_air", player.getMaximumAir());

                eventPersister.enqueue(
                        McaEvent.builder()
                                .type("drowning")
                                .serverTick(tick)
                                .playerUuid(uuid)
                                .playerSnapshot(snapshotService.captureFullSnapshot(player, tick))
                                .eventData(eventData)
                                .build()
                );
            }
        } else {
            // Not drowning
            isDrowning.remove(uuid);
        }
    }

    /**
     * Called when player joins.
     */
    public void onPlayerJoin(Player player) {
        // Seeding the current health means the first tick compares against the join value instead
        // of skipping.
        lastHealth.put(player.getUniqueId(), player.getHealth());
    }

    /**
     * Called when player quits.
     */
    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        // Both maps are cleared so a rejoin starts without stale health or drowning state.
        lastHealth.remove(uuid);
        isDrowning.remove(uuid);
    }
}
