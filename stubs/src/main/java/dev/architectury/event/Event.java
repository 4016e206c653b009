// Stand-in for Architectury's Event: listeners registered on it, called through its invoker.
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);
}
