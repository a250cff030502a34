/*
 * Checks each rate limit by sending a burst of events past a small configured maximum and
 * asserting that the excess is denied or the player is kicked with the matching message. The
 * limits are lowered through start settings so that a handful of events is enough, and a limit
 * that would trip first is disabled where it would get in the way. Events go through
 * StartedPlugin.fire, which returns the event so its result and suggestions can be read after the
 * listeners have run.
 */
package al.dardan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import al.dardan.standin.StandInPlayer;

import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.player.TabCompleteEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimiterTest {
    @Test
    void pingFloodBlocksTheIp(@TempDir Path data) throws Exception {
        // With max-pings=3, three pings pass and the fourth is denied. A second address keeps its
        // own count, and the flooded address is blocked at login afterwards.
        try (StartedPlugin plugin = StartedPlugin.start(data, "ping-limit.max-pings=3")) {
            for (int i = 0; i < 3; i++) {
                assertTrue(plugin.ping("203.0.113.20"));
            }
            assertFalse(plugin.ping("203.0.113.20"));
            assertTrue(plugin.ping("203.0.113.21"));
            assertFalse(plugin.join("Pinger", "203.0.113.20").isOnline());
        }
    }

    @Test
    void connectionFloodIsBlockedButBedrockNamesPass(@TempDir Path data) throws Exception {
        // With the rejoin limit off, only the connection limit can refuse the five quick joins
        // from one address, since the maximum is 2.
        try (StartedPlugin plugin = StartedPlugin.start(data, "connection-limit.max-connections=2", "rejoin-limit.enabled=false")) {
            StandInPlayer last = null;
            for (int i = 0; i < 5; i++) {
                last = plugin.join("Steve", "203.0.113.30");
            }
            assertTrue(last.disconnectReason().contains("Too many connections from your IP address."), last.disconnectReason());
            for (int i = 0; i < 5; i++) {
                // Names beginning with a dot pass all five joins from a single address, as the
                // test name puts it for Bedrock names.
                assertTrue(plugin.join(".Steve", "203.0.113.31").isOnline());
            }
        }
    }

    @Test
    void rejoinFloodIsBlocked(@TempDir Path data) throws Exception {
        // The connection limit is off, so with max-joins=2 only rejoins count. The loop stops
        // early once Rita is no longer online after a join.
        try (StartedPlugin plugin = StartedPlugin.start(data, "rejoin-limit.max-joins=2", "connection-limit.enabled=false")) {
            StandInPlayer rita = plugin.join("Rita", "203.0.113.40");
            for (int i = 0; i < 4 && rita.isOnline(); i++) {
                rita.disconnect(Component.text("bye"));
                rita = plugin.join("Rita", "203.0.113.40");
            }
            assertTrue(rita.disconnectReason().contains("reconnecting too quickly"), rita.disconnectReason());
            // Holders of the Bedrock permission are exempt from the rejoin limit.
            for (int i = 0; i < 4; i++) {
                StandInPlayer bedrock = plugin.join("Pocket", "203.0.113.41", "floodgate.player");
                assertTrue(bedrock.isOnline());
                bedrock.disconnect(Component.text("bye"));
            }
        }
    }

    @Test
    void commandSpamKicks(@TempDir Path data) throws Exception {
        // The first command passes. Five more follow, six in all against a maximum of 3, and the
        // last one is denied and kicks the player.
        try (StartedPlugin plugin = StartedPlugin.start(data, "command-spam.max-commands=3")) {
            StandInPlayer player = plugin.join("Spammer", "198.51.100.8");
            assertTrue(plugin.fire(new CommandExecuteEvent(player, "spawn")).getResult().isAllowed());
            CommandExecuteEvent last = null;
            for (int i = 0; i < 5; i++) {
                last = plugin.fire(new CommandExecuteEvent(player, "spawn"));
            }
            assertFalse(last.getResult().isAllowed());
            assertTrue(player.disconnectReason().contains("Please do not spam commands."));
        }
    }

    @Test
    void tabCompleteSpamKicksWithoutSuggestions(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data, "tab-spam.max-completes=3")) {
            StandInPlayer player = plugin.join("Tabber", "198.51.100.9");
            TabCompleteEvent last = null;
            for (int i = 0; i < 6; i++) {
                // Six completions go past a maximum of 3. The list is mutable so that a listener
                // can empty the suggestions.
                last = plugin.fire(new TabCompleteEvent(player, new ArrayList<>(List.of("lobby", "login"))));
            }
            assertTrue(last.getSuggestions().isEmpty());
            assertTrue(player.disconnectReason().contains("Please do not spam tab-complete."));
        }
    }

    @Test
    void pluginMessageFloodIsHandledAndKicks(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data, "plugin-message-rate-limit.max-messages=3")) {
            StandInPlayer player = plugin.join("Flooder", "198.51.100.10");
            PluginMessageEvent last = null;
            for (int i = 0; i < 6; i++) {
                // Six messages on one channel go past a maximum of 3, and the last one is denied
                // while the player is kicked.
                last = plugin.fire(new PluginMessageEvent(player, () -> "custom:data", new byte[]{1, 2, 3}));
            }
            assertFalse(last.getResult().isAllowed());
            assertTrue(player.disconnectReason().contains("Too many plugin messages."));
        }
    }

    @Test
    void serverSwitchFloodIsDenied(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data, "server-switch.max-switches=3")) {
            StandInPlayer player = plugin.join("Hopper", "198.51.100.11");
            // The first switch passes and five more go past a maximum of 3. The player is told in
            // a chat message rather than disconnected.
            assertTrue(plugin.fire(new ServerPreConnectEvent(player)).getResult().isAllowed());
            ServerPreConnectEvent last = null;
            for (int i = 0; i < 5; i++) {
                last = plugin.fire(new ServerPreConnectEvent(player));
            }
            assertFalse(last.getResult().isAllowed());
            assertTrue(player.messages().contains("VSecuirty -> You are switching servers too quickly."), player.messages().toString());
        }
    }

    @Test
    void loginQueueHoldsLoginsOnlyDuringLockdown(@TempDir Path data) throws Exception {
        // With one login per second allowed during lockdown, five quick joins from distinct
        // addresses fill the queue, and the last one is refused. The distinct addresses keep the
        // per-IP connection limit from refusing them.
        try (StartedPlugin plugin = StartedPlugin.start(data, "login-queue-attack.max-logins-per-second=1")) {
            plugin.command("vsecurity lockdown on");
            StandInPlayer last = null;
            for (int i = 0; i < 5; i++) {
                last = plugin.join("Queued" + i, "203.0.113." + (50 + i));
            }
            assertTrue(last.disconnectReason().contains("Login queue is active."), String.valueOf(last.disconnectReason()));
            plugin.command("vsecurity lockdown off");
            // Once lockdown is off the queue no longer applies, and three quick joins in a row all
            // succeed.
            for (int i = 0; i < 3; i++) {
                assertTrue(plugin.join("Free" + i, "203.0.113." + (60 + i)).isOnline());
            }
        }
    }
}
