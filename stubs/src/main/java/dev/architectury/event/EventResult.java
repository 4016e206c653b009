// Stand-in for Architectury's EventResult: the answer of a listener; "pass" lets the event go on to the others.
package dev.architectury.event;

public final class EventResult {
    private static final EventResult PASS = new EventResult();

    private EventResult() {
    }

    public static EventResult pass() {
        return PASS;
    }
}
