/*
 * Stand-in for the Bukkit API (not Bukkit itself): the order in which listeners see an event.
 */
package org.bukkit.event;

public enum EventPriority {
    NORMAL,
    MONITOR
}
