/*
 * Limits commands per player with a sliding window of second-resolution timestamps and disconnects
 * players who exceed their resolved limit. requestTimes holds one deque of recent command times
 * per player. onCommandExecute prunes, records and counts under that deque's lock, and
 * onDisconnect drops the player's entry.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class CommandSpamLimiter {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final LimitResolver limits;
    private final Logger logger;
    /**
     * The deques are plain ArrayDeques, so every access to one is synchronized on the deque
     * itself.
     */
    private final Map<UUID, Deque<Long>> requestTimes = new ConcurrentHashMap<>();

    public CommandSpamLimiter(ProxyServer proxy, ProtectionConfig config, LimitResolver limits, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.limits = limits;
        this.logger = logger;
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        if (!config.isCommandSpamEnabled() || !event.getResult().isAllowed()) return;
        if (!(event.getCommandSource() instanceof Player player)) return;
        if (player.hasPermission(config.getCommandSpamBypassPermission())) return;

        long now = Instant.now().getEpochSecond();
        Deque<Long> deque = requestTimes.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayDeque<>());

        // The configured maximum is passed through LimitResolver for this player before being
        // compared.
        int maxRequests = limits.resolve(config.getCommandSpamMaxCommands(), player.getUniqueId(), null);
        int current;
        synchronized (deque) {
            // Entries are dropped only when strictly older than the window: with a 10 second
            // window, a command at second 100 still counts at second 110 and drops out at 111.
            while (!deque.isEmpty() && now - deque.peekFirst() > config.getCommandSpamWindowSeconds()) {
                deque.removeFirst();
            }
            // The current command is recorded before the comparison, so it counts toward its own
            // limit.
            deque.addLast(now);
            current = deque.size();
            // With a maximum of 5, the sixth command inside the window gives current 6 and falls
            // through to the denial.
            if (current <= maxRequests) return;
        }

        // The command is denied as well as the player disconnected, so the over-limit command does
        // not run.
        event.setResult(CommandExecuteEvent.CommandResult.denied());
        player.disconnect(MessageUtil.toComponent(config.getCommandSpamKickMessage()));
        sendAlert(player.getUsername(), current, maxRequests);
        logger.info("CommandSpamLimit kicked {} ({}/{})", player.getUsername(), current, maxRequests);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Removing the entry on disconnect keeps the map from holding deques for players who have
        // left.
        requestTimes.remove(event.getPlayer().getUniqueId());
    }

    private void sendAlert(String player, int current, int limit) {
        if (!config.isCommandSpamNotifyTeam()) return;
        MessageUtil.broadcastToPermission(proxy, config.getCommandSpamNotifyPermission(),
                config.getCommandSpamNotifyMessage()
                        .replace("{player}", player)
                        .replace("{current}", String.valueOf(current))
                        .replace("{limit}", String.valueOf(limit)));
    }
}
