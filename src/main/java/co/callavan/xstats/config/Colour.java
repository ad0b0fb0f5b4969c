/*
 * Holds a colour as lowercase #rrggbb text, checked by of against a six-hex-digit pattern and
 * plugged into config through CODEC, which strips and validates raw values on read and writes the
 * stored text back. Equality and hashing use the lowercased text, so #3EC407 and #3ec407 are
 * equal.
 */
package co.callavan.xstats.config;

import co.callavan.xstats.core.config.Codec;

import java.util.Locale;
import java.util.regex.Pattern;

public final class Colour {
    private static final Pattern HEX = Pattern.compile("#[0-9a-fA-F]{6}");

    private final String hex;

    private Colour(String hex) {
        this.hex = hex.toLowerCase(Locale.ROOT);
    }

    public static Colour of(String hex) {
        if (!HEX.matcher(hex).matches()) {
            throw new IllegalArgumentException("isn't a colour written as #RRGGBB, such as #3EC407");
        }
        return new Colour(hex);
    }

    public String hex() {
        return hex;
    }

    public static final Codec<Colour> CODEC = new Codec<>() {
        @Override
        public Colour decode(Object raw) {
            // Calls toString on whatever raw value arrives, so a non-text value that fails the
            // pattern throws from Colour.of.
            return Colour.of(raw.toString().strip());
        }

        @Override
        public Object encode(Colour colour) {
            return colour.hex;
        }
    };

    @Override
    public boolean equals(Object other) {
        return other instanceof Colour that && that.hex.equals(this.hex);
    }

    @Override
    public int hashCode() {
        return hex.hashCode();
    }

    @Override
    public String toString() {
        return hex;
    }
}
