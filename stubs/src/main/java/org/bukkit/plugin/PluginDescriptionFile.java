// Stand-in for the Paper API (stubs/): what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

public final class PluginDescriptionFile {

    private final String version;

    public PluginDescriptionFile(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
