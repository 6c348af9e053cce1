/*
 * Builds every service by hand in onEnable, hands shared instances such as the session manager,
 * message service, theme engine and storage to each service that needs them, then enables the
 * listed services in order. After all are enabled it loads the config snapshot and pushes it
 * through ReloadHandler, so services run briefly with no snapshot and must cope with that.
 * onDisable walks the same list backwards. Objects outside the services list get no enable or
 * disable call from here.
 */
package dev.dorvirex.chat;

import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.cache.ComponentCache;
import dev.dorvirex.chat.chat.ChannelService;
import dev.dorvirex.chat.chat.ChatControlService;
import dev.dorvirex.chat.chat.ChatListener;
import dev.dorvirex.chat.chat.ChatLogService;
import dev.dorvirex.chat.chat.ChatRuleService;
import dev.dorvirex.chat.chat.ChatService;
import dev.dorvirex.chat.chat.CommandSpyService;
import dev.dorvirex.chat.chat.FilterService;
import dev.dorvirex.chat.chat.MuteService;
import dev.dorvirex.chat.command.CommandService;
import dev.dorvirex.chat.command.ReloadHandler;
import dev.dorvirex.chat.config.ConfigException;
import dev.dorvirex.chat.config.ConfigManager;
import dev.dorvirex.chat.editor.ChatStudioService;
import dev.dorvirex.chat.integration.IntegrationRegistry;
import dev.dorvirex.chat.layout.ConditionEngine;
import dev.dorvirex.chat.layout.ThemeEngine;
import dev.dorvirex.chat.moderation.ModerationPanelService;
import dev.dorvirex.chat.moderation.ReportService;
import dev.dorvirex.chat.moderation.WarningService;
import dev.dorvirex.chat.placeholder.PlaceholderEngine;
import dev.dorvirex.chat.player.PlayerDataService;
import dev.dorvirex.chat.player.PlayerSessionManager;
import dev.dorvirex.chat.render.ChatFormatter;
import dev.dorvirex.chat.render.MessageService;
import dev.dorvirex.chat.storage.StorageService;
import dev.dorvirex.chat.task.AnnouncementService;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates the services, joins them to the server and pushes the first config snapshot.
 */
public final class DorvirexChatPlugin extends JavaPlugin {
    /**
     * Empty until onEnable assigns it, so an onDisable that runs without a finished enable loops
     * over nothing.
     */
    private List<PluginService> services = List.of();

    @Override
    public void onEnable() {
        ConfigManager configManager = new ConfigManager(this);
        // Runs before any service is built; the snapshot itself is only read at the end of
        // onEnable, after every service is enabled.
        configManager.installDefaults();
        ComponentCache cache = new ComponentCache();
        MessageService messages = new MessageService(cache);
        ThemeEngine themes = new ThemeEngine();
        IntegrationRegistry integrations = new IntegrationRegistry(this);
        ChatFormatter formatter = new ChatFormatter(cache, new PlaceholderEngine(themes, integrations), new ConditionEngine());
        // This one instance reaches playerData, chat, commandSpy, studio and commands, so all of
        // them read and write the same per-player sessions.
        PlayerSessionManager sessions = new PlayerSessionManager();
        PlayerDataService playerData = new PlayerDataService(this, sessions);
        ChatControlService control = new ChatControlService();
        StorageService storage = new StorageService(this);
        ChatLogService chatLogs = new ChatLogService(this, storage);
        MuteService mutes = new MuteService(this);
        // ChannelService, ChatRuleService and FilterService are created inline here, so
        // ChatService is the only object in this file that holds them.
        ChatService chat = new ChatService(this, sessions, new ChannelService(), new ChatRuleService(), formatter, messages, mutes, control, new FilterService(), chatLogs);
        CommandSpyService commandSpy = new CommandSpyService(this, sessions, messages);
        ChatStudioService studio = new ChatStudioService(this, sessions, themes, messages);
        ReportService reports = new ReportService(this, messages, storage);
        WarningService warnings = new WarningService(this, messages, storage);
        ModerationPanelService moderationPanel = new ModerationPanelService(this, messages, mutes, control);
        AnnouncementService announcements = new AnnouncementService(this, chat);
        ReloadHandler reloadHandler = new ReloadHandler(this, configManager, messages, integrations, themes, chat, announcements, commandSpy, storage, chatLogs, reports, warnings, moderationPanel);
        CommandService commands = new CommandService(this, configManager, messages, sessions, themes, integrations, chat, studio, mutes, control, playerData, reports, warnings, moderationPanel, reloadHandler);
        // List order is enable order and reverse disable order: ChatListener is enabled last, once
        // chat and the other services are up, and disabled first, so no chat event arrives while
        // those services are shutting down.
        services = List.of(integrations, playerData, storage, mutes, chat, commandSpy, studio, reports, warnings, moderationPanel, announcements, commands,
                new ChatListener(this, chat, messages));
        // Listeners are live from here, before a snapshot exists; ChatListener.eventMessage
        // returns null while ChatService has no snapshot.
        for (PluginService service : services) {
            service.enable();
        }
        try {
            reloadHandler.apply(configManager.loadSnapshot());
        } catch (ConfigException exception) {
            // The plugin stays up without a snapshot, so the files can be mended and reloaded.
            getLogger().log(Level.SEVERE, "Config is not valid; fix it and run /nchat reload", exception);
        }
    }

    @Override
    public void onDisable() {
        // Reverse order mirrors enabling, so each service stops before anything enabled ahead of
        // it.
        for (int index = services.size() - 1; index >= 0; index--) {
            services.get(index).disable();
        }
    }
}
