/*
 * Blocks logins from IPs that an HTTP lookup service reports as VPN, judged by whether the
 * response body contains a configured text. onPreLogin consults a per-IP cache of true or false
 * verdicts. On a miss it calls lookupIp and admits the connection, so blocking applies only once a
 * verdict is cached. pendingLookups keeps at most one request in flight per IP. A cached true
 * verdict records a temporary block through BlockManager, denies the login and alerts staff.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class VpnManager {
    /**
     * Cache entry limit; once it is reached, the whole cache is emptied before the next insert.
     */
    private static final int MAX_CACHE_SIZE = 10000;

    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final BlockManager punishments;
    private final Logger logger;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
    /**
     * Maps an IP to its verdict; failed lookups are stored as false, so that IP stays admitted
     * until its entry is cleared with the whole cache.
     */
    private final Map<String, Boolean> cache = new ConcurrentHashMap<>();
    /**
     * IPs with a request in flight, so repeated connects before a response arrive trigger one
     * lookup.
     */
    private final Set<String> pendingLookups = ConcurrentHashMap.newKeySet();

    public VpnManager(ProxyServer proxy, ProtectionConfig config, BlockManager punishments, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.punishments = punishments;
        this.logger = logger;
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        // Connections another listener already denied are left alone.
        if (!config.isVpnEnabled() || !event.getResult().isAllowed()) return;

        String ip = toIpString(event.getConnection().getRemoteAddress());
        if (ip == null) return;
        Boolean blocked = cache.get(ip);
        if (blocked == null) {
            // Unknown IPs are let through while the lookup runs in the background.
            lookupIp(ip);
            return;
        }
        if (!blocked) return;

        punishments.blockTemporarily(null, event.getUsername(), ip, config.getVpnTemporarySeconds(), "vpn-manager");
        event.setResult(PreLoginEvent.PreLoginComponentResult.denied(MessageUtil.toComponent(config.getVpnKickMessage())));
        sendAlert(event.getUsername(), ip);
        logger.info("VPNManager blocked {} from IP {}", event.getUsername(), ip);
    }

    private void lookupIp(String ip) {
        if (!pendingLookups.add(ip)) return;

        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(config.getVpnApiUrl().replace("{ip}", ip)))
                    .timeout(Duration.ofSeconds(3))
                    .GET()
                    .build();
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(HttpResponse::body)
                    .thenApply(body -> body != null && body.contains(config.getVpnBlockedResponseContains()))
                    .exceptionally(e -> {
                        logger.warn("VPN lookup failed for {}", ip, e);
                        return false;
                    })
                    .whenComplete((result, ignored) -> {
                        if (cache.size() >= MAX_CACHE_SIZE) cache.clear();
                        // Boolean.TRUE.equals turns a null result into false, so a cached entry is
                        // never null and onPreLogin's null check means only "not looked up".
                        cache.put(ip, Boolean.TRUE.equals(result));
                        pendingLookups.remove(ip);
                    });
        } catch (Exception e) {
            // Releases the pending marker when building or sending the request fails, or this IP
            // could never be looked up again.
            pendingLookups.remove(ip);
            logger.warn("VPN lookup failed for {}", ip, e);
        }
    }

    private void sendAlert(String player, String ip) {
        if (!config.isVpnNotifyTeam()) return;
        MessageUtil.broadcastToPermission(proxy, config.getVpnNotifyPermission(),
                config.getVpnNotifyMessage()
                        .replace("{player}", player)
                        .replace("{ip}", ip));
    }

    /**
     * Returns null when the socket address or its resolved InetAddress is missing, and onPreLogin
     * then skips the check.
     */
    private String toIpString(InetSocketAddress address) {
        InetAddress inet = address == null ? null : address.getAddress();
        return inet == null ? null : inet.getHostAddress();
    }
}
