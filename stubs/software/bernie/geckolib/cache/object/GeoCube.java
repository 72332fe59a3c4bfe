// Stand-in for GeckoLib 4.5's GeoCube: one box of a bone, by its origin and size in model pixels.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(Vec3 origin, Vec3 size) {}
