package co.callavan.xstats.api;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** A stat another plugin registered. */
public interface CustomStat {

    /** Adds to a player's value for this stat. */
    void increment(@NotNull UUID player, long amount);

    /** Sets a player's value for this stat outright. */
    void set(@NotNull UUID player, long value);

    /** The id it was registered under. */
    @NotNull String id();
}
