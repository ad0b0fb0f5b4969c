package co.callavan.xstats.stat;

import co.callavan.xstats.api.StatUnit;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * How raw values read as text, by the stat's unit.
 */
public final class Format {

    // DecimalFormat isn't thread-safe, so one per thread.
    private static final ThreadLocal<DecimalFormat> WHOLE = ThreadLocal.withInitial(() -> pattern("#,##0"));
    /**
     * At most one decimal, with a trailing zero dropped: 30 gives "1.5" and 40 gives "2".
     */
    private static final ThreadLocal<DecimalFormat> ONE = ThreadLocal.withInitial(() -> pattern("#,##0.#"));
    // The decimal count is configurable per stat; formatters per count.
    private static final ThreadLocal<DecimalFormat[]> PLACES = ThreadLocal.withInitial(() -> new DecimalFormat[5]);

    private Format() {}

    /**
     * Locale.ROOT keeps "," for grouping and "." for the decimal point, whatever the server's
     * locale.
     */
    private static DecimalFormat pattern(String mask) {
        return new DecimalFormat(mask, DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    /** One stat's amount, formatted by its unit and its own decimals. */
    public static String value(StatDef stat, long value) {
        return value(stat.unit(), stat.decimals(), value);
    }

    public static String value(StatUnit unit, int decimals, long value) {
        return switch (unit) {
            // With decimals, the raw value is read as scaled: 12345 with 2 decimals shows
            // "123.45".
            case COUNT -> decimals == 0 ? WHOLE.get().format(value) : places(decimals).format(BigDecimal.valueOf(value, decimals));
            case TIME -> time(value);
            case DISTANCE -> distance(value);
            // Twenty units make one heart. 20 gives "1 heart" and 30 gives "1.5 hearts", and only
            // exactly 20 is singular.
            case DAMAGE -> ONE.get().format(value / 20.0) + (value == 20 ? " heart" : " hearts");
        };
    }

    /** The formatter for a given decimal count, built on first use. */
    private static DecimalFormat places(int decimals) {
        DecimalFormat[] formats = PLACES.get();
        if (decimals >= formats.length) {
            // Beyond the cache, a fresh formatter is built on every call and not kept.
            return pattern("#,##0." + "0".repeat(decimals));
        }
        if (formats[decimals] == null) {
            formats[decimals] = pattern("#,##0." + "0".repeat(decimals));
        }
        return formats[decimals];
    }

    /** Seconds, as seconds, minutes, "1h 5m" or "3d 2h". */
    public static String time(long seconds) {
        // Smaller units are cut off, not rounded. 90 gives "1m", 3900 gives "1h 5m" and 266400
        // gives "3d 2h".
        if (seconds < 60) {
            return seconds + "s";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + "m";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + "h " + (minutes % 60) + "m";
        }
        return WHOLE.get().format(hours / 24) + "d " + (hours % 24) + "h";
    }

    /** Centimetres, metres under a kilometre and kilometres over it. */
    public static String distance(long centimetres) {
        // Truncated to whole metres, so 150 gives "1 m". 250000 gives "2.5 km", and from 100 km on
        // only whole km are shown.
        long metres = centimetres / 100;
        if (metres < 1000) {
            return metres + " m";
        }
        return (metres < 100_000 ? ONE.get().format(metres / 1000.0) : WHOLE.get().format(metres / 1000)) + " km";
    }

    /** A ratio to two places, the numerator itself when there's nothing to divide by. */
    public static String ratio(long numerator, long denominator) {
        // 7 over 2 gives "3.50". 7 over 0 gives "7.00", so a kd with no deaths shows the kills.
        double value = denominator == 0 ? numerator : (double) numerator / denominator;
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
