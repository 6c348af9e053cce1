/*
 * Keeps chat mutes in memory, keyed by player UUID, and mirrors them to data/mutes.yml in the
 * plugin data folder. enable loads the file before marking the service enabled, each change
 * schedules an async rewrite of the whole file, and disable writes synchronously before clearing
 * the map. An expiry of 0 means the mute never ends. Expired entries are skipped on load, and
 * mute(UUID) removes entries that are no longer active.
 */
package dev.dorvirex.chat.chat;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class MuteService implements PluginService {
    private final DorvirexChatPlugin plugin;
    /**
     * Concurrent because async save tasks iterate it while callers change it; a save may miss a
     * change made during its write, but that change schedules its own save.
     */
    private final Map<UUID, MuteEntry> mutes = new ConcurrentHashMap<>();
    // Set while enabled, so an async save that runs after disable does not overwrite its save.
    private volatile boolean enabled;

    public MuteService(DorvirexChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        load();
        enabled = true;
    }

    @Override
    public void disable() {
        // The shared lock makes this final save wait for any running async save instead of
        // interleaving with it.
        synchronized (this) {
            saveNow();
            enabled = false;
        }
        // Cleared after the last save, so a later enable starts from the file alone.
        mutes.clear();
    }

    public MuteEntry mute(Player player, long durationMillis, String reason) {
        return mute(player.getUniqueId(), player.getName(), durationMillis, reason);
    }

    public MuteEntry mute(UUID uuid, String name, long durationMillis, String reason) {
        // Non-positive durations store 0; e.g. 60000 ms at now 1,000,000 stores expiry 1,060,000.
        long expires = durationMillis <= 0L ? 0L : System.currentTimeMillis() + durationMillis;
        MuteEntry entry = new MuteEntry(uuid, name, expires, reason);
        mutes.put(uuid, entry);
        saveAsync();
        return entry;
    }

    /**
     * Linear, case-insensitive name scan that ignores expiry; among several matches, the map's
     * iteration order decides.
     */
    public UUID findMutedId(String input, UUID fallback) {
        for (MuteEntry value : mutes.values()) {
            if (value.playerName().equalsIgnoreCase(input)) {
                return value.playerId();
            }
        }
        return fallback;
    }

    public boolean unmute(UUID uuid) {
        boolean removed = mutes.remove(uuid) != null;
        if (removed) {
            saveAsync();
        }
        return removed;
    }

    public MuteEntry mute(UUID uuid) {
        MuteEntry entry = mutes.get(uuid);
        if (entry == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // An inactive entry is removed here on read, and the removal is saved.
        if (!entry.active(now)) {
            mutes.remove(uuid);
            saveAsync();
            return null;
        }
        return entry;
    }

    public MuteEntry muteByName(String name) {
        // Offline-mode UUID derived from the player name
        UUID deterministic = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Going through mute(UUID) means an expired entry under the offline-mode UUID is dropped
        // before the name scan.
        MuteEntry entry = mute(deterministic);
        if (entry != null) {
            return entry;
        }
        // Covers entries stored under some other UUID; the first case-insensitive match decides,
        // and if it has expired null is returned without trying later matches.
        for (MuteEntry value : mutes.values()) {
            if (value.playerName().equalsIgnoreCase(name)) {
                return mute(value.playerId());
            }
        }
        return null;
    }

    /**
     * Filters out inactive entries without removing them and returns an unmodifiable list sorted
     * by name, ignoring case.
     */
    public List<MuteEntry> activeMutes() {
        long now = System.currentTimeMillis();
        ArrayList<MuteEntry> result = new ArrayList<>();
        for (MuteEntry value : mutes.values()) {
            if (value.active(now)) {
                result.add(value);
            }
        }
        result.sort((left, right) -> left.playerName().compareToIgnoreCase(right.playerName()));
        return List.copyOf(result);
    }

    /**
     * Accepts a whole number followed by s, m, h or d in any case, or perm/permanent for 0, and
     * returns -1 otherwise; e.g. 30m gives 30 × 60000 = 1,800,000, while 1.5h and 10x give -1.
     */
    public long parseDurationMillis(String raw) {
        String value = raw.toLowerCase(Locale.ROOT);
        if (value.equals("perm") || value.equals("permanent")) {
            return 0L;
        }
        if (value.length() < 2) {
            return -1L;
        }
        long multiplier;
        long amount;
        try {
            amount = Long.parseLong(value.substring(0, value.length() - 1));
        } catch (NumberFormatException exception) {
            return -1L;
        }
        multiplier = switch (value.charAt(value.length() - 1)) {
            case 's' -> 1000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            default -> -1L;
        };
        return multiplier < 0 ? -1L : amount * multiplier;
    }

    private void load() {
        File file = file();
        if (!file.isFile()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = yaml.getConfigurationSection("mutes");
        if (section == null) {
            return;
        }
        // Keys that are not UUIDs are skipped through the caught IllegalArgumentException; a
        // missing expires reads as 0 and is kept as permanent, while entries already past their
        // expiry are not loaded.
        for (String key : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                long expires = section.getLong(key + ".expires", 0L);
                if (expires <= 0L || expires > System.currentTimeMillis()) {
                    mutes.put(uuid, new MuteEntry(uuid, section.getString(key + ".name", "unknown"), expires, section.getString(key + ".reason", "")));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Writes off the main thread, one save at a time, each from the map as it is then.
     */
    private void saveAsync() {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (this) {
                if (enabled) {
                    saveNow();
                }
            }
        });
    }

    private void saveNow() {
        File file = file();
        File parent = file.getParentFile();
        // If the folder cannot be created, the save is skipped silently and the old file stays as
        // it was.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return;
        }
        // Built fresh each time, so entries removed from the map also vanish from the file.
        YamlConfiguration yaml = new YamlConfiguration();
        for (MuteEntry value : mutes.values()) {
            String path = "mutes." + value.playerId();
            yaml.set(path + ".name", value.playerName());
            yaml.set(path + ".expires", value.expiresAtMillis());
            yaml.set(path + ".reason", value.reason());
        }
        try {
            yaml.save(file);
        } catch (IOException exception) {
            // Logged, not rethrown, so neither the async task nor disable fails on a write error.
            plugin.getLogger().log(Level.WARNING, "Could not save mutes.yml", exception);
        }
    }

    private File file() {
        return new File(plugin.getDataFolder(), "data/mutes.yml");
    }
}
