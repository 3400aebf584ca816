// Stand-in for Forge 1.20.1 (not Forge's code): an event bus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> listener);

    /** Calls the listeners of that event type by priority, and says whether the event was cancelled. */
    boolean post(Event event);
}
