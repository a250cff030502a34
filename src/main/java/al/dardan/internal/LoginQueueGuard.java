/*
 * Limits how many logins per second are let through while a queue condition holds: AI attack mode
 * being active, or lockdown being on, each gated by its own config switch. Logins over the
 * per-second limit are denied with the kick message, staff are notified and the delay is logged.
 * Players with the bypass permission are neither counted nor limited. The counter is one fixed
 * one-second window shared by all threads.
 */
package al.dardan.internal;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public final class LoginQueueGuard {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final AiAttackMode aiDetector;
    private final LockdownManager lockdown;
    private final Logger logger;
    /**
     * The number of counted logins in currentSecond.
     */
    private final AtomicInteger loginsThisSecond = new AtomicInteger();
    /**
     * Volatile, so each thread sees the latest second without taking the lock.
     */
    private volatile long currentSecond = Instant.now().getEpochSecond();

    public LoginQueueGuard(
            ProxyServer proxy,
            ProtectionConfig config,
            AiAttackMode aiDetector,
            LockdownManager lockdown,
            Logger logger
    ) {
        this.proxy = proxy;
        this.config = config;
        this.aiDetector = aiDetector;
        this.lockdown = lockdown;
        this.logger = logger;
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        // Nothing is counted while the queue is inactive or when the login is already denied.
        if (!config.isLoginQueueAttackEnabled() || !event.getResult().isAllowed() || !isQueueActive()) {
            return;
        }

        Player player = event.getPlayer();
        if (player.hasPermission(config.getLoginQueueBypassPermission())) {
            return;
        }

        // Example: with a limit of 5, the first five counted logins in a second pass, and the
        // sixth and later ones are denied until the next second.
        int loginsPerSecond = incrementLoginRate();
        int maxLogins = config.getLoginQueueMaxLoginsPerSecond();
        if (loginsPerSecond <= maxLogins) {
            return;
        }

        event.setResult(ResultedEvent.ComponentResult.denied(MessageUtil.toComponent(config.getLoginQueueKickMessage())));
        String reason = currentReason();
        notifyDelayed(player.getUsername(), reason, loginsPerSecond, maxLogins);
        logger.info("LoginQueueAttack delayed {}. Reason: {}, rate: {}/{}", player.getUsername(), reason, loginsPerSecond, maxLogins);
    }

    private boolean isQueueActive() {
        // A null aiDetector or lockdown simply disables that trigger.
        return (config.isLoginQueueActiveOnAiAttack() && aiDetector != null && aiDetector.isActive())
                || (config.isLoginQueueActiveOnLockdown() && lockdown != null && lockdown.isLockedDown());
    }

    private String currentReason() {
        // Lockdown is reported first when both conditions hold. The value inactive appears only if
        // both conditions ended between the activity check and this call.
        if (lockdown != null && lockdown.isLockedDown()) {
            return "lockdown";
        }
        if (aiDetector != null && aiDetector.isActive()) {
            return "ai-attack-mode";
        }
        return "inactive";
    }

    private int incrementLoginRate() {
        long now = Instant.now().getEpochSecond();
        // Reset the counter once per new second; double-checked so only one thread resets it. The
        // counter is reset before the second is published, so no count of the new second is lost,
        // and a thread still in an older second never turns the clock back.
        if (currentSecond < now) {
            synchronized (this) {
                if (currentSecond < now) {
                    loginsThisSecond.set(0);
                    currentSecond = now;
                }
            }
        }
        return loginsThisSecond.incrementAndGet();
    }

    private void notifyDelayed(String player, String reason, int current, int limit) {
        if (!config.isLoginQueueNotifyTeam()) {
            return;
        }
        MessageUtil.broadcastToPermission(
                proxy,
                config.getLoginQueueNotifyPermission(),
                config.getLoginQueueNotifyMessage()
                        .replace("{player}", player)
                        .replace("{reason}", reason)
                        .replace("{current}", String.valueOf(current))
                        .replace("{limit}", String.valueOf(limit))
        );
    }
}
