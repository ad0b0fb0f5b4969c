// Stand-in for Bukkit's org.bukkit.Sound: only the type, as the sound registry's element.
package org.bukkit;

public interface Sound extends Keyed {
}
