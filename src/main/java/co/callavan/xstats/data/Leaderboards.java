package co.callavan.xstats.data;

import co.callavan.xstats.api.Period;
import co.callavan.xstats.stat.StatDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * The current boards: one sorted list per stat and period. Boards are
 * immutable and published as a whole, so readers always see a consistent set.
 */
public final class Leaderboards {

    private record Entry(PlayerRecord player, long value) { }

    /** Highest value first, then name case-insensitively. */
    private static final Comparator<Entry> BEST_FIRST =
        Comparator.comparingLong(Entry::value).reversed()
            .thenComparing(e -> e.player().name() == null ? "" : e.player().name(), String.CASE_INSENSITIVE_ORDER);

    /**
     * Swapped as a whole map, never changed in place.
     */
    private volatile Map<String, Board> boards = Map.of();
    /** All-time totals per stat index. */
    private volatile Map<Integer, Long> totals = Map.of();

    /** The players left off the boards at the last compute; a change rebuilds every board. */
    private volatile Set<UUID> leftOut = Set.of();

    /**
     * The stat id, a colon, then the period id.
     */
    static String key(String stat, Period period) { return stat + ':' + period.id(); }

    public Board get(String stat, Period period) {
        return boards.get(key(stat, period));
    }

    public Collection<Board> all() {
        return boards.values();
    }

    /** The sum of all players' all-time values for a stat. */
    public long total(int stat) {
        return totals.getOrDefault(stat, 0L);
    }

    /**
     * Rebuilds the boards that need it and keeps the rest.
     *
     * A board is kept when no full rebuild is asked for, the left-out set is
     * unchanged, its period key is still current, its stat is not marked in
     * {@code changed}, and it belongs to the same stat definition.
     *
     * {@code onLeaderChange} is called with the new board and the previous
     * leader when a board of the same period key gets a different leader.
     */
    public void compute(Collection<PlayerRecord> players,
                           List<StatDef> stats,
                           Calendar calendar,
                           int day,
                           BitSet changed,
                           boolean full,
                           Set<UUID> leftOut,
                           BiConsumer<Board, PlayerRecord> onLeaderChange) {
        Map<String, Board> before = boards;
        // A change in who is left out alters every board, so all of them are rebuilt.
        boolean reroster = !leftOut.equals(this.leftOut);

        Map<String, Board> next = new HashMap<>();
        // Starts from the previous totals, so stats whose all-time board is kept keep their old
        // total.
        Map<Integer, Long> totals = new HashMap<>(this.totals);
        for (StatDef stat : stats) {
            // Stats without periods get only an all-time board.
            List<Period> periods = stat.periods()
                ? List.of(Period.values()) : List.of(Period.ALL);
            for (Period period : periods) {
                int key = calendar.key(period, day);
                Board current = before.get(key(stat.id(), period));

                // The key check forces a rebuild after a day, week or month rolls over. The
                // identity check forces one when the stat definition was replaced.
                boolean fresh = !full && !reroster && current != null && current.key() == key
                    && !changed.get(stat.index()) && current.stat() == stat;
                if (fresh) { next.put(key(stat.id(), period), current); continue; }

                Board board = build(players, stat, period, calendar, day, key, leftOut, totals);
                next.put(key(stat.id(), period), board);

                PlayerRecord leader = board.leader();
                PlayerRecord was = current == null ? null : current.leader();
                // Only reported within the same period key, so a rollover or a new board announces
                // nothing. A board that empties announces nothing either.
                if (current != null && current.key() == key && leader != null
                    && (was == null || !was.id.equals(leader.id))) {
                    onLeaderChange.accept(board, was);
                }
            }
        }
        // Immutable copies are published, so later changes to the caller's collections do not
        // show.
        this.leftOut = Set.copyOf(leftOut);
        this.totals = Map.copyOf(totals);
        boards = Map.copyOf(next);
    }

    private static Board build(Collection<PlayerRecord> players,
                                      StatDef stat,
                                      Period period,
                                      Calendar calendar,
                                      int day,
                                      int key,
                                      Set<UUID> leftOut,
                                      Map<Integer, Long> totals) {
        List<Entry> entries = new ArrayList<>();
        long total = 0;
        for (PlayerRecord player : players) {
            long value = player.value(stat.index(), period, calendar, day);
            // The all-time total counts every player, including those not listed.
            if (period == Period.ALL) total += value;
            // Non-positive values are left off, matching rankOf, which treats them as unranked.
            // The all-time total above still counts them.
            if (value <= 0 || player.name() == null || player.excluded() || leftOut.contains(player.id)) continue;
            entries.add(new Entry(player, value));
        }

        // Totals change only when an all-time board is rebuilt.
        if (period == Period.ALL) totals.put(stat.index(), total);

        Entry[] order = entries.toArray(Entry[]::new);
        Arrays.sort(order, BEST_FIRST);

        PlayerRecord[] ranked = new PlayerRecord[order.length];
        long[] values = new long[order.length];
        for (int i = 0; i < order.length; i++) {
            ranked[i] = order[i].player();
            values[i] = order[i].value();
        }
        return new Board(stat, period, key, ranked, values);
    }
}
