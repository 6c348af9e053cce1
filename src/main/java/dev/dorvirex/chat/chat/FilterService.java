/*
 * Decides whether a chat message passes the configured filters and returns an allow or deny
 * decision with a reason. Checks run in order: blocked words, then blocked regexes, then links,
 * and the first hit denies. Compiled regexes are cached in a concurrent map keyed by their source
 * text and shared across calls and snapshots.
 */
package dev.dorvirex.chat.chat;

import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.config.FilterConfig;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

public final class FilterService {
    private static final Pattern DOMAIN = Pattern.compile("(?i)(?:https?://)?(?:www\\.)?([a-z0-9-]+(?:\\.[a-z0-9-]+)+)");
    private final Map<String, Pattern> patterns = new ConcurrentHashMap<>();

    public ChatDecision check(ConfigSnapshot snapshot, Player player, String message) {
        // With no snapshot, or with the filters feature off, every message passes.
        if (snapshot == null || !snapshot.global().feature("filters")) {
            return ChatDecision.allow();
        }
        FilterConfig config = snapshot.filters();
        if (!config.enabled() || player.hasPermission(config.bypassPermission())) {
            return ChatDecision.allow();
        }

        String lower = message.toLowerCase(Locale.ROOT);
        // Words are matched as substrings of the lowercased message, so only entries that are
        // themselves lowercase can match.
        for (int index = 0; index < config.blockedWords().size(); index++) {
            if (lower.contains(config.blockedWords().get(index))) {
                return ChatDecision.deny("blocked word");
            }
        }

        // Regexes run against the original text but are compiled case-insensitive.
        for (int index = 0; index < config.blockedRegex().size(); index++) {
            Pattern pattern = pattern(config.blockedRegex().get(index));
            if (pattern != null && pattern.matcher(message).find()) {
                return ChatDecision.deny("blocked pattern");
            }
        }

        Matcher matcher = DOMAIN.matcher(lower);
        // A whitelisted domain is always passed. Otherwise blockLinks denies any link, and without
        // it only the listed blocked domains are denied.
        while (matcher.find()) {
            String domain = matcher.group(1);
            if (allowedDomain(config, domain)) {
                continue;
            }
            if (config.blockLinks() || blockedDomain(config, domain)) {
                return ChatDecision.deny("blocked link");
            }
        }
        return ChatDecision.allow();
    }

    private Pattern pattern(String regex) {
        // An invalid regex yields null and is skipped. Since computeIfAbsent stores nothing when
        // compiling throws, the regex is compiled again on each check.
        try {
            return patterns.computeIfAbsent(regex, key -> Pattern.compile(key, Pattern.CASE_INSENSITIVE));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private boolean allowedDomain(FilterConfig config, String domain) {
        for (int index = 0; index < config.whitelistedDomains().size(); index++) {
            String allowed = config.whitelistedDomains().get(index);
            // Matching is exact or by dotted suffix, so example.com allows cdn.example.com but not
            // badexample.com.
            if (domain.equals(allowed) || domain.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }

    private boolean blockedDomain(FilterConfig config, String domain) {
        for (int index = 0; index < config.blockedDomains().size(); index++) {
            String blocked = config.blockedDomains().get(index);
            // Uses the same exact-or-dotted-suffix rule as the whitelist.
            if (domain.equals(blocked) || domain.endsWith("." + blocked)) {
                return true;
            }
        }
        return false;
    }
}
