package co.callavan.xstats.data;

import co.callavan.xstats.api.Period;
import co.callavan.xstats.core.db.ChangeFeed;
import co.callavan.xstats.stat.Catalog;
import co.callavan.xstats.stat.StatDef;
import co.callavan.xstats.storage.Store;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The live stats: players, their totals and periods, saving and the leaderboards.
 */
public final class Engine {

    private final Catalog catalog;
    private final Logger logger;

    /** What the plugin decides from the clock and config. */
    public record Settings(Calendar calendar, boolean afkAware, long saveEveryMillis,
                           int keepDailyDays, boolean network) {}

    /**
     * A null problem means the last save and read went through.
     */
    public record LastSave(long at, int players, long millis, String problem) {}

    private final Map<UUID, PlayerRecord> players = new ConcurrentHashMap<>();
    private final Map<String, PlayerRecord> byName = new ConcurrentHashMap<>();
    private final Inbox events;
    private final Leaderboards leaderboards = new Leaderboards();
    /** What moved since the last leaderboard pass. */
    private final BitSet changedSinceBoards = new BitSet();

    private volatile Settings settings;
    private volatile Store store;
    private volatile ChangeFeed feed = ChangeFeed.off();
    /** Off until the boards and the commands are safe to read. */
    private volatile boolean ready;
    /** Set when the network's stats changed; the next save reloads them. */
    private volatile boolean networkDirty;
    private volatile Set<UUID> banned = Set.of();
    /** Every name, sorted, with its player at the same index: find one by its start, straight away. */
    private record Sorted(String[] names, PlayerRecord[] players) {}
    private volatile Sorted sorted = new Sorted(new String[0], new PlayerRecord[0]);
    private volatile LastSave lastSave = new LastSave(0, 0, 0, null);

    /** Bumps when someone becomes private or public; boards remember it. */
    private volatile int hiddenVersion;
    /** Marks a raw reading to be replaced: the next reading becomes the new all-time value. */
    static final long REBASE = -2;
    /** Each source's known fingerprint; a changed one rebases every loaded player. */
    private Map<String, String> knownSources;
    /** Told when somebody's privacy changes, to put them on or off the board. */
    private Runnable onHiddenChanged = () -> {};
    /** Whether the name list needs rebuilding; a rebuild sorts everyone, so it only happens when something renamed. */
    private boolean namesChanged = true;
    /** The stats whose values have been read from the database; a stat added later needs a reload. */
    private Set<String> loadedStats = Set.of();

    /** True while saves are failing, so the problem is said once rather than every minute. */
    private boolean failing;

    /** The last day days were added into months. */
    private int lastFold = -1;

    /** Told when somebody takes first place, so the plugin can announce it. */
    private java.util.function.BiConsumer<Board, PlayerRecord> onNewLeader = (b, p) -> {};

    public Engine(Catalog catalog, Settings settings, Logger logger) {
        this.catalog = catalog;
        this.settings = settings;
        this.logger = logger;
        this.events = new Inbox(logger);
    }

    public boolean ready() { return ready; }
    public Settings settings() { return settings; }
    public void settings(Settings settings) { this.settings = settings; }
    public Catalog catalog() { return catalog; }
    public Leaderboards leaderboards() { return leaderboards; }
    public Store store() { return store; }
    public ChangeFeed feed() { return feed; }
    public LastSave lastSave() { return lastSave; }
    public int today() { return settings.calendar().today(System.currentTimeMillis()); }

    // ----- reading -----

    public PlayerRecord player(UUID id) { return players.get(id); }

    public PlayerRecord byName(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<PlayerRecord> players() { return players.values(); }
    public int playerCount() { return players.size(); }

    /** {@link #byName} by its start, rather than by the whole name; players the predicate matches are skipped. */
    public List<PlayerRecord> search(String start, int limit, Predicate<PlayerRecord> skip) {
        // Arrays.binarySearch gives -(insertion point) - 1 when the key is missing. Turning that
        // back gives the first name not below the start, and every name beginning with it follows
        // in a row. For example, "a" in [ab, abc, b] begins at 0.
        String key = start.toLowerCase(Locale.ROOT);
        // The pair is read once, so the loop works on one fixed pair even if a later pass swaps
        // in a new one.
        Sorted pair = sorted;
        String[] names = pair.names();
        PlayerRecord[] all = pair.players();
        int i = Arrays.binarySearch(names, key);
        if (i < 0) i = -i - 1;
        List<PlayerRecord> found = new ArrayList<>();
        for (int j = i; j < names.length && found.size() < limit
                && names[j].startsWith(key); j++) {
            if (!skip.test(all[j])) found.add(all[j]);
        }
        return found;
    }

    public boolean banned(UUID id) { return banned.contains(id); }

    /** Bumps when someone becomes private or public; a board remembers it and recounts. */
    public int hiddenVersion() { return hiddenVersion; }

    public long value(PlayerRecord player, StatDef stat, Period period) {
        Settings s = settings;
        return player.value(stat.index(), period, s.calendar(),
                s.calendar().today(System.currentTimeMillis()));
    }

    /** Where somebody is, or 0 when it doesn't show. */
    public int rank(PlayerRecord player, StatDef stat, Period period) {
        Board board = leaderboards.get(stat.id(), period);
        // Banned and excluded players never get a rank, even if a board lists their value.
        if (board == null || player.excluded() || banned.contains(player.id)) return 0;
        return board.rankOf(value(player, stat, period));
    }

    /** Where somebody is among the players who show, or 0 when it doesn't show. */
    public int visibleRank(PlayerRecord player, StatDef stat, Period period) {
        Board board = leaderboards.get(stat.id(), period);
        if (board == null || player.excluded() || banned.contains(player.id)) return 0;
        return board.visibleRankOf(value(player, stat, period), hiddenVersion);
    }

    // ----- privacy -----

    /** Somebody saying /stats private, straight away. */
    public void hide(PlayerRecord player, boolean hidden) {
        // The version bumps and the handler runs only on a real change, while the store write
        // below runs either way.
        if (player.hidden != hidden) {
            player.hidden = hidden;
            hiddenVersion++;
            onHiddenChanged.run();
        }
        // Without a database row or a store, the change waits for the next save, which writes
        // hidePending with the row.
        if (player.dbId == 0 || store == null) {
            player.rowChanged = true;             // no row yet; the next save writes it
            player.hidePending = true;
            return;
        }
        try {
            store.hide(player.dbId, player.id, hidden, feed);
            player.hidePending = false;
        } catch (SQLException e) {
            player.rowChanged = true;             // the next save writes it
            player.hidePending = true;
            logger.warning("Couldn't save /stats private for " + player.name
                    + " now; it's saved with the next save: " + e.getMessage());
        }
    }

    /** Re-reads one player's privacy from the database. */
    public void refreshHidden(UUID player) {
        PlayerRecord record = players.get(player);
        if (record == null || store == null) return;
        try {
            Boolean now = store.hidden(player);
            // Null leaves the player as they are. Only a changed value bumps the version.
            if (now != null && now != record.hidden) {
                record.hidden = now;
                hiddenVersion++;
                onHiddenChanged.run();
            }
        } catch (SQLException e) {
            logger.fine("Couldn't read whether " + player + " is hidden: " + e.getMessage());
            // A failed read is retried by the reload at the next save.
            networkDirty = true;             // worth trying again at the next save
        }
    }

    /** Re-reads everything from the database, the periods included. */
    public void rereadPeriods() throws SQLException {
        reload();
    }

    /**
     * Raises loaded players' gauges to what an import wrote into the database, so
     * they aren't added again at their next save.
     */
    public void raiseImported(List<Store.Imported> imported) {
        Catalog.Snapshot layout = catalog.snapshot();
        for (Store.Imported r : imported) {
            PlayerRecord player = players.get(r.uuid());
            if (player == null || !player.localLoaded) continue;
            for (Map.Entry<String, Long> v : r.values().entrySet()) {
                StatDef stat = layout.byId().get(v.getKey());
                // Counters are skipped. Only gauges are raised, and only upward, both locally and
                // in the merged value.
                if (stat == null || Boolean.TRUE.equals(r.counters().get(v.getKey()))
                        || stat.index() >= player.local.length) continue;
                int slot = stat.index();
                long added = v.getValue() - player.local[slot];
                if (added <= 0) continue;
                player.local[slot] += added;
                player.values[slot] += added;
                player.changed.set(slot);
                changedSinceBoards.set(slot);
            }
        }
    }

    /**
     * Re-reads the database after an import; each player's stored values are read
     * again at its next event.
     */
    public void afterImport() throws SQLException {
        // The flags are cleared first, so stored local values are read again after the reload.
        for (PlayerRecord player : players.values()) player.localLoaded = false;
        reload();
    }

    // ----- events -----

    /** Queues an event for the next save. */
    public void queue(Event event) { events.add(event); }

    public int waiting() { return events.size(); }
    public long dropped() { return events.dropped(); }

    public void bannedPlayers(Set<UUID> banned) { this.banned = Set.copyOf(banned); }

    /** Marks the network's stats as changed; the next save reloads them. */
    public void networkChanged() { networkDirty = true; }

    /** For the announcement that somebody has taken first place. */
    public void onNewLeader(java.util.function.BiConsumer<Board, PlayerRecord> handler) {
        onNewLeader = handler;
    }

    /** Told when somebody's privacy changes, so they can be put on or off the board. */
    public void onHiddenChanged(Runnable handler) { onHiddenChanged = handler; }

    // ----- starting -----

    /** Reads what's stored so players' first counted readings have a base. */
    public void open(Store store, ChangeFeed feed) throws SQLException {
        this.store = store;
        this.feed = feed;
        reload();
        this.ready = true;
    }

    void reload() throws SQLException {
        Settings s = settings;
        int today = s.calendar().today(System.currentTimeMillis());
        Store.Loaded loaded = store.load(s.network(), s.calendar().earliestNeeded(today));
        Catalog.Snapshot layout = catalog.snapshot();
        int width = layout.width();
        loadedStats = Set.copyOf(layout.byId().keySet());

        Map<Integer, PlayerRecord> byId = new HashMap<>();
        boolean privacyMoved = false;
        for (var p : loaded.players()) {
            PlayerRecord r = players.computeIfAbsent(p.uuid(), id -> new PlayerRecord(id, p.name()));
            r.dbId = p.dbId();
            // An online player's name is newer than the stored one.
            if (r.name == null || !r.online) rename(r, p.name());
            if (r.hidden != p.hidden()) { r.hidden = p.hidden(); privacyMoved = true; }
            r.excluded = p.excluded();
            // A stored 0 is raised to 1, so merging never brings firstJoin back to 0, which means
            // unset here.
            r.firstJoin = r.firstJoin == 0L ? p.firstJoin()
                    : Math.min(r.firstJoin, Math.max(1L, p.firstJoin()));
            r.lastSeen = Math.max(r.lastSeen, p.lastSeen());
            byId.put(p.dbId(), r);
        }

        // Everyone's saved totals, folded into each player's merged view.
        Map<PlayerRecord, long[]> savedTotals = new HashMap<>();
        for (var t : loaded.totals()) {
            PlayerRecord r = byId.get(t.player());
            StatDef stat = layout.byId().get(t.stat());
            // Rows for an unknown player or a stat no longer in the catalog are skipped.
            if (r == null || stat == null) continue;
            long[] merged = savedTotals.computeIfAbsent(r, x -> new long[width]);
            // A counter takes its saved value, a gauge its latest reading.
            merged[stat.index()] = stat.counter() ? t.value() : t.latest();
        }

        // A counter's merged value is the saved total plus this node's pending
        // progress; a gauge keeps the saved reading unless it changed here since.
        for (Map.Entry<PlayerRecord, long[]> e : savedTotals.entrySet()) {
            PlayerRecord r = e.getKey();
            long[] merged = e.getValue();
            for (StatDef stat : layout.stats()) {
                int i = stat.index();
                if (stat.counter()) {
                    // pendingDaily holds this node's counter progress not yet written, so it is
                    // added to the saved total.
                    merged[i] += i < r.pendingDaily.length ? r.pendingDaily[i] : 0;
                } else if (r.localLoaded && i < r.local.length && r.changed.get(i)) {
                    // An unsaved gauge change is newer than the database row.
                    merged[i] = r.local[i];
                }
            }
            // Players without any saved totals keep their current values array.
            r.values = merged;
        }

        // The saved days, summed into today, this week and this month.
        Calendar calendar = s.calendar();
        Map<PlayerRecord, long[][]> savedPeriods = new HashMap<>();
        int week = calendar.week(today), month = Calendar.month(today);
        for (var d : loaded.days()) {
            PlayerRecord r = byId.get(d.player());
            StatDef stat = layout.byId().get(d.stat());
            if (r == null || stat == null) continue;
            long[][] three = savedPeriods.computeIfAbsent(r, x -> new long[][] {
                    new long[width], new long[width], new long[width]});
            int i = stat.index();
            // A day row can count in the week and month as well as today; each period is matched
            // on its own.
            if (d.day() == today) three[0][i] += d.value();
            if (calendar.week(d.day()) == week) three[1][i] += d.value();
            if (Calendar.month(d.day()) == month) three[2][i] += d.value();
        }
        for (PlayerRecord r : players.values()) {
            long[][] three = savedPeriods.get(r);
            boolean pending = false;
            for (long p : r.pendingDaily) if (p > 0) pending = true;
            // Players with nothing saved and nothing pending get empty buckets for the current
            // day, week and month, so an old period never lingers.
            if (three == null && !pending) {
                r.setBucket(Period.DAILY, new Bucket(today, new long[0]));
                r.setBucket(Period.WEEKLY, new Bucket(week, new long[0]));
                r.setBucket(Period.MONTHLY, new Bucket(month, new long[0]));
                r.ensureWidth(width);
                continue;
            }
            if (three == null) three = new long[][] {new long[width], new long[width], new long[width]};
            // This node's own pending progress counts in every period it's in.
            for (int i = 0; i < width && i < r.pendingDaily.length; i++) {
                three[0][i] += r.pendingDaily[i];
                three[1][i] += r.pendingDaily[i];
                three[2][i] += r.pendingDaily[i];
            }
            r.setBucket(Period.DAILY, new Bucket(today, three[0]));
            r.setBucket(Period.WEEKLY, new Bucket(week, three[1]));
            r.setBucket(Period.MONTHLY, new Bucket(month, three[2]));
            r.ensureWidth(width);
        }
        namesChanged = true;
        // The version is bumped before the boards are recomputed, so they see it. The handler runs
        // after they are.
        if (privacyMoved) hiddenVersion++;
        boards(true, today);
        if (privacyMoved) onHiddenChanged.run();
    }

    private void rename(PlayerRecord record, String name) {
        if (name == null) return;
        // Nothing to do when the name is the same and already maps to this record.
        if (name.equals(record.name) && byName.get(name.toLowerCase(Locale.ROOT)) == record) return;
        // The old name is removed only if it still maps to this record, so a player who took it
        // since keeps it.
        if (record.name != null) byName.remove(record.name.toLowerCase(Locale.ROOT), record);
        record.name = name;
        byName.put(name.toLowerCase(Locale.ROOT), record);
        namesChanged = true;
    }

    // ----- saving -----

    /** Drains the events, writes everything since the last save, returns whether it worked. */
    public boolean save(long startedAt) {
        if (store == null) return false;
        Settings s = settings;
        long nowMillis = System.currentTimeMillis();
        int today = s.calendar().today(nowMillis);
        Catalog.Snapshot layout = catalog.snapshot();
        // A stat added since the last load has no stored values here yet: save what
        // there is, then re-read everything before applying the events.
        if (!loadedStats.containsAll(layout.byId().keySet())) {
            // Unsaved changes are written first, because the reload below replaces the merged
            // values with what the database holds plus pending progress.
            if (!write(layout, today)) return false;
            // This makes every player's stored local values be read again at its next event, the
            // new stat included.
            for (PlayerRecord player : players.values()) player.localLoaded = false;
            try {
                reload();
            } catch (SQLException e) {
                problem("Couldn't read the stats added since the last load: "
                        + e.getMessage());
                return false;
            }
        }

        // This runs before the events are applied, so a REBASE mark already affects this batch's
        // readings.
        checkSources(layout);

        Set<PlayerRecord> changed = new HashSet<>();
        var read = events.drain(event -> {
            PlayerRecord r = apply(event, layout, s, today);
            if (r != null) changed.add(r);
        });
        if (read != null) {
            problem("Couldn't read " + events.held() + " player(s)' stats from "
                    + store.description() + ": " + read.getMessage()
                    + ". Their changes are kept and tried again at the next save.");
        }

        boolean saved = write(layout, today);

        // Old days are folded only after a successful write, and once per day unless the batch was
        // full.
        if (saved && lastFold != today) fold(today, s);

        // The network's stats are re-read after a successful write, when nothing is pending
        // locally, so nothing is counted twice.
        if (saved && networkDirty && s.network()) {
            networkDirty = false;
            try {
                reload();
            } catch (SQLException e) {
                networkDirty = true;         // not fixed, so not forgotten
                logger.warning("Couldn't read the network's stats: " + e.getMessage());
            }
        }

        boards(false, today);
        long millis = System.currentTimeMillis() - startedAt;
        lastSave = new LastSave(nowMillis, changed.size(), millis,
                saved && read == null ? null : lastSave.problem());
        return saved;
    }

    // ----- applying events -----

    private PlayerRecord apply(Event event, Catalog.Snapshot layout, Settings s, int today)
            throws SQLException {
        int width = layout.width();
        switch (event) {
            case Event.Joined j -> {
                PlayerRecord r = players.computeIfAbsent(j.player(),
                        id -> new PlayerRecord(id, j.name()));
                prepare(r, width);
                rename(r, j.name());
                // A first-played time of 0 or less falls back to the join time. The earliest known
                // time wins.
                long seen = j.firstPlayed() > 0 ? j.firstPlayed() : j.at();
                r.firstJoin = r.firstJoin == 0 ? seen : Math.min(r.firstJoin, seen);
                r.lastSeen = j.at();
                r.online = true;
                r.lastSample = j.at();
                r.yaw = j.yaw();
                r.pitch = j.pitch();
                r.rowChanged = true;
                // Each join counts one session.
                for (StatDef stat : layout.stats())
                    if (stat.source() instanceof StatDef.Tracked t
                            && t.kind() == StatDef.Tracked.Kind.SESSIONS)
                        add(r, stat, 1, s, today, width);
                return r;
            }
            case Event.Sample sample -> {
                PlayerRecord r = players.computeIfAbsent(sample.player(),
                        id -> new PlayerRecord(id, sample.name()));
                prepare(r, width);
                rename(r, sample.name());
                if (r.excluded != sample.excluded()) {
                    r.excluded = sample.excluded();
                    r.rowChanged = true;
                }
                r.lastSeen = Math.max(r.lastSeen, sample.at());
                r.lastRead = Math.max(r.lastRead, sample.at());   // when the server's values were last read
                r.rowChanged = true;              // last-seen must reach the database
                for (StatDef stat : layout.stats()) {
                    int i = stat.index();
                    if (i >= sample.raw().length) continue;   // read before it existed
                    long value = sample.raw()[i];
                    // NOT_READ in a slot means the server had no value for it; only a
                    // playtime stat is then worked out from the time between samples.
                    if (value != Event.Sample.NOT_READ) {
                        reading(r, stat, value, s, today, width);
                    } else if (stat.source() instanceof StatDef.Tracked t
                            && t.kind() == StatDef.Tracked.Kind.PLAYTIME) {
                        playtime(r, stat, sample, s, today, width);
                    }
                }
                // Without a playtime stat, the look and sample time are still kept.
                if (!layout.stats().stream().anyMatch(
                        x -> x.source() instanceof StatDef.Tracked t
                                && t.kind() == StatDef.Tracked.Kind.PLAYTIME)) {
                    look(r, sample);
                }
                if (sample.quit()) r.online = false;
                return r;
            }
            case Event.Increment inc -> {
                PlayerRecord r = players.get(inc.player());
                StatDef stat = layout.byId().get(inc.stat());
                // Events for a player not loaded or a stat no longer in the catalog are dropped,
                // and no player is counted as changed.
                if (r == null || stat == null) return null;
                prepare(r, width);
                add(r, stat, inc.amount(), s, today, width);
                return r;
            }
            case Event.Set st -> {
                PlayerRecord r = players.get(st.player());
                StatDef stat = layout.byId().get(st.stat());
                if (r == null || stat == null) return null;
                prepare(r, width);
                // A set counts as a read now.
                r.lastRead = Math.max(r.lastRead, System.currentTimeMillis());
                // The first value sets the start level, so the rises that follow are measured from
                // it.
                gauge(r, stat, st.first(), s, today, width);
                if (st.value() != st.first() || st.rise() > 0) {
                    // The first value set the start; this carries the final value
                    // and the rises in between.
                    settle(r, stat, st.value(), st.rise(), s, today, width);
                }
                return r;
            }
        }
    }

    /** Makes the player's table big enough and its base known, from what's stored. */
    private void prepare(PlayerRecord r, int width) throws SQLException {
        r.ensureWidth(width);
        if (r.localLoaded) return;
        // A positive dbId means a stored row exists whose local values and raw bases can be read.
        if (r.dbId > 0) {
            // Every locally recorded stat has a value and the raw reading next to it.
            var rows = store.local(r.dbId);
            r.startLocal(width);
            Catalog.Snapshot snap = catalog.snapshot();
            for (var row : rows) {
                StatDef stat = snap.byId().get(row.stat());
                if (stat != null && stat.index() < width) {
                    r.local[stat.index()] = row.value();
                    r.raw[stat.index()] = row.raw();
                }
            }
        } else {
            // Never stored: starts empty.
            r.startLocal(width);
        }
    }

    /**
     * Notes each vanilla stat's source; when one changed, every loaded player's
     * next reading becomes its new all-time value.
     */
    private void checkSources(Catalog.Snapshot layout) {
        if (knownSources == null) {
            try {
                knownSources = new HashMap<>(store.sources());
            } catch (SQLException e) {
                return;     // try again at the next save
            }
        }
        for (StatDef stat : layout.stats()) {
            if (!(stat.source() instanceof StatDef.Vanillas v)) continue;
            String now = fingerprint(v);
            String before = knownSources.get(stat.id());
            if (now.equals(before)) continue;
            // A stat seen for the first time is only noted. Only a fingerprint that differs from a
            // known one rebases.
            boolean moved = before != null;
            try {
                store.source(stat.id(), now, moved);
            } catch (SQLException e) {
                logger.warning("Couldn't note the source of " + stat.id() + ": " + e.getMessage());
                continue;
            }
            // The fingerprint is kept only once the store took it, so a failed note is tried again
            // at the next save.
            knownSources.put(stat.id(), now);
            if (!moved) continue;
            int i = stat.index();
            for (PlayerRecord player : players.values()) {
                // Players with no reading yet are left alone, since their first reading already
                // becomes a fresh base.
                if (!player.localLoaded || i >= player.raw.length || player.raw[i] < 0) continue;
                player.raw[i] = REBASE;           // the next reading is the new all-time value
            }
            logger.info(stat.id() + "'s source changed: each player's next reading is its new all-time value.");
        }
    }

    static String fingerprint(StatDef.Vanillas v) {
        // The terms are sorted, so their order in the config doesn't change the fingerprint. For
        // example, "mined:stone" and "custom:jump" become "custom:jump+mined:stone".
        return v.terms().stream()
                .map(t -> t.category() + ":" + t.name())
                .sorted()
                .collect(java.util.stream.Collectors.joining("+"));
    }

    private void reading(PlayerRecord r, StatDef stat, long value, Settings s, int today, int width) {
        int i = stat.index();
        if (!stat.counter()) {
            gauge(r, stat, value, s, today, width);
            return;
        }
        long seen = r.raw[i];
        // REBASE is itself negative, so it must be tested before the general "no reading yet" case
        // below, or a changed source would be handled as a plain first reading.
        if (seen == REBASE) {
            // The source changed: the reading becomes the new all-time value.
            long carried = value - r.local[i];
            r.local[i] = value;
            r.values[i] += carried;
            r.raw[i] = value;
            r.changed.set(i);
            changedSinceBoards.set(i);
            return;
        }
        if (seen < 0) {
            // The first reading: only what is above the stored value counts.
            long gap = value - r.local[i];
            if (gap > 0) {
                r.local[i] += gap;
                r.values[i] += gap;
            }
            r.raw[i] = value;
            r.changed.set(i);
            changedSinceBoards.set(i);
            return;
        }
        if (value == seen) return;                                // nothing new
        r.raw[i] = value;
        r.changed.set(i);
        // The tolerated fall is a tenth of the last reading, and at least 1. For example, at 1000
        // a reading of 950 takes 50 back, while a reading of 800 counts as a reset. At 5, only a
        // fall of exactly 1 is small.
        if (value < seen && seen - value <= Math.max(1, seen / 10)) {
            // A small fall is taken back from the total, never below zero locally.
            long taken = Math.min(seen - value, r.local[i]);
            r.local[i] -= taken;
            r.values[i] -= taken;
            changedSinceBoards.set(i);
            return;
        }
        // A big fall is a reset: the new reading counts whole.
        long gain = value > seen ? value - seen : value;
        if (gain > 0) add(r, stat, gain, s, today, width);
    }

    private void gauge(PlayerRecord r, StatDef stat, long value, Settings s, int today, int width) {
        int i = stat.index();
        long old = r.local[i];
        // A gauge without a reading yet starts at this level: that is no rise.
        boolean starting = r.raw[i] < 0;
        if (value == old && !starting) return;
        // The raw base is kept at 0 or more even for a negative gauge, because a negative raw
        // value means "no reading yet" or REBASE.
        r.raw[i] = Math.max(0, value);
        r.local[i] = value;
        // On a network the value is replaced rather than added.
        r.values[i] = s.network() ? value : r.values[i] + value - old;
        r.changed.set(i);
        changedSinceBoards.set(i);
        // Only a rise after the first reading counts in the periods; falls and the starting level
        // never do.
        if (!starting && value > old && stat.periods()) {
            period(r, stat, value - old, s, today, width);
        }
    }

    /** A gauge whose moves each told the level before them: the net as a gauge, the rises as a counter. */
    private void settle(PlayerRecord r, StatDef stat, long value, long rise, Settings s, int today, int width) {
        int i = stat.index();
        long old = r.local[i];
        r.raw[i] = Math.max(0, value);
        r.local[i] = value;
        r.values[i] = s.network() ? value : r.values[i] + value - old;
        r.changed.set(i);
        changedSinceBoards.set(i);
        // The rises in between count in the periods.
        if (rise > 0 && stat.periods()) {
            period(r, stat, rise, s, today, width);
        }
    }

    private void add(PlayerRecord r, StatDef stat, long amount, Settings s, int today, int width) {
        int i = stat.index();
        r.local[i] += amount;
        r.values[i] += amount;
        r.changed.set(i);
        changedSinceBoards.set(i);
        if (stat.periods()) period(r, stat, amount, s, today, width);
    }

    /** Adds an amount to the player's pending day and to its day, week and month. */
    private static void period(PlayerRecord r, StatDef stat, long amount, Settings s, int today, int width) {
        int i = stat.index();
        r.pendingDaily[i] += amount;
        Calendar calendar = s.calendar();
        r.addPeriod(Period.DAILY, today, i, amount, width);
        r.addPeriod(Period.WEEKLY, calendar.week(today), i, amount, width);
        r.addPeriod(Period.MONTHLY, Calendar.month(today), i, amount, width);
    }

    /** One playtime reading: converts the growth since last time into whole seconds. */
    private void playtime(PlayerRecord r, StatDef stat, Event.Sample sample, Settings s, int today, int width) {
        // The first sample after a join has lastSample set by the join, so time counts from the
        // join itself.
        if (r.online && r.lastSample > 0) {
            long elapsed = sample.at() - r.lastSample;
            // A reading that never came can't hand over a whole day of play at once.
            elapsed = Math.min(elapsed, s.saveEveryMillis() * 3 / 2);
            // When AFK is tracked, time counts only if the look direction moved since the last
            // sample.
            boolean active = !s.afkAware() || r.yaw != sample.yaw() || r.pitch != sample.pitch();
            if (elapsed > 0 && active) {
                r.playMillis += elapsed;
                // Only whole seconds are added; the rest carries over. For example, 2500 ms adds 2
                // and keeps 500.
                long whole = r.playMillis / 1000;
                r.playMillis %= 1000;
                if (whole > 0) add(r, stat, whole, s, today, width);
            }
        }
        look(r, sample);
    }

    private static void look(PlayerRecord r, Event.Sample sample) {
        r.yaw = sample.yaw();
        r.pitch = sample.pitch();
        r.lastSample = sample.at();
        r.online = !sample.quit();
    }

    // ----- writing -----

    /** False when the database didn't take them: said once, and kept to be tried again. */
    private boolean write(Catalog.Snapshot layout, int today) {
        List<PlayerRecord> touched = new ArrayList<>();
        List<Store.PlayerRow> playerRows = new ArrayList<>();
        List<Store.TotalRow> totalRows = new ArrayList<>();
        List<Store.DailyRow> periodRows = new ArrayList<>();

        for (PlayerRecord r : players.values()) {
            if (!r.rowChanged && r.changed.isEmpty()) continue;
            // The position in touched matches the index in each row and the id the store returns
            // for it.
            int index = touched.size();
            touched.add(r);
            playerRows.add(new Store.PlayerRow(r.id, r.dbId, r.name, r.firstJoin, r.lastSeen,
                    r.hidden, r.excluded, r.hidePending));
            for (StatDef stat : layout.stats()) {
                int i = stat.index();
                // Only the values that moved.
                if (r.local != null && r.changed.get(i) && i < r.local.length) {
                    totalRows.add(new Store.TotalRow(index, stat.id(), r.local[i],
                            r.raw[i], r.lastRead));
                }
                if (i < r.pendingDaily.length && r.pendingDaily[i] > 0 && stat.periods()) {
                    periodRows.add(new Store.DailyRow(index, stat.id(), r.pendingDaily[i]));
                }
            }
        }
        if (touched.isEmpty()) return true;

        try {
            int[] ids = store.save(new Store.Save(playerRows, totalRows, periodRows, today,
                    System.currentTimeMillis()), feed);
            for (int n = 0; n < touched.size(); n++) {
                PlayerRecord r = touched.get(n);
                r.dbId = ids[n];
                r.rowChanged = false;
                r.hidePending = false;
                r.changed.clear();
                // Pending progress is cleared only after the store accepted the save. On failure,
                // every flag and amount stays for the next try.
                Arrays.fill(r.pendingDaily, 0);
            }
            // "Works again" is said only once nothing is held back in the inbox either.
            if (failing && events.held() == 0) {
                failing = false;
                logger.info("Saving works again.");
            }
            return true;
        } catch (SQLException | RuntimeException e) {
            problem("Couldn't save stats to " + store.description() + ": " + e.getMessage()
                    + ". They're kept in memory and saved at the next save.");
            return false;
        }
    }

    private void problem(String text) {
        LastSave previous = lastSave;
        lastSave = new LastSave(previous.at(), previous.players(), previous.millis(), text);
        // The text is recorded every time but logged once per failing stretch; a successful write
        // resets that.
        if (!failing) {
            failing = true;
            logger.warning(text);   // louder than fine: this is data going unsaved
        }
    }

    /** Adds day rows older than the kept days into their months. */
    private void fold(int today, Settings s) {
        try {
            // At most 31 days at a time; when that many moved, the next save goes on.
            int done = store.fold(today - s.keepDailyDays(), 31);
            if (done < 31) lastFold = today;
            if (done > 0) logger.fine("Added " + done + " old days into their months.");
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Couldn't add old days into their months; trying again tomorrow", e);
            // On failure the day is still marked, so the next try waits for a new day instead of
            // failing at every save.
            lastFold = today;
        }
    }

    // ----- leaderboards -----

    /** Recomputes the leaderboards and, when names changed, the sorted name list. */
    private void boards(boolean full, int today) {
        Catalog.Snapshot layout = catalog.snapshot();
        // Banned and excluded players are both left off the boards.
        Set<UUID> leftOut = new HashSet<>(banned);
        for (PlayerRecord r : players.values()) if (r.excluded) leftOut.add(r.id);
        // The stats that moved since the last pass.
        BitSet moved = (BitSet) changedSinceBoards.clone();
        changedSinceBoards.clear();
        leaderboards.compute(players.values(), layout.stats(), settings.calendar(), today, moved, full, leftOut,
                (b, p) -> onNewLeader.accept(b, p));
        if (namesChanged) {
            namesChanged = false;
            List<PlayerRecord> named = new ArrayList<>();
            for (PlayerRecord p : players.values()) if (p.name != null) named.add(p);
            // Sorting ignores case, and the keys are lowercased to match the lowercased search
            // start.
            named.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
            String[] keys = new String[named.size()];
            for (int i = 0; i < keys.length; i++)
                keys[i] = named.get(i).name.toLowerCase(Locale.ROOT);
            sorted = new Sorted(keys, named.toArray(PlayerRecord[]::new));
        }
    }

    /** After the set of people counted here changes, rather than waiting for the next save. */
    public void recomputeBoards() { boards(true, today()); }

    /** A player's record from a username, creating it if nothing read them yet, under that name. */
    public PlayerRecord ensure(UUID id, String name) {
        // An existing record keeps its data but takes the given name.
        PlayerRecord record = players.computeIfAbsent(id, i -> new PlayerRecord(i, name));
        rename(record, name);
        return record;
    }
}
