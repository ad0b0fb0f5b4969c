/*
 * Builds the staff half of the /xstats command tree as CommandSpec values, which specs hands back
 * to whoever registers them. The board and web groups are lists of child specs that Subcommands
 * turns into one completer and one executor each. Most handlers start with ready(), which throws
 * CommandFailure with the not-ready message before any work begins. Handlers that touch the
 * database pass that work to the worker or an async task and answer from there through reply,
 * which is why reply never assumes it is on the sender's thread.
 */
package co.callavan.xstats.command;

import co.callavan.xstats.XStats;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.core.command.CommandFailure;
import co.callavan.xstats.core.command.CommandSpec;
import co.callavan.xstats.core.command.Completer;
import co.callavan.xstats.core.command.Completions;
import co.callavan.xstats.core.command.Executor;
import co.callavan.xstats.core.command.Invocation;
import co.callavan.xstats.core.command.Subcommands;
import co.callavan.xstats.data.Engine;
import co.callavan.xstats.stat.Format;
import co.callavan.xstats.stat.StatDef;
import co.callavan.xstats.stat.Vanilla;
import co.callavan.xstats.storage.Store;
import co.callavan.xstats.web.Export;
import co.callavan.xstats.web.SelfTest;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * The staff commands: status, save, import, board and web.
 *
 * <p>Database work runs on the worker, and every reply goes back through the
 * sender's own scheduler.</p>
 */
public final class AdminCommands {

    /**
     * Source of the config, engine, collector, worker, tasks, catalog and boards used by every
     * handler; looked up on each call rather than copied.
     */
    private final XStats plugin;

    private AdminCommands(XStats plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call builds a fresh handler instance and spec list bound to the given plugin.
     */
    public static List<CommandSpec> specs(XStats plugin) {
        return new AdminCommands(plugin).all();
    }

    /**
     * The admin permission is read once here, so every spec built in this pass carries the value
     * it had at build time.
     */
    private List<CommandSpec> all() {
        var permission = plugin.adminPermission();

        // Tab completion goes by position after "add": 1 suggests stat ids, 2 the period words, 3
        // world names. x, y and z get nothing. For example "/xstats board add kills we" gives args
        // ["kills", "we"], length 2, and offers "weekly".
        var boardSpec = sub("add", "/xstats board add <stat> [daily|weekly|monthly|all] [<world> <x> <y> <z>]",
                this::boardAdd,
                (sender, args) -> switch (args.length) {
                    case 1 -> Completions.matching(args[0], plugin.catalog().snapshot().stats().stream()
                            .map(StatDef::id).toList());
                    case 2 -> Completions.matching(args[1], List.of("daily", "weekly", "monthly", "all"));
                    case 3 -> Completions.matching(args[2], Bukkit.getWorlds().stream()
                            .map(World::getName).toList());
                    default -> List.of();
                });

        var boards = List.of(boardSpec,
                sub("list", "/xstats board list", this::boardList, Completer.NONE),
                sub("remove", "/xstats board remove <id>", this::boardRemove, Completer.NONE));

        var web = List.of(
                sub("test", "/xstats web test", this::webTest, Completer.NONE),
                sub("export", "/xstats web export", this::webExport, Completer.NONE));

        return List.of(
                CommandSpec.named("status").permission(permission)
                        .usage("/xstats status").executes(this::status),
                CommandSpec.named("save").permission(permission)
                        .usage("/xstats save").executes(this::save),
                CommandSpec.named("import").permission(permission)
                        .usage("/xstats import").executes(this::importHistory),
                CommandSpec.named("board").permission(permission)
                        .usage("/xstats board " + Subcommands.names(boards))
                        .completes(Subcommands.completer(boards))
                        .executes(Subcommands.executor(boards)),
                CommandSpec.named("web").permission(permission)
                        .usage("/xstats web " + Subcommands.names(web))
                        .completes(Subcommands.completer(web))
                        .executes(Subcommands.executor(web)));
    }

    private CommandSpec sub(String name, String usage, Executor executor, Completer completion) {
        // Subcommands carry the admin permission themselves as well.
        return CommandSpec.named(name).permission(plugin.adminPermission())
                .usage(usage).completes(completion).executes(executor);
    }

    /**
     * Wraps the text with the plugin's staff message styling and sends it through the sender's
     * scheduler, so it can be called from the worker or an async thread.
     */
    private void reply(CommandSender sender, String message) {
        plugin.tasks().sender(sender, () -> sender.sendMessage(plugin.staffMessage(message)));
    }

    /** The live engine, or fails the command with the not-ready message. */
    private Engine ready() {
        var engine = plugin.engine();
        if (!engine.ready()) {
            throw new CommandFailure(plugin.config().messages().notReady());
        }
        return engine;
    }

    /**
     * Checks readiness itself instead of calling ready(), so it can tell "still loading" apart
     * from a startup problem and show that problem's text.
     */
    private void status(Invocation ctx) {
        var sender = ctx.sender();
        var engine = plugin.engine();
        if (!engine.ready()) {
            var problem = plugin.startupProblem();
            reply(sender, problem == null
                    ? "Stats are still loading."
                    : "<error>The database couldn't be opened: " + escape(problem));
            return;
        }

        // The row counts come from the database, so the report is built on the worker.
        var config = plugin.config();
        // The last-save record and the vanilla check are taken on the command's thread before the
        // hand-off; only the row count runs on the worker.
        var saved = engine.lastSave();
        var mismatches = Vanilla.verify();
        var vanilla = mismatches.isEmpty()
                ? "all " + Vanilla.untyped() + " match this server"
                : "<error>" + mismatches.size() + " don't match: " + escape(String.join(", ", mismatches));

        plugin.worker().execute(() -> {
            String rows;
            try {
                // Index 0 is all-time, 1 daily and 2 monthly. A failed count becomes text in the
                // report instead of stopping it.
                var counts = engine.store().rowCounts();
                rows = counts[0] + " all-time, " + counts[1] + " daily, " + counts[2] + " monthly";
            } catch (SQLException e) {
                rows = "couldn't count: " + e.getMessage();
            }

            // An at() of 0 means no save has happened yet. Otherwise the elapsed milliseconds are
            // turned into seconds, for example 90,000 ms gives 90 for Format.time.
            var age = saved.at() == 0 ? "not yet"
                    : Format.time((System.currentTimeMillis() - saved.at()) / 1000)
                            + " ago, " + saved.players() + " players, " + saved.millis() + " ms";

            var httpPort = plugin.webPort();
            // Three states: disabled in config; enabled but port 0, meaning the server didn't
            // start; or running on the bound address.
            var web = !config.web().enabled() ? "off"
                    : httpPort == 0 ? "<error>not running</error> (the console says why)"
                    : "on " + config.web().bind() + ":" + httpPort;

            // Text from outside the plugin, such as the server name, storage description and save
            // problem, goes through escape so MiniMessage doesn't read tags in it.
            reply(sender, "<highlight>xStats</highlight> on " + escape(engine.store().serverName())
                    + "\n<highlight>Storage</highlight>: " + escape(engine.store().description())
                            + (engine.feed().on() ? ", network mode on" : "")
                    + "\n<highlight>Players</highlight>: " + engine.playerCount()
                            + " known, " + Bukkit.getOnlinePlayers().size() + " online"
                    + "\n<highlight>Stats</highlight>: " + plugin.catalog().snapshot().stats().size()
                            + " kept; Minecraft's own: " + vanilla
                    + "\n<highlight>Last save</highlight>: " + age
                    + "\n<highlight>Waiting</highlight>: " + engine.waiting() + " changes"
                            + (engine.dropped() > 0
                                    ? ", <error>" + engine.dropped() + " dropped</error> while too many waited" : "")
                    + "\n<highlight>Rows</highlight>: " + rows
                    + "\n<highlight>Website</highlight>: " + web
                    + "\n<highlight>Problem</highlight>: "
                            + (saved.problem() == null ? "none" : "<error>" + escape(saved.problem())));
        });
    }

    /**
     * Escapes MiniMessage tags so database messages and user input show literally instead of being
     * parsed as formatting.
     */
    private static String escape(String text) {
        return MiniMessage.miniMessage().escapeTags(text);
    }

    /**
     * ready() is checked first, then the collector, which may be null; either failure gives the
     * not-ready message.
     */
    private void save(Invocation ctx) {
        ready();
        var collector = plugin.collector();
        if (collector == null) {
            throw new CommandFailure(plugin.config().messages().notReady());
        }

        var sender = ctx.sender();
        // begin reports whether a pass started; the reply comes once that pass has saved.
        if (!collector.begin(() -> {
            // Read inside the callback, so it reports this pass's outcome.
            var result = plugin.engine().lastSave();
            reply(sender, result.problem() == null
                    ? "<success>Saved</success> " + result.players() + " players in "
                            + result.millis() + " ms."
                    : "<error>The save didn't reach the database: " + escape(result.problem()));
        })) {
            reply(sender, "A save is already running.");
        }
    }

    private void importHistory(Invocation ctx) {
        ready();
        var sender = ctx.sender();
        reply(sender, "Reading the world's stats files...");
        // Each progress line from the import is escaped and relayed to the same sender.
        plugin.runImport(line -> reply(sender, escape(line)));
    }

    /**
     * Accepts one, two or six-or-more arguments: stat, optional period, optional world and x y z.
     * Three to five arguments are rejected as a usage error.
     */
    private void boardAdd(Invocation ctx) {
        ready();
        if (ctx.size() < 1) {
            throw ctx.usage();
        }

        // Lower-cased with Locale.ROOT, so "Kills" finds the id "kills" whatever the server's
        // default locale is.
        var stat = plugin.catalog().snapshot().get(ctx.arg(0).toLowerCase(Locale.ROOT));
        if (stat.isEmpty()) {
            reply(ctx.sender(), "<error>There's no stat called " + escape(ctx.arg(0)) + ".");
            return;
        }

        // Period defaults to ALL; a second argument that Period.parse can't read fails with the
        // usage line.
        var period = ctx.size() >= 2
                ? Period.parse(ctx.arg(1)).orElseThrow(ctx::usage)
                : Period.ALL;
        // A stat without period counting can only get an all-time board.
        if (period != Period.ALL && !stat.get().periods()) {
            reply(ctx.sender(), "<error>" + escape(stat.get().name()) + " is only counted all time.");
            return;
        }

        // Without coordinates, the board goes above the block the player stands in.
        Location spot;
        // Above six arguments this branch still runs and reads only arguments 2 to 5.
        if (ctx.size() >= 6) {
            var world = Bukkit.getWorld(ctx.arg(2));
            if (world == null) {
                reply(ctx.sender(), "<error>There's no world called " + escape(ctx.arg(2)) + ".");
                return;
            }
            // x and z are bounded to plus or minus 30,000,000 and y to -2048 through 4096 by the
            // bounds passed to ctx.decimal.
            spot = new Location(world, ctx.decimal(3, -30_000_000, 30_000_000),
                    ctx.decimal(4, -2048, 4096), ctx.decimal(5, -30_000_000, 30_000_000));
        } else {
            if (ctx.size() > 2) {
                throw ctx.usage();
            }
            // This branch relies on ctx.player(), since the spot comes from the sender's own
            // position.
            var player = ctx.player();
            // Centres the board on the block and lifts it. A player at 10.7, 64.0, -3.2 stands in
            // block 10, 64, -4, giving 10.5, 66.5, -3.5.
            spot = player.getLocation().getBlock().getLocation().add(0.5, 2.5, 0.5);
        }

        // Built with id 0; the id shown to the sender is the one boards().add returns.
        var row = new Store.BoardRow(0,
                spot.getWorld().getName(), spot.getX(), spot.getY(), spot.getZ(), 0f,
                stat.get().id(), period.id());
        // The sender and stat name are taken before the hand-off, so the worker task doesn't touch
        // the invocation.
        var sender = ctx.sender();
        var statName = stat.get().name();
        plugin.worker().execute(() -> {
            try {
                // The insert runs on the worker; a SQLException becomes an error reply instead of
                // escaping the task.
                var id = plugin.boards().add(row);
                reply(sender, "<success>Placed board " + id + "</success>: " + escape(statName)
                        + ", " + period.id() + ". Remove it with <highlight>/xstats board remove "
                        + id + "</highlight>.");
            } catch (SQLException e) {
                reply(sender, "<error>Couldn't save the board: " + escape(e.getMessage()));
            }
        });
    }

    private void boardList(Invocation ctx) {
        ready();
        var rows = plugin.boards().rows();
        if (rows.isEmpty()) {
            reply(ctx.sender(), "No boards yet. Place one with <highlight>/xstats board add <stat></highlight>.");
            return;
        }

        var reply = new StringBuilder("<highlight>Boards</highlight> (" + rows.size() + "):");
        for (Store.BoardRow row : rows) {
            // Coordinates are floored to block numbers for display, so -3.5 shows as -4.
            reply.append("\n  <highlight>").append(row.id()).append("</highlight> ")
                    .append(escape(row.stat())).append(", ").append(row.period())
                    .append(" at ").append(escape(row.world())).append(' ')
                    .append((int) Math.floor(row.x())).append(' ').append((int) Math.floor(row.y()))
                    .append(' ').append((int) Math.floor(row.z()));
        }
        reply(ctx.sender(), reply.toString());
    }

    private void boardRemove(Invocation ctx) {
        ready();
        // Board ids are read as whole numbers from 1 up to Integer.MAX_VALUE.
        var id = ctx.integer(0, 1, Integer.MAX_VALUE);
        var sender = ctx.sender();
        plugin.worker().execute(() -> {
            try {
                var removed = plugin.boards().remove(id);
                // A false from remove means no board had that id, which gets its own reply
                // pointing at the list command.
                reply(sender, removed
                        ? "<success>Removed board " + id + "."
                        : "<error>There's no board " + id + ". <highlight>/xstats board list</highlight> shows them.");
            } catch (SQLException e) {
                reply(sender, "<error>Couldn't remove the board: " + escape(e.getMessage()));
            }
        });
    }

    private void webTest(Invocation ctx) {
        ready();
        var sender = ctx.sender();
        // Runs on an async task rather than the worker, and all failures are joined with "; " into
        // one reply.
        plugin.tasks().async(() -> {
            var failures = SelfTest.run(plugin);
            if (failures.isEmpty()) {
                reply(sender, "<success>Web test passed</success>: " + SelfTest.count()
                        + " checks against a test server on this machine.");
            } else {
                reply(sender, "<error>Web test failed</error>: " + escape(String.join("; ", failures)));
            }
        });
    }

    /** Exports the website into the plugin's folder, off the command's thread. */
    private void webExport(Invocation ctx) {
        var sender = ctx.sender();
        plugin.tasks().async(() -> {
            try {
                // The reply names the data folder plus the written file's name. The config.json
                // hint depends on whether Export.api finds an API address.
                var written = Export.run(plugin);
                // An export whose config.json names no API gets a hint about how it finds the API.
                reply(sender, "<success>Exported the website</success> to "
                        + escape(plugin.getDataFolder().getName() + "/" + written.getFileName())
                        + (Export.api(plugin).isEmpty()
                                ? ". Set web.public-url, or edit its config.json, so it finds the API."
                                : ". Its config.json points at " + escape(plugin.config().web().publicUrl()) + "."));
            } catch (IOException e) {
                reply(sender, "<error>Couldn't export the website: " + escape(e.getMessage()));
            }
        });
    }
}
