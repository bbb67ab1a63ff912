/*
 * Stand-in for the Paper API: registers listeners and hands each event to their @EventHandler
 * methods, lowest priority first, skipping cancelled events for handlers that ignore them.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Registration always succeeds here, while Paper throws when the plugin is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                synchronized (handlers) {
                    handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info));
                }
            }
        }
    }

    public void unregister(Listener listener) {
        synchronized (handlers) {
            handlers.removeIf(h -> h.listener == listener);
        }
    }

    public void unregisterAll(Plugin plugin) {
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin == plugin);
        }
    }

    public void callEvent(Event event) {
        List<Handler> due = new ArrayList<>();
        synchronized (handlers) {
            for (Handler h : handlers) if (h.type.isInstance(event)) due.add(h);
        }
        due.sort(Comparator.comparingInt(h -> h.info.priority().ordinal()));
        // Handlers of disabled plugins still run here, while Paper skips them.
        for (Handler h : due) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.listener.getClass().getSimpleName() + "." + h.method.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
