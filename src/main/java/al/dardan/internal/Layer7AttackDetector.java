/*
 * Detects login floods across the whole proxy by counting allowed logins per second in a ring
 * window. A count above the configured limit pushes the attack-mode deadline forward. While the
 * deadline lies ahead, every allowed login is denied with the kick message, including the login
 * that triggered it. Staff alerts are throttled to one per attack-mode period.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import org.slf4j.Logger;

public final class Layer7AttackDetector {
    private static final int BUCKET_COUNT = 5;
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;
    private final Layer7RateWindow loginCounter = new Layer7RateWindow(BUCKET_COUNT);
    private final AtomicLong attackUntil = new AtomicLong();
    private final AtomicLong lastAlert = new AtomicLong();

    public Layer7AttackDetector(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        // Logins already denied elsewhere are neither counted nor given this kick message.
        if (!config.isLayer7Enabled() || !event.getResult().isAllowed()) {
            return;
        }
        long loginsPerSecond = loginCounter.hit();
        if (loginsPerSecond > config.getLayer7MaxLoginsPerSecond()) {
            enterAttackMode(loginsPerSecond);
        }
        // The check follows the counting, so logins denied during attack mode were still counted
        // and can extend the deadline.
        if (attackUntil.get() > Instant.now().getEpochSecond()) {
            event.setResult(ResultedEvent.ComponentResult.denied(MessageUtil.toComponent(config.getLayer7KickMessage())));
        }
    }

    private void enterAttackMode(long rate) {
        long now = Instant.now().getEpochSecond();
        // An earlier or concurrent trigger never shortens the deadline. Example: with 60 seconds
        // configured at now 500, the deadline becomes 560.
        attackUntil.accumulateAndGet(now + config.getLayer7AttackModeSeconds(), Math::max);
        // Alert at most once per attack-mode period.
        if (now - lastAlert.get() < config.getLayer7AttackModeSeconds()) {
            // Example: with 60 seconds configured and the last alert at 500, triggers up to 559
            // stay silent.
            return;
        }
        lastAlert.set(now);
        logger.warn("Layer7 attack mode enabled. Login rate: {}/s", rate);
        if (config.isLayer7NotifyTeam()) {
            MessageUtil.broadcastToPermission(proxy, config.getLayer7NotifyPermission(),
                    config.getLayer7NotifyMessage().replace("{rate}", String.valueOf(rate)));
        }
    }

    private static final class Layer7RateWindow {
        private final int size;
        private final AtomicLongArray stamps;
        private final AtomicLongArray counts;

        private Layer7RateWindow(int size) {
            this.size = size;
            this.stamps = new AtomicLongArray(size);
            this.counts = new AtomicLongArray(size);
        }

        // Counts hits in the current second; each second owns one ring slot that is reset when reused.
        private long hit() {
            // Only the current second's slot is returned, so a burst that spans a second boundary
            // is split across two slots and each part is checked separately.
            long now = Instant.now().getEpochSecond();
            int index = (int) (now % size);
            long previous = stamps.get(index);
            if (previous != now && stamps.compareAndSet(index, previous, now)) {
                counts.set(index, 0L);
            }
            return counts.incrementAndGet(index);
        }
    }
}
