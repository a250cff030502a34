// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
