// Stand-in for the Velocity proxy API, which no registry here serves: only what this plug-in calls.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {
        TaskBuilder delay(Duration delay);

        TaskBuilder repeat(Duration interval);

        /**
         * Velocity returns the ScheduledTask here, not void.
         */
        void schedule();
    }
}
