// Stand-in for NeoForge's TagsUpdatedEvent: posted when tag data has been (re)loaded.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
}
