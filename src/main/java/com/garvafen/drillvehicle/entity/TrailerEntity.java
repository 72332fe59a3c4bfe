/*
 * A 54-slot storage cart that a DrillVehicleEntity tows by its hitch, with a hitbox made of twelve
 * TrailerPart pieces. Each server tick findTow resolves the vehicle from the saved UUID, and the
 * trailer then either follows the hitch or settles under gravity. Each client tick uses the synced
 * entity id in DATA_TOW to follow locally, or else interpolates toward server positions, and then
 * turns the wheels. After movement on both sides, the parts are repositioned and living entities
 * inside them are nudged out. Inventory changes rebuild a size-capped one-item-per-slot summary in
 * DATA_LOAD, which getLoad decodes and caches for display.
 */
package com.garvafen.drillvehicle.entity;

import com.garvafen.drillvehicle.ModItems;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TrailerEntity extends Entity implements GeoEntity, Container {
    /**
     * Six rows of nine, matching the ChestMenu.sixRows layout opened in interact.
     */
    public static final int SLOTS = 6 * 9;

    /**
     * Distance from the trailer's origin forward to its tow eye; follow places the origin this far
     * behind the vehicle's hitch so the eye lands on it.
     */
    public static final double EYE_FORWARD = 2.625;
    public static final double HITCH_BACK = 2.34;

    /**
     * spinWheels turns forward travel into degrees with this: moving 2.749 blocks adds one full
     * 360-degree turn.
     */
    private static final double WHEEL_CIRCUMFERENCE = 2.749;
    /**
     * Network entity id of the towing vehicle, 0 when unhitched; clients rely on this because they
     * never resolve towId.
     */
    private static final EntityDataAccessor<Integer> DATA_TOW =
            SynchedEntityData.defineId(TrailerEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<CompoundTag> DATA_LOAD =
            SynchedEntityData.defineId(TrailerEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * The part grid has four rows from PART_FORWARD and three columns from PART_SIDE; part i sits
     * in row i / 3 and column i % 3, so part 7 is row 2 (-0.60 forward), column 1 (centre).
     */
    private static final double[] PART_SIDE = { -0.86, 0.0, 0.86 };
    private static final double[] PART_FORWARD = { 1.08, 0.24, -0.60, -1.44 };
    private static final float PART_WIDTH = 0.88F;
    private static final float PART_HEIGHT = 2.15F;
    /**
     * Server parts are narrowed by this margin on each side and lowered once: 0.88 - 0.14 = 0.74
     * wide and 2.15 - 0.07 = 2.08 tall, while client parts keep the full size.
     */
    private static final float PART_SERVER_MARGIN = 0.07F;

    /**
     * Byte cap for one summary entry; LOAD_SYNC_BUDGET caps the whole list. An entry over either
     * limit is replaced by a bare stack of its item.
     */
    private static final int MAX_SHOWN_DATA = 1024;
    private static final int LOAD_SYNC_BUDGET = 32768;

    private final SimpleContainer items = new SimpleContainer(SLOTS);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Saved UUID of the vehicle; towMissing counts consecutive server ticks in which that vehicle
     * could not be resolved as towing this trailer.
     */
    private UUID towId;
    private int towMissing;
    private int hits;
    /**
     * Starts far in the past so the first hit always begins a fresh count in hurt.
     */
    private int lastHitTick = -1000;
    private float wheelSpin;
    private float wheelSpinO;

    /**
     * Target pose received through lerpTo, approached by tickLerp over lerpSteps ticks.
     */
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot;
    private int lerpSteps;

    private final TrailerPart[] parts;

    /**
     * Identity of the last DATA_LOAD tag decoded by getLoad; a new tag object means a resync
     * arrived and the list must be parsed again.
     */
    private CompoundTag shownLoadTag;
    private List<ItemStack> shownLoad = List.of();

    public TrailerEntity(EntityType<? extends TrailerEntity> type, Level level) {
        super(type, level);
        this.blocksBuilding = true;
        // Container changes that notify listeners rebuild the synced summary; removeItemNoUpdate
        // does not notify, so take calls updateLoad itself.
        this.items.addListener(container -> updateLoad());

        float margin = level.isClientSide ? 0.0F : PART_SERVER_MARGIN;
        this.parts = new TrailerPart[PART_FORWARD.length * PART_SIDE.length];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new TrailerPart(this,
                    PART_WIDTH - 2.0F * margin, PART_HEIGHT - margin);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_TOW, 0);
        builder.define(DATA_LOAD, new CompoundTag());
    }

    /**
     * Reads the server-side UUID, whereas isHitchedTo and getTowClient read the synced id and so
     * also work on the client.
     */
    public boolean isHitched() {
        return this.towId != null;
    }

    public boolean isTowedBy(DrillVehicleEntity vehicle) {
        return vehicle.getUUID().equals(this.towId);
    }

    public boolean isHitchedTo(Entity vehicle) {
        int id = this.entityData.get(DATA_TOW);
        return id != 0 && id == vehicle.getId();
    }

    /**
     * Sets both the saved UUID and the synced id, and clears the miss counter so an earlier
     * absence cannot trigger an unhitch.
     */
    public void hitchTo(DrillVehicleEntity vehicle) {
        this.towId = vehicle.getUUID();
        this.towMissing = 0;
        this.entityData.set(DATA_TOW, vehicle.getId());
    }

    public void unhitch() {
        this.towId = null;
        this.entityData.set(DATA_TOW, 0);
        // Zeroes velocity so settle starts from rest instead of carrying the last follow step.
        setDeltaMovement(Vec3.ZERO);
    }

    public Vec3 eyePos() {
        return position().add(DrillVehicleEntity.forward(getYRot()).scale(EYE_FORWARD));
    }

    public DrillVehicleEntity getTowClient() {
        int id = this.entityData.get(DATA_TOW);
        return id != 0 && level().getEntity(id) instanceof DrillVehicleEntity vehicle
                ? vehicle : null;
    }

    /**
     * The cache is compared by reference: entity data hands out the same tag object until a new
     * one is set, so unchanged data skips parsing.
     */
    public List<ItemStack> getLoad() {
        CompoundTag tag = this.entityData.get(DATA_LOAD);
        if (tag != this.shownLoadTag) {
            this.shownLoadTag = tag;
            List<ItemStack> load = new ArrayList<>();
            ListTag list = tag.getList("Load", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = loadShown(list.getCompound(i));
                if (!stack.isEmpty()) {
                    load.add(stack);
                }
            }
            this.shownLoad = load;
        }
        return this.shownLoad;
    }

    @Override
    public void tick() {
        super.tick();

        if (level().isClientSide) {
            DrillVehicleEntity tow = getTowClient();
            if (tow != null && tow.isAlive()) {
                // Cancels pending server interpolation so it cannot pull against the local follow
                // step.
                this.lerpSteps = 0;
                follow(tow);
            } else {
                tickLerp();
            }
            spinWheels();
        } else {
            DrillVehicleEntity tow = findTow();
            if (tow != null) {
                follow(tow);
            } else {
                settle();
            }
        }

        // Runs on both sides after movement, so parts and pushes use this tick's final position.
        updateParts();
        pushOutEntities();
    }

    private void updateParts() {
        Vec3 fwd = DrillVehicleEntity.forward(getYRot());
        // Perpendicular to forward in the horizontal plane, giving the sideways axis for PART_SIDE
        // offsets.
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        for (int i = 0; i < this.parts.length; i++) {
            double forward = PART_FORWARD[i / PART_SIDE.length];
            double side = PART_SIDE[i % PART_SIDE.length];
            TrailerPart part = this.parts[i];
            // Old positions are kept so part movement can be interpolated between ticks.
            part.xo = part.getX();
            part.yo = part.getY();
            part.zo = part.getZ();
            part.setPos(
                    getX() + fwd.x * forward + right.x * side,
                    getY(),
                    getZ() + fwd.z * forward + right.z * side);
        }
    }

    private void pushOutEntities() {
        // The inflated box only gathers candidates; the exact overlap test against every part
        // follows.
        AABB area = getBoundingBox().inflate(2.5, 0.5, 2.5);
        List<Entity> nearby = level().getEntities(this, area,
                candidate -> candidate instanceof LivingEntity
                        && !candidate.isSpectator() && !candidate.isPassenger());
        for (Entity entity : nearby) {
            // Shrinking the entity's box by 0.05 means merely touching a part face does not count
            // as being inside.
            AABB box = entity.getBoundingBox().deflate(0.05);
            boolean inside = false;
            for (TrailerPart part : this.parts) {
                inside |= box.intersects(part.getBoundingBox());
            }
            if (!inside) {
                continue;
            }
            double dx = entity.getX() - getX();
            double dz = entity.getZ() - getZ();
            double length = Math.sqrt(dx * dx + dz * dz);
            // An entity standing exactly on the centre has no direction away from it, so it is
            // pushed along +X.
            if (length < 0.01) {
                dx = 1.0;
                dz = 0.0;
                length = 1.0;
            }
            // A fixed 0.08 per tick horizontal push away from the trailer's centre, with no
            // vertical part.
            entity.push(dx / length * 0.08, 0.0, dz / length * 0.08);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i].setId(id + i + 1);
            }
        }
    }

    /**
     * Returns null whenever the vehicle is unloaded, dead or no longer towing this trailer; after
     * more than 100 such ticks in a row the trailer unhitches itself. A vehicle in shaft mode
     * drops the trailer. Entity ids are not kept across loads, so DATA_TOW is refreshed from the
     * live vehicle.
     */
    private DrillVehicleEntity findTow() {
        if (this.towId == null || !(level() instanceof ServerLevel server)) {
            return null;
        }
        if (!(server.getEntity(this.towId) instanceof DrillVehicleEntity vehicle)
                || !vehicle.isAlive() || !vehicle.isTowing(this)) {
            if (++this.towMissing > 100) {
                unhitch();
            }
            return null;
        }
        this.towMissing = 0;
        if (vehicle.isShaftMode()) {
            vehicle.dropTrailer(this);
            return null;
        }
        if (this.entityData.get(DATA_TOW) != vehicle.getId()) {
            this.entityData.set(DATA_TOW, vehicle.getId());
        }
        return vehicle;
    }

    private void follow(DrillVehicleEntity tow) {
        Vec3 hitch = tow.hitchPos();
        Vec3 here = position();
        double dx = hitch.x - here.x;
        double dz = hitch.z - here.z;

        float yaw = getYRot();
        // When the origin is almost on the hitch, the direction is undefined, so the previous yaw
        // is kept.
        if (dx * dx + dz * dz > 1.0e-6) {
            yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        }

        Vec3 dir = DrillVehicleEntity.forward(yaw);
        // The target origin lies EYE_FORWARD behind the hitch along the new heading, so the eye
        // meets the hitch.
        double tx = hitch.x - dir.x * EYE_FORWARD;
        double tz = hitch.z - dir.z * EYE_FORWARD;
        double gapX = tx - here.x;
        double gapZ = tz - here.z;

        // Слишком далеко от сцепки — переносим прицеп сразу к ней.
        if (gapX * gapX + gapZ * gapZ > 9.0 || Math.abs(tow.getY() - here.y) > 3.0) {
            // 9.0 is a squared distance, so the snap happens beyond 3 blocks sideways or 3 blocks
            // vertically, and the height is taken from the vehicle.
            setPos(tx, tow.getY(), tz);
            setDeltaMovement(Vec3.ZERO);
        } else {
            // On ground a small -0.04 keeps contact with it; in the air, gravity adds -0.08 per
            // tick down to -1.5.
            double fall = onGround() ? -0.04 : Math.max(getDeltaMovement().y - 0.08, -1.5);
            move(MoverType.SELF, new Vec3(gapX, fall, gapZ));
            // Velocity is recorded as the displacement actually achieved after collisions, not the
            // requested gap.
            setDeltaMovement(new Vec3(getX() - here.x, onGround() ? 0.0 : fall, getZ() - here.z));
        }
        setYRot(yaw);
    }

    /**
     * Horizontal speed halves every tick (0.4, 0.2, 0.1 ...). The move is skipped once the trailer
     * is on the ground and nearly still, so a resting trailer does no collision work.
     */
    private void settle() {
        Vec3 v = getDeltaMovement();
        double fall = onGround() ? 0.0 : Math.max(v.y - 0.08, -2.0);
        Vec3 next = new Vec3(v.x * 0.5, fall, v.z * 0.5);
        if (!onGround() || next.horizontalDistanceSqr() > 1.0e-6) {
            move(MoverType.SELF, next);
        }
        setDeltaMovement(next.x, onGround() ? 0.0 : fall, next.z);
    }

    @Override
    public float maxUpStep() {
        // A step height above one block lets the trailer climb full blocks behind the vehicle.
        return 1.1F;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        // The body itself is neither solid nor collidable; the parts report canBeCollidedWith true
        // and provide the solid hitbox.
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpSteps = 3;
    }

    private void tickLerp() {
        if (this.lerpSteps > 0) {
            // Each tick covers 1/steps of the remaining gap: first a third, then half of the rest,
            // then all of it, so the pose lands exactly on the third tick.
            double x = getX() + (this.lerpX - getX()) / this.lerpSteps;
            double y = getY() + (this.lerpY - getY()) / this.lerpSteps;
            double z = getZ() + (this.lerpZ - getZ()) / this.lerpSteps;
            // wrapDegrees turns the yaw the short way, so going from 350 to 10 turns +20 and not
            // -340.
            setYRot(getYRot() + Mth.wrapDegrees(this.lerpYRot - getYRot()) / this.lerpSteps);
            this.lerpSteps--;
            setPos(x, y, z);
        }
    }

    private void spinWheels() {
        this.wheelSpinO = this.wheelSpin;
        Vec3 fwd = DrillVehicleEntity.forward(getYRot());
        // Displacement projected on the heading; it is signed, so reversing spins the wheels
        // backwards.
        double moved = (getX() - this.xo) * fwd.x + (getZ() - this.zo) * fwd.z;
        // Jumps of a block or more in one tick, such as snaps and teleports, add no spin.
        if (Math.abs(moved) < 1.0) {
            this.wheelSpin += (float) (moved / WHEEL_CIRCUMFERENCE * 360.0);
        }
        // Whole turns are removed from both the current and previous angle, which keeps their
        // difference for interpolation; 3610 becomes 10.
        if (Math.abs(this.wheelSpin) > 3600.0F) {
            float turns = 360.0F * (int) (this.wheelSpin / 360.0F);
            this.wheelSpin -= turns;
            this.wheelSpinO -= turns;
        }
    }

    public float getWheelSpin(float partialTick) {
        return Mth.lerp(partialTick, this.wheelSpinO, this.wheelSpin);
    }

    /**
     * Render offset from the trailer's interpolated eye to the vehicle's interpolated hitch point,
     * using the vehicle's own hitchBack. Gaps of 1.5 blocks or more (2.25 squared) return zero so
     * a large mismatch is not drawn as a jump.
     */
    public Vec3 hitchCorrection(float partialTick) {
        DrillVehicleEntity tow = getTowClient();
        if (tow == null) {
            return Vec3.ZERO;
        }
        Vec3 back = DrillVehicleEntity.forward(
                Mth.rotLerp(partialTick, tow.yRotO, tow.getYRot())).scale(-tow.hitchBack());
        Vec3 ahead = DrillVehicleEntity.forward(
                Mth.rotLerp(partialTick, this.yRotO, getYRot())).scale(EYE_FORWARD);
        double dx = Mth.lerp(partialTick, tow.xOld, tow.getX()) + back.x
                - (Mth.lerp(partialTick, this.xOld, getX()) + ahead.x);
        double dz = Mth.lerp(partialTick, tow.zOld, tow.getZ()) + back.z
                - (Mth.lerp(partialTick, this.zOld, getZ()) + ahead.z);
        return dx * dx + dz * dz < 2.25 ? new Vec3(dx, 0.0, dz) : Vec3.ZERO;
    }

    public ItemStack store(ItemStack stack) {
        // Returns what did not fit, or the empty stack unchanged.
        return stack.isEmpty() ? stack : this.items.addItem(stack);
    }

    /**
     * Removes the whole first matching stack in slot order, or returns EMPTY if none matches.
     */
    public ItemStack take(Predicate<ItemStack> wanted) {
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = this.items.getItem(i);
            if (!stack.isEmpty() && wanted.test(stack)) {
                ItemStack taken = this.items.removeItemNoUpdate(i);
                updateLoad();
                return taken;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Server only; each non-empty slot contributes a count-one copy. Fallback entries still use up
     * budget, so once it runs low every later slot is shown as a bare item. Example: a 1500-byte
     * entry exceeds the 1024 cap and is re-encoded from the item alone.
     */
    private void updateLoad() {
        if (level().isClientSide) {
            return;
        }
        ListTag list = new ListTag();
        int budget = LOAD_SYNC_BUDGET;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = this.items.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            CompoundTag entry = saveShown(stack.copyWithCount(1));
            int size = sizeOf(entry);
            if (size > MAX_SHOWN_DATA || size > budget) {
                entry = saveShown(new ItemStack(stack.getItem()));
                size = sizeOf(entry);
            }
            budget -= size;
            list.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Load", list);
        this.entityData.set(DATA_LOAD, tag);
    }

    private CompoundTag saveShown(ItemStack stack) {
        return (CompoundTag) stack.save(level().registryAccess());
    }

    private ItemStack loadShown(CompoundTag entry) {
        return ItemStack.parseOptional(level().registryAccess(), entry);
    }

    /**
     * Measures the uncompressed NBT encoding; any failure returns MAX_VALUE, so that entry always
     * falls back to the bare item.
     */
    private static int sizeOf(CompoundTag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            NbtIo.write(tag, out);
        } catch (IOException | RuntimeException e) {
            return Integer.MAX_VALUE;
        }
        return bytes.size();
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return this.items.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return this.items.removeItem(slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return this.items.removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        this.items.setItem(slot, stack);
    }

    @Override
    public void setChanged() {
        this.items.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Within 8 blocks (64 squared) of the trailer.
        return !isRemoved() && player.distanceToSqr(this) < 64.0;
    }

    @Override
    public void clearContent() {
        this.items.clearContent();
    }

    /**
     * Sneaking picks the trailer up only when it is empty (creative players get no item), and the
     * pickup item goes to the ground if the inventory is full. Otherwise the server opens the
     * six-row chest view on this container.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isSecondaryUseActive()) {
            if (level().isClientSide) {
                return InteractionResult.SUCCESS;
            }
            if (!isEmpty()) {
                player.displayClientMessage(
                        Component.translatable("message.drillvehicle.trailer_not_empty"), true);
                return InteractionResult.CONSUME;
            }
            if (!player.getAbilities().instabuild) {
                ItemStack item = new ItemStack(ModItems.TRAILER.get());
                if (!player.addItem(item)) {
                    spawnAtLocation(item);
                }
            }
            // Release runs before discard so the vehicle stops referencing a removed trailer.
            release();
            discard();
            return InteractionResult.CONSUME;
        }
        if (!level().isClientSide) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, opener) -> ChestMenu.sixRows(id, inventory, this),
                    Component.translatable("container.drillvehicle.trailer")));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Only player-caused damage counts. Creative breaks the trailer at once without its item;
     * other players need four hits, each within 100 ticks of the previous one.
     */
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) {
            return false;
        }
        if (!(source.getEntity() instanceof Player player)) {
            return false;
        }
        if (player.getAbilities().instabuild) {
            destroy(false);
            return true;
        }
        // Hits at ticks 10, 50, 120 and 150 count 1, 2, 3, 4 and break it; a gap over 100 ticks
        // restarts the count at 1.
        this.hits = this.tickCount - this.lastHitTick > 100 ? 1 : this.hits + 1;
        this.lastHitTick = this.tickCount;
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.3F, 1.6F);
        if (this.hits >= 4) {
            destroy(true);
        }
        return true;
    }

    /**
     * The contents always drop; the trailer item drops only when dropItem is true.
     */
    private void destroy(boolean dropItem) {
        release();
        Containers.dropContents(level(), this, this.items);
        if (dropItem) {
            spawnAtLocation(new ItemStack(ModItems.TRAILER.get()));
        }
        discard();
    }

    /**
     * Clears the vehicle's side only if that vehicle still tows this trailer, then always
     * unhitches locally.
     */
    private void release() {
        if (this.towId != null && level() instanceof ServerLevel server
                && server.getEntity(this.towId) instanceof DrillVehicleEntity vehicle
                && vehicle.isTowing(this)) {
            vehicle.clearTrailer();
        }
        unhitch();
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(ModItems.TRAILER.get());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Existing items are cleared first so a reload leaves no stale stacks; slot bytes are read
        // unsigned, and slots 54 and above are ignored.
        this.towId = tag.hasUUID("Tow") ? tag.getUUID("Tow") : null;
        this.items.clearContent();
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            if (slot < SLOTS) {
                this.items.setItem(slot,
                        ItemStack.parseOptional(level().registryAccess(), entry));
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.towId != null) {
            tag.putUUID("Tow", this.towId);
        }
        ListTag list = new ListTag();
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = this.items.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                // Every slot index below 54 fits in a signed byte.
                entry.putByte("Slot", (byte) i);
                list.add(stack.save(level().registryAccess(), entry));
            }
        }
        tag.put("Items", list);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
