/*
 * Heuristic filter for player plugin messages. It scans up to a configured number of bytes for
 * blocked text, then for byte statistics: the longest zero run, the longest same-byte run, the
 * share of control bytes and the count of distinct values. The first check that crosses its
 * threshold names the reason. A flagged message is marked handled so it is not forwarded, and the
 * player may be disconnected and staff alerted. Payloads below the minimum size are not examined,
 * and neither are those above the size limit while that limit is enabled.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

public final class PayloadFilter {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;

    public PayloadFilter(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!config.isSuspiciousPayloadDeepEnabled() || !event.getResult().isAllowed()) return;
        if (!(event.getSource() instanceof Player player)) return;
        if (player.hasPermission(config.getSuspiciousPayloadDeepBypassPermission())) return;

        byte[] data = event.getData();
        // Oversized payloads are left to the size limit check.
        if (config.isMaxPayloadSizeEnabled() && data.length > config.getMaxPayloadSizeMaxBytes()) return;

        String reason = detectSuspiciousPayload(data);
        if (reason == null) return;

        event.setResult(PluginMessageEvent.ForwardResult.handled());
        if (config.isSuspiciousPayloadDeepKickOnViolation()) {
            player.disconnect(MessageUtil.toComponent(config.getSuspiciousPayloadDeepKickMessage()));
        }
        String channel = event.getIdentifier().getId();
        sendAlert(player.getUsername(), channel, reason);
        logger.info("SuspiciousPayloadDeep blocked {} on channel {}. Reason: {}", player.getUsername(), channel, reason);
    }

    private String detectSuspiciousPayload(byte[] data) {
        int minBytes = config.getSuspiciousPayloadDeepMinBytesToCheck();
        if (data.length < minBytes) return null;

        // Only the first maxScanBytes bytes are examined, and the control-byte percentage is taken
        // over that count rather than the full length.
        int maxScanBytes = Math.min(data.length, config.getSuspiciousPayloadDeepMaxScanBytes());
        // Text patterns are checked before the statistics, so "blocked-text-pattern" takes
        // precedence over every byte-based reason.
        String blockedReason = findBlockedText(data, maxScanBytes);
        if (blockedReason != null) return blockedReason;

        // A histogram over all 256 byte values, used only to count how many distinct values occur.
        int[] byteCounts = new int[256];
        int distinctBytes = 0;
        int controlBytes = 0;
        int zeroRun = 0;
        int maxZeroRun = 0;
        int sameByteRun = 0;
        int maxSameByteRun = 0;
        int previous = -1;

        for (int i = 0; i < maxScanBytes; i++) {
            int value = data[i] & 0xFF;
            // The post-increment reads the old count, so a value is counted as distinct only on
            // its first occurrence.
            if (byteCounts[value]++ == 0) distinctBytes++;
            if (isControlByte(value)) controlBytes++;

            if (value == 0) {
                zeroRun++;
                maxZeroRun = Math.max(maxZeroRun, zeroRun);
            } else {
                zeroRun = 0;
            }

            // previous starts at -1, which no byte value equals, so the first byte opens a run of
            // 1; e.g. bytes 41 41 41 00 00 give a longest same-byte run of 3 and a longest zero
            // run of 2.
            if (value == previous) {
                sameByteRun++;
            } else {
                sameByteRun = 1;
            }
            previous = value;
            maxSameByteRun = Math.max(maxSameByteRun, sameByteRun);
        }

        // The run thresholds are inclusive (>=), the control ratio must exceed its limit, and a
        // payload with distinct values at or below the minimum is flagged.
        if (maxZeroRun >= config.getSuspiciousPayloadDeepMaxZeroByteRun()) return "zero-byte-run";
        if (maxSameByteRun >= config.getSuspiciousPayloadDeepMaxSameByteRun()) return "same-byte-run";
        // Integer division truncates, e.g. 3 control bytes in 40 scanned bytes gives 7 percent.
        int controlPercent = controlBytePercent(controlBytes, maxScanBytes);
        if (controlPercent > config.getSuspiciousPayloadDeepMaxControlBytePercent()) return "control-byte-ratio";
        if (distinctBytes <= config.getSuspiciousPayloadDeepMinDistinctBytes()) return "low-distinct-byte-payload";
        return null;
    }

    private String findBlockedText(byte[] data, int maxScanBytes) {
        Set<String> patterns = config.getSuspiciousPayloadDeepBlockedTextPatterns();
        if (patterns.isEmpty()) return null;

        // Only the scanned prefix is decoded and lowercased; a multi-byte character cut at the
        // boundary decodes to a replacement character.
        String payloadText = new String(data, 0, maxScanBytes, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        for (String pattern : patterns) {
            // Blank patterns are skipped, since every string contains the empty string and would
            // flag all payloads.
            if (!pattern.isBlank() && payloadText.contains(pattern)) return "blocked-text-pattern";
        }
        return null;
    }

    // ASCII control bytes, excluding tab, line feed, vertical tab, form feed and carriage return.
    private boolean isControlByte(int value) {
        return (value >= 0 && value < 0x09) || (value > 0x0D && value < 0x20) || value == 0x7F;
    }

    private int controlBytePercent(int controlBytes, int maxScanBytes) {
        // Guards the division when the configured scan size is zero or negative, or the payload is
        // empty.
        if (maxScanBytes <= 0) return 0;
        return (controlBytes * 100) / maxScanBytes;
    }

    private void sendAlert(String player, String channel, String reason) {
        if (!config.isSuspiciousPayloadDeepNotifyTeam()) return;
        MessageUtil.broadcastToPermission(proxy, config.getSuspiciousPayloadDeepNotifyPermission(),
                config.getSuspiciousPayloadDeepNotifyMessage()
                        .replace("{player}", player)
                        .replace("{channel}", channel)
                        .replace("{reason}", reason));
    }
}
