/*
 * Checks how Definitions turns a stat id and its config settings into a StatDef, and how build
 * merges config stats with registered ones into one ordered list. The source string picks the
 * kind: plain or summed Minecraft statistic names, xstats: counters, or papi: placeholders, and a
 * refused source throws IllegalArgumentException. JUnit makes a new instance for each test method,
 * so each test gets a fresh Catalog. That Catalog hands the next index to each stat that is
 * accepted.
 */
package co.callavan.xstats.stat;

import co.callavan.xstats.api.StatUnit;
import co.callavan.xstats.config.XSConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DefinitionsTest {

    private final Catalog catalog = new Catalog();

    /**
     * Settings with display name Name, the given source, AUTO unit, zero decimals and three true
     * flags.
     */
    private static XSConfig.StatSettings source(String source) {
        return new XSConfig.StatSettings("Name", source, XSConfig.Unit.AUTO, 0, true, true, true);
    }

    private StatDef define(String source) {
        return Definitions.define("stat", source(source), catalog);
    }

    /**
     * The source is passed as the failure message, so a failing case names itself.
     */
    private void refused(String source) {
        assertThrows(IllegalArgumentException.class, () -> define(source), source);
    }

    /**
     * The cast is unchecked, so it only suits stats whose source is a vanilla sum.
     */
    private static List<Vanilla.Term> terms(StatDef stat) {
        return ((StatDef.Vanillas) stat.source()).terms();
    }

    @Test
    void idsMustBeWellFormedAndNotClashWithPlaceholders() {
        // Refused: an empty id, upper case, a hyphen, more than 32 characters, reserved words, the
        // prefixes top_ and rank_, and the suffixes _raw, _all, _daily, _weekly and _monthly.
        for (String id : List.of("", "Kills", "kills-1", "a".repeat(33), "rank", "kd", "private",
                "top_kills", "rank_kills", "kills_raw", "kills_all", "kills_daily", "kills_weekly", "kills_monthly")) {
            assertThrows(IllegalArgumentException.class, () -> Definitions.define(id, source("jump"), catalog), id);
        }
        // clash returns null when nothing clashes, so a daily_ prefix is free even though a _daily
        // suffix is not.
        assertNull(Definitions.clash("daily_kills"));
        // 32 characters is the longest id accepted.
        assertEquals("a".repeat(32), Definitions.define("a".repeat(32), source("jump"), catalog).id());
        // A refused id takes no slot: the first accepted stat still gets index 0.
        assertEquals(0, catalog.index("a".repeat(32)));
    }

    @Test
    void plainAndSummedMinecraftStats() {
        // Spaces around the parts are trimmed, and the parts stay in order as terms.
        StatDef kills = define(" player_kills + mob_kills ");
        assertEquals("[player_kills, mob_kills]", terms(kills).toString());
        assertEquals(StatUnit.COUNT, kills.unit());
        assertEquals("minecraft", kills.owner());
        assertTrue(kills.counter());
        // Units come from the names: ticks are time, _one_cm distance, damage_ damage.
        assertEquals(StatUnit.DISTANCE, define("walk_one_cm+sprint_one_cm").unit());
        assertEquals(StatUnit.TIME, define("play_time").unit());
        assertEquals(StatUnit.DAMAGE, define("damage_dealt").unit());
        // The old name and any case or namespace give the current term.
        assertEquals("[play_time]", terms(define("Play_One_Minute")).toString());
        assertEquals("[play_time]", terms(define("minecraft:play_time")).toString());
        // A unit set in the config wins over the detected one.
        var custom = new XSConfig.StatSettings("", "jump", XSConfig.Unit.DISTANCE, 2, false, true, true);
        // An empty display name falls back to the id, and decimals are taken straight from the
        // settings.
        StatDef jumps = Definitions.define("jumps", custom, catalog);
        assertEquals(StatUnit.DISTANCE, jumps.unit());
        assertEquals("jumps", jumps.name());
        assertEquals(2, jumps.decimals());
    }

    @Test
    void typedStatsAndWildcards() {
        // A wildcard keeps * as its name and reports all(), and its toString parses back through
        // Vanilla.term to an equal term.
        Vanilla.Term mined = terms(define("mined:*")).getFirst();
        assertEquals(new Vanilla.Term(Vanilla.Category.MINED, "*"), mined);
        assertTrue(mined.all());
        assertEquals(new Vanilla.Term(Vanilla.Category.KILLED, "zombie"), terms(define("killed:zombie")).getFirst());
        // Parsing ignores case and drops the minecraft: namespace on both the category and the
        // name.
        assertEquals(new Vanilla.Term(Vanilla.Category.MINED, "stone"), Vanilla.term("Minecraft:Mined:minecraft:Stone"));
        assertEquals(mined, Vanilla.term(mined.toString()));
        // Whether the name exists is left to the reader, which then reads nothing.
        assertTrue(Vanilla.reader(Vanilla.term("mined:stone")).available());
        assertTrue(Vanilla.reader(Vanilla.term("killed:zombie")).available());
        assertTrue(Vanilla.reader(Vanilla.term("jump")).available());
        assertFalse(Vanilla.reader(Vanilla.term("mined:no_such_block")).available());
        assertFalse(Vanilla.reader(Vanilla.term("killed:no_such_mob")).available());
    }

    @Test
    void badMinecraftSourcesAreRefused() {
        // An empty source and an unknown stat name are both refused.
        refused("");
        refused("no_such_stat");
        // A typed statistic can't be named bare, and custom: or an unknown group can't lead.
        refused("mine_block");
        refused("custom:jump");
        refused("chopped:oak_log");
        // A stray character in a name, or an empty part between plus signs, is refused.
        refused("mined:stone!");
        refused("jump++deaths");
        // Stats that reset themselves can't be counted up.
        var resets = assertThrows(IllegalArgumentException.class, () -> define("time_since_death"));
        // The message for a stat that resets itself contains "by itself", and such a stat is
        // refused inside a sum too.
        assertTrue(resets.getMessage().contains("by itself"), resets.getMessage());
        refused("deaths + time_since_rest");
        // Parts must count the same thing.
        var mixed = assertThrows(IllegalArgumentException.class, () -> define("walk_one_cm + jump"));
        // The refusal names both parts that don't match, here a distance and a count.
        assertTrue(mixed.getMessage().contains("walk_one_cm and jump"), mixed.getMessage());
        // A time stat summed with a typed mined stat is refused the same way.
        refused("play_time+mined:stone");
    }

    @Test
    void xstatsAndPlaceholderSources() {
        // The xstats: prefix ignores case: Playtime gives a TIME stat owned by xstats, sessions
        // gives a COUNT stat, and any other name is refused.
        StatDef playtime = define("XSTATS:Playtime");
        assertEquals(new StatDef.Tracked(StatDef.Tracked.Kind.PLAYTIME), playtime.source());
        assertEquals(StatUnit.TIME, playtime.unit());
        assertEquals("xstats", playtime.owner());
        StatDef sessions = define("xstats:sessions");
        assertEquals(new StatDef.Tracked(StatDef.Tracked.Kind.SESSIONS), sessions.source());
        assertEquals(StatUnit.COUNT, sessions.unit());
        refused("xstats:kills");

        // The placeholder is trimmed but keeps its case; its owner is placeholder and it is not a
        // counter.
        StatDef balance = define("PAPI: %Vault_Eco_Balance% ");
        assertEquals(new StatDef.Placeholder("%Vault_Eco_Balance%"), balance.source());
        assertEquals("placeholder", balance.owner());
        assertFalse(balance.counter());
        // A placeholder must be one percent-wrapped token with something inside: no wrapping, a
        // space, an inner percent or an empty middle each get refused.
        refused("papi:vault_eco_balance");
        refused("papi:%a% %b%");
        refused("papi:%a%b%");
        refused("papi:%%");
    }

    @Test
    void buildReportsBadStatsAndLetsTheConfigWinClashes() {
        // LinkedHashMap keeps the config order, which the asserted id order depends on.
        Map<String, XSConfig.StatSettings> config = new LinkedHashMap<>();
        config.put("kills", source("player_kills"));
        config.put("broken", source("no_such_stat"));
        config.put("deaths", source("deaths"));
        List<String> problems = new ArrayList<>();
        // kills clashes with the config, broken's config entry fails, and coins is registered
        // twice by different owners.
        List<StatDef> stats = Definitions.build(config, List.of(
                new Definitions.Registered("kills", "Kills", StatUnit.COUNT, "Other", false),
                new Definitions.Registered("broken", "Broken", StatUnit.TIME, "Other", true),
                new Definitions.Registered("coins", "Coins", StatUnit.COUNT, "Shop", true),
                new Definitions.Registered("coins", "Coins again", StatUnit.COUNT, "Bank", false)),
                catalog, problems::add);

        // Config stats that were accepted come first in config order, then new registrations; the
        // failed config id goes to its registration instead.
        assertEquals(List.of("kills", "deaths", "broken", "coins"), stats.stream().map(StatDef::id).toList());
        // The config stat that failed does not block the registration of its id.
        StatDef broken = stats.get(2);
        // A registration gives a Custom source with its owner and flag; here Custom with true is
        // not a counter, and the StatDef below with false is.
        assertEquals(new StatDef.Custom("Other", true), broken.source());
        assertEquals(StatUnit.TIME, broken.unit());
        assertFalse(broken.counter());
        assertEquals(new StatDef.Custom("Shop", true), stats.get(3).source());
        assertTrue(new StatDef(9, "x", "x", StatUnit.COUNT, 0, true, true, true, "P",
                new StatDef.Custom("P", false)).counter());
        // The bad config stat, the clash with the config and the second "coins".
        assertEquals(3, problems.size(), problems.toString());
        // Problems keep their order: config errors start with stats.<id>:, and registration
        // clashes start with the registering owner's name.
        assertTrue(problems.get(0).startsWith("stats.broken: "), problems.get(0));
        assertTrue(problems.get(1).startsWith("Other registered the stat kills"), problems.get(1));
        assertTrue(problems.get(2).startsWith("Bank registered the stat coins"), problems.get(2));
        // Indexes are handed out in order and the refused config stat took none.
        assertEquals(List.of(0, 1, 2, 3), stats.stream().map(StatDef::index).toList());
    }
}
