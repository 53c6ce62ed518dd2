/*
 * Buffers gameplay events, chunk visits and time anchors in bounded in-memory queues, then writes
 * them to SQLite in batches on one background thread. Producers call enqueue, logChunkEntry or
 * recordTimeAnchor, which never block. start launches writerLoop, which waits for an event, drains
 * the other queues, and commits each kind of record in its own transaction. Events get their
 * sequence numbers from DatabaseManager at write time, not when they are queued. logServerEvent
 * writes at once on the caller's thread. shutdown stops the writer, then drains what is left on
 * the calling thread.
 */
package com.welrono.plugin.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welrono.plugin.model.McaEvent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Event persister using a queue-based batch writer on a background thread.
 */
public class EventPersister {
    
    private static final Logger LOGGER = Logger.getLogger(EventPersister.class.getName());
    
    /**
     * Each of the nine placeholders is filled in persistEventBatch. The last three columns hold
     * JSON produced by gson.
     */
    private static final String INSERT_EVENT_SQL = """
        INSERT INTO events (id, sequence, type, timestamp_ms, server_tick, player_uuid, player_snapshot, event_data, context)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
    """;
    
    private static final String INSERT_CHUNK_SQL = """
        INSERT INTO chunk_log (player_uuid, server_tick, timestamp_ms, chunk_x, chunk_z, y, dimension)
        VALUES (?, ?, ?, ?, ?, ?, ?)
    """;
    
    /**
     * OR REPLACE keys on server_tick, so a second anchor for the same tick overwrites the earlier
     * timestamp instead of failing.
     */
    private static final String INSERT_TIME_ANCHOR_SQL = """
        INSERT OR REPLACE INTO time_anchors (server_tick, timestamp_ms) VALUES (?, ?)
    """;
    
    private static final String INSERT_SERVER_EVENT_SQL = """
        INSERT INTO server_events (type, timestamp_ms, server_tick, details) VALUES (?, ?, ?, ?)
    """;
    
    private final DatabaseManager databaseManager;
    private final int batchSize;
    /**
     * How long, in ms, each loop pass waits for an event. This sets the idle delay before chunks
     * and anchors are written.
     */
    private final int flushIntervalMs;
    
    // Queues for different event types
    private final BlockingQueue<McaEvent> eventQueue;
    private final BlockingQueue<ChunkEntry> chunkQueue;
    private final BlockingQueue<TimeAnchor> anchorQueue;
    
    private final Gson gson;
    /**
     * Cleared by shutdown. writerLoop reads it to decide whether to keep polling.
     */
    private final AtomicBoolean running;
    private Thread writerThread;
    
    // Fast entry for chunk logging
    private record ChunkEntry(String playerUuid, long tick, long timestampMs, int chunkX, int chunkZ, int y, String dimension) {}
    private record TimeAnchor(long tick, long timestampMs) {}
    
    public EventPersister(DatabaseManager databaseManager, int batchSize, int flushIntervalMs) {
        this.databaseManager = databaseManager;
        this.batchSize = batchSize;
        this.flushIntervalMs = flushIntervalMs;
        // The queues are bounded, holding 10,000 events, 100,000 chunk entries and 1,000 anchors.
        // offer returns false instead of blocking once a queue is full.
        this.eventQueue = new LinkedBlockingQueue<>(10000);
        this.chunkQueue = new LinkedBlockingQueue<>(100000);
        this.anchorQueue = new LinkedBlockingQueue<>(1000);
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
        this.running = new AtomicBoolean(false);
    }
    
    /**
     * Start the writer thread.
     */
    public void start() {
        running.set(true);
        writerThread = new Thread(this::writerLoop, "MCA-EventPersister");
        // As a daemon thread, the writer does not keep the JVM alive on its own.
        writerThread.setDaemon(true);
        writerThread.start();
        LOGGER.info("EventPersister started");
    }
    
    /**
     * Shutdown and flush remaining events.
     */
    public void shutdown() {
        running.set(false);
        if (writerThread != null) {
            // Wakes the writer from its poll. The resulting InterruptedException makes writerLoop
            // exit, leaving any queued items for flushAll.
            writerThread.interrupt();
            try {
                // Waits at most 5 s. After that, shutdown goes on to flushAll even if the writer
                // has not finished.
                writerThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Final flush
        flushAll();
        LOGGER.info("EventPersister stopped");
    }
    
    /**
     * Enqueue an event for persistence.
     */
    public void enqueue(McaEvent event) {
        // offer fails without blocking when 10,000 events are waiting; the event is then dropped
        // and logged.
        if (!eventQueue.offer(event)) {
            LOGGER.warning("Event queue full, dropping event: " + event.getType());
        }
    }
    
    /**
     * Enqueue a chunk entry for fast appending.
     */
    public void logChunkEntry(String playerUuid, long tick, long timestampMs, int chunkX, int chunkZ, int y, String dimension) {
        // The result of offer is ignored, so once 100,000 entries are waiting, new entries are
        // discarded with no log line.
        chunkQueue.offer(new ChunkEntry(playerUuid, tick, timestampMs, chunkX, chunkZ, y, dimension));
    }
    
    /**
     * Record a time anchor.
     */
    public void recordTimeAnchor(long tick, long timestampMs) {
        anchorQueue.offer(new TimeAnchor(tick, timestampMs));
    }
    
    /**
     * Log a server event directly.
     */
    public void logServerEvent(String type, Map<String, Object> details) {
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(INSERT_SERVER_EVENT_SQL)) {
            stmt.setString(1, type);
            stmt.setLong(2, System.currentTimeMillis());
            // Server events are stored without a tick; only the wall-clock time is recorded.
            stmt.setNull(3, java.sql.Types.INTEGER);
            // A null details map is stored as SQL NULL, not as the JSON text "null".
            stmt.setString(4, details != null ? gson.toJson(details) : null);
            stmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to log server event: " + type, e);
        }
    }
    
    /**
     * Get current event queue size for monitoring.
     */
    public int getQueueSize() {
        return eventQueue.size();
    }
    
    private void writerLoop() {
        List<McaEvent> eventBatch = new ArrayList<>(batchSize);
        List<ChunkEntry> chunkBatch = new ArrayList<>(batchSize);
        List<TimeAnchor> anchorBatch = new ArrayList<>(100);
        
        // After running is cleared, the loop keeps going while events or chunks remain queued.
        // Anchors alone do not keep it alive.
        while (running.get() || !eventQueue.isEmpty() || !chunkQueue.isEmpty()) {
            try {
                // Collect events from queue
                McaEvent event = eventQueue.poll(flushIntervalMs, TimeUnit.MILLISECONDS);
                if (event != null) {
                    eventBatch.add(event);
                    // Takes at most batchSize events per pass. With batchSize 500, that is the
                    // polled event plus up to 499 more.
                    eventQueue.drainTo(eventBatch, batchSize - 1);
                }
                
                // Collect chunk entries
                chunkQueue.drainTo(chunkBatch, batchSize);
                anchorQueue.drainTo(anchorBatch, 100);
                
                // Persist batches
                if (!eventBatch.isEmpty()) {
                    persistEventBatch(eventBatch);
                    eventBatch.clear();
                }
                
                if (!chunkBatch.isEmpty()) {
                    persistChunkBatch(chunkBatch);
                    chunkBatch.clear();
                }
                
                if (!anchorBatch.isEmpty()) {
                    persistAnchorBatch(anchorBatch);
                    anchorBatch.clear();
                }
                
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop. Anything still queued is left
                // for flushAll.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error in writer loop", e);
            }
        }
    }
    
    private void persistEventBatch(List<McaEvent> events) {
        try (Connection conn = databaseManager.getConnection()) {
            // Turns off autocommit so the inserts and the counter update commit together as one
            // transaction.
            conn.setAutoCommit(false);
            try (PreparedStatement stmt = conn.prepareStatement(INSERT_EVENT_SQL)) {
                for (McaEvent event : events) {
                    // Sequence numbers follow the order of the list, which is the order the events
                    // were dequeued.
                    long sequence = databaseManager.nextEventSequence();
                    stmt.setString(1, event.getId());
                    stmt.setLong(2, sequence);
                    stmt.setString(3, event.getType());
                    stmt.setLong(4, event.getTimestampMs());
                    stmt.setLong(5, event.getServerTick());
                    stmt.setString(6, event.getPlayerUuid());
                    stmt.setString(7, gson.toJson(event.getPlayerSnapshot()));
                    stmt.setString(8, event.getEventData() != null ? gson.toJson(event.getEventData()) : null);
                    stmt.setString(9, event.getContext() != null ? gson.toJson(event.getContext()) : null);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                // Writing the counter in the same transaction keeps the stored value in step with
                // the committed rows that initializeSequence later resumes from.
                databaseManager.persistSequence(conn);
                conn.commit();
                LOGGER.fine("Persisted " + events.size() + " events");
            } catch (SQLException | RuntimeException e) {
                // Rolls back so no partial batch is kept, then rethrows to the outer catch. That
                // catch logs the error, and writerLoop clears the list afterward, so the failed
                // batch is not retried.
                conn.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Failed to persist event batch", e);
        }
    }
    
    private void persistChunkBatch(List<ChunkEntry> chunks) {
        try (Connection conn = databaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try (PreparedStatement stmt = conn.prepareStatement(INSERT_CHUNK_SQL)) {
                for (ChunkEntry chunk : chunks) {
                    stmt.setString(1, chunk.playerUuid);
                    stmt.setLong(2, chunk.tick);
                    stmt.setLong(3, chunk.timestampMs);
                    stmt.setInt(4, chunk.chunkX);
                    stmt.setInt(5, chunk.chunkZ);
                    // y is stored as an int, so the row always gets a number, never NULL.
                    stmt.setInt(6, chunk.y);
                    stmt.setString(7, chunk.dimension);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                conn.commit();
                LOGGER.fine("Persisted " + chunks.size() + " chunk entries");
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to persist chunk batch", e);
        }
    }
    
    private void persistAnchorBatch(List<TimeAnchor> anchors) {
        try (Connection conn = databaseManager.getConnection()) {
            conn.setAutoCommit(false);
            try (PreparedStatement stmt = conn.prepareStatement(INSERT_TIME_ANCHOR_SQL)) {
                for (TimeAnchor anchor : anchors) {
                    stmt.setLong(1, anchor.tick);
                    stmt.setLong(2, anchor.timestampMs);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to persist anchor batch", e);
        }
    }
    
    /**
     * Drains each queue with no size limit, so each kind of record is written as one transaction
     * of any size.
     */
    private void flushAll() {
        List<McaEvent> events = new ArrayList<>();
        List<ChunkEntry> chunks = new ArrayList<>();
        List<TimeAnchor> anchors = new ArrayList<>();
        
        eventQueue.drainTo(events);
        chunkQueue.drainTo(chunks);
        anchorQueue.drainTo(anchors);
        
        if (!events.isEmpty()) persistEventBatch(events);
        if (!chunks.isEmpty()) persistChunkBatch(chunks);
        if (!anchors.isEmpty()) persistAnchorBatch(anchors);
    }
}
