/*
 * Checks how the effective limits scale with attack mode, critical-database scores and player
 * history. Each test sets small limits and percentages, then compares players or addresses that
 * differ only in standing. Where the kick or the denial happens within a run of commands or pings
 * shows which limit was in force. The commands helper fires the same spawn command a given number
 * of times.
 */
package al.dardan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import al.dardan.standin.StandInPlayer;

import com.velocitypowered.api.event.command.CommandExecuteEvent;

import java.nio.file.Path;
import java.time.Duration;

import net.kyori.adventure.text.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustAndAttackModeTest {
    @Test
    void attackModeTightensLimitsUntilTrafficCalmsDown(@TempDir Path data) throws Exception {
        // The command limit of 10 drops to 5 while attack mode is on. New-player tracking is
        // disabled so that it cannot lower the limit for the player who joins during the attack.
        try (StartedPlugin plugin = StartedPlugin.start(data, "ai-attack-mode.max-pings-per-second=5", "ai-attack-mode.activation-score=25",
                "ai-attack-mode.limit-percent=50", "ai-attack-mode.min-active-seconds=3", "ai-attack-mode.score-decay-per-second=100",
                "command-spam.max-commands=10", "database.new-player.enabled=false")) {
            StandInPlayer staff = plugin.join("Staff", "198.51.100.1", "system.team");
            StandInPlayer before = plugin.join("Before", "198.51.100.2");
            // Six commands stay under the normal limit of 10.
            commands(plugin, before, 6);
            assertTrue(before.isOnline(), before.disconnectReason());

            // Forty pings from different addresses in a burst go far past 5 per second and push
            // the score beyond 25.
            for (int i = 0; i < 40; i++) {
                plugin.ping("203.0.113." + (100 + i));
            }
            assertTrue(plugin.command("vsecurity stats").contains("AI Attack Mode: ACTIVE"));
            assertTrue(staff.messages().stream().anyMatch(line -> line.contains("AI Attack Mode enabled. Reason: ping")), staff.messages().toString());
            StandInPlayer during = plugin.join("During", "198.51.100.3");
            // The same six commands now go past the halved limit of 5.
            commands(plugin, during, 6);
            assertFalse(during.isOnline());

            // Attack mode stays on for at least 3 seconds, then drops away as the score decays by
            // 100 per second. The eight-second wait covers both.
            assertTrue(StartedPlugin.waitFor(() -> plugin.command("vsecurity stats").contains("AI Attack Mode: normal"), Duration.ofSeconds(8)));
            assertTrue(staff.messages().stream().anyMatch(line -> line.contains("AI Attack Mode disabled. Reason: traffic-normalized")));
        }
    }

    @Test
    void criticalScoresTightenLimitsAndSurviveARestart(@TempDir Path data) throws Exception {
        // A threshold of 3 flags the address once its score reaches 3. A ping limit of 10 makes
        // the reduced limit measurable.
        String[] settings = {"database.critical.score-threshold=3", "ping-limit.max-pings=10"};
        try (StartedPlugin plugin = StartedPlugin.start(data, settings)) {
            StandInPlayer staff = plugin.join("Staff", "198.51.100.1", "system.team");
            // The add and remove of this address bring its score to 3/3, and the team is told it
            // was flagged.
            plugin.command("vsecurity add temporary 203.0.113.40");
            plugin.command("vsecurity remove temporary 203.0.113.40");
            assertTrue(staff.messages().stream().anyMatch(line -> line.contains("Critical database flagged command IP: 203.0.113.40 Score: 3/3")), staff.messages().toString());
        }
        // This start writes no settings, so the config from the first start, threshold included,
        // stays in effect, and the score is read back from the critical database.
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            // Held to 60 percent of the ping limit: 6 pings pass and the seventh is denied.
            for (int i = 0; i < 6; i++) {
                assertTrue(plugin.ping("203.0.113.40"));
                assertTrue(plugin.ping("203.0.113.41"));
            }
            assertFalse(plugin.ping("203.0.113.40"));
            assertTrue(plugin.ping("203.0.113.41"));
        }
    }

    @Test
    void newPlayersGetLowerLimitsAndTrustedPlayersHigherOnes(@TempDir Path data) throws Exception {
        // A limit of 4 gives new players 2 commands at 50 percent and trusted players 8 at 200
        // percent. Trust needs 2 joins and at least 1 second of play.
        String[] settings = {"command-spam.max-commands=4", "database.new-player.watch-until-joins=3", "database.new-player.limit-percent=50",
            "database.whitelist.min-joins=2", "database.whitelist.min-play-seconds=1", "database.whitelist.limit-percent=200"};
        try (StartedPlugin plugin = StartedPlugin.start(data, settings)) {
            StandInPlayer veteran = plugin.join("Veteran", "198.51.100.70");
            // The 1.1-second wait before the disconnect goes past the one-second playtime minimum.
            Thread.sleep(1100);
            veteran.disconnect(Component.text("bye"));
        }
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            // Its second join and the playtime of the first make the veteran trusted: 8 commands.
            StandInPlayer veteran = plugin.join("Veteran", "198.51.100.70");
            // Six commands are under the trusted limit of 8.
            commands(plugin, veteran, 6);
            assertTrue(veteran.isOnline());
            // A first join is a new player's: 2 commands.
            StandInPlayer newcomer = plugin.join("Newcomer", "198.51.100.71");
            // Three commands go past the new player's limit of 2.
            commands(plugin, newcomer, 3);
            assertFalse(newcomer.isOnline());
        }
    }

    private static void commands(StartedPlugin plugin, StandInPlayer player, int count) {
        for (int i = 0; i < count; i++) {
            plugin.fire(new CommandExecuteEvent(player, "spawn"));
        }
    }
}
