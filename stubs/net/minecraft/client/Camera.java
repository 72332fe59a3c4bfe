// Stand-in for Minecraft 1.21.1's Camera: the view position, placed at the viewer's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private Entity entity;
    private boolean detached;

    /**
     * Detached views stay at the eyes here; the real camera backs away in third person.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        Vec3 at = entity.getPosition(partialTick);
        setPosition(at.x, at.y + entity.getEyeHeight(), at.z);
    }

    protected void setPosition(double x, double y, double z) { position = new Vec3(x, y, z); }

    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public boolean isDetached() { return detached; }
}
