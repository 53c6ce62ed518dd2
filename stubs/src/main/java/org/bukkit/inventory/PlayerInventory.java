// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** Slots 0-35 main (0-8 the hotbar), 36-39 armour from boots to helmet, 40 the off hand. */
public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() {
        super(InventoryType.PLAYER, 41, null);
    }

    /** Only the main slots take new items. */
    @Override
    public int getSize() { return 36; }

    public int getHeldItemSlot() { return heldItemSlot; }
    public ItemStack getItemInMainHand() { return orAir(contents[heldItemSlot]); }
    public ItemStack getItemInOffHand() { return orAir(contents[40]); }
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(contents, 36, 40); }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }
}
