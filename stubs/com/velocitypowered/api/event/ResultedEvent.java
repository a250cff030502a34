// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent<R extends ResultedEvent.Result> {
    R getResult();

    void setResult(R result);

    interface Result {
        boolean isAllowed();
    }

    final class GenericResult implements Result {
        private static final GenericResult ALLOWED = new GenericResult(true);
        private static final GenericResult DENIED = new GenericResult(false);

        private final boolean allowed;

        private GenericResult(boolean allowed) {
            this.allowed = allowed;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public static GenericResult allowed() {
            return ALLOWED;
        }

        public static GenericResult denied() {
            return DENIED;
        }
    }

    final class ComponentResult implements Result {
        private static final ComponentResult ALLOWED = new ComponentResult(null);

        private final Component reason;

        private ComponentResult(Component reason) {
            this.reason = reason;
        }

        @Override
        public boolean isAllowed() {
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        /**
         * Unlike the proxy, which rejects a null reason, denied(null) here gives a result whose
         * isAllowed is true.
         */
        public static ComponentResult denied(Component reason) {
            return new ComponentResult(reason);
        }
    }
}
