/*
 * Each test starts the plug-in in a temporary folder, drives players with console lines, closes
 * the server to flush queued writes and then checks SQLite rows. The tests cover mob kills gated
 * by a config switch and a per-killer throttle, chunk rows for new chunks and dimensions, health
 * and air alerts, time anchors, the dropping of stale fights, and retention cleanup of old rows.
 */
package com.welrono.plugin;

import static com.welrono.plugin.TestServer.cast;
import static com.welrono.plugin.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrono.plugin.persistence.RetentionCleanupTask;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mob kills, the chunk log, the tick collector and retention. */
class WorldTest {
    @TempDir
    File dir;

    @Test
    void mobKillsAreOffByDefaultAndThrottledPerKiller() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // This first kill comes while log_mob_kills is still false, so no row is expected for
            // it.
            t.console("join Alice", "join Bob", "killmob Alice ZOMBIE");
            t.configure("events.log_mob_kills", true);
            // The edited config file takes effect only through the reload command, sent here with
            // every permission.
            t.command(true, "mca reload");
            // Alice's skeleton falls inside her throttle window after the zombie and is dropped,
            // while Bob has his own window, so his kill is kept.
            t.console("killmob Alice ZOMBIE", "killmob Alice SKELETON", "killmob Bob SKELETON");
            Thread.sleep(1_500); // past the 20-tick throttle
            t.console("killmob Alice SKELETON");
            t.close();
            List<Map<String, Object>> kills = t.events("player_kill_mob");
            // The expected rows are Alice's zombie, Bob's skeleton and Alice's later skeleton.
            assertEquals(List.of("Zombie", "Skeleton", "Skeleton"), kills.stream().map(e -> data(e).get("mob_name")).toList());
            // The second kill row must carry the uuid of the second join row, which is Bob's.
            assertEquals(t.rows("SELECT player_uuid FROM events WHERE type = 'player_join'").get(1).get("player_uuid"),
                kills.get(1).get("player_uuid"));
        }
    }

    @Test
    void chunkLogTakesNewChunksAndDimensionsOnly() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // Trace: x,z of 5,5 is chunk 0,0; raising y to 80 stays in that chunk and adds
            // nothing; -1,-1 floors to chunk -1,-1; in the nether 1,1 is chunk 0,0 again but in a
            // new dimension, so it is logged with y 100.
            t.console("join Alice", "move Alice 5 64 5", "move Alice 5 80 5", "move Alice -1 64 -1",
                "world Alice nether", "move Alice 1 100 1");
            t.close();
            assertEquals(List.of("0 0 64 minecraft:overworld", "-1 -1 64 minecraft:overworld", "0 0 100 minecraft:the_nether"),
                t.rows("SELECT * FROM chunk_log ORDER BY id").stream()
                    .map(r -> r.get("chunk_x") + " " + r.get("chunk_z") + " " + r.get("y") + " " + r.get("dimension")).toList());
        }
        // A second server on the same folder reuses the database, so the three rows stay, and
        // Bob's move into chunk 2,2 adds none while the chunk log is off.
        try (TestServer t = new TestServer(dir, "collection.chunk_log.enabled", false)) {
            t.console("join Bob", "move Bob 40 64 40");
            t.close();
            assertEquals(3, t.rows("SELECT * FROM chunk_log").size());
        }
    }

    @Test
    void tickCollectorWatchesHealthAndAir() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.console("join Alice");
            for (String line : new String[] {"health Alice 10", "health Alice 6", "health Alice 4",
                    "air Alice 0", "air Alice -10", "air Alice 300", "air Alice 0"}) {
                // The pause lets the tick collector see each value before the next line replaces
                // it.
                t.console(line);
                Thread.sleep(150);
            }
            t.close();
            List<Map<String, Object>> critical = t.events("health_critical");
            // Of the three health readings, only the drop from 10 to 6 gives an alert.
            assertEquals(1, critical.size());
            assertEquals(Map.of("previous_health", 10.0, "current_health", 6.0), data(critical.get(0)));
            // The four air readings give two drowning events, and the first one reports 0 of 300
            // air.
            assertEquals(2, t.events("drowning").size());
            assertEquals(Map.of("remaining_air", 0.0, "max_air", 300.0), data(t.events("drowning").get(0)));
        }
    }

    @Test
    void tickCollectorAnchorsTimeAndClearsStaleFights() throws Exception {
        try (TestServer t = new TestServer(dir, "collection.log_time_anchors", true)) {
            t.console("join Alice", "join Bob", "hit Alice Bob 2");
            Thread.sleep(41_000); // 30 s without a hit, then the cleanup that runs every 200 ticks
            t.console("hit Alice Bob 2");
            t.close();
            List<Map<String, Object>> received = t.events("pvp_damage_received");
            // Index 1 is the event of the second hit, which comes after the wait.
            Map<String, Object> snapshot = cast(received.get(1).get("player_snapshot"));
            // A fresh fight takes a fresh snapshot; the stale one would have given its first one, at 20.
            assertEquals(18.0, ((Map<?, ?>) snapshot.get("vitals")).get("health"));
            // Anchors come from log_time_anchors; over the 41 s run at least five are expected,
            // each at least 100 ticks after the one before.
            List<Long> ticks = t.rows("SELECT server_tick FROM time_anchors ORDER BY server_tick").stream()
                .map(r -> ((Number) r.get("server_tick")).longValue()).toList();
            assertTrue(ticks.size() >= 5, ticks.toString());
            for (int i = 1; i < ticks.size(); i++) assertTrue(ticks.get(i) - ticks.get(i - 1) >= 100, ticks.toString());
        }
    }

    @Test
    void retentionDeletesRowsOlderThanTheConfiguredDays() throws Exception {
        try (TestServer t = new TestServer(dir, "database.retention.chunk_log_days", 10)) {
            // Ages in days: events and ended sessions are 91 and 89 days old, and chunk rows are
            // 11 and 9 days old against the 10-day limit set here.
            long day = 86_400_000L;
            long now = System.currentTimeMillis();
            for (long age : new long[] {91, 89}) {
                // rows() also runs inserts; with no result set it returns an empty list.
                t.rows("INSERT INTO events (id, sequence, type, timestamp_ms, server_tick, player_uuid, player_snapshot)"
                    + " VALUES (?, 0, 'test', ?, 0, 'p', '{}')", "e" + age, now - age * day);
                t.rows("INSERT INTO chunk_log (player_uuid, server_tick, timestamp_ms, chunk_x, chunk_z, dimension)"
                    + " VALUES ('p', 0, ?, 0, 0, 'd')", now - (age - 80) * day);
                t.rows("INSERT INTO sessions (id, player_uuid, player_name, start_time_ms, end_time_ms, start_tick,"
                    + " start_snapshot, is_active) VALUES (?, 'p', 'P', 0, ?, 0, '{}', 0)", "s" + age, now - age * day);
            }
            // This session leaves end_time_ms and is_active to their column defaults, and it must
            // survive although it started at time 0.
            t.rows("INSERT INTO sessions (id, player_uuid, player_name, start_time_ms, start_tick, start_snapshot)"
                + " VALUES ('open', 'p', 'P', 0, 0, '{}')");
            // Runs one cleanup pass directly on the test thread.
            new RetentionCleanupTask(t.plugin, t.plugin.getDatabaseManager()).run();
            // Only the 89-day event outlives the cutoff, so the cutoff lies between 89 and 91
            // days.
            assertEquals(List.of("e89"), t.rows("SELECT id FROM events").stream().map(r -> r.get("id")).toList());
            // The 11-day chunk row is deleted and the 9-day one stays, measured back from now.
            assertEquals(List.of(9L * day), t.rows("SELECT timestamp_ms FROM chunk_log").stream()
                .map(r -> now - ((Number) r.get("timestamp_ms")).longValue()).toList());
            // The session that ended 91 days ago is deleted; the 89-day one and the open one stay.
            assertEquals(List.of("open", "s89"), t.rows("SELECT id FROM sessions ORDER BY id").stream().map(r -> r.get("id")).toList());
        }
    }
}
