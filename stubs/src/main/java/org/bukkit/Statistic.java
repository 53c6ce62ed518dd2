// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit;

public enum Statistic {
    DEATHS, PLAYER_KILLS, MOB_KILLS, DAMAGE_DEALT, DAMAGE_TAKEN, JUMP,
    WALK_ONE_CM, SPRINT_ONE_CM, SWIM_ONE_CM, FLY_ONE_CM, FALL_ONE_CM, CROUCH_ONE_CM, CLIMB_ONE_CM,
    WALK_ON_WATER_ONE_CM, MINECART_ONE_CM, BOAT_ONE_CM, HORSE_ONE_CM, PIG_ONE_CM, STRIDER_ONE_CM,
    TRADED_WITH_VILLAGER,
    /** Counted per block material. */
    MINE_BLOCK
}
