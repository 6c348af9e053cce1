/*
 * Checks the plug-in's startup and configuration handling against a server that is started fresh
 * for each test in a temporary folder, with Alex holding the admin permission and Steve as a plain
 * player. Each test drives the server through console or player input lines and asserts on the
 * printed output. It also inspects files under the plug-in's data folder: default files written on
 * start, mutes kept across a restart, backups made when modules or defaults are rewritten, a
 * broken file rejected on reload, and config values checked or raised to their minimum.
 */
package dev.dorvirex.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    /**
     * JUnit gives each test its own empty folder, so files written or edited by one test never
     * reach the next.
     */
    @TempDir
    Path folder;
    TestServer server;

    @BeforeEach
    void start() {
        server = new TestServer(folder);
        // Steve is online in every test, so any global line Alex sends is expected to show up
        // under Steve's prefix.
        server.run("join Alex", "perm Alex dorvirex.chat.admin", "join Steve");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void startInstallsDefaultsAndKeepsMutesAcrossRestart() {
        for (String path : List.of("config.yml", "modules.yml", "rules.yml", "messages.yml", "locales/ru_RU.yml", "locales/en_US.yml",
                "channels.yml", "formats.yml", "conditions.yml", "broadcasts.yml", "announcements.yml", "command-spy.yml", "filters.yml",
                "storage.yml", "themes/modern.yml", "themes/minimal.yml", "themes/dark.yml", "themes/ocean.yml", "themes/sunset.yml",
                "themes/fantasy.yml", "themes/staff.yml")) {
            assertTrue(Files.isRegularFile(server.file(path)), path);
        }
        // The counts come from the default files just installed; editing any default channel,
        // format, theme or condition changes this expected line.
        assertTrue(server.run("/nchat validate").contains("[console] OK Config valid. 5 channels, 6 formats, 7 themes, 1 conditions"));

        server.run("/nchat mute Steve 1h spam");
        // The new server instance reuses the folder but keeps none of the earlier joins, so the
        // mute can only come back from data/mutes.yml, and Steve must join again.
        server.restart();
        assertTrue(server.read("data/mutes.yml").contains("spam"));
        assertTrue(server.run("/nchat mutes").contains("Steve"));
        assertTrue(server.run("join Steve", "say Steve hello").contains("[Steve] [Chat] Сообщение заблокировано: spam"));
    }

    @Test
    void moduleToggleWritesModulesWithBackupAndTakesEffect() {
        String out = server.run("/nchat module global-chat global off");
        assertTrue(out.contains("[console] [Chat] Модуль global-chat: off"));
        assertTrue(out.contains("[console] [Chat] Перезагрузка завершена."));
        assertTrue(server.read("modules.yml").contains("global-chat: false"));
        // Exactly one backup is expected, because modules.yml has been rewritten once at this
        // point.
        assertEquals(1, backups("modules.yml"));
        assertTrue(server.run("say Alex hello").contains("[Alex] [Chat] Сообщение заблокировано: channel disabled"));

        // Toggle flips the module from off back to on, so global chat delivers again.
        server.run("/nchat module global-chat global toggle");
        assertTrue(server.run("say Alex hello").contains("[Steve] [G] Alex » hello"));
        assertTrue(server.run("/nchat module nothing global on").contains("Неизвестный модуль: nothing"));
        // With no state argument, the command prints the module list instead of changing anything.
        assertTrue(server.run("/nchat module anticaps").contains("[console] Модули: global-chat, local-chat"));
    }

    @Test
    void defaultsRestoreChangedFilesAndKeepBackups() throws Exception {
        server.edit("config.yml", "default-theme: modern", "default-theme: ocean");
        // The file is edited and reloaded, so the about page should now show the edited theme.
        assertTrue(server.run("say Alex /nchat about").contains("Тема: ocean"));

        String out = server.run("/nchat defaults");
        assertTrue(out.contains("[console] [Chat] Перезагрузка завершена."));
        assertTrue(server.read("config.yml").contains("default-theme: modern"));
        assertEquals(1, backups("config.yml"));
        assertTrue(server.run("say Alex /nchat about").contains("Тема: modern"));
    }

    @Test
    void brokenFileFailsReloadAndKeepsTheRunningConfig() throws Exception {
        // The file is written directly, without a reload, so the next command is the first to
        // parse the malformed YAML.
        Files.writeString(server.file("channels.yml"), "channels: [broken");
        String out = server.run("/nchat reload");
        assertTrue(out.contains("[console] [Chat] Ошибка перезагрузки, подробности в консоли."));
        // Validate reports on the broken file on disk, while the next line shows the last good
        // config still running.
        assertTrue(server.run("/nchat validate").contains("[console] FAIL channels.yml has no channels section"));
        assertTrue(server.run("say Alex hello").contains("[Steve] [G] Alex » hello"));
    }

    @Test
    void configFailuresAndClampedValues() {
        server.edit("config.yml", "default-channel: global", "default-channel: nowhere");
        assertTrue(server.run("/nchat validate").contains("FAIL Default channel is missing: nowhere"));
        // Each bad value is put back before the next one, so every validate run reports a single
        // failure.
        server.edit("config.yml", "default-channel: nowhere", "default-channel: global");

        server.edit("config.yml", "default-theme: modern", "default-theme: neon");
        assertTrue(server.run("/nchat validate").contains("FAIL Default theme is missing: neon"));
        server.edit("config.yml", "default-theme: neon", "default-theme: modern");

        // Values under their minimum are raised to it: max-length 0 keeps one character, a boss bar
        // lasts at least 20 ticks.
        server.edit("config.yml", "max-length: 256", "max-length: 0");
        server.edit("broadcasts.yml", "duration-ticks: 100", "duration-ticks: 1");
        // The trailing newline proves the message stops after one character: "hello" cut to
        // max-length 1 is "h".
        assertTrue(server.run("say Alex hello").contains("[Steve] [G] Alex » h\n"));
        server.run("/nchat broadcast bossbar n");
        // A duration of 1 is raised to 20 ticks, so after 19 ticks the bar is still shown, and one
        // more tick hides it.
        assertFalse(server.run("wait 19").contains("bossbar hidden"));
        assertTrue(server.run("wait 1").contains("[Steve] bossbar hidden"));

        // The local format's parts list becomes empty, and the old list is kept under a separate
        // key, so the YAML still parses and only the empty-parts check fails.
        server.edit("formats.yml", "parts: [\"{theme:label}[L]\"", "parts: []\n    old: [\"{theme:label}[L]\"");
        assertTrue(server.run("/nchat validate").contains("FAIL Format local has no parts"));
    }

    @Test
    void adminListsShowTheirValues() {
        String out = server.run("say Alex /nchat help", "say Alex /nchat help storage", "say Alex /nchat help nothing");
        assertTrue(out.contains("[Alex] Разделы: player, admin, moderation, reports, filters, storage"));
        assertTrue(out.contains("[Alex] Хранилище (storage.yml: sqlite или mysql)"));
        // Splitting with limit -1 counts every occurrence: the section list is expected twice,
        // from the plain help and from the unknown topic, but not from the storage page.
        assertEquals(2, out.split("Разделы:", -1).length - 1);

        out = server.run("say Alex /nchat about", "say Alex /nchat status", "say Alex /nchat doctor Steve", "say Alex /nchat modules");
        assertTrue(out.contains("[Alex] Dorvirex Chat 1.0.0"));
        assertTrue(out.contains("[Alex] Статус Онлайн: 2 | Тема: modern"));
        assertTrue(out.contains("PlaceholderAPI ON"));
        assertTrue(out.contains("[Alex] Диагностика: Steve"));
        assertTrue(out.contains("[Alex] Канал: global | Тема: modern | Группа: default | Мир: world"));
        assertTrue(out.contains("global-chat ON | local-chat ON"));

        assertTrue(server.run("say Steve /nchat doctor").contains("[Steve] [Chat] Нет права: dorvirex.chat.doctor"));
        // The console is refused because the doctor command needs a player.
        assertTrue(server.run("/nchat doctor").contains("[console] [Chat] Только для игроков."));
    }

    @Test
    void tabCompletesSubCommandsAndModules() {
        assertTrue(server.run("tab Alex /nchat ").contains("[Alex] tab: help, about, status, doctor, validate, modules, module, reload"));
        // The expected list is not narrowed by the typed prefix "an": both module names are still
        // offered.
        assertTrue(server.run("tab Alex /nchat module an").contains("[Alex] tab: global-chat, local-chat"));
        // The newline after "global" makes sure it is the only scope suggested.
        assertTrue(server.run("tab Alex /nchat module anticaps ").contains("[Alex] tab: global\n"));
        assertTrue(server.run("tab Alex /nchat module anticaps global ").contains("[Alex] tab: on, off, toggle"));
        assertTrue(server.run("tab Alex /nov chat mute ").contains("[Alex] tab: Alex, Steve"));
    }

    private long backups(String name) {
        // A backup counts only if its name starts with the file name followed by a dot; listFiles
        // returns null when the backups folder does not exist, which counts as zero.
        File[] files = server.file("backups").toFile().listFiles((dir, file) -> file.startsWith(name + "."));
        return files == null ? 0 : files.length;
    }
}
