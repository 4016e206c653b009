// Stand-in for NeoForge's RegisterKeyMappingsEvent: mods add their key mappings (mod bus).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public void register(KeyMapping keyMapping) {
        keyMappings.add(keyMapping);
    }

    /** For the host: the mappings registered, in order. */
    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }
}
