// Stand-in for the Paper server (not the real server): an in-memory server that loads one
// plug-in, ticks 20 times a second on one server thread and reads console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    static final Logger LOGGER = Logger.getLogger("Server");
    private static final long TICK_MS = 50;

    private final File root;
    final List<World> worlds = List.of(new World("world", World.Environment.NORMAL),
            new World("world_nether", World.Environment.NETHER), new World("world_the_end", World.Environment.THE_END));
    /** Every player that ever joined, by lower-case name; their data stays when they leave. */
    final Map<String, Player> knownPlayers = new ConcurrentHashMap<>();
    final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private final Map<String, JavaPlugin> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService serverThread =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Server async");
        t.setDaemon(true);
        return t;
    });
    private final Console console = new Console(this);
    private final CommandSender consoleSender = new CommandSender() {
        @Override public void sendMessage(String message) { System.out.println(message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {}

    private record Task(JavaPlugin plugin, Future<?> future) implements BukkitTask {
        @Override public void cancel() { future.cancel(false); }
    }

    /** A server whose folder is root: plug-ins get root/plugins/NAME as their data folder. */
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
        serverThread.scheduleAtFixedRate(() -> worlds.forEach(World::tick), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** java -jar standin-server.jar PLUGIN.jar: enables the plug-in here and reads console lines. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: [%3$s] %5$s%6$s%n");
        if (args.length != 1) {
            System.err.println("Usage: java -jar standin-server.jar PLUGIN.jar");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."));
        server.enable(server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                StandInServer.class.getClassLoader())));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) server.runConsoleLine(line);
        }
        server.shutdown();
        System.exit(0);
    }

    /** Loads the plug-in that the plugin.yml of this class loader names. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml found");
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        description.getCommands().keySet().forEach(name -> commands.put(name.toLowerCase(), plugin));
        plugins.add(plugin);
        return plugin;
    }

    /** Enables the plug-in on the server thread; one that throws is disabled again. */
    public void enable(JavaPlugin plugin) {
        call(() -> {
            LOGGER.info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getName(), e);
                disablePlugin(plugin);
            }
            return null;
        });
    }

    /** Disables every plug-in and stops the server's threads. */
    public void shutdown() {
        call(() -> {
            plugins.forEach(this::disablePlugin);
            return null;
        });
        serverThread.shutdownNow();
        asyncPool.shutdownNow();
    }

    /** Runs one console line on the server thread, as typed at the console. */
    public void runConsoleLine(String line) {
        call(() -> {
            console.execute(line.trim());
            return null;
        });
    }

    /** Calls the task on the server thread and waits for it. */
    public <T> T call(Callable<T> task) {
        try {
            return serverThread.submit(task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    // Server

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public List<World> getWorlds() { return worlds; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(onlinePlayers); }
    @Override public CommandSender getConsoleSender() { return consoleSender; }

    @Override
    public Player getPlayer(String name) {
        return onlinePlayers.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Plug-in commands go to their plug-in. Any other command is the game's own, which takes only
     * the console or a player as its sender.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        JavaPlugin plugin = commands.get(label);
        if (plugin == null) {
            if (sender != consoleSender && !(sender instanceof Player)) {
                throw new IllegalArgumentException("Cannot make " + sender + " a vanilla command listener");
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "': " + plugin.getDescription().getName() + " is disabled");
            return false;
        }
        // No permission from plugin.yml is tested before onCommand here, unlike Bukkit, whose
        // plug-in commands test the command's permission first and stop if the sender lacks it.
        if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage("Usage: /" + label);
            return false;
        }
        return true;
    }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Listeners are registered here even for a disabled plug-in, unlike Bukkit, which throws
        // IllegalPluginAccessException when the plug-in is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    @Override
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        LOGGER.info("Disabling " + plugin.getDescription().getName());
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getName(), e);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        tasks.stream().filter(t -> t.plugin() == plugin).forEach(Task::cancel);
        tasks.removeIf(t -> t.plugin() == plugin);
    }

    @Override
    public void callEvent(Event event) {
        // Events are passed to handlers on whatever thread calls this, unlike Bukkit, which throws
        // IllegalStateException when a synchronous event is called from a thread other than the
        // main one.
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)
                    || h.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                LOGGER.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin().getDescription().getName(), cause);
            }
        }
    }

    // BukkitScheduler

    @Override
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(serverThread, plugin, task, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(asyncPool, plugin, task, delay, period);
    }

    @Override
    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        // The task goes straight to the server thread without checking that the plug-in is
        // enabled, unlike Bukkit, which throws IllegalPluginAccessException for a disabled plug-in
        // and runs the call on a later tick.
        return serverThread.submit(task);
    }

    private BukkitTask schedule(ScheduledExecutorService executor, JavaPlugin plugin, Runnable task, long delay, long period) {
        // Delay and period become wall-clock milliseconds, 50 per tick, on the executor's own
        // schedule rather than counts of the server's ticks as in Bukkit. For example, delay 0
        // runs at once instead of on the next tick. A disabled plug-in can also schedule here,
        // where Bukkit throws IllegalPluginAccessException.
        Task scheduled = new Task(plugin, executor.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "Task of " + plugin.getDescription().getName() + " threw", e);
            }
        }, delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS));
        tasks.add(scheduled);
        return scheduled;
    }
}
