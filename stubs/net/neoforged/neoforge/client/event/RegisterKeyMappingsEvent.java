// Stand-in for NeoForge's RegisterKeyMappingsEvent: the client mod-bus event that adds key mappings to the controls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) {
        // Only records the mapping; NeoForge's also adds it to the game options' key list.
        mappings.add(key);
    }

    // Stand-in only: the mappings registered, in order.
    public List<KeyMapping> getMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
