package co.callavan.xstats.data;

import co.callavan.xstats.api.Period;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

/**
 * How the server counts time: days are measured in the given zone, and weeks
 * begin on the given day.
 */
public record Calendar(ZoneId zone, DayOfWeek weekStarts) {

    /** The epoch day of the given instant in this zone. */
    public int today(long now) {
        // The day depends on the zone, so one instant can fall on different epoch days in
        // different zones.
        return (int) LocalDate.ofInstant(Instant.ofEpochMilli(now), zone).toEpochDay();
    }

    /** The epoch day on which this day's week starts. */
    public static int week(int day, DayOfWeek starts) {
        // previousOrSame maps the start day itself to itself, not to the week before.
        return (int) LocalDate.ofEpochDay(day).with(TemporalAdjusters.previousOrSame(starts)).toEpochDay();
    }

    public int week(int day) {
        return week(day, weekStarts);
    }

    /** The month this day falls in, counted as year * 12 + month index. */
    public static int month(int day) {
        LocalDate date = LocalDate.ofEpochDay(day);
        // firstDay reverses this: month / 12 gives the year back, and month % 12 + 1 the month
        // value.
        return date.getYear() * 12 + date.getMonthValue() - 1;
    }

    /** The epoch day of a month's first day. */
    public static int firstDay(int month) {
        return (int) LocalDate.of(month / 12, month % 12 + 1, 1).toEpochDay();
    }

    /** The bucket key a period names for a day. */
    public int key(Period period, int today) {
        return switch (period) {
            case DAILY -> today;
            case WEEKLY -> week(today);
            case MONTHLY -> month(today);
            // All-time uses one fixed key, so it never rolls over.
            case ALL -> 0;
        };
    }

    /** The earlier of the current week's and the current month's first day. */
    public int earliestNeeded(int today) {
        // Either can come first: a week that began in the previous month starts before the month
        // does.
        return Math.min(week(today), firstDay(month(today)));
    }
}
