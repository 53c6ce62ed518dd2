// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.event.inventory;

public enum InventoryType { PLAYER, CRAFTING, CHEST, ENDER_CHEST, FURNACE }
