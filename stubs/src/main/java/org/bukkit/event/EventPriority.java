// Stand-in for Bukkit's org.bukkit.event.EventPriority: called in this order, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
