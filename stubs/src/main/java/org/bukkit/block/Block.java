// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A block of a world without terrain: full daylight, the biome of its dimension. */
public class Block {
    public enum Biome { PLAINS, NETHER_WASTES, THE_END }

    private final World world;
    private final int x, y, z;
    private final Material type;

    public Block(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public Material getType() { return type; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Biome getBiome() { return Biome.values()[world.getEnvironment().ordinal()]; }
    public byte getLightLevel() { return 15; }
}
