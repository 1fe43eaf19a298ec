// Stand-in for the Paper API (stubs/): plug-ins and event listeners, implemented by
// standin.StandInServer.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);
}
