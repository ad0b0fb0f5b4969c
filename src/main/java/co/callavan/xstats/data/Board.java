package co.callavan.xstats.data;

import co.callavan.xstats.api.LeaderboardEntry;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.stat.StatDef;

import java.util.ArrayList;
import java.util.List;

/**
 * One stat for one period, sorted best first. Players are ordered by their
 * value, then by name, so the first page is a plain slice.
 */
public final class Board {

    private final StatDef stat;
    private final Period period;
    private final int key;
    private final PlayerRecord[] order;
    /** Parallel to {@link #order}: the value each player is ranked on. */
    private final long[] values;
    /**
     * Each Hidden pairs a version with the counts built for it, so a reader never mixes them; two
     * threads rebuilding at once only repeat the work.
     */
    private volatile Hidden hidden;

    /** For each place, how many hidden players stand before it; cached per version. */
    private record Hidden(int version, int[] above) { }

    public Board(StatDef stat, Period period, int key, PlayerRecord[] order, long[] values) {
        this.stat = stat;
        this.period = period;
        this.key = key;
        this.order = order;
        this.values = values;
    }

    public StatDef stat() { return stat; }
    public Period period() { return period; }
    public int key() { return key; }
    public PlayerRecord[] order() { return order; }
    public long[] values() { return values; }
    public int size() { return order.length; }

    /** The rank a value would hold; zero when unranked. */
    public int rankOf(long value) {
        // Equal values share the best rank because above() counts only strictly greater values.
        // For values 9, 7, 7, 5: rankOf(7) is 2 and rankOf(5) is 4.
        return value <= 0 ? 0 : above(value) + 1;
    }

    /** How many players have a strictly greater value, found by binary search over the descending values. */
    private int above(long value) {
        int lo = 0;
        int hi = values.length;
        while (lo < hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows an int.
            int mid = (lo + hi) >>> 1;
            // This relies on values being sorted descending, as the constructor's caller arranges.
            if (values[mid] > value) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /** The rank among visible players only: hidden players ranked above the value are not counted. */
    public int visibleRankOf(long value, int hiddenVersion) {
        if (value <= 0) return 0;
        int above = above(value);
        // counts[above] is the number of hidden players among the first `above` places. With
        // places 9, 8h, 7, 5 and value 7: above is 2, one is hidden, so the visible rank is 2.
        return above - hiddenAbove(hiddenVersion)[above] + 1;
    }

    /** Prefix counts of hidden players, rebuilt when the version changes. */
    private int[] hiddenAbove(int version) {
        Hidden cached = hidden;
        if (cached != null && cached.version() == version) return cached.above();
        // One longer than the board, so counts[above] is valid when every player is above the
        // value.
        int[] counts = new int[order.length + 1];
        for (int i = 0; i < order.length; i++) counts[i + 1] = counts[i] + (order[i].hidden() ? 1 : 0);
        hidden = new Hidden(version, counts);
        return counts;
    }

    /** The rank of the player at the given position. */
    public int rankAt(int index) {
        return rankOf(values[index]);
    }

    /**
     * The first entries of the board. When only visible players are wanted,
     * hidden players are skipped and ranks are counted among the listed
     * entries, with equal values sharing a rank.
     */
    public List<LeaderboardEntry> top(int size, boolean visibleOnly) {
        // Capped at the board length so a large requested size does not over-allocate.
        List<LeaderboardEntry> out = new ArrayList<>(Math.min(size, order.length));
        int rank = 0;
        // Starts at Long.MIN_VALUE so the first listed entry opens rank 1 unless its value is that
        // minimum.
        long last = Long.MIN_VALUE;
        for (int i = 0; i < order.length && out.size() < size; i++) {
            PlayerRecord player = order[i];
            if (visibleOnly && player.hidden()) continue;
            // All players: the overall rank, counting hidden players. Visible only: competition
            // ranking among listed entries, so visible values 9, 7, 7, 5 rank 1, 2, 2, 4.
            if (!visibleOnly) rank = rankAt(i);
            else if (values[i] != last) { rank = out.size() + 1; last = values[i]; }
            out.add(new LeaderboardEntry(rank, player.id, player.name(), values[i]));
        }
        return out;
    }

    /** Up to {@code size} entries starting at position {@code from}, each with its overall rank. */
    public List<LeaderboardEntry> slice(int from, int size) {
        List<LeaderboardEntry> out = new ArrayList<>(size);
        for (int i = from; i < order.length && i < from + size; i++)
            out.add(new LeaderboardEntry(rankAt(i), order[i].id, order[i].name(), values[i]));
        return out;
    }

    /** The player in first place, or null when the board is empty. */
    public PlayerRecord leader() {
        return order.length == 0 ? null : order[0];
    }
}
