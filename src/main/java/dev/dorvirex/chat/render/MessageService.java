/*
 * Turns message keys from the current messages config into rendered components, substituting
 * {name} placeholders and, for single messages, prepending the configured prefix.
 */
package dev.dorvirex.chat.render;

import dev.dorvirex.chat.cache.ComponentCache;
import dev.dorvirex.chat.config.MessagesConfig;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public final class MessageService {
    private final ComponentCache cache;
    /**
     * Replaced whole on update, and volatile so readers on any thread see either the old or the
     * new config; the empty default serves until the first update.
     */
    private volatile MessagesConfig messages = new MessagesConfig(Map.of(), Map.of());

    public MessageService(ComponentCache cache) {
        this.cache = cache;
    }

    public void update(MessagesConfig messages) {
        this.messages = messages;
        // Cached renders are dropped because they may have been built from the previous config's
        // text.
        cache.clear();
    }

    public void send(CommandSender sender, String key) {
        sender.sendMessage(component(key, Map.of()));
    }

    public void send(CommandSender sender, String key, Map<String, String> replacements) {
        sender.sendMessage(component(key, replacements));
    }

    public void sendList(CommandSender sender, String key, Map<String, String> replacements) {
        // List lines get replacements but no prefix, unlike component.
        List<String> lines = messages.list(key);
        for (int index = 0; index < lines.size(); index++) {
            sender.sendMessage(cache.render(replace(lines.get(index), replacements)));
        }
    }

    public Component component(String key, Map<String, String> replacements) {
        return cache.render(prefix() + replace(messages.message(key), replacements));
    }

    public Component raw(String text) {
        return cache.render(text);
    }

    private String replace(String input, Map<String, String> replacements) {
        String output = input;
        // Each {key} token is replaced literally; with key player and value Steve, "{player}
        // joined" becomes "Steve joined".
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            output = output.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return output;
    }

    private String prefix() {
        return messages.message("prefix");
    }
}
