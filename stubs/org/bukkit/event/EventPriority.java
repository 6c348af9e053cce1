// Stands in for the Paper server API.
package org.bukkit.event;

/** Handlers run in this order, LOWEST first. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
