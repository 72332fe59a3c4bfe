// Stand-in for Minecraft 1.21.1's DismountHelper: finds a free spot to step off a vehicle.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DismountHelper {
    private DismountHelper() {}

    /**
     * Standing spot in the block column at pos (on whatever floor is there), or null if blocked, with no floor
     * or with a full block in it. checkDangerous concerns dangerous blocks, which this stand-in does not model.
     */
    public static Vec3 findSafeDismountLocation(EntityType<?> type, CollisionGetter level, BlockPos pos, boolean checkDangerous) {
        VoxelShape here = level.getBlockState(pos).getCollisionShape(level, pos);
        double floor;
        if (!here.isEmpty()) floor = here.bounds().maxY;
        else {
            VoxelShape below = level.getBlockState(pos.below()).getCollisionShape(level, pos.below());
            if (below.isEmpty()) return null;
            floor = Math.max(0.0, below.bounds().maxY - 1.0);
        }
        if (floor >= 1.0) return null;
        Vec3 at = new Vec3(pos.getX() + 0.5, pos.getY() + floor, pos.getZ() + 0.5);
        return level.noCollision(type.getDimensions().makeBoundingBox(at)) ? at : null;
    }
}
