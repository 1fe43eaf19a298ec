package com.lanlerel.keyall.util;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Schedules tasks on Folia's region schedulers when the server is Folia, and on the Bukkit
 * scheduler elsewhere (Folia has no main thread, so its Bukkit scheduler refuses tasks).
 */
public final class FoliaUtil {
    
    /**
     * Checked once when the class loads; every method below branches on this.
     */
    private static final boolean FOLIA = isFolia();
    
    private FoliaUtil() {
    }
    
    private static boolean isFolia() {
        try {
            // Only Folia has this class, so loading it tells Folia apart from Paper and Spigot.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    /**
     * A task of either scheduler, so callers can cancel it without knowing which one runs it.
     */
    public static final class WrappedTask {
        
        private final Runnable cancel;
        
        private WrappedTask(Runnable cancel) {
            this.cancel = cancel;
        }
        
        public void cancel() {
            cancel.run();
        }
    }
    
    public static WrappedTask runGlobalTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // Folia hands the task to the consumer, which ignores it; cancel is bound to the
            // returned task.
            return new WrappedTask(Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, scheduled -> task.run(), delay, period)::cancel);
        }
        return new WrappedTask(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel);
    }
    
    public static void runGlobalTask(Plugin plugin, Runnable task) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> task.run());
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
    
    /**
     * Runs the task on the thread that owns the entity: on Folia its region, elsewhere the main
     * thread. On Folia a task for an entity that is gone is dropped.
     */
    public static void runEntityTask(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            // With a null retired callback, nothing runs in place of a dropped task.
            entity.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            // Outside Folia the entity is not used; the task runs on the main thread next tick.
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
