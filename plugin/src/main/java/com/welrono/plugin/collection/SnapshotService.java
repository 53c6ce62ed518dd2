/*
 * Builds PlayerSnapshot records from a live Player by reading Bukkit state section by section:
 * position, vitals, movement, combat, game state, experience, spawn, potion effects, inventory,
 * session and statistics. Three UUID-keyed maps hold per-session data. startSession fills them and
 * endSession clears them, and captureSession and captureStatDeltas read them to turn the game's
 * lifetime counters into per-session values. Call startSession before taking snapshots: without
 * it, playtime comes out as 0 and every stat delta equals the lifetime total. captureAllSnapshots
 * reads the tick once so that one batch shares a single tick.
 */
package com.welrono.plugin.collection;

import com.welrono.plugin.McaPlugin;
import com.welrono.plugin.model.PlayerSnapshot;
import com.welrono.plugin.util.DimensionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

/**
 * Service for capturing player data snapshots.
 */
public class SnapshotService {

    private final McaPlugin plugin;

    // Track session start times for playtime calculation
    private final Map<UUID, Long> sessionJoinTimes = new ConcurrentHashMap<>();
    /**
     * Holds the first loaded world's game time at join for each UUID; captureSession subtracts it
     * from the current first-world game time.
     */
    private final Map<UUID, Long> sessionJoinTicks = new ConcurrentHashMap<>();

    // Baseline statistics at session start for delta calculation
    private final Map<UUID, BaselineStats> baselineStats = new ConcurrentHashMap<>();

    public SnapshotService(McaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Initialize session tracking for a player.
     */
    public void startSession(Player player) {
        // Every put below replaces any earlier entry, so calling startSession again for the same
        // UUID resets the join time, the join tick and the baseline together.
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // Reads the clock of the first loaded world, not the player's world, so this tick and the
        // one captureFullSnapshot passes to captureSession come from the same counter.
        long tick = Bukkit.getWorlds().get(0).getGameTime();

        sessionJoinTimes.put(uuid, now);
        sessionJoinTicks.put(uuid, tick);

        // Capture baseline statistics for delta calculation
        baselineStats.put(uuid, captureBaselineStats(player));
    }

    /**
     * Clear session tracking for a player.
     */
    public void endSession(Player player) {
        // After these removals, captureSession falls back to "now" and gives 0 playtime, and
        // captureStatDeltas uses a zero baseline, so a later snapshot reports lifetime totals.
        UUID uuid = player.getUniqueId();
        sessionJoinTimes.remove(uuid);
        sessionJoinTicks.remove(uuid);
        baselineStats.remove(uuid);
    }

    /**
     * Capture a complete snapshot of a player's state.
     */
    public PlayerSnapshot captureFullSnapshot(Player player) {
        // The snapshot tick comes from the player's own world, which can differ from the
        // first-world clock that captureSession still uses for playtime.
        long tick = player.getWorld().getGameTime();
        return captureFullSnapshot(player, tick);
    }

    /**
     * Capture a complete snapshot of a player's state with a known tick.
     */
    public PlayerSnapshot captureFullSnapshot(Player player, long tick) {
        // The tick field takes the caller's value, but session playtime always re-reads the first
        // world's game time, and timestamp is the wall clock when the builder runs. Each section
        // reads the player on its own, in the order written.
        return PlayerSnapshot.builder()
                .uuid(player.getUniqueId())
                .username(player.getName())
                .timestamp(System.currentTimeMillis())
                .tick(tick)
                .position(capturePosition(player))
                .vitals(captureVitals(player))
                .movement(captureMovement(player))
                .combat(captureCombat(player))
                .state(captureState(player))
                .experience(captureExperience(player))
                .spawn(captureSpawn(player))
                .effects(captureEffects(player))
                .inventory(captureInventory(player))
                .session(captureSession(player, Bukkit.getWorlds().get(0).getGameTime()))
                .stats(captureStatDeltas(player))
                .build();
    }

    /**
     * Capture snapshots for all online players.
     */
    public List<PlayerSnapshot> captureAllSnapshots() {
        List<PlayerSnapshot> snapshots = new ArrayList<>();
        // Read once outside the loop, so every snapshot in the returned list carries the same
        // tick. With no players online the list is empty, and its order follows getOnlinePlayers.
        long tick = Bukkit.getWorlds().get(0).getGameTime();

        for (Player player : Bukkit.getOnlinePlayers()) {
            snapshots.add(captureFullSnapshot(player, tick));
        }

        return snapshots;
    }

    // Individual capture methods

    private PlayerSnapshot.Position capturePosition(Player player) {
        // Keeps exact double coordinates and the facing angles, unlike captureSpawn, which keeps
        // block coordinates.
        Location loc = player.getLocation();
        // The dimension string is whatever DimensionUtils derives from the location's world, and
        // capturePosition and captureSpawn use the same call so the two can be compared.
        String dimension = DimensionUtils.getDimensionNamespace(loc.getWorld());

        return new PlayerSnapshot.Position(
                loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch(), dimension
        );
    }

    private PlayerSnapshot.Vitals captureVitals(Player player) {
        // Default used when the attribute is absent (null) or the lookup throws. Otherwise
        // getValue gives the value after modifiers, e.g. a base of 20 plus a +4 modifier gives
        // 24.0.
        double maxHealth = 20.0;
        try {
            AttributeInstance attr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (attr != null) {
                maxHealth = attr.getValue();
            }
        } catch (Exception ignored) {
            // Fallback to 20.0
        }

        // Air and fire are raw tick counters as Bukkit reports them; no conversion happens here.
        return new PlayerSnapshot.Vitals(
                player.getHealth(),
                maxHealth,
                player.getAbsorptionAmount(),
                player.getFoodLevel(),
                player.getSaturation(),
                player.getExhaustion(),
                player.getRemainingAir(),
                player.getFireTicks()
        );
    }

    private PlayerSnapshot.Movement captureMovement(Player player) {
        // The velocity vector is split into its three components for the Movement record.
        Vector velocity = player.getVelocity();

        return new PlayerSnapshot.Movement(
                player.isOnGround(),
                player.isSprinting(),
                player.isSneaking(),
                player.isSwimming(),
                player.isFlying(),
                player.isGliding(),
                player.getFallDistance(),
                velocity.getX(),
                velocity.getY(),
                velocity.getZ()
        );
    }

    private PlayerSnapshot.Combat captureCombat(Player player) {
        // These stay null and 0 when the player has no recorded damage event, e.g. a player who
        // has not been hurt.
        String damageCause = null;
        double lastDamage = 0;

        EntityDamageEvent lastDamageEvent = player.getLastDamageCause();
        if (lastDamageEvent != null) {
            // Stores the enum constant name, e.g. "FALL". getFinalDamage is the amount after the
            // event's damage modifiers.
            damageCause = lastDamageEvent.getCause().name();
            lastDamage = lastDamageEvent.getFinalDamage();
        }

        // The first argument is 10 for any non-zero hurt direction and 0 otherwise, e.g. a
        // direction of 45.0 gives 10. The no-damage ticks are passed through unchanged.
        return new PlayerSnapshot.Combat(
                player.getHurtDirection() != 0 ? 10 : 0, // Approximation
                player.getNoDamageTicks(),
                lastDamage,
                damageCause
        );
    }

    private PlayerSnapshot.State captureState(Player player) {
        // The game mode is stored as its enum name, e.g. "SURVIVAL", and ping comes straight from
        // getPing.
        return new PlayerSnapshot.State(
                player.getGameMode().name(),
                player.isSleeping(),
                player.isDead(),
                player.isOp(),
                player.getPing()
        );
    }

    private PlayerSnapshot.Experience captureExperience(Player player) {
        // The level, the fractional progress toward the next level (getExp, 0 to 1) and the total
        // experience points, kept as three separate figures.
        return new PlayerSnapshot.Experience(
                player.getLevel(),
                player.getExp(),
                player.getTotalExperience()
        );
    }

    private PlayerSnapshot.Spawn captureSpawn(Player player) {
        // With no bed or respawn location, the spawn of the player's current world is used
        // instead.
        Location spawn = player.getBedSpawnLocation();
        if (spawn == null) {
            // Use world spawn as fallback
            spawn = player.getWorld().getSpawnLocation();
        }

        String dimension = DimensionUtils.getDimensionNamespace(spawn.getWorld());

        // The final flag calls getBedSpawnLocation again because the local variable may already
        // hold the world-spawn fallback. It is true only when a personal spawn exists, and the
        // coordinates are block (integer) values.
        return new PlayerSnapshot.Spawn(
                spawn.getBlockX(), spawn.getBlockY(), spawn.getBlockZ(),
                dimension,
                player.getBedSpawnLocation() != null
        );
    }

    private List<PlayerSnapshot.Effect> captureEffects(Player player) {
        List<PlayerSnapshot.Effect> effects = new ArrayList<>();

        for (PotionEffect effect : player.getActivePotionEffects()) {
            // Only the key's path is kept and the prefix is always "minecraft:", e.g. a key whose
            // path is "speed" becomes "minecraft:speed".
            String effectName = "minecraft:" + effect.getType().getKey().getKey();
            effects.add(new PlayerSnapshot.Effect(
                    effectName,
                    effect.getAmplifier(),
                    effect.getDuration(),
                    effect.isAmbient()
            ));
        }

        return effects;
    }

    /**
     * Each list holds only occupied slots, each tagged with its index, so an empty slot shows up
     * as a missing index rather than a null entry.
     */
    private PlayerSnapshot.Inventory captureInventory(Player player) {
        PlayerInventory inv = player.getInventory();

        List<PlayerSnapshot.ItemStack> main = new ArrayList<>();
        List<PlayerSnapshot.ItemStack> armor = new ArrayList<>();
        List<PlayerSnapshot.ItemStack> enderChest = new ArrayList<>();

        // Main inventory (slots 0-35)
        for (int i = 0; i < 36; i++) {
            // Indexes 0 to 8 are the hotbar and 9 to 35 are the storage rows. Both null and AIR
            // count as empty.
            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                main.add(convertItemStack(i, item));
            }
        }

        // Armor (separate list: boots, legs, chest, helmet)
        ItemStack[] armorContents = inv.getArmorContents();
        // Slot numbers here restart at 0 and index the armor array, not the player-inventory slot,
        // e.g. a helmet at array index 3 is stored with slot 3.
        for (int i = 0; i < armorContents.length; i++) {
            if (armorContents[i] != null && armorContents[i].getType() != Material.AIR) {
                armor.add(convertItemStack(i, armorContents[i]));
            }
        }

        // Offhand
        PlayerSnapshot.ItemStack offhand = null;
        ItemStack offhandItem = inv.getItemInOffHand();
        // An empty off hand leaves offhand null in the snapshot; an occupied one is always
        // recorded with slot 0.
        if (offhandItem.getType() != Material.AIR) {
            offhand = convertItemStack(0, offhandItem);
        }

        // Ender chest
        Inventory enderChestInv = player.getEnderChest();
        // The loop bound follows the inventory's own getSize, so it covers whatever size the ender
        // chest reports.
        for (int i = 0; i < enderChestInv.getSize(); i++) {
            ItemStack item = enderChestInv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                enderChest.add(convertItemStack(i, item));
            }
        }

        // The held slot is the selected hotbar index, which can be matched against the slot
        // numbers in the main list.
        return new PlayerSnapshot.Inventory(
                inv.getHeldItemSlot(),
                main,
                armor,
                offhand,
                enderChest
        );
    }

    /**
     * Shared by all inventory sections; the slot argument is supplied by the caller and means
     * different things per section (inventory index, armor index, 0 for the off hand, ender chest
     * index).
     */
    private PlayerSnapshot.ItemStack convertItemStack(int slot, ItemStack item) {
        Map<String, Integer> enchantments = new HashMap<>();
        item.getEnchantments().forEach((ench, level) -> {
            // Enchantment ids follow the same "minecraft:" plus path rule as effects; the level is
            // stored as given.
            enchantments.put("minecraft:" + ench.getKey().getKey(), level);
        });

        Integer damage = null;
        // damage stays null both when the meta is not Damageable and when it reports no damage, so
        // an unused tool gives null rather than 0.
        if (item.getItemMeta() instanceof Damageable damageable) {
            if (damageable.hasDamage()) {
                damage = damageable.getDamage();
            }
        }

        String displayName = null;
        ItemMeta meta = item.getItemMeta();
        // Filled only when a custom name is set; otherwise null.
        if (meta != null && meta.hasDisplayName()) {
            displayName = meta.getDisplayName();
        }

        // Amount is the stack size, and an empty enchantment map is passed as null rather than as
        // an empty map.
        return new PlayerSnapshot.ItemStack(
                slot,
                "minecraft:" + item.getType().getKey().getKey(),
                item.getAmount(),
                damage,
                enchantments.isEmpty() ? null : enchantments,
                displayName
        );
    }

    private PlayerSnapshot.Session captureSession(Player player, long currentTick) {
        UUID uuid = player.getUniqueId();
        // With no session entry, joinTime becomes the current time and joinTick becomes
        // currentTick, so the playtime below is 0.
        long joinTime = sessionJoinTimes.getOrDefault(uuid, System.currentTimeMillis());
        long joinTick = sessionJoinTicks.getOrDefault(uuid, currentTick);
        // Playtime is counted in game ticks of the first world, the clock startSession reads, not
        // wall-clock time, so a change of world between join and snapshot does not mix counters.
        // Example: join tick 12000, current tick 12600 gives 600 ticks.
        long playtimeTicks = currentTick - joinTick;

        return new PlayerSnapshot.Session(
                joinTime,
                playtimeTicks,
                0, // blocks broken (not tracked)
                0  // blocks placed (not tracked)
        );
    }

    /**
     * Capture delta statistics (change since session start).
     * Tracks: deaths, kills, damage, jumps, distances, mining, trading.
     */
    private PlayerSnapshot.Stats captureStatDeltas(Player player) {
        UUID uuid = player.getUniqueId();
        BaselineStats baseline = baselineStats.get(uuid);
        // A fresh BaselineStats has every field at 0, so each delta becomes the lifetime total,
        // e.g. DEATHS 7 with a stored baseline of 5 gives 2, and with no baseline gives 7.
        if (baseline == null) {
            // No baseline, use zeros
            baseline = new BaselineStats();
        }

        // Each value is the current reading minus the field of the same name in the baseline. int
        // statistics use getStat or getMinedStat and distances use getStatLong, matching the field
        // types in BaselineStats.
        return PlayerSnapshot.Stats.builder()
                // Combat & Deaths
                .deaths(getStat(player, Statistic.DEATHS) - baseline.deaths)
                .playerKills(getStat(player, Statistic.PLAYER_KILLS) - baseline.playerKills)
                .mobKills(getStat(player, Statistic.MOB_KILLS) - baseline.mobKills)
                .damageDealt(getStat(player, Statistic.DAMAGE_DEALT) - baseline.damageDealt)
                .damageTaken(getStat(player, Statistic.DAMAGE_TAKEN) - baseline.damageTaken)
                // Movement & Distances
                .jumps(getStat(player, Statistic.JUMP) - baseline.jumps)
                .distanceWalkedCm(getStatLong(player, Statistic.WALK_ONE_CM) - baseline.distanceWalkedCm)
                .distanceSprintedCm(getStatLong(player, Statistic.SPRINT_ONE_CM) - baseline.distanceSprintedCm)
                .distanceSwumCm(getStatLong(player, Statistic.SWIM_ONE_CM) - baseline.distanceSwumCm)
                .distanceFlownCm(getStatLong(player, Statistic.FLY_ONE_CM) - baseline.distanceFlownCm)
                .distanceFallenCm(getStatLong(player, Statistic.FALL_ONE_CM) - baseline.distanceFallenCm)
                .distanceCrouchedCm(getStatLong(player, Statistic.CROUCH_ONE_CM) - baseline.distanceCrouchedCm)
                .distanceClimbedCm(getStatLong(player, Statistic.CLIMB_ONE_CM) - baseline.distanceClimbedCm)
                .distanceWalkedOnWaterCm(getStatLong(player, Statistic.WALK_ON_WATER_ONE_CM) - baseline.distanceWalkedOnWaterCm)
                .distanceByMinecartCm(getStatLong(player, Statistic.MINECART_ONE_CM) - baseline.distanceByMinecartCm)
                .distanceByBoatCm(getStatLong(player, Statistic.BOAT_ONE_CM) - baseline.distanceByBoatCm)
                .distanceByHorseCm(getStatLong(player, Statistic.HORSE_ONE_CM) - baseline.distanceByHorseCm)
                .distanceByPigCm(getStatLong(player, Statistic.PIG_ONE_CM) - baseline.distanceByPigCm)
                .distanceByStriderCm(getStatLong(player, Statistic.STRIDER_ONE_CM) - baseline.distanceByStriderCm)
                // Trading
                .villagerTrades(getStat(player, Statistic.TRADED_WITH_VILLAGER) - baseline.villagerTrades)
                // Mining - Overworld ores
                .minedCoal(getMinedStat(player, Material.COAL_ORE) - baseline.minedCoal)
                .minedIron(getMinedStat(player, Material.IRON_ORE) - baseline.minedIron)
                .minedCopper(getMinedStat(player, Material.COPPER_ORE) - baseline.minedCopper)
                .minedGold(getMinedStat(player, Material.GOLD_ORE) - baseline.minedGold)
                .minedRedstone(getMinedStat(player, Material.REDSTONE_ORE) - baseline.minedRedstone)
                .minedLapis(getMinedStat(player, Material.LAPIS_ORE) - baseline.minedLapis)
                .minedDiamond(getMinedStat(player, Material.DIAMOND_ORE) - baseline.minedDiamond)
                .minedEmerald(getMinedStat(player, Material.EMERALD_ORE) - baseline.minedEmerald)
                // Mining - Nether ores
                .minedQuartz(getMinedStat(player, Material.NETHER_QUARTZ_ORE) - baseline.minedQuartz)
                .minedAncientDebris(getMinedStat(player, Material.ANCIENT_DEBRIS) - baseline.minedAncientDebris)
                .minedNetherGold(getMinedStat(player, Material.NETHER_GOLD_ORE) - baseline.minedNetherGold)
                // Mining - Deepslate variants
                .minedDeepslateCoal(getMinedStat(player, Material.DEEPSLATE_COAL_ORE) - baseline.minedDeepslateCoal)
                .minedDeepslateIron(getMinedStat(player, Material.DEEPSLATE_IRON_ORE) - baseline.minedDeepslateIron)
                .minedDeepslateCopper(getMinedStat(player, Material.DEEPSLATE_COPPER_ORE) - baseline.minedDeepslateCopper)
                .minedDeepslateGold(getMinedStat(player, Material.DEEPSLATE_GOLD_ORE) - baseline.minedDeepslateGold)
                .minedDeepslateRedstone(getMinedStat(player, Material.DEEPSLATE_REDSTONE_ORE) - baseline.minedDeepslateRedstone)
                .minedDeepslateLapis(getMinedStat(player, Material.DEEPSLATE_LAPIS_ORE) - baseline.minedDeepslateLapis)
                .minedDeepslateDiamond(getMinedStat(player, Material.DEEPSLATE_DIAMOND_ORE) - baseline.minedDeepslateDiamond)
                .minedDeepslateEmerald(getMinedStat(player, Material.DEEPSLATE_EMERALD_ORE) - baseline.minedDeepslateEmerald)
                .build();
    }

    /**
     * Capture baseline statistics at session start.
     * Tracks: deaths, kills, damage, jumps, distances, mining, trading.
     */
    private BaselineStats captureBaselineStats(Player player) {
        // Must read exactly the same Statistic or Material pairs as captureStatDeltas. Adding a
        // stat needs a field in BaselineStats, a line here and a line there, or its delta silently
        // equals the lifetime total.
        BaselineStats b = new BaselineStats();
        // Combat & Deaths
        b.deaths = getStat(player, Statistic.DEATHS);
        b.playerKills = getStat(player, Statistic.PLAYER_KILLS);
        b.mobKills = getStat(player, Statistic.MOB_KILLS);
        b.damageDealt = getStat(player, Statistic.DAMAGE_DEALT);
        b.damageTaken = getStat(player, Statistic.DAMAGE_TAKEN);
        // Movement
        b.jumps = getStat(player, Statistic.JUMP);
        b.distanceWalkedCm = getStatLong(player, Statistic.WALK_ONE_CM);
        b.distanceSprintedCm = getStatLong(player, Statistic.SPRINT_ONE_CM);
        b.distanceSwumCm = getStatLong(player, Statistic.SWIM_ONE_CM);
        b.distanceFlownCm = getStatLong(player, Statistic.FLY_ONE_CM);
        b.distanceFallenCm = getStatLong(player, Statistic.FALL_ONE_CM);
        b.distanceCrouchedCm = getStatLong(player, Statistic.CROUCH_ONE_CM);
        b.distanceClimbedCm = getStatLong(player, Statistic.CLIMB_ONE_CM);
        b.distanceWalkedOnWaterCm = getStatLong(player, Statistic.WALK_ON_WATER_ONE_CM);
        b.distanceByMinecartCm = getStatLong(player, Statistic.MINECART_ONE_CM);
        b.distanceByBoatCm = getStatLong(player, Statistic.BOAT_ONE_CM);
        b.distanceByHorseCm = getStatLong(player, Statistic.HORSE_ONE_CM);
        b.distanceByPigCm = getStatLong(player, Statistic.PIG_ONE_CM);
        b.distanceByStriderCm = getStatLong(player, Statistic.STRIDER_ONE_CM);
        // Trading
        b.villagerTrades = getStat(player, Statistic.TRADED_WITH_VILLAGER);
        // Mining - Overworld
        b.minedCoal = getMinedStat(player, Material.COAL_ORE);
        b.minedIron = getMinedStat(player, Material.IRON_ORE);
        b.minedCopper = getMinedStat(player, Material.COPPER_ORE);
        b.minedGold = getMinedStat(player, Material.GOLD_ORE);
        b.minedRedstone = getMinedStat(player, Material.REDSTONE_ORE);
        b.minedLapis = getMinedStat(player, Material.LAPIS_ORE);
        b.minedDiamond = getMinedStat(player, Material.DIAMOND_ORE);
        b.minedEmerald = getMinedStat(player, Material.EMERALD_ORE);
        // Mining - Nether
        b.minedQuartz = getMinedStat(player, Material.NETHER_QUARTZ_ORE);
        b.minedAncientDebris = getMinedStat(player, Material.ANCIENT_DEBRIS);
        b.minedNetherGold = getMinedStat(player, Material.NETHER_GOLD_ORE);
        // Mining - Deepslate
        b.minedDeepslateCoal = getMinedStat(player, Material.DEEPSLATE_COAL_ORE);
        b.minedDeepslateIron = getMinedStat(player, Material.DEEPSLATE_IRON_ORE);
        b.minedDeepslateCopper = getMinedStat(player, Material.DEEPSLATE_COPPER_ORE);
        b.minedDeepslateGold = getMinedStat(player, Material.DEEPSLATE_GOLD_ORE);
        b.minedDeepslateRedstone = getMinedStat(player, Material.DEEPSLATE_REDSTONE_ORE);
        b.minedDeepslateLapis = getMinedStat(player, Material.DEEPSLATE_LAPIS_ORE);
        b.minedDeepslateDiamond = getMinedStat(player, Material.DEEPSLATE_DIAMOND_ORE);
        b.minedDeepslateEmerald = getMinedStat(player, Material.DEEPSLATE_EMERALD_ORE);
        return b;
    }

    /**
     * Safely get a statistic value.
     */
    private int getStat(Player player, Statistic stat) {
        // Any exception becomes 0. getStatistic without a qualifier is valid only for untyped
        // statistics, so a block or entity statistic passed here would return 0.
        try {
            return player.getStatistic(stat);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Safely get a statistic value as long (for distances).
     */
    private long getStatLong(Player player, Statistic stat) {
        try {
            // The int from getStatistic is widened to long, so the values still never go past the
            // int range.
            return player.getStatistic(stat);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Safely get a mine block statistic for a specific material.
     */
    private int getMinedStat(Player player, Material material) {
        try {
            // MINE_BLOCK counts per block material, so each ore variant is read separately; a
            // lookup that throws counts as 0.
            return player.getStatistic(Statistic.MINE_BLOCK, material);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Internal class to hold baseline statistics.
     */
    private static class BaselineStats {
        // Combat & Deaths
        int deaths, playerKills, mobKills, damageDealt, damageTaken;
        // Movement
        int jumps;
        /**
         * Distance counters are long to match getStatLong. All fields default to 0, which is the
         * zero baseline captureStatDeltas falls back on.
         */
        long distanceWalkedCm, distanceSprintedCm, distanceSwumCm, distanceFlownCm, distanceFallenCm, distanceCrouchedCm;
        long distanceClimbedCm, distanceWalkedOnWaterCm;
        long distanceByMinecartCm, distanceByBoatCm, distanceByHorseCm, distanceByPigCm, distanceByStriderCm;
        // Trading
        int villagerTrades;
        // Mining - Overworld ores
        int minedCoal, minedIron, minedCopper, minedGold, minedRedstone, minedLapis, minedDiamond, minedEmerald;
        // Mining - Nether ores
        int minedQuartz, minedAncientDebris, minedNetherGold;
        // Mining - Deepslate variants
        int minedDeepslateCoal, minedDeepslateIron, minedDeepslateCopper, minedDeepslateGold;
        /**
         * Deepslate ores have their own counters because MINE_BLOCK counts each material on its
         * own, e.g. mining one deepslate iron ore raises only minedDeepslateIron.
         */
        int minedDeepslateRedstone, minedDeepslateLapis, minedDeepslateDiamond, minedDeepslateEmerald;
    }
}
