// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource, InboundConnection {
    String getUsername();

    UUID getUniqueId();

    long getPing();

    void disconnect(Component reason);
}
