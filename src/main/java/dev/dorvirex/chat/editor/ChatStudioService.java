/*
 * Builds a 27-slot menu of five buttons and handles clicks in it while registered as a listener
 * between enable and disable. open creates a fresh holder per call and fills slots 10, 12, 14, 15
 * and 16; onClick recognises that holder, cancels the click and dispatches on the raw slot.
 * Buttons cycle the player's theme override, print a sample line built from the active theme, set
 * the session channel, or close the menu, with changes kept on the PlayerSession.
 */
package dev.dorvirex.chat.editor;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.layout.ThemeEngine;
import dev.dorvirex.chat.player.PlayerSession;
import dev.dorvirex.chat.player.PlayerSessionManager;
import dev.dorvirex.chat.render.MessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ChatStudioService implements PluginService, Listener {
    private final DorvirexChatPlugin plugin;
    private final PlayerSessionManager sessions;
    private final ThemeEngine themes;
    private final MessageService messages;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public ChatStudioService(DorvirexChatPlugin plugin, PlayerSessionManager sessions, ThemeEngine themes, MessageService messages) {
        this.plugin = plugin;
        this.sessions = sessions;
        this.themes = themes;
        this.messages = messages;
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    public void open(Player player) {
        ChatStudioHolder holder = new ChatStudioHolder();
        Inventory inventory = plugin.getServer().createInventory(holder, 27, Component.text("Dorvirex Chat Studio"));
        // The holder must get the inventory before the menu is shown, since its getInventory
        // throws while unassigned.
        holder.setInventory(inventory);
        inventory.setItem(10, item(Material.AMETHYST_SHARD, "<#a78bfa>Сменить тему", List.of("<gray>Preview только для вас.</gray>")));
        inventory.setItem(12, item(Material.PAPER, "<#7dd3fc>Preview формата", List.of("<gray>Показывает пример сообщения.</gray>")));
        inventory.setItem(14, item(Material.COMPASS, "<#38bdf8>Канал global", List.of("<gray>Переключает ваш канал на global.</gray>")));
        inventory.setItem(15, item(Material.SCULK_SENSOR, "<#38bdf8>Канал local", List.of("<gray>Переключает ваш канал на local.</gray>")));
        inventory.setItem(16, item(Material.REDSTONE, "<red>Закрыть", List.of("<gray>Закрывает Studio.</gray>")));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Matching on the holder type rather than the title means only inventories created by open
        // are handled here.
        if (!(event.getInventory().getHolder(false) instanceof ChatStudioHolder)) {
            return;
        }
        // Cancelling before anything else stops items being taken or moved, including clicks in
        // the player's own inventory below the menu, and even when the clicker is not a Player.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Raw slots 0 to 26 address the top menu directly, so these numbers line up with the
        // setItem slots in open; higher raw slots, in the player's own inventory, match no branch.
        int slot = event.getRawSlot();
        PlayerSession session = sessions.session(player);
        if (slot == 10) {
            cycleTheme(player, session);
        } else if (slot == 12) {
            // The preview goes only to the clicking player and uses the brand token of that
            // player's active theme.
            player.sendMessage(messages.raw(themes.token(session, "brand") + " <dark_gray>|</dark_gray> <#f8fafc>"
                + player.getName() + " <dark_gray>:</dark_gray> <#e2e8f0>Сообщение выглядит так."));
        } else if (slot == 14) {
            session.setChannel("global");
            messages.send(player, "channel-set", Map.of("channel", "global"));
        } else if (slot == 15) {
            session.setChannel("local");
            messages.send(player, "channel-set", Map.of("channel", "local"));
        } else if (slot == 16) {
            player.closeInventory();
        }
    }

    private void cycleTheme(Player player, PlayerSession session) {
        List<String> ids = themes.themeIds();
        if (ids.isEmpty()) {
            return;
        }
        // Starting at the first id means a null or unknown override selects the first theme.
        // Example with ids aurora, dusk, neon: override dusk gives index 2, neon; override neon
        // gives 3, which wraps to 0, aurora.
        int next = 0;
        String current = session.themeOverride();
        for (int index = 0; index < ids.size(); index++) {
            if (ids.get(index).equalsIgnoreCase(current)) {
                next = index + 1;
                break;
            }
        }
        if (next >= ids.size()) {
            next = 0;
        }
        session.setThemeOverride(ids.get(next));
        messages.send(player, "theme-set", Map.of("theme", ids.get(next)));
    }

    /**
     * Turns MiniMessage markup into the item's display name and one lore line per entry.
     */
    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(miniMessage.deserialize(name));
        List<Component> components = new ArrayList<>(lore.size());
        for (int index = 0; index < lore.size(); index++) {
            components.add(miniMessage.deserialize(lore.get(index)));
        }
        meta.lore(components);
        item.setItemMeta(meta);
        return item;
    }
}
