// Stands in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;

public interface Player extends HumanEntity, OfflinePlayer {
    World getWorld();

    Location getLocation();

    GameMode getGameMode();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
