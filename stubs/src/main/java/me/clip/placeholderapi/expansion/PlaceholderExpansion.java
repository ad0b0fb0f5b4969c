// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: only what xStats calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Answers %identifier_params% placeholders. */
public abstract class PlaceholderExpansion {

    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    /** Whether it stays registered when PlaceholderAPI reloads its expansions. */
    public boolean persist() {
        return false;
    }

    /** Null leaves the placeholder as typed. */
    public @Nullable String onRequest(@Nullable OfflinePlayer player, @NotNull String params) {
        return null;
    }

    /** False when PlaceholderAPI isn't enabled or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.enabled();
        return papi != null && papi.register(this);
    }

    public boolean unregister() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.enabled();
        return papi != null && papi.unregister(this);
    }
}
