// Stand-in for GeckoLib 4.5's BoneSnapshot: a copy of a bone's offset, rotation and scale at one moment.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

public class BoneSnapshot {
    /**
     * Final here, whereas GeckoLib's snapshot is updated in place as animations run.
     */
    private final float offsetX, offsetY, offsetZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ;

    public BoneSnapshot(GeoBone bone) {
        offsetX = bone.getPosX(); offsetY = bone.getPosY(); offsetZ = bone.getPosZ();
        rotX = bone.getRotX(); rotY = bone.getRotY(); rotZ = bone.getRotZ();
        scaleX = bone.getScaleX(); scaleY = bone.getScaleY(); scaleZ = bone.getScaleZ();
    }

    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
}
