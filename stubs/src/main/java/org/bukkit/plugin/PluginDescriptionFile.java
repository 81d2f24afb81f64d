/*
 * Stand-in for the Bukkit API (not Bukkit itself): the version that a plugin.yml declares.
 */
package org.bukkit.plugin;

public class PluginDescriptionFile {

    private final String version;

    public PluginDescriptionFile(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
