/*
 * Records player reports in data/reports.yml, passes each one to StorageService and alerts online
 * staff who have dorvirex.chat.reports. Each report sits under reports.<id>, and the id is its
 * creation time in milliseconds. Reading, closing and clearing reload the whole file on every call
 * and never cache it. New reports are written by a scheduler task, so a report made moments ago
 * may not show yet in recent or report(id). All file access holds this object's lock, and the
 * enabled flag is only stored and exposed for callers to check.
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

public final class ReportService implements PluginService {

    private final DorvirexChatPlugin plugin;
    private final MessageService messages;
    private final StorageService storage;
    private volatile boolean enabled = true;
    /**
     * Last id handed out, which keeps ids strictly increasing; it starts at 0.
     */
    private long lastId;

    public ReportService(final DorvirexChatPlugin plugin, final MessageService messages, final StorageService storage) {
        this.plugin = plugin;
        this.messages = messages;
        this.storage = storage;
    }

    public void applySnapshot(final ConfigSnapshot snapshot) {
        this.enabled = snapshot.global().feature("reports");
    }

    public boolean enabled() {
        return this.enabled;
    }

    public void report(final Player reporter, final Player target, final String reason) {
        // The creation time doubles as id and key, so it is kept past the last report's to stay
        // unique within the same millisecond.
        final long now = Math.max(System.currentTimeMillis(), this.lastId + 1L);
        // For example, three reports made while the clock reads 5000 get ids 5000, 5001 and 5002.
        this.lastId = now;
        final ReportEntry entry = new ReportEntry(now, reporter.getUniqueId(), reporter.getName(), target.getUniqueId(), target.getName(), reason, now, "open", "");
        // The file write happens later on a scheduler task, while the StorageService call and the
        // staff alerts happen right away.
        this.save(entry);
        this.storage.saveReport(entry.reporterId(), entry.reporterName(), entry.targetId(), entry.targetName(), entry.reason());
        for (final Player staff : this.plugin.getServer().getOnlinePlayers()) {
            if (staff.hasPermission("dorvirex.chat.reports")) {
                // Every online player with the permission gets the notice, including the reporter
                // if they hold it.
                this.messages.send(staff, "report-notify", Map.of(
                    "reporter", reporter.getName(),
                    "player", target.getName(),
                    "reason", reason
                ));
            }
        }
    }

    public List<ReportEntry> recent(final int limit) {
        // Only open reports, newest first, and no more than limit of them.
        return this.reports(limit, false);
    }

    public ReportEntry report(final long id) {
        // Scans closed reports too, so a closed report is still found; returns null when the id is
        // absent or its entry failed to parse.
        for (final ReportEntry entry : this.reports(Integer.MAX_VALUE, true)) {
            if (entry.id() == id) return entry;
        }
        return null;
    }

    public synchronized boolean close(final long id, final String closedBy) {
        final File file = new File(this.plugin.getDataFolder(), "data/reports.yml");
        // Returns false and leaves the file untouched when the file or the id is missing; closing
        // a report that is already closed overwrites closed-by and returns true.
        if (!file.isFile()) return false;
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        final String path = "reports." + id;
        if (!yaml.contains(path)) return false;
        yaml.set(path + ".status", "closed");
        yaml.set(path + ".closed-by", closedBy);
        this.save(file, yaml);
        return true;
    }

    public synchronized int clearClosed() {
        final File file = new File(this.plugin.getDataFolder(), "data/reports.yml");
        if (!file.isFile()) return 0;
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        final ConfigurationSection section = yaml.getConfigurationSection("reports");
        if (section == null) return 0;
        int removed = 0;
        for (final String key : section.getKeys(false)) {
            // An entry with no status counts as open and is kept; the match ignores case.
            if (section.getString(key + ".status", "open").equalsIgnoreCase("closed")) {
                // Setting the path to null removes the whole report.
                yaml.set("reports." + key, null);
                removed++;
            }
        }
        // Nothing is written when no report was removed.
        if (removed > 0) this.save(file, yaml);
        return removed;
    }

    public int countOpen() {
        // Counts by reading every open report, so the cost grows with the size of the file.
        return this.reports(Integer.MAX_VALUE, false).size();
    }

    /**
     * Loads the file afresh and builds an entry from each child of reports; missing fields fall
     * back to default UUIDs, "unknown" names or an empty reason.
     */
    private synchronized List<ReportEntry> reports(final int limit, final boolean includeClosed) {
        final File file = new File(this.plugin.getDataFolder(), "data/reports.yml");
        if (!file.isFile()) return List.of();
        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        final ConfigurationSection section = yaml.getConfigurationSection("reports");
        if (section == null) return List.of();
        final ArrayList<ReportEntry> entries = new ArrayList<>();
        for (final String key : section.getKeys(false)) {
            final String path = "reports." + key;
            final String status = yaml.getString(path + ".status", "open");
            // With includeClosed false, only the status open passes, so every other status is
            // skipped, not just closed.
            if (!includeClosed && !status.equalsIgnoreCase("open")) continue;
            // A key that is not a number, or a malformed UUID, throws an IllegalArgumentException
            // (NumberFormatException is one), and that entry is silently skipped.
            try {
                entries.add(new ReportEntry(
                    Long.parseLong(key),
                    UUID.fromString(yaml.getString(path + ".reporter", "00000000-0000-0000-0000-000000000000")),
                    yaml.getString(path + ".reporter-name", "unknown"),
                    UUID.fromString(yaml.getString(path + ".target", "00000000-0000-0000-0000-000000000000")),
                    yaml.getString(path + ".target-name", "unknown"),
                    yaml.getString(path + ".reason", ""),
                    Long.parseLong(key),
                    status,
                    yaml.getString(path + ".closed-by", "")
                ));
            } catch (final IllegalArgumentException ignored) {
            }
        }
        // Newest first by creation time, which is the numeric key.
        entries.sort((first, second) -> Long.compare(second.createdAtMillis(), first.createdAtMillis()));
        // Returns an unmodifiable copy; with 7 entries and a limit of 5, the five newest come
        // back.
        return entries.size() <= limit ? List.copyOf(entries) : List.copyOf(entries.subList(0, limit));
    }

    private void save(final ReportEntry entry) {
        // Loads, changes and saves the whole file on another thread, holding the same lock as
        // close, clearClosed and the reads of the file.
        this.plugin.getServer().getScheduler().runTaskAsynchronously(this.plugin, () -> {
            synchronized (this) {
                // Unlike close, this does not need the file to exist; a missing file loads as an
                // empty config, and saving creates it.
                final File file = new File(this.plugin.getDataFolder(), "data/reports.yml");
                final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                final String path = "reports." + entry.createdAtMillis();
                yaml.set(path + ".reporter", entry.reporterId().toString());
                yaml.set(path + ".reporter-name", entry.reporterName());
                yaml.set(path + ".target", entry.targetId().toString());
                yaml.set(path + ".target-name", entry.targetName());
                yaml.set(path + ".reason", entry.reason());
                // New reports are written with status open and an empty closed-by, as report set
                // them.
                yaml.set(path + ".status", entry.status());
                yaml.set(path + ".closed-by", entry.closedBy());
                this.save(file, yaml);
            }
        });
    }

    private void save(final File file, final YamlConfiguration yaml) {
        final File parent = file.getParentFile();
        // If the data folder cannot be created, the save is skipped and nothing is logged.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return;
        try {
            yaml.save(file);
        } catch (final IOException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Could not save reports.yml", exception);
        }
    }
}
