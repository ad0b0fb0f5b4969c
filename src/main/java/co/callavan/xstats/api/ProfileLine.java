package co.callavan.xstats.api;

import org.jetbrains.annotations.NotNull;

/** One row in a profile section, a label on the left and what it's worth on the right. */
public record ProfileLine(@NotNull String label, @NotNull String value) {
}
