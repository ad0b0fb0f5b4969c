// Stand-in for Bukkit's org.bukkit.plugin.RegisteredListener: one @EventHandler method of a plug-in's listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {

    private final Listener listener;
    private final EventPriority priority;
    private final Plugin plugin;
    private final Method method;

    public RegisteredListener(Listener listener, EventPriority priority, Plugin plugin, Method method) {
        this.listener = listener;
        this.priority = priority;
        this.plugin = plugin;
        this.method = method;
        method.setAccessible(true);
    }

    public Listener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Calls the method when the event is of its parameter's type (a handler list can be a supertype's). */
    public void callEvent(Event event) throws Throwable {
        if (!method.getParameterTypes()[0].isInstance(event)) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
