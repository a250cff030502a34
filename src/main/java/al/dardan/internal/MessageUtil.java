/*
 * Turns '&'-coloured strings into Adventure components and sends one to every online player
 * holding a given permission.
 */
package al.dardan.internal;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageUtil {
    /**
     * Private constructor, because the class only holds static helpers.
     */
    private MessageUtil() {
    }

    /**
     * Reads '&' colour codes; section signs are read as '&' too, and null as an empty message.
     */
    public static Component toComponent(String message) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message == null ? "" : message.replace('§', '&'));
    }

    public static void broadcastToPermission(ProxyServer proxy, String permission, String message) {
        // The text is converted once, and the same component goes to every matching player.
        Component component = toComponent(message);
        for (Player player : proxy.getAllPlayers()) {
            if (player.hasPermission(permission)) {
                player.sendMessage(component);
            }
        }
    }
}
