// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.ResultedEvent;

public final class CommandExecuteEvent implements ResultedEvent<CommandExecuteEvent.CommandResult> {
    private final CommandSource commandSource;
    private final String command;
    private CommandResult result = CommandResult.allowed();

    public CommandExecuteEvent(CommandSource commandSource, String command) {
        this.commandSource = commandSource;
        this.command = command;
    }

    public CommandSource getCommandSource() {
        return commandSource;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public CommandResult getResult() {
        return result;
    }

    @Override
    public void setResult(CommandResult result) {
        this.result = result;
    }

    /**
     * Only allowed and denied exist here; the proxy's CommandResult also offers forwardToServer
     * and command results.
     */
    public static final class CommandResult implements ResultedEvent.Result {
        private static final CommandResult ALLOWED = new CommandResult(true);
        private static final CommandResult DENIED = new CommandResult(false);

        private final boolean allowed;

        private CommandResult(boolean allowed) {
            this.allowed = allowed;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public static CommandResult allowed() {
            return ALLOWED;
        }

        public static CommandResult denied() {
            return DENIED;
        }
    }
}
