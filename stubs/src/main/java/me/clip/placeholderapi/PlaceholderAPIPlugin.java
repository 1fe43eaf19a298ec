// Stand-in for PlaceholderAPI (stubs/): the plug-in "PlaceholderAPI", holding the registered
// expansions by identifier.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    public final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
}
