// Stand-in for Forge 1.20.1 (not Forge's code): the event bus that dispatches to its listeners.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(EventPriority priority, boolean receiveCancelled, Class<?> type, Consumer<Object> call) {}

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(priority, receiveCancelled, eventType, event -> listener.accept(eventType.cast(event))));
        listeners.sort(Comparator.comparing(Listener::priority)); // stable: same priority keeps its order
    }

    @Override
    public boolean post(Event event) {
        List<Listener> now;
        synchronized (this) {
            now = List.copyOf(listeners);
        }
        for (Listener l : now) {
            if (l.type().isInstance(event) && (l.receiveCancelled() || !event.isCanceled())) l.call().accept(event);
        }
        // The cancelled flag is returned for any event type, whereas Forge's bus returns true only
        // for a cancelable event that was cancelled.
        return event.isCanceled();
    }
}
