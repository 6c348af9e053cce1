/*
 * Implements the chat plugin's command tree. /nov and /nchat run through this class directly,
 * while /msg, /reply, /ignore, /socialspy, /commandspy and /report are registered as forwarding
 * commands that prepend their own sub-command name and re-enter the same execute and suggest
 * methods. execute normalizes the arguments and dispatches on the first one in executeNormalized
 * to a handler. It turns any RuntimeException into a log entry and a generic error message.
 * Privileged handlers gate themselves through allowed, resolve players by exact online name or
 * through offlineId, and delegate the real work to the services held in the fields. Report
 * queries, unwarn and warning history run on an async task and hop back to the main thread with
 * runTask before messaging the sender.
 */
package dev.dorvirex.chat.command;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.chat.ChatControlService;
import dev.dorvirex.chat.chat.ChatService;
import dev.dorvirex.chat.chat.MuteEntry;
import dev.dorvirex.chat.chat.MuteService;
import dev.dorvirex.chat.config.ConfigManager;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.editor.ChatStudioService;
import dev.dorvirex.chat.integration.IntegrationRegistry;
import dev.dorvirex.chat.integration.IntegrationState;
import dev.dorvirex.chat.layout.ThemeEngine;
import dev.dorvirex.chat.moderation.ModerationPanelService;
import dev.dorvirex.chat.moderation.ReportEntry;
import dev.dorvirex.chat.moderation.ReportService;
import dev.dorvirex.chat.moderation.WarningEntry;
import dev.dorvirex.chat.moderation.WarningService;
import dev.dorvirex.chat.player.PlayerDataService;
import dev.dorvirex.chat.player.PlayerSession;
import dev.dorvirex.chat.player.PlayerSessionManager;
import dev.dorvirex.chat.render.MessageService;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandService implements PluginService, BasicCommand {
    private final DorvirexChatPlugin plugin;
    private final ConfigManager configManager;
    private final MessageService messages;
    private final PlayerSessionManager sessions;
    private final ThemeEngine themes;
    private final IntegrationRegistry integrations;
    private final ChatService chat;
    private final ChatStudioService studio;
    private final MuteService mutes;
    private final ChatControlService control;
    private final PlayerDataService playerData;
    private final ReportService reports;
    private final WarningService warnings;
    private final ModerationPanelService moderationPanel;
    /**
     * Besides reloading, this supplies the storage mode and chat log state shown by about, status
     * and doctor.
     */
    private final ReloadHandler reloadHandler;

    /**
     * Only stores the collaborators; nothing is registered until enable runs.
     */
    public CommandService(
            DorvirexChatPlugin plugin,
            ConfigManager configManager,
            MessageService messages,
            PlayerSessionManager sessions,
            ThemeEngine themes,
            IntegrationRegistry integrations,
            ChatService chat,
            ChatStudioService studio,
            MuteService mutes,
            ChatControlService control,
            PlayerDataService playerData,
            ReportService reports,
            WarningService warnings,
            ModerationPanelService moderationPanel,
            ReloadHandler reloadHandler
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.sessions = sessions;
        this.themes = themes;
        this.integrations = integrations;
        this.chat = chat;
        this.studio = studio;
        this.mutes = mutes;
        this.control = control;
        this.playerData = playerData;
        this.reports = reports;
        this.warnings = warnings;
        this.moderationPanel = moderationPanel;
        this.reloadHandler = reloadHandler;
    }

    @Override
    public void enable() {
        // Both root commands share this instance, so they accept the same sub-commands. canUse
        // always returns true, so permissions are checked per sub-command.
        plugin.registerCommand("nov", "Dorvirex shared root command.", List.of(), this);
        plugin.registerCommand("nchat", "Dorvirex Chat command.", List.of("novc", "novchat"), this);
        // Each AliasCommand prepends its fixed name, e.g. /tell Alex hi reaches execute as [msg,
        // Alex, hi]. That prepended name must match a case label in executeNormalized, or the
        // alias ends in unknown-command.
        plugin.registerCommand("msg", "Send a private message.", List.of("tell", "w"), new AliasCommand("msg"));
        plugin.registerCommand("reply", "Reply to a private message.", List.of("r"), new AliasCommand("reply"));
        plugin.registerCommand("ignore", "Toggle player ignore.", List.of(), new AliasCommand("ignore"));
        plugin.registerCommand("socialspy", "Toggle social spy.", List.of("spy"), new AliasCommand("socialspy"));
        plugin.registerCommand("commandspy", "Toggle command spy.", List.of("cmdspy"), new AliasCommand("commandspy"));
        plugin.registerCommand("report", "Report a player to staff.", List.of(), new AliasCommand("report"));
    }

    @Override
    public void execute(CommandSourceStack source, String[] input) {
        CommandSender sender = source.getSender();
        String[] args = normalize(input);
        try {
            // Any RuntimeException from a handler or the services it calls stops here. The log
            // line joins the raw input, including a leading chat word that normalize removed, so
            // the exact typed command is recorded.
            executeNormalized(sender, args);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Dorvirex Chat command failed: " + String.join(" ", input), exception);
            messages.send(sender, "command-error");
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] input) {
        String[] args = normalize(input);
        // With no argument or only a partial first one, the full sub-command list is returned
        // unfiltered. Below this, args[0] is compared as a whole word, so a half-typed sub-command
        // gets no second-level suggestions.
        if (args.length <= 1) {
            return List.of("help", "about", "status", "doctor", "validate", "modules", "module", "reload", "defaults", "editor", "theme", "broadcast", "msg", "reply", "ignore", "socialspy", "commandspy", "report", "reports", "warn", "unwarn", "warnings", "mute", "unmute", "mutes", "muteinfo", "mod", "clearchat", "lock", "unlock");
        }
        if (args[0].equalsIgnoreCase("help")) {
            return List.of("player", "admin", "moderation", "reports", "filters", "storage");
        }
        if (args[0].equalsIgnoreCase("theme")) {
            List<String> result = new ArrayList<>();
            result.add("list");
            result.addAll(themes.themeIds());
            return result;
        }
        if (args[0].equalsIgnoreCase("broadcast") || args[0].equalsIgnoreCase("announce")) {
            return List.of("chat", "title", "actionbar", "bossbar", "all");
        }
        if (args[0].equalsIgnoreCase("reports")) {
            return List.of("view", "close", "clear");
        }
        if (args[0].equalsIgnoreCase("module")) {
            // The result depends only on position: [module] or [module, feature] gives feature
            // ids, a third argument gives global, and anything later gives the actions, matching
            // the module <feature> global <action> shape that module() parses.
            if (args.length <= 2) return ConfigManager.FEATURE_IDS;
            if (args.length == 3) return List.of("global");
            return List.of("on", "off", "toggle");
        }
        // These sub-commands take a player name next, so every online name is offered whatever the
        // argument position.
        if (args[0].equalsIgnoreCase("msg")
                || args[0].equalsIgnoreCase("ignore")
                || args[0].equalsIgnoreCase("doctor")
                || args[0].equalsIgnoreCase("mute")
                || args[0].equalsIgnoreCase("unmute")
                || args[0].equalsIgnoreCase("muteinfo")
                || args[0].equalsIgnoreCase("report")
                || args[0].equalsIgnoreCase("warn")
                || args[0].equalsIgnoreCase("unwarn")
                || args[0].equalsIgnoreCase("warnings")
                || args[0].equalsIgnoreCase("mod")) {
            List<String> players = new ArrayList<>();
            for (Player player : plugin.getServer().getOnlinePlayers()) players.add(player.getName());
            return players;
        }
        return List.of();
    }

    @Override
    public boolean canUse(CommandSender sender) {
        // The root command is open to everyone. Handlers that need a permission call allowed
        // themselves, and help, about, status, modules, theme, msg, reply, ignore and report have
        // no permission check at all.
        return true;
    }

    private void executeNormalized(CommandSender sender, String[] args) {
        // An empty argument list, as from a bare /nchat, shows the general help.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender, args);
            return;
        }
        // Locale.ROOT keeps the case folding independent of the server's default locale. Several
        // labels are aliases that reach the same handler.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "about" -> about(sender);
            case "status" -> status(sender);
            case "doctor", "debug" -> doctor(sender, args);
            case "validate" -> validate(sender);
            case "modules" -> modules(sender);
            case "module" -> module(sender, args);
            case "reload" -> reload(sender);
            case "defaults" -> defaults(sender);
            case "editor", "studio" -> editor(sender);
            case "theme" -> theme(sender, args);
            case "broadcast", "announce" -> broadcast(sender, args);
            case "msg", "tell", "w" -> privateMessage(sender, args);
            case "reply", "r" -> reply(sender, args);
            case "ignore" -> ignore(sender, args);
            case "socialspy", "spy" -> socialSpy(sender);
            case "commandspy", "cmdspy" -> commandSpy(sender);
            case "report" -> report(sender, args);
            case "reports" -> reports(sender, args);
            case "warn" -> warn(sender, args);
            case "unwarn" -> unwarn(sender, args);
            case "warnings" -> warningHistory(sender, args);
            case "mute" -> mute(sender, args);
            case "unmute" -> unmute(sender, args);
            case "mutes" -> mutes(sender);
            case "muteinfo" -> muteInfo(sender, args);
            case "mod", "panel" -> moderationPanel(sender, args);
            case "clearchat", "clear" -> clearChat(sender);
            case "lock", "chatlock" -> lock(sender, true);
            case "unlock", "chatunlock" -> lock(sender, false);
            default -> messages.send(sender, "unknown-command");
        }
    }

    // Strips a leading "chat" argument so "/nov chat <sub>" behaves like "/nchat <sub>".
    private String[] normalize(String[] input) {
        if (input.length > 0 && input[0].equalsIgnoreCase("chat")) {
            return Arrays.copyOfRange(input, 1, input.length);
        }
        return input;
    }

    private void help(CommandSender sender, String[] args) {
        // args[0] is always help here, so the topic is the second argument. Any unknown topic
        // falls back to the general help list.
        if (args.length < 2) {
            messages.sendList(sender, "help", Map.of());
            return;
        }
        String topic = args[1].toLowerCase(Locale.ROOT);
        switch (topic) {
            case "player" -> messages.sendList(sender, "help-player", Map.of());
            case "admin" -> messages.sendList(sender, "help-admin", Map.of());
            case "moderation" -> messages.sendList(sender, "help-moderation", Map.of());
            case "reports" -> messages.sendList(sender, "help-reports", Map.of());
            case "filters" -> messages.sendList(sender, "help-filters", Map.of());
            case "storage" -> messages.sendList(sender, "help-storage", Map.of());
            default -> messages.sendList(sender, "help", Map.of());
        }
    }

    private void about(CommandSender sender) {
        ConfigSnapshot snapshot = chat.snapshot();
        // A null snapshot is shown as not loaded. Map.of rejects null values, so every value
        // passed here must be non-null.
        messages.sendList(sender, "about", Map.of(
                "version", plugin.getPluginMeta().getVersion(),
                "theme", snapshot == null ? "not loaded" : snapshot.global().defaultTheme(),
                "storage", reloadHandler.storage().mode()
        ));
    }

    private void status(CommandSender sender) {
        ConfigSnapshot snapshot = chat.snapshot();
        // Map.of has overloads for up to ten pairs and this call uses eight. Channel names appear
        // in the iteration order of the snapshot's channel map.
        messages.sendList(sender, "status", Map.of(
                "online", Integer.toString(plugin.getServer().getOnlinePlayers().size()),
                "theme", snapshot == null ? "not loaded" : snapshot.global().defaultTheme(),
                "channels", snapshot == null ? "not loaded" : String.join(", ", snapshot.channels().keySet()),
                "storage", reloadHandler.storage().mode(),
                "logs", Boolean.toString(reloadHandler.chatLogs().enabled()),
                "filters", snapshot == null ? "not loaded" : Boolean.toString(snapshot.global().feature("filters")),
                "reports", snapshot == null ? "not loaded" : Boolean.toString(snapshot.global().feature("reports")),
                "integrations", integrations()
        ));
    }

    private void modules(CommandSender sender) {
        ConfigSnapshot snapshot = chat.snapshot();
        // Unlike about and status, which substitute placeholder text, this stops with a fixed red
        // line when no snapshot is loaded.
        if (snapshot == null) {
            sender.sendMessage(messages.raw("<red>Config is not loaded.</red>"));
            return;
        }
        messages.sendList(sender, "modules", Map.of("modules", modulesSummary(snapshot)));
    }

    private void module(CommandSender sender, String[] args) {
        // Changing a feature writes config and reloads, so it is gated by the reload permission.
        if (!allowed(sender, "dorvirex.chat.reload")) return;
        // The expected shape is module <feature> global <action>, e.g. module filters global off,
        // and only the global scope is accepted.
        if (args.length < 4 || !args[2].equalsIgnoreCase("global")) {
            messages.sendList(sender, "module-help", Map.of("features", String.join(", ", ConfigManager.FEATURE_IDS)));
            return;
        }
        // The feature is lower-cased before the lookup, so only lower-case entries in FEATURE_IDS
        // can ever match.
        String feature = args[1].toLowerCase(Locale.ROOT);
        if (!ConfigManager.FEATURE_IDS.contains(feature)) {
            messages.send(sender, "module-missing", Map.of("module", feature));
            return;
        }
        ConfigSnapshot snapshot = chat.snapshot();
        boolean enabled;
        String action = args[3].toLowerCase(Locale.ROOT);
        if (action.equals("on") || action.equals("enable") || action.equals("true")) {
            enabled = true;
        } else if (action.equals("off") || action.equals("disable") || action.equals("false")) {
            enabled = false;
        } else if (action.equals("toggle")) {
            // Toggle reads the currently loaded state. With filters on in the snapshot, toggle
            // gives false, and with no snapshot loaded it always gives true.
            enabled = snapshot == null || !snapshot.global().feature(feature);
        } else {
            messages.sendList(sender, "module-help", Map.of("features", String.join(", ", ConfigManager.FEATURE_IDS)));
            return;
        }
        try {
            // The new value is written first and then applied by a full reload. module-updated is
            // sent before the reload, so if the reload throws, the sender sees both that and
            // reload-failed.
            configManager.setFeatureEnabled(feature, enabled);
            messages.send(sender, "module-updated", Map.of("module", feature, "state", enabled ? "on" : "off"));
            reloadHandler.reload(sender);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not update feature " + feature, exception);
            messages.send(sender, "reload-failed");
        }
    }

    private void doctor(CommandSender sender, String[] args) {
        if (!allowed(sender, "dorvirex.chat.doctor")) return;
        Player target;
        // With a name argument the target must be online. Without one, a player inspects themself,
        // and console must name someone.
        if (args.length > 1) {
            target = plugin.getServer().getPlayerExact(args[1]);
            if (target == null) {
                messages.send(sender, "player-not-online", Map.of("player", args[1]));
                return;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            messages.send(sender, "player-only");
            return;
        }
        PlayerSession session = sessions.session(target);
        MuteEntry mute = mutes.mute(target.getUniqueId());
        ConfigSnapshot snapshot = chat.snapshot();
        // Map.ofEntries is needed because this template takes fourteen placeholders, more than
        // Map.of's ten-pair limit. The ignore value is a fixed label, not data read from the
        // session.
        messages.sendList(sender, "doctor", Map.ofEntries(
                Map.entry("player", target.getName()),
                Map.entry("channel", session.channel()),
                Map.entry("theme", themes.activeThemeId(session)),
                Map.entry("group", group(target)),
                Map.entry("world", target.getWorld().getName()),
                Map.entry("ignore", "runtime"),
                Map.entry("spy", Boolean.toString(session.socialSpy())),
                Map.entry("commandspy", Boolean.toString(session.commandSpy())),
                Map.entry("muted", mute == null ? "false" : "true (" + mute.reason() + ")"),
                Map.entry("filters", snapshot == null ? "not loaded" : Boolean.toString(snapshot.global().feature("filters"))),
                Map.entry("storage", reloadHandler.storage().mode()),
                Map.entry("logs", Boolean.toString(reloadHandler.chatLogs().enabled())),
                Map.entry("cache", Integer.toString(session.cacheSize())),
                Map.entry("integrations", integrations())
        ));
    }

    private void reload(CommandSender sender) {
        // Shares the reload permission with module and defaults, and leaves all the work to the
        // reload handler.
        if (!allowed(sender, "dorvirex.chat.reload")) return;
        reloadHandler.reload(sender);
    }

    private void defaults(CommandSender sender) {
        if (!allowed(sender, "dorvirex.chat.reload")) return;
        sender.sendMessage(messages.raw("<yellow>Restoring bundled Dorvirex Chat config. Old files will be backed up.</yellow>"));
        try {
            // Restoring and reloading sit in one try, so a failure in either step is logged and
            // reported as reload-failed.
            configManager.restoreBundledDefaults();
            reloadHandler.reload(sender);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not restore Dorvirex Chat defaults", exception);
            messages.send(sender, "reload-failed");
        }
    }

    private void validate(CommandSender sender) {
        if (!allowed(sender, "dorvirex.chat.doctor")) return;
        try {
            // A fresh snapshot is parsed from the config only to count its parts. Nothing here
            // hands it to chat or the reload handler.
            ConfigSnapshot snapshot = configManager.loadSnapshot();
            sender.sendMessage(messages.raw("<green>OK</green> <gray>Config valid.</gray> <white>"
                    + snapshot.channels().size() + " channels, "
                    + snapshot.formats().size() + " formats, "
                    + snapshot.themes().size() + " themes, "
                    + snapshot.formatConditions().size() + " conditions</white>"));
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Dorvirex Chat validation failed", exception);
            // The exception message is placed inside the FAIL line for the sender, while the full
            // stack trace goes to the log.
            sender.sendMessage(messages.raw("<red>FAIL</red> <gray>" + exception.getMessage() + "</gray>"));
        }
    }

    private void editor(CommandSender sender) {
        if (!allowed(sender, "dorvirex.chat.editor")) return;
        // The permission is checked before the player check, so a console without the permission
        // sees no-permission rather than player-only.
        if (sender instanceof Player player) studio.open(player);
        else messages.send(sender, "player-only");
    }

    private void theme(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        // Both a bare theme and theme list print the available ids.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            messages.send(player, "theme-list", Map.of("themes", String.join(", ", themes.themeIds())));
            return;
        }
        String theme = args[1].toLowerCase(Locale.ROOT);
        // An unknown id reuses the list message instead of sending a separate error.
        if (!themes.hasTheme(theme)) {
            messages.send(player, "theme-list", Map.of("themes", String.join(", ", themes.themeIds())));
            return;
        }
        // The override is set on the live session and then persisted with playerData.save before
        // the confirmation.
        sessions.session(player).setThemeOverride(theme);
        playerData.save(player);
        messages.send(player, "theme-set", Map.of("theme", theme));
    }

    private void broadcast(CommandSender sender, String[] args) {
        if (!allowed(sender, "dorvirex.chat.broadcast")) return;
        if (args.length < 2) {
            messages.send(sender, "broadcast-usage");
            return;
        }
        // The mode argument is optional; without it the message starts at the first argument.
        String mode = broadcastMode(args[1]) ? args[1] : "";
        // Traces: broadcast title Hello world gives mode title, start 2 and message Hello world.
        // broadcast Hello gives an empty mode and start 1. broadcast title alone has length 2, so
        // the check below shows the usage.
        int messageStart = mode.isBlank() ? 1 : 2;
        if (args.length <= messageStart) {
            messages.send(sender, "broadcast-usage");
            return;
        }
        // The mode is passed exactly as typed, not lower-cased, and may be empty. The remaining
        // words are joined with single spaces.
        chat.broadcast(mode, join(args, messageStart));
    }

    private boolean broadcastMode(String input) {
        String mode = input.toLowerCase(Locale.ROOT);
        // Accepts the short aliases action and bar as well as the names offered by suggest.
        return mode.equals("chat")
                || mode.equals("title")
                || mode.equals("actionbar")
                || mode.equals("action")
                || mode.equals("bossbar")
                || mode.equals("bar")
                || mode.equals("all");
    }

    private void privateMessage(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        // Needs the sub-command, a name and at least one word: msg Alex hi has length 3.
        if (args.length < 3) {
            messages.send(sender, "message-usage");
            return;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "player-not-online", Map.of("player", args[1]));
            return;
        }
        // The message text is everything after the target name.
        chat.privateMessage(player, target, join(args, 2));
    }

    private void reply(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        // Missing text, no stored reply partner and a partner who has left all give the same
        // reply-missing message.
        if (args.length < 2) {
            messages.send(sender, "reply-missing");
            return;
        }
        PlayerSession session = sessions.session(player);
        if (session.replyTarget() == null) {
            messages.send(sender, "reply-missing");
            return;
        }
        // The reply partner is stored as a UUID, and getPlayer(UUID) returns null once that player
        // is no longer online.
        Player target = plugin.getServer().getPlayer(session.replyTarget());
        if (target == null) {
            messages.send(sender, "reply-missing");
            return;
        }
        chat.privateMessage(player, target, join(args, 1));
    }

    private void ignore(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        if (args.length < 2) {
            // Reuses the message-usage text when the name is missing.
            messages.send(sender, "message-usage");
            return;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "player-not-online", Map.of("player", args[1]));
            return;
        }
        // toggleIgnore returns true when the UUID was added and false when it was removed. Only
        // online players can be toggled, since the target must resolve by exact name.
        boolean added = sessions.session(player).toggleIgnore(target.getUniqueId());
        playerData.save(player);
        messages.send(sender, added ? "ignore-added" : "ignore-removed", Map.of("player", target.getName()));
    }

    private void socialSpy(CommandSender sender) {
        if (!allowed(sender, "dorvirex.chat.spy")) return;
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        PlayerSession session = sessions.session(player);
        // Flips the flag, persists it, and then reads the new value back to choose spy-on or
        // spy-off.
        session.setSocialSpy(!session.socialSpy());
        playerData.save(player);
        messages.send(sender, session.socialSpy() ? "spy-on" : "spy-off");
    }

    private void commandSpy(CommandSender sender) {
        if (!allowed(sender, "dorvirex.chat.commandspy")) return;
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        PlayerSession session = sessions.session(player);
        session.setCommandSpy(!session.commandSpy());
        // Same flip, save and read-back sequence as socialSpy, applied to the command spy flag.
        playerData.save(player);
        messages.send(sender, session.commandSpy() ? "commandspy-on" : "commandspy-off");
    }

    private void mute(CommandSender sender, String[] args) {
        if (!allowed(sender, "dorvirex.chat.moderation")) return;
        // The shape is mute <name> <duration> [reason...].
        if (args.length < 3) {
            messages.send(sender, "mute-usage");
            return;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        // The duration is parsed before the target matters, and parseDurationMillis signals an
        // unusable value with a negative result.
        long duration = mutes.parseDurationMillis(args[2]);
        if (duration < 0L) {
            messages.send(sender, "mute-usage");
            return;
        }
        String reason = args.length > 3 ? join(args, 3) : "Muted by staff";
        // An offline target is muted under the ID that offlineId finds, and the typed name is
        // stored as the display name.
        MuteEntry entry = target == null
                ? mutes.mute(offlineId(args[1]), args[1], duration, reason)
                : mutes.mute(target, duration, reason);
        // Permanence is taken from the stored entry's expiry, zero or less. Otherwise the messages
        // echo the duration text as typed, e.g. 30m, rather than a reformatted value.
        String length = entry.expiresAtMillis() <= 0L ? "permanent" : args[2];
        messages.send(sender, "mute-success", Map.of("player", entry.playerName(), "time", length, "reason", reason));
        // Only an online target is told. An offline mute is recorded silently.
        if (target != null) {
            messages.send(target, "muted", Map.of("time", length, "reason", reason));
        }
    }

    private void unmute(CommandSender sender, String[] args) {
        if (!allowed(sender, "dorvirex.chat.moderation")) return;
        if (args.length < 2) {
            messages.send(sender, "unmute-usage");
            return;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        // For offline players, the mute service looks up the id by name and falls back to
        // offlineId. The success message is sent whether or not a mute existed.
        UUID targetId = target == null ? mutes.findMutedId(args[1], offlineId(args[1])) : target.getUniqueId();
        mutes.unmute(targetId);
        // For offline targets the confirmation repeats the typed name.
        messages.send(sender, "unmute-success", Map.of("player", target == null ? args[1] : target.getName()));
        if (target != null) {
            messages.send(target, "unmuted");
        }
    }

    private void mutes(CommandSender sender) {
        if (!allowed(sender, "dorvirex.chat.moderation")) return;
        List<MuteEntry> entries = mutes.activeMutes();
        // The header carries the full count, while at most ten lines follow, in the order
        // activeMutes returns them.
        messages.send(sender, "mutes-header", Map.of("count", Integer.toString(entries.size())));
        int limit = Math.min(entries.size(), 10);
        for (int index = 0; index < limit; index++) {
            MuteEntry entry = entries.get(index);
            messages.send(sender, "mutes-line", Map.of(
                    "player", entry.playerName(),
                    "expires", formatExpires(entry),
                    "reason", entry.reason()
            ));
        }
    }

    private void muteInfo(CommandSender sender, String[] args) {
        if (!allowed(sender, "dorvirex.chat.moderation")) return;
        if (args.length < 2) {
            messages.send(sender, "muteinfo-usage");
            return;
        }
        // Looked up by name alone, so an offline player can be checked without resolving a UUID
        // first.
        MuteEntry entry = mutes.muteByName(args[1]);
        if (entry == null) {
            messages.send(sender, "muteinfo-none", Map.of("player", args[1]));
            return;
        }
        messages.sendList(sender, "muteinfo", Map.of(
                "player", entry.playerName(),
                "expires", formatExpires(entry),
                "reason", entry.reason()
        ));
    }

    private void report(CommandSender sender, String[] args) {
        if (!(sender instanceof Player reporter)) {
            messages.send(sender, "player-only");
            return;
        }
        // The reports feature flag is checked before the arguments are validated.
        if (!reports.enabled()) {
            messages.send(sender, "message-blocked", Map.of("reason", "reports disabled"));
            return;
        }
        if (args.length < 3) {
            messages.send(sender, "report-usage");
            return;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "player-not-online", Map.of("player", args[1]));
            return;
        }
        // The reason is every word after the target name. It is handed to the report service on
        // the calling thread, unlike the staff-side report queries.
        reports.report(reporter, target, join(args, 2));
        messages.send(sender, "report-sent", Map.of("player", target.getName()));
    }

    private void reports(CommandSender sender, String[] args) {
        if (!allowed(sender, "dorvirex.chat.reports")) return;
        // clear, close and view each move the storage work to an async task and schedule the reply
        // back on the main thread with runTask. The sender is captured for that second hop.
        if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                int removed = reports.clearClosed();
                plugin.getServer().getScheduler().runTask(plugin, () -> messages.send(sender, "reports-cleared", Map.of("count", Integer.toString(removed))));
            });
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("close")) {
            // parseLong returns -1 for non-numbers, so reports close abc, reports close 0 and
            // reports close -5 all show reports-usage.
            long id = parseLong(args[2]);
            if (id <= 0L) {
                messages.send(sender, "reports-usage");
                return;
            }
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                boolean closed = reports.close(id, sender.getName());
                plugin.getServer().getScheduler().runTask(plugin, () -> messages.send(sender, closed ? "reports-closed" : "reports-not-found", Map.of("id", Long.toString(id))));
            });
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("view")) {
            long id = parseLong(args[2]);
            if (id <= 0L) {
                messages.send(sender, "reports-usage");
                return;
            }
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                ReportEntry entry = reports.report(id);
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (entry == null) {
                        messages.send(sender, "reports-not-found", Map.of("id", Long.toString(id)));
                        return;
                    }
                    messages.sendList(sender, "reports-view", Map.of(
                            "id", Long.toString(entry.id()),
                            "status", entry.status(),
                            "reporter", entry.reporterName(),
                            "player", entry.targetName(),
                            "reason", entry.reason(),
                            "closed_by", entry.closedBy().isBlank() ? "-" : entry.closedBy()
                    ));
                });
            });
            return;
        }
        // Anything else falls through to listing the ten most recent reports. That includes
        // reports view or reports close with no id, and unknown words.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<ReportEntry> entries = reports.recent(10);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                messages.send(sender, "reports-header", Map.of("count", Integer.toString(entries.size())));
                for (int index = 0; index < entries.size(); index++) {
                    ReportEntry entry = entries.get(index);
                    messages.send(sender, "reports-line", Map.of(
                            "id", Long.toString(entry.id()),
                            "status", entry.status(),
                            "reporter", entry.reporterName(),
                            "player", entry.targetName(),
                            "reason", entry.reason()
                    ));
                }
            });
        });
    }

    private void warn(CommandSender sender, String[] args) {
        // The checks run in order: permission, player-only, feature flag, then argument count.
        if (!allowed(sender, "dorvirex.chat.warnings")) return;
        if (!(sender instanceof Player moderator)) {
            messages.send(sender, "player-only");
            return;
        }
        if (!warnings.enabled()) {
            messages.send(sender, "message-blocked", Map.of("reason", "warnings disabled"));
            return;
        }
        if (args.length < 3) {
            messages.send(sender, "warn-usage");
            return;
        }
        String reason = join(args, 2);
        Player target = plugin.getServer().getPlayerExact(args[1]);
        // A warning for someone who is offline is stored under the ID that offlineId finds for the
        // typed name.
        UUID targetId = target == null ? offlineId(args[1]) : target.getUniqueId();
        String targetName = target == null ? args[1] : target.getName();
        // The warning is stored on the calling thread, unlike unwarn and the warning history,
        // which run async.
        warnings.warn(moderator, targetId, targetName, reason);
        messages.send(sender, "warn-sent", Map.of("player", targetName, "reason", reason));
    }

    private void unwarn(CommandSender sender, String[] args) {
        if (!allowed(sender, "dorvirex.chat.warnings")) return;
        if (args.length < 2) {
            messages.send(sender, "unwarn-usage");
            return;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        // The target is resolved on the main thread before going async. The displayed name is read
        // from it or from the typed argument inside the runTask callback.
        UUID targetId = target == null ? offlineId(args[1]) : target.getUniqueId();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // removeLast returns how many warnings it removed, and any positive count counts as
            // success.
            int removed = warnings.removeLast(targetId);
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    messages.send(sender, removed > 0 ? "unwarn-success" : "unwarn-empty", Map.of("player", target == null ? args[1] : target.getName())));
        });
    }

    private void warningHistory(CommandSender sender, String[] args) {
        if (!allowed(sender, "dorvirex.chat.warnings")) return;
        if (args.length < 2) {
            messages.send(sender, "warnings-usage");
            return;
        }
        Player target = plugin.getServer().getPlayerExact(args[1]);
        UUID targetId = target == null ? offlineId(args[1]) : target.getUniqueId();
        String targetName = target == null ? args[1] : target.getName();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<WarningEntry> entries = warnings.history(targetId);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                messages.send(sender, "warnings-header", Map.of("player", targetName, "count", Integer.toString(entries.size())));
                // Only the five most recent warnings are listed.
                int start = Math.max(0, entries.size() - 5);
                // With eight entries, start is 3 and indices 3 to 7 are printed. With three
                // entries, start is 0 and all are printed.
                for (int index = start; index < entries.size(); index++) {
                    WarningEntry entry = entries.get(index);
                    messages.send(sender, "warnings-line", Map.of(
                            "moderator", entry.moderatorName(),
                            "reason", entry.reason()
                    ));
                }
            });
        });
    }

    private void moderationPanel(CommandSender sender, String[] args) {
        if (!allowed(sender, "dorvirex.chat.moderation")) return;
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "mod-usage");
            return;
        }
        // The panel opens only for online targets.
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            messages.send(sender, "player-not-online", Map.of("player", args[1]));
            return;
        }
        moderationPanel.open(player, target);
    }

    private void clearChat(CommandSender sender) {
        if (!allowed(sender, "dorvirex.chat.moderation")) return;
        // Every online player, including the staff member who ran it, receives 120 empty lines and
        // then chat-cleared. A console sender gets no confirmation.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Push old messages out of the visible chat history with blank lines.
            for (int index = 0; index < 120; index++) player.sendMessage(Component.empty());
            messages.send(player, "chat-cleared");
        }
    }

    private void lock(CommandSender sender, boolean locked) {
        if (!allowed(sender, "dorvirex.chat.moderation")) return;
        // Only the lock flag in control changes here. The announcement is built once and sent
        // through the server as an audience.
        control.setLocked(locked);
        plugin.getServer().sendMessage(messages.component(locked ? "chat-locked" : "chat-unlocked", Map.of()));
    }

    private boolean allowed(CommandSender sender, String permission) {
        // "dorvirex.chat.admin" satisfies every check made here. The message names the specific
        // permission that was missing.
        if (!sender.hasPermission(permission) && !sender.hasPermission("dorvirex.chat.admin")) {
            messages.send(sender, "no-permission", Map.of("permission", permission));
            return false;
        }
        return true;
    }

    private String integrations() {
        List<IntegrationState> states = integrations.states();
        // Entries are joined with a dark-gray pipe, e.g. two states give A <green>ON</green> | B
        // <red>OFF</red>. The capacity is only a sizing hint.
        StringBuilder builder = new StringBuilder(states.size() * 20);
        for (int index = 0; index < states.size(); index++) {
            if (index > 0) {
                builder.append(" <dark_gray>|</dark_gray> ");
            }
            IntegrationState state = states.get(index);
            builder.append(state.name()).append(' ').append(state.enabled() ? "<green>ON</green>" : "<red>OFF</red>");
        }
        return builder.toString();
    }

    private String modulesSummary(ConfigSnapshot snapshot) {
        // Same format as integrations(), walked in FEATURE_IDS order and read from the given
        // snapshot.
        StringBuilder builder = new StringBuilder(ConfigManager.FEATURE_IDS.size() * 28);
        for (int index = 0; index < ConfigManager.FEATURE_IDS.size(); index++) {
            if (index > 0) builder.append(" <dark_gray>|</dark_gray> ");
            String feature = ConfigManager.FEATURE_IDS.get(index);
            builder.append(feature).append(' ').append(snapshot.global().feature(feature) ? "<green>ON</green>" : "<red>OFF</red>");
        }
        return builder.toString();
    }

    private String group(Player player) {
        // The first match wins, so a player holding both the staff and vip permissions is reported
        // as staff.
        if (player.hasPermission("dorvirex.group.owner")) return "owner";
        if (player.hasPermission("dorvirex.group.admin")) return "admin";
        if (player.hasPermission("dorvirex.group.staff")) return "staff";
        if (player.hasPermission("dorvirex.group.vip")) return "vip";
        return "default";
    }

    /**
     * Joins from start with single spaces, e.g. [msg, Alex, hi, there] from 2 gives hi there. When
     * start is at or past the end, the result is empty.
     */
    private String join(String[] args, int start) {
        StringBuilder builder = new StringBuilder(args.length * 12);
        for (int index = start; index < args.length; index++) {
            if (index > start) builder.append(' ');
            builder.append(args[index]);
        }
        return builder.toString();
    }

    // The ID the server has cached for a player who joined before, so it is the one they join
    // with again; else the name-based UUID scheme the server uses for offline-mode players.
    private UUID offlineId(String name) {
        // A cached player keeps the UUID already used for them, whatever case the name was typed
        // in.
        OfflinePlayer known = plugin.getServer().getOfflinePlayerIfCached(name);
        if (known != null) return known.getUniqueId();
        // For a name never seen the case matters. "Steve" and "steve" give different UUIDs, so
        // warnings and mutes made for such a player depend on the exact name typed.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A value too large for a long also throws NumberFormatException and becomes -1. Callers treat
     * any value of zero or less as invalid.
     */
    private long parseLong(String input) {
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException exception) {
            return -1L;
        }
    }

    private String formatExpires(MuteEntry entry) {
        if (entry.expiresAtMillis() <= 0L) return "permanent";
        // An expiry that has already passed is clamped to zero and shows as 0m. Units truncate: 90
        // minutes left gives 1h, 50 hours gives 2d and 59.9 minutes gives 59m.
        long remaining = Math.max(0L, entry.expiresAtMillis() - System.currentTimeMillis());
        long minutes = remaining / 60000L;
        if (minutes < 60L) return minutes + "m";
        long hours = minutes / 60L;
        if (hours < 24L) return hours + "h";
        return hours / 24L + "d";
    }

    // Standalone command that forwards to the root command with a fixed sub-command prepended.
    private final class AliasCommand implements BasicCommand {
        /**
         * The sub-command name prepended to every call, such as msg or reply.
         */
        private final String subCommand;

        private AliasCommand(final String subCommand) {
            this.subCommand = subCommand;
        }

        @Override
        public void execute(CommandSourceStack source, String[] args) {
            // /tell Alex hi passes [Alex, hi] here, which becomes [msg, Alex, hi]. A prepended
            // alias name is never chat, so normalize leaves it alone.
            String[] merged = new String[args.length + 1];
            merged[0] = subCommand;
            System.arraycopy(args, 0, merged, 1, args.length);
            CommandService.this.execute(source, merged);
        }

        @Override
        public Collection<String> suggest(CommandSourceStack source, String[] args) {
            // [Alex] becomes [msg, Alex], which lands in the player-name branch of suggest. An
            // empty args array yields the top-level sub-command list instead.
            String[] merged = new String[args.length + 1];
            merged[0] = subCommand;
            System.arraycopy(args, 0, merged, 1, args.length);
            return CommandService.this.suggest(source, merged);
        }

        @Override
        public boolean canUse(CommandSender sender) {
            // Open to everyone, like the root command. Any permission checks happen in the handler
            // the prepended sub-command reaches.
            return true;
        }
    }
}
