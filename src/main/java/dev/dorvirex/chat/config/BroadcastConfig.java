/*
 * Record grouping broadcast settings: a default mode, text for chat, title, subtitle, action bar
 * and boss bar, boss bar styling and tick timings.
 */
package dev.dorvirex.chat.config;

public record BroadcastConfig(
        String defaultMode,
        String chatFormat,
        String title,
        String subtitle,
        String actionbar,
        String bossbar,
        String bossbarColor,
        String bossbarOverlay,
        float bossbarProgress,
        int durationTicks,
        int fadeInTicks,
        int stayTicks,
        int fadeOutTicks
) {
}
