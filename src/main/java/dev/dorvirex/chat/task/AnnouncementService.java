/*
 * Schedules each enabled announcement as a repeating main-thread task and broadcasts one of its
 * messages per run, picked at random or in rotation. applySnapshot cancels the previous tasks
 * before scheduling, so a reload does not leave the old timers running. Rotation positions persist
 * across reloads and are cleared only on disable.
 */
package dev.dorvirex.chat.task;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.chat.ChatService;
import dev.dorvirex.chat.config.AnnouncementConfig;
import dev.dorvirex.chat.config.AnnouncementDefinition;
import dev.dorvirex.chat.config.ConfigSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.scheduler.BukkitTask;

public final class AnnouncementService implements PluginService {
    private final DorvirexChatPlugin plugin;
    private final ChatService chat;
    /**
     * Next rotation position per announcement id; keyed by id, so an announcement keeps its place
     * across reloads.
     */
    private final Map<String, Integer> cursors = new HashMap<>();
    private final List<BukkitTask> tasks = new ArrayList<>();

    public AnnouncementService(DorvirexChatPlugin plugin, ChatService chat) {
        this.plugin = plugin;
        this.chat = chat;
    }

    public void applySnapshot(ConfigSnapshot snapshot) {
        clearTasks();
        AnnouncementConfig config = snapshot.announcements();
        if (!snapshot.global().feature("announcements") || !config.enabled()) {
            return;
        }
        for (int index = 0; index < config.announcements().size(); index++) {
            AnnouncementDefinition announcement = config.announcements().get(index);
            if (!announcement.enabled()) {
                continue;
            }
            // Delay and interval are in server ticks; the lambda captures this definition, so a
            // reload must reschedule to pick up changes.
            BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> announce(announcement), announcement.initialDelayTicks(), announcement.intervalTicks());
            tasks.add(task);
        }
    }

    @Override
    public void disable() {
        clearTasks();
        cursors.clear();
    }

    private void announce(AnnouncementDefinition announcement) {
        // Runs are skipped while nobody is online, so the rotation does not advance.
        if (plugin.getServer().getOnlinePlayers().isEmpty()) {
            return;
        }
        String message = nextMessage(announcement);
        chat.broadcast(announcement.mode(), message);
    }

    private String nextMessage(AnnouncementDefinition announcement) {
        if (announcement.random()) {
            int index = ThreadLocalRandom.current().nextInt(announcement.messages().size());
            return announcement.messages().get(index);
        }
        int cursor = cursors.getOrDefault(announcement.id(), 0);
        // With three messages and a stored cursor of 5, this sends index 2 and stores 6; the
        // modulo also keeps the index in range if the list shrank on reload.
        String message = announcement.messages().get(cursor % announcement.messages().size());
        cursors.put(announcement.id(), cursor + 1);
        return message;
    }

    private void clearTasks() {
        for (int index = 0; index < tasks.size(); index++) {
            tasks.get(index).cancel();
        }
        tasks.clear();
    }
}
