// Stands in for the Paper server API.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;

public interface BasicCommand {
    /** The arguments are the words after the label. */
    void execute(CommandSourceStack source, String[] args);

    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    default boolean canUse(CommandSender sender) {
        return true;
    }
}
