// Stand-in for the Paper API (stubs/): an entity with its own (Folia) scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity {

    EntityScheduler getScheduler();
}
