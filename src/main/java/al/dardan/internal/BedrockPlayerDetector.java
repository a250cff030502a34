/*
 * Decides whether a joining player is a Bedrock player. It tries the configured name prefixes
 * first and then, given a UUID, asks Floodgate and then Geyser, each only when enabled in the
 * config and loaded. Every check answers false while Geyser support is off in the config. The two
 * exemption methods combine this test with their own config switches, and the join exemption also
 * accepts a configured permission.
 */
package al.dardan.internal;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.UUID;

import org.slf4j.Logger;

/**
 * Tells Bedrock players, who join through Geyser or Floodgate, by their name prefix or by asking
 * those plug-ins, and says which limits they are exempt from.
 */
public final class BedrockPlayerDetector {
    private final ProxyServer proxy;
    private final ProtectionConfig config;
    private final Logger logger;

    public BedrockPlayerDetector(ProxyServer proxy, ProtectionConfig config, Logger logger) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
    }

    public boolean isBedrockPlayer(String username, UUID uuid) {
        if (!config.isGeyserEnabled()) return false;
        // A prefix match is enough and skips the plug-in lookups; a null name goes straight to the
        // UUID checks.
        if (username != null && config.getGeyserBedrockNamePrefixes().stream().anyMatch(username::startsWith)) return true;
        // Without a UUID neither plug-in can be asked.
        if (uuid == null) return false;
        return (config.isGeyserUseFloodgateApi() && askApi("floodgate", "org.geysermc.floodgate.api.FloodgateApi", "getInstance", "isFloodgatePlayer", uuid))
                || (config.isGeyserUseGeyserApi() && askApi("geyser", "org.geysermc.geyser.api.GeyserApi", "api", "isBedrockPlayer", uuid));
    }

    public boolean isExemptFromFirstJoin(String username, UUID uuid) {
        return config.isGeyserExemptBedrockFromFirstJoin() && isBedrockPlayer(username, uuid);
    }

    public boolean isExemptFromJoin(Player player) {
        if (!config.isGeyserEnabled() || !config.isGeyserExemptBedrockFromRejoinLimit()) return false;
        // The permission alone exempts a player whom the name and plug-in checks reject, but only
        // while Geyser support and the rejoin exemption are both on.
        return isBedrockPlayer(player.getUsername(), player.getUniqueId()) || player.hasPermission(config.getGeyserBedrockPermission());
    }

    /**
     * Accessed reflectively so Geyser and Floodgate stay optional dependencies; an absent plug-in
     * answers false.
     */
    private boolean askApi(String pluginId, String apiClass, String instanceMethod, String checkMethod, UUID uuid) {
        if (!proxy.getPluginManager().isLoaded(pluginId)) return false;
        try {
            // The static accessor is invoked with a null target, and the check method is then
            // looked up on the returned object's own class.
            Object api = Class.forName(apiClass).getMethod(instanceMethod).invoke(null);
            // Boolean.TRUE.equals turns a null or non-Boolean answer into false.
            return Boolean.TRUE.equals(api.getClass().getMethod(checkMethod, UUID.class).invoke(api, uuid));
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (Exception e) {
            logger.debug("Could not ask {} whether {} is a Bedrock player.", pluginId, uuid, e);
            return false;
        }
    }
}
