// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, RED_BED, DIAMOND_SWORD, BREAD(true),
    COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, REDSTONE_ORE, LAPIS_ORE, DIAMOND_ORE, EMERALD_ORE,
    NETHER_QUARTZ_ORE, ANCIENT_DEBRIS, NETHER_GOLD_ORE,
    DEEPSLATE_COAL_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_GOLD_ORE,
    DEEPSLATE_REDSTONE_ORE, DEEPSLATE_LAPIS_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE;

    private final boolean edible;

    Material() { this(false); }
    Material(boolean edible) { this.edible = edible; }

    public boolean isEdible() { return edible; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
