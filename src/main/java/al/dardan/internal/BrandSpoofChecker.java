/*
 * Inspects client brand plugin messages on the modern and legacy brand channels and stops
 * forwarding those that are oversized, blank or contain a blocked substring. onPluginMessage
 * decodes the brand with readBrandString and asks findBrandProblem for a reason. It then marks the
 * message handled, optionally disconnects the player and alerts staff. Non-player sources and
 * players with the bypass permission are not checked.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.slf4j.Logger;

public final class BrandSpoofChecker {
    private static final String BRAND_CHANNEL = "minecraft:brand";
    private static final String LEGACY_BRAND_CHANNEL = "MC|Brand";

    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;

    public BrandSpoofChecker(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!config.isBrandSpoofCheckEnabled() || !event.getResult().isAllowed()) return;
        if (!(event.getSource() instanceof Player player)) return;
        if (player.hasPermission(config.getBrandSpoofCheckBypassPermission())) return;

        String channel = event.getIdentifier().getId();
        if (!BRAND_CHANNEL.equals(channel) && !LEGACY_BRAND_CHANNEL.equals(channel)) return;

        byte[] data = event.getData();
        // Oversized payloads are not decoded; the placeholder text "oversized" is what the alert
        // and log show as the brand.
        String brand = data.length > config.getBrandSpoofCheckMaxBrandBytes() ? "oversized" : readBrandString(data);
        String reason = findBrandProblem(data, brand);
        if (reason == null) return;

        // handled() stops the proxy from forwarding this message; the kick is a separate, optional
        // step.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        if (config.isBrandSpoofCheckKickOnViolation()) {
            player.disconnect(MessageUtil.toComponent(config.getBrandSpoofCheckKickMessage()));
        }
        sendAlert(player.getUsername(), sanitize(brand), reason);
        logger.info("BrandSpoofCheck blocked {}. Brand: {}, reason: {}", player.getUsername(), sanitize(brand), reason);
    }

    private String findBrandProblem(byte[] data, String brand) {
        // Size is tested on the raw bytes, so an oversized payload is reported as "oversized" and
        // never reaches the substring checks.
        if (data.length > config.getBrandSpoofCheckMaxBrandBytes()) return "oversized";
        if (brand.isBlank()) return "empty";

        // Blocked entries are matched as substrings of the lowercased brand.
        String normalized = brand.toLowerCase(Locale.ROOT);
        for (String blocked : config.getBrandSpoofCheckBlockedBrandContains()) {
            if (normalized.contains(blocked)) return "blocked";
        }
        return null;
    }

    // Reads a VarInt length-prefixed UTF-8 string; falls back to decoding the whole payload.
    private String readBrandString(byte[] data) {
        // An empty payload yields an empty brand, which findBrandProblem reports as "empty".
        if (data.length == 0) return "";
        int index = 0;
        int length = 0;
        int shift = 0;

        // Decodes a VarInt length of 7 bits per byte, lowest group first, with the high bit
        // meaning another byte follows; shift < 35 caps it at five bytes, e.g. 0x81 0x01 gives 1 +
        // (1 << 7) = 129.
        while (index < data.length && shift < 35) {
            int current = data[index++] & 0xFF;
            length |= (current & 127) << shift;
            if ((current & 128) == 0) {
                // A negative length, from overflow in a fifth byte, or a length running past the
                // end of the payload falls through to decoding the whole payload.
                if (length < 0 || length > data.length - index) break;
                return new String(data, index, length, StandardCharsets.UTF_8);
            }
            shift += 7;
        }
        // Also reached when every byte has the continuation bit set, e.g. a payload made only of
        // 0x80 bytes.
        return new String(data, StandardCharsets.UTF_8);
    }

    private String sanitize(String value) {
        // Line breaks are replaced so a crafted brand cannot split the alert or the log entry
        // across lines.
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private void sendAlert(String player, String brand, String reason) {
        if (!config.isBrandSpoofCheckNotifyTeam()) return;
        MessageUtil.broadcastToPermission(proxy, config.getBrandSpoofCheckNotifyPermission(),
                config.getBrandSpoofCheckNotifyMessage()
                        .replace("{player}", player)
                        .replace("{brand}", brand.isEmpty() ? "empty" : brand)
                        .replace("{reason}", reason));
    }
}
