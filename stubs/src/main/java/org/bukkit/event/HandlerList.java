// Stand-in for Bukkit's org.bukkit.event.HandlerList: one event type's listeners, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    /** Every handler list made, so a listener or plug-in can be taken out of all of them. */
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private volatile RegisteredListener[] listeners = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> next = new ArrayList<>(List.of(listeners));
        next.add(listener);
        // A stable sort: equal priorities keep their registration order.
        next.sort(Comparator.comparing(RegisteredListener::getPriority));
        listeners = next.toArray(RegisteredListener[]::new);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return listeners;
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) list.removeIf(registered -> registered.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.removeIf(registered -> registered.getPlugin() == plugin);
    }

    private synchronized void removeIf(Predicate<RegisteredListener> test) {
        List<RegisteredListener> next = new ArrayList<>(List.of(listeners));
        if (next.removeIf(test)) listeners = next.toArray(RegisteredListener[]::new);
    }
}
