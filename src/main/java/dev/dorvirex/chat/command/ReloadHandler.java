/*
 * Reloads the plugin's runtime settings on request. reload gets a fresh ConfigSnapshot from
 * ConfigManager and passes it to apply, which hands it to each service held here in a fixed order.
 * Progress, success and failure are reported to the sender through message keys, and failures are
 * also logged. The handler keeps no state beyond the services it is given.
 */
package dev.dorvirex.chat.command;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.chat.ChatLogService;
import dev.dorvirex.chat.chat.ChatService;
import dev.dorvirex.chat.chat.CommandSpyService;
import dev.dorvirex.chat.config.ConfigManager;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.integration.IntegrationRegistry;
import dev.dorvirex.chat.layout.ThemeEngine;
import dev.dorvirex.chat.moderation.ModerationPanelService;
import dev.dorvirex.chat.moderation.ReportService;
import dev.dorvirex.chat.moderation.WarningService;
import dev.dorvirex.chat.render.MessageService;
import dev.dorvirex.chat.storage.StorageService;
import dev.dorvirex.chat.task.AnnouncementService;

import java.util.logging.Level;

import org.bukkit.command.CommandSender;

public final class ReloadHandler {
    private final DorvirexChatPlugin plugin;
    private final ConfigManager configManager;
    private final MessageService messages;
    private final IntegrationRegistry integrations;
    private final ThemeEngine themes;
    private final ChatService chat;
    private final AnnouncementService announcements;
    private final CommandSpyService commandSpy;
    private final StorageService storage;
    private final ChatLogService chatLogs;
    private final ReportService reports;
    private final WarningService warnings;
    private final ModerationPanelService moderationPanel;

    public ReloadHandler(
            DorvirexChatPlugin plugin,
            ConfigManager configManager,
            MessageService messages,
            IntegrationRegistry integrations,
            ThemeEngine themes,
            ChatService chat,
            AnnouncementService announcements,
            CommandSpyService commandSpy,
            StorageService storage,
            ChatLogService chatLogs,
            ReportService reports,
            WarningService warnings,
            ModerationPanelService moderationPanel
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.integrations = integrations;
        this.themes = themes;
        this.chat = chat;
        this.announcements = announcements;
        this.commandSpy = commandSpy;
        this.storage = storage;
        this.chatLogs = chatLogs;
        this.reports = reports;
        this.warnings = warnings;
        this.moderationPanel = moderationPanel;
    }

    /**
     * Only RuntimeException is caught, which includes ConfigException; the sender gets a started
     * message and then either complete or failed.
     */
    public void reload(CommandSender sender) {
        messages.send(sender, "reload-started");
        try {
            // The snapshot is fully loaded before anything is applied, so a load failure leaves
            // every service on its previous settings.
            ConfigSnapshot snapshot = configManager.loadSnapshot();
            apply(snapshot);
            messages.send(sender, "reload-complete");
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.WARNING, "Could not reload Dorvirex Chat", exception);
            messages.send(sender, "reload-failed");
        }
    }

    /**
     * Applies messages first, then refreshes integrations, then the remaining services in turn.
     * Nothing is caught here, so if one step throws, services earlier in the list keep the new
     * snapshot and later ones keep the previous one; through reload that exception becomes
     * reload-failed.
     */
    public void apply(ConfigSnapshot snapshot) {
        messages.update(snapshot.messages());
        integrations.refresh();
        themes.applySnapshot(snapshot);
        chat.applySnapshot(snapshot);
        announcements.applySnapshot(snapshot);
        commandSpy.applySnapshot(snapshot);
        storage.applySnapshot(snapshot);
        chatLogs.applySnapshot(snapshot);
        reports.applySnapshot(snapshot);
        warnings.applySnapshot(snapshot);
        moderationPanel.applySnapshot(snapshot);
    }

    /**
     * Accessors return the same instances given to the constructor.
     */
    public StorageService storage() {
        return storage;
    }

    public ChatLogService chatLogs() {
        return chatLogs;
    }
}
