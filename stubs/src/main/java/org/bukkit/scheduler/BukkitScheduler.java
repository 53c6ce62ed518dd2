// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /** Runs the task on the server thread after delay ticks, then every period ticks. */
    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
    /** Runs the task off the server thread after delay ticks, then every period ticks. */
    BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period);
    /** Calls the task on the server thread. */
    <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task);
}
