// Stands in for the Paper server API.
package org.bukkit.scheduler;

public interface BukkitTask {
    /** The task never runs again. */
    void cancel();
}
