/*
 * Builds the rendered line for one chat message. A condition override or the channel's format id
 * selects a format, whose parts are joined with single spaces after inline component tokens are
 * expanded. The result goes through placeholder resolution and then the component cache. With no
 * format, a fixed gray name-colon line is rendered instead.
 */
package dev.dorvirex.chat.render;

import dev.dorvirex.chat.cache.ComponentCache;
import dev.dorvirex.chat.config.ChannelDefinition;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.config.FormatDefinition;
import dev.dorvirex.chat.layout.ConditionEngine;
import dev.dorvirex.chat.placeholder.PlaceholderEngine;
import dev.dorvirex.chat.player.PlayerSession;

import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class ChatFormatter {
    private final ComponentCache cache;
    private final PlaceholderEngine placeholders;
    private final ConditionEngine conditions;

    public ChatFormatter(ComponentCache cache, PlaceholderEngine placeholders, ConditionEngine conditions) {
        this.cache = cache;
        this.placeholders = placeholders;
        this.conditions = conditions;
    }

    public Component format(ConfigSnapshot snapshot, ChannelDefinition channel, Player player, PlayerSession session, String message) {
        String override = conditions.formatOverride(snapshot, player, session);
        // A blank override means no condition applied, so the channel's own format id is used.
        String formatId = override.isBlank() ? channel.format() : override;
        // An unknown id falls back to the format stored under the global default channel's id; if
        // that key is absent too, format is null.
        FormatDefinition format = snapshot.formats().getOrDefault(
                formatId,
                snapshot.formats().get(snapshot.global().defaultChannel())
        );
        if (format == null) {
            // Backslashes and '<' in the message are escaped so player text is not read as tags in
            // this fixed template.
            return cache.render("<gray>" + player.getName() + ":</gray> " + escape(message));
        }
        StringBuilder builder = new StringBuilder(message.length() + 96);
        for (int index = 0; index < format.parts().size(); index++) {
            if (index > 0) {
                builder.append(' ');
            }
            builder.append(expandComponents(snapshot, format.parts().get(index)));
        }
        return cache.render(placeholders.resolveText(snapshot, player, session, builder.toString(), message));
    }

    private String expandComponents(ConfigSnapshot snapshot, String input) {
        String output = input;
        // Each pass replaces the first {component:id} token; a replacement may itself hold tokens,
        // which later passes expand, and tokens left after eight passes stay as written.
        for (int depth = 0; depth < 8; depth++) {
            int start = output.indexOf("{component:");
            if (start < 0) {
                return output;
            }
            int end = output.indexOf('}', start + "{component:".length());
            if (end < 0) {
                return output;
            }
            // Ids are lowercased, so {component:Rank} and {component:rank} find the same entry; an
            // unknown id becomes an empty string.
            String id = output.substring(start + "{component:".length(), end).toLowerCase(Locale.ROOT);
            String replacement = snapshot.formatComponents().getOrDefault(id, "");
            output = output.substring(0, start) + replacement + output.substring(end + 1);
        }
        return output;
    }

    private String escape(String input) {
        return input.replace("\\", "\\\\").replace("<", "\\<");
    }
}
