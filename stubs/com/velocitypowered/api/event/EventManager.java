// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.event;

public interface EventManager {
    void register(Object plugin, Object listener);
}
