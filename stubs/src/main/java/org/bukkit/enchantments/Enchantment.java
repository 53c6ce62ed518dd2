// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public class Enchantment {
    private final NamespacedKey key;

    public Enchantment(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }
}
