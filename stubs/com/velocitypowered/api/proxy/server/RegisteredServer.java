// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.proxy.server;

public interface RegisteredServer {
    ServerInfo getServerInfo();
}
