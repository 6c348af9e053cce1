/*
 * End-to-end tests that drive a TestServer in a per-test temporary folder with scripted lines:
 * join, perm, say, quit, die, and bare "/" lines run as console commands. run returns everything
 * sent, each line prefixed by its receiver in brackets. read and edit open or patch files in the
 * data folder. A test's later run calls continue on the same server, so players, sessions and
 * edits carry over. Asserts joined with "\n" check that lines are adjacent and in order, not just
 * present.
 */
package dev.dorvirex.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatTest {
    /**
     * Start of the notice a player gets when a message is refused; the ChatDecision reason follows
     * it, for example "cooldown".
     */
    private static final String BLOCKED = " [Chat] Сообщение заблокировано: ";
    @TempDir
    Path dir;
    private TestServer server;

    @BeforeEach
    void start() {
        server = new TestServer(dir);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private String run(String... lines) {
        return server.run(lines);
    }

    private void noCooldown() {
        // The default rules.yml holds a 1200 ms cooldown; zeroing it lets back-to-back say lines
        // through, so other rules can be tested alone.
        server.edit("rules.yml", "cooldown-millis: 1200", "cooldown-millis: 0");
    }

    @Test
    void channelChatReachesTheRightPlayersAndTheLog() {
        noCooldown();
        // Bob stands far off at 500 64 0; "!" prefixes the local channel and "#" the staff
        // channel, which needs dorvirex.chat.staff. "hey steve" names Steve, so he alone gets the
        // ping sound.
        String out = run("join Alex", "join Steve", "join Bob world 500 64 0", "perm Steve dorvirex.chat.staff",
                "say Alex hello", "say Alex !hi", "say Steve #team", "say Bob #nope", "say Alex hey steve");
        assertTrue(out.contains("[Steve] [G] Alex » hello"));
        assertTrue(out.contains("[Bob] [G] Alex » hello"));
        assertTrue(out.contains("[Steve] [L] Alex » hi"));
        // Bob is outside the local radius, so he sees no local line.
        assertFalse(out.contains("[Bob] [L]"));
        assertTrue(out.contains("[Steve] [STAFF] Steve » team"));
        assertFalse(out.contains("[Alex] [STAFF]"));
        assertTrue(out.contains("[Bob] [Chat] Нет права: dorvirex.chat.staff"));
        // A refused staff line reaches no one and, checked below, never reaches the log.
        assertFalse(out.contains("nope"));
        assertTrue(out.contains("[Steve] [G] Alex » hey steve\n[Steve] sound: BLOCK_NOTE_BLOCK_PLING"));
        assertFalse(out.contains("[Bob] sound"));
        String log = server.read("logs/chat.log");
        // The regex pins the line format and, with (?s) and the anchor, that the global line is
        // the first in the file.
        assertTrue(log.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] \\[global] Alex: hello\\R.*"), log);
        assertTrue(log.contains("] [local] Alex: hi"));
        assertTrue(log.contains("] [staff] Steve: team"));
        assertFalse(log.contains("nope"));
    }

    @Test
    void privateMessagesRepliesSpyAndIgnore() {
        // The first /socialspy fails for lack of permission; after perm the second turns spy on.
        // /r from Steve answers Alex, the last sender.
        String out = run("join Alex", "join Steve", "join Spy", "say Spy /socialspy", "perm Spy dorvirex.chat.spy",
                "say Spy /socialspy", "say Alex /msg Steve hi there", "say Steve /r back");
        assertTrue(out.contains("[Spy] [Chat] Нет права: dorvirex.chat.spy"));
        assertTrue(out.contains("[Spy] [Chat] Слежка за ЛС включена."));
        assertTrue(out.contains("[Alex] Ты -> Steve | hi there"));
        assertTrue(out.contains("[Steve] Alex -> Ты | hi there"));
        assertTrue(out.contains("[Spy] [SPY] Alex -> Steve: hi there"));
        assertTrue(out.contains("[Alex] Steve -> Ты | back"));
        assertTrue(out.contains("[Spy] [SPY] Steve -> Alex: back"));
        out = run("say Steve /ignore Alex", "say Alex /msg Steve again", "say Alex chat line");
        assertTrue(out.contains("[Steve] [Chat] Вы игнорируете Alex."));
        assertFalse(out.contains("again"));
        // Ignoring hides Alex's public chat from Steve as well, while Spy, who ignores no one,
        // still gets it.
        assertFalse(out.contains("[Steve] [G]"));
        assertTrue(out.contains("[Spy] [G] Alex » chat line"));
    }

    @Test
    void privateMessageErrorsAndUnignore() {
        // The bare "/msg Steve hi" runs as console, so it gets the players-only notice. After
        // Steve quits, Alex's /r has no target.
        String out = run("join Alex", "join Steve", "say Alex /r hi", "say Alex /msg Nobody x", "say Alex /msg Steve",
                "/msg Steve hi", "say Steve /msg Alex yo", "quit Steve", "say Alex /r back");
        assertTrue(out.contains("[Alex] [Chat] Некому ответить. Использование: /r <сообщение>\n[Alex] [Chat] Игрок Nobody не в сети."));
        assertTrue(out.contains("[Alex] [Chat] Использование: /msg <игрок> <сообщение>, /ignore <игрок>"));
        assertTrue(out.contains("[console] [Chat] Только для игроков."));
        // endsWith proves the failed /r after Steve's quit is the last output.
        assertTrue(out.endsWith("[Alex] [Chat] Некому ответить. Использование: /r <сообщение>\n"));
        // Steve's ignore survives quit and rejoin through the player file; the second /ignore
        // toggles it off, so "two" arrives but "one" does not.
        out = run("join Steve", "say Steve /ignore Alex", "quit Steve", "join Steve", "say Alex /msg Steve one",
                "say Steve /ignore Alex", "say Alex /msg Steve two");
        assertFalse(out.contains("| one"));
        assertTrue(out.contains("[Steve] [Chat] Вы больше не игнорируете Alex."));
        assertTrue(out.contains("[Steve] Alex -> Ты | two"));
    }

    @Test
    void commandSpyShowsCommandsButNotHiddenOnes() {
        // Other holds the permission but never turned spying on, so gets nothing. Mod's own /home
        // is not shown to Mod. Login and register commands stay hidden, also in namespaced and
        // uppercase forms.
        String out = run("join Alex", "join Mod", "join Other", "say Mod /commandspy", "perm Mod dorvirex.chat.commandspy",
                "perm Other dorvirex.chat.commandspy", "say Mod /commandspy", "say Alex /spawn now", "say Mod /home",
                "say Alex /login secret1", "say Alex /authme:login secret2", "say Alex /REGISTER secret3");
        assertTrue(out.contains("[Mod] [Chat] Нет права: dorvirex.chat.commandspy"));
        assertTrue(out.contains("[Mod] [Chat] Слежка за командами включена."));
        assertTrue(out.contains("[Mod] [CMD] Alex used /spawn now"));
        assertFalse(out.contains("[Other] [CMD]"));
        assertFalse(out.contains("used /home"));
        assertFalse(out.contains("secret"));
    }

    @Test
    void themeIsSetShownInChatAndKeptOverRejoin() {
        // Adds "~" to ocean's label so the theme shows up in plain output.
        server.edit("themes/ocean.yml", "label: \"<#38bdf8>\"", "label: \"<#38bdf8>~\"");
        String out = run("join Alex", "join Steve", "say Alex /nchat theme list", "say Alex /nchat theme nope",
                "say Alex /nchat theme ocean", "say Alex hi", "say Steve yo", "/nchat theme ocean");
        String list = "[Alex] [Chat] Темы: dark, fantasy, minimal, modern, ocean, staff, sunset\n";
        // The list appears twice because an unknown theme name also prints it.
        assertTrue(out.contains(list + list + "[Alex] [Chat] Тема: ocean"));
        // The label follows the sender's theme: Alex's line carries "~", while Steve's line shown
        // to Alex does not.
        assertTrue(out.contains("[Steve] ~[G] Alex » hi"));
        assertTrue(out.contains("[Alex] [G] Steve » yo"));
        assertTrue(out.contains("[console] [Chat] Только для игроков."));
        out = run("quit Alex", "join Alex", "/nchat doctor Alex");
        // The doctor line shows that Alex's theme came back from the player file after rejoining.
        assertTrue(out.contains("[console] Канал: global | Тема: ocean |"));
    }

    @Test
    void joinQuitAndDeathMessagesFollowTheirModules() {
        String out = run("join Steve", "join Alex", "die Alex", "quit Alex");
        assertTrue(out.contains("[Steve] + Alex\n"));
        assertTrue(out.contains("[Steve] ☠ Alex\n"));
        assertTrue(out.contains("[console] - Alex\n"));
        // The configured texts replace the server's defaults, so no "the game" text appears while
        // the modules are on.
        assertFalse(out.contains("the game"));
        // Module toggles are written to modules.yml and apply at once; with them off the server's
        // own join, death and quit texts return.
        out = run("/nchat module join-messages global off", "/nchat module quit-messages global off",
                "/nchat module death-messages global off", "join Alex", "die Alex", "quit Alex");
        assertTrue(out.contains("[console] [Chat] Модуль join-messages: off"));
        assertTrue(server.read("modules.yml").contains("death-messages: false"));
        assertTrue(out.contains("[Steve] Alex joined the game"));
        assertTrue(out.contains("[Steve] Alex died"));
        assertTrue(out.contains("[console] Alex left the game"));
        assertFalse(out.contains("+ Alex") || out.contains("☠") || out.contains("- Alex"));
    }

    @Test
    void placeholderApiFillsTheFormatButNotTheMessage() {
        // PlaceholderAPI expands %player_world% in the format, but the %player_name% that Alex
        // types stays literal because the message goes in last.
        server.edit("formats.yml", "\"{theme:label}[G]\"", "\"{theme:label}[G] %player_world%\"");
        String out = run("join Alex nether 0 64 0", "join Steve", "say Alex hi %player_name%");
        assertTrue(out.contains("[Steve] [G] nether Alex » hi %player_name%"));
    }

    @Test
    void filtersBlockWordsPatternsAndLinks() {
        // Bob holds the bypass permission. Alex's lines test a word in mixed case, the "fr33"
        // pattern, and a link domain with a path and with a subdomain.
        String out = run("join Alex", "join Steve", "join Bob", "perm Bob dorvirex.chat.filter.bypass",
                "say Alex a BADword here", "say Alex get fr33 money", "say Alex see grabify.link/x",
                "say Alex https://a.grabify.link/x", "say Bob badword grabify.link");
        assertTrue(out.contains("[Alex]" + BLOCKED + "blocked word\n[Alex]" + BLOCKED + "blocked pattern\n[Alex]"
                + BLOCKED + "blocked link\n[Alex]" + BLOCKED + "blocked link\n"));
        assertFalse(out.contains("[Steve] [G] Alex"));
        assertTrue(out.contains("[Steve] [G] Bob » badword grabify.link"));
        // With blocking of non-whitelisted links on, a whitelisted host passes and any other
        // domain, even without a scheme, is refused.
        server.edit("filters.yml", "block-all-non-whitelisted: false", "block-all-non-whitelisted: true");
        out = run("say Alex https://music.youtube.com/x", "say Steve example.org");
        assertTrue(out.contains("[Steve] [G] Alex » https://music.youtube.com/x"));
        assertTrue(out.contains("[Steve]" + BLOCKED + "blocked link"));
        assertFalse(out.contains("example.org"));
    }

    @Test
    void cooldownWithPerChannelOverride() {
        // The 1200 ms default cooldown blocks "two", while the staff channel's override lets "#s1"
        // and "#s2" through back to back.
        String out = run("join Alex", "perm Alex dorvirex.chat.staff", "say Alex one", "say Alex two", "say Alex #s1", "say Alex #s2");
        assertTrue(out.contains("[Alex]" + BLOCKED + "cooldown"));
        assertFalse(out.contains("two"));
        assertTrue(out.contains("[Alex] [STAFF] Alex » s1\n[Alex] [STAFF] Alex » s2"));
    }

    @Test
    void duplicateFloodCapsAndSlowmode() {
        noCooldown();
        // Accepted lines are same, SAME, b, c and d; the third "same" is a duplicate, and after
        // those five accepted lines "e" is flood. "HELLO WORLD" is all capitals, while "HELLO"
        // passes.
        String out = run("join Alex", "join Steve", "say Alex same", "say Alex SAME", "say Alex same",
                "say Alex b", "say Alex c", "say Alex d", "say Alex e", "say Steve HELLO WORLD", "say Steve HELLO");
        assertTrue(out.contains("[Steve] [G] Alex » SAME\n[Alex]" + BLOCKED + "duplicate message"));
        assertTrue(out.contains("[Steve] [G] Alex » d\n[Alex]" + BLOCKED + "flood"));
        assertFalse(out.contains("» e"));
        assertTrue(out.contains("[Steve]" + BLOCKED + "too many caps"));
        assertFalse(out.contains("HELLO WORLD"));
        assertTrue(out.contains("[Alex] [G] Steve » HELLO"));
        // Carl is new, so his only history is "first", and the 5 s slowmode blocks "second" in the
        // same channel.
        server.edit("rules.yml", "slowmode-seconds: 0", "slowmode-seconds: 5");
        out = run("join Carl", "say Carl first", "say Carl second");
        assertTrue(out.contains("[Carl] [G] Carl » first\n[Carl]" + BLOCKED + "slowmode"));
        assertFalse(out.contains("second"));
    }

    @Test
    void textModesFollowPermissions() {
        noCooldown();
        // Alex has no format permission, Leg may use '&' codes and Mini may use MiniMessage tags.
        // The 300-character line and the blank local line "!   " check trimming and the length
        // cap.
        String out = run("join Alex", "join Leg", "join Mini", "perm Leg dorvirex.chat.format.legacy",
                "perm Mini dorvirex.chat.format.minimessage", "say Alex   <red>hi &chi  ", "say Leg <red>hi &chi",
                "say Mini <red>hi</red> &chi", "say Alex " + "x".repeat(300), "say Alex !   ");
        // Without a format permission, tags and '&' codes reach others literally, and leading and
        // trailing spaces are trimmed.
        assertTrue(out.contains("[Mini] [G] Alex » <red>hi &chi\n"));
        // Leg's "&c" becomes a color and disappears from plain text, but "<red>" stays literal.
        assertTrue(out.contains("[Alex] [G] Leg » <red>hi hi\n"));
        assertTrue(out.contains("[Alex] [G] Mini » hi hi\n"));
        // Text past 256 characters is cut off.
        assertTrue(out.contains("[Leg] [G] Alex » " + "x".repeat(256) + "\n"));
        // "!   " is empty once the prefix and spaces are stripped, so nothing is sent in local.
        assertFalse(out.contains("[L]"));
    }
}
