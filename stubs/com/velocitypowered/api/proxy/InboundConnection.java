// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

public interface InboundConnection {
    InetSocketAddress getRemoteAddress();
}
