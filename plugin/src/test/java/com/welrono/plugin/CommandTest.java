/*
 * Checks the /mca command's replies line by line against a TestServer in a fresh temporary
 * directory, and checks that /mca reload makes later events follow a changed config. The boolean
 * passed to command decides whether the sender has permission, as the last check of the first test
 * shows.
 */
package com.welrono.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    @TempDir
    File dir;

    @Test
    void mcaAnswersEachSubcommandAndRefusesWithoutPermission() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            String commands = "Commands: /mca status, /mca reload, /mca snapshot <player>";
            assertEquals(List.of("MCA Plugin v1.0.0", commands), t.command(true, "mca"));
            assertEquals(List.of("MCA Plugin Status:", "  Database: OK", "  Event Persister: Running",
                "  HTTP API: Running on port " + t.port, "  Events in queue: 0"), t.command(true, "mca STATUS"));
            assertEquals(List.of("Usage: /mca snapshot <player>"), t.command(true, "mca snapshot"));
            // Alice has not joined yet, so the snapshot finds no player.
            assertEquals(List.of("Player not found: Alice"), t.command(true, "mca snapshot Alice"));
            t.console("join Alice", "move Alice 3 64 -2");
            // After the move to 3 64 -2, the snapshot reports the coordinates as doubles in the
            // overworld.
            assertEquals(List.of("Captured snapshot for Alice", "Position: (3.0, 64.0, -2.0) in minecraft:overworld",
                "Health: 20.0"), t.command(true, "mca snapshot Alice"));
            // substring(10) drops the ten characters of "Commands: ", leaving the list that
            // follows "Try: ".
            assertEquals(List.of("Unknown command. Try: " + commands.substring(10)), t.command(true, "mca help"));
            assertEquals(List.of("You don't have permission to use MCA commands."), t.command(false, "mca status"));
        }
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.console("join Alice", "break Alice STONE");
            // The first break was recorded under the old config; after the reload, block breaks
            // and environment capture are both off.
            t.configure("events.log_block_breaks", false, "events.capture_environment", false);
            assertEquals(List.of("MCA config reloaded."), t.command(true, "mca reload"));
            t.console("break Alice STONE", "place Alice STONE");
            // Closed before reading, so everything queued is written; the single block_break is
            // the one from before the reload, and the place has no context.
            t.close();
            assertEquals(1, t.events("block_break").size());
            assertNull(t.events("block_place").get(0).get("context"));
        }
    }
}
