package co.callavan.xstats.collect;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * Reads the number an expression shows: "49", "1.2K", "£1,234.50".
 *
 * <p>Prefixes, commas and suffixes are clipped off, and the value is scaled to
 * the stat's decimals. Colour and MiniMessage tags are removed first.</p>
 */
public final class Numbers {

    /**
     * The long hex forms come before the single-code alternative. Otherwise "§x" would be stripped
     * alone, and the colour's hex digits would be left to read as the number.
     */
    private static final Pattern CODES = Pattern.compile(
            "(?i)[§&]#[0-9a-f]{6}|\\{#[0-9a-f]{6}}|[§&]x(?:[§&][0-9a-f]){6}"
                    + "|<[^<>]*>|[§&][0-9a-fk-orx]");

    /**
     * A suffix counts only when no letter follows it, so "5kills" reads as 5, not 5000. Only the
     * first number in the text is taken.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "(?i)(-?)(\\d[\\d,]*(?:\\.\\d+)?|\\.\\d+)([kmbt](?![a-z]))?");

    private Numbers() {
    }

    /**
     * Reads the number an expression shows when players see it.
     *
     * @return the value scaled by the given decimals, or null when there's no
     *     readable number (which is a blank, not a zero)
     */
    public static Long parse(String text, int decimals) {
        if (text == null) {
            return null;
        }

        var plain = CODES.matcher(text).replaceAll("");
        var matcher = NUMBER.matcher(plain);
        if (!matcher.find()) {
            return null;
        }

        // "1,234.50" becomes "1234.50". The sign is kept only when it sits right before the
        // digits.
        var digits = matcher.group(1) + matcher.group(2).replace(",", "");
        var multiplier = switch (matcher.group(3) == null ? ' '
                : Character.toLowerCase(matcher.group(3).charAt(0))) {
            case 'k' -> 1_000L;
            case 'm' -> 1_000_000L;
            case 'b' -> 1_000_000_000L;
            case 't' -> 1_000_000_000_000L;
            default -> 1L;
        };

        try {
            // "1.2K" with 0 decimals gives 1200, and "£1,234.50" with 2 decimals gives 123450.
            // Half-up rounding turns "2.5" with 0 decimals into 3.
            var value = new BigDecimal(digits)
                    .multiply(BigDecimal.valueOf(multiplier))
                    .setScale(decimals, RoundingMode.HALF_UP);
            // A value too big for a long throws here and reads as no value rather than wrapping
            // round.
            return value.unscaledValue().longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }
}
