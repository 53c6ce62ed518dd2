package com.welrono.plugin;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * The plug-in as the stand-in server loads it from the class path, in its own folder, with the
 * shipped config.yml plus overrides: the API on 127.0.0.1 and a free port, a short flush interval.
 */
final class TestServer implements AutoCloseable {
    static final String TOKEN = "test-token";
    static final Gson GSON = new Gson();

    final File root;
    final int port;
    final StandInServer server;
    final McaPlugin plugin;
    private boolean closed;

    TestServer(File root, Object... overrides) throws Exception {
        this.root = root;
        // Port 0 lets the OS pick a free port. The socket is closed again so that the plug-in can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Deleting the config means every instance starts from the shipped config.yml, even when a
        // test reuses the same folder.
        configFile().delete();
        configure("api.host", "127.0.0.1", "api.port", port, "api.token", TOKEN, "database.flush_interval_ms", 20);
        // The test's overrides come after the defaults, so they win.
        configure(overrides);
        server = new StandInServer(root);
        plugin = (McaPlugin) server.load(getClass().getClassLoader());
        server.enable(plugin);
    }

    private File configFile() {
        return new File(root, "plugins/McaPlugin/config.yml");
    }

    /** Sets these dotted paths in the plug-in's config.yml, made from the shipped one if missing. */
    @SuppressWarnings("unchecked")
    void configure(Object... pathsAndValues) throws Exception {
        Map<String, Object> config;
        File file = configFile();
        try (InputStream in = file.exists() ? Files.newInputStream(file.toPath())
                : getClass().getClassLoader().getResourceAsStream("config.yml")) {
            config = new Yaml().load(in);
        }
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            Map<String, Object> node = config;
            String[] parts = ((String) pathsAndValues[i]).split("\\.");
            for (int p = 0; p < parts.length - 1; p++) {
                node = (Map<String, Object>) node.computeIfAbsent(parts[p], k -> new LinkedHashMap<>());
            }
            node.put(parts[parts.length - 1], pathsAndValues[i + 1]);
        }
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml().dump(config));
    }

    /** Types console lines, each run on the server thread. */
    void console(String... lines) {
        for (String line : lines) server.runConsoleLine(line);
    }

    /** Dispatches a command as a sender that has every permission or none; returns what it was sent. */
    List<String> command(boolean permitted, String line) {
        List<String> sent = new ArrayList<>();
        CommandSender sender = new CommandSender() {
            @Override public void sendMessage(String message) { sent.add(message); }
            @Override public boolean hasPermission(String permission) { return permitted; }
            @Override public String getName() { return "tester"; }
        };
        // The command runs through server.call, and any messages the sender gets are collected in
        // sent.
        server.call(() -> server.dispatchCommand(sender, line));
        return sent;
    }

    /** Disables the plug-in (which flushes its queue) and stops the server. */
    @Override
    public void close() {
        // Tests call close() themselves to flush before reading, and try-with-resources calls it
        // again, so the second call does nothing.
        if (!closed) server.shutdown();
        closed = true;
    }

    /** Runs the SQL on the plug-in's database; the rows of a query. */
    List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // A fresh connection opens on every call, so the database can still be read after the
        // server has stopped.
        String url = "jdbc:sqlite:" + new File(root, "plugins/McaPlugin/mca_events.db").getAbsolutePath();
        try (Connection conn = DriverManager.getConnection(url);
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) stmt.setObject(i + 1, params[i]);
            // For statements that give no result set, such as INSERT, an empty list comes back, so
            // rows() also serves for writes.
            if (!stmt.execute()) return rows;
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    // Values keep the types the SQLite driver returns, so callers convert numbers
                    // through Number.
                    row.put(rs.getMetaData().getColumnName(c), rs.getObject(c));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Waits up to 10 s for the query to give at least n rows. */
    List<Map<String, Object>> awaitRows(int n, String sql, Object... params) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        List<Map<String, Object>> rows = rows(sql, params);
        // Polls every 20 ms. On timeout the last result comes back as is, so the caller must check
        // its size.
        while (rows.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            rows = rows(sql, params);
        }
        return rows;
    }

    /** Event rows of this type, in sequence order, with event_data and context parsed. */
    List<Map<String, Object>> events(String type) throws Exception {
        List<Map<String, Object>> events = rows("SELECT * FROM events WHERE type = ? ORDER BY sequence", type);
        for (Map<String, Object> e : events) {
            // Gson turns the JSON columns into maps with Double numbers.
            for (String column : new String[] {"player_snapshot", "event_data", "context"}) {
                e.put(column, GSON.fromJson((String) e.get(column), Map.class));
            }
        }
        return events;
    }

    static Map<String, Object> data(Map<String, Object> event) {
        return cast(event.get("event_data"));
    }

    @SuppressWarnings("unchecked")
    static <T> T cast(Object value) {
        return (T) value;
    }

    HttpResponse<String> http(String method, String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A null token sends no Authorization header at all, and a null body sends an empty one.
        if (token != null) request.header("Authorization", "Bearer " + token);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
