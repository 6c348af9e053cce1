/*
 * Builds a 27-slot moderation panel for one target player and acts on clicks in it. open fills six
 * slots with named items and tags the inventory with a ModerationPanelHolder. onClick recognises
 * that holder, cancels the click and maps slots 10 to 16 to muting, unmuting, clearing chat and
 * locking chat. The enabled flag comes from applySnapshot and only gates opening, so a panel that
 * is already open keeps working. enable must run before any clicks are handled, and disable
 * removes the listener.
 */
package dev.dorvirex.chat.moderation;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.chat.ChatControlService;
import dev.dorvirex.chat.chat.MuteService;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.render.MessageService;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ModerationPanelService implements PluginService, Listener {

    private final DorvirexChatPlugin plugin;
    private final MessageService messages;
    private final MuteService mutes;
    private final ChatControlService control;
    /**
     * Read by open on each call; it stays true until a snapshot turns the feature off.
     */
    private volatile boolean enabled = true;

    public ModerationPanelService(
        final DorvirexChatPlugin plugin,
        final MessageService messages,
        final MuteService mutes,
        final ChatControlService control
    ) {
        this.plugin = plugin;
        this.messages = messages;
        this.mutes = mutes;
        this.control = control;
    }

    @Override
    public void enable() {
        // Registers this listener so onClick runs; until then panel clicks are neither cancelled
        // nor acted on.
        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    public void applySnapshot(final ConfigSnapshot snapshot) {
        this.enabled = snapshot.global().feature("moderation-panel");
    }

    public void open(final Player moderator, final Player target) {
        if (!this.enabled) {
            this.messages.send(moderator, "message-blocked", Map.of("reason", "moderation panel disabled"));
            return;
        }
        // The holder keeps only the target's UUID, so each click looks the player up again, and
        // unmuting still works after they log out.
        final Inventory inventory = this.plugin.getServer().createInventory(
            new ModerationPanelHolder(target.getUniqueId()),
            27,
            this.messages.raw("<#7dd3fc>Moderation <dark_gray>|</dark_gray> " + target.getName())
        );
        // These slot numbers must match the checks in onClick; slot 13 stays empty between the
        // mute group and the chat group.
        inventory.setItem(10, this.item(Material.ORANGE_WOOL, "Mute 10m"));
        inventory.setItem(11, this.item(Material.RED_WOOL, "Mute 1h"));
        inventory.setItem(12, this.item(Material.LIME_WOOL, "Unmute"));
        inventory.setItem(14, this.item(Material.PAPER, "Clear Chat"));
        inventory.setItem(15, this.item(Material.IRON_DOOR, "Lock Chat"));
        inventory.setItem(16, this.item(Material.OAK_DOOR, "Unlock Chat"));
        moderator.openInventory(inventory);
    }

    @EventHandler
    public void onClick(final InventoryClickEvent event) {
        // Clicks in any other inventory return untouched.
        if (!(event.getInventory().getHolder(false) instanceof ModerationPanelHolder holder)) return;
        // Cancelled before anything else, so no click moves items, including clicks in the
        // moderator's own inventory below the panel.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player moderator)) return;
        final Player target = this.plugin.getServer().getPlayer(holder.targetId());
        // Raw slots 0 to 26 belong to the panel; higher values are the player's own inventory and
        // match no branch below.
        final int slot = event.getRawSlot();
        // Muting needs an online target because mute takes a Player, so the click does nothing
        // while the target is offline; 10 * 60_000L is 600,000 ms, which is ten minutes.
        if (slot == 10 && target != null) {
            this.mutes.mute(target, 10 * 60_000L, "Muted from moderation panel");
            this.messages.send(moderator, "mute-success", Map.of("player", target.getName(), "time", "10m", "reason", "panel"));
        } else if (slot == 11 && target != null) {
            // 60 * 60_000L is 3,600,000 ms, which is one hour.
            this.mutes.mute(target, 60 * 60_000L, "Muted from moderation panel");
            this.messages.send(moderator, "mute-success", Map.of("player", target.getName(), "time", "1h", "reason", "panel"));
        } else if (slot == 12) {
            // Unmute goes by UUID, so it also runs for an offline target, and the message then
            // shows the UUID string as the name.
            this.mutes.unmute(holder.targetId());
            this.messages.send(moderator, "unmute-success", Map.of("player", target == null ? holder.targetId().toString() : target.getName()));
        } else if (slot == 14) {
            this.clearChat();
        } else if (slot == 15) {
            // Locking and unlocking change the shared ChatControlService state and announce the
            // change to the whole server.
            this.control.setLocked(true);
            this.plugin.getServer().sendMessage(this.messages.component("chat-locked", Map.of()));
        } else if (slot == 16) {
            this.control.setLocked(false);
            this.plugin.getServer().sendMessage(this.messages.component("chat-unlocked", Map.of()));
        }
    }

    /**
     * Sends 120 empty lines to each online player and then the chat-cleared message, so the notice
     * sits just below the blank block.
     */
    private void clearChat() {
        for (final Player player : this.plugin.getServer().getOnlinePlayers()) {
            // Push earlier messages out of the visible chat history.
            for (int index = 0; index < 120; index++) {
                player.sendMessage(Component.empty());
            }
            this.messages.send(player, "chat-cleared");
        }
    }

    /**
     * Builds one panel button from the material, with the name rendered through MessageService.raw
     * in a fixed light colour.
     */
    private ItemStack item(final Material material, final String name) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(this.messages.raw("<#f8fafc>" + name));
        item.setItemMeta(meta);
        return item;
    }
}
