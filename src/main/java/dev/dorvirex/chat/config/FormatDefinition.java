/*
 * Named chat format made of a non-empty ordered list of parts.
 */
package dev.dorvirex.chat.config;

import java.util.List;

public record FormatDefinition(String id, List<String> parts) {}
