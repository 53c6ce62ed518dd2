/*
 * Drives one player through many actions with console commands and checks that each action is
 * stored exactly once, with its data, Alice's snapshot and a context reporting clear weather. A
 * second test turns the event switches off and cancels kicks, which leaves only the two joins.
 * Each test closes the server before any read, so it sees every queued event.
 */
package com.welrono.plugin;

import static com.welrono.plugin.TestServer.cast;
import static com.welrono.plugin.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerKickEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerEventsTest {
    @TempDir
    File dir;

    /**
     * Fails, naming the event type, unless exactly one event of that type exists, its snapshot is
     * Alice's and its context reports CLEAR weather; returns that event's data.
     */
    private static Map<String, Object> only(TestServer t, String type) throws Exception {
        List<Map<String, Object>> events = t.events(type);
        assertEquals(1, events.size(), type);
        Map<String, Object> snapshot = cast(events.get(0).get("player_snapshot"));
        assertEquals("Alice", snapshot.get("username"), type);
        Map<String, Object> context = cast(events.get(0).get("context"));
        assertEquals("CLEAR", context.get("weather"), type);
        return data(events.get(0));
    }

    @Test
    void eachActionIsRecordedWithSnapshotAndContext() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // The second level 3 changes nothing, so only the change from 0 to 3 is stored; of the
            // two sleeps, one before and one after night is set, only one bed_enter is expected.
            t.console("join Alice", "join Bob", "give Alice DIAMOND_SWORD 1", "give Alice BREAD 2",
                "level Alice 3", "level Alice 3", "gamemode Alice CREATIVE", "sleep Alice");
            // Sets the world time to 13000 and registers a listener that cancels furnace opens,
            // both through t.server.call.
            t.server.call(() -> {
                t.server.getWorlds().get(0).setTime(13000);
                t.server.registerEvents(new Listener() {
                    @EventHandler
                    public void cancel(InventoryOpenEvent event) {
                        event.setCancelled(event.getInventory().getType() == InventoryType.FURNACE);
                    }
                }, t.plugin);
                return null;
            });
            // Of the three opens only CHEST gives a container_open, because PLAYER gives none and
            // FURNACE is cancelled; of the two advancements, only story/mine_stone is stored.
            t.console("sleep Alice", "break Alice STONE", "place Alice STONE", "open Alice PLAYER", "open Alice CHEST",
                "open Alice FURNACE",
                "drop Alice BREAD 1", "eat Alice BREAD", "advancement Alice minecraft:recipes/food/bread",
                "advancement Alice minecraft:story/mine_stone", "die Alice", "respawn Alice", "world Alice nether",
                "kick Alice Bye");
            t.close();
            // JSON numbers come back as Double, so levels and coordinates are compared as 0.0, 3.0
            // and so on.
            assertEquals(Map.of("old_level", 0.0, "new_level", 3.0, "direction", "up"), only(t, "level_change"));
            assertEquals(Map.of("old_gamemode", "SURVIVAL", "new_gamemode", "CREATIVE"), only(t, "gamemode_change"));
            assertEquals(Map.of("bed_x", 1.0, "bed_y", 64.0, "bed_z", 0.0), only(t, "bed_enter"));
            Map<String, Object> broken = only(t, "block_break");
            assertEquals("STONE", broken.get("block_type"));
            assertEquals("DIAMOND_SWORD", broken.get("tool_type"));
            assertEquals("STONE", only(t, "block_place").get("block_type"));
            assertEquals(Map.of("inventory_type", "CHEST", "container_x", 1.0, "container_y", 64.0, "container_z", 0.0),
                only(t, "container_open"));
            assertEquals(Map.of("item_type", "BREAD", "item_amount", 1.0), only(t, "item_drop"));
            assertEquals(Map.of("item_type", "BREAD", "is_food", true), only(t, "item_consume"));
            assertEquals(Map.of("advancement", "minecraft:story/mine_stone"), only(t, "advancement"));
            Map<String, Object> death = only(t, "player_death");
            assertEquals("KILL", death.get("cause"));
            // Alice had 2 bread, dropped 1 and ate 1, so only the sword is dropped at death.
            assertEquals(List.of(Map.of("type", "DIAMOND_SWORD", "amount", 1.0)), death.get("drops"));
            // A death from the die command has no player killer, so no killer_name is written.
            assertFalse(death.containsKey("killer_name"));
            Map<String, Object> respawn = only(t, "player_respawn");
            assertEquals(true, respawn.get("bed_spawn"));
            assertEquals("minecraft:overworld", respawn.get("respawn_world"));
            assertEquals(Map.of("from_world", "minecraft:overworld", "to_world", "minecraft:the_nether"),
                only(t, "dimension_change"));
            assertEquals(Map.of("reason", "Bye"), only(t, "player_kick"));
            // Bob, online at the time, appears among the nearby players of the level change.
            Map<String, Object> context = cast(t.events("level_change").get(0).get("context"));
            List<Map<String, Object>> nearby = cast(context.get("nearby_players"));
            assertEquals("Bob", nearby.get(0).get("name"));
        }
    }

    @Test
    void switchesAndCancelledKicksRecordNothing() throws Exception {
        // Logging of breaks, places, container opens and item drops is off, and nearby players are
        // not captured.
        try (TestServer t = new TestServer(dir, "events.log_block_breaks", false, "events.log_block_places", false,
                "events.log_container_opens", false, "events.log_item_drops", false,
                "events.capture_nearby_players", false)) {
            t.server.call(() -> {
                t.server.registerEvents(new Listener() {
                    // At LOWEST priority this listener cancels each kick before listeners at later
                    // priorities see it, so no player_kick is stored.
                    @EventHandler(priority = EventPriority.LOWEST)
                    public void cancel(PlayerKickEvent event) {
                        event.setCancelled(true);
                    }
                }, t.plugin);
                return null;
            });
            t.console("join Alice", "join Bob", "give Alice BREAD 1", "break Alice STONE", "place Alice STONE",
                "open Alice CHEST", "drop Alice BREAD 1", "kick Alice Bye");
            t.close();
            // Only the two joins are left.
            assertEquals(List.of("player_join", "player_join"), t.rows("SELECT type FROM events").stream()
                .map(r -> r.get("type")).toList());
            // Environment capture is still on, so the context has a biome but no nearby players.
            Map<String, Object> context = cast(t.events("player_join").get(1).get("context"));
            assertTrue(context.containsKey("biome"));
            assertFalse(context.containsKey("nearby_players"));
        }
    }
}
