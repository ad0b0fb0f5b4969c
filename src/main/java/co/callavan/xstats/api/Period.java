package co.callavan.xstats.api;

import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/** How far back a stat counts. */
public enum Period {
    DAILY,
    WEEKLY,
    MONTHLY,
    ALL;

    /** The lowercase name it goes by. */
    public @NotNull String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Reads a period by id, ignoring case, accepting {@code alltime} and {@code total} for {@link #ALL}. */
    public static @NotNull Optional<Period> parse(@NotNull String input) {
        String needle = input.toLowerCase(Locale.ROOT);
        for (Period period : values()) {
            if (period.id().equals(needle)) return Optional.of(period);
        }
        // Reached only when no id matched, so these two are extra spellings of ALL.
        if (needle.equals("alltime") || needle.equals("total")) return Optional.of(ALL);
        return Optional.empty();
    }
}
