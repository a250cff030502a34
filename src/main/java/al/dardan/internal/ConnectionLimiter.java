/*
 * Counts pre-login attempts per remote IP over a sliding window of seconds. Once the count passes
 * the resolved per-IP limit, it denies the login, registers a temporary block through BlockManager
 * and, if enabled, notifies staff. onPreLogin is the entry point. It skips events that are already
 * denied, players reported as Bedrock by BedrockPlayerDetector, and connections with no IP.
 * Attempt timestamps live in a concurrent map of per-IP deques, and each deque is guarded by
 * synchronizing on itself. pruneStaleEntries trims old timestamps and drops deques that become
 * empty, so the map does not grow without bound.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class ConnectionLimiter {
    /**
     * Map size at which pruning runs on every call instead of waiting for the one-minute interval.
     */
    private static final int MAX_TRACKED_IPS = 10000;
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final BlockManager blockRegistry;
    private final BedrockPlayerDetector bedrockDetector;
    private final LimitResolver limits;
    private final Logger logger;
    /**
     * The key is the textual IP. Each deque holds epoch seconds in arrival order, oldest first, so
     * trimming only needs to look at the head.
     */
    private final Map<String, Deque<Long>> attemptsByIp = new ConcurrentHashMap<String, Deque<Long>>();
    /**
     * Epoch second of the last full prune. It starts at 0, so the first call always prunes.
     */
    private volatile long lastPruneSecond;

    public ConnectionLimiter(ProxyServer proxy, ProtectionConfig config, BlockManager blockRegistry, BedrockPlayerDetector bedrockDetector, LimitResolver limits, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.blockRegistry = blockRegistry;
        this.bedrockDetector = bedrockDetector;
        this.limits = limits;
        this.logger = logger;
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        if (!this.config.isConnectionLimitEnabled() || !event.getResult().isAllowed() || this.bedrockDetector.isBedrockPlayer(event.getUsername(), event.getUniqueId())) {
            return;
        }
        String ip = this.toIpString(event.getConnection().getRemoteAddress());
        if (ip == null) {
            return;
        }
        // The configured maximum is passed to LimitResolver together with the UUID and IP, and the
        // value it returns is the limit actually applied.
        int maxConnections = this.limits.resolve(this.config.getConnectionLimitMaxConnections(), event.getUniqueId(), ip);
        long nowSecond = Instant.now().getEpochSecond();
        this.pruneStaleEntries(nowSecond);
        Deque<Long> attempts = this.attemptsByIp.computeIfAbsent(ip, ignored -> new ArrayDeque<>());
        int count;
        synchronized (attempts) {
            // An entry exactly window seconds old is kept, since the test is strictly greater.
            // Example: with a window of 10, now at 100 and entries 89, 90, 95, only 89 is removed;
            // the new 100 then makes the count 3.
            while (!attempts.isEmpty() && nowSecond - attempts.peekFirst() > this.config.getConnectionLimitWindowSeconds()) {
                attempts.removeFirst();
            }
            // The current attempt is stored even when it ends up denied, so repeated tries keep
            // the window full.
            attempts.addLast(nowSecond);
            count = attempts.size();
            // With a limit of 3, the fourth attempt inside the window is the first one blocked.
            if (count <= maxConnections) {
                return;
            }
        }
        // Runs after the deque lock is released. No UUID is passed here, only the username and IP.
        this.blockRegistry.blockTemporarily(null, event.getUsername(), ip, this.config.getConnectionLimitTemporarySeconds(), "connection-limit");
        event.setResult(PreLoginEvent.PreLoginComponentResult.denied(MessageUtil.toComponent(this.config.getConnectionLimitKickMessage())));
        this.broadcastBlock(ip, count, maxConnections);
        this.logger.info("ConnectionLimit blocked IP {} ({}/{})", ip, count, maxConnections);
    }

    /**
     * Returns null when the address is missing or unresolved, which makes onPreLogin skip the
     * check.
     */
    private String toIpString(InetSocketAddress address) {
        InetAddress inetAddress = address == null ? null : address.getAddress();
        return inetAddress == null ? null : inetAddress.getHostAddress();
    }

    // Prunes at most once a minute unless the number of tracked IPs has grown large.
    private void pruneStaleEntries(long nowSecond) {
        if (this.attemptsByIp.size() < MAX_TRACKED_IPS && nowSecond - this.lastPruneSecond < 60L) {
            return;
        }
        this.lastPruneSecond = nowSecond;
        int windowSeconds = this.config.getConnectionLimitWindowSeconds();
        // Trims every deque with the same window rule that onPreLogin uses.
        for (Map.Entry<String, Deque<Long>> entry : this.attemptsByIp.entrySet()) {
            Deque<Long> attempts = entry.getValue();
            synchronized (attempts) {
                while (!attempts.isEmpty() && nowSecond - attempts.peekFirst() > windowSeconds) {
                    attempts.removeFirst();
                }
                if (attempts.isEmpty()) {
                    // The two-argument remove deletes the key only if it still maps to this same
                    // deque, so a deque put there in the meantime is left alone.
                    this.attemptsByIp.remove(entry.getKey(), attempts);
                }
            }
        }
    }

    private void broadcastBlock(String ip, int current, int limit) {
        if (!this.config.isConnectionLimitNotifyTeam()) {
            return;
        }
        // The placeholders {ip}, {current} and {limit} are filled in by plain string replacement.
        MessageUtil.broadcastToPermission(this.proxy, this.config.getConnectionLimitNotifyPermission(), this.config.getConnectionLimitNotifyMessage().replace("{ip}", ip).replace("{current}", String.valueOf(current)).replace("{limit}", String.valueOf(limit)));
    }
}
