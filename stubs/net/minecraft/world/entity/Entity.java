// Stand-in for Minecraft 1.21.1's Entity: position, motion with block collision and step-up, riding, synced data, fire, saving.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    public boolean blocksBuilding;
    protected final SynchedEntityData entityData;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    public boolean noPhysics, noCulling, horizontalCollision, verticalCollision, hurtMarked;
    public float fallDistance;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private EntityDimensions dimensions;
    private AABB bb;
    private boolean onGround, shiftKeyDown, removed;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private int remainingFireTicks;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(Vec3.ZERO);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    public SynchedEntityData getEntityData() { return entityData; }
    public Level level() { return level; }
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }

    // ---- position and rotation ----
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(getX(), getY(), getZ()); }
    public Vec3 getPosition(float pt) {
        return new Vec3(Mth.lerp(pt, xo, getX()), Mth.lerp(pt, yo, getY()), Mth.lerp(pt, zo, getZ()));
    }
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = dimensions.makeBoundingBox(position);
    }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setYRot(yRot); setXRot(xRot);
        yRotO = yRot; xRotO = xRot;
    }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
    }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }
    protected void setRot(float yRot, float xRot) { setYRot(yRot % 360.0F); setXRot(xRot % 360.0F); }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float v) {}
    public void setYBodyRot(float v) {}
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) { setPos(x, y, z); setRot(yRot, xRot); }
    /**
     * Empty here, whereas Minecraft stores these coordinates as the base that its packets encode
     * moves against.
     */
    public void syncPacketPositionCodec(double x, double y, double z) {}
    public double distanceToSqr(Entity e) { return position.distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return position.distanceToSqr(v); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // ---- size ----
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    /**
     * Always STANDING here, whereas Minecraft reads the pose from synced data.
     */
    public Pose getPose() { return Pose.STANDING; }
    public void refreshDimensions() { dimensions = getDimensions(getPose()); bb = dimensions.makeBoundingBox(position); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.height() * 0.85F; }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB box) { bb = box; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public boolean shouldRenderAtSqrDistance(double d) {
        AABB b = getBoundingBox();
        // Uses the longest edge and no view scale, whereas Minecraft takes the mean edge length
        // times 64 and the entity view scale.
        double size = Math.max(b.maxX - b.minX, Math.max(b.maxY - b.minY, b.maxZ - b.minZ)) * 64.0;
        return d < size * size;
    }

    // ---- motion ----
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean v) { onGround = v; }
    public float maxUpStep() { return 0.0F; }
    public boolean isControlledByLocalInstance() {
        return getControllingPassenger() instanceof Player p ? p.isLocalPlayer() : isEffectiveAi();
    }
    public boolean isEffectiveAi() { return !level.isClientSide; }

    /** Moves by v, clipped axis by axis against full blocks and collidable entities, stepping up by maxUpStep(). */
    public void move(MoverType type, Vec3 v) {
        // The mover type is never read here, whereas Minecraft uses it to limit piston pushes and
        // to keep sneaking players off ledges.
        if (noPhysics) { setPos(position.add(v)); return; }
        Vec3 done = collide(v);
        setPos(position.add(done));
        horizontalCollision = !same(v.x, done.x) || !same(v.z, done.z);
        verticalCollision = v.y != done.y;
        onGround = verticalCollision && v.y < 0.0;
        if (onGround) {
            // Minecraft passes damageSources().fall() here, not the generic source.
            if (fallDistance > 0.0F) causeFallDamage(fallDistance, 1.0F, damageSources().generic());
            fallDistance = 0.0F;
        } else if (done.y < 0.0) fallDistance -= (float) done.y;
        Vec3 m = deltaMovement;
        setDeltaMovement(same(v.x, done.x) ? m.x : 0.0, verticalCollision ? 0.0 : m.y, same(v.z, done.z) ? m.z : 0.0);
    }

    private Vec3 collide(Vec3 v) {
        AABB box = getBoundingBox();
        List<AABB> walls = collisionBoxes(box.expandTowards(v).inflate(maxUpStep() + 1.0E-7));
        Vec3 done = clip(v, box, walls);
        boolean hitHorizontally = !same(v.x, done.x) || !same(v.z, done.z);
        boolean grounded = onGround || v.y != done.y && v.y < 0.0;
        float step = maxUpStep();
        if (step > 0.0F && grounded && hitHorizontally) {
            Vec3 up = clip(new Vec3(0, step, 0), box, walls);
            Vec3 across = clip(new Vec3(v.x, 0, v.z), box.move(up), walls).add(up);
            Vec3 down = clip(new Vec3(0, -across.y + v.y, 0), box.move(across), walls);
            Vec3 stepped = across.add(down);
            if (stepped.horizontalDistanceSqr() > done.horizontalDistanceSqr()) return stepped;
        }
        return done;
    }

    private List<AABB> collisionBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        // Each shape is reduced to its bounding box, so shapes such as stairs block as full
        // cuboids, whereas Minecraft collides with the exact shapes.
        for (VoxelShape s : level.getBlockCollisions(this, area)) out.add(s.bounds());
        for (VoxelShape s : level.getEntityCollisions(this, area)) out.add(s.bounds());
        return out;
    }

    private static Vec3 clip(Vec3 v, AABB box, List<AABB> walls) {
        double dy = v.y;
        for (AABB w : walls) dy = clipAxis(1, dy, box, w);
        box = box.move(0, dy, 0);
        boolean zFirst = Math.abs(v.x) < Math.abs(v.z);
        double dx = 0, dz = 0;
        if (zFirst) { dz = v.z; for (AABB w : walls) dz = clipAxis(2, dz, box, w); box = box.move(0, 0, dz); }
        dx = v.x;
        for (AABB w : walls) dx = clipAxis(0, dx, box, w);
        box = box.move(dx, 0, 0);
        if (!zFirst) { dz = v.z; for (AABB w : walls) dz = clipAxis(2, dz, box, w); }
        return new Vec3(dx, dy, dz);
    }

    /** Shortens a move along one axis (0 x, 1 y, 2 z) so the box stops at the wall. */
    private static double clipAxis(int axis, double d, AABB b, AABB w) {
        if (d == 0.0) return 0.0;
        double eps = 1.0E-7;
        boolean overlap = axis == 0 ? b.maxY > w.minY + eps && b.minY < w.maxY - eps && b.maxZ > w.minZ + eps && b.minZ < w.maxZ - eps
                : axis == 1 ? b.maxX > w.minX + eps && b.minX < w.maxX - eps && b.maxZ > w.minZ + eps && b.minZ < w.maxZ - eps
                : b.maxX > w.minX + eps && b.minX < w.maxX - eps && b.maxY > w.minY + eps && b.minY < w.maxY - eps;
        if (!overlap) return d;
        double bMin = axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ, bMax = axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
        double wMin = axis == 0 ? w.minX : axis == 1 ? w.minY : w.minZ, wMax = axis == 0 ? w.maxX : axis == 1 ? w.maxY : w.maxZ;
        if (d > 0.0 && bMax <= wMin + eps) return Math.min(d, wMin - bMax);
        if (d < 0.0 && bMin >= wMax - eps) return Math.max(d, wMax - bMin);
        return d;
    }

    private static boolean same(double a, double b) { return Math.abs(a - b) < 1.0E-5; }

    /**
     * Empty here, whereas Minecraft calls entityInside on each block the box touches.
     */
    protected void checkInsideBlocks() {}

    public boolean isInWater() { return inFluid(FluidTags.WATER); }
    public boolean isInLava() { return inFluid(FluidTags.LAVA); }
    /**
     * Counts any fluid block the box touches, whatever the fluid's height, whereas Minecraft
     * compares the fluid surface with the box and keeps the water result from its last fluid
     * update.
     */
    private boolean inFluid(TagKey<Fluid> tag) {
        AABB b = getBoundingBox().deflate(0.001);
        for (BlockPos p : BlockPos.betweenClosed(Mth.floor(b.minX), Mth.floor(b.minY), Mth.floor(b.minZ), Mth.floor(b.maxX), Mth.floor(b.maxY), Mth.floor(b.maxZ)))
            if (level.getFluidState(p).is(tag)) return true;
        return false;
    }

    // ---- ticking ----
    public void tick() { baseTick(); }

    public void baseTick() {
        yRotO = getYRot();
        xRotO = getXRot();
        if (isInWater()) { clearFire(); fallDistance = 0.0F; }
        if (isInLava() && !fireImmune()) {
            igniteForSeconds(15.0F);
            hurt(damageSources().lava(), 4.0F);
        }
        if (remainingFireTicks > 0 && !level.isClientSide) {
            if (fireImmune()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else {
                if (remainingFireTicks % 20 == 0 && !isInLava()) hurt(damageSources().onFire(), 1.0F);
                remainingFireTicks--;
            }
        }
    }

    /** Ticks this entity as a passenger: it keeps no motion of its own and sits where its vehicle puts it. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    // ---- riding ----
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public Entity getVehicle() { return vehicle; }
    public LivingEntity getControllingPassenger() { return null; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean isPassengerOfSameVehicle(Entity e) { return getRootVehicle() == e.getRootVehicle(); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    /**
     * No boarding cooldown check here, whereas Minecraft also refuses while the cooldown set on
     * dismount is running.
     */
    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown(); }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    /**
     * Sends no mount game event and fires no NeoForge mount event, both of which Minecraft does.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity e = vehicle; e.vehicle != null; e = e.vehicle) if (e.vehicle == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    /**
     * Sets no boarding cooldown and sends no dismount game event, unlike Minecraft.
     */
    public void stopRiding() {
        Entity v = vehicle;
        if (v != null) {
            vehicle = null;
            v.passengers.remove(this);
        }
    }

    public void ejectPassengers() { for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding(); }

    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction f) {
        if (hasPassenger(passenger)) f.accept(passenger, getX(), getY() + getBbHeight(), getZ());
    }

    public void onPassengerTurned(Entity passenger) {}

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    // ---- collisions and interaction ----
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean canBeCollidedWith() { return false; }
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean is(Entity e) { return this == e; }
    public boolean isSpectator() { return false; }
    /**
     * Always false here, whereas Minecraft reads the invisible flag from synced data.
     */
    public boolean isInvisible() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack getPickResult() { return null; }
    /**
     * No custom name, team style or hover text here, whereas Minecraft's getName prefers a custom
     * name and getDisplayName adds the rest.
     */
    public Component getDisplayName() { return type.getDescription(); }
    public Component getName() { return type.getDescription(); }

    // ---- damage and fire ----
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }
    /**
     * Lacks Minecraft's invulnerable-flag check and its check for fall-damage-immune entity types.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || source.is(DamageTypeTags.IS_FIRE) && fireImmune(); }
    public void markHurt() { hurtMarked = true; }
    /**
     * Minecraft also returns false here, but first skips fall-immune types and passes the fall on
     * to passengers, and this stub does neither.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }
    public boolean fireImmune() { return type.fireImmune(); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, Mth.floor(seconds * 20.0F)); }
    public void clearFire() { remainingFireTicks = 0; }
    /**
     * Reads only the local counter, whereas Minecraft also counts the synced burning flag on the
     * client.
     */
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }

    // ---- world effects ----
    public void gameEvent(Holder<GameEvent> event, Entity cause) { level.gameEvent(cause, event, position()); }
    public void gameEvent(Holder<GameEvent> event) { gameEvent(event, this); }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    /**
     * Plays even for silent entities, unlike Minecraft, which skips the sound when isSilent is
     * true.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- removal ----
    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }
    public void discard() { remove(); }
    /**
     * Minecraft also sends an entity death game event when an entity is killed.
     */
    public void kill() { remove(); }
    /**
     * Keeps no removal reason, whereas Minecraft records one and uses it to decide whether the
     * entity is saved.
     */
    protected void remove() {
        removed = true;
        stopRiding();
        ejectPassengers();
    }
    public boolean shouldBeSaved() { return !removed && !isPassenger(); }

    // ---- NeoForge multipart (IEntityExtension) ----
    public boolean isMultipartEntity() { return false; }
    public PartEntity<?>[] getParts() { return null; }

    // ---- saving ----
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // These keys differ from Minecraft's, which stores Pos, Motion and Rotation lists, a short
        // Fire value, air, fall distance and more, so real entity data won't match them.
        tag.putDouble("X", getX()); tag.putDouble("Y", getY()); tag.putDouble("Z", getZ());
        tag.putFloat("YRot", getYRot()); tag.putFloat("XRot", getXRot());
        tag.putUUID("UUID", uuid);
        tag.putInt("Fire", remainingFireTicks);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        moveTo(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        remainingFireTicks = tag.getInt("Fire");
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + id + " @ " + position + "]"; }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
