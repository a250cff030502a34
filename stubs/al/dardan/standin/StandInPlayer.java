// Stand-in for the Velocity proxy, which is not rebuilt here: a small working host for the plug-in.
package al.dardan.standin;

import com.velocitypowered.api.proxy.Player;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

/**
 * A connected player: it keeps the messages it is sent and the reason it was disconnected for.
 */
public final class StandInPlayer implements Player {
    private final StandInProxy proxy;
    private final String username;
    private final UUID uniqueId;
    private final InetSocketAddress remoteAddress;
    private final Set<String> permissions;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile long ping;
    private volatile String disconnectReason;

    StandInPlayer(StandInProxy proxy, String username, UUID uniqueId, InetSocketAddress remoteAddress, String... permissions) {
        this.proxy = proxy;
        this.username = username;
        this.uniqueId = uniqueId;
        this.remoteAddress = remoteAddress;
        this.permissions = Set.of(permissions);
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public long getPing() {
        return ping;
    }

    public void setPing(long ping) {
        this.ping = ping;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the permissions passed to join count here; Velocity asks the player's permission
        // function instead.
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(StandInConsole.plain(message));
    }

    public List<String> messages() {
        return messages;
    }

    @Override
    public void disconnect(Component reason) {
        disconnectReason = StandInConsole.plain(reason);
        proxy.disconnect(this);
    }

    /**
     * Null while the player was neither denied nor disconnected.
     */
    public String disconnectReason() {
        return disconnectReason;
    }

    public boolean isOnline() {
        return proxy.getPlayer(uniqueId).orElse(null) == this;
    }
}
