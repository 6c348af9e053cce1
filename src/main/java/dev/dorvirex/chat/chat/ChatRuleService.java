/*
 * check first drops history entries older than the longest window any rule uses. It then runs
 * cooldown, duplicate, flood, caps and slowmode in that order, and the first rule that fails
 * returns a denial with its reason. Only an allowed message is appended to the session history.
 * This makes the deque in PlayerSession both the input and the result of each call.
 */
package dev.dorvirex.chat.chat;

import dev.dorvirex.chat.config.ChannelRuleConfig;
import dev.dorvirex.chat.config.GlobalConfig;
import dev.dorvirex.chat.config.RulesConfig;
import dev.dorvirex.chat.player.PlayerSession;
import dev.dorvirex.chat.player.PlayerSession.SentMessage;

import java.util.Deque;

import org.bukkit.entity.Player;

/**
 * Anti-spam rules over the player's recent accepted messages: cooldown and duplicates (antispam),
 * flood, caps and slowmode, each behind its module flag.
 */
public final class ChatRuleService {
    public ChatDecision check(Player player, PlayerSession session, GlobalConfig global, String channelId, String message) {
        RulesConfig rules = global.rules();
        long now = System.currentTimeMillis();
        Deque<SentMessage> history = session.history();
        long keep = retentionMillis(rules);
        // Pruning first keeps the deque bounded by the retention span, so the loops below never
        // walk old entries.
        history.removeIf(entry -> now - entry.timeMillis() > keep);

        if (global.feature("antispam")) {
            SentMessage last = history.peekLast();
            // The gap is measured from the last accepted message in any channel, but the limit is
            // the target channel's cooldown.
            if (last != null && now - last.timeMillis() < rules.cooldownMillis(channelId)) {
                return ChatDecision.deny("cooldown");
            }
            // The new message is not in history yet, so with a limit of 2, two earlier equal lines
            // ("same", "SAME") deny a third; case is ignored.
            if (count(history, now, rules.duplicateWindowMillis(), message) >= rules.duplicateLimit()) {
                return ChatDecision.deny("duplicate message");
            }
        }
        // Counts every accepted message in the window whatever its text; reaching the limit denies
        // the next one.
        if (global.feature("antiflood") && count(history, now, rules.floodWindowMillis(), null) >= rules.floodLimit()) {
            return ChatDecision.deny("flood");
        }
        if (global.feature("anticaps") && tooManyCaps(message, rules)) {
            return ChatDecision.deny("too many caps");
        }
        // The multiply is done in long, so a large seconds value cannot overflow int.
        long slowmodeMillis = rules.slowmodeSeconds(channelId) * 1000L;
        if (global.feature("slowmode") && slowmodeMillis > 0L) {
            // Only entries in this channel count, so slowmode in one channel never blocks chat in
            // another.
            for (SentMessage entry : history) {
                if (entry.channel().equals(channelId) && now - entry.timeMillis() < slowmodeMillis) {
                    return ChatDecision.deny("slowmode");
                }
            }
        }
        // Denied messages are never recorded, so they count toward no later cooldown, duplicate or
        // flood check.
        history.addLast(new SentMessage(channelId, message, now));
        return ChatDecision.allow();
    }

    /**
     * Counts messages within the window; with a text, only those equal to it ignoring case.
     */
    private int count(Deque<SentMessage> history, long now, long windowMillis, String text) {
        int count = 0;
        for (SentMessage entry : history) {
            if (now - entry.timeMillis() < windowMillis && (text == null || entry.text().equalsIgnoreCase(text))) {
                count++;
            }
        }
        return count;
    }

    private boolean tooManyCaps(String message, RulesConfig rules) {
        // Messages shorter than capsMinLength are exempt whatever their case.
        if (message.length() < rules.capsMinLength()) {
            return false;
        }
        int letters = 0;
        int upper = 0;
        for (int index = 0; index < message.length(); index++) {
            char character = message.charAt(index);
            if (Character.isLetter(character)) {
                letters++;
                if (Character.isUpperCase(character)) upper++;
            }
        }
        // Integer form of upper/letters > percent/100: with capsMaxPercent 70, 8 capitals among 10
        // letters gives 800 > 700 and is denied. A message with no letters always passes.
        return letters > 0 && upper * 100 > letters * rules.capsMaxPercent();
    }

    /**
     * The longest span any rule looks back over, so older history can be dropped.
     */
    private long retentionMillis(RulesConfig rules) {
        // Global and per-channel cooldown and slowmode both count, so a long channel override
        // keeps history long enough for that channel.
        long keep = Math.max(Math.max(rules.duplicateWindowMillis(), rules.floodWindowMillis()), Math.max(rules.cooldownMillis(), rules.slowmodeSeconds() * 1000L));
        for (ChannelRuleConfig rule : rules.channelRules().values()) {
            keep = Math.max(keep, Math.max(rule.cooldownMillis(), rule.slowmodeSeconds() * 1000L));
        }
        return keep;
    }
}
