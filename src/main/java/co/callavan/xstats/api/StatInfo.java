/*
 * Describes one stat xStats tracks as an immutable record: its id, display name, unit, decimal
 * places, whether it keeps periods, whether it is shown, and its owner.
 */
package co.callavan.xstats.api;

import org.jetbrains.annotations.NotNull;

/** What one of the stats xStats tracks looks like. */
public record StatInfo(@NotNull String id, @NotNull String name, @NotNull StatUnit unit, int decimals,
                       boolean periods, boolean shown, @NotNull String owner) {

    /**
     * The explicit accessors return the components unchanged.
     */
    public @NotNull String id() {
        return id;
    }

    public @NotNull String name() {
        return name;
    }

    public @NotNull StatUnit unit() {
        return unit;
    }

    public @NotNull String owner() {
        return owner;
    }
}
