/*
 * Stand-in for the Bukkit API (not Bukkit itself): the static entry point, handing each call to
 * the running ConsoleServer.
 */
package org.bukkit;

import com.telvorix.standin.ConsoleServer;

import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static ConsoleServer server;

    private Bukkit() {
    }

    public static void setServer(ConsoleServer server) {
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** Returns the loaded world of that name, or null. */
    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    /** Sends the message to every sender that holds the permission: here, the console. */
    public static void broadcast(String message, String permission) {
        server.broadcast(message, permission);
    }
}
