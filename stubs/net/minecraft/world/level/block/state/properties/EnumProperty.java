// Stand-in for Minecraft 1.21.1's EnumProperty: a block-state property over an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz) { super(name, clazz); }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz); }

    @Override public List<T> getPossibleValues() { return List.of(getValueClass().getEnumConstants()); }
}
