/*
 * A first start with an empty config writes a commented config.yml and a stats.db, and its ready
 * message counts 0 players. Steve then gains 7 kills and the server stops with no /xstats save.
 * After a restart in the same folder, the ready message counts 1 player and Steve's /stats shows
 * the 7, so the kills were stored on stop.
 */
package co.callavan.xstats;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Statistic;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest extends ServerTest {

    @Test
    void startsWritesConfigAndSavesOnStop() throws Exception {
        start("");
        Path data = server.folder().resolve("plugins/xStats");
        String config = Files.readString(data.resolve("config.yml"));
        assertTrue(config.contains("# Minutes between saves."), config);
        assertTrue(Files.exists(data.resolve("stats.db")));
        await(() -> server.log().stream().anyMatch(line -> line.contains("Stats ready: 0 players in")));

        StandInPlayer steve = server.join("Steve");
        steve.setStatistic(Statistic.PLAYER_KILLS, 7);
        Path folder = server.folder();
        // Nothing saved the kills before this point, so only the save on stop can keep them.
        server.stop();

        start(folder, "");
        await(() -> server.log().stream().anyMatch(line -> line.contains("Stats ready: 1 players in")));
        StandInPlayer again = server.join("Steve");
        assertTrue(run(again, "stats", "Player kills").stream().anyMatch(line -> line.contains("Player kills: 7")));
    }
}
