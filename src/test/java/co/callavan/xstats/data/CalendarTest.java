/*
 * Checks how Calendar turns epoch milliseconds into a day number in a given zone, and how it maps
 * a day onto week, month and period keys. It also checks how Period names are parsed. Day numbers
 * are epoch days as LocalDate gives them, so each expectation is written as an ISO date through
 * day, and each instant through at. Each Calendar is built from a zone and a first weekday, while
 * month and firstDay are called statically and take neither.
 */
package co.callavan.xstats.data;

import co.callavan.xstats.api.Period;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CalendarTest {

    /**
     * Turns an ISO date into the same int epoch-day number that Calendar returns, so 1970-01-02
     * gives 1.
     */
    private static int day(String date) {
        return (int) LocalDate.parse(date).toEpochDay();
    }

    /**
     * Parses an ISO-8601 instant ending in Z into epoch milliseconds, which is the input today
     * takes.
     */
    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    @Test
    void dayRollsOverAtMidnightInTheZone() {
        Calendar berlin = new Calendar(ZoneId.of("Europe/Berlin"), DayOfWeek.MONDAY);
        Calendar chicago = new Calendar(ZoneId.of("America/Chicago"), DayOfWeek.MONDAY);
        // 23:00 UTC on Jan 1 is midnight of Jan 2 in Berlin and still evening of Jan 1 in Chicago.
        assertEquals(day("2024-01-01"), berlin.today(at("2024-01-01T22:59:59.999Z")));
        // Exactly 23:00 UTC is 00:00 in Berlin, which is UTC+1 in winter, so the day flips here
        // and not one millisecond earlier.
        assertEquals(day("2024-01-02"), berlin.today(at("2024-01-01T23:00:00Z")));
        // Chicago is UTC-6 in January, so its midnight falls at 06:00 UTC of the next UTC day.
        assertEquals(day("2024-01-01"), chicago.today(at("2024-01-02T05:59:59Z")));
        assertEquals(day("2024-01-02"), chicago.today(at("2024-01-02T06:00:00Z")));
        // Summer time moves the Berlin midnight to 22:00 UTC.
        assertEquals(day("2024-07-02"), berlin.today(at("2024-07-01T22:00:00Z")));
    }

    @Test
    void weekStartsOnTheConfiguredDay() {
        Calendar monday = new Calendar(ZoneOffset.UTC, DayOfWeek.MONDAY);
        Calendar sunday = new Calendar(ZoneOffset.UTC, DayOfWeek.SUNDAY);
        // 2024-01-03 is a Wednesday.
        assertEquals(day("2024-01-01"), monday.week(day("2024-01-03")));
        // With a Sunday start, the Wednesday reaches back three days into the year before, so a
        // week key can lie in an earlier year.
        assertEquals(day("2023-12-31"), sunday.week(day("2024-01-03")));
        // The start day belongs to its own week; the day before belongs to the one before.
        assertEquals(day("2024-01-01"), monday.week(day("2024-01-01")));
        // 2023-12-31 is a Sunday, the last day of the Monday week that began 2023-12-25.
        assertEquals(day("2023-12-25"), monday.week(day("2023-12-31")));
        assertEquals(day("2023-12-31"), sunday.week(day("2023-12-31")));
    }

    @Test
    void monthCountsAcrossYearsAndGivesItsFirstDayBack() {
        // The asserted numbers are year times twelve plus the zero-based month, so every day of
        // January 2024 gives 24288.
        assertEquals(2024 * 12, Calendar.month(day("2024-01-31")));
        // December 2023 gives 24287 and January 2024 gives 24288, so month numbers stay
        // consecutive across a year boundary.
        assertEquals(Calendar.month(day("2023-12-31")) + 1, Calendar.month(day("2024-01-01")));
        // firstDay turns a month number back into the epoch day of that month's first date, and
        // the leap day 2024-02-29 still maps to February.
        assertEquals(day("2024-02-01"), Calendar.firstDay(Calendar.month(day("2024-02-29"))));
        assertEquals(day("2023-12-01"), Calendar.firstDay(Calendar.month(day("2023-12-31"))));
    }

    @Test
    void periodKeysAndEarliestDayNeeded() {
        Calendar calendar = new Calendar(ZoneOffset.UTC, DayOfWeek.MONDAY);
        int wednesday = day("2024-01-03");
        // A key is the bucket a day falls in: the day itself for DAILY, the week's start day for
        // WEEKLY and the month number for MONTHLY.
        assertEquals(wednesday, calendar.key(Period.DAILY, wednesday));
        assertEquals(day("2024-01-01"), calendar.key(Period.WEEKLY, wednesday));
        assertEquals(2024 * 12, calendar.key(Period.MONTHLY, wednesday));
        // All-time never rolls over.
        assertEquals(0, calendar.key(Period.ALL, wednesday));
        assertEquals(0, calendar.key(Period.ALL, wednesday + 400));
        // 2024-03-01 is a Friday: its week began in February. Later in March the month comes first.
        assertEquals(day("2024-02-26"), calendar.earliestNeeded(day("2024-03-01")));
        // On 2024-03-20 the week began 2024-03-18, so the month start 2024-03-01 is the earlier
        // one.
        assertEquals(day("2024-03-01"), calendar.earliestNeeded(day("2024-03-20")));
    }

    @Test
    void periodParsing() {
        // Parsing ignores case, and ALL accepts all, AllTime and total; an unknown name such as
        // yearly gives an empty Optional instead of throwing.
        assertEquals(Optional.of(Period.WEEKLY), Period.parse("Weekly"));
        assertEquals(Optional.of(Period.ALL), Period.parse("all"));
        assertEquals(Optional.of(Period.ALL), Period.parse("AllTime"));
        assertEquals(Optional.of(Period.ALL), Period.parse("total"));
        assertEquals(Optional.empty(), Period.parse("yearly"));
    }
}
