// Stand-in for Minecraft 1.21.1's HitResult: where a ray or click landed.
package net.minecraft.world.phys;

/**
 * No getType here; Minecraft's HitResult has one.
 */
public abstract class HitResult {
    protected final Vec3 location;
    protected HitResult(Vec3 location) { this.location = location; }
    public Vec3 getLocation() { return location; }
}
