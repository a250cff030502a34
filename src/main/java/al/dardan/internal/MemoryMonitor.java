/*
 * Checks heap usage against a warning percentage and, at most once per cooldown, sends a filled-in
 * warning to online players who hold the notify permission. check must be called repeatedly by
 * outside code, and lastAlertTime is the only state kept between calls.
 */
package al.dardan.internal;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Instant;

import net.kyori.adventure.text.Component;

public final class MemoryMonitor {
    private static final long BYTES_PER_MB = 1024L * 1024L;

    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private long lastAlertTime;

    public MemoryMonitor(ProxyServer proxy, ProtectionConfig config) {
        this.proxy = proxy;
        this.config = config;
    }

    public void check() {
        if (!this.config.isRamCheckEnabled() || !this.config.isRamCheckNotifyTeam()) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long free = max - used;
        // Used share of the maximum heap, rounded: 870 MB used of 1024 MB gives 84.96, reported as
        // 85.
        int usedPercent = (int) Math.round((used * 100.0D) / max);
        if (usedPercent < this.config.getRamCheckWarningPercent()) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        // lastAlertTime starts at 0, so the first reading over the threshold alerts at once.
        if (now - this.lastAlertTime < this.config.getRamCheckWarningCooldownSeconds()) {
            return;
        }
        this.lastAlertTime = now;

        String raw = this.config.getRamCheckWarningMessage()
                .replace("{percent}", String.valueOf(usedPercent))
                .replace("{used}", String.valueOf(this.toMegabytes(used)))
                .replace("{max}", String.valueOf(this.toMegabytes(max)))
                .replace("{free}", String.valueOf(this.toMegabytes(free)));
        Component message = MessageUtil.toComponent(raw);
        for (Player player : this.proxy.getAllPlayers()) {
            if (player.hasPermission(this.config.getRamCheckNotifyPermission())) {
                player.sendMessage(message);
            }
        }
    }

    private long toMegabytes(long bytes) {
        // Integer division rounds down to whole megabytes, and the clamp turns a negative free
        // value into 0.
        return Math.max(0L, bytes / BYTES_PER_MB);
    }
}
