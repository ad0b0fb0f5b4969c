package co.callavan.xstats.stat;

import co.callavan.xstats.api.Period;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running set of stats. A stat's dense index comes from {@link #index} and never changes for
 * that id; new ones take fresh indexes, and a removed one's slot just goes unused.
 */
public final class Catalog {

    /** A stat and the period it's read over, when a placeholder asks. */
    public record StatPeriod(StatDef stat, Period period) {}

    /**
     * One version of the set: the stats, what each id resolves to ({@code id}, {@code id_daily}, ...)
     * and the width a balance array needs (one past the largest index here).
     */
    public record Snapshot(List<StatDef> stats, Map<String, StatDef> byId, Map<String, StatPeriod> byParam) {

        /**
         * An unknown id gives an empty Optional rather than null.
         */
        public Optional<StatDef> get(String id) {
            return Optional.ofNullable(byId.get(id));
        }

        /**
         * Width comes from the largest index, not the count, because removed stats leave gaps.
         * Indexes 0 and 5 give a width of 6.
         */
        public int width() {
            int width = 0;
            for (StatDef stat : stats) {
                width = Math.max(width, stat.index() + 1);
            }
            return width;
        }
    }

    /**
     * Ids are never removed, so an id that comes back gets its old slot.
     */
    private final Map<String, Integer> indexes = new ConcurrentHashMap<>();
    /**
     * Volatile so readers always see one whole snapshot, old or new.
     */
    private volatile Snapshot current = new Snapshot(List.of(), Map.of(), Map.of());

    /** The dense index of {@code id}, issuing a new one the first time the id is seen. */
    public synchronized int index(String id) {
        // Synchronized because the new index is the current size. The first id gets 0, the next 1,
        // and so on.
        return indexes.computeIfAbsent(id, key -> indexes.size());
    }

    public Snapshot snapshot() {
        return current;
    }

    /** Replaces the set with these definitions. */
    public void set(List<StatDef> stats) {
        Map<String, StatDef> byId = new LinkedHashMap<>();
        Map<String, StatPeriod> byParam = new HashMap<>();
        for (StatDef stat : stats) {
            byId.put(stat.id(), stat);
            // The bare id and id_all both read over all time. The period forms exist only when
            // periods() is on.
            byParam.put(stat.id(), new StatPeriod(stat, Period.ALL));
            byParam.put(stat.id() + "_all", new StatPeriod(stat, Period.ALL));
            if (stat.periods()) {
                for (Period period : List.of(Period.DAILY, Period.WEEKLY, Period.MONTHLY)) {
                    byParam.put(stat.id() + "_" + period.id(), new StatPeriod(stat, period));
                }
            }
        }
        // Copied, so later changes to the caller's list don't show here.
        current = new Snapshot(Collections.unmodifiableList(new ArrayList<>(stats)), Map.copyOf(byId),
                Map.copyOf(byParam));
    }
}
