// Stands in for the Paper server API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;

public interface Player extends HumanEntity {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    GameMode getGameMode();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
