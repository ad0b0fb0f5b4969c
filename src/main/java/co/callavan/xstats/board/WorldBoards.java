package co.callavan.xstats.board;

import co.callavan.xstats.XStats;
import co.callavan.xstats.api.LeaderboardEntry;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.config.XSConfig;
import co.callavan.xstats.core.Module;
import co.callavan.xstats.core.text.Placeholders;
import co.callavan.xstats.data.Board;
import co.callavan.xstats.stat.Format;
import co.callavan.xstats.stat.StatDef;
import co.callavan.xstats.storage.Store;
import co.callavan.xstats.web.Pages;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;

/** The leaderboards placed in the world, shown as text displays. */
public final class WorldBoards implements Module, Listener {

    /** A placed board with its current text. */
    private record Placed(Store.BoardRow row, Component text) {
    }

    private final XStats plugin;
    private final NamespacedKey key;

    /**
     * Never changed in place: every change builds a new list and swaps it in, so region threads
     * and the chunk listener always iterate a stable snapshot.
     */
    private volatile List<Placed> placed = List.of();
    /** Boards with a redraw already queued on their region thread. */
    private final Set<Integer> waiting = ConcurrentHashMap.newKeySet();
    /** Whether the chunk listener is registered. */
    private boolean listening;
    private volatile boolean on;

    public WorldBoards(XStats plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "board");
    }

    @Override
    public void enable() {
        on = true;
        listen();
    }

    @Override
    public void disable() {
        on = false;
        listen();
    }

    /** Keeps the chunk listener registered only while enabled and with boards placed. */
    private synchronized void listen() {
        // Tracking the state keeps registerEvents to once per switch-on. Registering twice would
        // deliver every chunk load twice.
        boolean wanted = on && !placed.isEmpty();
        if (wanted && !listening) {
            Bukkit.getPluginManager().registerEvents(this, plugin);
        } else if (!wanted && listening) {
            HandlerList.unregisterAll(this);
        }
        listening = wanted;
    }

    /** The rows of the placed boards. */
    public List<Store.BoardRow> rows() {
        return placed.stream().map(Placed::row).toList();
    }

    /** Rereads the placed boards from the database. */
    public void load() {
        // If the read fails, the boards already in memory stay as they were.
        try {
            List<Placed> loaded = new ArrayList<>();
            for (Store.BoardRow row : plugin.engine().store().boards()) {
                // Text starts empty and is filled in by the next update().
                loaded.add(new Placed(row, Component.empty()));
            }
            this.placed = List.copyOf(loaded);
        } catch (SQLException e) {
            plugin.getLogger().warning("Couldn't read the boards placed in the world: " + e.getMessage());
        }
        listen();
    }

    /** Saves a board to the database, shows it and returns its id. */
    public int add(Store.BoardRow row) throws SQLException {
        int id = plugin.engine().store().addBoard(row);
        List<Placed> next = new ArrayList<>(placed);
        // Rebuilt so the kept row carries the id the database assigned, whatever id the passed row
        // had.
        next.add(new Placed(new Store.BoardRow(id, row.world(), row.x(), row.y(), row.z(),
                row.yaw(), row.stat(), row.period()), Component.empty()));
        placed = List.copyOf(next);
        listen();
        update();
        return id;
    }

    /** Takes a board out, its text with it. */
    public boolean remove(int id) throws SQLException {
        Optional<Placed> found = current(id);
        // Short-circuits: an id not in memory never reaches the database, and a failed delete
        // leaves the list untouched.
        if (found.isEmpty() || !plugin.engine().store().removeBoard(id)) return false;

        placed = placed.stream().filter(p -> p.row().id() != id).toList();
        listen();
        // Null once the world is gone. Its displays are then left behind, but they aren't
        // persistent, so they don't outlive the chunk.
        Location at = location(found.get().row());
        if (at != null) {
            // The displays have to be removed on their region's thread.
            Bukkit.getRegionScheduler().execute(plugin, at, () -> displays(at, id).forEach(Entity::remove));
        }
        return true;
    }

    /** Rebuilds every board's text and queues a redraw on its region thread. */
    public void update() {
        // Does nothing while disabled or with nothing placed, so no region task gets queued then.
        if (!on || placed.isEmpty() || !plugin.isEnabled()) return;

        List<Placed> next = new ArrayList<>();
        for (Placed board : this.placed) next.add(new Placed(board.row(), text(board.row())));
        // Published before any redraw is queued, so a redraw that runs at once finds the new text.
        this.placed = List.copyOf(next);

        for (Placed redone : next) {
            Location at = location(redone.row());
            // At most one queued redraw per board.
            if (at != null && waiting.add(redone.row().id())) {
                Bukkit.getRegionScheduler().execute(plugin, at, () -> {
                    // Cleared before showing, so an update arriving during this run can queue
                    // another redraw.
                    waiting.remove(redone.row().id());
                    // Shows the newest text the board has when the task runs.
                    current(redone.row().id()).ifPresent(current -> show(current, at));
                });
            }
        }
    }

    /** The board with this id as it stands now, if it's still placed. */
    private Optional<Placed> current(int id) {
        return placed.stream().filter(p -> p.row().id() == id).findFirst();
    }

    /** What a board says right now: the top entries for its stat and period. */
    private Component text(Store.BoardRow row) {
        XSConfig config = plugin.config();
        XSConfig.Boards style = config.leaderboards().boards();

        Optional<StatDef> stat = plugin.catalog().snapshot().get(row.stat());
        Period period = Period.parse(row.period()).orElse(Period.ALL);
        if (stat.isEmpty()) return Component.text("No stat called " + row.stat());

        Component text = style.title().render(Placeholders.text("stat", stat.get().name()),
                Placeholders.text("period", Pages.periodName(config, period)));

        Board board = plugin.engine().leaderboards().get(row.stat(), period);
        List<LeaderboardEntry> top = board == null ? List.of() : board.top(style.lines(), false);

        if (top.isEmpty()) return text.appendNewline().append(style.empty().render());
        for (LeaderboardEntry entry : top) {
            text = text.appendNewline().append(style.line().render(
                    Placeholders.text("rank", entry.rank()),
                    Placeholders.text("player", entry.name()),
                    Placeholders.text("value", Format.value(stat.get(), entry.value()))));
        }
        return text;
    }

    /** The spot a board stands at, or null once its world is gone. */
    private static Location location(Store.BoardRow row) {
        World world = Bukkit.getWorld(row.world());
        return world == null ? null : new Location(world, row.x(), row.y(), row.z(), row.yaw(), 0f);
    }

    /**
     * Puts the text on the board, rewriting the display already there and removing any extra ones, or spawning one if there is none.
     * Called on the region thread, where a display entity can be written to.
     */
    private void show(Placed current, Location at) {
        // The chunk can have unloaded since this was queued.
        if (!at.isChunkLoaded()) return;
        List<TextDisplay> existing = displays(at, current.row().id());
        if (existing.isEmpty()) {
            at.getWorld().spawn(at, TextDisplay.class, display -> {
                // Not saved with the chunk. Boards come back from the stored rows when their chunk
                // loads, so copies can't pile up across restarts.
                display.setPersistent(false);
                display.setBillboard(Display.Billboard.VERTICAL);
                display.setAlignment(TextDisplay.TextAlignment.CENTER);
                display.setLineWidth(300);
                // This id tag is what displays() matches on, which keeps boards sharing a spot
                // apart.
                display.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, current.row().id());
                display.text(current.text());
            });
            return;
        }

        existing.getFirst().text(current.text());
        // Only one display per board is kept. Any others tagged with the same id are removed.
        existing.subList(1, existing.size()).forEach(Entity::remove);
    }

    /** The text displays near a spot tagged with a board's id. */
    private List<TextDisplay> displays(Location at, int id) {
        List<TextDisplay> found = new ArrayList<>();
        // Displays are spawned exactly at the board's location, so a half-block radius finds them.
        for (TextDisplay display : at.getNearbyEntitiesByType(TextDisplay.class, 0.5)) {
            Integer tag = display.getPersistentDataContainer().get(key, PersistentDataType.INTEGER);
            if (tag != null && tag == id) found.add(display);
        }
        return found;
    }

    /** Shows the boards in a chunk as it loads, one tick later. */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        for (Placed current : placed) {
            Store.BoardRow row = current.row();
            if (!row.world().equals(event.getWorld().getName())) continue;
            // Floor before shifting: x = -0.5 floors to -1, giving chunk -1, where a plain int
            // cast would give 0 and chunk 0.
            if ((int) Math.floor(row.x()) >> 4 != event.getChunk().getX()) continue;
            if ((int) Math.floor(row.z()) >> 4 != event.getChunk().getZ()) continue;

            Location at = location(row);
            // location() can't be null here, because the row's world matched the world of the
            // loading chunk.
            // The text is looked up when the task runs, so an update in the meantime is shown.
            Bukkit.getRegionScheduler().runDelayed(plugin, at,
                    task -> current(row.id()).ifPresent(now -> show(now, at)), 1L);
        }
    }

    public void clear() {
        placed = List.of();
    }
}
