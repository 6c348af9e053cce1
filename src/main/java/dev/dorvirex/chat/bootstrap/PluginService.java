package dev.dorvirex.chat.bootstrap;

/**
 * A part of the plugin that the plugin enables on start and disables on stop.
 */
public interface PluginService {
    /**
     * Both default to doing nothing, so a service overrides only what it needs.
     */
    default void enable() {
    }

    default void disable() {
    }
}
