/*
 * Drives the plug-in through console lines: join adds a player with the given permissions, tab
 * sends a tab-complete packet and prints whether it was cancelled, chat sends a slash command, and
 * any other line is a console command. Output is gathered in one buffer. Several tests edit
 * config.yml on disk and call start() again on the same folder to see what a fresh start reads
 * back.
 */
package eu.velnotra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in server with the plug-in on a temporary folder and acts through its console. */
class VelnoTraTest {
    /**
     * What Steve sees when a blocked chat command is cancelled; the sender prints its name in
     * brackets first, so this text fits only Steve.
     */
    private static final String NO_PERM = "[Steve] §cYou do not have permission for that (§4velnotra.commandchat.bypass§c).\n";
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.\n";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * A fresh folder per test; calling start() again within a test reuses it, so the saved config
     * outlives the restart.
     */
    @TempDir
    Path folder;
    Path config;
    Server server;

    @BeforeEach
    void start() throws Exception {
        // A new server points Bukkit at itself and has no players, so each start() joins them
        // again; println flushes into out, so run sees every line.
        server = new Server(folder.toFile(), new PrintStream(out, true, UTF_8));
        config = folder.resolve("plugins/VelnoTra/config.yml");
        // Steve holds nothing, Mod holds velnotra.admin, and Vip holds both bypass permissions;
        // each word after the name is one permission.
        run("join Steve", "join Mod velnotra.admin", "join Vip velnotra.commandtab.bypass velnotra.commandchat.bypass");
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // Drops earlier output so that only the text of these lines is returned.
        out.reset();
        for (String line : lines) {
            server.runLine(line);
        }
        return out.toString(UTF_8);
    }

    @Test
    void startWritesTheDefaultConfigAndKeepsAnEditedOne() throws Exception {
        assertArrayEquals(getClass().getResourceAsStream("/config.yml").readAllBytes(), Files.readAllBytes(config));
        Files.writeString(config, Files.readString(config).replace("announceConsole: true", "announceConsole: false"));
        // The default copy does not overwrite the edited file.
        start();
        assertTrue(Files.readString(config).contains("announceConsole: false"));
        // With announceConsole off, only the result line is printed, without the console notices
        // that consoleIsToldWhoTabbedWhat expects.
        assertEquals("Tab request of Steve: cancelled\n", run("tab Steve /pl"));
    }

    @Test
    void tabIsCancelledUnlessBypassed() {
        assertTrue(run("tab Steve /pl").endsWith("cancelled\n"));
        assertTrue(run("tab Vip /pl").endsWith("passed\n"));
    }

    @Test
    void tabRulesInListAndEveryTabMode() throws Exception {
        // The default tab list is /pl, /plugins, /ver and /version; a bukkit: prefix without a
        // slash, or arguments after a listed entry, still get cancelled, while /msg is not listed.
        assertTrue(run("tab Steve bukkit:pl").endsWith("cancelled\n"));
        assertTrue(run("tab Steve /pl x").endsWith("cancelled\n"));
        assertTrue(run("tab Steve /msg x").endsWith("passed\n"));
        Files.writeString(config, Files.readString(config).replace("everyTab: false", "everyTab: true"));
        start();
        // With everyTab on, a bare command name is cancelled, while /pl x, cancelled before, now
        // passes.
        assertTrue(run("tab Steve msg").endsWith("cancelled\n"));
        assertTrue(run("tab Steve /pl x").endsWith("passed\n"));
    }

    @Test
    void consoleIsToldWhoTabbedWhat() {
        assertEquals("[CONSOLE] §8[§6VelnoTra§8] §4Vip §2tabbed the: §4/pl\nTab request of Vip: passed\n", run("tab Vip /PL"));
        assertTrue(run("tab Steve /pl").startsWith("[CONSOLE] §8[§6VelnoTra§8] §4Steve §2tabbed the: §4/pl\n"
                + "[CONSOLE] §8[§6VelnoTra§8] §4Steve §cdoesn't have permission to tab: §4/pl!\n"));
    }

    @Test
    void chatCommandStartingWithAnEntryIsBlockedOnce() {
        // /plugins starts with both /pl and /plugins, yet the refusal is printed once.
        assertEquals(NO_PERM, run("chat Steve /plugins"));
        assertEquals(NO_PERM.repeat(2), run("chat Steve /PL", "chat Steve /bukkit:pl"));
        // /msg is not blocked, so the server dispatches msg, which plugin.yml does not declare.
        assertEquals("[Steve] " + UNKNOWN, run("chat Steve /msg"));
        assertEquals("[Vip] " + UNKNOWN, run("chat Vip /pl"));
    }

    @Test
    void reloadPutsAHandEditInForce() throws Exception {
        // Adds /msg as the first chat entry; this relies on the default file's key line and its
        // four-space item indent.
        Files.writeString(config, Files.readString(config).replace("blockedcmdsInChat:\n", "blockedcmdsInChat:\n    - /msg\n"));
        assertEquals("[CONSOLE] §aConfig reloaded.\n", run("velnotra reload"));
        assertEquals(NO_PERM, run("chat Steve /msg"));
    }

    @Test
    void listsBlockedTabCommands() {
        assertEquals("[CONSOLE] §6Blocked tab commands:\n[CONSOLE] §31. §6/pl\n[CONSOLE] §32. §6/plugins\n"
                + "[CONSOLE] §33. §6/ver\n[CONSOLE] §34. §6/version\n[CONSOLE] §6-----\n", run("velnotra blockedtabcmds"));
    }

    @Test
    void listsBlockedChatCommands() {
        assertEquals("[CONSOLE] §6Blocked chat commands:\n[CONSOLE] §31. §6/pl\n[CONSOLE] §32. §6/plugins\n[CONSOLE] §33. §6/ver\n"
                + "[CONSOLE] §34. §6/version\n[CONSOLE] §35. §6/?\n[CONSOLE] §6-----\n", run("velnotra blockedchatcmds"));
    }

    @Test
    void help() {
        String help = run("velnotra help");
        assertEquals(9, help.lines().count());
        assertTrue(help.contains("/velnotra delchatcmd <cmd>"));
    }

    @Test
    void addTabCommandOnceWithSpacesInForceAndSaved() throws Exception {
        // An underscore in the argument stands for a space.
        assertEquals("[CONSOLE] §aBlocked in tab: §6/msg x\n", run("velnotra addtabcmd /msg_x"));
        assertTrue(run("velnotra addtabcmd /MSG_X", "tab Steve /msg x").endsWith("cancelled\n"));
        // The saved file has /msg x as the last tab entry, straight before the chat key, in the
        // two-space layout the save writes.
        assertTrue(Files.readString(config).contains("- /msg x\n  blockedcmdsInChat:"));
        assertEquals("[CONSOLE] §aBlocked in tab: §6/a$1\n", run("velnotra addtabcmd /a$1"));
    }

    @Test
    void deleteTabCommandIgnoringCase() throws Exception {
        assertEquals("[CONSOLE] §aUnblocked in tab: §6/PL\n", run("velnotra deltabcmd /PL"));
        assertTrue(run("tab Steve /pl x").endsWith("passed\n"));
        start();
        assertTrue(run("tab Steve /pl x").endsWith("passed\n"));
    }

    @Test
    void threeChatAddsInARowAllStay() throws Exception {
        // Each add is saved, and the restart shows that no add lost an earlier one.
        run("velnotra addchatcmd /a", "velnotra addchatcmd /b", "velnotra addchatcmd /c");
        assertEquals(NO_PERM.repeat(3), run("chat Steve /a", "chat Steve /b", "chat Steve /c"));
        start();
        assertEquals(NO_PERM.repeat(3), run("chat Steve /a", "chat Steve /b", "chat Steve /c"));
    }

    @Test
    void deleteChatCommandIgnoringCase() throws Exception {
        assertEquals("[CONSOLE] §aUnblocked in chat: §6/PL\n", run("velnotra delchatcmd /PL"));
        assertEquals("[Steve] " + UNKNOWN, run("chat Steve /pl"));
        start();
        assertEquals("[Steve] " + UNKNOWN, run("chat Steve /pl"));
    }

    @Test
    void refusals() {
        // Players get no reply and no change, even Mod with velnotra.admin; the next line shows
        // that /pl is still blocked in tab.
        assertEquals("", run("chat Steve /velnotra help", "chat Mod /velnotra reload", "chat Mod /velnotra deltabcmd /pl"));
        assertTrue(run("tab Steve /pl x").endsWith("cancelled\n"));
        assertEquals("[CONSOLE] §cInvalid arguments, see /velnotra help.\n".repeat(2), run("velnotra", "velnotra a b c"));
    }
}
