package com.welrono.plugin.api;

import java.util.List;
import java.util.Map;

/**
 * Helpers for capturing the output of dispatched commands.
 */
final class CommandCapture {

    private CommandCapture() {}

    /**
     * Outcome of a synchronous dispatch. {@code success} means the dispatch did not throw;
     * {@code captured} means at least one response line was captured.
     */
    record Dispatch(boolean success, boolean captured) {}

    /** True only when the body's {@code capture} flag is {@code Boolean.TRUE}. */
    static boolean wantsCapture(Map<String, Object> body) {
        // A missing body, a missing key, or a non-Boolean value such as the string "true" all
        // count as no capture.
        return body != null && Boolean.TRUE.equals(body.get("capture"));
    }

    /**
     * True if any throwable in the cause chain is an {@code IllegalArgumentException} whose
     * message starts with {@code "Cannot make "}, i.e. the command was rejected because of the sender type.
     */
    static boolean isSenderRejection(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof IllegalArgumentException && t.getMessage() != null
                    && t.getMessage().startsWith("Cannot make ")) {
                return true;
            }
            // Guards against a getCause override returning the same throwable, which would
            // otherwise loop forever.
            if (t.getCause() == t) break;
        }
        return false;
    }

    /** Joins captured lines newline-separated while holding the list's lock. */
    static String joinLines(List<String> lines) {
        // Locks the list itself so a writer synchronizing on it cannot change it during the join.
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }
}
