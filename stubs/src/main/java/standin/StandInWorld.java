// Stand-in for the server's world (org.bukkit.World): a real folder and the entities spawned in it.
package standin;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public final class StandInWorld implements World {

    private final StandInServer server;
    private final String name;
    private final Path folder;
    private final List<StandInEntity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(StandInServer server, String name, Path folder) {
        this.server = server;
        this.name = name;
        this.folder = folder;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getWorldFolder() {
        return folder.toFile();
    }

    /** Text displays only: made at the location, set up by the consumer, then added to the world. */
    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        // Any type that a text display can't be cast to throws here, while Bukkit's World.spawn
        // creates whatever entity class is asked for.
        if (!type.isAssignableFrom(StandInTextDisplay.class))
            throw new IllegalArgumentException("The stand-in world spawns text displays only, not " + type.getSimpleName());
        T entity = type.cast(new StandInTextDisplay(server, new Location(this, location.getX(), location.getY(),
            location.getZ(), location.getYaw(), location.getPitch())));
        setup.accept(entity);
        ((StandInEntity) entity).valid = true;
        entities.add((StandInEntity) entity);
        return entity;
    }

    @Override
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location at, double radius) {
        return Stream.concat(entities.stream(), server.online().stream())
            .filter(entity -> type.isInstance(entity) && near(entity.location, at, radius))
            .<T>map(type::cast)
            .toList();
    }

    private static boolean near(Location a, Location b, double radius) {
        return a.getWorld() == b.getWorld() && Math.abs(a.getX() - b.getX()) <= radius
            && Math.abs(a.getY() - b.getY()) <= radius && Math.abs(a.getZ() - b.getZ()) <= radius;
    }

    /** The entities spawned and not removed. */
    public List<Entity> entities() {
        return List.copyOf(entities);
    }

    void remove(StandInEntity entity) {
        entities.remove(entity);
    }
}
