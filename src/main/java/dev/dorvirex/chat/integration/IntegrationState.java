/*
 * Holds one integration's plugin name and whether it was enabled when detected.
 */
package dev.dorvirex.chat.integration;

public record IntegrationState(String name, boolean enabled) {
}
