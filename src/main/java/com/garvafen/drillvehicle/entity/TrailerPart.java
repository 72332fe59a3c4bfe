/*
 * A fixed-size hitbox piece of a TrailerEntity that passes damage, interaction and pick-block to
 * its parent trailer. The parent creates, positions and numbers the parts; they have no synced
 * data and are never saved. The size given at construction is returned for every pose.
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

public class TrailerPart extends PartEntity<TrailerEntity> {
    private final EntityDimensions size;

    public TrailerPart(TrailerEntity parent, float width, float height) {
        super(parent);
        this.size = EntityDimensions.scalable(width, height);
        // The size field is set before this call, so the bounding box is built from the part's own
        // dimensions.
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean canBeCollidedWith() {
        // Parts are solid, unlike the parent body, so entities collide with the trailer's shape.
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part's own invulnerability is checked first; the parent then applies its
        // hit-counting rules.
        return !isInvulnerableTo(source) && getParent().hurt(source, amount);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return getParent().interact(player, hand);
    }

    @Override
    public boolean is(Entity entity) {
        return this == entity || getParent() == entity;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public ItemStack getPickResult() {
        return getParent().getPickResult();
    }
}
