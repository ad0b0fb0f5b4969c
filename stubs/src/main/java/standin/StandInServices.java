// Stand-in for the server's services manager (org.bukkit.plugin.ServicesManager): providers by type, highest priority first.
package standin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Keeps registrations in a list and loads the highest priority; unlike Bukkit, registering and
 * unregistering fire no service events here.
 */
public final class StandInServices implements ServicesManager {

    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        registrations.removeIf(registration -> registration.service == service && registration.provider == provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        return registrations.stream().filter(registration -> registration.service == service)
            .max(Comparator.comparing(Registration::priority))
            .map(registration -> service.cast(registration.provider)).orElse(null);
    }

    void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin == plugin);
    }
}
