// Stand-in for the Velocity proxy, which is not rebuilt here: a small working host for the plug-in.
package al.dardan.standin;

import com.velocitypowered.api.scheduler.Scheduler;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs plug-in tasks on one daemon thread, once after their delay or again at every interval.
 */
public final class StandInScheduler implements Scheduler {
    /**
     * One thread runs every task in turn, unlike Velocity's thread pool, so a slow task delays the
     * rest.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StandIn-Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new Builder(runnable);
    }

    void shutdown() {
        executor.shutdownNow();
    }

    private final class Builder implements TaskBuilder {
        private final Runnable runnable;
        private Duration delay = Duration.ZERO;
        private Duration interval;

        private Builder(Runnable runnable) {
            // A failing run is reported and, as on the proxy, does not end a repeating task.
            this.runnable = () -> {
                try {
                    runnable.run();
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                }
            };
        }

        @Override
        public TaskBuilder delay(Duration delay) {
            this.delay = delay;
            return this;
        }

        @Override
        public TaskBuilder repeat(Duration interval) {
            this.interval = interval;
            return this;
        }

        @Override
        public void schedule() {
            if (interval == null) {
                executor.schedule(runnable, delay.toMillis(), TimeUnit.MILLISECONDS);
            } else {
                executor.scheduleAtFixedRate(runnable, delay.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }
}
