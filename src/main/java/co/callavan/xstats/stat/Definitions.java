package co.callavan.xstats.stat;

import co.callavan.xstats.api.StatUnit;
import co.callavan.xstats.config.XSConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Turns the config's stats block and the plugin registrations into stat definitions. A registered
 * stat is matched by its id too, the config one winning and the clash reported.
 */
public final class Definitions {

    /** The shape an id must have. */
    public static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");

    /** Words kept for the placeholders built on a stat. */
    private static final List<String> RESERVED = List.of("rank", "top", "kd", "first_join", "last_seen", "private");

    /** Endings a placeholder adds to the id, so an id using one would clash. */
    private static final List<String> SUFFIXES = List.of("_raw", "_all", "_daily", "_weekly", "_monthly");

    /** Statistics that reset by themselves (at each death or sleep), so they can't be counted up. */
    private static final List<String> NOT_COUNTERS = List.of("time_since_death", "time_since_rest");

    private Definitions() {}

    /** Why an id is invalid, or null when it's fine. */
    public static String clash(String id) {
        // These checks stop an id from looking like a placeholder built on another. For example,
        // "kills_daily" would collide with kills read daily.
        if (RESERVED.contains(id)) {
            return "\"" + id + "\" is kept for placeholders; pick another id";
        }
        if (id.startsWith("top_") || id.startsWith("rank_")) {
            return "an id can't start with top_ or rank_, which placeholders use; pick another id";
        }
        for (String suffix : SUFFIXES) {
            if (id.endsWith(suffix)) {
                return "an id can't end with " + suffix + ", which placeholders add; pick another id";
            }
        }
        return null;
    }

    /** A stat another plugin registered. */
    public record Registered(String id, String name, StatUnit unit, String plugin, boolean latest) {}

    /**
     * Builds the full definition list: the config stats first, then each registration whose id the
     * config doesn't use. A bad config stat is reported and left out instead of stopping the plugin.
     */
    public static List<StatDef> build(Map<String, XSConfig.StatSettings> config,
                                      List<Registered> registrations,
                                      Catalog catalog,
                                      Consumer<String> problems) {
        // Config stats come first, in the config map's order, so they win any id clash.
        List<StatDef> stats = new ArrayList<>();
        for (var entry : config.entrySet()) {
            String id = entry.getKey();
            try {
                stats.add(define(id, entry.getValue(), catalog));
            } catch (IllegalArgumentException e) {
                // A bad stat costs only itself, and the rest are still built.
                problems.accept("stats." + id + ": " + e.getMessage() + ". It's left out until that's fixed.");
            }
        }
        for (Registered registered : registrations) {
            // Only stats already accepted count here. So a second registration of an id is also
            // refused, but a config stat that failed does not block one.
            if (stats.stream().anyMatch(def -> def.id().equals(registered.id()))) {
                problems.accept(registered.plugin() + " registered the stat " + registered.id()
                        + ", but the config already has one by that name; the config's is used.");
                continue;
            }
            // Registered stats get 0 decimals, have periods, in-game and website all on, and use
            // the registering plugin as their owner.
            stats.add(new StatDef(catalog.index(registered.id()), registered.id(), registered.name(),
                    registered.unit(), 0, true, true, true, registered.plugin(),
                    new StatDef.Custom(registered.plugin(), registered.latest())));
        }
        return stats;
    }

    /** One stat from its settings, or why not. */
    static StatDef define(String id, XSConfig.StatSettings settings, Catalog catalog) {
        // The shape is checked first, so clash only ever sees a well-formed id.
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("an id is 1 to 32 lowercase letters, digits and _");
        }
        String clash = clash(id);
        if (clash != null) {
            throw new IllegalArgumentException(clash);
        }
        String sourceText = settings.source().strip();
        if (sourceText.isEmpty()) {
            throw new IllegalArgumentException("it needs a source, such as player_kills");
        }
        // A blank name falls back to the id.
        String name = settings.name().isBlank() ? id : settings.name();
        // The lower-case copy is used only to match prefixes. The placeholder keeps its original
        // case.
        String lower = sourceText.toLowerCase(Locale.ROOT);
        StatDef.Source source;
        StatUnit unit;
        String owner;
        // "xstats:" prefix.
        if (lower.startsWith("xstats:")) {
            // The kind is matched in lower case, so "XSTATS:Playtime" is accepted.
            StatDef.Tracked.Kind kind = switch (lower.substring("xstats:".length())) {
                case "playtime" -> StatDef.Tracked.Kind.PLAYTIME;
                case "sessions" -> StatDef.Tracked.Kind.SESSIONS;
                default -> throw new IllegalArgumentException("xStats counts xstats:playtime and xstats:sessions, not " + sourceText);
            };
            source = new StatDef.Tracked(kind);
            unit = kind == StatDef.Tracked.Kind.PLAYTIME ? StatUnit.TIME : StatUnit.COUNT;
            owner = "xstats";
        } else if (lower.startsWith("papi:")) {
            // "papi:" prefix.
            String placeholder = sourceText.substring("papi:".length()).strip();
            // Exactly one %name% with no spaces or inner %. "%a% %b%" is refused.
            if (!placeholder.matches("%[^%\\s]+%")) {
                throw new IllegalArgumentException("write a placeholder as papi:%name%, such as papi:%vault_eco_balance%");
            }
            source = new StatDef.Placeholder(placeholder);
            unit = StatUnit.COUNT;
            owner = "placeholder";
        } else {
            // Minecraft statistics, simple sum of the elements if there are many, with precheck to see if the units are homogeneous
            List<Vanilla.Term> terms = new ArrayList<>();
            List<Vanilla.Reader> readers = new ArrayList<>();
            StatUnit commonUnit = null;
            // Parts are joined by +, as in "player_kills+mob_kills", and their amounts are added.
            for (String part : sourceText.split("\\+")) {
                Vanilla.Term term = Vanilla.term(part);
                // Only custom statistics are checked against the list that resets by itself.
                if (term.category() == Vanilla.Category.CUSTOM && NOT_COUNTERS.contains(term.name())) {
                    throw new IllegalArgumentException(term.name() + " goes back to 0 by itself (at each death or sleep), "
                            + "so it can't be counted up; use a placeholder for it instead");
                }
                StatUnit termUnit = Vanilla.unit(term);
                // Every part must share the first part's unit. The error names the first part and
                // the one that differs.
                if (commonUnit != null && termUnit != commonUnit) {
                    throw new IllegalArgumentException("its parts count different things (" + terms.getFirst()
                            + " and " + term + "), so they can't be added up");
                }
                commonUnit = termUnit;
                terms.add(term);
                readers.add(Vanilla.reader(term));
            }
            source = new StatDef.Vanillas(List.copyOf(terms), List.copyOf(readers));
            unit = commonUnit;
            owner = "minecraft";
        }

        // A unit set in the config overrides the detected one. This needs each config unit other
        // than AUTO to have a StatUnit of the same name.
        if (settings.unit() != XSConfig.Unit.AUTO) {
            unit = StatUnit.valueOf(settings.unit().name());
        }

        // The index is issued only after every check passes, so a refused id takes no slot.
        return new StatDef(catalog.index(id), id, name, unit, settings.decimals(), settings.periods(),
                settings.inGame(), settings.website(), owner, source);
    }
}
