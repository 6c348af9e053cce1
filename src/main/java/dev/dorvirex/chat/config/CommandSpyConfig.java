/*
 * Record of command spy settings with a hidden-command lookup.
 */
package dev.dorvirex.chat.config;

import java.util.Set;

public record CommandSpyConfig(
        boolean enabled,
        String permission,
        String bypassPermission,
        String format,
        Set<String> hiddenCommands
) {
    /**
     * Exact set membership, with no case folding or trimming done here.
     */
    public boolean hidden(String command) {
        return hiddenCommands.contains(command);
    }
}
