/*
 * Runs the plugin on a test server over a temporary world folder and checks three things:
 * importing the vanilla stats files in world/stats, with names taken from usercache.json; what a
 * second import and a restart do; and leaderboards shown as text displays in the world. The folder
 * and the running server are static, so every test shares them. The @BeforeAll method writes
 * Alex's history before the first start, so that start imports it. Files are keyed by id(name), so
 * statsFile and userCache must use the same name for a player to get a name.
 */
package co.callavan.xstats;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInTextDisplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorldTest extends ServerTest {

    static Path folder;

    /** The world's history is written before the first start, which imports it. */
    @BeforeAll
    static void startWithHistory() throws IOException {
        folder = Files.createTempDirectory("xstats");
        statsFile("Alex", "\"minecraft:player_kills\": 5, \"minecraft:deaths\": 2");
        userCache("Alex");
        start(folder, "");
        // The wait holds the tests back until the first-start import has finished: one file, for
        // Alex, with two stats (kills 5, deaths 2).
        await(() -> logged("Imported 2 stats for 1 players from 1 files"));
    }

    static UUID id(String name) {
        // The name-based UUID of "OfflinePlayer:" plus the name, so a given name always gives the
        // same stats file name and cache entry.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void statsFile(String name, String custom) throws IOException {
        Path stats = Files.createDirectories(folder.resolve("world/stats"));
        // Overwrites any earlier file for that player; custom is pasted in as raw JSON members, so
        // the caller writes the quotes and commas.
        Files.writeString(stats.resolve(id(name) + ".json"), "{\"stats\": {\"minecraft:custom\": {" + custom + "}}}");
    }

    static void userCache(String... names) throws IOException {
        // Replaces the whole cache, so a name left out of a later call is no longer listed.
        Files.writeString(folder.resolve("usercache.json"), "[" + String.join(",", List.of(names).stream()
                .map(name -> "{\"name\": \"" + name + "\", \"uuid\": \"" + id(name) + "\"}").toList()) + "]");
    }

    static boolean logged(String text) {
        // A substring match over every line logged so far, so a line from before a restart still
        // counts.
        return server.log().stream().anyMatch(line -> line.contains(text));
    }

    static boolean says(List<String> replies, String text) {
        return replies.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void firstStartImportsTheWorldsHistory() {
        assertTrue(says(run(console(), "lb kills", "Alex"), "1. Alex - 5"));
        assertTrue(says(run(console(), "stats Alex", "Deaths"), "Deaths: 2"));
    }

    @Test
    void importAgainKeepsCountedPlayersAndNamesNewOnes() throws IOException {
        // Bob is known only from usercache.json, written after the server read it.
        statsFile("Alex", "\"minecraft:player_kills\": 50");
        statsFile("Bob", "\"minecraft:player_kills\": 3");
        // A file holding only "{" is counted among the files but can't be parsed.
        Files.writeString(folder.resolve("world/stats/" + UUID.randomUUID() + ".json"), "{");
        userCache("Alex", "Bob");
        // Alex was already counted, so his 50 is ignored and he keeps 5. Bob's kill stat is the
        // only one imported, which gives 1 stats, 2 players and 3 files, the broken one included.
        String report = run(console(), "xstats import", "Imported").getLast();
        assertTrue(report.contains("Imported 1 stats for 2 players from 3 files in")
                && report.contains("(1 files couldn't be read)"), report);
        List<String> board = run(console(), "lb kills", "Bob");
        assertTrue(says(board, "1. Alex - 5") && says(board, "2. Bob - 3"), board.toString());

        // A restart in the same folder doesn't import again.
        server.stop();
        start(folder, "");
        save();
        assertFalse(logged("First start"));

        deleteTree(folder.resolve("world/stats"));
        // With world/stats gone, the import command answers with this reply instead of importing.
        run(console(), "xstats import", "There's no stats folder in world yet, so there's no history to import.");
    }

    /**
     * Handles one level only: Files.delete throws on a non-empty subfolder, so the folder must
     * hold only files.
     */
    static void deleteTree(Path dir) throws IOException {
        try (var files = Files.list(dir)) {
            for (Path file : files.toList()) Files.delete(file);
        }
        Files.delete(dir);
    }

    static StandInTextDisplay display(double x, double y, double z) {
        // Returns the first text display whose location equals all three coordinates exactly,
        // compared with ==, or null when none matches.
        for (Entity entity : server.world().entities()) {
            Location at = entity.getLocation();
            if (entity instanceof StandInTextDisplay display && at.getX() == x && at.getY() == y && at.getZ() == z)
                return display;
        }
        return null;
    }

    static String text(double x, double y, double z) {
        StandInTextDisplay display = display(x, y, z);
        // Returning an empty string when no display is there lets await conditions call equals or
        // startsWith with no null check.
        return display == null ? "" : PlainTextComponentSerializer.plainText().serialize(display.text());
    }

    @Test
    void boardsStandInTheWorldAndFollowSavesAndChunks() {
        StandInPlayer steve = server.join("Steve");
        steve.setOp(true);
        steve.teleport(new Location(server.world(), 10.7, 64, -3.2));
        // Above the block stood in: 10, 64, -4, centred and 2.5 up.
        String placed = run(steve, "xstats board add jumps", "Placed board").getLast();
        // The board id is the digits after "Placed board"; the later list and remove commands use
        // it.
        String id = placed.replaceAll(".*Placed board (\\d+).*", "$1");
        assertTrue(placed.contains("Jumps, all."), placed);
        await(() -> text(10.5, 66.5, -3.5).equals("Jumps\nAll time\nNobody yet"));

        steve.setStatistic(Statistic.JUMP, 4);
        // The board changes only after the save; the await then waits for Steve's 4 jumps to show.
        save();
        await(() -> text(10.5, 66.5, -3.5).contains("1. Steve 4"));

        run(console(), "xstats board add kills weekly world -0.5 70 100", "Placed board");
        await(() -> text(-0.5, 70, 100).startsWith("Player kills\nThis week"));
        // Its display is gone with its chunk, x -0.5 being in chunk -1, and comes back when the chunk loads.
        display(-0.5, 70, 100).remove();
        // z 100 lies in chunk 6, which is floor(100 / 16).
        server.chunk(-1, 6);
        await(() -> text(-0.5, 70, 100).startsWith("Player kills\nThis week"));
        // The list gives block coordinates: the display at 10.5, 66.5, -3.5 rounds down to 10 66
        // -4.
        assertTrue(says(run(console(), "xstats board list", "Boards"), id + " jumps, all at world 10 66 -4"));

        run(console(), "xstats board remove " + id, "Removed board " + id + ".");
        // Removing the board also removes its display, so display() stops finding it.
        await(() -> display(10.5, 66.5, -3.5) == null);
        assertFalse(says(run(console(), "xstats board list", "Boards"), id + " jumps"));
        run(console(), "xstats board remove " + id, "There's no board " + id + ".");
    }

    @Test
    void boardAddRefusals() {
        // The refusals are, in turn: an unknown stat, a period the stat doesn't keep, an unknown
        // period word, an unknown world, too few coordinates, and a y outside -2048 to 4096.
        run(console(), "xstats board add nothing", "There's no stat called nothing.");
        run(console(), "xstats board add jumps daily", "Jumps is only counted all time.");
        run(console(), "xstats board add kills yearly", "Usage: /xstats board add <stat>");
        run(console(), "xstats board add kills all nether 1 2 3", "There's no world called nether.");
        run(console(), "xstats board add kills all world 1 2", "Usage: /xstats board add <stat>");
        run(console(), "xstats board add kills all world 1 5000 2", "5000 isn't a number from -2048 to 4096.");
        // With no coordinates the board goes where the sender stands, which the console can't
        // supply.
        run(console(), "xstats board add kills", "Only players in the game can do that.");
    }
}
