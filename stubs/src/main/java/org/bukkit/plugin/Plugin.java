// Stand-in for Bukkit's org.bukkit.plugin.Plugin: only what xStats calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
