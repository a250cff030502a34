/*
 * Limits server-list pings per IP with a sliding window of epoch-second timestamps, one deque per
 * address. A ping from an IP that the block manager reports as blocked is denied outright.
 * Otherwise expired times are dropped and the ping's time is appended. When the count passes the
 * resolved limit, the IP is temporarily blocked, the ping is denied and staff are notified.
 * pruneTimes clears stale deques so the map does not keep every IP ever seen.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class PingRateLimiter {
    /**
     * Once this many IPs are tracked, pruning runs on every ping instead of once a minute.
     */
    private static final int MAX_TRACKED_IPS = 10_000;

    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final BlockManager bans;
    private final LimitResolver limits;
    private final Logger logger;
    /**
     * Each deque holds epoch seconds oldest first and is locked on its own while read or changed.
     */
    private final Map<String, Deque<Long>> pingTimes = new ConcurrentHashMap<>();
    private volatile long lastCleanup;

    public PingRateLimiter(ProxyServer proxy, ProtectionConfig config, BlockManager bans, LimitResolver limits, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.bans = bans;
        this.limits = limits;
        this.logger = logger;
    }

    @Subscribe
    public void onProxyPing(ProxyPingEvent event) {
        // Pings already denied by another handler are neither counted nor blocked.
        if (!this.config.isPingLimitEnabled() || !event.getResult().isAllowed()) {
            return;
        }
        String ip = this.getIp(event.getConnection().getRemoteAddress());
        // Addresses without a resolved InetAddress are skipped entirely.
        if (ip == null) {
            return;
        }
        if (this.bans.isBlocked(ip)) {
            event.setResult(ResultedEvent.GenericResult.denied());
            return;
        }

        long now = Instant.now().getEpochSecond();
        this.pruneTimes(now);
        Deque<Long> values = this.pingTimes.computeIfAbsent(ip, ignored -> new ArrayDeque<>());
        // Pings have no player, so no UUID is passed to the resolver, only the IP.
        int maxPings = this.limits.resolve(this.config.getPingLimitMaxPings(), null, ip);
        int current;
        synchronized (values) {
            // A timestamp counts while it is at most one window old: with a 10 second window, a
            // ping at second 100 still counts at 110 and is dropped at 111.
            while (!values.isEmpty() && now - values.peekFirst() > this.config.getPingLimitWindowSeconds()) {
                values.removeFirst();
            }
            values.addLast(now);
            current = values.size();
            // Trace: with at most 5 pings allowed, the sixth in the window gives current 6 and
            // goes on to the block. The ping that trips the limit is itself recorded.
            if (current <= maxPings) {
                return;
            }
        }

        // Runs after the synchronized block, so the block manager and the broadcast are not called
        // while the deque is locked.
        this.bans.blockTemporarily(null, "ping", ip, this.config.getPingLimitTemporarySeconds(), "ping-limit");
        event.setResult(ResultedEvent.GenericResult.denied());
        this.broadcastBlock(ip, current, maxPings);
        this.logger.info("PingLimit blocked IP {} for {} seconds.", ip, this.config.getPingLimitTemporarySeconds());
    }

    private void broadcastBlock(String ip, int current, int maxPings) {
        if (!this.config.isPingLimitNotifyTeam()) {
            return;
        }
        String message = this.config.getPingLimitNotifyMessage()
                .replace("{ip}", ip)
                .replace("{current}", String.valueOf(current))
                .replace("{limit}", String.valueOf(maxPings));
        MessageUtil.broadcastToPermission(this.proxy, this.config.getPingLimitNotifyPermission(), message);
    }

    private String getIp(InetSocketAddress address) {
        if (address == null) {
            return null;
        }
        InetAddress inetAddress = address.getAddress();
        return inetAddress == null ? null : inetAddress.getHostAddress();
    }

    // Runs at most once a minute unless the map has grown too large.
    private void pruneTimes(long now) {
        // A scan runs when the map reaches the size cap or when 60 seconds have passed since the
        // last scan.
        if (this.pingTimes.size() < MAX_TRACKED_IPS && now - this.lastCleanup < 60L) {
            return;
        }
        this.lastCleanup = now;
        int window = this.config.getPingLimitWindowSeconds();
        for (Map.Entry<String, Deque<Long>> entry : this.pingTimes.entrySet()) {
            Deque<Long> values = entry.getValue();
            synchronized (values) {
                while (!values.isEmpty() && now - values.peekFirst() > window) {
                    values.removeFirst();
                }
                if (values.isEmpty()) {
                    // The conditional remove drops the key only if it still maps to this same
                    // deque.
                    this.pingTimes.remove(entry.getKey(), values);
                }
            }
        }
    }
}
