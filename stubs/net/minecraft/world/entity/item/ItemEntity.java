// Stand-in for Minecraft 1.21.1's ItemEntity: a dropped item stack that falls and waits to be picked up.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay, age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(random.nextDouble() * 0.2 - 0.1, 0.2, random.nextDouble() * 0.2 - 0.1);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        Vec3 m = getDeltaMovement();
        setDeltaMovement(m.x, m.y - 0.04, m.z);
        move(MoverType.SELF, getDeltaMovement());
        m = getDeltaMovement();
        double drag = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(m.x * drag, m.y * 0.98, m.z * drag);
        if (++age >= 6000 || item.isEmpty()) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * Only the age is loaded and saved here, whereas Minecraft also stores the item stack, the
     * pickup delay and the health.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getInt("Age"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putInt("Age", age); }
}
