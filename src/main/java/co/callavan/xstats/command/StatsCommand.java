/*
 * Registers the /stats command, which either toggles the caller's own privacy flag or shows a
 * player's chat profile. The executor finds the target in one of three ways: the caller's own
 * record, an engine lookup by name, or a profile-service lookup by name that resolves to a uuid.
 * Every display path ends in show. show reads the viewer's staff permission, builds the lines with
 * profile in a task submitted through tasks().async, and hands delivery back through
 * tasks().sender. profile appends the web link built by pageUrl, and pageUrl is public so it can
 * be called on its own.
 */
package co.callavan.xstats.command;

import co.callavan.xstats.XStats;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.api.ProfileLine;
import co.callavan.xstats.config.XSConfig;
import co.callavan.xstats.core.Setup;
import co.callavan.xstats.core.command.CommandFailure;
import co.callavan.xstats.core.command.CommandSpec;
import co.callavan.xstats.core.command.Completions;
import co.callavan.xstats.core.player.Profiles;
import co.callavan.xstats.core.text.Placeholders;
import co.callavan.xstats.data.Engine;
import co.callavan.xstats.data.PlayerRecord;
import co.callavan.xstats.profile.Sections;
import co.callavan.xstats.stat.Catalog;
import co.callavan.xstats.stat.Format;
import co.callavan.xstats.stat.StatDef;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;

/**
 * {@code /stats} — the chat profile (player)
 * and privacy toggle ({@code private}, gated by {@value #PRIVATE}).<br>
 *
 * The profile listing is assembled asynchronously;
 * only delivery runs on the command sender's thread.
 */
public final class StatsCommand {

    /** The privacy-toggle permission node. */
    public static final String PRIVATE = "xstats.private";

    /**
     * Locale.ENGLISH fixes the month abbreviations, so the output does not depend on the server's
     * default locale.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

    private StatsCommand() {
    }

    /** Registers {@code /stats} (only when enabled). */
    public static void register(Setup setup, XStats stats, XSConfig cfg) {
        XSConfig.Command c = cfg.commands().stats();

        // When the command is disabled in config it is never registered, so it does not exist at
        // all rather than failing when run.
        if (!c.enabled()) return;

        setup.command(CommandSpec.named("stats", c)
                .permissionDefault(PermissionDefault.TRUE)
                .description("See a player's stats.")
                .usage("/stats [player|private]")
                .completes((s, a) -> {
                    // Only the first argument gets suggestions: player names, plus "private" for
                    // senders who hold the privacy node.
                    if (a.length != 1) return List.of();
                    List<String> out = new ArrayList<>(Completions.players(s, a[0]));
                    if (s.hasPermission(PRIVATE))
                        out.addAll(Completions.matching(a[0], List.of("private")));
                    return out;
                })
                .executes(inv -> {
                    CommandSender sender = inv.sender();
                    XSConfig.Messages m = stats.config().messages();
                    Engine engine = stats.engine();

                    if (!engine.ready()) throw new CommandFailure(m.notReady());

                    String arg = inv.arg(0);

                    // "private" means the toggle unless the sender is a player whose own name is
                    // "private" (ignoring case). That sender falls through to the by-name lookup
                    // below and sees their own profile instead.
                    if ("private".equalsIgnoreCase(arg)
                            && (!(sender instanceof Player self) || !self.getName().equalsIgnoreCase(arg))) {
                        // The node is checked only on the toggle path; viewing profiles needs no
                        // extra node.
                        inv.require(PRIVATE);
                        Player player = inv.player();

                        // ensure runs on the worker, so a player with no stored row gets one
                        // before the flag is flipped. hide is the inverse of the current flag: a
                        // visible row becomes hidden and the player gets privateOn. The reply is
                        // scheduled back through tasks().sender.
                        stats.worker().execute(() -> {
                            PlayerRecord row = engine.ensure(player.getUniqueId(), player.getName());
                            boolean hide = !row.hidden();
                            engine.hide(row, hide);
                            stats.tasks().sender(player, () -> (hide ? m.privateOn() : m.privateOff()).send(player));
                        });
                        return;
                    }

                    // With no argument the caller sees their own profile. If the engine has no row
                    // yet, a fresh record holding only the uuid and name is shown, so the command
                    // still answers.
                    if (arg == null) {
                        Player player = inv.player();
                        PlayerRecord row = engine.player(player.getUniqueId());
                        show(stats, sender, row != null ? row : new PlayerRecord(player.getUniqueId(), player.getName()));
                        return;
                    }

                    // The engine's name lookup comes first. Only when it returns null does the
                    // code fall back to the profile service.
                    PlayerRecord live = engine.byName(arg);

                    if (live != null) {
                        show(stats, sender, live);
                        return;
                    }

                    // A name that fails validName gets the neverJoined reply at once, without
                    // querying the profile service.
                    if (!Profiles.validName(arg))
                        throw new CommandFailure(m.neverJoined(), Placeholders.text("player", arg));

                    // Not known by name: resolve the profile to a uuid, then look the record up.
                    stats.profiles().byName(arg).thenAccept(found -> {
                        // Two cases both end in the neverJoined reply: an empty lookup result, or
                        // a uuid the engine has no row for. That reply is routed through
                        // tasks().sender because this callback is not tied to the sender's thread.
                        PlayerRecord row = found.map(known -> engine.player(known.id())).orElse(null);

                        if (row == null)
                            stats.tasks().sender(sender,
                                    () -> m.neverJoined().send(sender, Placeholders.text("player", arg)));

                        else show(stats, sender, row);
                    });
                }));
    }

    /** Sends {@code viewer} the chat profile of {@code target}. */
    static void show(XStats stats, CommandSender viewer, PlayerRecord target) {
        // The permission is read before the async hop, so the task gets a plain boolean and checks
        // no permission itself.
        boolean staff = viewer.hasPermission("xstats.staff");

        stats.tasks().async(() -> {
            List<Component> lines = profile(stats, target, staff);
            // The lines are built in the async task, then sent in order in a task scheduled for
            // the viewer.
            stats.tasks().sender(viewer, () -> lines.forEach(viewer::sendMessage));
        });
    }

    /** Assembles the profile listing: totals, per-stat rank, filled sections, the WebUI line. */
    static List<Component> profile(XStats stats, PlayerRecord target, boolean staff) {
        XSConfig cfg = stats.config();
        XSConfig.Messages m = cfg.messages();
        Engine engine = stats.engine();
        ZoneId zone = engine.settings().calendar().zone();
        // A record with no name is shown by its uuid string.
        String name = target.name() == null ? target.id.toString() : target.name();
        List<Component> lines = new ArrayList<>();

        // first-join becomes "-" when the timestamp is not positive. playtime and kd become empty
        // strings when the catalog has no such stats.
        lines.add(m.profileHeader().chat(
                Placeholders.text("player", name),
                Placeholders.text("first-join", target.firstJoin() > 0
                        ? DATE.format(Instant.ofEpochMilli(target.firstJoin()).atZone(zone)) : "-"),
                Placeholders.text("last-seen", lastSeen(target)),
                Placeholders.text("playtime", stats.catalog().snapshot().get("playtime")
                        .map(p -> Format.value(p, engine.value(target, p, Period.ALL))).orElse("")),
                Placeholders.text("kd", kd(stats, engine, target))));

        for (StatDef def : stats.catalog().snapshot().stats()) {
            // Only stats flagged inGame are listed, the same filter TopCommand uses.
            if (!def.inGame()) continue;

            int rank = engine.rank(target, def, Period.ALL);
            // A rank of zero or below means unranked, so the rank slot gets an empty component
            // instead of a number.
            Component rankPart = rank > 0 ? m.profileRank().render(Placeholders.text("rank", rank)) : Component.empty();
            lines.add(m.profileLine().render(
                    Placeholders.text("stat", def.name()),
                    Placeholders.text("value", Format.value(def, engine.value(target, def, Period.ALL))),
                    Placeholders.component("rank", rankPart)));
        }

        // The staff flag goes to fill, which decides which sections this viewer may see.
        for (Sections.Filled section : stats.sections().fill(target.id, staff)) {
            lines.add(m.profileSection().chat(Placeholders.text("title", section.title())));

            for (ProfileLine line : section.lines())
                lines.add(m.profileSectionLine().render(
                        Placeholders.text("label", line.label()),
                        Placeholders.text("value", line.value())));
        }

        String link = pageUrl(cfg, target);

        if (link != null)
            lines.add(m.profileLink().chat(Placeholders.click("url", link)));

        return lines;
    }

    private static String kd(XStats stats, Engine engine, PlayerRecord target) {
        Catalog.Snapshot snapshot = stats.catalog().snapshot();
        Optional<StatDef> kills = snapshot.get("kills");
        Optional<StatDef> deaths = snapshot.get("deaths");

        // Both stats must exist in the catalog, otherwise the placeholder is empty. The ratio
        // formatting itself is left to Format.ratio.
        if (kills.isEmpty() || deaths.isEmpty()) return "";

        return Format.ratio(engine.value(target, kills.get(), Period.ALL), engine.value(target, deaths.get(), Period.ALL));
    }

    private static String lastSeen(PlayerRecord target) {
        // An online player shows "now" whatever their stored lastSeen holds.
        if (Bukkit.getPlayer(target.id) != null) return "now";

        if (target.lastSeen() <= 0L) return "-";

        // Elapsed milliseconds are turned into whole seconds and clamped at zero, so a lastSeen
        // ahead of the clock cannot give a negative duration. For example, 90,500 ms ago gives 90
        // seconds to Format.time.
        return Format.time(Math.max(0L, (System.currentTimeMillis() - target.lastSeen()) / 1000L)) + " ago";
    }

    /** The WebUI link for {@code target}, or {@code null} (no valid base url, hidden, or unnamed). */
    public static String pageUrl(XSConfig cfg, PlayerRecord target) {
        // Stripping makes a whitespace-only setting count as empty.
        String base = cfg.web().publicUrl().strip();

        // The pattern requires an http or https scheme and rejects whitespace, quotes and angle
        // brackets anywhere after it. Hidden or unnamed records get no link, so turning privacy on
        // also drops the link from the profile.
        if (base.isEmpty() || target.hidden() || target.name() == null
                || !base.matches("https?://[^\\s'\"<>]+")) return null;

        // A missing trailing slash is added, so a base with or without one gives the same
        // base/#/player/<uuid> form.
        return (base.endsWith("/") ? base : base + "/") + "#/player/" + target.id;
    }
}
