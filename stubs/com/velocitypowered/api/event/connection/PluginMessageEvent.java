// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

public final class PluginMessageEvent implements ResultedEvent<PluginMessageEvent.ForwardResult> {
    private final Object source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.forward();

    public PluginMessageEvent(Object source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public Object getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Hands out the stored array itself, while the proxy returns a copy, so a listener's changes
     * reach the event's data here.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public ForwardResult getResult() {
        return result;
    }

    @Override
    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public static final class ForwardResult implements ResultedEvent.Result {
        private static final ForwardResult FORWARD = new ForwardResult(true);
        private static final ForwardResult HANDLED = new ForwardResult(false);

        private final boolean forward;

        private ForwardResult(boolean forward) {
            this.forward = forward;
        }

        @Override
        public boolean isAllowed() {
            return forward;
        }

        public static ForwardResult forward() {
            return FORWARD;
        }

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
