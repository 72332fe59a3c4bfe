// Stand-in for Minecraft 1.21.1's LivingEntity: health, effects, movement inputs, head/body yaw, gravity when free.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    public float xxa, yya, zza;
    public float yHeadRot, yHeadRotO, yBodyRot, yBodyRotO;
    private float health = 20.0F;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float v) { yHeadRot = v; }
    @Override public void setYBodyRot(float v) { yBodyRot = v; }
    @Override public float maxUpStep() { return 0.6F; }

    public float getHealth() { return health; }
    public void setHealth(float v) { health = Math.max(0.0F, Math.min(v, getMaxHealth())); }
    /**
     * This is always 20 here, whereas Minecraft reads the max-health attribute.
     */
    public float getMaxHealth() { return 20.0F; }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        markHurt();
        // The full amount comes straight off health here, with no armour, resistance or hurt
        // cooldown as in Minecraft.
        setHealth(health - amount);
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getAmplifier() >= effect.getAmplifier() && old.getDuration() >= effect.getDuration()) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    @Override
    public void baseTick() {
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        super.baseTick();
        activeEffects.values().removeIf(e -> !e.tick());
    }

    /** Entities moved by this side fall and slide with simple drag; passengers are placed by their vehicle. */
    @Override
    public void tick() {
        super.tick();
        if (!isPassenger() && isControlledByLocalInstance()) {
            Vec3 m = getDeltaMovement();
            setDeltaMovement(m.x, m.y - 0.08, m.z);
            move(MoverType.SELF, getDeltaMovement());
            m = getDeltaMovement();
            setDeltaMovement(m.x * 0.91, m.y * 0.98, m.z * 0.91);
        }
    }

    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && !isRemoved() && !level().isClientSide) {
            Vec3 at = vehicle.getDismountLocationForPassenger(this);
            moveTo(at.x, at.y, at.z);
        }
    }
}
