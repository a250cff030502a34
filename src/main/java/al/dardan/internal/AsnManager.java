/*
 * Blocks logins from IPs whose ASN lookup response contains a configured value. Results come from
 * asynchronous HTTP lookups and are kept in a per-IP cache. onPreLogin only reads that cache; on a
 * miss it starts lookupAsn and admits the connection, so an IP can be blocked only on a later
 * attempt, after its lookup has finished. lookupAsn uses pendingLookups to keep at most one
 * request in flight per IP and stores the raw response body. A match records a temporary block
 * through BlockManager, denies the login and alerts staff.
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public final class AsnManager {
    /**
     * Cache entry limit; once it is reached, the whole cache is emptied before the next insert
     * rather than evicting single entries.
     */
    private static final int MAX_CACHE_SIZE = 10000;

    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final BlockManager punishments;
    private final Logger logger;
    /**
     * One shared client with a 2 second connect timeout; each request adds its own 3 second
     * overall timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
    /**
     * Maps an IP string to the raw lookup body; a failed lookup stores an empty string, so that IP
     * is not queried again while its entry lasts.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    /**
     * IPs with a request in flight, so repeated connects from one IP before a response arrives
     * send only one request.
     */
    private final Set<String> pendingLookups = ConcurrentHashMap.newKeySet();

    public AsnManager(ProxyServer proxy, ProtectionConfig config, BlockManager punishments, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.punishments = punishments;
        this.logger = logger;
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        // Skips connections another listener already denied, and does no work when there are no
        // blocked values to match.
        if (!config.isAsnEnabled() || !event.getResult().isAllowed() || config.getAsnBlockedValues().isEmpty()) return;

        String ip = toIpString(event.getConnection().getRemoteAddress());
        if (ip == null) return;
        String asn = cache.get(ip);
        if (asn == null) {
            // Unknown IPs are let through while the lookup runs in the background.
            lookupAsn(ip);
            return;
        }

        String normalized = asn.toLowerCase(Locale.ROOT);
        // Each blocked value is tested as a substring of the lowercased body, e.g. a body "AS64500
        // Example Hosting" matches a blocked value "hosting".
        boolean blocked = config.getAsnBlockedValues().stream().anyMatch(normalized::contains);
        if (!blocked) return;

        punishments.blockTemporarily(null, event.getUsername(), ip, config.getAsnTemporarySeconds(), "asn-manager");
        event.setResult(PreLoginEvent.PreLoginComponentResult.denied(MessageUtil.toComponent(config.getAsnKickMessage())));
        sendAlert(event.getUsername(), ip, asn);
        logger.info("ASNManager blocked {} from IP {} ({})", event.getUsername(), ip, asn);
    }

    private void lookupAsn(String ip) {
        // add returns false when a lookup for this IP is already pending, so no second request is
        // sent.
        if (!pendingLookups.add(ip)) return;

        try {
            // "{ip}" in the configured URL is replaced by the address; URI.create throws on a
            // malformed result, which lands in the catch below.
            HttpRequest request = HttpRequest.newBuilder(URI.create(config.getAsnApiUrl().replace("{ip}", ip)))
                    .timeout(Duration.ofSeconds(3))
                    .GET()
                    .build();
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(HttpResponse::body)
                    .exceptionally(e -> {
                        logger.warn("ASN lookup failed for {}", ip, e);
                        return "";
                    })
                    .whenComplete((body, ignored) -> {
                        // Runs after success and after the exceptionally fallback alike; the value
                        // is cached before the pending marker is removed, so a concurrent login
                        // always sees one or the other and cannot start a duplicate lookup.
                        if (cache.size() >= MAX_CACHE_SIZE) cache.clear();
                        cache.put(ip, body == null ? "" : body);
                        pendingLookups.remove(ip);
                    });
        } catch (Exception e) {
            // A failure while building or sending the request must release the pending marker, or
            // add would keep returning false and this IP would never be looked up.
            pendingLookups.remove(ip);
            logger.warn("ASN lookup failed for {}", ip, e);
        }
    }

    private void sendAlert(String player, String ip, String asn) {
        if (!config.isAsnNotifyTeam()) return;
        MessageUtil.broadcastToPermission(proxy, config.getAsnNotifyPermission(),
                config.getAsnNotifyMessage()
                        .replace("{player}", player)
                        .replace("{ip}", ip)
                        .replace("{asn}", asn));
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
