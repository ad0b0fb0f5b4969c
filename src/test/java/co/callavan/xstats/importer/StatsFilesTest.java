/*
 * Checks StatsFiles, which finds a world's player statistics folders, picks one file per player,
 * turns those files into Store.Imported rows for the tracked stats, and reads names from a user
 * cache. The path the assertions follow is levelRoot, then folders, then index, then read over a
 * StatDef list with a uuid-to-name lookup. Files go into a JUnit temporary folder with set
 * modification times, because the choice of the newest file and each player's lastSeen depend on
 * them.
 */
package co.callavan.xstats.importer;

import co.callavan.xstats.api.StatUnit;
import co.callavan.xstats.stat.StatDef;
import co.callavan.xstats.stat.Vanilla;
import co.callavan.xstats.storage.Store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class StatsFilesTest {

    /**
     * Fixed uuids, so that file names and expected maps can be written ahead; only the last hex
     * digit tells them apart.
     */
    private static final UUID ALEX = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID STEVE = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    @TempDir
    Path folder;

    /**
     * Creates the parent folders, writes the text and sets the last-modified time in epoch
     * milliseconds, then returns the path so it can be compared with the chosen file.
     */
    private static Path write(Path file, String text, long modified) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
        return file;
    }

    /**
     * A stat whose display name is its id, with COUNT unit, zero decimals and all three flags
     * true; index is its place in the tracked list.
     */
    private static StatDef stat(int index, String id, StatDef.Source source) {
        return new StatDef(index, id, id, StatUnit.COUNT, 0, true, true, true, "test", source);
    }

    /**
     * Turns each string into a term with Vanilla.term and pairs them with an empty second list.
     */
    private static StatDef.Vanillas vanilla(String... terms) {
        return new StatDef.Vanillas(List.of(terms).stream().map(Vanilla::term).toList(), List.of());
    }

    @Test
    void theLevelRootIsSearchedUpToThreeParents() throws IOException {
        Path world = folder.resolve("world");
        write(world.resolve("level.dat"), "", 0);
        Path deep = Files.createDirectories(world.resolve("a/b/c/stats"));
        // levelRoot starts at the given folder itself and climbs to the nearest folder holding
        // level.dat, going up at most three parents.
        assertEquals(world, StatsFiles.levelRoot(world));
        assertEquals(world, StatsFiles.levelRoot(world.resolve("players/stats")));
        assertEquals(world, StatsFiles.levelRoot(world.resolve("a/b/c")));
        // deep is world/a/b/c/stats, so world is its fourth parent, one past the limit, and deep
        // itself comes back.
        assertEquals(deep, StatsFiles.levelRoot(deep));

        // With neither stats folder present the list is empty; once both exist, players/stats
        // comes before stats.
        assertEquals(List.of(), StatsFiles.folders(world));
        Files.createDirectories(world.resolve("stats"));
        // Starting from players/stats still lists world/stats, so the root is found first and the
        // folders are looked up under it.
        assertEquals(List.of(world.resolve("stats")), StatsFiles.folders(world.resolve("players/stats")));
        Files.createDirectories(world.resolve("players/stats"));
        assertEquals(List.of(world.resolve("players/stats"), world.resolve("stats")), StatsFiles.folders(world));
    }

    @Test
    void oneFilePerPlayerTheNewestWinning() throws IOException {
        Path players = folder.resolve("players/stats"), old = folder.resolve("stats");
        // Alex has a file in each folder and the players/stats one is newer, so time decides; both
        // of Steve's files have time 1000.
        write(old.resolve(ALEX + ".json"), "{}", 2_000);
        Path newer = write(players.resolve(ALEX + ".json"), "{}", 3_000);
        Path first = write(players.resolve(STEVE + ".json"), "{}", 1_000);
        write(old.resolve(STEVE + ".json"), "{}", 1_000);
        // notes.json has no uuid name and the .txt has the wrong extension, yet the asserted skip
        // count leaves the .txt file out.
        write(old.resolve("notes.json"), "{}", 1_000);
        write(old.resolve(STEVE + ".txt"), "{}", 1_000);
        Files.createDirectories(players.resolve(UUID.randomUUID() + ".json"));
        Files.createSymbolicLink(players.resolve(UUID.randomUUID() + ".json"), newer);

        // A folder that doesn't exist counts as one skip and does not stop the other folders from
        // being indexed.
        StatsFiles.Index index = StatsFiles.index(List.of(players, old, folder.resolve("missing")));
        // The name that isn't a uuid, the folder, the link and the missing folder.
        assertEquals(4, index.skipped());
        // On equal times the earlier folder's file stays.
        assertEquals(Map.of(ALEX, newer, STEVE, first), Map.ofEntries(index.files().toArray(Map.Entry[]::new)));
    }

    @Test
    void filesBecomeRowsOfPositiveTrackedValues() throws IOException {
        Path stats = folder.resolve("stats");
        write(stats.resolve(ALEX + ".json"), """
                {"stats": {"minecraft:custom": {"minecraft:player_kills": 3, "minecraft:mob_kills": 4,
                  "minecraft:play_one_minute": 1219, "minecraft:play_time": 21,
                  "minecraft:leave_game": 2, "minecraft:deaths": "x"},
                  "minecraft:mined": {"minecraft:stone": 5, "minecraft:dirt": 6}, "minecraft:killed": 7},
                 "DataVersion": 4000}""", 5_000);
        // Nothing positive for any tracked stat: no row, but not skipped either.
        write(stats.resolve(STEVE + ".json"), "{\"stats\": {\"minecraft:custom\": {\"minecraft:deaths\": 0}}}", 5_000);
        // Broken, the wrong shapes, empty and oversized.
        for (String bad : List.of("{\"stats\": ", "[1, 2]", "{\"stats\": 5}", "",
                "{\"stats\": {}, \"pad\": \"" + "x".repeat((int) StatsFiles.MAX_BYTES) + "\"}")) {
            // Each bad file gets a fresh uuid name so it passes indexing and is skipped on read;
            // the last one is bigger than MAX_BYTES because its padding alone is that long.
            write(stats.resolve(UUID.randomUUID() + ".json"), bad, 5_000);
        }

        // The list covers each source kind: summed terms, a category wildcard, the playtime and
        // sessions counters, a placeholder that no file supplies, and a wildcard over killed,
        // which in the file is a number and not an object.
        List<StatDef> tracked = List.of(
                stat(0, "kills", vanilla("player_kills", "mob_kills")),
                stat(1, "mined", vanilla("mined:*")),
                stat(2, "deaths", vanilla("deaths")),
                stat(3, "playtime", new StatDef.Tracked(StatDef.Tracked.Kind.PLAYTIME)),
                stat(4, "sessions", new StatDef.Tracked(StatDef.Tracked.Kind.SESSIONS)),
                stat(5, "coins", new StatDef.Placeholder("%coins%")),
                stat(6, "killed", vanilla("killed:*")));
        // The lookup knows only Alex's name.
        StatsFiles.Result result = StatsFiles.read(List.of(stats), tracked, id -> id.equals(ALEX) ? "Alex" : null);

        // Seven files are seen, Alex, Steve and the five bad ones, and only the bad ones are
        // skipped; Steve just gives no row.
        assertEquals(7, result.files());
        assertEquals(5, result.skipped());
        assertEquals(1, result.players().size());
        Store.Imported alex = result.players().getFirst();
        assertEquals(ALEX, alex.uuid());
        assertEquals("Alex", alex.name());
        // lastSeen is the file's modification time, 5000.
        assertEquals(5_000, alex.lastSeen());
        // Both spellings of play time add up, in whole seconds: 1240 ticks / 20.
        assertEquals(Map.of("kills", 7L, "mined", 11L, "playtime", 62L, "sessions", 2L), alex.values());
        // Only stats with a positive value get an entry: Alex's deaths is a string, coins has no
        // value in the file, and killed is not an object. The vanilla sums come out as counters,
        // while playtime and sessions do not.
        assertEquals(Map.of("kills", true, "mined", true, "playtime", false, "sessions", false), alex.counters());
    }

    @Test
    void theUserCacheKeepsOnlyGoodEntries() throws IOException {
        Path cache = write(folder.resolve("usercache.json"), """
                [{"name": "Alex", "uuid": "%s", "expiresOn": "2030"}, {"name": "Bad Name", "uuid": "%s"},
                 {"name": "Nouuid"}, {"name": "Steve", "uuid": "not-a-uuid"}, 5, {"name": ["x"], "uuid": "%s"}]"""
                .formatted(ALEX, STEVE, STEVE), 0);
        // Only entries with a valid uuid and a usable name stay; a name with a space, a missing
        // uuid, a bad uuid, a bare number and a non-string name each drop just that entry.
        assertEquals(Map.of(ALEX, "Alex"), StatsFiles.userCache(cache));
        // A cut-off array or a top-level object gives an empty map and not a partial one, and so
        // does a missing file.
        write(cache, "[{\"name\": \"Alex\", \"uuid\": \"" + ALEX + "\"}, ", 0);
        assertTrue(StatsFiles.userCache(cache).isEmpty());
        write(cache, "{\"name\": \"Alex\"}", 0);
        assertTrue(StatsFiles.userCache(cache).isEmpty());
        assertTrue(StatsFiles.userCache(folder.resolve("missing.json")).isEmpty());
    }
}
