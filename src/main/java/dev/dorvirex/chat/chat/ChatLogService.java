/*
 * applySnapshot sets the enabled flag from the "chat-logs" module, and log does nothing while that
 * flag is off. Otherwise log builds one timestamped line on the caller's thread, schedules an
 * asynchronous append of it to logs/chat.log under the data folder, and passes the same fields to
 * StorageService.saveChatLog right away.
 */
package dev.dorvirex.chat.chat;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.storage.StorageService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Appends accepted chat lines to logs/chat.log and hands them to the JDBC storage, while the
 * chat-logs module is on.
 */
public final class ChatLogService {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final DorvirexChatPlugin plugin;
    private final StorageService storage;
    /**
     * Written by applySnapshot and read by log on the chat thread, hence volatile.
     */
    private volatile boolean enabled;

    public ChatLogService(DorvirexChatPlugin plugin, StorageService storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public void applySnapshot(ConfigSnapshot snapshot) {
        enabled = snapshot.global().feature("chat-logs");
    }

    public boolean enabled() {
        return enabled;
    }

    public void log(UUID player, String name, String channel, String message) {
        if (!enabled) {
            return;
        }
        // The time is taken when the message is accepted, not when the write runs; the result
        // reads like "[yyyy-MM-dd HH:mm:ss] [global] Alex: hello".
        String line = "[" + LocalDateTime.now().format(TIME) + "] [" + channel + "] " + name + ": " + message + System.lineSeparator();
        Path file = plugin.getDataFolder().toPath().resolve("logs/chat.log");
        // The file is written off the main thread; the lock keeps lines from two writes apart.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (this) {
                try {
                    // Created on every write, so a logs folder removed while the server runs is
                    // made again.
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (IOException exception) {
                    plugin.getLogger().log(Level.WARNING, "Could not write chat.log", exception);
                }
            }
        });
        // Runs on the caller's thread straight after scheduling the file write, and does not
        // depend on whether that write succeeds.
        storage.saveChatLog(player, name, channel, message);
    }
}
