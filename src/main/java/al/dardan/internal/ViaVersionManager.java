/*
 * Reports whether the ViaVersion, ViaBackwards and ViaRewind plugins are loaded on the proxy, and
 * reads a player's protocol version through ViaVersion's API by reflection. The two is...Active
 * methods combine config switches with these load checks. getProtocolVersion returns empty when
 * the feature is off, the plugin is absent, or the lookup fails. Load status is logged, and
 * optionally broadcast, once at construction.
 */
package al.dardan.internal;

import com.velocitypowered.api.proxy.ProxyServer;

import java.util.OptionalInt;
import java.util.UUID;

import org.slf4j.Logger;

public final class ViaVersionManager {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;

    public ViaVersionManager(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
        // Called from the constructor, so the logged status reflects the plugins loaded and the
        // config at that moment.
        logStatus();
    }

    public boolean isViaVersionActive() {
        return config.isViaversionEnabled()
                && config.isViaversionAllowUnsupportedProtocolsWhenViaLoaded()
                && isViaVersionLoaded();
    }

    /**
     * ViaRewind counts as active only when ViaVersion is loaded as well as ViaRewind.
     */
    public boolean isViaRewindActive() {
        return config.isViaversionEnabled()
                && config.isViaversionAllowLegacyProtocolsWhenViarewindLoaded()
                && isViaVersionLoaded()
                && isViaRewindLoaded();
    }

    public boolean isViaVersionLoaded() {
        // Checked by plugin id on each call, not cached.
        return proxy.getPluginManager().isLoaded("viaversion");
    }

    public boolean isViaBackwardsLoaded() {
        return proxy.getPluginManager().isLoaded("viabackwards");
    }

    public boolean isViaRewindLoaded() {
        return proxy.getPluginManager().isLoaded("viarewind");
    }

    public OptionalInt getProtocolVersion(UUID uuid) {
        if (!config.isViaversionEnabled() || !isViaVersionLoaded() || uuid == null) return OptionalInt.empty();
        try {
            // Accessed reflectively so ViaVersion stays an optional dependency.
            Class<?> viaClass = Class.forName("com.viaversion.viaversion.api.Via");
            // getAPI is static, so it is invoked with a null target.
            Object api = viaClass.getMethod("getAPI").invoke(null);
            Object result = api.getClass().getMethod("getPlayerVersion", UUID.class).invoke(api, uuid);
            // Non-integer results and values of zero or below are treated as unknown, e.g. a
            // result of -1 returns empty.
            if (result instanceof Integer protocolVersion && protocolVersion > 0) {
                return OptionalInt.of(protocolVersion);
            }
        } catch (ClassNotFoundException ignored) {
            return OptionalInt.empty();
        } catch (Exception e) {
            logger.debug("Could not read ViaVersion protocol for {}.", uuid, e);
        }
        return OptionalInt.empty();
    }

    public boolean hasProtocolVersion(UUID uuid) {
        return getProtocolVersion(uuid).isPresent();
    }

    private void logStatus() {
        if (!config.isViaversionEnabled()) return;
        logger.info("ViaVersionManager loaded. ViaVersion: {}, ViaBackwards: {}, ViaRewind: {}",
                isViaVersionLoaded(), isViaBackwardsLoaded(), isViaRewindLoaded());

        if (config.isViaversionNotifyTeam()) {
            MessageUtil.broadcastToPermission(proxy, config.getViaversionNotifyPermission(),
                    config.getViaversionNotifyMessage()
                            .replace("{viaversion}", String.valueOf(isViaVersionLoaded()))
                            .replace("{viabackwards}", String.valueOf(isViaBackwardsLoaded()))
                            .replace("{viarewind}", String.valueOf(isViaRewindLoaded())));
        }
    }
}
