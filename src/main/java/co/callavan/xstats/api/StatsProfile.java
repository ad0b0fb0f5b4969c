package co.callavan.xstats.api;

import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** Everything stored about one player. {@link #value(String, Period)} reads a single stat at a given period. */
public record StatsProfile(@NotNull UUID player,
                           @NotNull String name,
                           long firstJoin,
                           long lastSeen,
                           boolean hidden,
                           @NotNull Map<Period, Map<String, Long>> values) {

    /** The value of one stat at a given period, zero when there's nothing. */
    public long value(@NotNull String stat, @NotNull Period period) {
        // A missing period map and a missing stat both read as zero, so a zero result can't tell
        // "never set" from a stored zero.
        Map<String, Long> forPeriod = values.get(period);
        Long value = forPeriod == null ? null : forPeriod.get(stat);
        return value == null ? 0 : value;
    }

    public @NotNull UUID player() {
        return player;
    }

    public @NotNull String name() {
        return name;
    }

    /**
     * Hands back the map passed to the constructor, not a copy.
     */
    public @NotNull Map<Period, Map<String, Long>> values() {
        return values;
    }
}
