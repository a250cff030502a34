// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.InboundConnection;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * Holds a pre-login connection, name and id with a replaceable result that starts allowed and is
 * denied only by carrying a reason.
 */
public final class PreLoginEvent implements ResultedEvent<PreLoginEvent.PreLoginComponentResult> {
    private final InboundConnection connection;
    private final String username;
    private final UUID uniqueId;
    private PreLoginComponentResult result = PreLoginComponentResult.allowed();

    public PreLoginEvent(InboundConnection connection, String username, UUID uniqueId) {
        this.connection = connection;
        this.username = username;
        this.uniqueId = uniqueId;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public PreLoginComponentResult getResult() {
        return result;
    }

    @Override
    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    public static final class PreLoginComponentResult implements ResultedEvent.Result {
        private static final PreLoginComponentResult ALLOWED = new PreLoginComponentResult(null);

        private final Component reason;

        private PreLoginComponentResult(Component reason) {
            this.reason = reason;
        }

        @Override
        public boolean isAllowed() {
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public static PreLoginComponentResult allowed() {
            return ALLOWED;
        }

        /**
         * In this stub a null reason gives an allowed result, since isAllowed only tests for null,
         * unlike Velocity, which rejects a null reason.
         */
        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(reason);
        }
    }
}
