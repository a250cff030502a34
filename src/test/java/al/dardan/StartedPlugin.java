/*
 * Wraps one running plug-in and its StandInProxy so that tests can start it, run console commands,
 * join players, ping, fire events and then close it through try-with-resources. Every helper
 * forwards to the proxy, so state lives there and is gone once close shuts it down.
 */
package al.dardan;

import al.dardan.standin.StandInPlayer;
import al.dardan.standin.StandInProxy;

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.slf4j.LoggerFactory;

/**
 * The plug-in as the proxy starts it: constructed with the stand-in proxy, registered as a
 * listener, then sent ProxyInitializeEvent. Settings given are written to config.properties first.
 */
final class StartedPlugin implements AutoCloseable {
    final StandInProxy proxy;
    final Path data;

    private StartedPlugin(StandInProxy proxy, Path data) {
        this.proxy = proxy;
        this.data = data;
    }

    static StartedPlugin start(Path data, String... settings) throws IOException {
        return start(new StandInProxy(), data, settings);
    }

    static StartedPlugin start(StandInProxy proxy, Path data, String... settings) throws IOException {
        // Files.write truncates, so a start with settings replaces the whole config.properties. A
        // start with none keeps the file left by an earlier start on the same directory.
        if (settings.length > 0) {
            Files.createDirectories(data);
            Files.write(data.resolve("config.properties"), List.of(settings));
        }
        VeloCitySecurity plugin = new VeloCitySecurity(proxy, LoggerFactory.getLogger("VeloCitySecurity"), data);
        // The plug-in is registered before ProxyInitializeEvent is fired so that its initialize
        // handler receives that event.
        proxy.getEventManager().register(plugin, plugin);
        proxy.getEventManager().fire(new ProxyInitializeEvent());
        return new StartedPlugin(proxy, data);
    }

    /**
     * What the console is sent while the line runs, one message a line.
     */
    String command(String line) {
        List<String> messages = proxy.getConsole().messages();
        int before = messages.size();
        proxy.getCommandManager().execute(proxy.getConsole(), line);
        return String.join("\n", messages.subList(before, messages.size()));
    }

    StandInPlayer join(String username, String ip, String... permissions) {
        return proxy.join(username, ip, permissions);
    }

    boolean ping(String ip) {
        return proxy.ping(ip);
    }

    <E> E fire(E event) {
        return proxy.getEventManager().fire(event);
    }

    @Override
    public void close() {
        proxy.shutdown();
    }

    /**
     * The condition is checked before the deadline, so one that already holds returns true even
     * with a zero timeout. Otherwise it is retried every 50 ms until the deadline passes, and then
     * false is returned.
     */
    static boolean waitFor(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        Instant end = Instant.now().plus(timeout);
        while (!condition.getAsBoolean()) {
            if (Instant.now().isAfter(end)) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
