/*
 * Checks how Format shows a stored long for each StatUnit: counts as grouped decimals, times in
 * seconds cut to two units, distances in centimetres as metres or kilometres, damage at 20 per
 * heart, and ratios to two places. Format.value picks the format by unit, while time and distance
 * can also be called directly.
 */
package co.callavan.xstats.stat;

import co.callavan.xstats.api.StatUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FormatTest {

    @Test
    void countsAreGroupedAndScaledByTheirDecimals() {
        assertEquals("1,234,567", Format.value(StatUnit.COUNT, 0, 1_234_567));
        assertEquals("-1,500", Format.value(StatUnit.COUNT, 0, -1500));
        // The value is divided by ten to the power of the decimals, so 12345 with 2 decimals is
        // 123.45; trailing zeros stay, as 12000 with 4 decimals gives 1.2000.
        assertEquals("123.45", Format.value(StatUnit.COUNT, 2, 12345));
        assertEquals("0.05", Format.value(StatUnit.COUNT, 2, 5));
        assertEquals("1,234,567.8", Format.value(StatUnit.COUNT, 1, 12_345_678));
        assertEquals("1.2000", Format.value(StatUnit.COUNT, 4, 12000));
        // Past the cached formatters, and back to a cached one.
        assertEquals("1.234567", Format.value(StatUnit.COUNT, 6, 1_234_567));
        assertEquals("12.3", Format.value(StatUnit.COUNT, 1, 123));
    }

    @Test
    void timeCutsSmallerUnitsOff() {
        assertEquals("59s", Format.time(59));
        assertEquals("1m", Format.time(60));
        // Smaller units are cut off, not rounded, so 119 seconds is 1m; from one hour on, two
        // units show even when the second is zero.
        assertEquals("1m", Format.time(119));
        assertEquals("59m", Format.time(3599));
        assertEquals("1h 0m", Format.time(3600));
        assertEquals("1h 5m", Format.time(3900));
        assertEquals("1d 0h", Format.time(86_400));
        // 266400 seconds is 3 days plus 7200 seconds, so 3d 2h, and the 2 decimals change nothing.
        assertEquals("3d 2h", Format.value(StatUnit.TIME, 2, 266_400));
        assertEquals("1,000d 0h", Format.time(86_400_000L));
    }

    @Test
    void distanceInMetresThenKilometres() {
        // Metres are cut off, not rounded: 99 cm is 0 m and 99999 cm is 999 m.
        assertEquals("0 m", Format.value(StatUnit.DISTANCE, 0, 99));
        assertEquals("1 m", Format.distance(150));
        assertEquals("999 m", Format.distance(99_999));
        assertEquals("1 km", Format.distance(100_000));
        // Under 100 km a decimal shows only when it isn't zero: 250000 cm is 2.5 km, but 100000 cm
        // is 1 km.
        assertEquals("2.5 km", Format.distance(250_000));
        assertEquals("12.3 km", Format.distance(1_230_000));
        assertEquals("100 km", Format.distance(10_000_000));
        // From 100 km on, whole kilometres only, truncated.
        assertEquals("123 km", Format.distance(12_399_900));
        assertEquals("1,234 km", Format.distance(123_400_000));
    }

    @Test
    void damageInHeartsWithOnlyOneSingular() {
        // At 20 per heart with one decimal at most, only exactly one heart is singular, and 0.5 is
        // plural; the 3 decimals below change nothing.
        assertEquals("1 heart", Format.value(StatUnit.DAMAGE, 0, 20));
        assertEquals("1.5 hearts", Format.value(StatUnit.DAMAGE, 0, 30));
        assertEquals("2 hearts", Format.value(StatUnit.DAMAGE, 0, 40));
        assertEquals("0.5 hearts", Format.value(StatUnit.DAMAGE, 0, 10));
        assertEquals("1,000 hearts", Format.value(StatUnit.DAMAGE, 3, 20_000));
    }

    @Test
    void ratioToTwoPlacesFallsBackToTheNumerator() {
        // Two fixed places; with a zero denominator the numerator itself is shown, so 7 over 0
        // gives 7.00.
        assertEquals("3.50", Format.ratio(7, 2));
        assertEquals("0.33", Format.ratio(1, 3));
        assertEquals("7.00", Format.ratio(7, 0));
    }
}
