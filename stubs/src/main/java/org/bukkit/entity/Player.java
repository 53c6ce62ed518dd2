// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player of an offline-mode server, in memory: it keeps its inventory and statistics between
 * sessions. Without op it has no permissions.
 */
public class Player extends LivingEntity implements CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(InventoryType.ENDER_CHEST, 27, null);
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final Map<Material, Integer> minedBlocks = new EnumMap<>(Material.class);
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private int level;
    private boolean sleeping;
    private boolean playedBefore;
    private Location bedSpawn;

    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                EntityType.PLAYER, name, location);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + getName() + "] " + message);
    }

    /**
     * Always false here, whatever the permission asked for, while in Bukkit a player without op
     * still holds each permission whose default grants it.
     */
    @Override
    public boolean hasPermission(String permission) { return false; }
    public boolean isOp() { return false; }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturation() { return 5f; }
    public float getExhaustion() { return 0f; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return 0f; }
    /**
     * In this stub the total is worked out as seven points per level, with no part levels, while
     * Bukkit keeps a separately tracked running total.
     */
    public int getTotalExperience() { return level * 7; }
    public boolean isSleeping() { return sleeping; }
    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public void setPlayedBefore(boolean playedBefore) { this.playedBefore = playedBefore; }
    /** The bed the player last slept in, or null. */
    public Location getBedSpawnLocation() { return bedSpawn == null ? null : bedSpawn.clone(); }
    public void setBedSpawnLocation(Location bedSpawn) { this.bedSpawn = bedSpawn; }
    public boolean isSprinting() { return false; }
    public boolean isSneaking() { return false; }
    public boolean isFlying() { return false; }
    public int getPing() { return 0; }

    public int getStatistic(Statistic statistic) {
        if (statistic == Statistic.MINE_BLOCK) {
            throw new IllegalArgumentException("Must supply a material for " + statistic);
        }
        return statistics.getOrDefault(statistic, 0);
    }

    public int getStatistic(Statistic statistic, Material material) {
        if (statistic != Statistic.MINE_BLOCK) {
            throw new IllegalArgumentException(statistic + " takes no material");
        }
        return minedBlocks.getOrDefault(material, 0);
    }

    public void incrementStatistic(Statistic statistic, int amount) {
        statistics.merge(statistic, amount, Integer::sum);
    }

    /**
     * The statistic argument is ignored, so every call adds one mined block of the material, where
     * Bukkit adds one to the statistic it is given.
     */
    public void incrementStatistic(Statistic statistic, Material material) {
        minedBlocks.merge(material, 1, Integer::sum);
    }
}
