// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryType type;
    private final Location location;
    protected final ItemStack[] contents;

    public Inventory(InventoryType type, int size, Location location) {
        this.type = type;
        this.location = location;
        this.contents = new ItemStack[size];
    }

    public InventoryType getType() { return type; }
    public int getSize() { return contents.length; }
    /** The block the inventory belongs to, or null. */
    public Location getLocation() { return location; }
    public ItemStack getItem(int slot) { return contents[slot]; }
    public ItemStack[] getContents() { return contents; }

    /** Puts the items in the first free slot; false when there is none. */
    public boolean addItem(ItemStack item) {
        // No merging into part-filled stacks, unlike Bukkit; each call takes a whole empty slot.
        for (int i = 0; i < getSize(); i++) {
            if (contents[i] == null) {
                contents[i] = item;
                return true;
            }
        }
        return false;
    }

    /** Takes up to amount items of this type; returns how many were taken. */
    public int removeItem(Material type, int amount) {
        int taken = 0;
        for (int i = 0; i < contents.length && taken < amount; i++) {
            if (contents[i] != null && contents[i].getType() == type) {
                int n = Math.min(amount - taken, contents[i].getAmount());
                contents[i].setAmount(contents[i].getAmount() - n);
                if (contents[i].getAmount() == 0) contents[i] = null;
                taken += n;
            }
        }
        return taken;
    }

    public void clear() { java.util.Arrays.fill(contents, null); }
}
