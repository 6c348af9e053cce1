/*
 * Theme id, display name and lowercased token map from one theme file.
 */
package dev.dorvirex.chat.config;

import java.util.Map;

public record ThemeDefinition(String id, String displayName, Map<String, String> tokens) {}
