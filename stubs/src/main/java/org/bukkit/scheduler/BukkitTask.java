// Stand-in for the Paper API (stubs/): a task of the Bukkit scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
