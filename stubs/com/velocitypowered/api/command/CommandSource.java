// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
