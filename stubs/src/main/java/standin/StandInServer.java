// Stand-in for the Paper server itself, behind org.bukkit.Bukkit: a world, players, plug-ins, commands and schedulers in a folder of its own.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public final class StandInServer {

    private final Path folder;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = logger("Server");
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPlugins plugins = new StandInPlugins(this);
    private final StandInServices services = new StandInServices();
    private final StandInCommands commands = new StandInCommands(this);
    private final StandInConsole console = new StandInConsole(this);
    private final StandInWorld world;
    /** Every player seen: joined here, or named in usercache.json. */
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Set<UUID> banned = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    private StandInServer(Path folder) {
        this.folder = folder.toAbsolutePath();
        this.world = new StandInWorld(this, "world", this.folder.resolve("world"));
        try {
            Files.createDirectories(this.folder.resolve("plugins"));
            Files.createDirectories(worldFolder().resolve("stats"));
            if (Files.notExists(worldFolder().resolve("level.dat"))) Files.createFile(worldFolder().resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't make the server folder " + folder, e);
        }
        readUserCache();
    }

    /** Starts the tick thread and installs the server behind Bukkit; with placeholderApi, PlaceholderAPI is enabled. */
    public static StandInServer start(Path folder, boolean placeholderApi) {
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        server.scheduler.start();
        server.logger.info("Starting the stand-in server in " + server.folder);
        if (placeholderApi) server.register(new PlaceholderAPIPlugin(), "PlaceholderAPI", "1.0");
        return server;
    }

    private void readUserCache() {
        Path cache = folder.resolve("usercache.json");
        if (Files.notExists(cache)) return;
        try {
            for (JsonElement element : JsonParser.parseString(Files.readString(cache)).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                UUID id = UUID.fromString(entry.get("uuid").getAsString());
                players.putIfAbsent(id, new StandInPlayer(this, id, entry.get("name").getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            logger.warning("Couldn't read usercache.json: " + e);
        }
    }

    /** Remembers every player seen in usercache.json, as a server does, for the next start. */
    private void writeUserCache() {
        JsonArray cache = new JsonArray();
        for (StandInPlayer player : players.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", player.getName());
            entry.addProperty("uuid", player.getUniqueId().toString());
            cache.add(entry);
        }
        try {
            Files.writeString(folder.resolve("usercache.json"), cache.toString());
        } catch (IOException e) {
            logger.warning("Couldn't write usercache.json: " + e);
        }
    }

    /** Reads plugin.yml there, makes the class loader, instantiates main, runs onLoad. */
    public JavaPlugin load(Path jarOrDirectory) {
        return plugins.load(jarOrDirectory);
    }

    /** onEnable on the tick thread; a failure is logged and the plug-in disabled. */
    public void enable(Plugin plugin) {
        runOnMain(() -> plugins.enable((JavaPlugin) plugin));
    }

    /** onDisable on the tick thread; then its listeners, services and tasks are gone. */
    public void disable(Plugin plugin) {
        runOnMain(() -> plugins.disable((JavaPlugin) plugin));
    }

    /** A plug-in made in code, loaded and enabled. */
    public <T extends JavaPlugin> T register(T plugin, String name, String version) {
        plugins.add(plugin, new StandInPlugins.Meta(name, plugin.getClass().getName(), version, List.of(), List.of(), List.of()));
        enable(plugin);
        return plugin;
    }

    /** Joins (the offline-mode UUID of the name), firing PlayerJoinEvent on the tick thread; the first join sets firstPlayed. */
    public StandInPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return scheduler.call(() -> {
            StandInPlayer player = players.computeIfAbsent(id, newId -> new StandInPlayer(this, newId, name));
            if (player.isOnline()) return player;
            player.name = name;
            if (player.firstPlayed == 0) player.firstPlayed = System.currentTimeMillis();
            player.valid = true;
            writeUserCache();
            logger.info(name + " joined the game");
            plugins.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    /** Fires PlayerQuitEvent on the tick thread, then the player is offline. */
    public void quit(StandInPlayer player) {
        runOnMain(() -> {
            if (!player.isOnline()) return;
            plugins.callEvent(new PlayerQuitEvent(player));
            player.valid = false;
            logger.info(player.getName() + " left the game");
        });
    }

    /** Runs a command line ("/" optional) on the tick thread; false, with a message to the sender, when unknown. */
    public boolean dispatch(CommandSender sender, String line) {
        return scheduler.call(() -> commands.dispatch(sender, line));
    }

    /** What tab completion offers for a partial line; a trailing space starts an empty argument. */
    public List<String> complete(CommandSender sender, String line) {
        return scheduler.call(() -> commands.complete(sender, line));
    }

    /** Fires ChunkLoadEvent for a chunk of the world, on the tick thread. */
    public void chunk(int x, int z) {
        runOnMain(() -> plugins.callEvent(new ChunkLoadEvent(world, new ChunkAt(x, z))));
    }

    public void ban(OfflinePlayer player, boolean banned) {
        if (banned) this.banned.add(player.getUniqueId());
        else this.banned.remove(player.getUniqueId());
    }

    /** PlaceholderAPI.setPlaceholders, as /papi parse does it. */
    public String placeholders(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    /** Runs on the tick thread and waits for it. */
    public void runOnMain(Runnable run) {
        scheduler.call(() -> {
            run.run();
            return null;
        });
    }

    /** Disables the plug-ins in the reverse of their enabling order, then stops the ticks and the async pool. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        logger.info("Stopping the server");
        for (JavaPlugin plugin : plugins.enabled().reversed()) disable(plugin);
        scheduler.stop();
        plugins.close();
        Bukkit.setServer(null);
    }

    public StandInConsole console() {
        return console;
    }

    /** Every log line printed, the plug-ins' loggers' too. */
    public List<String> log() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    public Path folder() {
        return folder;
    }

    public Path worldFolder() {
        return world.getWorldFolder().toPath();
    }

    public StandInWorld world() {
        return world;
    }

    /** The server's own logger, printing "[Server] INFO: ...". */
    public Logger logger() {
        return logger;
    }

    public StandInPlugins plugins() {
        return plugins;
    }

    public StandInServices services() {
        return services;
    }

    public StandInCommands commands() {
        return commands;
    }

    public StandInScheduler scheduler() {
        return scheduler;
    }

    /** The online players. */
    public List<StandInPlayer> online() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    /** A player seen before, online or not. */
    public @Nullable StandInPlayer player(UUID id) {
        return players.get(id);
    }

    /** A player seen before by name, any case; an online one first. */
    public @Nullable StandInPlayer player(String name) {
        StandInPlayer found = null;
        for (StandInPlayer player : players.values()) {
            if (!name.equalsIgnoreCase(player.getName())) continue;
            if (player.isOnline()) return player;
            found = player;
        }
        return found;
    }

    public Set<OfflinePlayer> banned() {
        Set<OfflinePlayer> list = new HashSet<>();
        for (UUID id : banned) list.add(offline(id));
        return list;
    }

    /** The player seen with that UUID, or one with no name. */
    public OfflinePlayer offline(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null ? player : new Unknown(id, null);
    }

    private record Unknown(UUID getUniqueId, String getName) implements OfflinePlayer {
    }

    private record ChunkAt(int getX, int getZ) implements Chunk {
    }

    /** A profile that completes from the players seen here: no network. */
    public PlayerProfile profile(@Nullable UUID id, @Nullable String name) {
        return new PlayerProfile() {
            private UUID knownId = id;
            private String knownName = name;

            @Override
            public boolean complete(boolean textures) {
                StandInPlayer player = knownId != null ? player(knownId) : knownName != null ? player(knownName) : null;
                if (player == null) return false;
                knownId = player.getUniqueId();
                knownName = player.getName();
                return true;
            }

            @Override
            public UUID getId() {
                return knownId;
            }

            @Override
            public String getName() {
                return knownName;
            }
        };
    }

    /** Where players stand when they join. */
    Location spawn() {
        return new Location(world, 0.5, 64, 0.5, 0f, 0f);
    }

    /** Prints a line to standard output, one line at a time. */
    void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    /** A logger printing "[name] LEVEL: message" and keeping the lines in log(). */
    Logger logger(String name) {
        Logger made = Logger.getAnonymousLogger();
        made.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        made.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + name + "] " + record.getLevel().getName() + ": " + formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += System.lineSeparator() + trace.toString().strip();
                }
                log.add(line);
                print(line);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return made;
    }
}
