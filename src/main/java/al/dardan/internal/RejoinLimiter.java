/*
 * Limits how often logins may come from one IP within a time window. An allowed login that is not
 * covered by the bypass permission or the Bedrock exemption has its epoch second appended to the
 * IP's deque after expired times are dropped. When the count passes the resolved limit, the player
 * and IP are temporarily blocked through the block manager, and the login is denied with the kick
 * message. Staff are then notified. pruneTimes keeps the per-IP map from growing without bound.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class RejoinLimiter {
    /**
     * Once this many IPs are tracked, pruning runs on every login rather than once a minute.
     */
    private static final int MAX_TRACKED_IPS = 10_000;

    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final BlockManager bans;
    private final BedrockPlayerDetector bedrockDetector;
    private final LimitResolver limits;
    private final Logger logger;
    /**
     * Keyed by IP, not by player, so several accounts joining from one address share a count.
     */
    private final Map<String, Deque<Long>> joinTimes = new ConcurrentHashMap<>();
    private volatile long lastCleanup;

    public RejoinLimiter(ProxyServer proxy, ProtectionConfig config, BlockManager bans, BedrockPlayerDetector bedrockDetector, LimitResolver limits, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.bans = bans;
        this.bedrockDetector = bedrockDetector;
        this.limits = limits;
        this.logger = logger;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        // Logins already denied elsewhere are neither counted nor blocked.
        if (!this.config.isRejoinLimitEnabled() || !event.getResult().isAllowed()) {
            return;
        }
        // Exempt players are not recorded at all, so their joins never count towards their IP's
        // limit.
        if (event.getPlayer().hasPermission(this.config.getRejoinLimitBypassPermission())
                || this.bedrockDetector.isExemptFromJoin(event.getPlayer())) {
            return;
        }

        String ip = this.getIp(event.getPlayer().getRemoteAddress());
        // A login whose address has no resolved InetAddress is let through uncounted.
        if (ip == null) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        this.pruneTimes(now);
        Deque<Long> values = this.joinTimes.computeIfAbsent(ip, ignored -> new ArrayDeque<>());
        // Both the player's UUID and the IP are passed to the limit resolver.
        int maxJoins = this.limits.resolve(this.config.getRejoinLimitMaxJoins(), event.getPlayer().getUniqueId(), ip);
        int current;
        synchronized (values) {
            // A time exactly one window old still counts; only older times are dropped.
            while (!values.isEmpty() && now - values.peekFirst() > this.config.getRejoinLimitWindowSeconds()) {
                values.removeFirst();
            }
            values.addLast(now);
            current = values.size();
            // Trace: with at most 3 joins in a 60 second window, logins at seconds 0, 10 and 20
            // pass. A fourth at 30 makes current 4 and is blocked.
            if (current <= maxJoins) {
                return;
            }
        }

        // The block carries UUID, name and IP; how long it lasts and how later joins are refused
        // is left to the block manager.
        this.bans.blockTemporarily(event.getPlayer().getUniqueId(), event.getPlayer().getUsername(), ip, this.config.getRejoinLimitTemporarySeconds(), "rejoin-limit");
        event.setResult(ResultedEvent.ComponentResult.denied(MessageUtil.toComponent(this.config.getRejoinLimitKickMessage())));
        this.broadcastBlock(event.getPlayer().getUsername(), ip, current, maxJoins);
        this.logger.info("RejoinLimit blocked {} from IP {} for {} seconds.", event.getPlayer().getUsername(), ip, this.config.getRejoinLimitTemporarySeconds());
    }

    private void broadcastBlock(String playerName, String ip, int current, int maxJoins) {
        if (!this.config.isRejoinLimitNotifyTeam()) {
            return;
        }
        String message = this.config.getRejoinLimitNotifyMessage()
                .replace("{player}", playerName)
                .replace("{ip}", ip)
                .replace("{current}", String.valueOf(current))
                .replace("{limit}", String.valueOf(maxJoins));
        MessageUtil.broadcastToPermission(this.proxy, this.config.getRejoinLimitNotifyPermission(), message);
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
        if (this.joinTimes.size() < MAX_TRACKED_IPS && now - this.lastCleanup < 60L) {
            return;
        }
        this.lastCleanup = now;
        int window = this.config.getRejoinLimitWindowSeconds();
        for (Map.Entry<String, Deque<Long>> entry : this.joinTimes.entrySet()) {
            Deque<Long> values = entry.getValue();
            synchronized (values) {
                while (!values.isEmpty() && now - values.peekFirst() > window) {
                    values.removeFirst();
                }
                if (values.isEmpty()) {
                    // The key is removed only if it still maps to this deque.
                    this.joinTimes.remove(entry.getKey(), values);
                }
            }
        }
    }
}
