// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.Vector;

/** An entity standing still at its location. */
public class Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private final String name;
    private Location location;
    private EntityDamageEvent lastDamageCause;

    public Entity(UUID uniqueId, EntityType type, String name, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.name = name;
        this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    public String getName() { return name; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public void teleport(Location location) { this.location = location.clone(); }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent event) { this.lastDamageCause = event; }
    /**
     * Velocity, ground contact, fall distance and fire ticks are fixed values here, whereas Bukkit
     * reports the entity's live state.
     */
    public Vector getVelocity() { return new Vector(0, 0, 0); }
    public boolean isOnGround() { return true; }
    public float getFallDistance() { return 0f; }
    public int getFireTicks() { return 0; }

    /** The online players, other than this one, inside the box of these half-extents. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        // Only online players are gathered here, whereas Bukkit returns nearby entities of every
        // type.
        List<Entity> nearby = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Location l = p.getLocation();
            if (p != this && l.getWorld() == getWorld() && Math.abs(l.getX() - location.getX()) <= x
                    && Math.abs(l.getY() - location.getY()) <= y && Math.abs(l.getZ() - location.getZ()) <= z) {
                nearby.add(p);
            }
        }
        return nearby;
    }
}
