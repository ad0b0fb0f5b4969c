// Stand-in for the server's entities (org.bukkit.entity.Entity): a location, persistent data, a scheduler that follows it.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

abstract class StandInEntity implements Entity {

    final StandInServer server;
    private final Map<NamespacedKey, Object> data = new ConcurrentHashMap<>();
    private final EntityScheduler scheduler;
    volatile Location location;
    /** In the world (a player: online); its scheduler's tasks retire once this is false. */
    volatile boolean valid;
    volatile boolean persistent = true;

    StandInEntity(StandInServer server, Location location) {
        this.server = server;
        this.location = location;
        this.scheduler = server.scheduler().forEntity(this);
    }

    @Override
    public Location getLocation() {
        Location at = location;
        return new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
    }

    @Override
    public void remove() {
        valid = false;
        server.world().remove(this);
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return new PersistentDataContainer() {
            @Override
            public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
                // Stores the value as it is, with no conversion through the type.
                data.put(key, value);
            }

            @Override
            public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
                Object value = data.get(key);
                // A stored value of another type gives null here; Bukkit's container throws
                // IllegalArgumentException.
                return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
            }
        };
    }
}
