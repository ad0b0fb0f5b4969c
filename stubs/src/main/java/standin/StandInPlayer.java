// Stand-in for the server's players (org.bukkit.entity.Player): statistics, camera, op and grants the console sets.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;

public final class StandInPlayer extends StandInEntity implements Player {

    private final UUID id;
    volatile String name;
    volatile long firstPlayed;
    private volatile boolean op;
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private final Map<String, Integer> statistics = new ConcurrentHashMap<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    StandInPlayer(StandInServer server, UUID id, String name) {
        super(server, server.spawn());
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return valid;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(key(statistic, null), 0);
    }

    @Override
    public int getStatistic(Statistic statistic, Material material) {
        return statistics.getOrDefault(key(statistic, material), 0);
    }

    @Override
    public int getStatistic(Statistic statistic, EntityType type) {
        return statistics.getOrDefault(key(statistic, type), 0);
    }

    /**
     * Negative values are stored here; Bukkit's setStatistic rejects them with an
     * IllegalArgumentException.
     */
    public void setStatistic(Statistic statistic, int value) {
        statistics.put(key(statistic, null), value);
    }

    public void setStatistic(Statistic statistic, Material material, int value) {
        statistics.put(key(statistic, material), value);
    }

    public void setStatistic(Statistic statistic, EntityType type, int value) {
        statistics.put(key(statistic, type), value);
    }

    /** Bukkit's rule: an untyped statistic takes nothing, a block one a block, an item one an item, an entity one a type. */
    private static String key(Statistic statistic, Enum<?> of) {
        boolean fits = switch (statistic.getType()) {
            case UNTYPED -> of == null;
            case BLOCK -> of instanceof Material material && material.isBlock();
            case ITEM -> of instanceof Material material && material.isItem();
            case ENTITY -> of instanceof EntityType;
        };
        if (!fits) throw new IllegalArgumentException(statistic + " is a " + statistic.getType() + " statistic"
            + (of == null ? ": name what it counts" : ", not for " + of));
        return of == null ? statistic.name() : statistic.name() + ':' + of.name();
    }

    /** Turns the camera where the player stands. */
    public void turn(float yaw, float pitch) {
        Location at = location;
        location = new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), yaw, pitch);
    }

    /**
     * Unlike Bukkit's teleport, this returns nothing and fires no teleport event.
     */
    public void teleport(Location to) {
        location = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An explicit permission, which wins over any default. */
    public void grant(String node, boolean value) {
        grants.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        Boolean granted = grants.get(node);
        if (granted != null) return granted;
        Permission registered = server.plugins().getPermission(node);
        return registered == null ? op : registered.getDefault().getValue(op);
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        server.print("[" + name + "] " + text.replace("\n", "\n[" + name + "] "));
    }

    /** The plain text of every message sent to this player. */
    public List<String> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
