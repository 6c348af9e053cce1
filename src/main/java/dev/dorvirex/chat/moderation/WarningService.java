/*
 * Stores moderator warnings in data/warnings.yml, grouped by target UUID under
 * warnings.<target>.<created millis>, and passes each one to StorageService. warn tells the target
 * when they are online. The file write runs later on a scheduler task, so history may not show a
 * warning issued moments before. history and removeLast reload the file on every call. Every file
 * access holds this object's lock, and the enabled flag is only stored and exposed for callers to
 * check.
 */
package dev.dorvirex.chat.moderation;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.render.MessageService;
import dev.dorvirex.chat.storage.StorageService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class WarningService implements PluginService {

    private final DorvirexChatPlugin plugin;
    private final MessageService messages;
    private final StorageService storage;
    private volatile boolean enabled = true;
    /**
     * Last key handed out; it starts at 0 and is shared across all targets, so keys rise across
     * every warning.
     */
    private long lastCreated;

    public WarningService(final DorvirexChatPlugin plugin, final MessageService messages, final StorageService storage) {
        this.plugin = plugin;
        this.messages = messages;
        this.storage = storage;
    }

    public void applySnapshot(final ConfigSnapshot snapshot) {
        this.enabled = snapshot.global().feature("warnings");
    }

    public boolean enabled() {
        return this.enabled;
    }

    public void warn(final Player moderator, final UUID targetId, final String targetName, final String reason) {
        // The creation time is the warning's key in the file, so it is kept past the last
        // warning's to stay unique within the same millisecond.
        final long now = Math.max(System.currentTimeMillis(), this.lastCreated + 1L);
        this.lastCreated = now;
        // Two warnings issued while the clock reads 9000 get keys 9000 and 9001.
        final WarningEntry entry = new WarningEntry(moderator.getUniqueId(), moderator.getName(), targetId, targetName, reason, now);
        this.save(entry);
        // Runs right away, unlike the scheduled file write above.
        this.storage.saveWarning(entry.moderatorId(), entry.moderatorName(), entry.targetId(), entry.targetName(), entry.reason());
        final Player target = this.plugin.getServer().getPlayer(targetId);
        if (target != null) {
            // An offline target gets no notice, but the warning is still stored.
            this.messages.send(target, "warn-received", Map.of("reason", reason, "moderator", moderator.getName()));
        }
    }

    /**
     * Removes the target's warning with the highest numeric key and returns 1, or returns 0 when
     * there is none, the file is missing or saving fails.
     */
    public synchronized int removeLast(final UUID targetId) {
        final File file = this.file();
        if (!file.isFile()) return 0;
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        final ConfigurationSection section = yaml.getConfigurationSection("warnings." + targetId);
        if (section == null) return 0;
        long latest = -1L;
        for (final String key : section.getKeys(false)) {
            try {
                // Keys that are not numbers are ignored; with keys 9000 and 9001, 9001 is the one
                // removed.
                latest = Math.max(latest, Long.parseLong(key));
            } catch (final NumberFormatException ignored) {
            }
        }
        // A value of -1 here means no numeric key was found.
        if (latest < 0L) return 0;
        yaml.set("warnings." + targetId + "." + latest, null);
        final File parent = file.getParentFile();
        // If the folder cannot be created, the removal is not saved and 0 is returned.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return 0;
        try {
            yaml.save(file);
            return 1;
        } catch (final IOException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Could not save warnings.yml", exception);
            return 0;
        }
    }

    /**
     * Entries come back in the key order the YAML section gives, with no sorting; the list is
     * empty when there is no file or no warnings for this target.
     */
    public synchronized List<WarningEntry> history(final UUID targetId) {
        final File file = this.file();
        if (!file.isFile()) return List.of();
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        final ConfigurationSection section = yaml.getConfigurationSection("warnings." + targetId);
        if (section == null) return List.of();
        final ArrayList<WarningEntry> entries = new ArrayList<>();
        for (final String key : section.getKeys(false)) {
            final String path = "warnings." + targetId + "." + key;
            // A moderator value that is not a UUID makes UUID.fromString throw, and the exception
            // leaves history without a result.
            entries.add(new WarningEntry(
                UUID.fromString(yaml.getString(path + ".moderator", "00000000-0000-0000-0000-000000000000")),
                yaml.getString(path + ".moderator-name", "console"),
                targetId,
                yaml.getString(path + ".target-name", "unknown"),
                yaml.getString(path + ".reason", ""),
                yaml.getLong(path + ".created", 0L)
            ));
        }
        return List.copyOf(entries);
    }

    private void save(final WarningEntry entry) {
        // Holds the same lock as removeLast and history, so no two of them use the file at once.
        this.plugin.getServer().getScheduler().runTaskAsynchronously(this.plugin, () -> {
            synchronized (this) {
                final File file = this.file();
                final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                // The target UUID and the creation time form the path, so each target's warnings
                // sit together in one section.
                final String path = "warnings." + entry.targetId() + "." + entry.createdAtMillis();
                yaml.set(path + ".moderator", entry.moderatorId().toString());
                yaml.set(path + ".moderator-name", entry.moderatorName());
                yaml.set(path + ".target-name", entry.targetName());
                yaml.set(path + ".reason", entry.reason());
                yaml.set(path + ".created", entry.createdAtMillis());
                final File parent = file.getParentFile();
                // If the data folder cannot be created, the write is skipped and nothing is
                // logged.
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return;
                try {
                    yaml.save(file);
                } catch (final IOException exception) {
                    this.plugin.getLogger().log(Level.WARNING, "Could not save warnings.yml", exception);
                }
            }
        });
    }

    /**
     * Builds the same path on every call; nothing is cached.
     */
    private File file() {
        return new File(this.plugin.getDataFolder(), "data/warnings.yml");
    }
}
