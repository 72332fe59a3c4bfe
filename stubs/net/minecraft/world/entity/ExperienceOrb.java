// Stand-in for Minecraft 1.21.1's ExperienceOrb: an orb carrying experience points.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private static final int[] SIZES = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    /** Spawns orbs worth amount points in total at pos. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int v = getExperienceValue(amount);
            amount -= v;
            // Every orb is spawned as a new entity here, whereas Minecraft's award first tries to
            // merge each value into a nearby existing orb.
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, v));
        }
    }

    public static int getExperienceValue(int amount) {
        for (int s : SIZES) if (amount >= s) return s;
        return 1;
    }

    public int getValue() { return value; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) { value = tag.getInt("Value"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Value", value); }
}
