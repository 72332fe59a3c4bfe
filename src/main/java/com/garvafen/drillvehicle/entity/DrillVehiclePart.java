/*
 * Extends a parent vehicle's hitbox with extra pieces that hold no state of their own. Each part
 * has fixed scalable dimensions and passes damage, player interaction and pick-block requests
 * straight to its parent, and its is() check matches the parent too, so code comparing entities
 * sees a hit on the part as a hit on the vehicle. It syncs and saves nothing and reports that it
 * should not be saved.
 */
package com.garvafen.drillvehicle.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * A PartEntity that extends a {@link DrillVehicleEntity}'s collision footprint.
 * It forwards nearly every interaction (hurt, interact, pick result) straight
 * to the parent instead of handling anything itself.
 */
public class DrillVehiclePart extends PartEntity<DrillVehicleEntity> {

    private final EntityDimensions size;

    public DrillVehiclePart(DrillVehicleEntity parent, float width, float height) {
        super(parent);
        // The size field was still unset while the superclass constructor ran, so the bounding box
        // is rebuilt here now that getDimensions can return it.
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // nothing of its own to sync — the parent holds all the real state
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag compoundTag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag compoundTag) {
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        // The part's own invulnerability is checked first; anything it passes is then subject to
        // the parent's own hurt logic.
        if (isInvulnerableTo(source)) {
            return false;
        }
        return this.getParent().hurt(source, damage);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return this.getParent().interact(player, hand);
    }

    @Override
    public boolean is(Entity target) {
        return this == target || this.getParent() == target;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never written to disk on their own; their state all lives in the parent.
        return false;
    }

    @Override
    public ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }
}
