// Stands in for the Paper server API.
package org.bukkit;

/** Only the items the plug-in's menus show. */
public enum Material { AMETHYST_SHARD, COMPASS, IRON_DOOR, LIME_WOOL, OAK_DOOR, ORANGE_WOOL, PAPER, REDSTONE, RED_WOOL, SCULK_SENSOR }
