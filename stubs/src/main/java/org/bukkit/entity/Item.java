// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item lying in the world. */
public class Item extends Entity {
    private final ItemStack itemStack;

    public Item(ItemStack itemStack, Location location) {
        super(UUID.randomUUID(), EntityType.ITEM, itemStack.getType().name(), location);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() { return itemStack; }
}
