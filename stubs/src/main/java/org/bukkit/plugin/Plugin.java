// Stand-in for the Paper API (stubs/): a loaded plug-in, the owner of its tasks and listeners.
package org.bukkit.plugin;

public interface Plugin {
}
