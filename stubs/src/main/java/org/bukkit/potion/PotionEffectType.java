// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

public class PotionEffectType {
    private final NamespacedKey key;

    public PotionEffectType(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }
}
