// Stand-in for Minecraft 1.21.1's RegistryAccess: the level's registry view, here a token over the built-in registries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
