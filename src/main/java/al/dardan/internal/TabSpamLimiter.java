/*
 * Limits tab-complete requests per player with a sliding window of second-resolution timestamps
 * and disconnects anyone over their resolved limit. requestTimes holds one deque per player.
 * onTabComplete prunes and appends to it under the deque's own lock, and onDisconnect drops the
 * player's entry.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.TabCompleteEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class TabSpamLimiter {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final LimitResolver limits;
    private final Logger logger;
    private final Map<UUID, Deque<Long>> requestTimes = new ConcurrentHashMap<>();

    public TabSpamLimiter(ProxyServer proxy, ProtectionConfig config, LimitResolver limits, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.limits = limits;
        this.logger = logger;
    }

    @Subscribe
    public void onTabComplete(TabCompleteEvent event) {
        // The bypass check comes before any state is touched, so exempt players never get a deque.
        if (!config.isTabSpamEnabled() || event.getPlayer().hasPermission(config.getTabSpamBypassPermission())) return;

        long now = Instant.now().getEpochSecond();
        Deque<Long> deque = requestTimes.computeIfAbsent(event.getPlayer().getUniqueId(), ignored -> new ArrayDeque<>());

        // The configured maximum is passed through LimitResolver for this player before being
        // compared.
        int maxRequests = limits.resolve(config.getTabSpamMaxCompletes(), event.getPlayer().getUniqueId(), null);
        int current;
        synchronized (deque) {
            // Entries strictly older than the window are removed; with a 5 second window, a
            // request at second 20 still counts at second 25.
            while (!deque.isEmpty() && now - deque.peekFirst() > config.getTabSpamWindowSeconds()) {
                deque.removeFirst();
            }
            deque.addLast(now);
            current = deque.size();
            // With a maximum of 10, the eleventh request in the window gives current 11 and falls
            // through to the kick.
            if (current <= maxRequests) return;
        }

        // The suggestion list of this request is emptied before the player is disconnected.
        event.getSuggestions().clear();
        event.getPlayer().disconnect(MessageUtil.toComponent(config.getTabSpamKickMessage()));
        sendAlert(event.getPlayer().getUsername(), current, maxRequests);
        logger.info("TabSpamLimit kicked {} ({}/{})", event.getPlayer().getUsername(), current, maxRequests);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Dropping the deque on disconnect keeps the map from growing with players who have left.
        requestTimes.remove(event.getPlayer().getUniqueId());
    }

    private void sendAlert(String player, int current, int limit) {
        if (!config.isTabSpamNotifyTeam()) return;
        MessageUtil.broadcastToPermission(proxy, config.getTabSpamNotifyPermission(),
                config.getTabSpamNotifyMessage()
                        .replace("{player}", player)
                        .replace("{current}", String.valueOf(current))
                        .replace("{limit}", String.valueOf(limit)));
    }
}
