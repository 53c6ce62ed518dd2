/*
 * Describes a player's state as a tree of nested value classes: position, vitals, movement,
 * combat, state, experience, spawn, potion-style effects, inventory, session and counters. The
 * @SerializedName annotations set the snake_case JSON keys that Gson writes for those fields.
 * Unannotated fields keep their Java names under Gson's default naming. The top-level snapshot and
 * Stats are filled through builders that write straight into one instance. Most other nested
 * classes are set only through constructors and expose no getters, so their values leave the
 * object only through reflective serialization such as Gson's.
 */
package com.welrono.plugin.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Comprehensive player state snapshot.
 */
public class PlayerSnapshot {

    /**
     * Set only through Builder.uuid(UUID), which calls toString. Passing null there throws
     * NullPointerException.
     */
    private String uuid;
    private String username;
    /**
     * Gson writes this field under the key timestamp_ms. The builder sets it through
     * timestamp(long), and sets serverTick through tick(long).
     */
    @SerializedName("timestamp_ms")
    private long timestampMs;
    @SerializedName("server_tick")
    private long serverTick;

    // Core attributes
    private Position position;
    private Vitals vitals;
    private Movement movement;
    private Combat combat;
    private State state;
    private Experience experience;
    private Spawn spawn;
    /**
     * Holds whatever list the builder received, without copying it. A section left unset stays
     * null and is read back as null.
     */
    private List<Effect> effects;
    private Inventory inventory;
    private Session session;
    private Stats stats;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for PlayerSnapshot.
     */
    public static class Builder {
        /**
         * One snapshot is created when the builder is created, and every setter writes into it
         * directly. build() returns that same object, so setters called after build() change a
         * snapshot already handed out. Two build() calls also return the identical instance.
         */
        private final PlayerSnapshot snapshot = new PlayerSnapshot();

        public Builder uuid(UUID uuid) { snapshot.uuid = uuid.toString(); return this; }
        public Builder username(String username) { snapshot.username = username; return this; }
        public Builder timestamp(long timestampMs) { snapshot.timestampMs = timestampMs; return this; }
        public Builder tick(long tick) { snapshot.serverTick = tick; return this; }
        public Builder position(Position position) { snapshot.position = position; return this; }
        public Builder vitals(Vitals vitals) { snapshot.vitals = vitals; return this; }
        public Builder movement(Movement movement) { snapshot.movement = movement; return this; }
        public Builder combat(Combat combat) { snapshot.combat = combat; return this; }
        public Builder state(State state) { snapshot.state = state; return this; }
        public Builder experience(Experience experience) { snapshot.experience = experience; return this; }
        public Builder spawn(Spawn spawn) { snapshot.spawn = spawn; return this; }
        public Builder effects(List<Effect> effects) { snapshot.effects = effects; return this; }
        public Builder inventory(Inventory inventory) { snapshot.inventory = inventory; return this; }
        public Builder session(Session session) { snapshot.session = session; return this; }
        public Builder stats(Stats stats) { snapshot.stats = stats; return this; }

        /**
         * Performs no validation. Any section may be missing and is then null, and the timestamp
         * and tick default to 0.
         */
        public PlayerSnapshot build() {
            return snapshot;
        }
    }

    // --- Core Attributes ---

    public static class Position {
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;
        private String dimension;
        @SerializedName("chunk_x")
        private int chunkX;
        @SerializedName("chunk_z")
        private int chunkZ;

        public Position(double x, double y, double z, float yaw, float pitch, String dimension) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.dimension = dimension;
            // Floors the coordinate and then shifts right by 4, which divides by 16 rounding
            // toward negative infinity. For example, x = 33.7 floors to 33, and 33 >> 4 = 2. x =
            // -0.5 floors to -1, and -1 >> 4 = -1, not 0. Each index therefore covers 16
            // consecutive integer coordinates. The (int) cast clamps values beyond the int range
            // to Integer.MIN_VALUE or MAX_VALUE before shifting.
            this.chunkX = (int) Math.floor(x) >> 4;
            this.chunkZ = (int) Math.floor(z) >> 4;
        }

        @Override
        public String toString() {
            // Prints one decimal place using the default locale, so the separator may differ by
            // locale. For x = 12.04, y = 64, z = -3.46 the result is "(12.0, 64.0, -3.5) in "
            // followed by the dimension. Yaw, pitch and the chunk indices are not shown.
            return "(%.1f, %.1f, %.1f) in %s".formatted(x, y, z, dimension);
        }

        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
        public float getYaw() { return yaw; }
        public float getPitch() { return pitch; }
        public String getDimension() { return dimension; }
        public int getChunkX() { return chunkX; }
        public int getChunkZ() { return chunkZ; }
    }

    /**
     * Holds health figures and other per-tick vitals, read through getters. Gson writes maxHealth
     * and fireTicks under max_health and fire_ticks.
     */
    public static class Vitals {
        private double health;
        @SerializedName("max_health")
        private double maxHealth;
        private double absorption;
        private int hunger;
        private float saturation;
        private float exhaustion;
        private int air;
        @SerializedName("fire_ticks")
        private int fireTicks;

        public Vitals(double health, double maxHealth, double absorption, int hunger,
                      float saturation, float exhaustion, int air, int fireTicks) {
            this.health = health;
            this.maxHealth = maxHealth;
            this.absorption = absorption;
            this.hunger = hunger;
            this.saturation = saturation;
            this.exhaustion = exhaustion;
            this.air = air;
            this.fireTicks = fireTicks;
        }

        public double getHealth() { return health; }
        public double getMaxHealth() { return maxHealth; }
        public double getAbsorption() { return absorption; }
        public int getHunger() { return hunger; }
        public float getSaturation() { return saturation; }
        public float getExhaustion() { return exhaustion; }
        public int getAir() { return air; }
        public int getFireTicks() { return fireTicks; }
    }

    /**
     * Holds movement flags, fall distance and a velocity vector. Only the velocity is a nested
     * object.
     */
    public static class Movement {
        @SerializedName("on_ground")
        private boolean onGround;
        private boolean sprinting;
        private boolean sneaking;
        private boolean swimming;
        private boolean flying;
        private boolean gliding;
        @SerializedName("fall_distance")
        private float fallDistance;
        private Velocity velocity;

        public Movement(boolean onGround, boolean sprinting, boolean sneaking,
                        boolean swimming, boolean flying, boolean gliding,
                        float fallDistance, double vx, double vy, double vz) {
            this.onGround = onGround;
            this.sprinting = sprinting;
            this.sneaking = sneaking;
            this.swimming = swimming;
            this.flying = flying;
            this.gliding = gliding;
            this.fallDistance = fallDistance;
            // The constructor takes the three velocity components as separate arguments and wraps
            // them in a new Velocity. Callers therefore never pass a Velocity instance.
            this.velocity = new Velocity(vx, vy, vz);
        }

        public boolean isOnGround() { return onGround; }
        public boolean isSprinting() { return sprinting; }
        public boolean isSneaking() { return sneaking; }
        public boolean isSwimming() { return swimming; }
        public boolean isFlying() { return flying; }
        public boolean isGliding() { return gliding; }
        public float getFallDistance() { return fallDistance; }
        public Velocity getVelocity() { return velocity; }
    }

    /**
     * Has no getters, so its components are reachable only reflectively, for example when Gson
     * serializes the enclosing Movement.
     */
    public static class Velocity {
        private double x;
        private double y;
        private double z;

        public Velocity(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Keeps the last hit's amount and cause alongside hurt and no-damage tick counters. Like the
     * classes below it without getters, it is only populated through the constructor.
     */
    public static class Combat {
        @SerializedName("hurt_time")
        private int hurtTime;
        @SerializedName("no_damage_ticks")
        private int noDamageTicks;
        @SerializedName("last_damage")
        private double lastDamage;
        @SerializedName("last_damage_cause")
        private String lastDamageCause;

        public Combat(int hurtTime, int noDamageTicks, double lastDamage, String lastDamageCause) {
            this.hurtTime = hurtTime;
            this.noDamageTicks = noDamageTicks;
            this.lastDamage = lastDamage;
            this.lastDamageCause = lastDamageCause;
        }
    }

    /**
     * Stores the game mode as a plain string, so any value the caller passes is kept unchanged.
     */
    public static class State {
        private String gamemode;
        private boolean sleeping;
        private boolean dead;
        private boolean op;
        private int ping;

        public State(String gamemode, boolean sleeping, boolean dead, boolean op, int ping) {
            this.gamemode = gamemode;
            this.sleeping = sleeping;
            this.dead = dead;
            this.op = op;
            this.ping = ping;
        }
    }

    /**
     * progress is kept as a float beside the integer level and total, without any range check.
     */
    public static class Experience {
        private int level;
        private float progress;
        private int total;

        public Experience(int level, float progress, int total) {
            this.level = level;
            this.progress = progress;
            this.total = total;
        }
    }

    /**
     * The coordinates are boxed Integers, so a spawn can be recorded with null coordinates. Under
     * Gson's default settings, null fields are left out of the JSON instead of written as null.
     */
    public static class Spawn {
        private Integer x;
        private Integer y;
        private Integer z;
        private String dimension;
        private boolean forced;

        public Spawn(Integer x, Integer y, Integer z, String dimension, boolean forced) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.dimension = dimension;
            this.forced = forced;
        }
    }

    /**
     * amplifier and durationTicks are stored as given. durationTicks is written as duration_ticks.
     */
    public static class Effect {
        private String type;
        private int amplifier;
        @SerializedName("duration_ticks")
        private int durationTicks;
        private boolean ambient;

        public Effect(String type, int amplifier, int durationTicks, boolean ambient) {
            this.type = type;
            this.amplifier = amplifier;
            this.durationTicks = durationTicks;
            this.ambient = ambient;
        }
    }

    /**
     * Groups the main and armor lists, a single offhand stack and the ender chest list, with the
     * selected slot kept apart as heldSlot. The lists are stored as passed, and a null list or
     * offhand is kept as null.
     */
    public static class Inventory {
        @SerializedName("held_slot")
        private int heldSlot;
        private List<ItemStack> main;
        private List<ItemStack> armor;
        private ItemStack offhand;
        @SerializedName("ender_chest")
        private List<ItemStack> enderChest;

        public Inventory(int heldSlot, List<ItemStack> main, List<ItemStack> armor,
                         ItemStack offhand, List<ItemStack> enderChest) {
            this.heldSlot = heldSlot;
            this.main = main;
            this.armor = armor;
            this.offhand = offhand;
            this.enderChest = enderChest;
        }
    }

    /**
     * Each stack carries its own slot number, so list order does not have to match slot positions.
     * damage is a boxed Integer so it can be absent. enchantments maps names to levels exactly as
     * supplied.
     */
    public static class ItemStack {
        private int slot;
        private String type;
        private int count;
        private Integer damage;
        private Map<String, Integer> enchantments;
        @SerializedName("display_name")
        private String displayName;

        public ItemStack(int slot, String type, int count, Integer damage,
                         Map<String, Integer> enchantments, String displayName) {
            this.slot = slot;
            this.type = type;
            this.count = count;
            this.damage = damage;
            this.enchantments = enchantments;
            this.displayName = displayName;
        }
    }

    /**
     * Holds session-length counters: the join time in epoch milliseconds plus tick-based totals.
     * They are written under snake_case keys such as playtime_ticks.
     */
    public static class Session {
        @SerializedName("join_time_ms")
        private long joinTimeMs;
        @SerializedName("playtime_ticks")
        private long playtimeTicks;
        @SerializedName("stationary_periods")
        private int stationaryPeriods;
        @SerializedName("low_food_ticks")
        private int lowFoodTicks;

        public Session(long joinTimeMs, long playtimeTicks, int stationaryPeriods, int lowFoodTicks) {
            this.joinTimeMs = joinTimeMs;
            this.playtimeTicks = playtimeTicks;
            this.stationaryPeriods = stationaryPeriods;
            this.lowFoodTicks = lowFoodTicks;
        }
    }

    /**
     * Holds about forty cumulative counters, with distances in centimetres as longs and the other
     * counts as ints. There are two ways to fill it: the public eleven-argument constructor, or
     * the builder, which can set every field.
     */
    public static class Stats {
        private int deaths;
        @SerializedName("player_kills")
        private int playerKills;
        @SerializedName("mob_kills")
        private int mobKills;
        @SerializedName("damage_dealt")
        private int damageDealt;
        @SerializedName("damage_taken")
        private int damageTaken;
        private int jumps;
        @SerializedName("distance_walked_cm")
        private long distanceWalkedCm;
        @SerializedName("distance_sprinted_cm")
        private long distanceSprintedCm;
        @SerializedName("distance_swum_cm")
        private long distanceSwumCm;
        @SerializedName("distance_flown_cm")
        private long distanceFlownCm;
        @SerializedName("distance_fallen_cm")
        private long distanceFallenCm;

        @SerializedName("distance_crouched_cm")
        private long distanceCrouchedCm;

        @SerializedName("distance_climbed_cm")
        private long distanceClimbedCm;

        @SerializedName("distance_walked_on_water_cm")
        private long distanceWalkedOnWaterCm;

        @SerializedName("distance_by_minecart_cm")
        private long distanceByMinecartCm;

        @SerializedName("distance_by_boat_cm")
        private long distanceByBoatCm;

        @SerializedName("distance_by_horse_cm")
        private long distanceByHorseCm;

        @SerializedName("distance_by_pig_cm")
        private long distanceByPigCm;

        @SerializedName("distance_by_strider_cm")
        private long distanceByStriderCm;

        @SerializedName("villager_trades")
        private int villagerTrades;

        @SerializedName("mined_coal")
        private int minedCoal;

        @SerializedName("mined_iron")
        private int minedIron;

        @SerializedName("mined_copper")
        private int minedCopper;

        @SerializedName("mined_gold")
        private int minedGold;

        @SerializedName("mined_redstone")
        private int minedRedstone;

        @SerializedName("mined_lapis")
        private int minedLapis;

        @SerializedName("mined_diamond")
        private int minedDiamond;

        @SerializedName("mined_emerald")
        private int minedEmerald;

        @SerializedName("mined_quartz")
        private int minedQuartz;

        @SerializedName("mined_ancient_debris")
        private int minedAncientDebris;

        @SerializedName("mined_nether_gold")
        private int minedNetherGold;

        @SerializedName("mined_deepslate_coal")
        private int minedDeepslateCoal;

        @SerializedName("mined_deepslate_iron")
        private int minedDeepslateIron;

        @SerializedName("mined_deepslate_copper")
        private int minedDeepslateCopper;

        @SerializedName("mined_deepslate_gold")
        private int minedDeepslateGold;

        @SerializedName("mined_deepslate_redstone")
        private int minedDeepslateRedstone;

        @SerializedName("mined_deepslate_lapis")
        private int minedDeepslateLapis;

        @SerializedName("mined_deepslate_diamond")
        private int minedDeepslateDiamond;

        @SerializedName("mined_deepslate_emerald")
        private int minedDeepslateEmerald;

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            /**
             * Like the snapshot builder, it writes into one Stats instance created with the
             * private no-argument constructor. build() returns that instance itself, so later
             * setter calls still change it.
             */
            private final Stats stats = new Stats();

            public Builder deaths(int v) { stats.deaths = v; return this; }
            public Builder playerKills(int v) { stats.playerKills = v; return this; }
            public Builder mobKills(int v) { stats.mobKills = v; return this; }
            public Builder damageDealt(int v) { stats.damageDealt = v; return this; }
            public Builder damageTaken(int v) { stats.damageTaken = v; return this; }
            public Builder jumps(int v) { stats.jumps = v; return this; }
            public Builder distanceWalkedCm(long v) { stats.distanceWalkedCm = v; return this; }
            public Builder distanceSprintedCm(long v) { stats.distanceSprintedCm = v; return this; }
            public Builder distanceSwumCm(long v) { stats.distanceSwumCm = v; return this; }
            public Builder distanceFlownCm(long v) { stats.distanceFlownCm = v; return this; }
            public Builder distanceFallenCm(long v) { stats.distanceFallenCm = v; return this; }

            public Builder distanceCrouchedCm(long v) { stats.distanceCrouchedCm = v; return this; }
            public Builder distanceClimbedCm(long v) { stats.distanceClimbedCm = v; return this; }
            public Builder distanceWalkedOnWaterCm(long v) { stats.distanceWalkedOnWaterCm = v; return this; }
            public Builder distanceByMinecartCm(long v) { stats.distanceByMinecartCm = v; return this; }
            public Builder distanceByBoatCm(long v) { stats.distanceByBoatCm = v; return this; }
            public Builder distanceByHorseCm(long v) { stats.distanceByHorseCm = v; return this; }
            public Builder distanceByPigCm(long v) { stats.distanceByPigCm = v; return this; }
            public Builder distanceByStriderCm(long v) { stats.distanceByStriderCm = v; return this; }

            public Builder villagerTrades(int v) { stats.villagerTrades = v; return this; }
            public Builder minedCoal(int v) { stats.minedCoal = v; return this; }
            public Builder minedIron(int v) { stats.minedIron = v; return this; }
            public Builder minedCopper(int v) { stats.minedCopper = v; return this; }
            public Builder minedGold(int v) { stats.minedGold = v; return this; }
            public Builder minedRedstone(int v) { stats.minedRedstone = v; return this; }
            public Builder minedLapis(int v) { stats.minedLapis = v; return this; }
            public Builder minedDiamond(int v) { stats.minedDiamond = v; return this; }
            public Builder minedEmerald(int v) { stats.minedEmerald = v; return this; }
            public Builder minedQuartz(int v) { stats.minedQuartz = v; return this; }
            public Builder minedAncientDebris(int v) { stats.minedAncientDebris = v; return this; }
            public Builder minedNetherGold(int v) { stats.minedNetherGold = v; return this; }
            public Builder minedDeepslateCoal(int v) { stats.minedDeepslateCoal = v; return this; }
            public Builder minedDeepslateIron(int v) { stats.minedDeepslateIron = v; return this; }
            public Builder minedDeepslateCopper(int v) { stats.minedDeepslateCopper = v; return this; }
            public Builder minedDeepslateGold(int v) { stats.minedDeepslateGold = v; return this; }
            public Builder minedDeepslateRedstone(int v) { stats.minedDeepslateRedstone = v; return this; }
            public Builder minedDeepslateLapis(int v) { stats.minedDeepslateLapis = v; return this; }
            public Builder minedDeepslateDiamond(int v) { stats.minedDeepslateDiamond = v; return this; }
            public Builder minedDeepslateEmerald(int v) { stats.minedDeepslateEmerald = v; return this; }

            public Stats build() { return stats; }
        }

        /**
         * Sets only the first eleven counters, from deaths through distanceFallenCm. Every counter
         * from distanceCrouchedCm onward stays 0. For example, new Stats(1, 0, 5, 20, 8, 30, 1000,
         * 0, 0, 0, 0) reports getMinedDiamond() == 0 and getVillagerTrades() == 0.
         */
        public Stats(int deaths, int playerKills, int mobKills, int damageDealt,
                     int damageTaken, int jumps, long distanceWalkedCm, long distanceSprintedCm,
                     long distanceSwumCm, long distanceFlownCm, long distanceFallenCm) {
            this.deaths = deaths;
            this.playerKills = playerKills;
            this.mobKills = mobKills;
            this.damageDealt = damageDealt;
            this.damageTaken = damageTaken;
            this.jumps = jumps;
            this.distanceWalkedCm = distanceWalkedCm;
            this.distanceSprintedCm = distanceSprintedCm;
            this.distanceSwumCm = distanceSwumCm;
            this.distanceFlownCm = distanceFlownCm;
            this.distanceFallenCm = distanceFallenCm;
        }

        /**
         * Private, so outside code must go through builder() or the eleven-argument constructor to
         * get an instance.
         */
        private Stats() {}

        public int getDeaths() { return deaths; }
        public int getPlayerKills() { return playerKills; }
        public int getMobKills() { return mobKills; }
        public int getDamageDealt() { return damageDealt; }
        public int getDamageTaken() { return damageTaken; }
        public int getJumps() { return jumps; }
        public long getDistanceWalkedCm() { return distanceWalkedCm; }
        public long getDistanceSprintedCm() { return distanceSprintedCm; }
        public long getDistanceSwumCm() { return distanceSwumCm; }
        public long getDistanceFlownCm() { return distanceFlownCm; }
        public long getDistanceFallenCm() { return distanceFallenCm; }
        public long getDistanceCrouchedCm() { return distanceCrouchedCm; }
        public long getDistanceClimbedCm() { return distanceClimbedCm; }
        public long getDistanceWalkedOnWaterCm() { return distanceWalkedOnWaterCm; }
        public long getDistanceByMinecartCm() { return distanceByMinecartCm; }
        public long getDistanceByBoatCm() { return distanceByBoatCm; }
        public long getDistanceByHorseCm() { return distanceByHorseCm; }
        public long getDistanceByPigCm() { return distanceByPigCm; }
        public long getDistanceByStriderCm() { return distanceByStriderCm; }
        public int getVillagerTrades() { return villagerTrades; }
        public int getMinedCoal() { return minedCoal; }
        public int getMinedIron() { return minedIron; }
        public int getMinedCopper() { return minedCopper; }
        public int getMinedGold() { return minedGold; }
        public int getMinedRedstone() { return minedRedstone; }
        public int getMinedLapis() { return minedLapis; }
        public int getMinedDiamond() { return minedDiamond; }
        public int getMinedEmerald() { return minedEmerald; }
        public int getMinedQuartz() { return minedQuartz; }
        public int getMinedAncientDebris() { return minedAncientDebris; }
        public int getMinedNetherGold() { return minedNetherGold; }
        public int getMinedDeepslateCoal() { return minedDeepslateCoal; }
        public int getMinedDeepslateIron() { return minedDeepslateIron; }
        public int getMinedDeepslateCopper() { return minedDeepslateCopper; }
        public int getMinedDeepslateGold() { return minedDeepslateGold; }
        public int getMinedDeepslateRedstone() { return minedDeepslateRedstone; }
        public int getMinedDeepslateLapis() { return minedDeepslateLapis; }
        public int getMinedDeepslateDiamond() { return minedDeepslateDiamond; }
        public int getMinedDeepslateEmerald() { return minedDeepslateEmerald; }
    }

    // Getters
    public String getUuid() { return uuid; }
    public String getUsername() { return username; }
    public long getTimestampMs() { return timestampMs; }
    public long getServerTick() { return serverTick; }
    public Position getPosition() { return position; }
    public Vitals getVitals() { return vitals; }
    public Movement getMovement() { return movement; }
    public Combat getCombat() { return combat; }
    public State getState() { return state; }
    public Experience getExperience() { return experience; }
    public Spawn getSpawn() { return spawn; }
    /**
     * Returns the stored list itself, so callers that change it change the snapshot.
     */
    public List<Effect> getEffects() { return effects; }
    public Inventory getInventory() { return inventory; }
    public Session getSession() { return session; }
    public Stats getStats() { return stats; }
}
