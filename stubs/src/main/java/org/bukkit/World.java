// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit;

/** A world with its clock; it has no terrain and no weather. */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final Location spawn;
    private long gameTime;
    private long time;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        // Fixed spawn: y 64 in the overworld, y 100 in other dimensions.
        this.spawn = new Location(this, 0.5, environment == Environment.NORMAL ? 64 : 100, 0.5);
    }

    /** One server tick: game time and time of day go on by one. */
    public void tick() {
        gameTime++;
        time = (time + 1) % 24000;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public long getGameTime() { return gameTime; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time % 24000; }
    public boolean hasStorm() { return false; }
    public boolean isThundering() { return false; }
}
