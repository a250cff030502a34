// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    int getPlayerCount();

    Collection<Player> getAllPlayers();

    Collection<RegisteredServer> getAllServers();

    Optional<Player> getPlayer(UUID uuid);

    Scheduler getScheduler();

    PluginManager getPluginManager();

    EventManager getEventManager();

    CommandManager getCommandManager();
}
