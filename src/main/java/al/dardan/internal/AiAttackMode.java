/*
 * Watches proxy-wide event rates and turns them into one threat score that switches an attack mode
 * on and off. Each subscribed handler bumps a per-second RequestCounter and passes the count to
 * checkRate. When a configured rate is exceeded, checkRate adds to the shared score, once per
 * signal type per second, and reaching the activation score enters attack mode. tick must be
 * called repeatedly by outside code: it decays the score once per wall-clock second and leaves
 * attack mode when the score is low and the cooldown has passed. While the mode is active,
 * applyLimit and resolveMode let other code tighten limits and force a limbo mode.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.player.TabCompleteEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public final class AiAttackMode {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;

    /**
     * There is one counter per signal type and they are independent, so a burst of pings never
     * counts towards the login rate.
     */
    private final RequestCounter pingCounter = new RequestCounter();
    private final RequestCounter preLoginCounter = new RequestCounter();
    private final RequestCounter loginCounter = new RequestCounter();
    /**
     * Shared by rejected pre-logins and rejected logins, so the failed-login limit covers both
     * together.
     */
    private final RequestCounter failedCounter = new RequestCounter();
    private final RequestCounter newIpCounter = new RequestCounter();
    private final RequestCounter disconnectCounter = new RequestCounter();
    private final RequestCounter pluginMessageCounter = new RequestCounter();
    private final RequestCounter commandCounter = new RequestCounter();
    private final RequestCounter tabCompleteCounter = new RequestCounter();
    private final RequestCounter serverSwitchCounter = new RequestCounter();

    /**
     * Maps each IP to the epoch second at which it stops counting as recently seen. An entry at or
     * before now is treated as expired even before pruneIps removes it.
     */
    private final Map<String, Long> recentIps = new ConcurrentHashMap<>();
    private final Map<String, Long> lastSignalHit = new ConcurrentHashMap<>();
    private final AtomicInteger score = new AtomicInteger();
    private final AtomicBoolean active = new AtomicBoolean();

    /**
     * Epoch second before which tick may not leave attack mode; enterAttackMode only ever moves it
     * later.
     */
    private volatile long cooldownUntil;
    /**
     * Lets score decay and the exit check run at most once per second, however often tick is
     * called.
     */
    private volatile long lastCheckSecond;
    private volatile long lastPrune;
    private volatile String reason = "none";

    public AiAttackMode(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    @Subscribe
    public void onPingEvent(ProxyPingEvent event) {
        this.recordEvent("ping", this.pingCounter, this.config.getAiAttackModeMaxPingsPerSecond());
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        this.recordEvent("pre-login", this.preLoginCounter, this.config.getAiAttackModeMaxPreLoginsPerSecond());
        // The IP is tracked before the allowed check, so IPs whose pre-login is rejected still
        // count as new.
        this.trackIp(this.getIp(event.getConnection().getRemoteAddress()));
        if (!event.getResult().isAllowed()) {
            this.recordEvent("failed-pre-login", this.failedCounter, this.config.getAiAttackModeMaxFailedLoginsPerSecond());
        }
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        this.recordEvent("login", this.loginCounter, this.config.getAiAttackModeMaxLoginsPerSecond());
        if (!event.getResult().isAllowed()) {
            this.recordEvent("failed-login", this.failedCounter, this.config.getAiAttackModeMaxFailedLoginsPerSecond());
        }
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        // The pre-login call has already refreshed this IP's expiry, so this call normally finds
        // an unexpired entry and does not count the IP a second time.
        this.trackIp(this.getIp(event.getPlayer().getRemoteAddress()));
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        this.recordEvent("disconnect", this.disconnectCounter, this.config.getAiAttackModeMaxDisconnectsPerSecond());
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        // Plugin messages from sources that are not players are not counted.
        if (event.getSource() instanceof Player) {
            this.recordEvent("plugin-message", this.pluginMessageCounter, this.config.getAiAttackModeMaxPluginMessagesPerSecond());
        }
    }

    @Subscribe
    public void onCommand(CommandExecuteEvent event) {
        if (event.getCommandSource() instanceof Player) {
            this.recordEvent("command", this.commandCounter, this.config.getAiAttackModeMaxCommandsPerSecond());
        }
    }

    @Subscribe
    public void onTabComplete(TabCompleteEvent event) {
        this.recordEvent("tab-complete", this.tabCompleteCounter, this.config.getAiAttackModeMaxTabCompletesPerSecond());
    }

    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        this.recordEvent("server-switch", this.serverSwitchCounter, this.config.getAiAttackModeMaxServerSwitchesPerSecond());
    }

    public void tick() {
        // When the feature or its auto-enable switch is off, attack mode is left at once and the
        // score is cleared, so turning it back on starts from zero.
        if (!this.config.isAiAttackModeEnabled() || !this.config.isAiAttackModeAutoEnable()) {
            this.exitAttackMode("disabled");
            this.score.set(0);
            return;
        }

        long now = Instant.now().getEpochSecond();
        if (now == this.lastCheckSecond) {
            return;
        }
        this.lastCheckSecond = now;
        this.pruneIps(now);

        // Decay is clamped at zero: with a decay of 5, a score of 3 becomes 0, not -2.
        int currentScore = this.score.updateAndGet(value -> Math.max(0, value - this.config.getAiAttackModeScoreDecayPerSecond()));
        // A low score alone cannot end the mode before the minimum active time that
        // enterAttackMode set.
        if (this.active.get() && currentScore <= this.config.getAiAttackModeDeactivationScore() && now >= this.cooldownUntil) {
            this.exitAttackMode("traffic-normalized");
        }
    }

    public boolean isActive() {
        // Also checks the enabled flag, so switching the feature off hides the mode immediately,
        // before the next tick clears it.
        return this.config.isAiAttackModeEnabled() && this.active.get();
    }

    public int getScore() {
        return this.score.get();
    }

    public String getReason() {
        return this.reason;
    }

    public int applyLimit(int limit) {
        if (!this.isActive()) {
            return limit;
        }
        // A percent of 0 or less is treated as 1. The long product keeps large limits from
        // overflowing int; for example, limit 40 at 25 percent gives 10.
        long reduced = (long) limit * Math.max(1, this.config.getAiAttackModeLimitPercent()) / 100L;
        // The result is clamped to between 1 and limit, so a percent above 100 never raises a
        // limit. Limit 40 at 1 percent gives 0, which is raised to 1, and an active mode turns a
        // limit of 0 into 1.
        return (int) Math.max(1L, Math.min(limit, reduced));
    }

    public String resolveMode(String fallback) {
        if (!this.isActive() || !this.config.isAiAttackModeForceLimboEnabled()) {
            return fallback;
        }
        // Only "suspicious", "always" or "never", after trimming and lower-casing, replace the
        // fallback; any other configured value is ignored.
        String mode = this.config.getAiAttackModeForceLimboMode().trim().toLowerCase(Locale.ROOT);
        return switch (mode) {
            case "suspicious", "always", "never" -> mode;
            default -> fallback;
        };
    }

    private void recordEvent(String type, RequestCounter counter, int limit) {
        // When disabled, counters are not incremented and the score is left untouched.
        if (!this.config.isAiAttackModeEnabled() || !this.config.isAiAttackModeAutoEnable()) {
            return;
        }
        this.checkRate(type, counter.increment(), limit);
    }

    private void trackIp(String ip) {
        if (ip == null || ip.isBlank()) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        // put both renews the window and returns the old expiry, so check and update are one map
        // operation. A missing or already expired previous value counts the IP as new.
        Long previous = this.recentIps.put(ip, now + this.config.getAiAttackModeUniqueIpMemorySeconds());
        if (previous == null || previous <= now) {
            this.recordEvent("new-ip", this.newIpCounter, this.config.getAiAttackModeMaxNewIpsPerSecond());
        }
    }

    // Each signal type raises the score at most once per second.
    private void checkRate(String type, int rate, int limit) {
        // A limit of 0 or less disables the signal, and the rate must strictly exceed the limit.
        if (limit <= 0 || rate <= limit) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        // A second hit of the same signal type in the same second adds nothing.
        Long lastHit = this.lastSignalHit.put(type, now);
        if (lastHit != null && lastHit == now) {
            return;
        }

        // Trace: with perSignal 10, limit 20 and rate 50, overused is 30 and the bonus is 30*10/20
        // = 15, under the cap of 3*perSignal = 30, so signalScore is 25. The total never exceeds
        // four times perSignal.
        int overused = Math.max(0, rate - limit);
        int perSignal = this.config.getAiAttackModeScorePerSignal();
        int signalScore = perSignal + Math.min(
                perSignal * 3,
                overused * perSignal / Math.max(1, limit));
        // The cap bounds how long decay in tick needs to bring the score back down.
        int currentScore = this.score.updateAndGet(value -> Math.min(this.config.getAiAttackModeMaxScore(), value + signalScore));

        // Checked on every scoring signal, including while already active, so ongoing overload
        // keeps extending the cooldown.
        if (currentScore >= this.config.getAiAttackModeActivationScore()) {
            this.enterAttackMode(type, rate, limit, currentScore);
        }
    }

    private void enterAttackMode(String type, int rate, int limit, int currentScore) {
        long now = Instant.now().getEpochSecond();
        // Extends but never shortens the cooldown.
        this.cooldownUntil = Math.max(this.cooldownUntil, now + this.config.getAiAttackModeMinActiveSeconds());
        this.reason = type;
        // Only the thread that flips the flag from off to on broadcasts and logs, so concurrent
        // triggers announce entry once. Reason and cooldown are still updated on every call.
        if (!this.active.compareAndSet(false, true)) {
            return;
        }

        String message = this.config.getAiAttackModeEnableMessage()
                .replace("{reason}", type)
                .replace("{rate}", String.valueOf(rate))
                .replace("{threshold}", String.valueOf(limit))
                .replace("{score}", String.valueOf(currentScore))
                .replace("{limit-percent}", String.valueOf(this.config.getAiAttackModeLimitPercent()));
        this.broadcast(message);
        this.logger.warn("AIAttackMode enabled. Reason: {}, rate: {}/{}, score: {}", type, rate, limit, currentScore);
    }

    private void exitAttackMode(String newReason) {
        // Only the change from active to inactive reports, so tick's repeated "disabled" exits do
        // nothing while the mode is off.
        if (!this.active.compareAndSet(true, false)) {
            return;
        }
        this.reason = newReason;
        this.broadcast(this.config.getAiAttackModeDisableMessage()
                .replace("{reason}", newReason)
                .replace("{score}", String.valueOf(this.score.get())));
        this.logger.info("AIAttackMode disabled. Reason: {}, score: {}", newReason, this.score.get());
    }

    private void broadcast(String message) {
        if (!this.config.isAiAttackModeNotifyTeam()) {
            return;
        }
        MessageUtil.broadcastToPermission(this.proxy, this.config.getAiAttackModeNotifyPermission(), message);
    }

    private void pruneIps(long now) {
        // The full scan runs at most once every 60 seconds and is driven by tick.
        if (now - this.lastPrune < 60L) {
            return;
        }
        this.lastPrune = now;
        for (Map.Entry<String, Long> entry : this.recentIps.entrySet()) {
            if (entry.getValue() <= now) {
                // The two-argument remove deletes only an unchanged value, so an IP that trackIp
                // refreshed during the scan keeps its new expiry.
                this.recentIps.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    private String getIp(InetSocketAddress address) {
        if (address == null) {
            return null;
        }
        InetAddress inetAddress = address.getAddress();
        // Falls back to the host string for an unresolved address, so trackIp still gets a key.
        return inetAddress == null ? address.getHostString() : inetAddress.getHostAddress();
    }

    // Counts events within the current second; resets when the second changes.
    private static final class RequestCounter {
        private final AtomicInteger count = new AtomicInteger();
        /**
         * The window starts at construction time.
         */
        private volatile long windowSecond = Instant.now().getEpochSecond();

        int increment() {
            long now = Instant.now().getEpochSecond();
            // The unlocked check keeps the common path lock-free. The second check under the lock
            // lets only one thread reset the count when the second rolls over.
            if (this.windowSecond != now) {
                synchronized (this) {
                    if (this.windowSecond != now) {
                        this.windowSecond = now;
                        this.count.set(0);
                    }
                }
            }
            // Returns the number of events in the current second, including this one; for example,
            // the third event in a second returns 3.
            return this.count.incrementAndGet();
        }
    }
}
