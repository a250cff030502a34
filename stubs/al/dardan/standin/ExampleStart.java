// Example start, standing in for the Velocity proxy's part: it loads the plug-in on the stand-in proxy.
package al.dardan.standin;

import al.dardan.VeloCitySecurity;

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import org.slf4j.LoggerFactory;

/**
 * Loads the plug-in on a data folder (target/example-data, or the first argument) and reads lines:
 * a registered command runs as the console; "ping IP", "join NAME IP" and "leave NAME" do the
 * proxy's part of those; the end of input shuts the proxy down.
 */
public final class ExampleStart {
    private ExampleStart() {
    }

    public static void main(String[] args) throws IOException {
        Path dataDirectory = Path.of(args.length > 0 ? args[0] : "target/example-data");
        IpLookupServer lookup = IpLookupServer.start(Path.of("stubs", "ip-lookup.properties"));
        System.out.println("IP lookup stand-in running: set vpn.api-url and asn.api-url to " + lookup.url());

        StandInProxy proxy = new StandInProxy();
        VeloCitySecurity plugin = new VeloCitySecurity(proxy, LoggerFactory.getLogger("VeloCitySecurity"), dataDirectory);
        // Velocity registers a plug-in's main instance as a listener by itself; here it is done by
        // hand, before ProxyInitializeEvent.
        proxy.getEventManager().register(plugin, plugin);
        proxy.getEventManager().fire(new ProxyInitializeEvent());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (line.isBlank() || proxy.getCommandManager().execute(proxy.getConsole(), line)) {
                continue;
            }
            if (words[0].equals("ping") && words.length == 2) {
                System.out.println("Ping from " + words[1] + ": " + (proxy.ping(words[1]) ? "allowed" : "denied"));
            } else if (words[0].equals("join") && words.length == 3) {
                StandInPlayer player = proxy.join(words[1], words[2]);
                System.out.println(player.isOnline() ? words[1] + " joined." : words[1] + " was denied: " + player.disconnectReason());
            } else if (words[0].equals("leave") && words.length == 2) {
                proxy.getAllPlayers().stream()
                        .filter(player -> player.getUsername().equals(words[1]))
                        .forEach(player -> player.disconnect(Component.text("Left the proxy.")));
            } else {
                System.out.println("Type a /vsecurity line without the slash, ping <ip>, join <name> <ip> or leave <name>.");
            }
        }
        proxy.shutdown();
        lookup.stop();
    }
}
