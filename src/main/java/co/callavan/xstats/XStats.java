/*
 * Handles each setup call from the core plugin base, which can come more than once. Every call
 * rebuilds the stat catalog from config.yml and the stats other plugins registered, applies fresh
 * engine settings, and declares modules, commands and permissions by key. The started flag makes
 * the first call alone create the engine, worker, reader and other services, and queue one worker
 * task that opens the database and change feed, loads the boards and may import history. Work
 * after data changes goes through afterSave, which remakes the web pages, updates the world boards
 * and lets the API clean up and fire its event. On stop, online players are read once more and a
 * final save gets up to 10 seconds.
 */
package co.callavan.xstats;

import co.callavan.xstats.board.WorldBoards;
import co.callavan.xstats.collect.Collector;
import co.callavan.xstats.collect.Reader;
import co.callavan.xstats.collect.Sessions;
import co.callavan.xstats.collect.Worker;
import co.callavan.xstats.command.AdminCommands;
import co.callavan.xstats.command.StatsCommand;
import co.callavan.xstats.command.TopCommand;
import co.callavan.xstats.config.XSConfig;
import co.callavan.xstats.core.Setup;
import co.callavan.xstats.core.XenaPlugin;
import co.callavan.xstats.core.config.ConfigSpec;
import co.callavan.xstats.core.db.ChangeFeed;
import co.callavan.xstats.core.db.DatabaseException;
import co.callavan.xstats.core.player.Profiles;
import co.callavan.xstats.core.text.Message;
import co.callavan.xstats.core.text.Placeholders;
import co.callavan.xstats.data.Calendar;
import co.callavan.xstats.data.Engine;
import co.callavan.xstats.hook.StatPlaceholders;
import co.callavan.xstats.importer.Import;
import co.callavan.xstats.profile.Sections;
import co.callavan.xstats.stat.Catalog;
import co.callavan.xstats.stat.Definitions;
import co.callavan.xstats.stat.StatDef;
import co.callavan.xstats.storage.Store;
import co.callavan.xstats.web.Pages;
import co.callavan.xstats.web.WebModule;

import java.nio.file.Path;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;

/**
 * xStats counts your players' stats and keeps them in a database. This class
 * reads the config, starts the stats engine and its storage, and sets up the
 * modules, commands and permissions.
 */
public class XStats extends XenaPlugin<XSConfig> {
    /** The staff permission. */
    public static final String STAFF = "xstats.staff";

    /** A notice to staff reads the same wherever it's from. */
    private static final Message STAFF_MESSAGE = Message.of("<prefix><text>");

    /**
     * Holds the current stat definitions; stats() replaces them in place, so readers such as Api
     * pick up changes through its snapshot.
     */
    private final Catalog catalog = new Catalog();
    /**
     * Stats other plugins registered through the API; a copy-on-write list, so Api.saved can loop
     * over it while unregister removes entries.
     */
    private final List<Definitions.Registered> registered = new CopyOnWriteArrayList<>();
    /**
     * Handed to each collector the setup builds.
     */
    private final AtomicBoolean saving = new AtomicBoolean();

    private Sections sections;
    /**
     * Set on the first setup call so start runs once, however many times setup is called.
     */
    private boolean started;
    private Worker worker;
    private Engine engine;
    private Reader reader;
    private Profiles profiles;
    private Pages pages;
    private WorldBoards boards;
    private Api api;
    /**
     * Set by its module factory each time a collector is built, and returned by collector().
     */
    private volatile Collector collector;
    /**
     * The latest web module built; setup checks whether it failed, and webPort asks it for its
     * port.
     */
    private volatile WebModule web;
    /**
     * The database error message written by the worker task in start when storage couldn't be
     * opened; null while there has been none.
     */
    private volatile String startupProblem;
    /**
     * The main world's folder, taken once in start; null when no world was loaded then, which
     * turns off the first-start import and runImport.
     */
    private Path world;
    /**
     * Starts empty, so the first enabled web config never matches a prefix and always gets a fresh
     * key.
     */
    private String webKey = "";
    /**
     * Counts web keys made, so each rebuild gets a key no earlier one used.
     */
    private int webAttempts;

    @Override
    protected ConfigSpec<XSConfig> configSpec() {
        return XSConfig.SPEC;
    }

    @Override
    protected int bStatsId() {
        return 0;
    }

    @Override
    protected void setup(Setup setup, XSConfig config) {
        // The catalog is rebuilt first so the engine, reader and modules below see this config's
        // stats.
        stats(config);
        Engine.Settings settings = settings(config);
        if (!started) {
            started = true;
            start(config, settings);
        }
        // On the first call the engine was just built with these same settings, so before and
        // settings share one calendar and changed below is false.
        Engine.Settings before = engine.settings();
        engine.settings(settings);
        reader.reset();
        // With banned players no longer excluded, the engine's banned set is emptied so nobody
        // stays filtered out.
        if (!config.leaderboards().excludeBanned()) {
            engine.bannedPlayers(Set.of());
        }
        boolean changed = !before.calendar().equals(settings.calendar());
        // Periods are reread only when the calendar changed and the engine reports ready; a
        // failure there is logged, and the boards are still recomputed and afterSave still runs.
        worker.execute(() -> {
            if (changed && engine.ready()) {
                try {
                    engine.rereadPeriods();
                } catch (SQLException sql) {
                    getLogger().warning("Couldn't read this week's and month's stats again"
                            + " for the new periods settings: " + sql.getMessage());
                }
            }
            engine.recomputeBoards();
            afterSave();
        });
        setup.module("sessions", () -> new Sessions(this, engine, reader));
        XSConfig.Collecting collecting = config.collecting();
        // The key carries the save interval and the excludeBanned flag, so changing either gives a
        // new key, as with the web key below; readsPerTick is read from config() through a
        // supplier instead, so it follows reloads without a new key.
        setup.module("collector:" + collecting.saveEveryMinutes()
                        + ":" + config.leaderboards().excludeBanned(),
                () -> {
                    Collector collector = new Collector(this, tasks(), worker, engine, reader,
                            Duration.ofMinutes(collecting.saveEveryMinutes()),
                            () -> config().collecting().readsPerTick(),
                            config.leaderboards().excludeBanned(), saving, this::afterSave);
                    this.collector = collector;
                    return collector;
                });
        // The placeholder module is declared only while PlaceholderAPI is enabled at setup time.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            setup.module("placeholders", PlaceholderModule::new);
        }
        // Both factories return the objects made once in start, so every setup call reuses them.
        setup.module("api", () -> api);
        setup.module("boards", () -> boards);
        if (config.web().enabled()) {
            // A changed web config, or a server that failed, gets a new module
            // key so the web module is built again.
            String prefix = "web:" + config.web().hashCode() + ":";
            WebModule current = web;
            // Example: a config hashing to 42 first gets web:42:1; a reload with the same config
            // keeps that key unless the module failed, which gives web:42:2, and a changed config
            // gives a new prefix.
            if (!webKey.startsWith(prefix) || (current != null && current.failed())) {
                webKey = prefix + ++webAttempts;
            }
            setup.module(webKey, () -> {
                WebModule module = new WebModule(this, config.web());
                web = module;
                return module;
            });
        }
        StatsCommand.register(setup, this, config);
        TopCommand.register(setup, this, config);
        AdminCommands.specs(this).forEach(setup::subcommand);
        // Everyone may go private, staff defaults to operators, and the reader's exclusion
        // permission is granted to nobody by default.
        setup.permission("xstats.private", PermissionDefault.TRUE);
        setup.permission(STAFF, PermissionDefault.OP);
        setup.permission(Reader.EXCLUDE, PermissionDefault.FALSE);
    }

    private void stats(XSConfig config) {
        // Merges config.yml's stats with the registered ones; each problem found is logged as a
        // config.yml warning instead of stopping setup.
        List<StatDef> stats = Definitions.build(config.stats(), registered, catalog,
                problem -> getLogger().warning("config.yml: " + problem));
        catalog.set(stats);
    }

    private Engine.Settings settings(XSConfig config) {
        // The server's zone is used when periods.timezone is blank or can't be parsed; surrounding
        // spaces are stripped before parsing.
        ZoneId zone = ZoneId.systemDefault();
        if (!config.periods().timezone().isBlank()) {
            try {
                zone = ZoneId.of(config.periods().timezone().strip());
            } catch (DateTimeException ex) {
                getLogger().warning("config.yml: periods.timezone \""
                        + config.periods().timezone() + "\" isn't a time zone,"
                        + " such as Europe/London. Using the server's own: " + zone + ".");
            }
        }
        XSConfig.Collecting collecting = config.collecting();
        // The save interval goes to the engine in milliseconds: 5 minutes gives 300000.
        return new Engine.Settings(new Calendar(zone, config.periods().weekStarts()),
                collecting.afkAware(), Duration.ofMinutes(collecting.saveEveryMinutes()).toMillis(),
                config.periods().keepDailyDays(), config.network().enabled());
    }

    private void start(XSConfig config, Engine.Settings settings) {
        worker = new Worker(getLogger());
        sections = new Sections(getLogger());
        engine = new Engine(catalog, settings, getLogger());
        reader = new Reader(catalog, getLogger());
        profiles = new Profiles(tasks());
        pages = new Pages(this);
        boards = new WorldBoards(this);
        api = new Api(this);
        // The leader and hidden hooks need api and pages to exist, so they are set after both are
        // made.
        engine.onNewLeader(api::newLeader);
        // A change in who is hidden remakes the website's pages; a failure there is logged, not
        // thrown back into the engine.
        engine.onHiddenChanged(() -> {
            try {
                pages.render();
            } catch (RuntimeException ex) {
                getLogger().log(Level.WARNING, "Couldn't make the website's pages", ex);
            }
        });
        // The main world's folder, taken once, for the first-start import.
        world = mainWorld();
        // A server-name outside 1 to 64 letters, digits, - and _ falls back to main, for example
        // lobby 1 with its space.
        String server = config.serverName().matches("[A-Za-z0-9_-]{1,64}")
                ? config.serverName() : "main";
        if (!server.equals(config.serverName())) {
            getLogger().warning("config.yml: server-name can only use letters, digits,"
                    + " - and _. Using \"main\".");
        }
        // Everything needing the database sits in this one worker task, in order: open store and
        // feed, start the feed, load the boards, run afterSave, then maybe import.
        worker.execute(() -> {
            Store store;
            ChangeFeed feed;
            try {
                store = Store.open(config.storage(), getDataFolder().toPath(), server);
                feed = ChangeFeed.open(store.database(), config.network(), getLogger());
                // Other servers' saves and player changes reach this one through the feed.
                feed.subscribe("saved", change -> engine.networkChanged());
                // Each player change from another server names a UUID in its payload, and that
                // player's hidden flag is refreshed in a further worker task.
                feed.subscribe("player", change -> worker.execute(
                        () -> engine.refreshHidden(UUID.fromString(change.payload()))));
                // A resync is handled like another server's save.
                feed.onResync(engine::networkChanged);
                engine.open(store, feed);
            } catch (DatabaseException | SQLException ex) {
                // On failure the message is kept for startupProblem and the task returns, so the
                // feed, boards and import are never started.
                startupProblem = ex.getMessage();
                getLogger().severe(ex.getMessage());
                getLogger().severe("xStats can't keep stats without its database."
                        + " Fix storage in config.yml and restart.");
                return;
            }
            feed.start(tasks());
            getLogger().info("Stats ready: " + engine.playerCount() + " players in "
                    + store.description() + ".");
            boards.load();
            afterSave();
            // The import runs only when enabled, a world folder was found, and the store's
            // imported flag isn't set.
            if (config.collecting().importOnFirstStart() && world != null) {
                try {
                    if (!store.flag("imported")) {
                        getLogger().info("First start: reading players' history from the world's stats files.");
                        runImport(message -> getLogger().info(message));
                    }
                } catch (SQLException sql) {
                    getLogger().warning("Couldn't check whether the history was imported: " + sql.getMessage());
                }
            }
        });
    }

    /** The main world's folder, if there is one yet. */
    private Path mainWorld() {
        try {
            // Null when no world is loaded yet or asking for its folder throws.
            return Bukkit.getWorlds().isEmpty() ? null
                    : Bukkit.getWorlds().getFirst().getWorldFolder().toPath();
        } catch (RuntimeException ex) {
            getLogger().fine("No world folder to import from: " + ex);
            return null;
        }
    }

    /** Remakes the website's pages and the boards after the data changes. */
    public void afterSave() {
        // A page failure is logged so the boards and the API's clean-up still run.
        try {
            pages.render();
        } catch (RuntimeException ex) {
            getLogger().log(Level.WARNING, "Couldn't make the website's pages", ex);
        }
        boards.update();
        api.saved();
    }

    /** Reads the world's statistics files into the tables. */
    public void runImport(Consumer<String> report) {
        // Needs both the world folder and an opened store; otherwise the caller is told and
        // nothing runs.
        if (world == null || engine.store() == null) {
            report.accept("There's no world to import from yet.");
            return;
        }
        Import.run(this, world, report);
    }

    @Override
    protected void shutdown() {
        // No worker means start never ran, so there is nothing to save.
        if (worker == null) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                // Each online player is read one last time and queued; a player that fails to read
                // is logged and skipped.
                engine.queue(reader.read(player, true, false));
            } catch (RuntimeException ex) {
                getLogger().fine("Couldn't read " + player.getName() + " while stopping: " + ex);
            }
        }
        try {
            // The final save and closing the feed run on the worker while shutdown waits up to 10
            // seconds; a failure or timeout is only logged before the boards are cleared and the
            // worker stopped.
            worker.execute(() -> {
                engine.save(System.currentTimeMillis());
                if (engine.feed() != null) {
                    engine.feed().close();
                }
            }).get(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            getLogger().warning("The last save didn't finish in 10 seconds: " + ex);
        }
        boards.clear();
        worker.stop(5);
    }

    public Component staffMessage(String text) {
        // The text is rendered on its own and placed into the text slot of STAFF_MESSAGE.
        return STAFF_MESSAGE.chat(Placeholders.component("text", Message.of(text).render()));
    }

    void register(Definitions.Registered stat) {
        // A stat with the same key replaces the old one, then the catalog is rebuilt from the
        // current config.
        registered.removeIf(other -> other.id().equals(stat.id()));
        registered.add(stat);
        stats(config());
    }

    void unregister(String plugin) {
        // The catalog is rebuilt only when at least one stat of that plugin was removed.
        if (registered.removeIf(stat -> stat.plugin().equals(plugin))) {
            stats(config());
        }
    }

    public Catalog catalog() {
        return catalog;
    }

    public Engine engine() {
        return engine;
    }

    public Worker worker() {
        return worker;
    }

    public Reader reader() {
        return reader;
    }

    public Profiles profiles() {
        return profiles;
    }

    public Pages pages() {
        return pages;
    }

    public Sections sections() {
        return sections;
    }

    public WorldBoards boards() {
        return boards;
    }

    public int webPort() {
        WebModule current = web;
        // 0 when no web module was built or the web is disabled in the current config.
        return current != null && config().web().enabled() ? current.port() : 0;
    }

    public Collector collector() {
        return collector;
    }

    public List<Definitions.Registered> registered() {
        return registered;
    }

    public String startupProblem() {
        return startupProblem;
    }

    /** Answers PlaceholderAPI while xStats is up. */
    private final class PlaceholderModule implements co.callavan.xstats.core.Module {
        /**
         * A new expansion is made on every enable, and the last one made is unregistered on
         * disable.
         */
        private StatPlaceholders expansion;

        @Override
        public void enable() {
            expansion = new StatPlaceholders(XStats.this);
            expansion.register();
        }

        @Override
        public void disable() {
            expansion.unregister();
        }
    }
}
