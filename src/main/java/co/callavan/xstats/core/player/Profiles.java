package co.callavan.xstats.core.player;

import co.callavan.xstats.core.task.Tasks;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Turns a player's name or UUID into their profile: the UUID and the name.
 *
 * <p>Online players and the server's own cache answer first; anything else is
 * looked up on the executor, so the caller never waits.
 *
 * <p>Results are cached LRU, up to {@link #KEEP} entries per map; misses by
 * name are remembered for {@link #MISS_MS}, and only the first ask for a given
 * key starts a lookup.
 */
public final class Profiles {

    /** A resolved player: their UUID and their name. */
    public record Profile(UUID id, String name) {}

    /** Where a name or UUID gets turned into a profile; split out so tests need no server. */
    interface Source {
        /**
         * Each method returns null when it has no answer, and Profiles treats null as a miss.
         */
        Profile online(String name);

        Profile online(UUID id);

        Profile serverCached(String name);

        /**
         * Both lookUp methods may block, so Profiles only calls them from inside ask, on the
         * executor.
         */
        Profile lookUp(String name);

        Profile lookUp(UUID id);
    }

    /** One to sixteen word characters. */
    private static final Pattern NAME = Pattern.compile("\\w{1,16}");
    /**
     * The cap applies to each map separately, so up to 2000 names, 2000 UUIDs and 2000 misses can
     * be held at once.
     */
    static final int KEEP = 2000;
    /** How long a miss is remembered, in milliseconds. */
    static final long MISS_MS = 10 * 60 * 1000L;

    private final Source source;
    private final Executor executor;
    private final LongSupplier clock;

    private final Map<String, Profile> byName = lru();
    private final Map<UUID, Profile> byId = lru();
    /** Lowercased names whose lookup found nothing, and when. */
    private final Map<String, Long> missing = lru();
    /**
     * Holds the lookups in flight, keyed by the lowercased name or by the UUID. A String key can
     * never equal a UUID key, so one map serves both.
     */
    private final Map<Object, CompletableFuture<Optional<Profile>>> asking = new ConcurrentHashMap<>();

    public Profiles(Tasks tasks) {
        this(new ServerSource(), tasks::async, System::currentTimeMillis);
    }

    Profiles(Source source, Executor executor, LongSupplier clock) {
        this.source = source;
        this.executor = executor;
        this.clock = clock;
    }

    /**
     * Access order is on, so a get also reorders entries and the eldest is the least recently
     * used. Because reads modify the map too, every access needs the synchronized wrapper, not
     * just writes.
     */
    private static <K, V> Map<K, V> lru() {
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(64, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
                return size() > KEEP;
            }
        });
    }

    /**
     * Whether a string is worth looking up as a name: one to sixteen word
     * characters.
     */
    public static boolean validName(String name) {
        // Java's \w is [a-zA-Z_0-9] here, and matches() needs the whole string. For example,
        // "Steve_99" passes, while "" and a 17-character name fail.
        return NAME.matcher(name).matches();
    }

    /**
     * The player with this name, if valid and known; a miss is cached for
     * {@link #MISS_MS} so a name that does not resolve is not looked up again
     * meanwhile.
     */
    public CompletableFuture<Optional<Profile>> byName(String name) {
        // Invalid names never reach a lookup or the miss cache.
        if (!validName(name)) return CompletableFuture.completedFuture(Optional.empty());
        Optional<Profile> known = cached(name);
        if (known.isPresent()) return CompletableFuture.completedFuture(known);

        // Lowercased so "Steve" and "steve" share one miss entry and one lookup in flight. The
        // lookup itself still gets the name as typed.
        String key = name.toLowerCase(Locale.ROOT);
        Long missedAt = missing.get(key);
        // A miss at t suppresses lookups until t + 600000 ms. After that, the stale entry stays
        // until it is overwritten, evicted or cleared by remember.
        if (missedAt != null && clock.getAsLong() - missedAt < MISS_MS) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        return ask(key, () -> source.lookUp(name));
    }

    /** The player with this UUID, if known; a miss is never cached, so a player seen later is found. */
    public CompletableFuture<Optional<Profile>> byId(UUID id) {
        Optional<Profile> known = cached(id);
        if (known.isPresent()) return CompletableFuture.completedFuture(known);
        // UUID misses are not recorded, because ask only records a miss for String keys.
        return ask(id, () -> source.lookUp(id));
    }

    /**
     * The profile for this name without any lookup: online players, then this
     * cache, then the server's own cache.
     */
    public Optional<Profile> cached(String name) {
        // Online players come first, so the name a player is using now wins over an older cache
        // entry. Any hit goes through found, so it also refreshes both maps.
        Profile profile = source.online(name);
        if (profile == null) profile = byName.get(name.toLowerCase(Locale.ROOT));
        if (profile == null) profile = source.serverCached(name);
        return found(profile);
    }

    public Optional<Profile> cached(UUID id) {
        Profile profile = source.online(id);
        if (profile == null) profile = byId.get(id);
        return found(profile);
    }

    /** Remembers a player's current name, dropping the entry for an old one. */
    public void remember(UUID id, String name) {
        Profile profile = new Profile(id, name);
        // put returns the old profile for this UUID, which is how a rename is detected.
        Profile previous = byId.put(id, profile);
        // A change in case alone keeps the same lowercased key, which the put below overwrites
        // anyway.
        if (previous != null && !previous.name().equalsIgnoreCase(name)) {
            byName.remove(previous.name().toLowerCase(Locale.ROOT));
        }
        byName.put(name.toLowerCase(Locale.ROOT), profile);
        // The name now resolves, so an earlier miss for it must not hide it.
        missing.remove(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Every hit is written back, which also refreshes its LRU position and clears any miss for the
     * name.
     */
    private Optional<Profile> found(Profile profile) {
        if (profile == null) return Optional.empty();
        remember(profile.id(), profile.name());
        return Optional.of(profile);
    }

    private CompletableFuture<Optional<Profile>> ask(Object key, Supplier<Profile> resolve) {
        CompletableFuture<Optional<Profile>> fresh = new CompletableFuture<>();
        // Only the caller whose putIfAbsent succeeds starts a lookup. Everyone else gets the same
        // future.
        CompletableFuture<Optional<Profile>> shared = asking.putIfAbsent(key, fresh);
        if (shared != null) return shared;
        try {
            executor.execute(() -> {
                try {
                    Profile profile = resolve.get();
                    // The key is already lowercased here, matching what byName reads from missing.
                    if (profile == null && key instanceof String name) missing.put(name, clock.getAsLong());
                    Optional<Profile> value = found(profile);
                    // The two-argument remove only drops this lookup's own entry. It runs on every
                    // outcome, so a key never stays stuck after its future finishes.
                    asking.remove(key, fresh);
                    fresh.complete(value);
                } catch (RuntimeException failed) {
                    asking.remove(key, fresh);
                    fresh.completeExceptionally(failed);
                }
            });
        } catch (RuntimeException rejected) {
            asking.remove(key, fresh);
            fresh.completeExceptionally(rejected);
        }
        return fresh;
    }

    private static final class ServerSource implements Source {

        private static final Function<Player, Profile> OF_PLAYER = player -> new Profile(player.getUniqueId(), player.getName());

        @Override
        public Profile online(String name) {
            Player player = Bukkit.getPlayerExact(name);
            return player == null ? null : OF_PLAYER.apply(player);
        }

        @Override
        public Profile online(UUID id) {
            Player player = Bukkit.getPlayer(id);
            return player == null ? null : OF_PLAYER.apply(player);
        }

        @Override
        public Profile serverCached(String name) {
            // This asks only the server's own cache, never the network. A cached player without a
            // name counts as a miss.
            OfflinePlayer player = Bukkit.getOfflinePlayerIfCached(name);
            return player == null || player.getName() == null ? null : new Profile(player.getUniqueId(), player.getName());
        }

        @Override
        public Profile lookUp(String name) {
            return complete(Bukkit.createProfile(null, name));
        }

        @Override
        public Profile lookUp(UUID id) {
            // The server's own record answers first; only a UUID it has no name for is looked up.
            String known = Bukkit.getOfflinePlayer(id).getName();
            if (known != null) return new Profile(id, known);
            return complete(Bukkit.createProfile(id, null));
        }

        private static Profile complete(PlayerProfile profile) {
            // The argument false asks for the profile without textures. An incomplete profile, or
            // one missing its UUID or name, counts as a miss.
            if (!profile.complete(false) || profile.getId() == null || profile.getName() == null) return null;
            return new Profile(profile.getId(), profile.getName());
        }
    }
}
