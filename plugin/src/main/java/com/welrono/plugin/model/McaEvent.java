/*
 * Holds one pipeline event: an id, a sequence number, a type string, wall-clock and server-tick
 * times, the player's UUID as text, an optional PlayerSnapshot, and two free-form maps. Instances
 * are normally made through Builder, which fills in a missing id and timestamp before calling the
 * constructor. Every field is final and is read only through getters. The two maps are kept as the
 * references passed in, so changes made to them later show through the getters.
 */
package com.welrono.plugin.model;

import java.util.Map;
import java.util.UUID;

/**
 * Event representation in the MCA pipeline.
 */
public class McaEvent {

    private final String id;
    private final long sequence;
    private final String type;
    private final long timestampMs;
    private final long serverTick;
    private final String playerUuid;
    private final PlayerSnapshot playerSnapshot;
    /**
     * Stored without null checks or copying. The final modifier fixes only the reference, not the
     * map's contents.
     */
    private final Map<String, Object> eventData;
    private final Map<String, Object> context;

    public McaEvent(String id, long sequence, String type, long timestampMs, long serverTick,
                    String playerUuid, PlayerSnapshot playerSnapshot,
                    Map<String, Object> eventData, Map<String, Object> context) {
        this.id = id;
        this.sequence = sequence;
        this.type = type;
        this.timestampMs = timestampMs;
        this.serverTick = serverTick;
        this.playerUuid = playerUuid;
        this.playerSnapshot = playerSnapshot;
        this.eventData = eventData;
        this.context = context;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private long sequence;
        private String type;
        private long timestampMs;
        private long serverTick;
        private String playerUuid;
        private PlayerSnapshot playerSnapshot;
        private Map<String, Object> eventData;
        private Map<String, Object> context;

        public Builder id(String id) { this.id = id; return this; }
        public Builder sequence(long sequence) { this.sequence = sequence; return this; }
        public Builder type(String type) { this.type = type; return this; }
        public Builder timestampMs(long timestampMs) { this.timestampMs = timestampMs; return this; }
        public Builder serverTick(long serverTick) { this.serverTick = serverTick; return this; }
        /**
         * Converts the UUID with toString, so passing null throws NullPointerException. The String
         * overload below accepts null and stores it unchanged.
         */
        public Builder playerUuid(UUID uuid) { this.playerUuid = uuid.toString(); return this; }
        public Builder playerUuid(String uuid) { this.playerUuid = uuid; return this; }
        public Builder playerSnapshot(PlayerSnapshot snapshot) { this.playerSnapshot = snapshot; return this; }
        public Builder eventData(Map<String, Object> eventData) { this.eventData = eventData; return this; }
        public Builder context(Map<String, Object> context) { this.context = context; return this; }

        /**
         * The builder's own fields hold the defaults it fills in. A second build() on the same
         * builder therefore reuses the same generated id and timestamp. Sequence, type,
         * serverTick, playerUuid, snapshot and both maps are passed through as set, with 0 or null
         * when unset.
         */
        public McaEvent build() {
            if (id == null) {
                id = UUID.randomUUID().toString();
            }
            // Zero means "not set", so an explicit timestamp of 0 is replaced. For example,
            // builder().type(t).build() gets the current epoch milliseconds, while
            // timestampMs(1500) keeps 1500.
            if (timestampMs == 0) {
                timestampMs = System.currentTimeMillis();
            }
            return new McaEvent(id, sequence, type, timestampMs, serverTick,
                    playerUuid, playerSnapshot, eventData, context);
        }
    }

    public String getId() { return id; }
    public long getSequence() { return sequence; }
    public String getType() { return type; }
    public long getTimestampMs() { return timestampMs; }
    public long getServerTick() { return serverTick; }
    public String getPlayerUuid() { return playerUuid; }
    public PlayerSnapshot getPlayerSnapshot() { return playerSnapshot; }
    public Map<String, Object> getEventData() { return eventData; }
    public Map<String, Object> getContext() { return context; }
}
