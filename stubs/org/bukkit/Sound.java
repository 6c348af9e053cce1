// Stands in for the Paper server API.
package org.bukkit;

public enum Sound { BLOCK_NOTE_BLOCK_PLING }
