// Stands in for the Paper server API.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** The base of a plug-in's main class, which the server creates and then enables. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private PluginMeta meta;
    private Map<String, BasicCommand> commands;
    private Logger logger;

    /** Called by the server, by reflection, before onEnable; commands is its command map by lower-case label. */
    final void init(Server server, File dataFolder, PluginMeta meta, Map<String, BasicCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.meta = meta;
        this.commands = commands;
        this.logger = Logger.getLogger(dataFolder.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    /** Logs to standard error. */
    public Logger getLogger() {
        return logger;
    }

    /** The bundled resource, or null. */
    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    /** Copies a bundled resource into the data folder; with replace false an existing file is kept. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream input = getResource(path)) {
            if (input == null) throw new IllegalArgumentException("No bundled resource " + path);
            // The existing file is kept silently here; Bukkit's saveResource logs a warning in
            // that case.
            if (target.exists() && !replace) return;
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + target, exception);
        }
    }

    public void registerCommand(String label, String description, Collection<String> aliases, BasicCommand command) {
        // The description is ignored here.
        commands.put(label.toLowerCase(Locale.ROOT), command);
        for (String alias : aliases) commands.put(alias.toLowerCase(Locale.ROOT), command);
    }
}
