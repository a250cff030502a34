/*
 * Holds a proxy-wide lockdown flag that other code reads. Switching the flag logs the change and,
 * when configured, broadcasts the enable or disable message with {source} filled in.
 */
package al.dardan.internal;

import com.velocitypowered.api.proxy.ProxyServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public final class LockdownManager {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;
    private final AtomicBoolean locked = new AtomicBoolean();

    public LockdownManager(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    public boolean isLockedDown() {
        return locked.get();
    }

    public boolean setLockdown(boolean enabled, String source) {
        // getAndSet makes the flip atomic, so among concurrent calls setting the same value only
        // one sees a change and announces it. Repeat calls return false without logging.
        boolean changed = locked.getAndSet(enabled) != enabled;
        if (!changed) {
            return false;
        }

        // A null or blank source is reported as console.
        String actor = source == null || source.isBlank() ? "console" : source;
        String message = (enabled ? config.getLockdownEnableMessage() : config.getLockdownDisableMessage())
                .replace("{source}", actor);

        logger.warn("Lockdown mode {} by {}.", enabled ? "enabled" : "disabled", actor);
        if (config.isLockdownNotifyTeam()) {
            MessageUtil.broadcastToPermission(proxy, config.getLockdownNotifyPermission(), message);
        }
        return true;
    }
}
