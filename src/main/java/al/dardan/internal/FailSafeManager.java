package al.dardan.internal;

import com.velocitypowered.api.proxy.ProxyServer;

import org.slf4j.Logger;

/**
 * Lets the start go on without the SQLite databases when they cannot be opened, so the protections
 * that need no database keep running.
 */
public final class FailSafeManager {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;
    /**
     * Volatile, so a status read on another thread sees the reason that activate wrote; null means
     * inactive.
     */
    private volatile String reason;

    public FailSafeManager(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    /**
     * False when the fail-safe may not go on without the databases, and the start must fail.
     */
    public boolean activate(String reason) {
        // Both settings must be on; a false return makes the caller rethrow and stop the start.
        if (!config.isFailsafeEnabled() || !config.isFailsafeContinueWithoutDatabases()) {
            return false;
        }
        this.reason = reason;
        logger.warn("Fail-safe mode active, continuing without databases. Reason: {}", reason);
        if (config.isFailsafeNotifyTeam()) {
            MessageUtil.broadcastToPermission(proxy, config.getFailsafeNotifyPermission(),
                    config.getFailsafeNotifyMessage().replace("{reason}", reason));
        }
        return true;
    }

    public String getStatus() {
        if (!config.isFailsafeEnabled()) {
            return "disabled";
        }
        return reason == null ? "inactive" : "active (" + reason + ")";
    }
}
