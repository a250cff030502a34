/*
 * Disconnects players whose ping is too high, measured a configured delay after login rather than
 * at login. onPostLogin schedules a one-off task holding the player's UUID. When the task runs,
 * checkPing looks the player up again and re-checks the enabled flag and the bypass permission. It
 * disconnects the player if the ping exceeds the limit and notifies staff.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;

public final class PingLimiter {
    /**
     * Passed to the scheduler as the owner of the delayed task.
     */
    private final Object plugin;
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;

    public PingLimiter(Object plugin, ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        if (!this.config.isPingLimiterEnabled()) {
            return;
        }
        Player player = event.getPlayer();
        if (player.hasPermission(this.config.getPingLimiterBypassPermission())) {
            return;
        }
        // Only the UUID is captured, so the task looks the player up fresh when it runs.
        UUID uuid = player.getUniqueId();
        this.proxy.getScheduler()
                .buildTask(this.plugin, () -> this.checkPing(uuid))
                .delay(Duration.ofSeconds(this.config.getPingLimiterCheckDelaySeconds()))
                .schedule();
    }

    private void checkPing(UUID uuid) {
        if (!this.config.isPingLimiterEnabled()) {
            return;
        }
        // Empty if the player left during the delay, in which case nothing happens.
        this.proxy.getPlayer(uuid).ifPresent(player -> {
            if (player.hasPermission(this.config.getPingLimiterBypassPermission())) {
                return;
            }
            long ping = player.getPing();
            int maxPing = this.config.getPingLimiterMaxPing();
            // A ping equal to the limit is allowed: with a maximum of 150, a ping of 150 stays and
            // 151 is disconnected.
            if (ping <= maxPing) {
                return;
            }
            player.disconnect(MessageUtil.toComponent(this.config.getPingLimiterKickMessage()));
            this.broadcastKick(player.getUsername(), ping, maxPing);
            this.logger.info("PingLimiter disconnected {} for high ping: {}ms/{}ms", player.getUsername(), ping, maxPing);
        });
    }

    private void broadcastKick(String playerName, long ping, int maxPing) {
        if (!this.config.isPingLimiterNotifyTeam()) {
            return;
        }
        String message = this.config.getPingLimiterNotifyMessage()
                .replace("{player}", playerName)
                .replace("{ping}", String.valueOf(ping))
                .replace("{limit}", String.valueOf(maxPing));
        MessageUtil.broadcastToPermission(this.proxy, this.config.getPingLimiterNotifyPermission(), message);
    }
}
