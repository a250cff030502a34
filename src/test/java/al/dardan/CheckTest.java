/*
 * End-to-end checks of the plug-in's listeners and scheduled tasks. Each test starts it through
 * StartedPlugin on a temporary data directory, with config overrides given as key=value strings.
 * It then drives joins, pings and events, and asserts on results, disconnect reasons and team
 * messages. Outcomes that arrive later, such as IP lookups, RAM and ping checks, and backend
 * reports, are awaited with StartedPlugin.waitFor and a timeout. The lookup tests answer from an
 * IpLookupServer read from a properties file and stopped in finally.
 */
package al.dardan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import al.dardan.standin.IpLookupServer;
import al.dardan.standin.StandInPlayer;
import al.dardan.standin.StandInProxy;

import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckTest {
    @Test
    void blockedClientBrandIsStopped(@TempDir Path data) throws Exception {
        // The configured text matches regardless of case, since the brand EvilClient is stopped by
        // the setting evilclient.
        try (StartedPlugin plugin = StartedPlugin.start(data, "brand-spoof-check.blocked-brand-contains=evilclient")) {
            StandInPlayer vanilla = plugin.join("Vanilla", "198.51.100.20");
            assertTrue(plugin.fire(new PluginMessageEvent(vanilla, () -> "minecraft:brand", brand("vanilla"))).getResult().isAllowed());
            StandInPlayer cheater = plugin.join("Cheater", "198.51.100.21");
            assertFalse(plugin.fire(new PluginMessageEvent(cheater, () -> "minecraft:brand", brand("EvilClient 2.0"))).getResult().isAllowed());
            assertTrue(cheater.disconnectReason().contains("Invalid client brand."));
            // Stopping one player's brand leaves other players connected.
            assertTrue(vanilla.isOnline());
            // A length prefix near the largest int is not trusted, and the whole payload is checked.
            byte[] overlong = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07, 'E', 'v', 'i', 'l', 'C', 'l', 'i', 'e', 'n', 't'};
            assertFalse(plugin.fire(new PluginMessageEvent(vanilla, () -> "minecraft:brand", overlong)).getResult().isAllowed());
        }
    }

    @Test
    void suspiciousPayloadIsStopped(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            StandInPlayer player = plugin.join("Sender", "198.51.100.22");
            // Repeated three times, this plain text passes the payload filter.
            String text = "Some ordinary settings text with varied characters, numbers 0123456789 and words. ".repeat(3);
            assertTrue(plugin.fire(new PluginMessageEvent(player, () -> "custom:data", text.getBytes(StandardCharsets.UTF_8))).getResult().isAllowed());
            // The same text with a JNDI lookup expression appended is denied, and the sender is
            // disconnected.
            byte[] exploit = (text + "${jndi:ldap://attacker/a}").getBytes(StandardCharsets.UTF_8);
            assertFalse(plugin.fire(new PluginMessageEvent(player, () -> "custom:data", exploit)).getResult().isAllowed());
            assertTrue(player.disconnectReason().contains("Suspicious plugin message payload."));
        }
    }

    @Test
    void loginNameWithHiddenCharactersIsDenied(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data)) {
            // A zero-width space inside the name gets the login denied, while the same visible
            // name without it joins.
            StandInPlayer hidden = plugin.join("Ad\u200Bmin", "198.51.100.23");
            assertTrue(hidden.disconnectReason().contains("Invalid characters in username."));
            assertTrue(plugin.join("Admin", "198.51.100.24").isOnline());
        }
    }

    @Test
    void layer4FloodDeniesPingsAndNewConnections(@TempDir Path data) throws Exception {
        // Example: with a limit of 5 pings a second, the first ping passes and twenty more from
        // other addresses push the rate over. Both the next ping and a fresh join are then
        // refused.
        try (StartedPlugin plugin = StartedPlugin.start(data, "layer4.max-pings-per-second=5")) {
            assertTrue(plugin.ping("198.51.100.30"));
            for (int i = 0; i < 20; i++) {
                plugin.ping("203.0.113." + (100 + i));
            }
            assertFalse(plugin.ping("198.51.100.31"));
            StandInPlayer player = plugin.join("Late", "198.51.100.32");
            assertTrue(player.disconnectReason().contains("The network is currently under attack."));
        }
    }

    @Test
    void layer7LoginFloodDeniesLogins(@TempDir Path data) throws Exception {
        // With a limit of 3 logins a second, ten quick joins from different addresses exceed the
        // rate, so the last one is refused.
        try (StartedPlugin plugin = StartedPlugin.start(data, "layer7.max-logins-per-second=3")) {
            assertTrue(plugin.join("First", "198.51.100.40").isOnline());
            StandInPlayer last = null;
            for (int i = 0; i < 10; i++) {
                last = plugin.join("Bot" + i, "203.0.113." + (130 + i));
            }
            assertTrue(last.disconnectReason().contains("Too many login attempts are happening right now."));
        }
    }

    @Test
    void vpnLookupBlocksTheIp(@TempDir Path data) throws Exception {
        IpLookupServer lookup = IpLookupServer.start(Path.of("stubs", "ip-lookup.properties"));
        // Rejoin and connection limits are off so the repeated joins of one name from one IP are
        // judged by the lookup alone.
        try (StartedPlugin plugin = StartedPlugin.start(data, "vpn.enabled=true", "vpn.api-url=" + lookup.url(),
                "rejoin-limit.enabled=false", "connection-limit.enabled=false")) {
            // The first login starts the lookup and is let in.
            assertTrue(plugin.join("Vic", "203.0.113.50").isOnline());
            // waitFor keeps rejoining until the lookup has answered and the IP is refused.
            assertTrue(StartedPlugin.waitFor(() -> !plugin.join("Vic", "203.0.113.50").isOnline(), Duration.ofSeconds(5)));
            assertTrue(plugin.join("Vic", "203.0.113.50").disconnectReason().contains("VPN/proxy connections are not allowed."));
            // A second address gets time for its own lookup and must still be let in, so only the
            // flagged address is blocked.
            plugin.join("Ann", "198.51.100.20");
            Thread.sleep(500);
            assertTrue(plugin.join("Ann", "198.51.100.20").isOnline());
        } finally {
            lookup.stop();
        }
    }

    @Test
    void asnLookupBlocksTheIp(@TempDir Path data) throws Exception {
        IpLookupServer lookup = IpLookupServer.start(Path.of("stubs", "ip-lookup.properties"));
        try (StartedPlugin plugin = StartedPlugin.start(data, "asn.enabled=true", "asn.api-url=" + lookup.url(),
                "asn.blocked-values=example hosting", "rejoin-limit.enabled=false", "connection-limit.enabled=false")) {
            // The lookup answer for this address must match the blocked value before joins from it
            // are refused.
            assertTrue(plugin.join("Ann", "198.51.100.20").isOnline());
            assertTrue(StartedPlugin.waitFor(() -> !plugin.join("Ann", "198.51.100.20").isOnline(), Duration.ofSeconds(5)));
            assertTrue(plugin.join("Ann", "198.51.100.20").disconnectReason().contains("blocked by ASN protection"));
        } finally {
            lookup.stop();
        }
    }

    @Test
    void publicBackendIsReportedAtStart(@TempDir Path data) throws Exception {
        StandInProxy proxy = new StandInProxy();
        StandInPlayer staff = proxy.join("Staff", "198.51.100.1", "system.team");
        // One backend on a public address and one on loopback: only the public one is reported,
        // and exactly once.
        proxy.registerServer("lobby", new InetSocketAddress("203.0.113.80", 25566));
        proxy.registerServer("hub", new InetSocketAddress("127.0.0.1", 25567));
        try (StartedPlugin plugin = StartedPlugin.start(proxy, data)) {
            // The backend check runs on the scheduler, so the message is awaited.
            assertTrue(StartedPlugin.waitFor(() -> !staff.messages().isEmpty(), Duration.ofSeconds(5)));
            assertEquals("VSecuirty -> Backend lobby is using a public address: /203.0.113.80:25566", staff.messages().get(0));
            assertEquals(1, staff.messages().size());
        }
    }

    @Test
    void highRamUseWarnsTheTeam(@TempDir Path data) throws Exception {
        StandInProxy proxy = new StandInProxy();
        StandInPlayer staff = proxy.join("Staff", "198.51.100.1", "system.team");
        // A 1 percent threshold is crossed by any real memory use, so a warning is expected on the
        // first check.
        try (StartedPlugin plugin = StartedPlugin.start(proxy, data, "ram-check.warning-percent=1")) {
            assertTrue(StartedPlugin.waitFor(() -> staff.messages().stream().anyMatch(line -> line.contains("RAM warning:")), Duration.ofSeconds(5)));
        }
    }

    @Test
    void highPingIsKickedAfterJoin(@TempDir Path data) throws Exception {
        // Ping is checked after a one-second delay; 500 is over the limit of 100, while exactly
        // 100 is allowed.
        try (StartedPlugin plugin = StartedPlugin.start(data, "ping-limiter.enabled=true", "ping-limiter.max-ping=100", "ping-limiter.check-delay-seconds=1")) {
            StandInPlayer laggy = plugin.join("Laggy", "198.51.100.50");
            laggy.setPing(500);
            StandInPlayer fast = plugin.join("Fast", "198.51.100.51");
            fast.setPing(100);
            assertTrue(StartedPlugin.waitFor(() -> !laggy.isOnline(), Duration.ofSeconds(5)));
            assertTrue(laggy.disconnectReason().contains("Your ping is too high"));
            // The extra wait gives the fast player's check time to run before asserting that the
            // player stayed.
            Thread.sleep(300);
            assertTrue(fast.isOnline());
        }
    }

    @Test
    void worldEditCalculationIsBlocked(@TempDir Path data) throws Exception {
        try (StartedPlugin plugin = StartedPlugin.start(data, "worldedit.enabled=true")) {
            StandInPlayer builder = plugin.join("Builder", "198.51.100.60");
            // The calculation command is denied with a message, while an ordinary WorldEdit
            // command passes.
            assertFalse(plugin.fire(new CommandExecuteEvent(builder, "//calc 9^9^9")).getResult().isAllowed());
            assertTrue(builder.messages().get(0).contains("WorldEdit calculation command is blocked"));
            assertTrue(plugin.fire(new CommandExecuteEvent(builder, "//set stone")).getResult().isAllowed());
        }
    }

    @Test
    void viaVersionStatusIsAnnouncedAtStart(@TempDir Path data) throws Exception {
        StandInProxy proxy = new StandInProxy();
        // Only viaversion is loaded, so the announcement reports the other two as false.
        proxy.loadPlugin("viaversion");
        StandInPlayer staff = proxy.join("Staff", "198.51.100.1", "system.team");
        try (StartedPlugin plugin = StartedPlugin.start(proxy, data, "viaversion.notify-team=true", "backend-check.enabled=false")) {
            // No wait is used, so the announcement must be sent during initialization.
            assertTrue(staff.messages().contains("VSecuirty -> Via compatibility active. ViaVersion: true ViaBackwards: false ViaRewind: false"), staff.messages().toString());
        }
    }

    private static byte[] brand(String name) {
        // One length byte followed by the UTF-8 text, which is enough for the short names used
        // here.
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[text.length + 1];
        data[0] = (byte) text.length;
        System.arraycopy(text, 0, data, 1, text.length);
        return data;
    }
}
