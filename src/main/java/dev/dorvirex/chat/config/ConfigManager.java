/*
 * Turns the YAML files in the plugin data folder into one immutable ConfigSnapshot and manages
 * those files on disk. installDefaults and restoreBundledDefaults put the bundled copies named in
 * defaults in place, the second overwriting each file after backing it up. loadSnapshot reads
 * config.yml first, because its locale picks the messages file, then calls one private loader per
 * file. The loaders clamp numbers to fixed ranges, lowercase ids and keys, and return unmodifiable
 * collections. Structural problems are thrown as ConfigException, and setFeatureEnabled rewrites
 * modules.yml, so its change shows up only in a snapshot loaded afterwards.
 */
package dev.dorvirex.chat.config;

import dev.dorvirex.chat.DorvirexChatPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {
    /**
     * The only feature ids that setFeatureEnabled accepts, checked after lowercasing the caller's
     * input.
     */
    public static final List<String> FEATURE_IDS = List.of(
            "global-chat", "local-chat", "staff-chat", "admin-chat", "world-chat", "private-messages", "social-spy",
            "reports", "warnings", "filters", "moderation-panel", "chat-logs", "ignore-system", "mentions",
            "join-messages", "quit-messages", "death-messages", "broadcast", "announcements", "command-spy",
            "antispam", "antiflood", "anticaps", "slowmode"
    );

    private final DorvirexChatPlugin plugin;
    /**
     * Paths relative to the data folder, used by both installDefaults and restoreBundledDefaults,
     * so a file added here is both installed and restorable.
     */
    private final String[] defaults = {
            "config.yml", "modules.yml", "rules.yml", "messages.yml", "locales/ru_RU.yml", "locales/en_US.yml", "channels.yml",
            "formats.yml", "conditions.yml", "broadcasts.yml", "announcements.yml", "command-spy.yml", "filters.yml",
            "storage.yml", "themes/modern.yml", "themes/minimal.yml",
            "themes/dark.yml", "themes/ocean.yml", "themes/sunset.yml", "themes/fantasy.yml", "themes/staff.yml"
    };

    public ConfigManager(DorvirexChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Copies only files that do not exist yet, so a file the user has edited is never overwritten
     * here.
     */
    public void installDefaults() {
        for (int i = 0; i < defaults.length; i++) {
            File target = new File(plugin.getDataFolder(), defaults[i]);
            if (!target.exists()) {
                plugin.saveResource(defaults[i], false);
            }
        }
    }

    /**
     * Works through defaults in order and stops at the first failure, so files earlier in the
     * array may already be replaced when a ConfigException escapes.
     */
    public void restoreBundledDefaults() {
        for (int i = 0; i < defaults.length; i++) {
            String resource = defaults[i];
            File target = new File(plugin.getDataFolder(), resource);
            // The backup is taken before the copy, and a failed backup throws, so the file is not
            // replaced unless a copy of it was saved.
            if (target.exists()) backup(target);
            File parent = target.getParentFile();
            if (parent != null) {
                // Nested entries such as locales/en_US.yml need their directory to exist before
                // Files.copy can write the target.
                try { Files.createDirectories(parent.toPath()); }
                catch (IOException exception) { throw new ConfigException("Could not create directory for " + resource + ": " + exception.getMessage()); }
            }
            try (InputStream input = plugin.getResource(resource)) {
                // The null check runs inside the try so the stream, when present, is still closed
                // by try-with-resources.
                if (input == null) throw new ConfigException("Bundled resource missing: " + resource);
                Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                throw new ConfigException("Could not restore " + resource + ": " + exception.getMessage());
            }
        }
    }

    /**
     * Bukkit's loadConfiguration turns a missing or unparsable file into an empty configuration,
     * so most gaps fall back to defaults. Only a missing channels, formats or themes structure, or
     * the two checks below, throw.
     */
    public ConfigSnapshot loadSnapshot() {
        YamlConfiguration config = load("config.yml");
        GlobalConfig global = loadGlobal(config);
        MessagesConfig messages = loadMessages(global.locale());
        Map<String, ChannelDefinition> channels = loadChannels();
        Map<String, String> components = loadFormatComponents();
        Map<String, FormatDefinition> formats = loadFormats();
        Map<String, ThemeDefinition> themes = loadThemes();
        List<FormatCondition> conditions = loadConditions();
        AnnouncementConfig announcements = loadAnnouncements();
        CommandSpyConfig commandSpy = loadCommandSpy();
        FilterConfig filters = loadFilters();
        StorageConfig storage = loadStorage();
        // Both checks run after everything is loaded and compare lowercased ids, since every
        // loader lowercases its keys.
        if (!channels.containsKey(global.defaultChannel())) throw new ConfigException("Default channel is missing: " + global.defaultChannel());
        if (!themes.containsKey(global.defaultTheme())) throw new ConfigException("Default theme is missing: " + global.defaultTheme());
        return new ConfigSnapshot(global, messages, channels, formats, components, themes, conditions, announcements, commandSpy, filters, storage);
    }

    /**
     * Lowercasing first makes "Mentions" and "mentions" the same id. The file is backed up after
     * being read and before being saved.
     */
    public void setFeatureEnabled(String feature, boolean enabled) {
        String normalized = feature.toLowerCase(Locale.ROOT);
        if (!FEATURE_IDS.contains(normalized)) throw new ConfigException("Unknown feature: " + feature);
        File file = new File(plugin.getDataFolder(), "modules.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        backup(file);
        // Writes under modules.<id>, the section loadGlobal reads first, e.g.
        // setFeatureEnabled("AntiSpam", false) stores modules.antispam: false.
        yaml.set("modules." + normalized, enabled);
        try { yaml.save(file); }
        catch (IOException exception) { throw new ConfigException("Could not save modules.yml: " + exception.getMessage()); }
    }

    /**
     * Feature flags come from the modules section of modules.yml. Only when that section is
     * missing or empty does the features section of config.yml apply. Rules come from rules.yml
     * when it has a rules key, otherwise from config.yml.
     */
    private GlobalConfig loadGlobal(YamlConfiguration yaml) {
        YamlConfiguration modules = load("modules.yml");
        YamlConfiguration rules = load("rules.yml");
        Map<String, Boolean> features = readBooleans(modules, "modules");
        if (features.isEmpty()) features = readBooleans(yaml, "features");
        return new GlobalConfig(
                yaml.getInt("config-version", 0),
                yaml.getBoolean("settings.debug", false),
                yaml.getString("settings.default-theme", "modern").toLowerCase(Locale.ROOT),
                yaml.getString("settings.default-channel", "global").toLowerCase(Locale.ROOT),
                Math.max(1, yaml.getInt("settings.local-radius", 100)),
                yaml.getBoolean("settings.mention-sound", true),
                yaml.getString("settings.locale", "ru_RU"),
                loadTextStyle(yaml),
                loadBroadcast(),
                features,
                readStrings(yaml, "channels"),
                readStrings(yaml, "messages"),
                loadRules(rules.contains("rules") ? rules : yaml)
        );
    }

    /**
     * Each value is clamped to a floor, e.g. a duplicate-window-millis of 500 becomes 1000, and
     * caps-max-percent is held between 1 and 100, so 150 becomes 100 and 0 becomes 1.
     */
    private RulesConfig loadRules(YamlConfiguration yaml) {
        return new RulesConfig(
                Math.max(0L, yaml.getLong("rules.cooldown-millis", 1_200L)),
                Math.max(1_000L, yaml.getLong("rules.duplicate-window-millis", 8_000L)),
                Math.max(1, yaml.getInt("rules.duplicate-limit", 2)),
                Math.max(1_000L, yaml.getLong("rules.flood-window-millis", 5_000L)),
                Math.max(1, yaml.getInt("rules.flood-limit", 5)),
                Math.max(1, yaml.getInt("rules.caps-min-length", 8)),
                Math.min(100, Math.max(1, yaml.getInt("rules.caps-max-percent", 70))),
                Math.max(0, yaml.getInt("rules.slowmode-seconds", 0)),
                loadChannelRules(yaml)
        );
    }

    /**
     * Keys are lowercased, so two spellings of one channel id collapse to the later one. Absent
     * per-channel values are stored as -1, which RulesConfig reads as "use the global value".
     */
    private Map<String, ChannelRuleConfig> loadChannelRules(YamlConfiguration yaml) {
        ConfigurationSection section = yaml.getConfigurationSection("rules.per-channel");
        if (section == null) return Map.of();
        Map<String, ChannelRuleConfig> rules = new HashMap<>();
        for (String rawId : section.getKeys(false)) {
            String id = rawId.toLowerCase(Locale.ROOT);
            rules.put(id, new ChannelRuleConfig(
                    yaml.getLong("rules.per-channel." + rawId + ".cooldown-millis", -1L),
                    yaml.getInt("rules.per-channel." + rawId + ".slowmode-seconds", -1)
            ));
        }
        return Map.copyOf(rules);
    }

    /**
     * Mode strings are lowercased and max-length is at least 1, while permission nodes are kept
     * exactly as written.
     */
    private TextStyleConfig loadTextStyle(YamlConfiguration yaml) {
        return new TextStyleConfig(
                yaml.getString("text.player-mode", "plain").toLowerCase(Locale.ROOT),
                yaml.getString("text.admin-mode", "minimessage").toLowerCase(Locale.ROOT),
                yaml.getBoolean("text.trim-spaces", true),
                Math.max(1, yaml.getInt("text.max-length", 256)),
                yaml.getString("text.minimessage-permission", "dorvirex.chat.format.minimessage"),
                yaml.getString("text.legacy-permission", "dorvirex.chat.format.legacy")
        );
    }

    /**
     * Reads broadcasts.yml on its own, not the config.yml passed to loadGlobal. Duration is at
     * least 20 ticks and the title stay time at least 1, while fades may be 0.
     */
    private BroadcastConfig loadBroadcast() {
        YamlConfiguration yaml = load("broadcasts.yml");
        return new BroadcastConfig(
                yaml.getString("broadcast.default-mode", "chat").toLowerCase(Locale.ROOT),
                yaml.getString("broadcast.chat-format", "<gradient:#7dd3fc:#a78bfa><bold>ANNOUNCE</bold></gradient> <dark_gray>|</dark_gray> <#f8fafc>{message}"),
                yaml.getString("broadcast.title", "<gradient:#7dd3fc:#a78bfa><bold>ANNOUNCEMENT</bold></gradient>"),
                yaml.getString("broadcast.subtitle", "<#f8fafc>{message}"),
                yaml.getString("broadcast.actionbar", "<gradient:#7dd3fc:#a78bfa><bold>ANNOUNCE</bold></gradient> <dark_gray>|</dark_gray> <#f8fafc>{message}"),
                yaml.getString("broadcast.bossbar.text", "<gradient:#7dd3fc:#a78bfa><bold>ANNOUNCE</bold></gradient> <#f8fafc>{message}"),
                yaml.getString("broadcast.bossbar.color", "BLUE"),
                yaml.getString("broadcast.bossbar.overlay", "PROGRESS"),
                clamp((float) yaml.getDouble("broadcast.bossbar.progress", 1.0D)),
                Math.max(20, yaml.getInt("broadcast.duration-ticks", 100)),
                Math.max(0, yaml.getInt("broadcast.title-timing.fade-in-ticks", 10)),
                Math.max(1, yaml.getInt("broadcast.title-timing.stay-ticks", 60)),
                Math.max(0, yaml.getInt("broadcast.title-timing.fade-out-ticks", 20))
        );
    }

    /**
     * Only top-level keys are read. List values go to the lists map and everything else is read as
     * a string defaulting to "".
     */
    private MessagesConfig loadMessages(String locale) {
        File localeFile = new File(plugin.getDataFolder(), "locales/" + locale + ".yml");
        // Falls back to messages.yml when locales/<locale>.yml is not a regular file, e.g. an
        // unknown locale name.
        File file = localeFile.isFile() ? localeFile : new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        Map<String, String> messages = new HashMap<>();
        Map<String, List<String>> lists = new HashMap<>();
        for (String key : yaml.getKeys(false)) {
            if (yaml.isList(key)) lists.put(key, List.copyOf(yaml.getStringList(key)));
            else messages.put(key, yaml.getString(key, ""));
        }
        return new MessagesConfig(Map.copyOf(messages), Map.copyOf(lists));
    }

    /**
     * Duplicate ids after lowercasing leave the later entry. A channel without a format key uses a
     * format named after its own id, and an absent radius is stored as -1.
     */
    private Map<String, ChannelDefinition> loadChannels() {
        YamlConfiguration yaml = load("channels.yml");
        ConfigurationSection section = yaml.getConfigurationSection("channels");
        if (section == null) throw new ConfigException("channels.yml has no channels section");
        Map<String, ChannelDefinition> channels = new LinkedHashMap<>();
        for (String rawId : section.getKeys(false)) {
            String id = rawId.toLowerCase(Locale.ROOT);
            channels.put(id, new ChannelDefinition(
                    id,
                    section.getBoolean(rawId + ".enabled", true),
                    section.getString(rawId + ".permission", ""),
                    section.getInt(rawId + ".radius", -1),
                    section.getBoolean(rawId + ".same-world", false),
                    section.getString(rawId + ".format", id).toLowerCase(Locale.ROOT)
            ));
        }
        return Map.copyOf(channels);
    }

    /**
     * Throws when a format has no parts, which includes a parts key that is missing or not a list.
     */
    private Map<String, FormatDefinition> loadFormats() {
        YamlConfiguration yaml = load("formats.yml");
        ConfigurationSection section = yaml.getConfigurationSection("formats");
        if (section == null) throw new ConfigException("formats.yml has no formats section");
        Map<String, FormatDefinition> formats = new LinkedHashMap<>();
        for (String rawId : section.getKeys(false)) {
            String id = rawId.toLowerCase(Locale.ROOT);
            List<String> parts = yaml.getStringList("formats." + rawId + ".parts");
            if (parts.isEmpty()) throw new ConfigException("Format " + id + " has no parts");
            formats.put(id, new FormatDefinition(id, List.copyOf(parts)));
        }
        return Map.copyOf(formats);
    }

    /**
     * Reads formats.yml a second time, taking the components section that loadFormats ignores.
     */
    private Map<String, String> loadFormatComponents() {
        YamlConfiguration yaml = load("formats.yml");
        return readStrings(yaml, "components");
    }

    /**
     * Loads every .yml in themes, not just the bundled ones. The id defaults to the file name
     * without .yml, and a later file with the same id replaces an earlier one.
     */
    private Map<String, ThemeDefinition> loadThemes() {
        File directory = new File(plugin.getDataFolder(), "themes");
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles returns null when the directory does not exist or is not a directory.
        if (files == null) throw new ConfigException("themes directory is missing");
        Map<String, ThemeDefinition> themes = new LinkedHashMap<>();
        for (int i = 0; i < files.length; i++) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(files[i]);
            String id = yaml.getString("id", files[i].getName().replace(".yml", "")).toLowerCase(Locale.ROOT);
            ConfigurationSection section = yaml.getConfigurationSection("tokens");
            if (section == null) throw new ConfigException("Theme " + id + " has no tokens");
            themes.put(id, new ThemeDefinition(id, yaml.getString("display-name", id), readStrings(yaml, "tokens")));
        }
        return Map.copyOf(themes);
    }

    /**
     * A missing format-rules section means no conditions rather than an error. A rule without a
     * format key gets "" as its format.
     */
    private List<FormatCondition> loadConditions() {
        YamlConfiguration yaml = load("conditions.yml");
        ConfigurationSection section = yaml.getConfigurationSection("format-rules");
        if (section == null) return List.of();
        ArrayList<FormatCondition> rules = new ArrayList<>();
        for (String rawId : section.getKeys(false)) {
            String path = "format-rules." + rawId;
            rules.add(new FormatCondition(
                    rawId.toLowerCase(Locale.ROOT),
                    yaml.getString(path + ".format", "").toLowerCase(Locale.ROOT),
                    List.copyOf(yaml.getStringList(path + ".worlds")),
                    List.copyOf(yaml.getStringList(path + ".permissions")),
                    List.copyOf(yaml.getStringList(path + ".groups")),
                    List.copyOf(yaml.getStringList(path + ".gamemodes")),
                    readStrings(yaml, path + ".placeholders")
            ));
        }
        return List.copyOf(rules);
    }

    /**
     * The top-level enabled flag is read even when the list is missing, so the result always
     * carries it.
     */
    private AnnouncementConfig loadAnnouncements() {
        YamlConfiguration yaml = load("announcements.yml");
        boolean enabled = yaml.getBoolean("announcements.enabled", true);
        ConfigurationSection section = yaml.getConfigurationSection("announcements.list");
        if (section == null) return new AnnouncementConfig(enabled, List.of());
        ArrayList<AnnouncementDefinition> announcements = new ArrayList<>();
        for (String rawId : section.getKeys(false)) {
            String path = "announcements.list." + rawId;
            List<String> messages = yaml.getStringList(path + ".messages");
            // An entry with no messages is skipped with a warning instead of failing the whole
            // load.
            if (messages.isEmpty()) {
                plugin.getLogger().warning("Announcement " + rawId + " has no messages and was skipped");
                continue;
            }
            announcements.add(new AnnouncementDefinition(
                    rawId.toLowerCase(Locale.ROOT),
                    yaml.getBoolean(path + ".enabled", true),
                    yaml.getString(path + ".mode", "chat").toLowerCase(Locale.ROOT),
                    Math.max(20, yaml.getInt(path + ".interval-ticks", 6_000)),
                    Math.max(0, yaml.getInt(path + ".initial-delay-ticks", 200)),
                    yaml.getBoolean(path + ".random", false),
                    List.copyOf(messages)
            ));
        }
        return new AnnouncementConfig(enabled, List.copyOf(announcements));
    }

    /**
     * Hidden commands are reduced to their lowercase root, and duplicates merge in the set.
     */
    private CommandSpyConfig loadCommandSpy() {
        YamlConfiguration yaml = load("command-spy.yml");
        HashSet<String> hidden = new HashSet<>();
        List<String> rawHidden = yaml.getStringList("hidden-commands");
        for (int i = 0; i < rawHidden.size(); i++) {
            String command = normalizeCommandRoot(rawHidden.get(i));
            if (!command.isBlank()) hidden.add(command);
        }
        return new CommandSpyConfig(
                yaml.getBoolean("enabled", true),
                yaml.getString("permission", "dorvirex.chat.commandspy"),
                yaml.getString("bypass-permission", "dorvirex.chat.commandspy.bypass"),
                yaml.getString("format", "<dark_gray>[<#7dd3fc>CMD</#7dd3fc>]</dark_gray> <white>{player}</white> <gray>used</gray> <#e2e8f0>/{command}</#e2e8f0>"),
                Set.copyOf(hidden)
        );
    }

    /**
     * Words and domains are lowercased and stripped, but blocked-regex patterns are kept exactly
     * as written, so any case-insensitivity has to come from the pattern itself.
     */
    private FilterConfig loadFilters() {
        YamlConfiguration yaml = load("filters.yml");
        return new FilterConfig(
                yaml.getBoolean("enabled", true),
                yaml.getString("bypass-permission", "dorvirex.chat.filter.bypass"),
                yaml.getBoolean("links.block-all-non-whitelisted", false),
                lowerList(yaml.getStringList("blocked-words")),
                List.copyOf(yaml.getStringList("blocked-regex")),
                lowerList(yaml.getStringList("links.blocked-domains")),
                lowerList(yaml.getStringList("links.whitelisted-domains"))
        );
    }

    private StorageConfig loadStorage() {
        YamlConfiguration yaml = load("storage.yml");
        return new StorageConfig(
                yaml.getBoolean("enabled", false),
                yaml.getString("type", "yaml").toLowerCase(Locale.ROOT),
                yaml.getString("jdbc-url", ""),
                yaml.getString("username", ""),
                yaml.getString("password", "")
        );
    }

    /**
     * Strips and lowercases each entry and drops blank ones, e.g. [" Foo ", ""] becomes ["foo"].
     */
    private List<String> lowerList(List<String> input) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            String value = input.get(i).strip().toLowerCase(Locale.ROOT);
            if (!value.isBlank()) result.add(value);
        }
        return List.copyOf(result);
    }

    private String normalizeCommandRoot(String raw) {
        String command = raw.strip().toLowerCase(Locale.ROOT);
        if (command.startsWith("/")) command = command.substring(1);
        int space = command.indexOf(' ');
        if (space >= 0) command = command.substring(0, space);
        return command;
    }

    /**
     * Keys are lowercased, and a value that is not a boolean reads as false.
     */
    private Map<String, Boolean> readBooleans(YamlConfiguration yaml, String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) return Map.of();
        Map<String, Boolean> values = new HashMap<>();
        for (String key : section.getKeys(false)) values.put(key.toLowerCase(Locale.ROOT), section.getBoolean(key));
        return Map.copyOf(values);
    }

    /**
     * Keys are lowercased, so keys that differ only in case collapse into one.
     */
    private Map<String, String> readStrings(YamlConfiguration yaml, String path) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section == null) return Map.of();
        Map<String, String> values = new HashMap<>();
        for (String key : section.getKeys(false)) values.put(key.toLowerCase(Locale.ROOT), section.getString(key, ""));
        return Map.copyOf(values);
    }

    private YamlConfiguration load(String path) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), path));
    }

    /**
     * The copy goes flat into backups under the bare file name plus the current millis, e.g.
     * themes/dark.yml becomes dark.yml.<millis>.bak. Two backups of the same name in the same
     * millisecond overwrite each other.
     */
    private void backup(File file) {
        File backupDirectory = new File(plugin.getDataFolder(), "backups");
        try {
            Files.createDirectories(backupDirectory.toPath());
            String backupName = file.getName() + "." + System.currentTimeMillis() + ".bak";
            Files.copy(file.toPath(), new File(backupDirectory, backupName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            throw new ConfigException("Could not backup " + file.getName() + ": " + exception.getMessage());
        }
    }

    /**
     * Limits bossbar progress to the 0..1 range.
     */
    private float clamp(float value) {
        if (value < 0.0F) return 0.0F;
        if (value > 1.0F) return 1.0F;
        return value;
    }
}
