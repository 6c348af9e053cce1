package dev.dorvirex.chat.chat;

import dev.dorvirex.chat.config.ChannelDefinition;
import dev.dorvirex.chat.config.ConfigSnapshot;

import java.util.Map;

/**
 * Picks the channel of a message from its typed prefix, the player's channel or the default one.
 */
public final class ChannelService {
    /**
     * The longest matching prefix of an enabled channel wins; otherwise the session's channel if
     * it exists and is enabled; otherwise the default channel.
     */
    public ChannelDefinition resolve(ConfigSnapshot snapshot, String rawMessage, String sessionChannel) {
        ChannelDefinition selected = null;
        int longest = 0;
        for (Map.Entry<String, String> entry : snapshot.global().prefixes().entrySet()) {
            ChannelDefinition channel = snapshot.channels().get(entry.getKey());
            String prefix = entry.getValue();
            // The longest match wins whatever the map order: with prefixes "!" and "!!", "!!hi"
            // picks the "!!" channel. An empty prefix never wins, since 0 is not above 0. A
            // disabled channel's prefix is skipped.
            if (channel != null && channel.enabled() && prefix.length() > longest && rawMessage.startsWith(prefix)) {
                selected = channel;
                longest = prefix.length();
            }
        }
        if (selected == null) {
            ChannelDefinition session = snapshot.channels().get(sessionChannel);
            // A session channel that is missing or disabled falls back to the default channel.
            selected = session != null && session.enabled() ? session : snapshot.channels().get(snapshot.global().defaultChannel());
        }
        // The local channel without its own radius uses settings.local-radius.
        if (selected.id().equals("local") && selected.radius() < 0) {
            // A negative radius means unset. The copy leaves the snapshot's own definition
            // unchanged.
            return new ChannelDefinition(selected.id(), selected.enabled(), selected.permission(), snapshot.global().localRadius(), selected.sameWorld(), selected.format());
        }
        return selected;
    }

    public String stripPrefix(ConfigSnapshot snapshot, ChannelDefinition channel, String rawMessage) {
        String prefix = snapshot.global().prefixes().getOrDefault(channel.id(), "");
        // The prefix is stripped whenever the text starts with it, even when the channel came from
        // the session.
        return !prefix.isEmpty() && rawMessage.startsWith(prefix) ? rawMessage.substring(prefix.length()) : rawMessage;
    }
}
