// Stand-in for Minecraft 1.21.1's CollisionGetter: a block view that answers box collision checks.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public interface CollisionGetter extends BlockGetter {
    boolean noCollision(Entity entity, AABB box);

    default boolean noCollision(AABB box) { return noCollision(null, box); }
}
