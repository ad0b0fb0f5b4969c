package co.callavan.xstats.stat;

import co.callavan.xstats.api.StatInfo;
import co.callavan.xstats.api.StatUnit;

import java.util.List;

/**
 * One tracked stat: the real numbers behind a name. The {@code index} is its slot in every balance
 * array and never moves once handed out (see {@link Catalog}).
 */
public record StatDef(int index,
                      String id,
                      String name,
                      StatUnit unit,
                      int decimals,
                      boolean periods,
                      boolean inGame,
                      boolean website,
                      String owner,
                      StatDef.Source source) {

    /**
     * Where a stat's amount comes from, one of four kinds. Sealed, so a switch over Source must
     * cover all four kinds.
     */
    public sealed interface Source permits Vanillas, Tracked, Placeholder, Custom {}

    /** Minecraft statistics adding up, each term read through its reader. */
    public record Vanillas(List<Vanilla.Term> terms, List<Vanilla.Reader> readers) implements Source {}

    /** xStats' own numbers rather than the server's statistics. */
    public record Tracked(Tracked.Kind kind) implements Source {
        public enum Kind { PLAYTIME, SESSIONS }
    }

    /** Whatever PlaceholderAPI returns, taken as its latest value. */
    public record Placeholder(String placeholder) implements Source {}

    /** A plugin through the API. {@code latest} marks values taken as they are rather than counted up. */
    public record Custom(String plugin, boolean latest) implements Source {}

    /**
     * The public view leaves out the index, the website flag and the source.
     */
    public StatInfo info() {
        return new StatInfo(id, name, unit, decimals, periods, inGame, owner);
    }

    /** Whether this stat is counted up from increments rather than taken as its latest value. */
    public boolean counter() {
        // && binds before ||. Placeholders are never counters, a Custom is a counter unless
        // latest, and Vanillas and Tracked always are.
        return !(source instanceof Placeholder || source instanceof Custom custom && custom.latest());
    }
}
