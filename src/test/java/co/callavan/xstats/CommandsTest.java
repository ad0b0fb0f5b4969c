/*
 * Drives the plugin's three commands on one shared server started with a small config: two board
 * lines per page, periods in the Pago Pago zone, and custom profile and self-line messages. Alex,
 * Steve and Notch get kill and death counts, and one save stores them before any test runs. A
 * fourth player, named Private, tests the clash with the toggle subcommand. Each test dispatches
 * commands through run, which waits for a reply holding the expected text and returns every reply
 * of that run; the test then checks lines, ranks, refusals and tab completions. Tests that change
 * privacy, permissions or bans set them back, because later tests read the same players.
 */
package co.callavan.xstats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import co.callavan.xstats.api.XStatsApi;
import co.callavan.xstats.command.StatsCommand;

import standin.StandInPlayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /stats, /leaderboard and /xstats as players and the console type them, and what they offer on tab. */
class CommandsTest extends ServerTest {
    /**
     * Matches periods.timezone in the config, so the dates this test computes agree with the
     * plugin's idea of today.
     */
    static final ZoneId PAGO_PAGO = ZoneId.of("Pacific/Pago_Pago");
    static StandInPlayer alex, steve, notch;

    @BeforeAll
    static void players() throws Exception {
        // With per-page 2, the three players with kills fill page 1 with two lines and page 2 with
        // one.
        start("""
                collecting:
                  import-on-first-start: false
                leaderboards:
                  per-page: 2
                periods:
                  timezone: Pacific/Pago_Pago
                web:
                  public-url: https://stats.example.com
                messages:
                  profile-header: "<player>: joined <first-join>, seen <last-seen>, K/D <kd>"
                  top-line-self: "<rank>. <player> - <value> (you)"
                """);
        alex = server.join("Alex");
        steve = server.join("Steve");
        notch = server.join("Notch");
        // Private gets no stats; only the name matters, since it equals the toggle subcommand.
        server.join("Private");
        // These counts fix the expected ranks and ratios: Alex leads kills with 9, and Steve's K/D
        // is 5 / 2 = 2.50.
        alex.setStatistic(Statistic.PLAYER_KILLS, 9);
        steve.setStatistic(Statistic.PLAYER_KILLS, 5);
        steve.setStatistic(Statistic.DEATHS, 2);
        notch.setStatistic(Statistic.PLAYER_KILLS, 2);
        notch.setStatistic(Statistic.DEATHS, 4);
        // Boards and profiles read saved totals, so nothing shows until this save.
        save();
    }

    @Test
    void statsShowsAProfileWithRanks() {
        // Steve joined during this run, so his first-join date is today in the configured zone,
        // written in this pattern.
        String today = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
                .format(LocalDate.now(PAGO_PAGO));
        // Steve's 5 kills trail Alex's 9, hence rank #2 on his profile line.
        List<String> shown = run(alex, "stats Steve", "See it on the website");
        assertTrue(shown.contains("Steve: joined " + today + ", seen now, K/D 2.50"), shown.toString());
        assertTrue(shown.contains("  Player kills: 5 #2"), shown.toString());
        // The console can name a player in any case: "alex" finds Alex.
        assertTrue(run(console(), "stats alex", "Player kills").contains("  Player kills: 9 #1"));
        // Own profile with no name; the console has none.
        run(steve, "stats", "Steve: joined");
        run(console(), "stats", "Only players in the game can do that.");
        // An unknown name and one with characters no name can have both get the same never-played
        // reply.
        run(alex, "stats Nobody", "Nobody has never played here.");
        run(alex, "stats no-such!", "no-such! has never played here.");
        // A player called Private sees their own profile rather than toggling.
        run(server.player("Private"), "stats private", "Private: joined");
    }

    @Test
    void statsPrivateToggles() {
        // Hiding removes the player from the website: his profile page then answers 404.
        run(steve, "stats private", "Your stats are hidden from the website.");
        assertTrue(XStatsApi.get().isPrivate(steve.getUniqueId()));
        assertEquals(404, xstats.pages().profile("Steve").status());
        // Boards in game still show a hidden player.
        run(steve, "lb kills", "2. Steve - 5 (you)");
        // The subcommand is matched regardless of case.
        run(steve, "stats PRIVATE", "Your stats are on the website again.");
        assertFalse(XStatsApi.get().isPrivate(steve.getUniqueId()));
        assertEquals(200, xstats.pages().profile("Steve").status());
        run(console(), "stats private", "Only players in the game can do that.");
        // Without the permission the toggle is refused; granting it back keeps later tests
        // unaffected.
        notch.grant(StatsCommand.PRIVATE, false);
        run(notch, "stats private", "You can't use that command.");
        notch.grant(StatsCommand.PRIVATE, true);
    }

    @Test
    void leaderboardPagesAndRefusals() {
        // Three entries at two per page make two pages; only the reader's own line lacks the
        // two-space indent.
        List<String> page = run(steve, "leaderboard kills", "Page 1 of 2");
        assertEquals(List.of("» Player kills · All time", "  1. Alex - 9", "2. Steve - 5 (you)", "Page 1 of 2 Next »"),
                page);
        // The console reaches the same board by the statistic name player_kills, with an explicit
        // period and page; the last page's footer links back only.
        assertEquals(List.of("» Player kills · All time", "  3. Notch - 2", "Page 2 of 2 « Previous"),
                run(console(), "lb player_kills all 2", "Page 2"));
        // A page past the end shows the last one.
        run(steve, "lb kills 9", "3. Notch - 2");
        // A bare command with no stat gets the usage line.
        run(steve, "lb", "Usage: /leaderboard <stat> [daily|weekly|monthly|all] [page]");
        run(steve, "lb nope", "There's no stat called nope. Try: playtime, sessions, kills, deaths,");
        // A stat counted only all time refuses any period.
        run(steve, "lb jumps daily", "Jumps is only counted all time.");
        // The page must be from 1 to Integer.MAX_VALUE, so 0 and a word are both refused.
        run(steve, "lb kills 0", "0 isn't a number from 1 to 2147483647.");
        run(steve, "lb kills weekly x", "x isn't a number from 1 to 2147483647.");
        // A stat that exists but that nobody has a value for gives the empty-board reply.
        run(steve, "lb raids_won", "Nobody's on this leaderboard yet.");
    }

    @Test
    void statusAndSave() {
        // The status line ends with its Problem part, so waiting for that yields the whole line as
        // the last reply.
        String status = run(console(), "xstats status", "Problem").getLast();
        for (String part : List.of("xStats on main", "Storage: the SQLite database stats.db", "Players: 4 known, 4 online",
                "Stats: 14 kept; Minecraft's own: all", "s ago, 4 players, ", "Waiting: 0 changes",
                "Rows: ", "Website: off", "Problem: none"))
            assertTrue(status.contains(part), status);
        // A second save while the first is still reading players is refused.
        server.dispatch(console(), "xstats save");
        // run counts replies from here, so the refusal comes first and the first save's Saved
        // line, arriving later, comes last.
        List<String> replies = run(console(), "xstats save", "Saved");
        assertEquals("» A save is already running.", replies.getFirst());
        assertTrue(replies.getLast().matches("» Saved 4 players in \\d+ ms."), replies.toString());
        // A player without staff permission is refused.
        run(steve, "xstats status", "You can't use that command.");
    }

    @Test
    void periodsFollowTheTimeZoneAndWeekStart() throws Exception {
        // Only what's gained after the first reading counts in a period.
        alex.setStatistic(Statistic.MOB_KILLS, 3);
        save();
        // Every period shows the 3, because they were gained after the readings taken at the first
        // save.
        for (String period : List.of("daily", "weekly", "monthly", "all"))
            run(alex, "lb mob_kills " + period, "1. Alex - 3 (you)");
        // Kiritimati is a day or two ahead of Pago Pago at any time: its today has nothing yet,
        // and a week starting today has nothing, while a week starting on Pago Pago's today has.
        DayOfWeek there = LocalDate.now(ZoneId.of("Pacific/Kiritimati")).getDayOfWeek();
        // Both the zone and the week start move to Kiritimati's today, so neither today's board
        // nor this week's board reaches back to the gain.
        config("timezone: .*", "timezone: Pacific/Kiritimati", "week-starts: .*", "week-starts: " + there);
        run(alex, "lb mob_kills daily", "Nobody's on this leaderboard yet.");
        run(alex, "lb mob_kills weekly", "Nobody's on this leaderboard yet.");
        // The all-time board ignores zone and week start.
        run(alex, "lb mob_kills", "1. Alex - 3 (you)");
        // A week starting on Pago Pago's weekday begins before Kiritimati's today, so it covers
        // the gain.
        config("week-starts: .*", "week-starts: " + LocalDate.now(PAGO_PAGO).getDayOfWeek());
        run(alex, "lb mob_kills weekly", "1. Alex - 3 (you)");
        config("timezone: .*", "timezone: Pacific/Pago_Pago");
        // Back in Pago Pago, today's board includes the gain again.
        run(alex, "lb mob_kills daily", "1. Alex - 3 (you)");
    }

    /** Edits config.yml, each pattern to the text after it, and applies it. */
    private static void config(String... edits) throws Exception {
        Path config = server.folder().resolve("plugins/xStats/config.yml");
        String text = Files.readString(config);
        // Edits come in pairs: each even index is a regex and the next entry is its replacement,
        // and only the first match is changed.
        for (int i = 0; i < edits.length; i += 2) text = text.replaceFirst(edits[i], edits[i + 1]);
        Files.writeString(config, text);
        run(console(), "xstats reload", "Reloaded config.yml.");
        // What the reload reads again runs on the worker, before this save.
        save();
    }

    @Test
    void bannedAndExcludedPlayersLeaveTheBoards() throws Exception {
        // Notch and Steve are the only players with deaths, so a ban plus the exclude permission
        // leave the deaths board empty.
        server.ban(notch, true);
        steve.grant("xstats.leaderboard.exclude", true);
        save();
        run(alex, "lb deaths", "Nobody's on this leaderboard yet.");
        // A banned player's profile still shows his stats.
        assertTrue(run(alex, "stats Notch", "Player kills").contains("  Player kills: 2"));
        // With banned players allowed, Notch returns, while Steve stays off through his
        // permission.
        config("exclude-banned: true", "exclude-banned: false");
        run(alex, "lb deaths", "1. Notch - 4");
        server.ban(notch, false);
        steve.grant("xstats.leaderboard.exclude", false);
        // Once both are cleared, the board lists them again by deaths: Notch 4, then Steve 2.
        config("exclude-banned: false", "exclude-banned: true");
        assertEquals(List.of("» Deaths · All time", "  1. Notch - 4", "  2. Steve - 2"),
                run(alex, "lb deaths", "2. Steve"));
    }

    @Test
    void tabCompletion() {
        // Names are offered by prefix, so "St" matches only Steve.
        assertEquals(List.of("Steve"), complete(alex, "stats St"));
        // An empty argument offers every known name plus the private subcommand.
        assertTrue(complete(alex, "stats ").containsAll(List.of("Alex", "Notch", "private")));
        notch.grant(StatsCommand.PRIVATE, false);
        // Without the permission, private is not offered.
        assertFalse(complete(notch, "stats p").contains("private"));
        notch.grant(StatsCommand.PRIVATE, true);
        assertEquals(List.of("kills"), complete(alex, "leaderboard ki"));
        assertEquals(List.of("daily", "weekly", "monthly", "all"), complete(alex, "lb kills "));
        // A stat counted only all time offers no periods.
        assertEquals(List.of(), complete(alex, "lb jumps "));
        assertEquals(List.of("status", "save", "import", "board", "web", "reload"), complete(console(), "xstats "));
        assertEquals(List.of("test", "export"), complete(console(), "xstats web "));
        assertEquals(List.of("add", "list", "remove"), complete(console(), "xstats board "));
        // After the period, board add offers world names that match the prefix.
        assertEquals(List.of("world"), complete(console(), "xstats board add kills all w"));
        // A player without staff permission is offered no subcommands.
        assertEquals(List.of(), complete(steve, "xstats "));
    }

    private static List<String> complete(CommandSender sender, String line) {
        return server.complete(sender, line);
    }
}
