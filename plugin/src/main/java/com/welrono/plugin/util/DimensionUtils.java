package com.welrono.plugin.util;

import org.bukkit.World;

/**
 * Dimension ids of worlds.
 */
public final class DimensionUtils {

    private DimensionUtils() {}

    /**
     * The dimension id of a world by its environment: minecraft:the_nether, minecraft:the_end,
     * and minecraft:overworld for any other.
     */
    public static String getDimensionNamespace(World world) {
        // The world must not be null, because its environment is read directly.
        return switch (world.getEnvironment()) {
            case NETHER -> "minecraft:the_nether";
            case THE_END -> "minecraft:the_end";
            default -> "minecraft:overworld";
        };
    }
}
