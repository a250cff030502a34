// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.event.proxy;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.InboundConnection;

public final class ProxyPingEvent implements ResultedEvent<ResultedEvent.GenericResult> {
    private final InboundConnection connection;
    private GenericResult result = GenericResult.allowed();

    public ProxyPingEvent(InboundConnection connection) {
        this.connection = connection;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    @Override
    public GenericResult getResult() {
        return result;
    }

    @Override
    public void setResult(GenericResult result) {
        this.result = result;
    }
}
