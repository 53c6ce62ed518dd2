// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class PlayerBedEnterEvent extends PlayerEvent {
    public enum BedEnterResult { OK, NOT_POSSIBLE_NOW }

    private final Block bed;
    private final BedEnterResult bedEnterResult;

    public PlayerBedEnterEvent(Player player, Block bed, BedEnterResult bedEnterResult) {
        super(player);
        this.bed = bed;
        this.bedEnterResult = bedEnterResult;
    }

    public Block getBed() { return bed; }
    public BedEnterResult getBedEnterResult() { return bedEnterResult; }
}
