/*
 * Tests ranking, from a single Board up to the Engine. A Board holds players and values sorted
 * high to low and answers ranks, top lists, slices and the leader. Leaderboards.compute builds an
 * all-time board for each stat, plus period boards for stats that keep periods. It reuses a board
 * unless that stat moved, a full rebuild is asked for, the definition was replaced or the left-out
 * set changed. It reports a changed all-time leader through a callback. Engine ties these to a
 * Catalog, player records, bans, exclusion and hiding, and adds name search. Every test uses the
 * fixed UTC, Monday-start calendar and treats DAY as the current day.
 */
package co.callavan.xstats.data;

import co.callavan.xstats.api.LeaderboardEntry;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.api.StatUnit;
import co.callavan.xstats.stat.Catalog;
import co.callavan.xstats.stat.StatDef;

import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BoardsTest {

    private static final Calendar CALENDAR = new Calendar(ZoneOffset.UTC, DayOfWeek.MONDAY);
    private static final int DAY = 20_000;
    private static final Engine.Settings SETTINGS = new Engine.Settings(CALENDAR, true, 60_000, 30, false);

    private final List<String> told = new ArrayList<>();

    private static PlayerRecord player(String name, long... values) {
        PlayerRecord player = new PlayerRecord(UUID.randomUUID(), name);
        // values is indexed by stat index, so the first number is stat 0's value.
        player.values = values;
        return player;
    }

    private static StatDef stat(int index, String id, boolean periods) {
        // The id is also used as the name; periods decides whether period boards are built.
        return new StatDef(index, id, id, StatUnit.COUNT, 0, periods, true, true, "minecraft", new StatDef.Tracked(StatDef.Tracked.Kind.SESSIONS));
    }

    private static List<String> names(Board board) {
        // top with false keeps hidden players, so these lists show everyone on the board.
        return board.top(100, false).stream().map(LeaderboardEntry::name).toList();
    }

    private static List<Integer> ranks(List<LeaderboardEntry> entries) {
        return entries.stream().map(LeaderboardEntry::rank).toList();
    }

    @Test
    void ranksShareTiesAndCanSkipHiddenPlayers() {
        PlayerRecord a = player("A"), b = player("B"), c = player("C"), d = player("D"), e = player("E");
        b.hidden = true;
        Board board = new Board(stat(0, "kills", true), Period.ALL, 0,
                new PlayerRecord[] {a, b, c, d, e}, new long[] {9, 8, 7, 7, 5});
        // rankOf is one plus the number of values strictly above. For 7 that is 9 and 8, so rank
        // 3. For 6 it is four values, so rank 5, the same as 5 itself. A value of 0 or below gets
        // no rank, 0.
        assertEquals(List.of(1, 2, 3, 5, 5, 1, 6, 0, 0), List.of(board.rankOf(9), board.rankOf(8), board.rankOf(7),
                board.rankOf(5), board.rankOf(6), board.rankOf(100), board.rankOf(1), board.rankOf(0), board.rankOf(-4)));
        // Among visible players only: B stands above 7 and 5 but isn't counted.
        assertEquals(List.of(1, 2, 2, 4, 5, 0), List.of(board.visibleRankOf(9, 1), board.visibleRankOf(8, 1),
                board.visibleRankOf(7, 1), board.visibleRankOf(5, 1), board.visibleRankOf(1, 1), board.visibleRankOf(0, 1)));
        // With B shown again, 7 has A and B above it, so rank 3.
        b.hidden = false;
        assertEquals(3, board.visibleRankOf(7, 2));

        assertEquals(List.of(1, 2, 3, 3, 5), ranks(board.top(10, false)));
        b.hidden = true;
        // Hidden players are skipped and the ranks are counted again among the rest: C and D tie
        // at 2, and E follows at 4.
        List<LeaderboardEntry> visible = board.top(10, true);
        assertEquals(List.of("A", "C", "D", "E"), visible.stream().map(LeaderboardEntry::name).toList());
        assertEquals(List.of(1, 2, 2, 4), ranks(visible));
        assertEquals(a.id, visible.getFirst().player());
        assertEquals(List.of(1, 2), ranks(board.top(2, true)));

        // slice takes a start index and a count over all players, hidden ones too, and keeps the
        // all-player ranks. It stops at the end, so slice(3, 10) gives only D and E.
        assertEquals("B", board.slice(1, 2).getFirst().name());
        assertEquals(List.of(2, 3), ranks(board.slice(1, 2)));
        assertEquals(List.of(3, 5), ranks(board.slice(3, 10)));
        assertSame(a, board.leader());
        // An empty board has no leader.
        assertNull(new Board(stat(0, "kills", true), Period.ALL, 0, new PlayerRecord[0], new long[0]).leader());
    }

    @Test
    void boardsLeaveOffExcludedBannedUnnamedAndZeroPlayers() {
        StatDef kills = stat(0, "kills", true), deaths = stat(1, "deaths", false);
        // Each player's values are kills, then deaths. Dee is excluded, Eve is banned through the
        // left-out set, one player has no name, Gus has 0 kills and Hal has -3. That leaves kills
        // with Cy 9, amy 5 and Bob 5, and deaths with Gus 6, Bob 2 and amy 1.
        PlayerRecord amy = player("amy", 5, 1), bob = player("Bob", 5, 2), cy = player("Cy", 9, 0),
                dee = player("Dee", 20, 3), eve = player("Eve", 30, 4), nameless = player(null, 40, 5),
                gus = player("Gus", 0, 6), hal = player("Hal", -3, 0);
        dee.excluded = true;
        cy.setBucket(Period.DAILY, new Bucket(DAY, new long[] {4}));
        amy.setBucket(Period.DAILY, new Bucket(DAY - 1, new long[] {7}));
        Leaderboards boards = new Leaderboards();
        boards.compute(List.of(amy, bob, cy, dee, eve, nameless, gus, hal), List.of(kills, deaths), CALENDAR, DAY,
                new BitSet(), false, Set.of(eve.id), (board, was) -> { });

        // Ties go by name, ignoring case.
        assertEquals(List.of("Cy", "amy", "Bob"), names(boards.get("kills", Period.ALL)));
        assertEquals(List.of("Gus", "Bob", "amy"), names(boards.get("deaths", Period.ALL)));
        // The totals count everyone, listed or not.
        assertEquals(106, boards.total(0));
        assertEquals(21, boards.total(1));
        // Periods read the current bucket only; a stat without periods has only its all-time board.
        assertEquals(List.of("Cy"), names(boards.get("kills", Period.DAILY)));
        assertEquals(0, boards.get("kills", Period.WEEKLY).size());
        assertNull(boards.get("deaths", Period.DAILY));
        // kills keeps periods and has four boards; deaths has one.
        assertEquals(5, boards.all().size());
    }

    /** Computes the boards and says whether kills:all and deaths:all were "kept" or "new". */
    private String compute(Leaderboards boards, List<PlayerRecord> players, List<StatDef> stats, int day,
                           BitSet moved, boolean full, Set<UUID> leftOut) {
        // The references are taken before compute, so comparing identity afterwards tells a kept
        // board from a rebuilt one.
        Board all = boards.get("kills", Period.ALL), dead = boards.get("deaths", Period.ALL);
        boards.compute(players, stats, CALENDAR, day, moved, full, leftOut,
                (board, was) -> told.add(board.stat().id() + ":" + board.period().id() + " " + was.name()));
        return (all == boards.get("kills", Period.ALL) ? "kept" : "new") + " "
                + (dead == boards.get("deaths", Period.ALL) ? "kept" : "new");
    }

    @Test
    void boardsAreKeptUntilSomethingMovesAndNewLeadersAreTold() {
        List<StatDef> stats = List.of(stat(0, "kills", true), stat(1, "deaths", false));
        PlayerRecord amy = player("amy", 5, 1), eve = player("Eve", 30, 4);
        amy.setBucket(Period.DAILY, new Bucket(DAY, new long[] {3}));
        eve.setBucket(Period.DAILY, new Bucket(DAY + 1, new long[] {8}));
        List<PlayerRecord> players = List.of(amy, eve);
        Set<UUID> banned = Set.of(eve.id);
        Leaderboards boards = new Leaderboards();
        BitSet none = new BitSet(), kills = new BitSet();
        kills.set(0);
        // The first call builds everything, a call with nothing moved keeps both, bit 0 rebuilds
        // kills alone, and full rebuilds both.
        assertEquals("new new", compute(boards, players, stats, DAY, none, false, banned));
        assertEquals("kept kept", compute(boards, players, stats, DAY, none, false, banned));
        assertEquals("new kept", compute(boards, players, stats, DAY, kills, false, banned));
        assertEquals("new new", compute(boards, players, stats, DAY, none, true, banned));
        // A replaced definition is rebuilt even when equal.
        List<StatDef> replaced = List.of(stats.get(0), stat(1, "deaths", false));
        assertEquals("kept new", compute(boards, players, replaced, DAY, none, false, banned));
        // No leader has changed yet: with Eve banned, amy leads both boards every time, and the
        // first build reports nothing.
        assertEquals(List.of(), told);
        // Letting Eve back on rebuilds every board, and tells of the new leaders.
        assertEquals("new new", compute(boards, players, stats, DAY, none, false, Set.of()));
        assertEquals(List.of("Eve", "amy"), names(boards.get("kills", Period.ALL)));
        // Eve, now back, leads both boards (30 > 5 kills, 4 > 1 deaths). Each report names amy,
        // the leader before.
        assertEquals(List.of("kills:all amy", "deaths:all amy"), told);
        // The next day rebuilds the daily board, without telling of its new leader; all-time stays.
        assertEquals("kept kept", compute(boards, players, stats, DAY + 1, none, false, Set.of()));
        assertEquals(List.of("Eve"), names(boards.get("kills", Period.DAILY)));
        assertEquals(2, told.size());
    }

    @Test
    void theEngineRanksNobodyBannedOrExcluded() {
        Catalog catalog = new Catalog();
        // index hands out the stat's slot, then set installs the definition.
        StatDef kills = stat(catalog.index("kills"), "kills", false);
        catalog.set(List.of(kills));
        Engine engine = new Engine(catalog, SETTINGS, Logger.getAnonymousLogger());
        List<String> leaders = new ArrayList<>();
        engine.onNewLeader((board, was) -> leaders.add(board.leader().name() + " after " + was.name()));
        PlayerRecord amy = engine.ensure(UUID.randomUUID(), "amy"), cy = engine.ensure(UUID.randomUUID(), "Cy"),
                dee = engine.ensure(UUID.randomUUID(), "Dee"), eve = engine.ensure(UUID.randomUUID(), "Eve");
        amy.values = new long[] {5};
        cy.values = new long[] {9};
        dee.values = new long[] {20};
        eve.values = new long[] {30};
        dee.excluded = true;
        engine.bannedPlayers(Set.of(eve.id));
        // Bans and values reach the boards only when recomputeBoards runs.
        engine.recomputeBoards();

        assertEquals(List.of("Cy", "amy"), names(engine.leaderboards().get("kills", Period.ALL)));
        // Excluded Dee and banned Eve both get rank 0.
        assertEquals(List.of(1, 2, 0, 0), List.of(engine.rank(cy, kills, Period.ALL), engine.rank(amy, kills, Period.ALL),
                engine.rank(dee, kills, Period.ALL), engine.rank(eve, kills, Period.ALL)));
        assertEquals(0, engine.visibleRank(eve, kills, Period.ALL));
        engine.hide(cy, true);
        // Hiding Cy moves amy to first among visible players, while her rank over all players
        // stays 2.
        assertEquals(1, engine.visibleRank(amy, kills, Period.ALL));
        assertEquals(2, engine.rank(amy, kills, Period.ALL));

        engine.bannedPlayers(Set.of());
        engine.recomputeBoards();
        assertEquals(List.of("Eve", "Cy", "amy"), names(engine.leaderboards().get("kills", Period.ALL)));
        assertEquals(1, engine.rank(eve, kills, Period.ALL));
        // The one report is Cy being replaced as leader by Eve.
        assertEquals(List.of("Eve after Cy"), leaders);
    }

    @Test
    void theEngineFindsPlayersByTheStartOfTheirName() {
        Engine engine = new Engine(new Catalog(), SETTINGS, Logger.getAnonymousLogger());
        PlayerRecord steve = engine.ensure(UUID.randomUUID(), "Steve");
        PlayerRecord stella = engine.ensure(UUID.randomUUID(), "stella");
        engine.ensure(UUID.randomUUID(), "Sam");
        engine.ensure(UUID.randomUUID(), "ast");
        engine.recomputeBoards();
        // Matching is on a case-insensitive start of the name, so "ast" and "Sam" are left out.
        // Results are sorted by name ignoring case, so stella comes before Steve. The count caps
        // the list, and the predicate drops each player it accepts.
        assertEquals(List.of(stella, steve), engine.search("ST", 10, p -> false));
        assertEquals(List.of(stella), engine.search("ste", 1, p -> false));
        assertEquals(List.of(steve), engine.search("st", 10, p -> p == stella));
        assertSame(steve, engine.byName("STEVE"));
        // A new name replaces the old one.
        engine.ensure(steve.id, "Stevie");
        // Calling ensure with a known id and a new name renames that record, and the old name no
        // longer finds it.
        assertNull(engine.byName("steve"));
        assertSame(steve, engine.byName("stevie"));
    }
}
