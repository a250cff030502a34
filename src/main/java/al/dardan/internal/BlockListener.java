/*
 * Turns players and status pings away when their remote IP is blocked according to BlockManager.
 * Both handlers turn the socket address into a textual IP, ask BlockManager about it and deny the
 * event. Only denied logins also notify staff, with the player name and IP filled into the
 * configured message.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class BlockListener {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final BlockManager blockManager;

    public BlockListener(ProxyServer proxy, ProtectionConfig config, BlockManager blockManager) {
        this.proxy = proxy;
        this.config = config;
        this.blockManager = blockManager;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        // A login already denied by an earlier listener is left alone, so it is neither given the
        // block message nor broadcast to staff.
        if (!event.getResult().isAllowed()) {
            return;
        }
        String ip = remoteIp(event.getPlayer().getRemoteAddress());
        if (ip == null || !blockManager.isBlocked(ip)) {
            return;
        }
        event.setResult(ResultedEvent.ComponentResult.denied(MessageUtil.toComponent(config.getIptableBlockMessage())));
        broadcastBlock(event.getPlayer().getUsername(), ip);
    }

    @Subscribe
    public void onPing(ProxyPingEvent event) {
        String ip = remoteIp(event.getConnection().getRemoteAddress());
        if (ip == null || !blockManager.isBlocked(ip)) {
            return;
        }
        // Pings get a generic denial that carries no message text.
        event.setResult(ResultedEvent.GenericResult.denied());
    }

    /**
     * Yields null when the socket address or its InetAddress is missing, and callers treat null as
     * not blocked.
     */
    private String remoteIp(InetSocketAddress address) {
        if (address == null) {
            return null;
        }
        InetAddress inetAddress = address.getAddress();
        return inetAddress == null ? null : inetAddress.getHostAddress();
    }

    private void broadcastBlock(String player, String ip) {
        if (!config.isIptableNotifyTeam()) {
            return;
        }
        MessageUtil.broadcastToPermission(proxy, config.getIptableNotifyPermission(),
                config.getIptableNotifyMessage().replace("{player}", player).replace("{ip}", ip));
    }
}
