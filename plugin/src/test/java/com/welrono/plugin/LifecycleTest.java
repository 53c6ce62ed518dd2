/*
 * Checks the plugin across enable, disable and restart. It covers the tables and server_start row
 * written on enable, the flush and server_stop row on close, and the API refusing a built-in token
 * when none is configured. It also covers a failing batch that must not block later events, a
 * failed enable when the API port is taken, and sessions and sequence numbers carried over a
 * restart in the same directory.
 */
package com.welrono.plugin;

import static com.welrono.plugin.TestServer.TOKEN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir
    File dir;

    private static List<Object> column(List<Map<String, Object>> rows, String name) {
        return rows.stream().map(r -> r.get(name)).toList();
    }

    @Test
    void enableBuildsEverythingAndDisableFlushesAndRecordsStop() throws Exception {
        // Not in try-with-resources, because the test closes it itself and then checks the
        // disabled state.
        TestServer t = new TestServer(dir);
        assertTrue(t.plugin.isEnabled());
        // Every table except SQLite's internal ones, sorted by name.
        assertEquals(List.of("chunk_log", "events", "sequence_counter", "server_events", "sessions", "sync_cursors", "time_anchors"),
            column(t.rows("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' ORDER BY name"), "name"));
        assertEquals(List.of("server_start"), column(t.rows("SELECT type FROM server_events"), "type"));
        assertEquals(200, t.http("GET", "/api/status", TOKEN, null).statusCode());
        t.console("join Alice");
        t.close();
        assertFalse(t.plugin.isEnabled());
        // Closing appends server_stop after the server_start written on enable.
        assertEquals(List.of("server_start", "server_stop"), column(t.rows("SELECT type FROM server_events ORDER BY id"), "type"));
        // Alice's join is stored by the close, with no wait for it.
        assertEquals(List.of("player_join"), column(t.rows("SELECT type FROM events"), "type"));
    }

    @Test
    void withoutATokenInTheConfigNoBuiltInTokenOpensTheApi() throws Exception {
        // With api.token set to null, a request carrying this fixed token string is still refused.
        try (TestServer t = new TestServer(dir, "api.token", null)) {
            assertEquals(401, t.http("GET", "/api/status", "spawnbox-default-token-change-me", null).statusCode());
        }
    }

    @Test
    void aBatchThatCannotBeWrittenDoesNotHoldUpLaterEvents() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // JSON has no NaN, so this break's snapshot cannot be written.
            t.console("join Alice", "health Alice NaN", "break Alice STONE");
            // Gives the failing write time to happen before the next events are queued.
            Thread.sleep(200);
            t.console("health Alice 20", "break Alice COAL_ORE");
            List<Map<String, Object>> breaks = t.awaitRows(1, "SELECT event_data FROM events WHERE type = 'block_break'");
            assertEquals(1, breaks.size());
            // Only the COAL_ORE break, made after health was restored, is stored.
            assertTrue(((String) breaks.get(0).get("event_data")).contains("COAL_ORE"));
        }
    }

    @Test
    void failedEnableDisablesThePlugin() throws Exception {
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             TestServer t = new TestServer(dir, "api.port", taken.getLocalPort())) {
            // The failed API start leaves the plugin disabled, with no server_start row.
            assertFalse(t.plugin.isEnabled());
            assertTrue(t.rows("SELECT * FROM server_events WHERE type = 'server_start'").isEmpty());
            t.console("join Alice");
            t.close();
            // Events sent while the plugin is disabled are not recorded.
            assertTrue(t.rows("SELECT * FROM events").isEmpty());
        }
    }

    @Test
    void restartClosesSessionsLeftOpenAndSequenceGoesOn() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.console("join Alice");
        }
        try (TestServer t = new TestServer(dir)) {
            // The second start in the same directory finds Alice's session from the first run
            // inactive, with an end time.
            List<Map<String, Object>> sessions = t.rows("SELECT is_active, end_time_ms FROM sessions");
            assertEquals(0, sessions.get(0).get("is_active"));
            assertTrue(sessions.get(0).get("end_time_ms") != null);
            t.console("join Bob");
            t.close();
            // Bob's join gets sequence 2, continuing from the first run instead of starting again
            // at 1.
            assertEquals(List.of(1, 2), column(t.rows("SELECT sequence FROM events ORDER BY timestamp_ms"), "sequence"));
        }
    }
}
