/*
 * Deletes rows older than the configured retention periods from events, chunk_log and sessions,
 * then reclaims the freed file space. The periods are read once from the plugin config when the
 * task is built. Each run computes cutoffs from the current time and applies three parameterized
 * deletes on one pooled connection. A vacuum runs only when at least one row was removed.
 */
package com.welrono.plugin.persistence;

import com.welrono.plugin.McaPlugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodic task to clean up old events, chunk_log entries and ended sessions,
 * then reclaim disk space via SQLite incremental vacuum.
 */
public class RetentionCleanupTask extends BukkitRunnable {

    private final McaPlugin plugin;
    private final DatabaseManager dbManager;
    private final int eventsDays;
    private final int chunkLogDays;

    public RetentionCleanupTask(McaPlugin plugin, DatabaseManager dbManager) {
        this.plugin = plugin;
        this.dbManager = dbManager;
        // Defaults to 90 days for events and ended sessions and 30 days for chunk_log when the
        // config keys are missing.
        this.eventsDays = plugin.getConfig().getInt("database.retention.events_days", 90);
        this.chunkLogDays = plugin.getConfig().getInt("database.retention.chunk_log_days", 30);
    }

    @Override
    public void run() {
        try {
            int totalDeleted = 0;
            long now = System.currentTimeMillis();
            // The 24L forces long arithmetic so the product cannot overflow. For example, 90 days
            // gives 90 × 86,400,000 = 7,776,000,000 ms before now.
            long eventsCutoff = now - (eventsDays * 24L * 60 * 60 * 1000);
            long chunkLogCutoff = now - (chunkLogDays * 24L * 60 * 60 * 1000);

            try (Connection conn = dbManager.getConnection()) {
                // Delete old events
                int eventsDeleted = deleteOldRecords(conn, 
                    "DELETE FROM events WHERE timestamp_ms < ?", eventsCutoff);
                totalDeleted += eventsDeleted;
                
                // Delete old chunk log entries
                int chunksDeleted = deleteOldRecords(conn, 
                    "DELETE FROM chunk_log WHERE timestamp_ms < ?", chunkLogCutoff);
                totalDeleted += chunksDeleted;
                
                // Delete old ended sessions (same cutoff as events)
                int sessionsDeleted = deleteOldRecords(conn, 
                    "DELETE FROM sessions WHERE end_time_ms IS NOT NULL AND end_time_ms < ?", eventsCutoff);
                totalDeleted += sessionsDeleted;

                if (totalDeleted > 0) {
                    plugin.getLogger().info(String.format(
                        "Retention cleanup: deleted %d events, %d chunk entries, %d sessions",
                        eventsDeleted, chunksDeleted, sessionsDeleted));
                    
                    // Reclaim space via incremental vacuum
                    int pagesReclaimed = dbManager.runIncrementalVacuum(0);
                    if (pagesReclaimed > 0) {
                        plugin.getLogger().info("Reclaimed " + pagesReclaimed + " database pages");
                    }
                }
            }
        } catch (SQLException e) {
            // Any SQL failure aborts the rest of the run. The next scheduled run tries again.
            plugin.getLogger().log(Level.WARNING, "Retention cleanup failed", e);
        }
    }

    private int deleteOldRecords(Connection conn, String sql, long cutoffMs) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, cutoffMs);
            // Returns the number of rows deleted, which feeds the totals and the log line.
            return stmt.executeUpdate();
        }
    }
}
