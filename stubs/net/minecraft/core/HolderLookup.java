// Stand-in for Minecraft 1.21.1's HolderLookup: only the Provider token passed to item (de)serialization.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
