// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit;

/**
 * Unlike Bukkit's, no equals or hashCode, so keys compare by identity.
 */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** "ns:key", or "key" in the minecraft namespace. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? minecraft(text) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getKey() { return key; }

    @Override
    public String toString() { return namespace + ":" + key; }
}
