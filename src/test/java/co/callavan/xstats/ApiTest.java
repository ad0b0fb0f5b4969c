/*
 * Drives the public API, placeholders and events against a running test server whose leaderboards
 * are held to 3 places. Setup joins four players, saves once, sets their statistics and saves
 * again. The tests share that state, so each test reads kills of 7, 3, 1 and 1 for Steve, Alex,
 * Bob and Cat. A second plug-in, Other, registers stats and sections through the API and records
 * each save and leader-change event it hears, which the event test counts against. The stats
 * helper captures a /stats reply as one string for profile checks.
 */
package co.callavan.xstats;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import co.callavan.xstats.api.CustomStat;
import co.callavan.xstats.api.LeaderboardEntry;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.api.ProfileLine;
import co.callavan.xstats.api.StatInfo;
import co.callavan.xstats.api.StatUnit;
import co.callavan.xstats.api.StatsProfile;
import co.callavan.xstats.api.XStatsApi;
import co.callavan.xstats.api.event.LeaderboardChangeEvent;
import co.callavan.xstats.api.event.StatsSavedEvent;
import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiTest extends ServerTest {

    /** Another plug-in, listening to xStats' events. */
    public static final class Other extends JavaPlugin implements Listener {
        final List<StatsSavedEvent> saves = new CopyOnWriteArrayList<>();
        final List<LeaderboardChangeEvent> leaders = new CopyOnWriteArrayList<>();

        @Override
        public void onEnable() {
            Bukkit.getPluginManager().registerEvents(this, this);
        }

        @EventHandler
        public void saved(StatsSavedEvent event) {
            saves.add(event);
        }

        @EventHandler
        public void leader(LeaderboardChangeEvent event) {
            leaders.add(event);
        }
    }

    static Other other;
    static XStatsApi api;
    static StandInPlayer steve, alex;

    @BeforeAll
    static void startWithPlayers() throws Exception {
        // The config text sets leaderboards.size to 3, which caps every board read below, so Cat,
        // in fourth place, never shows.
        start("leaderboards:\n  size: 3\n");
        // Registered under the name Other-Plugin, which shapes the ids of its stats, as in
        // other_plugin_coins.
        other = server.register(new Other(), "Other-Plugin", "1.0");
        api = XStatsApi.get();
        steve = server.join("Steve");
        alex = server.join("Alex");
        StandInPlayer bob = server.join("Bob"), cat = server.join("Cat");
        // The first reading is a player's history, counted all time but not today; what moves after it is.
        save();
        // These move after the first save, so they count both today and all time: Steve's 7 kills
        // and 2 deaths give a kd of 3.50.
        steve.setStatistic(Statistic.PLAYER_KILLS, 7);
        steve.setStatistic(Statistic.DEATHS, 2);
        steve.setStatistic(Statistic.MOB_KILLS, 1234);
        steve.setStatistic(Statistic.JUMP, 5);
        alex.setStatistic(Statistic.PLAYER_KILLS, 3);
        alex.setStatistic(Statistic.FISH_CAUGHT, 1);
        bob.setStatistic(Statistic.PLAYER_KILLS, 1);
        cat.setStatistic(Statistic.PLAYER_KILLS, 1);
        save();
    }

    /** The whole profile a viewer gets from /stats, once its last line is sent. */
    static String stats(CommandSender viewer, String name, String expected) {
        // Only lines after this count are kept, so earlier replies to the same viewer don't leak
        // into the result.
        int before = messages(viewer).size();
        run(viewer, "stats " + name, expected);
        // An empty task on the main thread is run so that lines still queued behind the awaited
        // one arrive before the messages are read.
        server.runOnMain(() -> {});
        List<String> all = messages(viewer);
        return String.join("\n", all.subList(before, all.size()));
    }

    @Test
    void placeholders() {
        assertEquals("7 7 7 1,234 1234", server.placeholders(steve,
                "%xstats_kills% %xstats_kills_daily% %xstats_kills_raw% %xstats_mob_kills% %xstats_mob_kills_raw%"));
    }

    @Test
    void placeholderRules() {
        // Steve ranks 1st and Alex 2nd on kills. Steve's kd is 7 / 2 = 3.50, and Alex, with no
        // deaths, shows 3.00, the same as his 3 kills.
        assertEquals("1 2 3.50|3.00", server.placeholders(steve, "%xstats_rank_kills% ")
                + server.placeholders(alex, "%xstats_rank_kills% ") + server.placeholders(steve, "%xstats_kd%|")
                + server.placeholders(alex, "%xstats_kd%"));
        // An unranked player, a place beyond the board and one past the 3 kept (Cat is 4th) give nothing.
        assertEquals("[][][]", server.placeholders(steve,
                "[%xstats_rank_animals_bred%][%xstats_top_fish_caught_3_name%][%xstats_top_kills_4_name%]"));
        // Values go through the number format, so 1234 shows as 1,234 while _raw keeps 1234. Bob
        // takes 3rd of the two players tied at 1 kill.
        assertEquals("Steve 3 1,234 1234 Bob Alex", server.placeholders(steve, "%xstats_top_kills_1_name% "
                + "%xstats_top_kills_2_value% %xstats_top_mob_kills_1_value% %xstats_top_mob_kills_1_raw% "
                + "%xstats_top_kills_3_name% %xstats_top_fish_caught_daily_1_name%"));
        // Each of these is left exactly as typed: an unknown stat, a period on a stat not counted
        // by period, a missing, zero or non-numeric place, and an unknown field.
        String unknown = "%xstats_nothing% %xstats_jumps_daily% %xstats_rank_nothing% %xstats_top_kills% "
                + "%xstats_top_kills_0_name% %xstats_top_kills_x_name% %xstats_top_kills_1_colour% %xstats_top_nothing_1_name%";
        assertEquals(unknown, server.placeholders(steve, unknown));
    }

    @Test
    void readsStatsRanksBoardsAndProfiles() throws Exception {
        UUID nobody = UUID.randomUUID();
        assertTrue(api.getStats().stream().map(StatInfo::id).toList().containsAll(List.of("playtime", "kills", "jumps")));
        assertEquals(new StatInfo("kills", "Player kills", StatUnit.COUNT, 0, true, true, "minecraft"),
                api.getStatInfo("kills").orElseThrow());
        assertTrue(api.getStatInfo("nothing").isEmpty());

        // Kills were set after the first save, so they count in the weekly period too.
        assertEquals(7, api.getStat(steve.getUniqueId(), "kills", Period.WEEKLY));
        assertEquals(5, api.getStat(steve.getUniqueId(), "jumps", Period.ALL));
        // Jumps aren't counted by period; unknown stats and players read 0.
        assertEquals(0, api.getStat(steve.getUniqueId(), "jumps", Period.DAILY)
                + api.getStat(steve.getUniqueId(), "nothing", Period.ALL) + api.getStat(nobody, "kills", Period.ALL));
        assertEquals(List.of(1, 2, 0, 0), List.of(api.getRank(steve.getUniqueId(), "kills", Period.ALL),
                api.getRank(alex.getUniqueId(), "kills", Period.MONTHLY), api.getRank(nobody, "kills", Period.ALL),
                api.getRank(steve.getUniqueId(), "nothing", Period.ALL)));

        // Entries are numbered from 1 in falling order of value and cut to the count asked for.
        assertEquals(List.of(new LeaderboardEntry(1, steve.getUniqueId(), "Steve", 7),
                new LeaderboardEntry(2, alex.getUniqueId(), "Alex", 3)), api.getTop("kills", Period.ALL, 2));
        // Held to leaderboards.size, 3.
        assertEquals(List.of("Steve", "Alex", "Bob"),
                api.getTop("kills", Period.ALL, 1000).stream().map(LeaderboardEntry::name).toList());
        // A count of 0 or an unknown stat gives an empty list rather than an error.
        assertTrue(api.getTop("kills", Period.ALL, 0).isEmpty() && api.getTop("nothing", Period.ALL, 5).isEmpty());

        StatsProfile profile = api.getProfile(steve.getUniqueId()).get().orElseThrow();
        assertEquals("Steve", profile.name());
        // The 1234 mob kills moved after the first save, so all of them are today's.
        assertEquals(1234, profile.value("mob_kills", Period.DAILY));
        // Unlike the placeholder, which is left as typed, a profile reads jumps for a period as 0.
        assertEquals(List.of(5L, 0L), List.of(profile.value("jumps", Period.ALL), profile.value("jumps", Period.DAILY)));
        assertTrue(api.getProfile(nobody).get().isEmpty());

        // The private command toggles: the first run hides Steve, and the second shows him again.
        run(steve, "stats private", "hidden");
        assertTrue(api.isPrivate(steve.getUniqueId()));
        run(steve, "stats private", "on the website");
        // A player never seen is never private.
        assertFalse(api.isPrivate(steve.getUniqueId()) || api.isPrivate(nobody));
    }

    @Test
    void otherPluginsStatsAndSections() {
        CustomStat coins = api.registerStat(other, "coins", "Coins", StatUnit.COUNT);
        CustomStat level = api.registerStat(other, "level", "Level", StatUnit.COUNT, true);
        // The id is the plug-in's name in lower case with its hyphen as an underscore, followed by
        // the stat's own id.
        assertEquals("other_plugin_coins", coins.id());
        coins.increment(alex.getUniqueId(), 5);
        coins.increment(alex.getUniqueId(), 4);
        level.set(alex.getUniqueId(), 6);
        save();
        // Increments add up to 5 + 4 = 9, while set replaces, so level reads the last value, 2,
        // rather than 6 + 2.
        level.set(alex.getUniqueId(), 2);
        save();
        assertEquals(List.of(9L, 2L), List.of(api.getStat(alex.getUniqueId(), "other_plugin_coins", Period.ALL),
                api.getStat(alex.getUniqueId(), "other_plugin_level", Period.ALL)));
        assertTrue(stats(console(), "Alex", "Coins").contains("Coins: 9 #1"));

        // Rejected cases: an id with a capital, an id ending in _daily, an increment of 0 and a
        // negative set.
        assertThrows(IllegalArgumentException.class, () -> api.registerStat(other, "Coins", "Coins", StatUnit.COUNT));
        assertThrows(IllegalArgumentException.class, () -> api.registerStat(other, "coins_daily", "C", StatUnit.COUNT));
        assertThrows(IllegalArgumentException.class, () -> coins.increment(alex.getUniqueId(), 0));
        assertThrows(IllegalArgumentException.class, () -> level.set(alex.getUniqueId(), -1));

        // Staff get the full section; an empty one is left out.
        api.registerProfileSection(other, "bank", "Bank", (player, full) ->
                full ? List.of(new ProfileLine("Vault", "full")) : List.of());
        // The console gets full = true and so sees the Vault line. Bob gets an empty list, so the
        // section is dropped from his view.
        assertTrue(stats(console(), "Alex", "Vault").contains("Bank\n  Vault: full"));
        assertFalse(stats(server.player("Bob"), "Alex", "Coins").contains("Bank"));
        // Once unregistered, the section no longer appears, even for the console.
        api.unregisterProfileSection(other, "bank");
        assertFalse(stats(console(), "Alex", "Coins").contains("Bank"));

        // A plug-in that goes away takes its stats and sections with it at the next save.
        JavaPlugin gone = server.register(new JavaPlugin() {}, "Gone", "1.0");
        api.registerStat(gone, "gems", "Gems", StatUnit.COUNT).increment(alex.getUniqueId(), 1);
        api.registerProfileSection(gone, "pouch", "Pouch", (player, full) -> List.of(new ProfileLine("Gold", "1")));
        save();
        assertTrue(stats(console(), "Alex", "Pouch").contains("Gems: 1"));
        // The save after the plug-in is disabled drops its gems stat and pouch section from both
        // the API and /stats.
        server.disable(gone);
        save();
        assertTrue(api.getStatInfo("gone_gems").isEmpty());
        String after = stats(console(), "Alex", "Coins");
        assertFalse(after.contains("Gems") || after.contains("Pouch"), after);
    }

    @Test
    void eventsAfterSavesAndNewLeaders() {
        // Counts are taken relative to now, since earlier tests have already fired saves.
        int saves = other.saves.size();
        steve.setStatistic(Statistic.FISH_CAUGHT, 2);
        save();
        assertEquals(saves + 1, other.saves.size());
        // The event counts all four joined players.
        assertEquals(4, other.saves.getLast().getPlayers());
        // Steve's 2 fish pass Alex's 1, so the latest all-time fish_caught change names Steve as
        // leader and Alex as previous, at value 2.
        LeaderboardChangeEvent change = other.leaders.stream()
                .filter(event -> event.getStat().equals("fish_caught") && event.getPeriod() == Period.ALL)
                .toList().getLast();
        assertEquals(List.of(steve.getUniqueId(), alex.getUniqueId(), "Steve", 2L),
                List.of(change.getLeader(), change.getPrevious(), change.getLeaderName(), change.getValue()));
    }
}
