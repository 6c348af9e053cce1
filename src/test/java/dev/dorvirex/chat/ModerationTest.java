/*
 * Runs moderation and broadcast features end to end on a fresh console server per test, where each
 * test joins and grants permissions to its own players. Most checks compare the exact printed
 * lines in order through eq, and some use regex matching through has where a value varies, such as
 * a generated report id or a remaining mute time. Along with the output, several tests read the
 * YAML data files, and one reads the SQLite tables, to confirm what was stored. Timed behaviour is
 * driven with "wait" ticks for broadcasts and announcements, while mute expiry is checked against
 * real time with a sleep.
 */
package dev.dorvirex.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorvirex.chat.chat.MuteService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationTest {
    @TempDir
    Path dir;
    TestServer s;

    @BeforeEach
    void start() {
        // No players are joined here, so each test starts from an empty server and sets up only
        // the players and permissions it needs.
        s = new TestServer(dir);
    }

    @AfterEach
    void stop() {
        s.close();
    }

    /** The output is exactly these lines, in this order. */
    static void eq(String out, String... lines) {
        // With no lines given, the expected list is empty, so the call asserts that nothing was
        // printed; the full output is the failure message.
        assertEquals(List.of(lines), out.lines().toList(), out);
    }

    static void has(String out, String regex) {
        // MULTILINE lets ^ and $ match at each line of the output; the failure message is only
        // built if the match fails.
        assertTrue(Pattern.compile(regex, Pattern.MULTILINE).matcher(out).find(), () -> regex + " not in:\n" + out);
    }

    @Test
    void broadcastReachesChatTitleActionbarAndBossbarUntilItsDuration() {
        s.run("join Alex");
        eq(s.run("/nchat broadcast chat hello all"), "[Alex] ANNOUNCE | hello all", "[console] ANNOUNCE | hello all");
        eq(s.run("/nchat broadcast title Event"), "[Alex] title: ANNOUNCEMENT | Event");
        eq(s.run("/nchat broadcast actionbar Soon"), "[Alex] actionbar: ANNOUNCE | Soon");
        eq(s.run("/nchat broadcast bossbar Restart"), "[Alex] bossbar shown: ANNOUNCE Restart");
        // A bossbar lasts 100 ticks by default, so nothing happens after 99, and it hides on the
        // 100th.
        eq(s.run("wait 99"));
        eq(s.run("wait 1"), "[Alex] bossbar hidden: ANNOUNCE Restart");
    }

    @Test
    void announcementsRotateAndSkipAnEmptyServer() {
        String help = "ANNOUNCE | Все команды чата: /nchat help";
        String report = "ANNOUNCE | Пожаловаться на игрока: /report";
        s.run("join Alex");
        // The first announcement comes at tick 200, and the next ones follow every 1200 ticks.
        eq(s.run("wait 199"));
        eq(s.run("wait 1"), "[Alex] " + help, "[console] " + help);
        eq(s.run("wait 1200"), "[Alex] " + report, "[console] " + report);
        s.run("quit Alex");
        // No one is online, so this round prints nothing, not even to the console.
        eq(s.run("wait 1200"));
        s.run("join Alex");
        // The empty round did not use up a message: the rotation wraps to the first one.
        eq(s.run("wait 1200"), "[Alex] " + help, "[console] " + help);
    }

    @Test
    void reportIsNotifiedListedViewedClosedAndCleared() {
        s.run("join Alex", "join Steve", "join Mod", "perm Mod dorvirex.chat.reports");
        eq(s.run("say Alex /report Steve spam bot"),
                "[Mod] [Chat] Alex пожаловался на Steve: spam bot", "[Alex] [Chat] Жалоба на Steve отправлена.");
        String list = s.run("say Mod /nchat reports");
        // The report id is generated, so it is captured here and used for the view, close and
        // clear commands below.
        Matcher line = Pattern.compile("#(\\d+) \\[open\\] Alex → Steve: spam bot").matcher(list);
        assertTrue(line.find(), list);
        String id = line.group(1);
        eq(list, "[Mod] [Chat] Последние жалобы: 1", "[Mod] [Chat] " + line.group());
        // The id appears as a quoted YAML key in the reports file.
        assertTrue(s.read("data/reports.yml").contains("'" + id + "'"));
        eq(s.run("say Mod /nchat reports view " + id),
                "[Mod] Жалоба #" + id + " [open]", "[Mod] Alex → Steve: spam bot", "[Mod] Закрыл: -");
        eq(s.run("say Mod /nchat reports close " + id), "[Mod] [Chat] Жалоба #" + id + " закрыта.");
        assertTrue(s.read("data/reports.yml").contains("closed-by: Mod"));
        // After closing, the report no longer counts in the list, yet it remains stored until
        // clear removes it.
        eq(s.run("say Mod /nchat reports"), "[Mod] [Chat] Последние жалобы: 0");
        eq(s.run("say Mod /nchat reports clear"), "[Mod] [Chat] Удалено закрытых жалоб: 1");
        assertFalse(s.read("data/reports.yml").contains(id));
        eq(s.run("say Mod /nchat reports view " + id), "[Mod] [Chat] Жалоба #" + id + " не найдена.");
    }

    @Test
    void warningsForOnlineAndOfflineTargetsAreListedAndRemoved() {
        s.run("join Mod", "join Steve", "perm Mod dorvirex.chat.warnings");
        eq(s.run("say Mod /nchat warn Steve flood in chat"),
                "[Steve] [Chat] Предупреждение от Mod: flood in chat", "[Mod] [Chat] Steve предупреждён: flood in chat");
        // Bob has never joined, so the warning is stored by name and only the moderator gets a
        // reply.
        eq(s.run("say Mod /nchat warn Bob caps"), "[Mod] [Chat] Bob предупреждён: caps");
        String yml = s.read("data/warnings.yml");
        assertTrue(yml.contains("target-name: Steve") && yml.contains("reason: flood in chat"), yml);
        assertTrue(yml.contains("target-name: Bob") && yml.contains("reason: caps"), yml);
        eq(s.run("say Mod /nchat warnings Steve"), "[Mod] [Chat] Предупреждения Steve: 1", "[Mod] [Chat] - Mod: flood in chat");
        eq(s.run("say Mod /nchat warnings Bob"), "[Mod] [Chat] Предупреждения Bob: 1", "[Mod] [Chat] - Mod: caps");
        eq(s.run("say Mod /nchat unwarn Bob"), "[Mod] [Chat] Последнее предупреждение Bob снято.");
        eq(s.run("say Mod /nchat warnings Bob"), "[Mod] [Chat] Предупреждения Bob: 0");
        eq(s.run("say Mod /nchat unwarn Bob"), "[Mod] [Chat] У Bob нет предупреждений.");
        assertFalse(s.read("data/warnings.yml").contains("caps"));
        // A player who has joined before is warned under their own ID, whatever the name's case.
        s.run("quit Steve", "say Mod /nchat warn steve spam", "join Steve");
        eq(s.run("say Mod /nchat warnings Steve"),
                "[Mod] [Chat] Предупреждения Steve: 2", "[Mod] [Chat] - Mod: flood in chat", "[Mod] [Chat] - Mod: spam");
    }

    @Test
    void muteBlocksChatAndPrivateMessagesUntilUnmutedOrLapsed() throws InterruptedException {
        s.run("join Alex", "join Steve");
        eq(s.run("/nchat mute Alex 10m spam links"),
                "[console] [Chat] Alex замучен (10m): spam links", "[Alex] [Chat] Вы замучены (10m): spam links");
        eq(s.run("say Alex hello"), "[Alex] [Chat] Сообщение заблокировано: spam links");
        eq(s.run("say Alex /msg Steve hi"), "[Alex] [Chat] Сообщение заблокировано: spam links");
        String mutes = s.run("/nchat mutes");
        has(mutes, "^\\[console] \\[Chat] Активные муты: 1$");
        // The remaining time may already have dropped below ten minutes when listed, so 9m and 10m
        // are both accepted.
        has(mutes, "^\\[console] \\[Chat] - Alex \\((9|10)m\\): spam links$");
        has(s.run("/nchat muteinfo Alex"), "^\\[console] Мут: Alex\n\\[console] Осталось: (9|10)m \\| Причина: spam links$");
        assertTrue(s.read("data/mutes.yml").contains("reason: spam links"));
        eq(s.run("/nchat unmute Alex"), "[console] [Chat] Alex размучен.", "[Alex] [Chat] Ваш мут снят.");
        eq(s.run("/nchat muteinfo Alex"), "[console] [Chat] Alex не замучен.");
        assertFalse(s.read("data/mutes.yml").contains("Alex"));

        // With no reason given, the block message uses the default reason "Muted by staff".
        s.run("/nchat mute Alex 1s");
        eq(s.run("say Alex still here"), "[Alex] [Chat] Сообщение заблокировано: Muted by staff");
        // Mute expiry follows the real clock rather than server ticks, so the test sleeps just
        // past the one-second mute.
        Thread.sleep(1100);
        eq(s.run("say Alex back"), "[Alex] [G] Alex » back", "[Steve] [G] Alex » back");
        eq(s.run("/nchat mutes"), "[console] [Chat] Активные муты: 0");
    }

    @Test
    void moderationPanelMutesUnmutesLocksAndUnlocks() {
        s.run("join Mod", "join Steve", "perm Mod dorvirex.chat.moderation");
        eq(s.run("say Mod /nchat mod Steve"), "[Mod] menu: Moderation | Steve", "[Mod]   slot 10: Mute 10m",
                "[Mod]   slot 11: Mute 1h", "[Mod]   slot 12: Unmute", "[Mod]   slot 14: Clear Chat",
                "[Mod]   slot 15: Lock Chat", "[Mod]   slot 16: Unlock Chat");
        // The confirmation shows the reason "panel", while the muted player's block message gives
        // the longer panel reason.
        eq(s.run("click Mod 10"), "[Mod] [Chat] Steve замучен (10m): panel");
        eq(s.run("say Steve hi"), "[Steve] [Chat] Сообщение заблокировано: Muted from moderation panel");
        eq(s.run("click Mod 12"), "[Mod] [Chat] Steve размучен.");
        eq(s.run("say Steve hi again"), "[Mod] [G] Steve » hi again", "[Steve] [G] Steve » hi again");
        eq(s.run("click Mod 15"), "[Mod] [Chat] Чат закрыт.", "[Steve] [Chat] Чат закрыт.", "[console] [Chat] Чат закрыт.");
        eq(s.run("say Steve locked?"), "[Steve] [Chat] Сообщение заблокировано: chat locked");
        eq(s.run("click Mod 16"), "[Mod] [Chat] Чат открыт.", "[Steve] [Chat] Чат открыт.", "[console] [Chat] Чат открыт.");
        eq(s.run("say Mod open"), "[Mod] [G] Mod » open", "[Steve] [G] Mod » open");
    }

    @Test
    void chatStudioCyclesThemesSwitchesChannelsAndCloses() {
        // Far stands at 500, 64, 500; the local message below reaches only Ed, so Far is taken to
        // be outside the local radius.
        s.run("join Ed", "join Far world 500 64 500", "perm Ed dorvirex.chat.editor");
        eq(s.run("say Ed /nchat editor"), "[Ed] menu: Dorvirex Chat Studio", "[Ed]   slot 10: Сменить тему",
                "[Ed]   slot 12: Preview формата", "[Ed]   slot 14: Канал global", "[Ed]   slot 15: Канал local",
                "[Ed]   slot 16: Закрыть");
        // Each click on slot 10 moves to the next theme: dark, then fantasy.
        eq(s.run("click Ed 10"), "[Ed] [Chat] Тема: dark");
        eq(s.run("click Ed 10"), "[Ed] [Chat] Тема: fantasy");
        eq(s.run("click Ed 15"), "[Ed] [Chat] Канал: local");
        // Far is out of the local radius.
        eq(s.run("say Ed nearby"), "[Ed] [L] Ed » nearby");
        eq(s.run("click Ed 14"), "[Ed] [Chat] Канал: global");
        eq(s.run("click Ed 16"), "[Ed] menu closed");
    }

    @Test
    void clearChatAndLockLetOnlyBypassThrough() {
        s.run("join Alex", "join Vip", "perm Vip dorvirex.chat.bypass");
        List<String> cleared = s.run("/nchat clearchat").lines().toList();
        // Clear chat pushes 120 blank lines to each online player; here the count is checked for
        // Alex only.
        assertEquals(120, Collections.frequency(cleared, "[Alex] "));
        assertTrue(cleared.contains("[Alex] [Chat] Чат очищен.") && cleared.contains("[Vip] [Chat] Чат очищен."));
        eq(s.run("/nchat lock"), "[Alex] [Chat] Чат закрыт.", "[Vip] [Chat] Чат закрыт.", "[console] [Chat] Чат закрыт.");
        eq(s.run("say Alex hello"), "[Alex] [Chat] Сообщение заблокировано: chat locked");
        // The bypass permission lets Vip chat while the chat is locked, and everyone online still
        // receives it.
        eq(s.run("say Vip hello"), "[Alex] [G] Vip » hello", "[Vip] [G] Vip » hello");
        eq(s.run("/nchat unlock"), "[Alex] [Chat] Чат открыт.", "[Vip] [Chat] Чат открыт.", "[console] [Chat] Чат открыт.");
        eq(s.run("say Alex hello"), "[Alex] [G] Alex » hello", "[Vip] [G] Alex » hello");
    }

    @Test
    void sqliteStorageKeepsReportsWarningsAndChatLogs() throws Exception {
        has(s.run("/nchat status"), "Хранилище: local \\|");
        // The data folder is created up front so that SQLite can create the database file in it.
        Files.createDirectories(s.file("data"));
        String url = "jdbc:sqlite:" + s.file("data/chat.db");
        // The JDBC URL is pointed at the test's own folder, so the test can open the same database
        // file afterwards.
        s.edit("storage.yml", "jdbc:sqlite:plugins/DorvirexChat/data/chat.db", url);
        s.edit("storage.yml", "enabled: false", "enabled: true");
        s.run("join Alex", "join Mod", "perm Mod dorvirex.chat.warnings",
                "say Alex /report Mod abuse", "say Mod /nchat warn Alex rude", "say Alex hello db");
        has(s.run("/nchat status"), "^\\[console] Хранилище: sqlite \\|");
        // The database is queried directly after the commands, so the rows must already have been
        // written by then.
        try (Connection db = DriverManager.getConnection(url)) {
            assertEquals(List.of("Alex|Mod|abuse"), rows(db, "SELECT reporter_name, target_name, reason FROM dorvirex_reports"));
            assertEquals(List.of("Mod|Alex|rude"), rows(db, "SELECT moderator_name, target_name, reason FROM dorvirex_warnings"));
            assertEquals(List.of("Alex|global|hello db"), rows(db, "SELECT player_name, channel, message FROM dorvirex_chat_logs"));
        }
    }

    /**
     * Joins the first three columns of each row with "|"; every query here selects exactly three
     * columns.
     */
    private static List<String> rows(Connection db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet result = db.createStatement().executeQuery(sql)) {
            while (result.next()) rows.add(result.getString(1) + "|" + result.getString(2) + "|" + result.getString(3));
        }
        return rows;
    }

    @Test
    void muteDurationsParse() {
        // The parser works without the constructor argument, so null is passed here.
        MuteService mutes = new MuteService(null);
        // Zero means a permanent mute, and -1 marks input that cannot be parsed.
        assertEquals(0L, mutes.parseDurationMillis("perm"));
        assertEquals(0L, mutes.parseDurationMillis("permanent"));
        assertEquals(30_000L, mutes.parseDurationMillis("30s"));
        assertEquals(600_000L, mutes.parseDurationMillis("10m"));
        assertEquals(7_200_000L, mutes.parseDurationMillis("2h"));
        // 5d is 5 × 86,400,000 ms, or 432,000,000; likewise 2h is 2 × 3,600,000, or 7,200,000.
        assertEquals(432_000_000L, mutes.parseDurationMillis("5d"));
        // Rejected are an unknown unit, a unit without a number, plain letters, empty text, and a
        // unit placed before the number.
        for (String bad : new String[] {"5x", "m", "abc", "", "h5"}) {
            assertEquals(-1L, mutes.parseDurationMillis(bad), bad);
        }
    }

    @Test
    void mistakesGetTheirUsageLine() {
        // Mod is made an operator before joining, so Mod passes the permission checks.
        s.run("join Alex", "join Steve", "op Mod", "join Mod");
        String mute = "[console] [Chat] Использование: /nchat mute <игрок> <время> [причина]";
        eq(s.run("/nchat mute Alex"), mute);
        // An unparseable duration gets the same usage line as a missing one.
        eq(s.run("/nchat mute Alex 5x"), mute);
        eq(s.run("/nchat unmute"), "[console] [Chat] Использование: /nchat unmute <игрок>");
        eq(s.run("say Alex /report Steve"), "[Alex] [Chat] Использование: /report <игрок> <причина>");
        // A non-numeric id gets the usage line, while a numeric id that does not exist is reported
        // as not found.
        eq(s.run("/nchat reports close abc"), "[console] [Chat] Использование: /nchat reports [view|close <id>|clear]");
        eq(s.run("/nchat reports close 123"), "[console] [Chat] Жалоба #123 не найдена.");
        eq(s.run("say Mod /nchat warn Steve"), "[Mod] [Chat] Использование: /nchat warn <игрок> <причина>");
        eq(s.run("say Mod /nchat mod"), "[Mod] [Chat] Использование: /nchat mod <игрок>");
        eq(s.run("/nchat broadcast title"),
                "[console] [Chat] Использование: /nchat broadcast [chat|title|actionbar|bossbar|all] <сообщение>");
    }

    @Test
    void refusalsNamePermissionSenderTargetOrCommand() {
        s.run("join Alex", "join Steve", "op Mod", "join Mod");
        // Each refusal names the permission the subcommand needs: moderation, reports, warnings or
        // broadcast.
        eq(s.run("say Alex /nchat mute Steve 5m"), "[Alex] [Chat] Нет права: dorvirex.chat.moderation");
        eq(s.run("say Alex /nchat lock"), "[Alex] [Chat] Нет права: dorvirex.chat.moderation");
        eq(s.run("say Alex /nchat reports"), "[Alex] [Chat] Нет права: dorvirex.chat.reports");
        eq(s.run("say Alex /nchat warn Steve x"), "[Alex] [Chat] Нет права: dorvirex.chat.warnings");
        eq(s.run("say Alex /nchat broadcast hi"), "[Alex] [Chat] Нет права: dorvirex.chat.broadcast");
        // Report, warn and mod need a player sender, so the console is refused.
        eq(s.run("/report Steve spam"), "[console] [Chat] Только для игроков.");
        eq(s.run("/nchat warn Steve spam"), "[console] [Chat] Только для игроков.");
        eq(s.run("/nchat mod Steve"), "[console] [Chat] Только для игроков.");
        // A target who is not online is refused by both report and the moderation panel.
        eq(s.run("say Alex /report Bob spam"), "[Alex] [Chat] Игрок Bob не в сети.");
        eq(s.run("say Mod /nchat mod Bob"), "[Mod] [Chat] Игрок Bob не в сети.");
        eq(s.run("/nchat frobnicate"), "[console] [Chat] Неизвестная команда. Введите /nchat help.");
        // The refused mute left Steve free to chat.
        eq(s.run("say Steve hi"), "[Alex] [G] Steve » hi", "[Steve] [G] Steve » hi", "[Mod] [G] Steve » hi");
    }
}
