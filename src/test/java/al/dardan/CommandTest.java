/*
 * Exercises the plug-in's console command through StartedPlugin, with a fresh data directory for
 * each test, and checks both the text the console receives and the effects on joins, files and
 * staff messages. Each test starts the plug-in, which writes config.properties and opens the four
 * SQLite databases. It then issues commands such as stats, add, remove, reset, lockdown and
 * firewall test, and closes the plug-in, which shuts the proxy down. Settings given to start are
 * written before the plug-in reads them, while edits made later only apply after a config reload
 * command.
 */
package al.dardan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import al.dardan.standin.StandInPlayer;

import com.velocitypowered.api.event.command.CommandExecuteEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    /**
     * Both the -wal check after the start and the check after close loop over these names, so a
     * database added to the plug-in must be listed here for the test to cover it.
     */
    private static final List<String> DATABASES = List.of("databasealways.db", "databasetemporary.db", "databasecritical.db", "databasenewplayer.db");

    @Test
    void startOpensEverythingAndShutdownClosesTheDatabases(@TempDir Path data) throws Exception {
        // No settings are given, so no config.properties exists beforehand, and the assertion
        // below shows that the start wrote one itself.
        StartedPlugin plugin = StartedPlugin.start(data);
        assertTrue(Files.exists(data.resolve("config.properties")));
        // SQLite keeps a -wal file beside each database it holds open, and removes it on close.
        for (String database : DATABASES) {
            assertTrue(Files.exists(data.resolve(database + "-wal")), database);
        }
        // Stats runs while every database is open, so the fail-safe must report itself inactive.
        assertTrue(plugin.command("vsecurity stats").contains("Fail-safe: inactive"));
        // Close is called directly instead of through try-with-resources, because the -wal files
        // must be checked after the shutdown has finished.
        plugin.close();
        for (String database : DATABASES) {
            assertFalse(Files.exists(data.resolve(database + "-wal")), database);
        }
    }

    @Test
    void configReloadReadsTheEditedFile(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            // The new lines are appended after the migrated defaults, and the reply shows that the
            // reloaded prefix is already in use: it prints as Guard, without the &6 code.
            Files.writeString(data.resolve("config.properties"), "general.prefix=&6Guard\nping-limit.max-pings=8\n", StandardOpenOption.APPEND);
            assertEquals("Guard Config reloaded.", plugin.command("vsecurity config reload"));
            // A value equal to an old default is kept once the file has been migrated.
            assertTrue(Files.readAllLines(data.resolve("config.properties")).contains("ping-limit.max-pings=8"));
        }
    }

    @Test
    void statsCountPlayersAndBlocks(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            // One player joins and one block is added in each scope, so each count line in stats
            // must read exactly 1.
            plugin.join("Sam", "198.51.100.4");
            plugin.command("vsecurity add temporary 203.0.113.9");
            plugin.command("vsecurity add always 203.0.113.10");
            String stats = plugin.command("vsecurity stats");
            assertTrue(stats.contains("Online: 1"), stats);
            assertTrue(stats.contains("Temporary IP blocks: 1"), stats);
            assertTrue(stats.contains("Permanent IP blocks: 1"), stats);
            // Nothing in this test produces traffic, so attack mode stays normal.
            assertTrue(stats.contains("AI Attack Mode: normal"), stats);
        }
    }

    @Test
    void lockdownSwitchesOnceAndTellsTheTeam(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            // The system.team permission makes this player a receiver of team notices, and its
            // message list is checked at the end.
            StandInPlayer staff = plugin.join("Staff", "198.51.100.1", "system.team");
            assertTrue(plugin.command("vsecurity lockdown on").endsWith("Lockdown enabled."));
            // A second enable changes nothing and sends no notice to the team.
            assertTrue(plugin.command("vsecurity lockdown on").endsWith("Lockdown is already enabled."));
            assertTrue(plugin.command("vsecurity stats").contains("Lockdown: ON"));
            assertTrue(plugin.command("vsecurity lockdown off").endsWith("Lockdown disabled."));
            // Only the enable and the disable reach the team, so the count is 2: the repeated on
            // added nothing.
            assertEquals(2, staff.messages().size(), staff.messages().toString());
            assertTrue(staff.messages().get(0).contains("Lockdown mode enabled by console"));
        }
    }

    @Test
    void firewallDryRunShowsEachBackendsCommandLines(@TempDir Path data) throws Exception {
        Path config = data.resolve("config.properties");
        // Port 25577 is set here and must appear in the rules of every backend.
        try (StartedPlugin plugin = StartedPlugin.start(data, "iptable.firewall-mode=iptables", "iptable.proxy-port=25577")) {
            String iptables = plugin.command("vsecurity firewall test 203.0.113.9");
            assertTrue(iptables.contains("Block command: iptables -I INPUT -s 203.0.113.9 -p tcp --dport 25577 -j DROP"), iptables);
            assertTrue(iptables.contains("Unblock command: iptables -D INPUT -s 203.0.113.9 -p tcp --dport 25577 -j DROP"), iptables);
            // The test command only shows the command lines and must not run them.
            assertTrue(iptables.contains("No firewall command was executed."));

            // Appending a new mode line and reloading switches the backend inside the same running
            // plug-in, without a restart.
            Files.writeString(config, "iptable.firewall-mode=ufw\n", StandardOpenOption.APPEND);
            plugin.command("vsecurity config reload");
            String ufw = plugin.command("vsecurity firewall test 203.0.113.9");
            assertTrue(ufw.contains("Block command: ufw insert 1 deny from 203.0.113.9 to any port 25577 proto tcp"), ufw);
            assertTrue(ufw.contains("Unblock command: ufw --force delete deny from 203.0.113.9 to any port 25577 proto tcp"), ufw);

            Files.writeString(config, "iptable.firewall-mode=windows\n", StandardOpenOption.APPEND);
            plugin.command("vsecurity config reload");
            String netsh = plugin.command("vsecurity firewall test 203.0.113.9");
            // The Windows rule carries the IP in its name, so the unblock line deletes it by name
            // and direction alone, with no address or port.
            assertTrue(netsh.contains("Block command: netsh advfirewall firewall add rule name=VeloCitySecurity-203.0.113.9 dir=in action=block remoteip=203.0.113.9 protocol=TCP localport=25577"), netsh);
            assertTrue(netsh.contains("Unblock command: netsh advfirewall firewall delete rule name=VeloCitySecurity-203.0.113.9 dir=in"), netsh);

            // A wildcard address would match every host, so it never makes a rule.
            assertTrue(plugin.command("vsecurity firewall test 0.0.0.0").contains("Block command: invalid-ip"));
        }
    }

    @Test
    void addAndRemoveBlocksByScope(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            // An always block takes effect at once, and the next join from that address is
            // refused.
            assertTrue(plugin.command("vsecurity add always 203.0.113.7").endsWith("Permanent IP block added: 203.0.113.7"));
            assertFalse(plugin.join("Alex", "203.0.113.7").isOnline());
            // Removing from the wrong scope leaves the permanent block in place and tells the
            // console so.
            assertTrue(plugin.command("vsecurity remove temporary 203.0.113.7").endsWith("This IP was not blocked: 203.0.113.7"));
            assertTrue(plugin.command("vsecurity remove always 203.0.113.7").endsWith("IP block removed: 203.0.113.7"));
            assertTrue(plugin.join("Alex", "203.0.113.7").isOnline());
            // A scope other than temporary or always is rejected with a hint listing the two valid
            // ones.
            assertTrue(plugin.command("vsecurity add forever 203.0.113.7").endsWith("Use temporary or always."));
        }
    }

    @Test
    void resetClearsOneScopeAndCountsIt(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            plugin.command("vsecurity add temporary 203.0.113.1");
            plugin.command("vsecurity add temporary 203.0.113.2");
            plugin.command("vsecurity add always 203.0.113.3");
            // Only the two temporary blocks are counted and cleared: the first address can join
            // again while the permanent block still refuses Ben.
            assertTrue(plugin.command("vsecurity reset temporary").endsWith("Removed: 2"));
            assertTrue(plugin.join("Ann", "203.0.113.1").isOnline());
            assertFalse(plugin.join("Ben", "203.0.113.3").isOnline());
            // Resetting the always scope then clears its single entry.
            assertTrue(plugin.command("vsecurity reset always").endsWith("Removed: 1"));
            assertTrue(plugin.join("Ben", "203.0.113.3").isOnline());
        }
    }

    @Test
    void permissionUsageAndSuggestions(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            StandInPlayer player = plugin.join("Guest", "198.51.100.2");
            StandInPlayer admin = plugin.join("Admin", "198.51.100.3", "system.admin");
            // A player without permission is refused and gets exactly one message, and the
            // lockdown stays off, as the stats line below confirms.
            plugin.proxy.getCommandManager().execute(player, "vsecurity lockdown on");
            assertEquals(List.of("VSecuirty -> You do not have permission to use this command."), player.messages());
            assertTrue(plugin.command("vsecurity stats").contains("Lockdown: OFF"));
            // system.admin is enough to run the command, and the reply goes to that player, not to
            // the console.
            plugin.proxy.getCommandManager().execute(admin, "vsecurity lockdown on");
            assertTrue(admin.messages().contains("VSecuirty -> Lockdown enabled."), admin.messages().toString());

            // Leaving out the IP argument prints the usage line instead of running the add.
            String usage = plugin.command("vsecurity add temporary");
            assertTrue(usage.contains("/vsecurity <add/remove> <temporary/always> <ip>"), usage);
            // The match ignores case, so Lo completes to lockdown. After add and a space, the two
            // scopes are offered in this order.
            assertEquals(List.of("lockdown"), plugin.proxy.getCommandManager().suggest(admin, "vsecurity Lo"));
            assertEquals(List.of("temporary", "always"), plugin.proxy.getCommandManager().suggest(admin, "vsecurity add "));
        }
    }

    @Test
    void sanityCheckStopsTheStartOnlyWhenWarnOnlyIsOff(@TempDir Path data) throws Exception {
        // warn-only=false together with a limbo.mode value that the sanity check rejects stops the
        // start. Stats then prints nothing and no database file is created. Separate
        // subdirectories keep the two starts from sharing a config.
        try (StartedPlugin plugin = StartedPlugin.start(data.resolve("strict"), "config-sanity-check.warn-only=false", "limbo.mode=sometimes")) {
            assertEquals("", plugin.command("vsecurity stats"));
            assertFalse(Files.exists(data.resolve("strict/databasealways.db")));
        }
        // With warn-only left at its default, the same bad value does not prevent a normal start.
        try (StartedPlugin plugin = StartedPlugin.start(data.resolve("lenient"), "limbo.mode=sometimes")) {
            assertTrue(plugin.command("vsecurity stats").contains("Fail-safe: inactive"));
        }
    }

    @Test
    void failSafeGoesOnWithoutTheDatabases(@TempDir Path data) throws Exception {
        // A directory where the database file belongs cannot be opened.
        Files.createDirectories(data.resolve("databasealways.db"));
        // The start goes on in fail-safe mode, and stats names the missing database.
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            String stats = plugin.command("vsecurity stats");
            assertTrue(stats.contains("IP table database: not available"), stats);
            assertTrue(stats.contains("Fail-safe: active (databases unavailable"), stats);
            // Block commands refuse to run while the IP table database is missing.
            assertTrue(plugin.command("vsecurity add temporary 203.0.113.5").contains("IP table database is not available"));

            // The in-memory limits still apply without the databases: ten commands in a row exceed
            // the spam limit and the player is kicked.
            StandInPlayer player = plugin.join("Spammer", "198.51.100.8");
            for (int i = 0; i < 10; i++) {
                plugin.fire(new CommandExecuteEvent(player, "spawn"));
            }
            assertFalse(player.isOnline());
            assertTrue(player.disconnectReason().contains("Please do not spam commands."));
        }
        // When continuing without databases is turned off, the start stops, and stats returns
        // nothing.
        try (StartedPlugin plugin = StartedPlugin.start(data, "failsafe.continue-without-databases=false")) {
            assertEquals("", plugin.command("vsecurity stats"));
        }
    }
}
