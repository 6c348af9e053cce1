/*
 * Storage backend settings read from storage.yml, with type lowercased.
 */
package dev.dorvirex.chat.config;

public record StorageConfig(boolean enabled, String type, String jdbcUrl, String username, String password) {}
