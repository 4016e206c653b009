// Stand-in for Architectury's EventActor: a listener that acts on an event object and answers with a result.
package dev.architectury.event;

@FunctionalInterface
public interface EventActor<T> {
    EventResult act(T t);
}
