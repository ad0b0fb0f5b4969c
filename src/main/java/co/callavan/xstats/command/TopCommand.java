/*
 * Registers /leaderboard, which shows one page of a stat's board for a chosen period. Arguments
 * are read by position: the stat first, then an optional period, then an optional page. Where the
 * page sits depends on whether the second word parsed as a period. shown and find decide which
 * stats can be reached, and both tab completion and the unknown-stat message reuse them. send caps
 * and clamps the page, slices the board and renders each entry, marking the viewer's own row.
 */
package co.callavan.xstats.command;

import co.callavan.xstats.XStats;
import co.callavan.xstats.api.LeaderboardEntry;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.config.XSConfig;
import co.callavan.xstats.core.Setup;
import co.callavan.xstats.core.command.CommandFailure;
import co.callavan.xstats.core.command.CommandSpec;
import co.callavan.xstats.core.command.Completions;
import co.callavan.xstats.core.text.ChatPages;
import co.callavan.xstats.core.text.Placeholders;
import co.callavan.xstats.data.Board;
import co.callavan.xstats.stat.Format;
import co.callavan.xstats.stat.StatDef;
import co.callavan.xstats.web.Pages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;

/** {@code /leaderboard} — paged chat top lists. */
public final class TopCommand {

    private TopCommand() {
    }

    /** Registers {@code /leaderboard} (only when enabled). */
    public static void register(Setup setup, XStats stats, XSConfig cfg) {
        XSConfig.Command c = cfg.commands().leaderboard();

        if (!c.enabled()) return;

        setup.command(CommandSpec.named("leaderboard", c)
                .permissionDefault(PermissionDefault.TRUE)
                .description("See a leaderboard.")
                .usage("/leaderboard <stat> [daily|weekly|monthly|all] [page]")
                .completes((s, a) -> switch (a.length) {
                    // The first argument completes from the ids of in-game stats only.
                    case 1 -> Completions.matching(a[0], shown(stats).stream().map(StatDef::id).toList());
                    // Period words are suggested only when the named stat exists and supports
                    // periods.
                    case 2 -> {
                        Optional<StatDef> def = find(stats, a[0]);
                        yield def.isPresent() && def.get().periods()
                                ? Completions.matching(a[1], List.of("daily", "weekly", "monthly", "all"))
                                : List.of();
                    }
                    default -> List.of();
                })
                .executes(inv -> {
                    XSConfig.Messages m = stats.config().messages();

                    if (!stats.engine().ready())
                        throw new CommandFailure(m.notReady());

                    if (inv.size() == 0) throw inv.usage();

                    // The unknown-stat reply lists every in-game stat id, joined with commas.
                    StatDef def = find(stats, inv.arg(0)).orElseThrow(() -> new CommandFailure(m.unknownStat(),
                            Placeholders.text("stat", inv.arg(0)),
                            Placeholders.text("stats", String.join(", ",
                                    shown(stats).stream().map(StatDef::id).toList()))));

                    Period period = Period.ALL;
                    int pageArg = 1;

                    // If the second word is not a period it is read as the page, so "/leaderboard
                    // kills 3" means page 3 of the all-time board. pageArg records where the page
                    // argument sits.
                    if (inv.size() >= 2) {
                        Optional<Period> parsed = Period.parse(inv.arg(1));

                        if (parsed.isPresent()) {
                            period = parsed.get();
                            pageArg = 2;
                        }
                    }

                    // A stat without periods accepts only the all-time board.
                    if (period != Period.ALL && !def.periods())
                        throw new CommandFailure(m.noPeriods(), Placeholders.text("stat", def.name()));

                    // The page defaults to 1 when nothing follows the stat and period.
                    int page = inv.size() > pageArg ? inv.integer(pageArg, 1, Integer.MAX_VALUE) : 1;
                    send(stats, inv.sender(), def, period, page);
                }));
    }

    /** Stats shown in game. */
    static List<StatDef> shown(XStats stats) {
        return stats.catalog().snapshot().stats().stream().filter(StatDef::inGame).toList();
    }

    /** A stat by id or display name, case-insensitive. */
    static Optional<StatDef> find(XStats stats, String name) {
        // The input is lowercased, then compared to the id as stored and to the name lowercased
        // with spaces turned into underscores. So "blocks_mined" matches a stat named "Blocks
        // Mined". The first match in catalog order wins.
        String wanted = name.toLowerCase(Locale.ROOT);

        for (StatDef def : shown(stats))
            if (def.id().equals(wanted) || def.name().toLowerCase(Locale.ROOT)
                    .replace(' ', '_').equals(wanted)) return Optional.of(def);

        return Optional.empty();
    }

    private static void send(XStats stats, CommandSender sender, StatDef def, Period period, int wanted) {
        XSConfig cfg = stats.config();
        XSConfig.Messages m = cfg.messages();
        Board board = stats.engine().leaderboards().get(def.id(), period);
        // A missing board counts as empty. The visible count is capped at the configured
        // leaderboard size even when the board holds more entries.
        int total = Math.min(board == null ? 0 : board.size(), cfg.leaderboards().size());

        if (total == 0) {
            m.topEmpty().send(sender);
            return;
        }

        int perPage = cfg.leaderboards().perPage();
        // The requested page is clamped to at least 1 and at most the page count. For example,
        // with 23 entries, 10 per page and page 3, offset is 20 and the slice length is min(10, 3)
        // = 3.
        int page = Math.max(1, Math.min(wanted, ChatPages.pages(total, perPage)));
        int offset = (page - 1) * perPage;
        ChatPages.Page<LeaderboardEntry> slice = ChatPages.of(board.slice(offset, Math.min(perPage, total - offset)), total, page, perPage);
        List<Component> lines = new ArrayList<>();

        lines.add(m.topHeader().chat(
                Placeholders.text("stat", def.name()),
                Placeholders.text("period", Pages.periodName(cfg, period))));

        // The console has a null viewer, so equals never matches and no line uses the self style.
        UUID viewer = sender instanceof Player p ? p.getUniqueId() : null;

        // The footer command keeps the stat id and period id, so page links stay on the same
        // board. The page number is left as a {page} token for the footer to fill.
        lines.addAll(ChatPages.lines(slice,
                entry -> (entry.player().equals(viewer) ? m.topLineSelf() : m.topLine()).render(
                        Placeholders.text("rank", entry.rank()),
                        Placeholders.text("player", entry.name()),
                        Placeholders.text("value", Format.value(def, entry.value()))),
                m.pageFooter(),
                "/leaderboard " + def.id() + " " + period.id() + " {page}"));

        lines.forEach(sender::sendMessage);
    }
}
