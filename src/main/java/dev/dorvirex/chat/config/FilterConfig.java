/*
 * Filter settings, with words and domains lowercased and regex patterns kept as written.
 */
package dev.dorvirex.chat.config;

import java.util.List;

public record FilterConfig(boolean enabled, String bypassPermission, boolean blockLinks, List<String> blockedWords, List<String> blockedRegex, List<String> blockedDomains, List<String> whitelistedDomains) {}
