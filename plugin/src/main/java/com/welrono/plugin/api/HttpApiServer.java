/*
 * Serves a JSON HTTP API over the plugin's telemetry on an embedded Jetty server. start binds one
 * connector at host:port and installs ApiHandler, which checks the Authorization header against
 * the token given to start, joins method and path into a key such as "GET /api/events", and passes
 * it to route. Routes read status, snapshots, sessions or stored events, run a vacuum, or dispatch
 * a console command; Bukkit work goes through callSync, which blocks the request thread until the
 * server thread has run it. An ApiException sets the status of an {"error": ...} body, and any
 * other exception becomes a logged 500.
 */
package com.welrono.plugin.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.welrono.libs.jetty.server.Request;
import com.welrono.libs.jetty.server.Server;
import com.welrono.libs.jetty.server.ServerConnector;
import com.welrono.libs.jetty.server.handler.AbstractHandler;
import com.welrono.plugin.McaPlugin;
import com.welrono.plugin.collection.SnapshotService;
import com.welrono.plugin.persistence.DatabaseManager;
import com.welrono.plugin.persistence.EventPersister;
import com.welrono.plugin.persistence.SessionManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * HTTP API over the collected telemetry. Every request needs "Authorization: Bearer <token>".
 * Bukkit calls run on the server thread; database reads run on the request thread.
 */
public class HttpApiServer {

    /**
     * The always-true WHERE 1 = 1 lets queryEvents append each filter as " AND ..." without
     * tracking whether it is the first condition.
     */
    private static final String SELECT_EVENTS_SQL =
        "SELECT id, sequence, type, timestamp_ms, server_tick, player_uuid, player_snapshot, event_data, context"
        + " FROM events WHERE 1 = 1";

    private final McaPlugin plugin;
    private final SnapshotService snapshotService;
    private final EventPersister eventPersister;
    private final DatabaseManager databaseManager;
    private final SessionManager sessionManager;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Set by start before the connector accepts requests; handle reads the token on every request
     * from Jetty's threads.
     */
    private Server server;
    private String token;

    public HttpApiServer(McaPlugin plugin, SnapshotService snapshotService, EventPersister eventPersister,
                         DatabaseManager databaseManager, SessionManager sessionManager) {
        this.plugin = plugin;
        this.snapshotService = snapshotService;
        this.eventPersister = eventPersister;
        this.databaseManager = databaseManager;
        this.sessionManager = sessionManager;
    }

    /**
     * Listens on host:port. Throws if the server cannot start, e.g. when the port is taken.
     */
    public void start(String host, int port, String token) {
        // Stored before server.start, so no request can reach the handler while the token is still
        // unset.
        this.token = token;
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new ApiHandler());
        try {
            server.start();
        } catch (Exception e) {
            // Stops whatever part of the server did start, then rethrows with host and port in the
            // message.
            stop();
            throw new IllegalStateException("Cannot start the HTTP API on " + host + ":" + port, e);
        }
    }

    public void stop() {
        try {
            server.stop();
        } catch (Exception e) {
            // A failure to stop is only logged, so stop itself never throws.
            plugin.getLogger().log(Level.WARNING, "Failed to stop the HTTP API", e);
        }
    }

    /** An answer other than 200, with its message. */
    private static final class ApiException extends Exception {
        /**
         * The HTTP status handle writes for this exception, such as 400, 401 or 404.
         */
        private final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The only handler, so every request, whatever its path, is answered here.
     */
    private final class ApiHandler extends AbstractHandler {
        @Override
        public void handle(String target, Request baseRequest, HttpServletRequest request,
                           HttpServletResponse response) throws IOException {
            // Marked handled first, so Jetty treats the request as answered whichever branch below
            // runs.
            baseRequest.setHandled(true);
            int status = 200;
            Object body;
            try {
                // The whole header must equal "Bearer " plus the token, character for character; a
                // missing header is null and never matches, so it gets 401 like a wrong token.
                if (!("Bearer " + token).equals(request.getHeader("Authorization"))) {
                    throw new ApiException(401, "Unauthorized");
                }
                // Jetty's target is the path without the query string, so "/api/events?limit=1"
                // still routes as "GET /api/events".
                body = route(request.getMethod() + " " + target, request);
            } catch (ApiException e) {
                status = e.status;
                // Expected refusals keep their own status and message and are not logged.
                body = Map.of("error", e.getMessage());
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "HTTP API request failed: " + target, e);
                status = 500;
                // Map.of refuses null values, so a null exception message is written as the text
                // "null".
                body = Map.of("error", String.valueOf(e.getMessage()));
            }
            response.setStatus(status);
            response.setContentType("application/json; charset=utf-8");
            // Errors are written as JSON too; a success body is a Map, a JsonArray or whatever the
            // session and snapshot services return.
            response.getWriter().write(gson.toJson(body));
        }
    }

    private Object route(String route, HttpServletRequest request) throws Exception {
        // The key must match method and path exactly, so another method on a known path falls
        // through to 404.
        return switch (route) {
            // Map.of keeps no fixed key order, so these fields may come in any order; only the
            // player count is read on the server thread.
            case "GET /api/status" -> Map.of(
                "online_players", callSync(() -> Bukkit.getOnlinePlayers().size()),
                "active_sessions", sessionManager.getActiveSessionCount(),
                "queue_size", eventPersister.getQueueSize(),
                "db_path", databaseManager.getDbPath());
            // The snapshots are built on the server thread and serialized here afterwards.
            case "GET /api/players" -> callSync(snapshotService::captureAllSnapshots);
            case "GET /api/events" -> queryEvents(request);
            case "GET /api/sessions" -> {
                String player = request.getParameter("player");
                // A value that is not a number or does not fit an int answers 400 before any query
                // runs.
                int limit = intParam(request, "limit", 50);
                int offset = intParam(request, "offset", 0);
                // Any player parameter that is present, even an empty one, selects the per-player
                // lookup.
                yield player != null
                    ? sessionManager.getPlayerSessions(player, limit, offset)
                    : sessionManager.getSessions(limit, offset);
            }
            case "POST /api/command" -> command(request);
            case "POST /api/vacuum" -> {
                // This runs on the request thread, so the 200 is sent only after the vacuum has
                // returned.
                databaseManager.runFullVacuum();
                yield Map.of("success", true);
            }
            default -> throw new ApiException(404, "Not found");
        };
    }

    /**
     * Queues the task for the server thread and blocks until it has run; an exception from the
     * task comes back wrapped in an ExecutionException and ends as a 500. It must not be called
     * from the server thread, which would then wait on its own queue.
     */
    private <T> T callSync(Callable<T> task) throws Exception {
        return Bukkit.getScheduler().callSyncMethod(plugin, task).get();
    }

    /**
     * An absent parameter gives def; an unparsable one, including an empty value, gives 400, e.g.
     * limit=ten answers "Not a number: limit=ten".
     */
    private static long longParam(HttpServletRequest request, String name, long def) throws ApiException {
        String value = request.getParameter(name);
        if (value == null) return def;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ApiException(400, "Not a number: " + name + "=" + value);
        }
    }

    private static int intParam(HttpServletRequest request, String name, int def) throws ApiException {
        long value = longParam(request, name, def);
        // A value fits only if it survives the cast unchanged: 3000000000 casts to -1294967296, so
        // it answers 400 "Out of range".
        if (value != (int) value) throw new ApiException(400, "Out of range: " + name + "=" + value);
        return (int) value;
    }

    /**
     * Events in sequence order, with the optional filters type, player, since and until (on
     * timestamp_ms, inclusive) and after (sequence). The JSON columns come back as JSON.
     */
    private JsonArray queryEvents(HttpServletRequest request) throws Exception {
        // The SQL text is built only from the literal fragments below, in the same order as
        // params, so params[i] binds placeholder i + 1. For ?type=block_break&since=100 the text
        // ends " AND type = ? AND timestamp_ms >= ? ORDER BY sequence LIMIT ?" with params
        // ["block_break", 100, 100].
        StringBuilder sql = new StringBuilder(SELECT_EVENTS_SQL);
        List<Object> params = new ArrayList<>();
        for (String[] filter : new String[][] {{"type", " AND type = ?"}, {"player", " AND player_uuid = ?"}}) {
            String value = request.getParameter(filter[0]);
            if (value != null) {
                sql.append(filter[1]);
                params.add(value);
            }
        }
        for (String[] filter : new String[][] {
                {"since", " AND timestamp_ms >= ?"}, {"until", " AND timestamp_ms <= ?"}, {"after", " AND sequence > ?"}}) {
            // Presence is checked first, so longParam's 0 default is never used here; a non-number
            // answers 400 before a connection is opened.
            if (request.getParameter(filter[0]) != null) {
                sql.append(filter[1]);
                params.add(longParam(request, filter[0], 0));
            }
        }
        sql.append(" ORDER BY sequence LIMIT ?");
        // The limit is always bound, 100 by default.
        params.add(intParam(request, "limit", 100));

        JsonArray events = new JsonArray();
        // The connection and statement close on exit, and closing the statement also closes its
        // ResultSet.
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                stmt.setObject(i + 1, params.get(i));
            }
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                JsonObject event = new JsonObject();
                event.addProperty("id", rs.getString("id"));
                event.addProperty("sequence", rs.getLong("sequence"));
                event.addProperty("type", rs.getString("type"));
                event.addProperty("timestamp_ms", rs.getLong("timestamp_ms"));
                event.addProperty("server_tick", rs.getLong("server_tick"));
                event.addProperty("player_uuid", rs.getString("player_uuid"));
                // The stored JSON text is parsed back, so these columns come out as nested JSON,
                // not strings. A SQL NULL becomes JsonNull, which this Gson omits, and text that
                // is not JSON ends the request with a 500.
                for (String column : new String[] {"player_snapshot", "event_data", "context"}) {
                    String json = rs.getString(column);
                    event.add(column, json != null ? JsonParser.parseString(json) : null);
                }
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Dispatches {"command": "...", "capture": true|false} on the server thread.
     */
    private Map<String, Object> command(HttpServletRequest request) throws Exception {
        Map<?, ?> body;
        try {
            // An empty body makes Gson return null, and JSON that is not an object fails as a
            // parse error; both end in 400.
            body = gson.fromJson(request.getReader(), Map.class);
        } catch (JsonParseException e) {
            throw new ApiException(400, "Body is not JSON");
        }
        // The pattern binds line only when "command" is a String, so a missing, non-string or
        // blank command gives 400, as {"capture": true} does.
        if (body == null || !(body.get("command") instanceof String line) || line.isBlank()) {
            throw new ApiException(400, "No command given");
        }
        // The cast changes only the static type, so wantsCapture reads the same map Gson built.
        @SuppressWarnings("unchecked")
        boolean capture = CommandCapture.wantsCapture((Map<String, Object>) body);
        // Filled by CapturingSender on the server thread and read here after callSync returns.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        // The capture attempt and any console fallback run together in one server-thread task.
        CommandCapture.Dispatch dispatch = callSync(() -> dispatch(line, capture, lines));
        return Map.of(
            "success", dispatch.success(),
            "captured", dispatch.captured(),
            "output", CommandCapture.joinLines(lines));
    }

    /**
     * With capture, dispatches through a sender that records its lines; a command that refuses
     * that sender is dispatched again as the console, without capture.
     */
    private CommandCapture.Dispatch dispatch(String line, boolean capture, List<String> lines) {
        // success means only that no RuntimeException escaped dispatchCommand, whose boolean
        // result is not used; captured is true once the capturing sender has received at least one
        // line.
        CommandSender console = Bukkit.getConsoleSender();
        try {
            if (capture) {
                try {
                    Bukkit.dispatchCommand(new CapturingSender(console, lines), line);
                    return new CommandCapture.Dispatch(true, !lines.isEmpty());
                } catch (RuntimeException e) {
                    // Only a rejection of the capturing sender falls through to the console run;
                    // any other failure goes to the outer catch.
                    if (!CommandCapture.isSenderRejection(e)) throw e;
                }
            }
            Bukkit.dispatchCommand(console, line);
            return new CommandCapture.Dispatch(true, false);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "Command failed: " + line, e);
            // The failure is logged and reported as success false, and lines captured before it
            // still reach the response.
            return new CommandCapture.Dispatch(false, !lines.isEmpty());
        }
    }

    /** Records the lines sent to it; otherwise answers as the console. */
    private record CapturingSender(CommandSender console, List<String> lines) implements CommandSender {
        /**
         * Each message goes into the list shared with dispatch and with the response.
         */
        @Override
        public void sendMessage(String message) {
            lines.add(message);
        }

        /**
         * Permission checks are answered by the console, so the command runs with the console's
         * permissions.
         */
        @Override
        public boolean hasPermission(String permission) {
            return console.hasPermission(permission);
        }

        @Override
        public String getName() {
            return console.getName();
        }
    }
}
