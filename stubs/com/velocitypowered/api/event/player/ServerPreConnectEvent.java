// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/**
 * Holds a player and a replaceable result that starts allowed with no target server, unlike
 * Velocity, whose allowed result names one.
 */
public final class ServerPreConnectEvent implements ResultedEvent<ServerPreConnectEvent.ServerResult> {
    private final Player player;
    private ServerResult result = ServerResult.ALLOWED;

    public ServerPreConnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public ServerResult getResult() {
        return result;
    }

    @Override
    public void setResult(ServerResult result) {
        this.result = result;
    }

    public static final class ServerResult implements ResultedEvent.Result {
        private static final ServerResult ALLOWED = new ServerResult(true);
        private static final ServerResult DENIED = new ServerResult(false);

        private final boolean allowed;

        private ServerResult(boolean allowed) {
            this.allowed = allowed;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public static ServerResult denied() {
            return DENIED;
        }
    }
}
