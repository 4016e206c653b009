// Stand-in for Architectury's EventFactory: makes an event whose invoker calls each registered listener.
package dev.architectury.event;

import java.util.ArrayList;
import java.util.List;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<EventActor<T>> createEventResult() {
        return new ActorEvent<>();
    }

    /** Not public, as the real implementing class: callers reach register through the Event interface. */
    private static final class ActorEvent<T> implements Event<EventActor<T>> {
        private final List<EventActor<T>> listeners = new ArrayList<>();

        @Override
        public EventActor<T> invoker() {
            return t -> {
                List.copyOf(listeners).forEach(listener -> listener.act(t));
                return EventResult.pass();
            };
        }

        @Override
        public void register(EventActor<T> listener) {
            listeners.add(listener);
        }
    }
}
