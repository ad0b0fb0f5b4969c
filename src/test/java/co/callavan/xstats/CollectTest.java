/*
 * Checks how stat sources set in YAML become stored totals: built-in counters, vanilla statistics,
 * summed and wildcard statistics, and PlaceholderAPI text parsed into numbers. A bank expansion
 * serves values from the shared map, so a test sets the text a player's placeholder returns before
 * calling save. Totals are read back for all time through the API after joins, saves and quits.
 */
package co.callavan.xstats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import co.callavan.xstats.api.Period;
import co.callavan.xstats.api.XStatsApi;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What players joining, playing and quitting leave in the stats, read at saves and on quit. */
class CollectTest extends ServerTest {
    /** What the bank placeholders show, by name. */
    static final Map<String, String> bank = new ConcurrentHashMap<>();

    @BeforeAll
    static void startWithSources() throws Exception {
        // Coins keeps 2 decimals, so its values are stored times 100. The unknown stat points at a
        // placeholder that no expansion handles.
        start("""
                collecting:
                  import-on-first-start: false
                stats:
                  playtime: {name: Playtime, source: "xstats:playtime"}
                  sessions: {name: Sessions, source: "xstats:sessions"}
                  kills: {name: Kills, source: player_kills}
                  mined: {name: Mined, source: "mined:*"}
                  moved: {name: Moved, source: "walk_one_cm + sprint_one_cm"}
                  coins: {name: Coins, source: "papi:%bank_coins%", decimals: 2}
                  gems: {name: Gems, source: "papi:%bank_gems%"}
                  unknown: {name: Unknown, source: "papi:%nothing_2%"}
                """);
        new PlaceholderExpansion() {
            public String getIdentifier() { return "bank"; }
            public String getAuthor() { return "test"; }
            public String getVersion() { return "1"; }
            // Returns null for any name not in the map.
            public String onRequest(OfflinePlayer player, String params) { return bank.get(params); }
        }.register();
    }

    @Test
    void readsSourcesOnJoinSaveAndQuit() throws Exception {
        StandInPlayer steve = server.join("Steve");
        steve.setStatistic(Statistic.PLAYER_KILLS, 3);
        steve.setStatistic(Statistic.MINE_BLOCK, Material.STONE, 10);
        steve.setStatistic(Statistic.MINE_BLOCK, Material.DIRT, 5);
        steve.setStatistic(Statistic.WALK_ONE_CM, 100);
        steve.setStatistic(Statistic.SPRINT_ONE_CM, 50);
        bank.put("coins", "£1,234.50");
        bank.put("gems", "§a1.2K gems");
        save();
        assertEquals(3, stat(steve, "kills"));
        // mined:* sums every block, 10 stone + 5 dirt = 15. moved adds walking and sprinting, 100
        // + 50 = 150.
        assertEquals(15, stat(steve, "mined"));
        assertEquals(150, stat(steve, "moved"));
        // £1,234.50 with 2 decimals is 123450. §a1.2K gems parses the 1.2K past its colour code
        // and trailing word as 1200.
        assertEquals(123450, stat(steve, "coins"));
        assertEquals(1200, stat(steve, "gems"));
        // A placeholder nothing fills in comes back as typed: no value, not 2.
        assertEquals(0, stat(steve, "unknown"));
        assertEquals(1, stat(steve, "sessions"));
        assertEquals(steve.getFirstPlayed(),
                XStatsApi.get().getProfile(steve.getUniqueId()).get().orElseThrow().firstJoin());

        // Read as they leave: nothing reads them at the next save.
        steve.setStatistic(Statistic.PLAYER_KILLS, 4);
        // 2K with 2 decimals is 2000 × 100 = 200000, read as Steve quits.
        bank.put("coins", "2K");
        server.quit(steve);
        save();
        assertEquals(4, stat(steve, "kills"));
        assertEquals(200000, stat(steve, "coins"));
        run(console(), "stats Steve", "s ago");
        server.join("Steve");
        save();
        // Rejoining starts a second session.
        assertEquals(2, stat(steve, "sessions"));
    }

    @Test
    void smallFallsAreTakenBackAndResetsCountWhole() {
        StandInPlayer alex = server.join("Alex");
        // Each step is the statistic set and the total expected. A fall from 100 to 95 is taken
        // back, giving 95, but a fall to 20 counts as a reset, so those 20 are added whole: 95 +
        // 20 = 115.
        for (int[] step : new int[][] {{100, 100}, {95, 95}, {20, 115}}) {
            alex.setStatistic(Statistic.PLAYER_KILLS, step[0]);
            save();
            assertEquals(step[1], stat(alex, "kills"));
        }
    }

    @Test
    void playtimeGrowsOnlyWhenTheCameraTurned() throws Exception {
        StandInPlayer notch = server.join("Notch");
        // More than a second passes before the turn, so the save records a playtime of at least 1.
        Thread.sleep(1200);
        notch.turn(90, 0);
        save();
        long played = stat(notch, "playtime");
        assertTrue(played >= 1, "played " + played);
        Thread.sleep(1200);
        // With no further turn, the second pause adds nothing.
        save();
        assertEquals(played, stat(notch, "playtime"));
        // Turning the camera again lets the next pause count.
        notch.turn(90, 30);
        Thread.sleep(1200);
        save();
        assertTrue(stat(notch, "playtime") > played);
    }

    private static long stat(StandInPlayer player, String stat) {
        return XStatsApi.get().getStat(player.getUniqueId(), stat, Period.ALL);
    }
}
