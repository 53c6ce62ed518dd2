/*
 * Drives one player through a join, an ore break, a move, a quit and a rejoin by console lines. It
 * then closes the server so queued writes are flushed, and checks the closed session row, its JSON
 * stats delta and the join and quit events in the SQLite database.
 */
package com.welrono.plugin;

import static com.welrono.plugin.TestServer.GSON;
import static com.welrono.plugin.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {
    @TempDir
    File dir;

    @Test
    void joinOpensASessionAndQuitClosesItWithStatsDelta() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.console("join Alice", "break Alice COAL_ORE", "move Alice 3.5 64 0.5");
            // Rows reach the database only after a flush, so this polls until the active session
            // shows before quitting.
            assertEquals(1, t.awaitRows(1, "SELECT * FROM sessions WHERE is_active = 1 AND player_name = 'Alice'").size());
            t.console("quit Alice", "join Alice");
            // Closing here flushes pending rows before they are read; the later close from the try
            // block does nothing.
            t.close();
            // The rejoin opens a second session, so ordering by start time puts the closed one
            // first.
            List<Map<String, Object>> sessions = t.rows("SELECT * FROM sessions ORDER BY start_time_ms");
            assertEquals(0, sessions.get(0).get("is_active"));
            assertNotNull(sessions.get(0).get("end_tick"));
            Map<?, ?> delta = GSON.fromJson((String) sessions.get(0).get("stats_delta"), Map.class);
            assertEquals(1.0, delta.get("mined_coal"));
            assertEquals(300.0, delta.get("distance_walked_cm"));
            assertEquals(0.0, delta.get("deaths"));
            List<Map<String, Object>> joins = t.events("player_join");
            // The rejoin gives the second join event, the one whose first_join is false.
            assertEquals(List.of(true, false), joins.stream().map(e -> data(e).get("first_join")).toList());
            assertEquals("Alice left the game", data(t.events("player_quit").get(0)).get("quit_message"));
        }
    }
}
