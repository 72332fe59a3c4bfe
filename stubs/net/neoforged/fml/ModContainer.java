// Stand-in for FML's ModContainer: one loaded mod, its mod bus and the configs it registered.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    // A mod bus like FML's: it only takes mod-bus events.
    public ModContainer(String modId) {
        this(modId, BusBuilder.builder().markerType(IModBusEvent.class).build());
    }

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        // Building a container marks its mod loaded here; FML's ModContainer constructor does not
        // change ModList.
        ModList.get().setLoaded(modId, true);
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        registerConfig(type, configSpec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        // Only records the config; FML also tracks it and loads its file.
        configs.add(new ModConfig(type, configSpec, this, fileName));
    }

    // Stand-in only: what registerConfig recorded, in order.
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
