// Stand-in for Forge's event bus: static @SubscribeEvent listeners called in priority order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus {
    private record Listener(Method method, SubscribeEvent subscription) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    /** Adds every static method of the class that is annotated and takes one event. */
    public synchronized void register(final Class<?> type) {
        for (final Method method : type.getDeclaredMethods()) {
            final SubscribeEvent subscription = method.getAnnotation(SubscribeEvent.class);
            if (subscription != null && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                listeners.add(new Listener(method, subscription));
            }
        }
        // The sort is stable, so listeners of one priority keep their registration order.
        listeners.sort(Comparator.comparing(listener -> listener.subscription().priority()));
    }

    /** Calls each listener that accepts the event; returns whether the event ended canceled. */
    public synchronized boolean post(final Event event) {
        for (final Listener listener : listeners) {
            if (!listener.method().getParameterTypes()[0].isInstance(event)
                    || event.isCanceled() && !listener.subscription().receiveCanceled()) {
                continue;
            }
            try {
                listener.method().invoke(null, event);
            } catch (final InvocationTargetException exception) {
                throw new IllegalStateException("Listener failed: " + listener.method(), exception.getCause());
            } catch (final IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return event.isCanceled();
    }
}
