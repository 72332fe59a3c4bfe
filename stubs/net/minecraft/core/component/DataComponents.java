// Stand-in for Minecraft 1.21.1's DataComponents: the component types the mod uses.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name) {
        // Unregistered here, unlike the game's component types.
        return new DataComponentType<T>() {
            @Override
            public String toString() { return "minecraft:" + name; }
        };
    }
}
