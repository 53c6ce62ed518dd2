/*
 * Opens a pooled SQLite database, creates or upgrades its tables, and hands out connections to the
 * other persistence classes. initialize must run first, because it builds the pool that
 * getConnection draws from, then creates the schema, and only then loads the event counter. The
 * counter is held in memory in eventSequence, handed out through nextEventSequence, and written
 * back by persistSequence inside the caller's transaction. The two vacuum methods reclaim file
 * space after rows are deleted.
 */
package com.welrono.plugin.persistence;

import com.welrono.libs.hikari.HikariConfig;
import com.welrono.libs.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages SQLite database connections with HikariCP pooling.
 * Uses WAL mode for concurrent read access.
 */
public class DatabaseManager {
    
    /**
     * Filesystem path of the database file, used both to build the JDBC URL and to create its
     * parent directory.
     */
    private final String dbPath;
    /**
     * Null until initialize runs, so calling getConnection earlier throws a NullPointerException.
     */
    private HikariDataSource dataSource;
    /**
     * Last event sequence number handed out, shared by every thread that calls nextEventSequence.
     */
    private final AtomicLong eventSequence = new AtomicLong(0);
    
    public DatabaseManager(String dbPath) {
        this.dbPath = dbPath;
    }
    
    /**
     * Initialize database connection and create schema.
     */
    public void initialize() throws SQLException {
        // Ensure directory exists
        File dbFile = new File(dbPath);
        // Creates any missing parent directories so SQLite can create the file; the return value
        // is ignored because it is false when the directories already exist.
        dbFile.getParentFile().mkdirs();
        
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:sqlite:" + dbPath + "?journal_mode=WAL&synchronous=NORMAL&cache_size=10000&foreign_keys=ON");
        config.setDriverClassName("org.sqlite.JDBC");
        // The pool keeps between 1 and 3 connections, closes idle ones after 60 s, replaces each
        // after 5 minutes, and waits up to 10 s for a free connection before throwing.
        config.setMaximumPoolSize(3);
        config.setMinimumIdle(1);
        config.setIdleTimeout(60000);
        config.setMaxLifetime(300000);
        config.setConnectionTimeout(10000);
        
        dataSource = new HikariDataSource(config);
        
        // Create schema
        createSchema();
        
        // Initialize sequence from DB
        initializeSequence();
    }
    
    /**
     * Must run after createSchema, which guarantees the 'events' row exists. With no row, the
     * counter stays at 0.
     */
    private void initializeSequence() throws SQLException {
        try (Connection conn = getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT value FROM sequence_counter WHERE name = 'events'")) {
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                // Resumes from the last committed value. If 42 was stored, the next call to
                // nextEventSequence returns 43.
                eventSequence.set(rs.getLong(1));
            }
        }
    }
    
    /**
     * Every statement uses IF NOT EXISTS or OR IGNORE, so running this on each start leaves
     * existing tables and data untouched.
     */
    private void createSchema() throws SQLException {
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            
            // Enable incremental vacuum for space reclaiming
            stmt.execute("PRAGMA auto_vacuum = INCREMENTAL");
            
            // Raw events table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS events (
                    id TEXT PRIMARY KEY,
                    sequence INTEGER NOT NULL,
                    type TEXT NOT NULL,
                    timestamp_ms INTEGER NOT NULL,
                    server_tick INTEGER NOT NULL,
                    player_uuid TEXT NOT NULL,
                    player_snapshot TEXT NOT NULL,
                    event_data TEXT,
                    context TEXT,
                    created_at INTEGER DEFAULT (strftime('%s','now') * 1000)
                )
            """);
            // Indexes on the columns used for filtering; the timestamp index supports the
            // retention deletes.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_events_type ON events(type)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_events_player ON events(player_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_events_timestamp ON events(timestamp_ms)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_events_sequence ON events(sequence)");
            
            // Chunk log (separate table)
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS chunk_log (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid TEXT NOT NULL,
                    server_tick INTEGER NOT NULL,
                    timestamp_ms INTEGER NOT NULL,
                    chunk_x INTEGER NOT NULL,
                    chunk_z INTEGER NOT NULL,
                    y INTEGER,
                    dimension TEXT NOT NULL
                )
            """);
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_chunk_player ON chunk_log(player_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_chunk_timestamp ON chunk_log(timestamp_ms)");
            
            // Time anchors mapping server ticks to wall-clock time
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS time_anchors (
                    server_tick INTEGER PRIMARY KEY,
                    timestamp_ms INTEGER NOT NULL
                )
            """);
            
            // Server events
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS server_events (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    type TEXT NOT NULL,
                    timestamp_ms INTEGER NOT NULL,
                    server_tick INTEGER,
                    details TEXT
                )
            """);
            
            // Sessions table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS sessions (
                    id TEXT PRIMARY KEY,
                    player_uuid TEXT NOT NULL,
                    player_name TEXT NOT NULL,
                    start_time_ms INTEGER NOT NULL,
                    end_time_ms INTEGER,
                    start_tick INTEGER NOT NULL,
                    end_tick INTEGER,
                    start_snapshot TEXT NOT NULL,
                    end_snapshot TEXT,
                    stats_delta TEXT,
                    is_active INTEGER DEFAULT 1
                )
            """);
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_sessions_player ON sessions(player_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_sessions_active ON sessions(is_active)");
            
            // Sync cursors
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS sync_cursors (
                    cursor_name TEXT PRIMARY KEY,
                    last_sequence INTEGER NOT NULL,
                    last_sync_ms INTEGER NOT NULL
                )
            """);
            
            // Sequence counter table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS sequence_counter (
                    name TEXT PRIMARY KEY,
                    value INTEGER NOT NULL DEFAULT 0
                )
            """);
            // Seeds the counter at 0 only when the row is missing, so a stored value survives
            // restarts.
            stmt.execute("INSERT OR IGNORE INTO sequence_counter (name, value) VALUES ('events', 0)");
            
            // Migration: Add 'y' column to chunk_log if it doesn't exist
            migrateSchema(conn);
        }
    }
    
    /**
     * Handle schema migrations for existing databases.
     */
    private void migrateSchema(Connection conn) throws SQLException {
        // Check if 'y' column exists in chunk_log
        boolean hasYColumn = columnExists(conn, "chunk_log", "y");
        // For a chunk_log that was created without y, adds the column; existing rows get NULL. A
        // table built by the CREATE above already has y, so this step is skipped.
        if (!hasYColumn) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE chunk_log ADD COLUMN y INTEGER");
            }
        }
    }
    
    /**
     * Check if a column exists in a table.
     */
    private boolean columnExists(Connection conn, String table, String column) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "PRAGMA table_info(" + table + ")")) {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                if (column.equals(rs.getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Each caller gets its own pooled connection and must close it to return it to the pool. With
     * only 3 connections, a caller waits up to 10 s for one to come free.
     */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
    
    public void close() {
        // Does nothing if initialize never ran or the pool is already closed, so it can be called
        // more than once.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
    
    public long nextEventSequence() {
        // The atomic increment gives concurrent callers distinct, increasing values. On a new
        // database the first call returns 1.
        return eventSequence.incrementAndGet();
    }
    
    public void persistSequence(Connection conn) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(
                "UPDATE sequence_counter SET value = ? WHERE name = 'events'")) {
            // Writes whatever the in-memory counter holds at this moment, through the caller's
            // connection, so the update commits or rolls back with the caller's transaction.
            stmt.setLong(1, eventSequence.get());
            stmt.executeUpdate();
        }
    }
    
    public String getDbPath() {
        return dbPath;
    }
    
    /**
     * Run incremental vacuum to reclaim space from deleted pages.
     * Works with auto_vacuum = INCREMENTAL.
     * @param pages Number of pages to free (0 = all free pages)
     * @return Number of pages freed
     */
    public int runIncrementalVacuum(int pages) {
        // Runs on a separate pooled connection, so it does not share a transaction with the
        // caller.
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            
            // Get free page count before vacuum
            ResultSet rs = stmt.executeQuery("PRAGMA freelist_count");
            // An empty result counts as 0 free pages.
            int freePagesBefore = rs.next() ? rs.getInt(1) : 0;
            
            // Perform incremental vacuum
            stmt.execute("PRAGMA incremental_vacuum(" + pages + ")");
            
            // Get free page count after
            rs = stmt.executeQuery("PRAGMA freelist_count");
            int freePagesAfter = rs.next() ? rs.getInt(1) : 0;
            
            // The result is the drop in free pages. For example, 120 before and 20 after returns
            // 100.
            return freePagesBefore - freePagesAfter;
            
        } catch (SQLException e) {
            // A failure returns 0, the same value as a run that freed nothing.
            return 0;
        }
    }
    
    /**
     * Run full VACUUM. This is heavier but rebuilds the entire database.
     */
    public void runFullVacuum() throws SQLException {
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // Rebuilds the whole database file, which takes longer and uses more disk space during
            // the run than the incremental form.
            stmt.execute("VACUUM");
        }
    }
}
