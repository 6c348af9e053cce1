package dev.dorvirex.chat.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Renders MiniMessage text into components, cached by source text. Chat lines are rendered per
 * receiver, so the cache is emptied once it passes MAX_ENTRIES instead of growing without end.
 */
public final class ComponentCache {
    /**
     * This is a whole-cache reset, not per-entry eviction: the 513th distinct text empties the map
     * and starts over.
     */
    private static final int MAX_ENTRIES = 512;
    /**
     * Index i of LEGACY_CODES maps to LEGACY_TAGS[i]. Both hold 22 entries and must stay in step.
     */
    private static final String LEGACY_CODES = "0123456789abcdefklmnor";
    private static final String[] LEGACY_TAGS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue",
            "green", "aqua", "red", "light_purple", "yellow", "white",
            "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"
    };
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final Map<String, Component> components = new ConcurrentHashMap<>();

    public Component render(String source) {
        Component cached = components.get(source);
        if (cached != null) {
            return cached;
        }
        if (components.size() >= MAX_ENTRIES) {
            components.clear();
        }
        // Keyed by the raw source before legacy conversion, so "&c" and "<red>" are cached apart.
        Component component = miniMessage.deserialize(legacyToTags(source));
        components.put(source, component);
        return component;
    }

    public void clear() {
        components.clear();
    }

    /**
     * Turns '&' codes such as "&c" into the matching tag; an escaped "\&" stays a plain '&' and an
     * escaped backslash is left for MiniMessage.
     */
    private String legacyToTags(String input) {
        // Without any '&', the text goes to MiniMessage as is, backslash escapes included.
        if (input.indexOf('&') < 0) {
            return input;
        }
        StringBuilder builder = new StringBuilder(input.length() + 16);
        for (int index = 0; index < input.length(); index++) {
            char current = input.charAt(index);
            // Past the end this is 0, which matches no code, so a trailing '&' or backslash stays
            // literal.
            char next = index + 1 < input.length() ? input.charAt(index + 1) : 0;
            if (current == '\\' && (next == '&' || next == '\\')) {
                // An escaped '&' becomes a bare '&', which MiniMessage prints as text. A doubled
                // backslash is copied as both characters, so MiniMessage still reads it as an
                // escape.
                builder.append(next == '&' ? "&" : "\\\\");
                index++;
                continue;
            }
            // Codes match in either case, so "&C" and "&c" both give red; for example, "&chi"
            // turns into "<red>hi".
            int code = current == '&' ? LEGACY_CODES.indexOf(Character.toLowerCase(next)) : -1;
            if (code >= 0) {
                builder.append('<').append(LEGACY_TAGS[code]).append('>');
                index++;
                continue;
            }
            builder.append(current);
        }
        return builder.toString();
    }
}
