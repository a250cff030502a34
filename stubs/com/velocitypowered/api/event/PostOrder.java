// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.event;

public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
