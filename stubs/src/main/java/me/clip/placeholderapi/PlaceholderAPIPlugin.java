// Stand-in for PlaceholderAPI's plug-in class: the plug-in named PlaceholderAPI, holding the registered expansions.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public final class PlaceholderAPIPlugin extends JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The installed PlaceholderAPI, if it's enabled. */
    public static @Nullable PlaceholderAPIPlugin enabled() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
            && papi.isEnabled() ? papi : null;
    }

    public boolean register(PlaceholderExpansion expansion) {
        // A taken identifier is refused here, while PlaceholderAPI unregisters the old expansion
        // and registers the new one.
        boolean added = expansions.putIfAbsent(key(expansion.getIdentifier()), expansion) == null;
        if (added) getLogger().info("Successfully registered expansion: " + expansion.getIdentifier()
            + " [" + expansion.getVersion() + "]");
        return added;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(key(expansion.getIdentifier()), expansion);
    }

    public @Nullable PlaceholderExpansion expansion(String identifier) {
        return expansions.get(key(identifier));
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    private static String key(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
