/*
 * Bukkit plugin that records gameplay telemetry into a database and serves it over an HTTP API.
 * onEnable builds the components in dependency order: database, then persister, session manager
 * and snapshot service, then listeners, tick collector and retention task, then the API. The
 * components are shared through fields and getters. If any stage throws, the plugin disables
 * itself, and onDisable's null checks then tear down whatever was built. The /mca command reports
 * component status, rereads the config, or captures one player's snapshot.
 */
package com.welrono.plugin;

import com.welrono.plugin.api.HttpApiServer;
import com.welrono.plugin.collection.EventListeners;
import com.welrono.plugin.collection.SnapshotService;
import com.welrono.plugin.collection.TickCollector;
import com.welrono.plugin.model.PlayerSnapshot;
import com.welrono.plugin.persistence.DatabaseManager;
import com.welrono.plugin.persistence.EventPersister;
import com.welrono.plugin.persistence.RetentionCleanupTask;
import com.welrono.plugin.persistence.SessionManager;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MCA Plugin - Captures Minecraft gameplay telemetry and exposes it via HTTP API.
 */
public class McaPlugin extends JavaPlugin {

    /**
     * Assigned first in onEnable, so code that runs during initialization can already reach the
     * plugin through getInstance.
     */
    private static McaPlugin instance;

    private DatabaseManager databaseManager;
    private EventPersister eventPersister;
    private SessionManager sessionManager;
    private SnapshotService snapshotService;
    private TickCollector tickCollector;
    private EventListeners eventListeners;
    private HttpApiServer httpApiServer;

    @Override
    public void onEnable() {
        instance = this;

        // Load configuration
        saveDefaultConfig();

        getLogger().info("===========================================");
        getLogger().info("  MCA Plugin v" + getDescription().getVersion());
        getLogger().info("  Initializing telemetry collection...");
        getLogger().info("===========================================");

        // Each stage reads fields set by the previous one; for example, the collectors need the
        // persister and session manager, and the API server needs all of them.
        try {
            // Initialize database
            initializeDatabase();

            // Initialize services
            initializeServices();

            // Initialize collectors
            initializeCollectors();

            // Initialize HTTP API
            initializeHttpApi();

            // Log server start
            eventPersister.logServerEvent("server_start", null);

            getLogger().info("MCA Plugin enabled successfully!");
            getLogger().info("HTTP API running on port " + getConfig().getInt("api.port", 25830));

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize MCA Plugin!", e);
            // Disabling makes Bukkit call onDisable, where fields left null by an early failure
            // are skipped.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Teardown roughly reverses startup. The stop event is logged while the persister still runs,
     * and producers (API, tick collector, sessions) stop before the persister shuts down. The
     * database closes last because every other component was given it.
     */
    @Override
    public void onDisable() {
        getLogger().info("MCA Plugin shutting down...");

        // Log server stop
        if (eventPersister != null) {
            eventPersister.logServerEvent("server_stop", null);
        }

        // Stop HTTP server
        if (httpApiServer != null) {
            httpApiServer.stop();
        }

        // Stop tick collector
        if (tickCollector != null) {
            tickCollector.stop();
        }

        // Close all session spans
        if (sessionManager != null) {
            sessionManager.shutdown();
        }

        // Shutdown persister
        if (eventPersister != null) {
            eventPersister.shutdown();
        }

        // Close database connection
        if (databaseManager != null) {
            databaseManager.close();
        }

        getLogger().info("MCA Plugin disabled.");
    }

    private void initializeDatabase() throws Exception {
        // Joins the plugin data folder and the configured file name with "/"; with no setting,
        // this gives <data folder>/mca_events.db.
        String dbPath = getDataFolder().getAbsolutePath() + "/" +
                        getConfig().getString("database.path", "mca_events.db");

        databaseManager = new DatabaseManager(dbPath);
        databaseManager.initialize();

        getLogger().info("Database initialized: " + dbPath);
    }

    /**
     * The config values are read once here and passed to the persister; with no settings, the
     * batch size is 100 and the flush interval is 1000 ms.
     */
    private void initializeServices() {
        // Event persister (batch size and flush interval from config)
        eventPersister = new EventPersister(
            databaseManager,
            getConfig().getInt("database.batch_size", 100),
            getConfig().getInt("database.flush_interval_ms", 1000)
        );
        eventPersister.start();

        // Session manager
        sessionManager = new SessionManager(databaseManager);
        sessionManager.initialize();

        // Snapshot service
        snapshotService = new SnapshotService(this);

        getLogger().info("Services initialized.");
    }

    /**
     * The listeners are registered before the tick collector exists and receive it afterwards
     * through setTickCollector. For the retention task, at 20 ticks per second, the 1200-tick
     * delay is 60 s and the 72000-tick period is 3600 s.
     */
    private void initializeCollectors() {
        // Event listeners
        eventListeners = new EventListeners(this, snapshotService, eventPersister, sessionManager);
        getServer().getPluginManager().registerEvents(eventListeners, this);

        // Tick collector
        tickCollector = new TickCollector(this, snapshotService, eventPersister);
        tickCollector.start();
        eventListeners.setTickCollector(tickCollector);
        // The tick collector uses the same fight tracker as the event listeners.
        tickCollector.setFightTracker(eventListeners.getFightTracker());

        // Retention cleanup: first run after one minute, then every hour.
        new RetentionCleanupTask(this, databaseManager)
            .runTaskTimerAsynchronously(this, 1200L, 72000L);

        getLogger().info("Event collectors initialized.");
    }

    private void initializeHttpApi() {
        // Returning here leaves httpApiServer null, which the status command reports as DISABLED
        // and which onDisable skips.
        if (!getConfig().getBoolean("api.enabled", true)) {
            getLogger().info("HTTP API is disabled in config.");
            return;
        }

        int port = getConfig().getInt("api.port", 25830);
        String host = getConfig().getString("api.host", "0.0.0.0");
        // Without a token in the config, a random one is used, so no token known from the code
        // opens the API.
        String token = getConfig().getString("api.token", UUID.randomUUID().toString());

        httpApiServer = new HttpApiServer(this, snapshotService, eventPersister, databaseManager, sessionManager);
        httpApiServer.start(host, port, token);
    }

    /**
     * Returns false only when the command is not "mca", so Bukkit shows its usage text; every
     * other path returns true. Subcommands are matched without regard to case.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("mca")) {
            return false;
        }

        if (!sender.hasPermission("mca.admin")) {
            sender.sendMessage("You don't have permission to use MCA commands.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("MCA Plugin v" + getDescription().getVersion());
            sender.sendMessage("Commands: /mca status, /mca reload, /mca snapshot <player>");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "status" -> {
                sender.sendMessage("MCA Plugin Status:");
                sender.sendMessage("  Database: " + (databaseManager != null ? "OK" : "NOT INITIALIZED"));
                sender.sendMessage("  Event Persister: " + (eventPersister != null ? "Running" : "NOT RUNNING"));
                sender.sendMessage("  HTTP API: " + (httpApiServer != null ? "Running on port " + getConfig().getInt("api.port", 25830) : "DISABLED"));
                sender.sendMessage("  Events in queue: " + (eventPersister != null ? eventPersister.getQueueSize() : 0));
            }
            // Only the config is reread; components built in onEnable keep the batch size, flush
            // interval, host, port and token they were given.
            case "reload" -> {
                reloadConfig();
                sender.sendMessage("MCA config reloaded.");
            }
            case "snapshot" -> {
                if (args.length < 2) {
                    sender.sendMessage("Usage: /mca snapshot <player>");
                    return true;
                }
                // Looks the player up by name among online players; a null result means no match,
                // and nothing is captured.
                Player target = getServer().getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage("Player not found: " + args[1]);
                    return true;
                }
                PlayerSnapshot snapshot = snapshotService.captureFullSnapshot(target);
                sender.sendMessage("Captured snapshot for " + target.getName());
                sender.sendMessage("Position: " + snapshot.getPosition());
                sender.sendMessage("Health: " + snapshot.getVitals().getHealth());
            }
            default -> sender.sendMessage("Unknown command. Try: /mca status, /mca reload, /mca snapshot <player>");
        }

        return true;
    }

    /**
     * Returns null until onEnable has run.
     */
    public static McaPlugin getInstance() {
        return instance;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public EventPersister getEventPersister() {
        return eventPersister;
    }

    public SnapshotService getSnapshotService() {
        return snapshotService;
    }
}
