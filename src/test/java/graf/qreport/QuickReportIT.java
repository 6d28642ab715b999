/*
 * Drives the built plug-in jar end to end through StubProxy by sending it console lines, then
 * checks the lines players receive and the chats they send to servers. Before each test a fresh
 * proxy over a temporary plugins folder loads the jar and five players join. Alice and Carl may
 * report, Bob and Dan sit on pvp with no permissions, and Mod holds every staff permission on
 * lobby. After each test, no log record since the last proxy start may carry an exception. The
 * helpers last, info and configure read replies and rewrite the config that the running plug-in
 * reloads.
 */
package graf.qreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import graf.qreport.stub.StubProxy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the built jar, loaded by the proxy stand-in as the proxy loads it. */
class QuickReportIT {

    /**
     * The jar path comes from the plugin.jar system property; without it, new File(null) throws
     * NullPointerException when the class loads, so no test runs.
     */
    private static final File JAR = new File(System.getProperty("plugin.jar"));

    @TempDir
    File plugins;
    StubProxy proxy;

    @BeforeEach
    void start() throws IOException {
        // JUnit gives each test a new temporary folder, so the plug-in writes its config.yml
        // afresh and no report carries over between tests.
        proxy = new StubProxy(plugins, JAR);
        proxy.run("join Alice lobby report.report");
        proxy.run("join Carl lobby report.report");
        proxy.run("join Bob pvp");
        proxy.run("join Dan pvp");
        proxy.run("join Mod lobby report.handle report.notify report.utility report.reload");
    }

    @AfterEach
    void nothingLoggedAsError() {
        // StubProxy.log is static and cleared by each StubProxy constructor, so in the start test
        // it holds only records from the second proxy on; the record's message serves as the
        // failure text.
        for (LogRecord r : StubProxy.log)
            assertEquals(null, r.getThrown(), r.getMessage());
    }

    private String last(String player) {
        List<String> received = proxy.received(player);
        // An empty string instead of an exception keeps the failure a readable assertEquals
        // mismatch when a player got nothing.
        return received.isEmpty() ? "" : received.get(received.size() - 1);
    }

    private String info(String line) {
        proxy.run("Mod /reports info");
        // Replies pile up across calls, so reduce keeps the newest line with the prefix; after two
        // info calls, for example, the second "Currently reported players: " line wins. get()
        // throws if no line matches.
        return proxy.received("Mod").stream().filter(s -> s.startsWith(line)).reduce((a, b) -> b).get();
    }

    /** Replaces text in the data folder's config.yml, then reloads it as Mod. */
    private void configure(String from, String to) throws IOException {
        Path config = new File(plugins, "QuickReport/config.yml").toPath();
        // String.replace changes every occurrence of from in the file, which is read and written
        // as UTF-8.
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
        proxy.run("Mod /reports reload");
        assertEquals("Configuration has been reloaded!", last("Mod"));
    }

    // Start

    @Test
    void startReplacesAConfigThatLacksKeysAndRegistersTheCommands(@TempDir File other) throws IOException {
        File config = new File(other, "QuickReport/config.yml");
        config.getParentFile().mkdirs();
        // This config holds only prefix and lives in a second temporary folder, so the main
        // proxy's files stay untouched.
        Files.write(config.toPath(), "prefix: '&7'\n".getBytes(StandardCharsets.UTF_8));
        // The second proxy is not ProxyServer.getInstance(), which stays the first StubProxy made
        // in the JVM, but it has its own PluginManager to check.
        StubProxy second = new StubProxy(other, JAR);
        String written = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // Both keys being present shows that the short file was replaced by the shipped one at
        // start.
        assertTrue(written.contains("report:") && written.contains("messages:"));
        // Each command must be executable by the console on the second proxy's manager.
        for (String command : new String[] { "report", "handle", "close", "reports" })
            assertTrue(second.getPluginManager().isExecutableCommand(command, second.getConsole()), command);
        assertTrue(new File(plugins, "QuickReport/config.yml").isFile());
    }

    @Test
    void commandsAnswerNoPermissionFromTheStart() {
        proxy.run("join Eve lobby");
        proxy.run("Eve /report Bob");
        assertEquals("You do not have permission to do that.", last("Eve"));
        proxy.run("Eve /handle Bob");
        assertEquals("You do not have permission to do that.", last("Eve"));
    }

    // /report

    @Test
    void reportBroadcastsWithAClickThatHandlesTheSuspect() {
        proxy.run("Alice /report Bob 1");
        assertEquals("[Report] Your report has been sent to the staff.", last("Alice"));
        assertEquals("[Report] Alice reported Bob for Hacking. Click to handle. {RUN_COMMAND /handle Bob}", last("Mod"));
        // The stub appends each click as {ACTION value}; the regex keeps only the value, here
        // "/handle Bob", and Mod runs it as if clicking.
        proxy.run("Mod " + last("Mod").replaceAll(".*\\{RUN_COMMAND (.*)}", "$1"));
        assertEquals("[Report] You are now handling Bob.", last("Mod"));
    }

    @Test
    void reportRefusals() {
        proxy.run("join Vip lobby report.bypass");
        // A non-number and 4 both answer with the reason list, whose last line "3 - Insults" shows
        // that three reasons are configured.
        String[][] cases = {
            { "Alice /report Bob", "[Report] /report <player> <reason number>" },
            { "Alice /report Nobody 1", "[Report] That player cannot be reported." },
            { "Alice /report Alice 1", "[Report] That player cannot be reported." },
            { "Alice /report Vip 1", "[Report] That player cannot be reported." },
            { "Alice /report Bob x", "3 - Insults" },
            { "Alice /report Bob 4", "3 - Insults" },
        };
        for (String[] c : cases) {
            proxy.run(c[0]);
            assertEquals(c[1], last("Alice"), c[0]);
        }
        // Reporting Bob again with another reason is refused, so the duplicate check goes by
        // suspect, not by reason.
        proxy.run("Alice /report Bob 2");
        proxy.run("Alice /report Bob 3");
        assertEquals("[Report] You have already reported that player.", last("Alice"));
    }

    @Test
    void withOneReasonAReportTakesOnlyTheName() throws IOException {
        // Removing the second and third reason leaves one, so a number is refused with the short
        // usage and a bare name is reported as UNSPECIFIED.
        configure("  - Spam\n  - Insults\n", "");
        proxy.run("Alice /report Bob 1");
        assertEquals("[Report] /report <player>", last("Alice"));
        proxy.run("Alice /report Bob");
        assertTrue(last("Mod").contains("Alice reported Bob for UNSPECIFIED"));
    }

    // /handle and /close

    @Test
    void handleSendsTheHandlerToTheSuspectsServer() {
        proxy.run("join Mod2 lobby report.handle");
        proxy.run("Mod /handle Bob");
        assertEquals("[Report] That player has no open report or is already handled.", last("Mod"));
        proxy.run("Alice /report Bob 1");
        proxy.run("Mod /handle Bob");
        // The stub's connect sets the player's server at once, so Mod is on pvp right after the
        // command.
        assertEquals("pvp", proxy.getPlayer("Mod").getServer().getInfo().getName());
        // Mod2 may handle reports, yet Bob's case is already taken by Mod.
        proxy.run("Mod2 /handle Bob");
        assertEquals("[Report] That player has no open report or is already handled.", last("Mod2"));
        proxy.run("Mod2 /handle");
        assertEquals("/handle <Name>", last("Mod2"));
    }

    @Test
    void closeRunsTheClosingAndTellsTheReporters() {
        proxy.run("Mod /close ban");
        assertEquals("[Report] You are not handling a report.", last("Mod"));
        proxy.run("Alice /report Bob 1");
        proxy.run("Carl /report Bob 2");
        proxy.run("Mod /handle Bob");
        proxy.run("Mod /close nope");
        // An unknown closing answers with a line naming the choices, ban and warn among them.
        assertTrue(last("Mod").contains("ban") && last("Mod").contains("warn"));
        proxy.run("Mod /close ban");
        // Three chats: the ban command first, then one message per reporter in either order, all
        // sent by Mod on pvp.
        assertEquals(3, proxy.chats.size());
        assertEquals("pvp Mod: /ban Bob Reported and checked by staff", proxy.chats.get(0));
        assertTrue(proxy.chats.contains("pvp Mod: /msg Alice The player you reported has been banned."));
        assertTrue(proxy.chats.contains("pvp Mod: /msg Carl The player you reported has been banned."));
        assertEquals("[Report] A player you reported has been dealt with. Thank you!", last("Alice"));
        assertEquals("[Report] A player you reported has been dealt with. Thank you!", last("Carl"));
        assertEquals("[Report] The reports against Bob are closed.", last("Mod"));
        assertEquals("Currently reported players: 0", info("Currently reported players: "));
    }

    // /reports

    @Test
    void reportsShowsNameVersionAndAuthor() {
        proxy.run("Mod /reports");
        // Mod has received nothing before this, so index 0 is the header; the expected text ends
        // with a space.
        assertEquals("=== QuickReport [Version 1.0] coded by graf === ", proxy.received("Mod").get(0));
    }

    @Test
    void reloadRereadsTheConfigFile() throws IOException {
        configure("Your report has been sent", "Thanks, your report went");
        proxy.run("Alice /report Bob 1");
        assertEquals("[Report] Thanks, your report went to the staff.", last("Alice"));
        proxy.run("join Helper lobby report.utility");
        // Helper holds report.utility but not report.reload, so reload is refused with the
        // prefixed message.
        proxy.run("Helper /reports reload");
        assertEquals("[Report] You do not have permission to do that.", last("Helper"));
    }

    @Test
    void toggleStopsAndRestartsBroadcasts() {
        proxy.run("Mod /reports toggle");
        assertEquals("[Report] You no longer receive report messages.", last("Mod"));
        proxy.run("Alice /report Bob 1");
        // While toggled off, Mod's last line stays the toggle reply, which shows that Alice's
        // broadcast did not reach Mod.
        assertEquals("[Report] You no longer receive report messages.", last("Mod"));
        proxy.run("Mod /reports toggle");
        assertEquals("[Report] You now receive report messages.", last("Mod"));
        proxy.run("Carl /report Bob 1");
        assertTrue(last("Mod").startsWith("[Report] Carl reported Bob"));
    }

    @Test
    void topListsTheMostReportedFirst() {
        proxy.run("Alice /report Dan 1");
        proxy.run("Alice /report Bob 1");
        proxy.run("Carl /report Bob 1");
        // Dan has one report and Bob two, so with max 1 only Bob shows, with his count and a
        // suggested /handle; the header is the line just before it.
        proxy.run("Mod /reports top 1");
        assertEquals("  Bob [2] on server pvp {SUGGEST_COMMAND /handle Bob}", last("Mod"));
        assertEquals("[Report] Most reported players:", proxy.received("Mod").get(proxy.received("Mod").size() - 2));
        proxy.run("Mod /reports top x");
        assertEquals("Max results argument must be a number!", last("Mod"));
        proxy.run("Mod /reports top");
        assertEquals("/reports top <max>", last("Mod"));
    }

    @Test
    void infoCountsReportedSupervisedAndListening() {
        proxy.run("Alice /report Bob 1");
        proxy.run("Alice /report Dan 1");
        proxy.run("Mod /handle Bob");
        assertEquals("Currently reported players: 2", info("Currently reported players: "));
        assertEquals("Players under supervision: 1", info("Players under supervision: "));
        // Among the joined players only Mod holds report.notify, so there is one listener.
        assertEquals("Staff listening to report messages: 1", info("Staff listening"));
    }

    // Login, disconnect and expiry

    @Test
    void disconnectStopsListeningAndDropsTheSuspectsReportsAndTheHandlersCase() {
        proxy.run("join Mod2 lobby report.notify");
        proxy.run("Alice /report Bob 1");
        assertTrue(last("Mod2").startsWith("[Report] Alice reported Bob"));
        // Mod2 leaving ends its listening, and Bob leaving drops his open report, as the next two
        // counts show.
        proxy.run("leave Mod2");
        proxy.run("leave Bob");
        assertEquals("Currently reported players: 0", info("Currently reported players: "));
        assertEquals("Staff listening to report messages: 1", info("Staff listening"));
        proxy.run("Alice /report Dan 1");
        proxy.run("Mod /handle Dan");
        // Mod leaves while handling Dan; Mod3, a new listener, still gets Carl's later report of
        // Dan.
        proxy.run("leave Mod");
        proxy.run("join Mod3 lobby report.notify");
        proxy.run("Carl /report Dan 1");
        assertTrue(last("Mod3").startsWith("[Report] Carl reported Dan"));
    }

    @Test
    void expiryDropsEveryUnhandledReportOlderThanTheTimeout() throws Exception {
        // A timeout of 0 lets a report expire once any time has passed; the sleep makes time pass,
        // and tick runs the plug-in's scheduled tasks once.
        configure("timeout: 5", "timeout: 0");
        proxy.run("Alice /report Bob 1");
        proxy.run("Alice /report Dan 1");
        proxy.run("Carl /report Dan 1");
        proxy.run("Mod /handle Bob");
        Thread.sleep(5);
        proxy.run("tick");
        // Dan's two unhandled reports are gone, while Bob, who is handled, stays reported and
        // supervised.
        assertEquals("Currently reported players: 1", info("Currently reported players: "));
        assertEquals("Players under supervision: 1", info("Players under supervision: "));
    }
}
