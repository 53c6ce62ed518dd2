// Stand-in for the Bukkit API of the Paper server (not the real API): only what the plug-in calls.
package org.bukkit.attribute;

public enum Attribute { GENERIC_MAX_HEALTH }
