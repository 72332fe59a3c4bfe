// Stand-in for Minecraft 1.21.1's Containers: drops a container's items into the level as item entities.
package net.minecraft.world;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    public static void dropContents(Level level, Entity at, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, at.getX(), at.getY(), at.getZ(), container.getItem(i));
        }
    }

    /** Spawns the whole stack as one item entity and leaves the given stack empty. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        // One entity takes the whole stack at the exact point with no motion, whereas Minecraft
        // splits it into small random pieces at jittered spots with random motion.
        ItemEntity item = new ItemEntity(level, x, y, z, stack.split(stack.getCount()));
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }
}
