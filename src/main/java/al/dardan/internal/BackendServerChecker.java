/*
 * Scans the proxy's registered backend servers and warns in the log, and optionally to staff,
 * about any whose address is not wildcard, loopback, site-local or link-local. checkedServers
 * remembers each reported name and address pair. Repeated calls to checkBackends therefore report
 * only servers or addresses not seen before.
 */
package al.dardan.internal;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public final class BackendServerChecker {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;
    /**
     * Keys of servers already reported; this plain HashSet is kept for the lifetime of the object
     * and never pruned.
     */
    private final Set<String> checkedServers = new HashSet<>();

    public BackendServerChecker(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    public void checkBackends() {
        if (!config.isBackendCheckEnabled()) return;

        for (RegisteredServer server : proxy.getAllServers()) {
            InetSocketAddress address = server.getServerInfo().getAddress();
            InetAddress inet = address.getAddress();
            // Unresolved addresses have no InetAddress and are skipped, as are private and local
            // ranges such as 10.x, 192.168.x and 127.x.
            if (inet == null || isInternalAddress(inet)) continue;
            // Each publicly reachable backend is reported only once.
            String key = server.getServerInfo().getName() + "@" + address;
            if (!checkedServers.add(key)) continue;

            String message = config.getBackendCheckPublicMessage()
                    .replace("{server}", server.getServerInfo().getName())
                    .replace("{address}", address.toString());
            logger.warn("BackendCheck: {}", message);
            if (config.isBackendCheckNotifyTeam()) {
                MessageUtil.broadcastToPermission(proxy, config.getBackendCheckNotifyPermission(), message);
            }
        }
    }

    private boolean isInternalAddress(InetAddress address) {
        return address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isSiteLocalAddress()
                || address.isLinkLocalAddress();
    }
}
