// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.entity;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;

public class LivingEntity extends Entity {
    public static final double MAX_HEALTH = 20.0;
    public static final int MAX_AIR = 300;

    private double health = MAX_HEALTH;
    private int remainingAir = MAX_AIR;
    private boolean dead;
    private Player killer;

    public LivingEntity(UUID uniqueId, EntityType type, String name, Location location) {
        super(uniqueId, type, name, location);
    }

    public double getHealth() { return health; }
    /**
     * No range check is made here, unlike Bukkit, which throws when health is below 0 or above the
     * maximum.
     */
    public void setHealth(double health) { this.health = health; }
    public int getRemainingAir() { return remainingAir; }
    public void setRemainingAir(int remainingAir) { this.remainingAir = remainingAir; }
    public int getMaximumAir() { return MAX_AIR; }
    public boolean isDead() { return dead; }
    public void setDead(boolean dead) { this.dead = dead; }
    /** The player who killed this entity, or null. */
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    /**
     * Ignores which attribute is asked for and always gives a new instance worth 20, unlike
     * Bukkit, which returns the entity's own attribute instance.
     */
    public AttributeInstance getAttribute(Attribute attribute) { return new AttributeInstance(MAX_HEALTH); }
    public double getAbsorptionAmount() { return 0; }
    public Collection<PotionEffect> getActivePotionEffects() { return List.of(); }
    public int getNoDamageTicks() { return 0; }
    public float getHurtDirection() { return 0f; }
    public boolean isSwimming() { return false; }
    public boolean isGliding() { return false; }
}
