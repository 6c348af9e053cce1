// Stands in for the Paper server API.
package org.bukkit;

/** The server keeps one instance per world name, so worlds compare with ==. */
public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
