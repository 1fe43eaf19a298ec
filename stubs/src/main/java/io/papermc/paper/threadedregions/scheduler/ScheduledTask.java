// Stand-in for the Paper API (stubs/): a task of a Folia scheduler.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    void cancel();
}
