/*
 * Rate-limits plugin messages sent by players, with a per-player sliding window of epoch-second
 * timestamps. A message that pushes a player over the resolved limit is marked handled so it is
 * not forwarded. Depending on config, the player may also be disconnected, and staff are notified.
 * Entries are keyed by UUID and dropped on disconnect.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class PluginMessageRateLimiter {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final LimitResolver limits;
    private final Logger logger;
    /**
     * One deque per player, oldest timestamp first, each locked on its own while it is updated.
     */
    private final Map<UUID, Deque<Long>> messageTimes = new ConcurrentHashMap<>();

    public PluginMessageRateLimiter(ProxyServer proxy, ProtectionConfig config, LimitResolver limits, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.limits = limits;
        this.logger = logger;
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!this.config.isPluginMessageRateLimitEnabled() || !event.getResult().isAllowed()) {
            return;
        }
        // Messages from backend servers or other non-player sources are not limited.
        if (!(event.getSource() instanceof Player player)) {
            return;
        }
        if (player.hasPermission(this.config.getPluginMessageRateLimitBypassPermission())) {
            return;
        }

        long now = Instant.now().getEpochSecond();
        Deque<Long> values = this.messageTimes.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayDeque<>());
        // The player's UUID and no IP are passed to the limit resolver.
        int maxMessages = this.limits.resolve(this.config.getPluginMessageRateLimitMaxMessages(), player.getUniqueId(), null);
        int current;
        synchronized (values) {
            // Trace: with a 5 second window and a maximum of 20, the 21st message within those 5
            // seconds is blocked.
            while (!values.isEmpty() && now - values.peekFirst() > this.config.getPluginMessageRateLimitWindowSeconds()) {
                values.removeFirst();
            }
            values.addLast(now);
            current = values.size();
            if (current <= maxMessages) {
                return;
            }
        }

        // Every message beyond the limit is blocked, not only the first, because each one is also
        // recorded.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        if (this.config.isPluginMessageRateLimitKickOnViolation()) {
            player.disconnect(MessageUtil.toComponent(this.config.getPluginMessageRateLimitKickMessage()));
        }
        this.broadcastBlock(player.getUsername(), current, maxMessages);
        this.logger.info("PluginMessageRateLimit blocked {} ({}/{})", player.getUsername(), current, maxMessages);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // This removal is the only cleanup of the map; nothing else prunes it.
        this.messageTimes.remove(event.getPlayer().getUniqueId());
    }

    private void broadcastBlock(String playerName, int current, int maxMessages) {
        if (!this.config.isPluginMessageRateLimitNotifyTeam()) {
            return;
        }
        String message = this.config.getPluginMessageRateLimitNotifyMessage()
                .replace("{player}", playerName)
                .replace("{current}", String.valueOf(current))
                .replace("{limit}", String.valueOf(maxMessages));
        MessageUtil.broadcastToPermission(this.proxy, this.config.getPluginMessageRateLimitNotifyPermission(), message);
    }
}
