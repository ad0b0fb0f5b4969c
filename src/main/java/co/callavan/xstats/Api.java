/*
 * Serves the public stats API to other plugins through the Bukkit services manager. It reads stat
 * definitions from the plugin's current catalog snapshot, and player values, ranks and boards from
 * its engine. Unknown stats and players give 0, false, empty lists or empty optionals rather than
 * exceptions. Plugins can add their own stats and profile sections under keys prefixed with their
 * plugin name, and writes to those stats are queued on the engine as events. The plugin calls
 * saved after each save and newLeader when a board's leader changes, and each fires a Bukkit event
 * only when it has listeners.
 */
package co.callavan.xstats;

import co.callavan.xstats.api.CustomStat;
import co.callavan.xstats.api.LeaderboardEntry;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.api.ProfileSectionProvider;
import co.callavan.xstats.api.StatInfo;
import co.callavan.xstats.api.StatUnit;
import co.callavan.xstats.api.StatsProfile;
import co.callavan.xstats.api.XStatsApi;
import co.callavan.xstats.api.event.LeaderboardChangeEvent;
import co.callavan.xstats.api.event.StatsSavedEvent;
import co.callavan.xstats.data.Board;
import co.callavan.xstats.data.Engine;
import co.callavan.xstats.data.Event;
import co.callavan.xstats.data.PlayerRecord;
import co.callavan.xstats.profile.Sections;
import co.callavan.xstats.stat.Definitions;
import co.callavan.xstats.stat.StatDef;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

import static java.util.Objects.requireNonNull;
import static java.util.concurrent.CompletableFuture.completedFuture;

/**
 * The public API as the Bukkit services manager sees it, and the signals a
 * save sends about itself.
 */
final class Api implements XStatsApi, co.callavan.xstats.core.Module {
    /**
     * The owning plugin, through which every call reaches the live catalog, engine, config and
     * sections.
     */
    private final XStats plugin;

    Api(XStats plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // Published under XStatsApi at normal priority, so other plugins find this object by
        // asking the services manager for that interface.
        Bukkit.getServicesManager().register(XStatsApi.class, this, plugin, ServicePriority.Normal);
    }

    @Override
    public void disable() {
        Bukkit.getServicesManager().unregister(XStatsApi.class, this);
    }

    /**
     * Fetched from the plugin at every call, so this object never holds its own engine reference.
     */
    private Engine engine() {
        return plugin.engine();
    }

    /**
     * Looks the id up in the catalog's current snapshot; an unknown id gives null, and a null id
     * throws a NullPointerException naming stat.
     */
    private StatDef stat(String id) {
        return plugin.catalog().snapshot().byId().get(requireNonNull(id, "stat"));
    }

    @Override
    public List<StatInfo> getStats() {
        // Each call reads a fresh snapshot, so stats registered or dropped since the last call
        // show up; Stream.toList gives a list callers can't change.
        return plugin.catalog().snapshot().stats().stream().map(StatDef::info).toList();
    }

    @Override
    public Optional<StatInfo> getStatInfo(String id) {
        return Optional.ofNullable(stat(id)).map(StatDef::info);
    }

    @Override
    public long getStat(UUID player, String id, Period period) {
        StatDef stat = stat(id);
        PlayerRecord record = engine().player(requireNonNull(player, "player"));
        // An unknown stat or player gives 0, and so does any period other than ALL for a stat
        // whose periods() is false.
        if (stat == null || record == null || period != Period.ALL && !stat.periods()) {
            return 0L;
        }
        return engine().value(record, stat, requireNonNull(period, "period"));
    }

    @Override
    public int getRank(UUID player, String id, Period period) {
        StatDef stat = stat(id);
        PlayerRecord record = engine().player(requireNonNull(player, "player"));
        // Unknown stats or players rank 0; otherwise the engine's rank is returned.
        return stat == null || record == null ? 0
                : engine().rank(record, stat, requireNonNull(period, "period"));
    }

    @Override
    public List<LeaderboardEntry> getTop(String id, Period period, int amount) {
        Board board = engine().leaderboards().get(requireNonNull(id, "stat"),
                requireNonNull(period, "period"));
        // The amount is capped at the configured leaderboard size: asking for 50 with a size of 10
        // calls top(10, false), and 0 or less gives an empty list without touching the board.
        return board == null || amount <= 0 ? List.of()
                : board.top(Math.min(amount, plugin.config().leaderboards().size()), false);
    }

    @Override
    public CompletableFuture<Optional<StatsProfile>> getProfile(UUID player) {
        // The profile is built on the calling thread and handed back as an already completed
        // future; an unknown player gives an empty Optional.
        return completedFuture(Optional.ofNullable(engine().player(requireNonNull(player, "player")))
                .map(this::profile));
    }

    /**
     * Builds one value map per period by asking the engine for every stat in the current snapshot,
     * so the work grows with periods times stats.
     */
    StatsProfile profile(PlayerRecord record) {
        Map<Period, Map<String, Long>> totals = new EnumMap<>(Period.class);
        for (Period period : Period.values()) {
            Map<String, Long> values = new HashMap<>();
            for (StatDef stat : plugin.catalog().snapshot().stats()) {
                // Stats without periods appear only under ALL, matching the 0 that getStat returns
                // for them.
                if (period != Period.ALL && !stat.periods()) {
                    continue;
                }
                long value = engine().value(record, stat, period);
                // Zero values are left out, so a stat missing from a period's map reads as 0.
                if (value != 0) {
                    values.put(stat.id(), value);
                }
            }
            totals.put(period, Map.copyOf(values));
        }
        // A record with no name gets an empty string, and both map levels are immutable copies.
        return new StatsProfile(record.id, record.name() == null ? "" : record.name(),
                record.firstJoin(), record.lastSeen(), record.hidden(), Map.copyOf(totals));
    }

    @Override
    public boolean isPrivate(UUID player) {
        PlayerRecord record = engine().player(requireNonNull(player, "player"));
        // An unknown player is never private.
        return record != null && record.hidden();
    }

    /**
     * Lowercases the plugin name, turns each character outside a-z, 0-9 and _ into _, then appends
     * _ and the id: a plugin named My-Stats with id kills gives my_stats_kills.
     */
    static String key(Plugin plugin, String id) {
        return plugin.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_") + "_" + id;
    }

    @Override
    public CustomStat registerStat(Plugin owner, String id, String name, StatUnit unit) {
        // Same as the five-argument form with latest set to false.
        return registerStat(owner, id, name, unit, false);
    }

    @Override
    public CustomStat registerStat(Plugin owner, String id, String name, StatUnit unit,
                                   boolean latest) {
        requireNonNull(owner, "plugin");
        requireNonNull(name, "displayName");
        requireNonNull(unit, "unit");
        // The id must fully match Definitions.ID before it is turned into a key.
        if (id == null || !Definitions.ID.matcher(id).matches()) {
            throw new IllegalArgumentException("A stat id is 1 to 32 lowercase letters,"
                    + " digits and _: " + id);
        }
        String key = key(owner, id);
        // The prefixed key is refused past 64 characters or when config.yml already defines a stat
        // under that key, so a plugin can't take over a configured stat.
        if (key.length() > 64 || plugin.config().stats().containsKey(key)) {
            throw new IllegalArgumentException("xStats' config already has a stat called "
                    + key + ", or the id is too long.");
        }
        // Definitions.clash describes any other conflict, or returns null when the key is free.
        String problem = Definitions.clash(key);
        if (problem != null) {
            throw new IllegalArgumentException(key + ": " + problem);
        }
        // The plugin drops any earlier registration with the same key and rebuilds the catalog, so
        // registering one id twice keeps only the latest name, unit and latest flag.
        plugin.register(new Definitions.Registered(key, name, unit, owner.getName(), latest));
        // The handle carries only the key; its writes go through the engine's queue.
        return new Custom(key);
    }

    @Override
    public void registerProfileSection(Plugin owner, String id, String title,
                                       ProfileSectionProvider provider) {
        requireNonNull(owner, "plugin");
        // The section is stored under the same prefixed key that unregisterProfileSection
        // rebuilds, so removal must use the same owner and id.
        plugin.sections().add(new Sections.Section(owner, key(owner, requireNonNull(id, "id")),
                requireNonNull(title, "title"), requireNonNull(provider, "provider")));
    }

    @Override
    public void unregisterProfileSection(Plugin owner, String id) {
        plugin.sections().remove(key(requireNonNull(owner, "plugin"), requireNonNull(id, "id")));
    }

    /** A custom stat counting through a plugin's API. */
    private final class Custom implements CustomStat {
        /**
         * The prefixed key, as made by key().
         */
        private final String id;

        Custom(String id) {
            this.id = id;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public void increment(UUID player, long amount) {
            // Zero and negative amounts throw before anything is queued.
            if (amount <= 0) {
                throw new IllegalArgumentException("An increment is above 0: " + amount);
            }
            // Queued on the engine as an Increment event for this stat's key.
            engine().queue(new Event.Increment(requireNonNull(player, "player"), id, amount));
        }

        @Override
        public void set(UUID player, long value) {
            // Unlike increment, 0 is allowed here; only negative values throw.
            if (value < 0) {
                throw new IllegalArgumentException("A stat's value is 0 or more: " + value);
            }
            engine().queue(new Event.Set(requireNonNull(player, "player"), id, value));
        }
    }

    /** Cleans up after a save: removed plugins' sections and stats, then tells listeners. */
    void saved() {
        // Profile sections of disabled plugins go first.
        plugin.sections().removeDisabled();
        // registered() is the plugin's CopyOnWriteArrayList, so unregistering inside this loop
        // doesn't disturb it: the loop walks the list as it was when it began.
        for (Definitions.Registered registered : plugin.registered()) {
            Plugin owner = Bukkit.getPluginManager().getPlugin(registered.plugin());
            // A stat goes when its plugin is missing or disabled; unregister removes every stat of
            // that plugin name and rebuilds the catalog if any was removed.
            if (owner == null || !owner.isEnabled()) {
                plugin.unregister(registered.plugin());
            }
        }
        // The event, and the read of the last save it needs, are skipped when nobody listens for
        // it.
        if (StatsSavedEvent.getHandlerList().getRegisteredListeners().length > 0) {
            Engine.LastSave save = engine().lastSave();
            Bukkit.getPluginManager().callEvent(new StatsSavedEvent(save.players(), save.millis()));
        }
    }

    /** Called when a board's leader changes. */
    void newLeader(Board board, PlayerRecord previous) {
        // Nothing is built when no listener is registered.
        if (LeaderboardChangeEvent.getHandlerList().getRegisteredListeners().length == 0) {
            return;
        }
        PlayerRecord leader = board.leader();
        // A null previous is passed on as null. The value sent is the board's first entry, read
        // alongside its leader.
        Bukkit.getPluginManager().callEvent(new LeaderboardChangeEvent(board.stat().id(),
                board.period(), previous == null ? null : previous.id, leader.id, leader.name(),
                board.values()[0]));
    }
}
