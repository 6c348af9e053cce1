/*
 * Routes player chat, private messages and staff broadcasts through the plugin's checks and out to
 * online players. handleChat copies the current config snapshot and then runs its checks in order:
 * chat lock, mute, channel feature flag, channel permission, text preparation, the filter service
 * and the rule service. It then logs the message and renders it separately for each receiver, so
 * each one can get their own mention highlight. applySnapshot swaps the config. Boss bars shown by
 * broadcasts and the tasks that hide them are tracked in two lists, and disable empties both.
 */
package dev.dorvirex.chat.chat;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.config.BroadcastConfig;
import dev.dorvirex.chat.config.ChannelDefinition;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.config.TextStyleConfig;
import dev.dorvirex.chat.player.PlayerSession;
import dev.dorvirex.chat.player.PlayerSessionManager;
import dev.dorvirex.chat.render.ChatFormatter;
import dev.dorvirex.chat.render.MessageService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class ChatService implements PluginService {
    private final DorvirexChatPlugin plugin;
    private final PlayerSessionManager sessions;
    private final ChannelService channels;
    private final ChatRuleService rules;
    private final ChatFormatter formatter;
    private final MessageService messages;
    private final MuteService mutes;
    private final ChatControlService control;
    private final FilterService filters;
    private final ChatLogService logs;
    /**
     * Boss bars shown by broadcasts that are still up; each one leaves this list when its hide
     * task runs or when disable clears it.
     */
    private final List<BossBar> activeBossBars = new ArrayList<>();
    /**
     * Pending boss bar hide tasks, kept here so disable can cancel them before their delay ends.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();
    /**
     * Null until the first applySnapshot; volatile so a swap is seen by any thread. handleChat,
     * privateMessage and broadcast each copy it to a local once, so one call works from a single
     * config.
     */
    private volatile ConfigSnapshot snapshot;

    public ChatService(
        DorvirexChatPlugin plugin,
        PlayerSessionManager sessions,
        ChannelService channels,
        ChatRuleService rules,
        ChatFormatter formatter,
        MessageService messages,
        MuteService mutes,
        ChatControlService control,
        FilterService filters,
        ChatLogService logs
    ) {
        this.plugin = plugin;
        this.sessions = sessions;
        this.channels = channels;
        this.rules = rules;
        this.formatter = formatter;
        this.messages = messages;
        this.mutes = mutes;
        this.control = control;
        this.filters = filters;
        this.logs = logs;
    }

    public void applySnapshot(ConfigSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public ConfigSnapshot snapshot() {
        return snapshot;
    }

    @Override
    public void disable() {
        for (int index = 0; index < tasks.size(); index++) {
            tasks.get(index).cancel();
        }
        tasks.clear();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            for (int index = 0; index < activeBossBars.size(); index++) {
                player.hideBossBar(activeBossBars.get(index));
            }
        }
        activeBossBars.clear();
    }

    /**
     * Each failed check sends the sender one notice, either message-blocked or no-permission, and
     * stops, so later checks and the log never see the message. The dorvirex.chat.bypass
     * permission skips only the lock and mute checks here.
     */
    public void handleChat(Player sender, String rawMessage) {
        ConfigSnapshot current = snapshot;
        // With no snapshot applied yet, the message is dropped silently.
        if (current == null) {
            return;
        }

        PlayerSession session = sessions.session(sender);
        if (control.locked() && !sender.hasPermission("dorvirex.chat.bypass")) {
            messages.send(sender, "message-blocked", Map.of("reason", "chat locked"));
            return;
        }

        MuteEntry mute = mutes.mute(sender.getUniqueId());
        if (mute != null && !sender.hasPermission("dorvirex.chat.bypass")) {
            // A mute with a blank reason is reported to the player as "muted".
            messages.send(sender, "message-blocked", Map.of("reason", mute.reason().isBlank() ? "muted" : mute.reason()));
            return;
        }

        // Resolution sees the text before any prefix is stripped, so the prefix is only removed
        // once the channel is known.
        ChannelDefinition channel = channels.resolve(current, rawMessage, session.channel());
        // The channel id is mapped to a feature flag name, e.g. local becomes local-chat and a
        // custom id trade becomes trade-chat.
        if (!current.global().feature(channelFeature(channel.id()))) {
            messages.send(sender, "message-blocked", Map.of("reason", "channel disabled"));
            return;
        }
        if (!allowedChannel(sender, channel)) {
            messages.send(sender, "no-permission", Map.of("permission", channel.permission()));
            return;
        }

        // The text is trimmed, cut to the maximum length and escaped for the sender's text mode
        // before filtering, so the filters, the rules and the log all see the same prepared text.
        String message = prepareMessage(sender, channels.stripPrefix(current, channel, rawMessage), current.global().textStyle(), false);
        // A message that is empty after preparation ends here, and no notice is sent.
        if (message.isBlank()) {
            return;
        }

        ChatDecision filterDecision = filters.check(current, sender, message);
        if (!filterDecision.allowed()) {
            messages.send(sender, "message-blocked", Map.of("reason", filterDecision.reason()));
            return;
        }

        ChatDecision decision = rules.check(sender, session, current.global(), channel.id(), message);
        if (!decision.allowed()) {
            messages.send(sender, "message-blocked", Map.of("reason", decision.reason()));
            return;
        }

        // Logging happens only after every check has passed, and once per message however many
        // players receive it.
        logs.log(sender.getUniqueId(), sender.getName(), channel.id(), message);

        // Holds the first rendering that was sent. Spies get that copy, so it carries the first
        // receiver's mention highlight if that receiver was mentioned. If nobody receives the
        // message, spies get nothing.
        Component spyRendered = null;
        for (Player target : plugin.getServer().getOnlinePlayers()) {
            if (!canReceive(sender, target, channel)) {
                continue;
            }

            // The message is formatted per receiver because the highlight depends on the
            // receiver's name.
            String displayMessage = displayMessageFor(target, message, current);
            Component rendered = formatter.format(current, channel, sender, session, displayMessage);
            target.sendMessage(rendered);
            if (spyRendered == null) {
                spyRendered = rendered;
            }
            // The sound check uses the undecorated message, not the highlighted one.
            mentionSound(sender, target, message, current);
        }

        if (spyRendered != null) {
            spy(sender, channel, spyRendered);
        }
    }

    /**
     * With no snapshot applied, every feature gate here counts as on: the message goes through,
     * the ignore list is honoured and spies are told.
     */
    public void privateMessage(Player sender, Player target, String message) {
        ConfigSnapshot current = snapshot;
        if (current != null && !current.global().feature("private-messages")) {
            messages.send(sender, "message-blocked", Map.of("reason", "private messages disabled"));
            return;
        }

        MuteEntry mute = mutes.mute(sender.getUniqueId());
        if (mute != null && !sender.hasPermission("dorvirex.chat.bypass")) {
            messages.send(sender, "message-blocked", Map.of("reason", mute.reason().isBlank() ? "muted" : mute.reason()));
            return;
        }

        PlayerSession senderSession = sessions.session(sender);
        PlayerSession targetSession = sessions.session(target);
        // If the target ignores the sender, the message is dropped without telling the sender, and
        // neither reply target is set.
        if ((current == null || current.global().feature("ignore-system")) && targetSession.ignored(sender.getUniqueId())) {
            return;
        }

        // Each side gets the other as reply target, so either player can answer the latest
        // conversation.
        senderSession.setReplyTarget(target.getUniqueId());
        targetSession.setReplyTarget(sender.getUniqueId());

        // The body is escaped so that any < or backslash typed by the player shows as text and is
        // not read as a tag.
        Component outgoing = messages.raw("<#7dd3fc>Ты -> " + target.getName() + " <dark_gray>|</dark_gray> <#e2e8f0>" + escape(message));
        Component incoming = messages.raw("<#a78bfa>" + sender.getName() + " -> Ты <dark_gray>|</dark_gray> <#e2e8f0>" + escape(message));
        sender.sendMessage(outgoing);
        target.sendMessage(incoming);

        // Spies are every other online player with social spy on in their session; the two parties
        // are skipped even if they have spy on.
        for (Player spy : plugin.getServer().getOnlinePlayers()) {
            if ((current != null && !current.global().feature("social-spy"))
                || spy.equals(sender)
                || spy.equals(target)
                || !sessions.session(spy).socialSpy()) {
                continue;
            }
            spy.sendMessage(messages.raw("<dark_gray>[SPY]</dark_gray> <gray>" + sender.getName() + " -> " + target.getName() + ":</gray> <white>" + escape(message)));
        }
    }

    /**
     * A blank mode falls back to the configured default. A requested mode is lowercased, so TITLE
     * works like title. all sends every form, and any unknown mode goes to chat.
     */
    public void broadcast(String requestedMode, String rawMessage) {
        ConfigSnapshot current = snapshot;
        if (current == null) {
            return;
        }
        if (!current.global().feature("broadcast")) {
            return;
        }

        // Broadcast text uses the admin text mode with no sender, so no player permission affects
        // how it is escaped.
        String message = prepareMessage(null, rawMessage, current.global().textStyle(), true);
        if (message.isBlank()) {
            return;
        }

        BroadcastConfig config = current.global().broadcast();
        String mode = requestedMode.isBlank() ? config.defaultMode() : requestedMode.toLowerCase(Locale.ROOT);
        if (mode.equals("all")) {
            broadcastChat(config, message);
            broadcastTitle(config, message);
            broadcastActionBar(config, message);
            broadcastBossBar(config, message);
            return;
        }

        switch (mode) {
            case "title" -> broadcastTitle(config, message);
            case "actionbar", "action" -> broadcastActionBar(config, message);
            case "bossbar", "bar" -> broadcastBossBar(config, message);
            default -> broadcastChat(config, message);
        }
    }

    private void broadcastChat(BroadcastConfig config, String message) {
        // The prepared message goes into the configured template at each {message}; the template's
        // own tags are kept.
        plugin.getServer().sendMessage(messages.raw(config.chatFormat().replace("{message}", message)));
    }

    private void broadcastTitle(BroadcastConfig config, String message) {
        Title title = Title.title(
            messages.raw(config.title().replace("{message}", message)),
            messages.raw(config.subtitle().replace("{message}", message)),
            Title.Times.times(
                Duration.ofMillis(config.fadeInTicks() * 50L),
                Duration.ofMillis(config.stayTicks() * 50L),
                Duration.ofMillis(config.fadeOutTicks() * 50L)
            )
        );
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.showTitle(title);
        }
    }

    private void broadcastActionBar(BroadcastConfig config, String message) {
        Component component = messages.raw(config.actionbar().replace("{message}", message));
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.sendActionBar(component);
        }
    }

    private void broadcastBossBar(BroadcastConfig config, String message) {
        // Each call makes a new bar, so several broadcasts in a row can show several bars at once.
        BossBar bossBar = BossBar.bossBar(
            messages.raw(config.bossbar().replace("{message}", message)),
            config.bossbarProgress(),
            bossBarColor(config.bossbarColor()),
            bossBarOverlay(config.bossbarOverlay())
        );
        activeBossBars.add(bossBar);
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.showBossBar(bossBar);
        }
        // Players who join after the bar was shown never get it, but hiding it from them on expiry
        // is harmless.
        // The hide task drops itself from the task list once it has run.
        BukkitTask[] task = new BukkitTask[1];
        task[0] = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                player.hideBossBar(bossBar);
            }
            activeBossBars.remove(bossBar);
            tasks.remove(task[0]);
        }, config.durationTicks());
        tasks.add(task[0]);
    }

    private boolean allowedChannel(Player sender, ChannelDefinition channel) {
        // A channel with a blank permission is open to everyone.
        return channel.permission().isBlank() || sender.hasPermission(channel.permission());
    }

    private boolean canReceive(Player sender, Player target, ChannelDefinition channel) {
        PlayerSession targetSession = sessions.session(target);
        ConfigSnapshot current = snapshot;
        // The ignore list applies when the ignore-system feature is on or when no snapshot is
        // applied.
        if ((current == null || current.global().feature("ignore-system"))
            && targetSession.ignored(sender.getUniqueId())) {
            return false;
        }
        // Receivers need the channel permission too, not only the sender.
        if (!channel.permission().isBlank() && !target.hasPermission(channel.permission())) {
            return false;
        }
        if (channel.sameWorld() && sender.getWorld() != target.getWorld()) {
            return false;
        }
        // A negative radius means no distance limit. Zero or more limits delivery to that many
        // blocks in the same world, compared as squares to avoid a square root; e.g. radius 100
        // allows a squared distance up to 10000. The world check comes first because Bukkit's
        // distanceSquared throws for locations in different worlds.
        if (channel.radius() >= 0) {
            return sender.getWorld() == target.getWorld() && sender.getLocation().distanceSquared(target.getLocation()) <= (double) channel.radius() * channel.radius();
        }
        return true;
    }

    private void spy(Player sender, ChannelDefinition channel, Component rendered) {
        ConfigSnapshot current = snapshot;
        // Messages in the channel with id global are never copied to spies, and a disabled
        // social-spy feature stops all copies.
        if (channel.id().equals("global") || (current != null && !current.global().feature("social-spy"))) {
            return;
        }
        for (Player target : plugin.getServer().getOnlinePlayers()) {
            if (target.equals(sender) || !sessions.session(target).socialSpy()) {
                continue;
            }
            target.sendMessage(Component.text("[SPY] ").append(rendered));
        }
    }

    private void mentionSound(Player sender, Player target, String message, ConfigSnapshot current) {
        // A sound needs both the mentions feature and the mention-sound setting, and a player
        // never gets one for their own message.
        if (!current.global().feature("mentions") || !current.global().mentionSound() || target.equals(sender)) {
            return;
        }
        if (mentions(target, message)) {
            target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7F, 1.6F);
        }
    }

    private String displayMessageFor(Player target, String message, ConfigSnapshot current) {
        if (current.global().feature("mentions") && mentions(target, message)) {
            return highlightMention(target.getName(), message);
        }
        return message;
    }

    private boolean mentions(Player target, String message) {
        // This is a case-insensitive substring test, so the name Alex also counts as mentioned in
        // "alexander".
        return message.toLowerCase(Locale.ROOT).contains(target.getName().toLowerCase(Locale.ROOT));
    }

    /**
     * The name is found in a lowercased copy of the text, and the original-case slice at each hit
     * is wrapped in gradient and bold tags. For example, the name Alex in "hi ALEX" gives "hi
     * <gradient:#7dd3fc:#a78bfa><bold>ALEX</bold></gradient>".
     */
    private String highlightMention(String playerName, String escapedMessage) {
        String lowerMessage = escapedMessage.toLowerCase(Locale.ROOT);
        String lowerName = playerName.toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder(escapedMessage.length() + 48);
        int cursor = 0;
        while (cursor < escapedMessage.length()) {
            int index = lowerMessage.indexOf(lowerName, cursor);
            if (index < 0) {
                builder.append(escapedMessage, cursor, escapedMessage.length());
                break;
            }
            builder.append(escapedMessage, cursor, index);
            builder.append("<gradient:#7dd3fc:#a78bfa><bold>");
            builder.append(escapedMessage, index, index + playerName.length());
            builder.append("</bold></gradient>");
            // The cursor moves past each hit, so overlapping hits are not wrapped twice and the
            // loop moves forward.
            cursor = index + playerName.length();
        }
        return builder.toString();
    }

    private String escape(String input) {
        // Backslashes are doubled first so the backslash added before each < is not doubled again,
        // e.g. "\<" becomes "\\\<".
        return input.replace("\\", "\\\\").replace("<", "\\<");
    }

    private String channelFeature(String channel) {
        return switch (channel) {
            case "global" -> "global-chat";
            case "local" -> "local-chat";
            case "staff" -> "staff-chat";
            case "admin" -> "admin-chat";
            case "world" -> "world-chat";
            default -> channel + "-chat";
        };
    }

    private String prepareMessage(Player sender, String raw, TextStyleConfig config, boolean adminText) {
        // Trimming comes before the length cut, e.g. with max length 5 "  hello world" becomes
        // "hello world" and then "hello". minimessage or mini passes tags through, legacy escapes
        // only tags so & codes stay, and any other mode escapes both.
        String message = config.trimSpaces() ? raw.strip() : raw;
        if (message.length() > config.maxLength()) {
            message = message.substring(0, config.maxLength());
        }
        String mode = adminText ? config.adminMode() : playerMode(sender, config);
        return switch (mode) {
            case "minimessage", "mini" -> message;
            case "legacy" -> escape(message);
            default -> escapeLegacy(message);
        };
    }

    private String playerMode(Player sender, TextStyleConfig config) {
        // The MiniMessage permission wins over the legacy one; with no matching permission or a
        // null sender, the configured player mode applies.
        if (sender != null && sender.hasPermission(config.minimessagePermission())) {
            return "minimessage";
        }
        if (sender != null && sender.hasPermission(config.legacyPermission())) {
            return "legacy";
        }
        return config.playerMode();
    }

    private String escapeLegacy(String input) {
        return escape(input).replace("&", "\\&");
    }

    private BossBar.Color bossBarColor(String raw) {
        // Enum names are matched in upper case, e.g. "pink" gives PINK; any unknown name falls
        // back to BLUE.
        try {
            return BossBar.Color.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return BossBar.Color.BLUE;
        }
    }

    private BossBar.Overlay bossBarOverlay(String raw) {
        // "SOLID" is accepted as an alias for the PROGRESS overlay
        String normalized = raw.equalsIgnoreCase("SOLID") ? "PROGRESS" : raw.toUpperCase(Locale.ROOT);
        try {
            // Any unknown overlay name falls back to PROGRESS.
            return BossBar.Overlay.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return BossBar.Overlay.PROGRESS;
        }
    }
}
