/*
 * Limits how often a player may switch backend servers within a time window. An allowed switch
 * attempt from a player without the bypass permission has its epoch second appended to that
 * player's deque after expired times are dropped. An attempt that takes the count over the
 * resolved limit is denied, the player is told why, and staff are notified. Deques are keyed by
 * UUID and removed on disconnect.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class ServerSwitchLimiter {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final LimitResolver limits;
    private final Logger logger;
    /**
     * One deque of attempt times per player, oldest first, each locked on its own.
     */
    private final Map<UUID, Deque<Long>> switchTimes = new ConcurrentHashMap<>();

    public ServerSwitchLimiter(ProxyServer proxy, ProtectionConfig config, LimitResolver limits, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.limits = limits;
        this.logger = logger;
    }

    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        // Attempts already denied elsewhere are not counted.
        if (!this.config.isServerSwitchEnabled() || !event.getResult().isAllowed()) {
            return;
        }
        if (event.getPlayer().hasPermission(this.config.getServerSwitchBypassPermission())) {
            return;
        }

        long now = Instant.now().getEpochSecond();
        Deque<Long> values = this.switchTimes.computeIfAbsent(event.getPlayer().getUniqueId(), ignored -> new ArrayDeque<>());
        // Only the UUID is passed to the limit resolver; the IP is not used here.
        int maxSwitches = this.limits.resolve(this.config.getServerSwitchMaxSwitches(), event.getPlayer().getUniqueId(), null);
        int current;
        synchronized (values) {
            // Trace: with a 10 second window and a maximum of 4, the fifth attempt within 10
            // seconds is denied. Denied attempts are still recorded, so repeated tries keep the
            // player over the limit until older times age out.
            while (!values.isEmpty() && now - values.peekFirst() > this.config.getServerSwitchWindowSeconds()) {
                values.removeFirst();
            }
            values.addLast(now);
            current = values.size();
            if (current <= maxSwitches) {
                return;
            }
        }

        // Denies only this connection attempt; the player is not disconnected here.
        event.setResult(ServerPreConnectEvent.ServerResult.denied());
        event.getPlayer().sendMessage(MessageUtil.toComponent(this.config.getServerSwitchMessage()));
        this.broadcastBlock(event.getPlayer().getUsername(), current, maxSwitches);
        this.logger.info("ServerSwitchLimit blocked {} ({}/{})", event.getPlayer().getUsername(), current, maxSwitches);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Dropping the history on leave is the only cleanup of this map.
        this.switchTimes.remove(event.getPlayer().getUniqueId());
    }

    private void broadcastBlock(String playerName, int current, int maxSwitches) {
        if (!this.config.isServerSwitchNotifyTeam()) {
            return;
        }
        String message = this.config.getServerSwitchNotifyMessage()
                .replace("{player}", playerName)
                .replace("{current}", String.valueOf(current))
                .replace("{limit}", String.valueOf(maxSwitches));
        MessageUtil.broadcastToPermission(this.proxy, this.config.getServerSwitchNotifyPermission(), message);
    }
}
