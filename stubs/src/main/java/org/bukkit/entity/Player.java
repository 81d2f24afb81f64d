/*
 * Stand-in for the Bukkit API (not Bukkit itself): a player as a command sender. The stand-in
 * server has no players; the type is here because the plugin checks for it.
 */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    boolean isOnline();
}
