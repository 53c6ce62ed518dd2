/*
 * Records player play sessions in a SQL sessions table. startSession inserts a row holding a JSON
 * start snapshot and keeps the row id and snapshot in memory under the player's UUID. endSession
 * removes that entry, computes per-stat differences between the start and end snapshots, and
 * updates the row with the end time, tick, snapshot and delta. With no entry in memory, it instead
 * closes the newest active row for the player without a delta. initialize marks every active row
 * closed, so it must run before any startSession; getSessions and getPlayerSessions page through
 * rows newest first as maps with the JSON parsed back.
 */
package com.welrono.plugin.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welrono.plugin.model.PlayerSnapshot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionManager {
    private static final Logger LOGGER = Logger.getLogger(SessionManager.class.getName());

    /**
     * The is_active flag is written as the literal 1, so only six values are bound, in column
     * order.
     */
    private static final String INSERT_SESSION_SQL = """
        INSERT INTO sessions (id, player_uuid, player_name, start_time_ms, start_tick, start_snapshot, is_active)
        VALUES (?, ?, ?, ?, ?, ?, 1)
    """;

    /**
     * The session id is the fifth and last bound value; the four end values come first.
     */
    private static final String CLOSE_SESSION_SQL = """
        UPDATE sessions
        SET end_time_ms = ?, end_tick = ?, end_snapshot = ?, stats_delta = ?, is_active = 0
        WHERE id = ?
    """;

    /**
     * If a player somehow has several active rows, LIMIT 1 picks only the one with the latest
     * start time.
     */
    private static final String SELECT_ACTIVE_SESSION_SQL = """
        SELECT id FROM sessions WHERE player_uuid = ? AND is_active = 1 ORDER BY start_time_ms DESC LIMIT 1
    """;

    /**
     * Parameters bind LIMIT then OFFSET; for example limit 20 with offset 40 returns the 41st to
     * 60th newest sessions.
     */
    private static final String SELECT_SESSIONS_SQL = """
        SELECT id, player_uuid, player_name, start_time_ms, end_time_ms, start_tick, end_tick,
               start_snapshot, end_snapshot, stats_delta, is_active
        FROM sessions
        ORDER BY start_time_ms DESC
        LIMIT ? OFFSET ?
    """;

    private static final String SELECT_PLAYER_SESSIONS_SQL = """
        SELECT id, player_uuid, player_name, start_time_ms, end_time_ms, start_tick, end_tick,
               start_snapshot, end_snapshot, stats_delta, is_active
        FROM sessions
        WHERE player_uuid = ?
        ORDER BY start_time_ms DESC
        LIMIT ? OFFSET ?
    """;

    /**
     * Sets only is_active and end_time_ms, so end_tick, end_snapshot and stats_delta are left
     * untouched on these rows.
     */
    private static final String CLOSE_ORPHANED_SESSIONS_SQL = """
        UPDATE sessions SET is_active = 0, end_time_ms = ? WHERE is_active = 1
    """;

    private final DatabaseManager databaseManager;
    private final Gson gson;
    /**
     * One entry per player UUID; a second startSession for the same player replaces the entry,
     * leaving the earlier row active in the table until the orphan cleanup.
     */
    private final Map<UUID, ActiveSession> activeSessions = new ConcurrentHashMap<>();

    /**
     * Keeping the start snapshot here lets endSession compute the delta without reading the row
     * back.
     */
    private record ActiveSession(String sessionId, PlayerSnapshot startSnapshot) {}

    public SessionManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
        this.gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();
    }

    public void initialize() {
        closeOrphanedSessions();
    }

    public void startSession(UUID playerUuid, String playerName, long tick, PlayerSnapshot snapshot) {
        // A random UUID string serves as the row id, so ids need no lookup of existing rows.
        String sessionId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(INSERT_SESSION_SQL)) {

            stmt.setString(1, sessionId);
            stmt.setString(2, playerUuid.toString());
            stmt.setString(3, playerName);
            stmt.setLong(4, now);
            stmt.setLong(5, tick);
            stmt.setString(6, gson.toJson(snapshot));
            stmt.executeUpdate();

            // The entry is added only after the insert succeeds; if it throws, nothing is tracked
            // and a later endSession takes the database fallback path.
            activeSessions.put(playerUuid, new ActiveSession(sessionId, snapshot));
            LOGGER.info("Started session " + sessionId + " for " + playerName);

        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to start session for " + playerName, e);
        }
    }

    public void endSession(UUID playerUuid, long tick, PlayerSnapshot endSnapshot) {
        // Removing before closing means a repeated endSession for the same player finds no entry
        // and falls back to the database lookup.
        ActiveSession activeSession = activeSessions.remove(playerUuid);

        if (activeSession == null) {
            // Try to find session in DB if not in memory
            try (Connection conn = databaseManager.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(SELECT_ACTIVE_SESSION_SQL)) {

                stmt.setString(1, playerUuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    // There is no start snapshot here, so stats_delta is stored as NULL;
                    // closeSessionInDb opens its own connection while this one is still held.
                    closeSessionInDb(rs.getString("id"), tick, endSnapshot, null);
                }
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "Failed to find active session for " + playerUuid, e);
            }
            return;
        }

        // Calculate stats delta
        Map<String, Double> statsDelta = calculateStatsDelta(activeSession.startSnapshot, endSnapshot);
        // Reached only with a tracked session, so the row always gets a delta map here, even if it
        // is empty.
        closeSessionInDb(activeSession.sessionId, tick, endSnapshot, statsDelta);
    }

    /**
     * Failures are logged and not rethrown, so callers cannot tell whether the row was closed; an
     * id matching no row updates nothing yet still logs as closed.
     */
    private void closeSessionInDb(String sessionId, long tick, PlayerSnapshot endSnapshot, Map<String, Double> statsDelta) {
        long now = System.currentTimeMillis();

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(CLOSE_SESSION_SQL)) {

            stmt.setLong(1, now);
            stmt.setLong(2, tick);
            stmt.setString(3, gson.toJson(endSnapshot));
            // A null delta becomes SQL NULL, which makes mapSession leave the stats_delta key out.
            stmt.setString(4, statsDelta != null ? gson.toJson(statsDelta) : null);
            stmt.setString(5, sessionId);
            stmt.executeUpdate();

            LOGGER.info("Closed session " + sessionId);

        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to close session " + sessionId, e);
        }
    }

    /**
     * Returns an empty map, not null, when either snapshot or its stats is missing, so the row
     * gets the JSON {} rather than NULL. Each value is end minus start; for example 3 deaths at
     * start and 5 at end gives 2.0.
     */
    private Map<String, Double> calculateStatsDelta(PlayerSnapshot start, PlayerSnapshot end) {
        Map<String, Double> delta = new HashMap<>();

        if (start == null || end == null) {
            return delta;
        }

        PlayerSnapshot.Stats startStats = start.getStats();
        PlayerSnapshot.Stats endStats = end.getStats();

        if (startStats == null || endStats == null) {
            return delta;
        }

        // Calculate deltas for all numeric stats
        delta.put("deaths", (double) (endStats.getDeaths() - startStats.getDeaths()));
        delta.put("player_kills", (double) (endStats.getPlayerKills() - startStats.getPlayerKills()));
        delta.put("mob_kills", (double) (endStats.getMobKills() - startStats.getMobKills()));
        delta.put("damage_dealt", (double) (endStats.getDamageDealt() - startStats.getDamageDealt()));
        delta.put("damage_taken", (double) (endStats.getDamageTaken() - startStats.getDamageTaken()));

        // Movement deltas
        delta.put("jumps", (double) (endStats.getJumps() - startStats.getJumps()));
        delta.put("distance_walked_cm", (double) (endStats.getDistanceWalkedCm() - startStats.getDistanceWalkedCm()));
        delta.put("distance_sprinted_cm", (double) (endStats.getDistanceSprintedCm() - startStats.getDistanceSprintedCm()));
        delta.put("distance_swum_cm", (double) (endStats.getDistanceSwumCm() - startStats.getDistanceSwumCm()));
        delta.put("distance_flown_cm", (double) (endStats.getDistanceFlownCm() - startStats.getDistanceFlownCm()));
        delta.put("distance_fallen_cm", (double) (endStats.getDistanceFallenCm() - startStats.getDistanceFallenCm()));
        delta.put("distance_crouched_cm", (double) (endStats.getDistanceCrouchedCm() - startStats.getDistanceCrouchedCm()));
        delta.put("distance_climbed_cm", (double) (endStats.getDistanceClimbedCm() - startStats.getDistanceClimbedCm()));
        delta.put("distance_walked_on_water_cm", (double) (endStats.getDistanceWalkedOnWaterCm() - startStats.getDistanceWalkedOnWaterCm()));
        delta.put("distance_by_minecart_cm", (double) (endStats.getDistanceByMinecartCm() - startStats.getDistanceByMinecartCm()));
        delta.put("distance_by_boat_cm", (double) (endStats.getDistanceByBoatCm() - startStats.getDistanceByBoatCm()));
        delta.put("distance_by_horse_cm", (double) (endStats.getDistanceByHorseCm() - startStats.getDistanceByHorseCm()));
        delta.put("distance_by_pig_cm", (double) (endStats.getDistanceByPigCm() - startStats.getDistanceByPigCm()));
        delta.put("distance_by_strider_cm", (double) (endStats.getDistanceByStriderCm() - startStats.getDistanceByStriderCm()));

        // Villager
        delta.put("villager_trades", (double) (endStats.getVillagerTrades() - startStats.getVillagerTrades()));

        // Mining
        delta.put("mined_coal", (double) (endStats.getMinedCoal() - startStats.getMinedCoal()));
        delta.put("mined_iron", (double) (endStats.getMinedIron() - startStats.getMinedIron()));
        delta.put("mined_copper", (double) (endStats.getMinedCopper() - startStats.getMinedCopper()));
        delta.put("mined_gold", (double) (endStats.getMinedGold() - startStats.getMinedGold()));
        delta.put("mined_redstone", (double) (endStats.getMinedRedstone() - startStats.getMinedRedstone()));
        delta.put("mined_lapis", (double) (endStats.getMinedLapis() - startStats.getMinedLapis()));
        delta.put("mined_diamond", (double) (endStats.getMinedDiamond() - startStats.getMinedDiamond()));
        delta.put("mined_emerald", (double) (endStats.getMinedEmerald() - startStats.getMinedEmerald()));
        delta.put("mined_quartz", (double) (endStats.getMinedQuartz() - startStats.getMinedQuartz()));
        delta.put("mined_nether_gold", (double) (endStats.getMinedNetherGold() - startStats.getMinedNetherGold()));
        delta.put("mined_ancient_debris", (double) (endStats.getMinedAncientDebris() - startStats.getMinedAncientDebris()));

        // Deepslate variants
        delta.put("mined_deepslate_coal", (double) (endStats.getMinedDeepslateCoal() - startStats.getMinedDeepslateCoal()));
        delta.put("mined_deepslate_iron", (double) (endStats.getMinedDeepslateIron() - startStats.getMinedDeepslateIron()));
        delta.put("mined_deepslate_copper", (double) (endStats.getMinedDeepslateCopper() - startStats.getMinedDeepslateCopper()));
        delta.put("mined_deepslate_gold", (double) (endStats.getMinedDeepslateGold() - startStats.getMinedDeepslateGold()));
        delta.put("mined_deepslate_redstone", (double) (endStats.getMinedDeepslateRedstone() - startStats.getMinedDeepslateRedstone()));
        delta.put("mined_deepslate_lapis", (double) (endStats.getMinedDeepslateLapis() - startStats.getMinedDeepslateLapis()));
        delta.put("mined_deepslate_diamond", (double) (endStats.getMinedDeepslateDiamond() - startStats.getMinedDeepslateDiamond()));
        delta.put("mined_deepslate_emerald", (double) (endStats.getMinedDeepslateEmerald() - startStats.getMinedDeepslateEmerald()));

        return delta;
    }

    /**
     * Any row still marked active here was not closed by an earlier endSession, so all of them are
     * closed with the current time as their end.
     */
    private void closeOrphanedSessions() {
        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(CLOSE_ORPHANED_SESSIONS_SQL)) {

            stmt.setLong(1, System.currentTimeMillis());
            // executeUpdate returns the count of rows changed, which drives the log line below.
            int closed = stmt.executeUpdate();

            if (closed > 0) {
                LOGGER.info("Closed " + closed + " orphaned sessions from previous run");
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to close orphaned sessions", e);
        }
    }

    /**
     * On a database error the rows mapped so far are returned, or an empty list if none were,
     * rather than an exception.
     */
    public List<Map<String, Object>> getSessions(int limit, int offset) {
        List<Map<String, Object>> sessions = new ArrayList<>();

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_SESSIONS_SQL)) {

            stmt.setInt(1, limit);
            stmt.setInt(2, offset);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                sessions.add(mapSession(rs));
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to get sessions", e);
        }

        return sessions;
    }

    /**
     * The UUID arrives as a string and must match the UUID.toString() form startSession stored.
     */
    public List<Map<String, Object>> getPlayerSessions(String playerUuid, int limit, int offset) {
        List<Map<String, Object>> sessions = new ArrayList<>();

        try (Connection conn = databaseManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_PLAYER_SESSIONS_SQL)) {

            stmt.setString(1, playerUuid);
            stmt.setInt(2, limit);
            stmt.setInt(3, offset);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                sessions.add(mapSession(rs));
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to get sessions for player " + playerUuid, e);
        }

        return sessions;
    }

    /**
     * Counts only sessions tracked in memory, not active rows in the database.
     */
    public int getActiveSessionCount() {
        return activeSessions.size();
    }

    /**
     * Turns the current result row into a map; end fields and JSON columns that are NULL are left
     * out as keys rather than stored as null.
     */
    private Map<String, Object> mapSession(ResultSet rs) throws SQLException {
        Map<String, Object> session = new HashMap<>();
        session.put("id", rs.getString("id"));
        session.put("player_uuid", rs.getString("player_uuid"));
        session.put("player_name", rs.getString("player_name"));
        session.put("start_time_ms", rs.getLong("start_time_ms"));

        // getLong returns 0 for SQL NULL, so wasNull is what tells an open session from an end
        // time of 0.
        long endTime = rs.getLong("end_time_ms");
        if (!rs.wasNull()) {
            session.put("end_time_ms", endTime);
        }

        session.put("start_tick", rs.getLong("start_tick"));

        long endTick = rs.getLong("end_tick");
        if (!rs.wasNull()) {
            session.put("end_tick", endTick);
        }

        // The stored integer flag becomes a boolean; any value other than 1 reads as false.
        session.put("is_active", rs.getInt("is_active") == 1);

        String startSnapshot = rs.getString("start_snapshot");
        if (startSnapshot != null) {
            // Parsing into a plain Map gives nested maps and lists, with every JSON number read
            // back as a Double.
            session.put("start_snapshot", gson.fromJson(startSnapshot, Map.class));
        }

        String endSnapshot = rs.getString("end_snapshot");
        if (endSnapshot != null) {
            session.put("end_snapshot", gson.fromJson(endSnapshot, Map.class));
        }

        String statsDelta = rs.getString("stats_delta");
        if (statsDelta != null) {
            session.put("stats_delta", gson.fromJson(statsDelta, Map.class));
        }

        return session;
    }

    public void shutdown() {
        // Drop in-memory tracking only; rows still open are closed as orphans on the next initialize()
        activeSessions.clear();
    }
}
