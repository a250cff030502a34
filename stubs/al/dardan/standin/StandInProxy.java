// Stand-in for the Velocity proxy, which is not rebuilt here: a small working host for the plug-in.
package al.dardan.standin;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the online players and registered servers, and does the proxy's part of a login, a ping
 * and a shutdown by firing the events the real proxy fires.
 */
public final class StandInProxy implements ProxyServer {
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final List<RegisteredServer> servers = new CopyOnWriteArrayList<>();
    private final Set<String> loadedPlugins = ConcurrentHashMap.newKeySet();
    private final StandInEventManager eventManager = new StandInEventManager();
    private final StandInCommandManager commandManager = new StandInCommandManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInConsole console = new StandInConsole();

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers);
    }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        // Only ids passed to loadPlugin count as loaded, unlike the proxy, which knows each
        // plug-in it loaded.
        return loadedPlugins::contains;
    }

    @Override
    public StandInEventManager getEventManager() {
        return eventManager;
    }

    @Override
    public StandInCommandManager getCommandManager() {
        return commandManager;
    }

    public StandInConsole getConsole() {
        return console;
    }

    public void loadPlugin(String id) {
        loadedPlugins.add(id);
    }

    public void registerServer(String name, InetSocketAddress address) {
        ServerInfo info = new ServerInfo(name, address);
        servers.add(() -> info);
    }

    /**
     * Fires PreLoginEvent, LoginEvent and PostLoginEvent in turn; a player who passes both checks
     * stays online, and a denied one carries the denial as its disconnect reason.
     */
    public StandInPlayer join(String username, String ip, String... permissions) {
        // Every player gets this offline-mode UUID here, whereas the proxy in online mode takes it
        // from the authenticated profile.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        // Port 25565 is fixed, unlike the proxy, which reports the port the client connected from.
        StandInPlayer player = new StandInPlayer(this, username, uuid, new InetSocketAddress(ip, 25565), permissions);
        PreLoginEvent preLogin = eventManager.fire(new PreLoginEvent(player, username, uuid));
        if (!preLogin.getResult().isAllowed()) {
            preLogin.getResult().getReasonComponent().ifPresent(player::disconnect);
            return player;
        }
        LoginEvent login = eventManager.fire(new LoginEvent(player));
        if (!login.getResult().isAllowed()) {
            login.getResult().getReasonComponent().ifPresent(player::disconnect);
            return player;
        }
        players.put(uuid, player);
        eventManager.fire(new PostLoginEvent(player));
        return player;
    }

    public boolean ping(String ip) {
        InetSocketAddress address = new InetSocketAddress(ip, 25565);
        return eventManager.fire(new ProxyPingEvent(() -> address)).getResult().isAllowed();
    }

    public void shutdown() {
        scheduler.shutdown();
        eventManager.fire(new ProxyShutdownEvent());
    }

    void disconnect(StandInPlayer player) {
        // Only a player in the online map gets DisconnectEvent, so one denied at LoginEvent gets
        // none, while the proxy fires one for that case too.
        if (players.remove(player.getUniqueId(), player)) {
            eventManager.fire(new DisconnectEvent(player));
        }
    }
}
