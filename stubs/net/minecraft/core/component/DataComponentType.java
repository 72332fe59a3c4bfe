// Stand-in for Minecraft 1.21.1's DataComponentType: the key type of an item stack's components.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
