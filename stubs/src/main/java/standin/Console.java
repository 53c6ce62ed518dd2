// Stand-in for the Paper server (not the real server): the console lines that act out what
// players do, each firing the event a real server fires for it.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class Console {
    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    /** One console line; runs on the server thread. */
    void execute(String line) {
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "join" -> join(a[1]);
                case "quit" -> quit(player(a[1]));
                case "kick" -> kick(player(a[1]), String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
                case "move" -> move(player(a[1]), num(a[2]), num(a[3]), num(a[4]));
                case "world" -> changeWorld(player(a[1]), a[2]);
                case "give" -> player(a[1]).getInventory().addItem(new ItemStack(material(a[2]), (int) num(a[3])));
                case "break" -> breakBlock(player(a[1]), material(a[2]));
                case "place" -> call(new BlockPlaceEvent(beside(player(a[1]), material(a[2])), player(a[1])));
                case "hit" -> hit(player(a[1]), player(a[2]), num(a[3]));
                case "die" -> die(player(a[1]));
                case "respawn" -> respawn(player(a[1]));
                case "killmob" -> killMob(player(a[1]), EntityType.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "open" -> open(player(a[1]), InventoryType.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "drop" -> drop(player(a[1]), material(a[2]), (int) num(a[3]));
                case "eat" -> eat(player(a[1]), material(a[2]));
                case "level" -> level(player(a[1]), (int) num(a[2]));
                case "gamemode" -> gameMode(player(a[1]), GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "sleep" -> sleep(player(a[1]));
                case "advancement" -> call(new PlayerAdvancementDoneEvent(player(a[1]), new Advancement(NamespacedKey.fromString(a[2]))));
                case "health" -> player(a[1]).setHealth(num(a[2]));
                case "air" -> player(a[1]).setRemainingAir((int) num(a[2]));
                case "as" -> server.dispatchCommand(player(a[1]), String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Missing arguments: " + line);
        } catch (IllegalArgumentException e) {
            System.out.println("Cannot run '" + line + "': " + e.getMessage());
        }
    }

    private <T extends Event> T call(T event) {
        server.callEvent(event);
        return event;
    }

    private static boolean cancelled(Event event) {
        return event instanceof Cancellable c && c.isCancelled();
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static double num(String text) { return Double.parseDouble(text); }

    private static Material material(String name) { return Material.valueOf(name.toUpperCase(Locale.ROOT)); }

    private static Block beside(Player player, Material type) {
        Location at = player.getLocation();
        return new Block(at.getWorld(), at.getBlockX() + 1, at.getBlockY(), at.getBlockZ(), type);
    }

    /** A new player joins at the overworld spawn; one who played before comes back where they left. */
    private void join(String name) {
        if (server.getPlayer(name) != null) throw new IllegalArgumentException(name + " is online already");
        Player player = server.knownPlayers.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                k -> new Player(name, server.worlds.get(0).getSpawnLocation()));
        server.onlinePlayers.add(player);
        call(new PlayerJoinEvent(player, name + " joined the game"));
        player.setPlayedBefore(true);
    }

    private void quit(Player player) {
        call(new PlayerQuitEvent(player, player.getName() + " left the game"));
        server.onlinePlayers.remove(player);
        player.setSleeping(false);
    }

    private void kick(Player player, String reason) {
        if (!cancelled(call(new PlayerKickEvent(player, reason)))) quit(player);
    }

    private void move(Player player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        if (cancelled(call(new PlayerMoveEvent(player, from, to)))) return;
        player.teleport(to);
        player.setSleeping(false);
        player.incrementStatistic(Statistic.WALK_ONE_CM, (int) Math.round(from.distance(to) * 100));
    }

    private void changeWorld(Player player, String dimension) {
        World to = server.worlds.get(List.of("overworld", "nether", "end").indexOf(dimension.toLowerCase(Locale.ROOT)));
        World from = player.getWorld();
        if (to == from) throw new IllegalArgumentException(player.getName() + " is there already");
        player.teleport(to.getSpawnLocation());
        call(new PlayerChangedWorldEvent(player, from));
    }

    private void breakBlock(Player player, Material type) {
        if (!cancelled(call(new BlockBreakEvent(beside(player, type), player)))) {
            player.incrementStatistic(Statistic.MINE_BLOCK, type);
        }
    }

    /** The victim loses the damage; at 0 health it dies, killed by the attacker. */
    private void hit(Player attacker, Player victim, double damage) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        // No invulnerability time follows a hit, so every hit lands, unlike the server, which
        // ignores lesser damage for a short time after one.
        if (victim.isDead() || cancelled(call(event))) return;
        victim.setLastDamageCause(event);
        victim.setHealth(Math.max(0, victim.getHealth() - event.getFinalDamage()));
        attacker.incrementStatistic(Statistic.DAMAGE_DEALT, (int) Math.round(damage * 10));
        victim.incrementStatistic(Statistic.DAMAGE_TAKEN, (int) Math.round(damage * 10));
        if (victim.getHealth() <= 0) kill(victim, attacker);
    }

    private void die(Player player) {
        player.setLastDamageCause(new EntityDamageEvent(player, EntityDamageEvent.DamageCause.KILL, player.getHealth()));
        kill(player, null);
    }

    /** Death drops the whole inventory and the levels. */
    private void kill(Player victim, Player killer) {
        victim.setHealth(0);
        victim.setDead(true);
        victim.setKiller(killer);
        List<ItemStack> drops = new ArrayList<>();
        Arrays.stream(victim.getInventory().getContents()).filter(i -> i != null).forEach(drops::add);
        String message = victim.getName() + (killer != null ? " was slain by " + killer.getName() : " died");
        // Handlers cannot change the outcome here, because the cancel flag and any edit to the
        // drop list are not read back; the inventory is cleared and the levels are reset
        // regardless, whereas Paper drops the event's final list.
        call(new PlayerDeathEvent(victim, drops, Math.min(victim.getLevel() * 7, 100), message));
        System.out.println(message);
        victim.getInventory().clear();
        victim.setLevel(0);
        victim.incrementStatistic(Statistic.DEATHS, 1);
        if (killer != null) killer.incrementStatistic(Statistic.PLAYER_KILLS, 1);
    }

    /** Back to full health at the bed the player slept in, else at the overworld spawn. */
    private void respawn(Player player) {
        if (!player.isDead()) throw new IllegalArgumentException(player.getName() + " is alive");
        Location bed = player.getBedSpawnLocation();
        // The saved bed location is used as it is, with no check that a bed still stands there,
        // unlike the server.
        Location at = bed != null ? bed : server.worlds.get(0).getSpawnLocation();
        player.setDead(false);
        player.setKiller(null);
        player.setHealth(LivingEntity.MAX_HEALTH);
        player.setRemainingAir(LivingEntity.MAX_AIR);
        player.setFoodLevel(20);
        call(new PlayerRespawnEvent(player, at, bed != null));
        player.teleport(at);
    }

    private void killMob(Player killer, EntityType type) {
        String name = type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ROOT);
        LivingEntity mob = new LivingEntity(UUID.randomUUID(), type, name, beside(killer, Material.AIR).getLocation());
        mob.setHealth(0);
        mob.setDead(true);
        mob.setKiller(killer);
        killer.incrementStatistic(Statistic.MOB_KILLS, 1);
        // Every mob type dies with no drops and a fixed 5 experience, and the kill statistic is
        // counted even if a handler cancels the event.
        call(new EntityDeathEvent(mob, new ArrayList<>(), 5));
    }

    /** The player's own inventories, or a container beside the player. */
    private void open(Player player, InventoryType type) {
        Inventory inventory = switch (type) {
            case PLAYER -> player.getInventory();
            case ENDER_CHEST -> player.getEnderChest();
            case CRAFTING -> new Inventory(type, 5, null);
            // Every other type, furnace included, gets 27 slots here, while a furnace inventory
            // has 3 on the server.
            default -> new Inventory(type, 27, beside(player, Material.AIR).getLocation());
        };
        call(new InventoryOpenEvent(player, inventory));
    }

    private void drop(Player player, Material type, int amount) {
        // Matching items are taken from any slots, stack after stack, where a real drop comes from
        // a single slot.
        int taken = player.getInventory().removeItem(type, amount);
        if (taken == 0) throw new IllegalArgumentException(player.getName() + " has no " + type);
        Item item = new Item(new ItemStack(type, taken), player.getLocation());
        if (cancelled(call(new PlayerDropItemEvent(player, item)))) player.getInventory().addItem(item.getItemStack());
    }

    private void eat(Player player, Material type) {
        if (player.getInventory().removeItem(type, 1) == 0) throw new IllegalArgumentException(player.getName() + " has no " + type);
        ItemStack item = new ItemStack(type, 1);
        if (cancelled(call(new PlayerItemConsumeEvent(player, item)))) {
            player.getInventory().addItem(item);
        } else if (type.isEdible()) {
            // Each edible item restores a flat 5 food points, capped at 20, where the server gives
            // each food its own values; a non-edible item is still used up.
            player.setFoodLevel(Math.min(20, player.getFoodLevel() + 5));
        }
    }

    private void level(Player player, int level) {
        int old = player.getLevel();
        player.setLevel(level);
        call(new PlayerLevelChangeEvent(player, old, level));
    }

    private void gameMode(Player player, GameMode mode) {
        if (!cancelled(call(new PlayerGameModeChangeEvent(player, mode)))) player.setGameMode(mode);
    }

    /** A bed beside the player takes it at night; the player then spawns there. */
    private void sleep(Player player) {
        World world = player.getWorld();
        // Only the time of the player's current world is checked, with no check for dimension or
        // nearby monsters, while on the server a bed outside the overworld explodes.
        boolean night = world.getTime() >= 12542 && world.getTime() <= 23459;
        PlayerBedEnterEvent.BedEnterResult result = night ? PlayerBedEnterEvent.BedEnterResult.OK
                : PlayerBedEnterEvent.BedEnterResult.NOT_POSSIBLE_NOW;
        Block bed = beside(player, Material.RED_BED);
        if (!cancelled(call(new PlayerBedEnterEvent(player, bed, result))) && result == PlayerBedEnterEvent.BedEnterResult.OK) {
            player.setSleeping(true);
            player.setBedSpawnLocation(bed.getLocation());
        } else {
            System.out.println(player.getName() + " cannot sleep now");
        }
    }
}
