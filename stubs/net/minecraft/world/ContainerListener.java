// Stand-in for Minecraft 1.21.1's ContainerListener: told when a SimpleContainer changes.
package net.minecraft.world;

@FunctionalInterface
public interface ContainerListener {
    void containerChanged(Container container);
}
