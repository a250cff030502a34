/*
 * Detects floods of status pings and of pre-login connections across the whole proxy, not per IP,
 * by counting events per second in two ring windows. When either count passes its configured
 * limit, a shared attack-mode deadline is pushed forward by the configured seconds. While that
 * deadline lies ahead, every ping is denied and, if configured, new pre-logins are refused with
 * the kick message. Both flood kinds share the deadline and the alert throttle, so a ping flood
 * also gates pre-logins.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import org.slf4j.Logger;

public final class Layer4AttackDetector {
    /**
     * Five one-second slots. Only the current second's slot is returned, so each limit is per
     * wall-clock second, not a total over five seconds.
     */
    private static final int BUCKET_COUNT = 5;
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;
    private final Layer4RateWindow pingCounter = new Layer4RateWindow(BUCKET_COUNT);
    private final Layer4RateWindow connectionCounter = new Layer4RateWindow(BUCKET_COUNT);
    /**
     * The epoch second when attack mode ends; zero until a flood is first seen.
     */
    private final AtomicLong attackUntil = new AtomicLong();
    /**
     * The epoch second of the last alert, shared by both flood kinds.
     */
    private final AtomicLong lastAlert = new AtomicLong();

    public Layer4AttackDetector(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    @Subscribe
    public void onPing(ProxyPingEvent event) {
        if (!config.isLayer4Enabled()) {
            return;
        }
        // Counted even while attack mode is already on, so a continuing flood keeps extending the
        // deadline.
        long pingsPerSecond = pingCounter.hit();
        if (pingsPerSecond > config.getLayer4MaxPingsPerSecond()) {
            enterAttackMode("ping-flood", pingsPerSecond);
        }
        // Denial depends on the deadline, not on this hit, so pings stay denied for the whole
        // period after the rate drops.
        if (isUnderAttack()) {
            event.setResult(ResultedEvent.GenericResult.denied());
        }
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        if (!config.isLayer4Enabled()) {
            return;
        }
        long connectionsPerSecond = connectionCounter.hit();
        if (connectionsPerSecond > config.getLayer4MaxConnectionsPerSecond()) {
            enterAttackMode("connection-flood", connectionsPerSecond);
        }
        if (isUnderAttack() && config.isLayer4BlockNewConnectionsDuringAttack()) {
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(MessageUtil.toComponent(config.getLayer4KickMessage())));
        }
    }

    private boolean isUnderAttack() {
        return attackUntil.get() > Instant.now().getEpochSecond();
    }

    private void enterAttackMode(String reason, long rate) {
        long now = Instant.now().getEpochSecond();
        long until = now + config.getLayer4AttackModeSeconds();
        // Max-accumulate never shortens a deadline set by a concurrent call. Example: with 30
        // seconds configured, a trigger at now 1000 gives 1030, and a later trigger at 1010 moves
        // it to 1040.
        attackUntil.accumulateAndGet(until, Math::max);

        // Alert at most once per attack-mode period.
        if (now - lastAlert.get() < config.getLayer4AttackModeSeconds()) {
            // Example: with 30 seconds configured and the last alert at 1000, a trigger at 1020
            // stays silent and one at 1030 alerts.
            return;
        }
        lastAlert.set(now);
        logger.warn("Layer4 attack mode enabled. Reason: {}, rate: {}/s", reason, rate);
        if (config.isLayer4NotifyTeam()) {
            MessageUtil.broadcastToPermission(
                    proxy,
                    config.getLayer4NotifyPermission(),
                    config.getLayer4NotifyMessage()
                            .replace("{reason}", reason)
                            .replace("{rate}", String.valueOf(rate))
            );
        }
    }

    private static final class Layer4RateWindow {
        private final int size;
        private final AtomicLongArray stamps;
        private final AtomicLongArray counts;

        private Layer4RateWindow(int size) {
            this.size = size;
            this.stamps = new AtomicLongArray(size);
            this.counts = new AtomicLongArray(size);
        }

        // Counts hits in the current second; each second owns one ring slot that is reset when reused.
        private long hit() {
            long now = Instant.now().getEpochSecond();
            // Example with five slots: second 1003 uses slot 3. At 1008 that slot still holds
            // stamp 1003, so it is claimed and zeroed before counting.
            int index = (int) (now % size);
            long previous = stamps.get(index);
            // Only the thread that wins the compareAndSet zeroes the slot; the others go straight
            // to incrementing.
            if (previous != now && stamps.compareAndSet(index, previous, now)) {
                counts.set(index, 0L);
            }
            return counts.incrementAndGet(index);
        }
    }
}
