/*
 * Exercises every HTTP API route against one TestServer shared by the class, started once with
 * Alice and Bob joined and three events stored. Gson parses responses into maps and lists in which
 * every JSON number becomes a Double, so counts are compared as 2.0, and sequence numbers lose
 * their ".0" before they are reused in a query.
 */
package com.welrono.plugin;

import static com.welrono.plugin.TestServer.GSON;
import static com.welrono.plugin.TestServer.TOKEN;
import static com.welrono.plugin.TestServer.cast;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpApiTest {
    @TempDir
    static File dir;
    static TestServer t;
    static String alice;

    @BeforeAll
    static void start() throws Exception {
        t = new TestServer(dir);
        t.console("join Alice", "break Alice STONE");
        // Puts Bob's join at a later millisecond than Alice's events, so the since/until check
        // below can pick it out alone.
        Thread.sleep(5);
        t.console("join Bob");
        // Waits until all three events are stored, so no test reads a partly written table.
        t.awaitRows(3, "SELECT * FROM events");
        alice = t.server.getPlayer("Alice").getUniqueId().toString();
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    /**
     * Fails with the response body as its message on any status but 200, then returns the parsed
     * JSON as whatever type the caller expects.
     */
    private static <T> T get(String path) throws Exception {
        HttpResponse<String> response = t.http("GET", path, TOKEN, null);
        assertEquals(200, response.statusCode(), response.body());
        return cast(GSON.fromJson(response.body(), Object.class));
    }

    /**
     * Nothing checks the status here, so error bodies come back as maps too.
     */
    private static Map<String, Object> command(String body) throws Exception {
        return cast(GSON.fromJson(t.http("POST", "/api/command", TOKEN, body).body(), Map.class));
    }

    @Test
    void refusesAMissingOrWrongToken() throws Exception {
        assertEquals(401, t.http("GET", "/api/status", null, null).statusCode());
        assertEquals(401, t.http("GET", "/api/status", "wrong", null).statusCode());
    }

    @Test
    void statusAndPlayers() throws Exception {
        Map<String, Object> status = get("/api/status");
        // Gson parses the counts as Double; both players joined and both sessions are open.
        assertEquals(2.0, status.get("online_players"));
        assertEquals(2.0, status.get("active_sessions"));
        assertTrue(((String) status.get("db_path")).endsWith("plugins/McaPlugin/mca_events.db"));
        List<Map<String, Object>> players = get("/api/players");
        assertEquals(List.of("Alice", "Bob"), players.stream().map(p -> p.get("username")).toList());
    }

    @Test
    void eventsComeInSequenceOrderWithTheirFilters() throws Exception {
        List<Map<String, Object>> all = get("/api/events");
        // Sequence order follows the order of the console actions: Alice's join, her break, then
        // Bob's join.
        assertEquals(List.of("player_join", "block_break", "player_join"), all.stream().map(e -> e.get("type")).toList());
        // event_data arrives as a nested object, not as a JSON string.
        Map<String, Object> data = cast(all.get(1).get("event_data"));
        assertEquals("STONE", data.get("block_type"));
        assertEquals(1, ((List<?>) get("/api/events?type=block_break")).size());
        // Alice's join and break, but not Bob's join.
        assertEquals(2, ((List<?>) get("/api/events?player=" + alice)).size());
        // The sequence arrives as, e.g., 1.0, and longParam would refuse "1.0" with 400, so the
        // suffix is removed; only the two later events follow the first.
        assertEquals(2, ((List<?>) get("/api/events?after=" + all.get(0).get("sequence").toString().replace(".0", ""))).size());
        assertEquals(1, ((List<?>) get("/api/events?limit=1")).size());
        long first = ((Double) all.get(0).get("timestamp_ms")).longValue();
        long last = ((Double) all.get(2).get("timestamp_ms")).longValue();
        // since and until are both inclusive, so giving the last timestamp for both returns
        // exactly Bob's join.
        assertEquals(List.of(all.get(2)), get("/api/events?since=" + last + "&until=" + last));
        // One millisecond before the first event leaves nothing.
        assertEquals(0, ((List<?>) get("/api/events?until=" + (first - 1))).size());
    }

    @Test
    void sessionsAllOrByPlayer() throws Exception {
        assertEquals(2, ((List<?>) get("/api/sessions")).size());
        assertEquals(1, ((List<?>) get("/api/sessions?limit=1")).size());
        // Of the two sessions, offset 1 leaves one.
        assertEquals(1, ((List<?>) get("/api/sessions?offset=1")).size());
        List<Map<String, Object>> sessions = get("/api/sessions?player=" + alice);
        assertEquals(List.of("Alice"), sessions.stream().map(s -> s.get("player_name")).toList());
    }

    @Test
    void commandCapturesOutputOrFallsBackToTheConsole() throws Exception {
        Map<String, Object> captured = command("{\"command\": \"mca status\", \"capture\": true}");
        assertEquals(true, captured.get("success"));
        assertEquals(true, captured.get("captured"));
        assertTrue(((String) captured.get("output")).startsWith("MCA Plugin Status:\n  Database: OK"));
        // Without "capture" the command runs as the console and returns no output.
        assertEquals(Map.of("success", true, "captured", false, "output", ""), command("{\"command\": \"mca status\"}"));
        // The game's own commands refuse the capturing sender; they run again as the console.
        assertEquals(Map.of("success", true, "captured", false, "output", ""),
            command("{\"command\": \"list\", \"capture\": true}"));
        // A body with no command is refused.
        assertEquals(400, t.http("POST", "/api/command", TOKEN, "{\"capture\": true}").statusCode());
    }

    @Test
    void vacuumBadNumbersAndUnknownPaths() throws Exception {
        assertEquals(200, t.http("POST", "/api/vacuum", TOKEN, null).statusCode());
        assertEquals(400, t.http("GET", "/api/events?limit=ten", TOKEN, null).statusCode());
        assertEquals(400, t.http("GET", "/api/sessions?offset=x", TOKEN, null).statusCode());
        assertEquals(404, t.http("GET", "/api/nothing", TOKEN, null).statusCode());
        // Only POST is routed for /api/command, so GET finds no route.
        assertEquals(404, t.http("GET", "/api/command", TOKEN, null).statusCode());
    }
}
