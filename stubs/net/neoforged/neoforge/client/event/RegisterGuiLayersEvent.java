// Stand-in for NeoForge's RegisterGuiLayersEvent: the client mod-bus event that adds HUD layers in order.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    // Stand-in only: one named layer; null for the vanilla hotbar, which draw nothing here.
    public record Entry(ResourceLocation id, LayeredDraw.Layer layer) {}

    private final List<Entry> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        // Only the hotbar is present at start; NeoForge's event starts with every vanilla layer,
        // so registering above any other vanilla layer throws here.
        layers.add(new Entry(VanillaGuiLayers.HOTBAR, null));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = indexOf(other);
        if (at < 0) throw new IllegalArgumentException("Unknown GUI layer " + other);
        if (indexOf(id) >= 0) throw new IllegalArgumentException("Duplicate GUI layer " + id);
        layers.add(at + 1, new Entry(id, layer));
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id().equals(id)) return i;
        return -1;
    }

    // Stand-in only: all layers, bottom to top.
    public List<Entry> getLayers() {
        return Collections.unmodifiableList(layers);
    }
}
