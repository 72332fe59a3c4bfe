package com.garvafen.drillvehicle.entity;
import com.garvafen.drillvehicle.DrillFuels;
import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.item.UpgradeType;
import com.garvafen.drillvehicle.menu.DrillVehicleMenu;
import java.util.List;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;

public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {

    private static final EntityDataAccessor<Boolean> DATA_DRILL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_FUEL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_DRILL_BUSY =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_AUTO_STATE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);

    /* Probe points in vehicle-local space {forward, side}, checked for collisions
     * before the vehicle moves. */
    private static final double[][] FRONT_PROBES = {{1.7, -0.8}, {1.7, 0.0}, {1.7, 0.8}, {2.3, -0.8}, {2.3, 0.0}, {2.3, 0.8}};
    private static final double[][] DRILL_PROBES = {{2.9, 0.0}, {3.5, 0.0}, {4.1, 0.0}};
    private static final double[][] REAR_PROBES = {{-1.8, -0.8}, {-1.8, 0.0}, {-1.8, 0.8}, {-2.3, -0.8}, {-2.3, 0.0}, {-2.3, 0.8}};
    /** Bulldozer blade. */
    private static final double[][] BLADE_PROBES = {{3.05, -1.7}, {3.05, -0.85}, {3.05, 0.0}, {3.05, 0.85}, {3.05, 1.7}};
    /** Excavator bucket. */
    private static final double[][] BUCKET_PROBES = {{3.2, 0.38}};
    /** Asphalt paver hopper. */
    private static final double[][] HOPPER_PROBES = {{3.2, -0.9}, {3.2, 0.9}, {3.6, 0.0}};
    /** Tractor front. */
    private static final double[][] TRACTOR_FRONT_PROBES = {{3.4, -0.6}, {3.4, 0.6}, {4.6, -1.2}, {4.6, 0.0}, {4.6, 1.2}, {5.3, -1.2}, {5.3, 0.0}, {5.3, 1.2}};
    private static final double[][] TRACTOR_REAR_PROBES = {{-2.7, -1.2}, {-2.7, 0.0}, {-2.7, 1.2}, {-3.4, -1.2}, {-3.4, 0.0}, {-3.4, 1.2}};
    /** Feller head. */
    private static final double[][] FELLER_HEAD_PROBES = {{3.0, 0.4}, {3.8, 0.4}, {4.5, 0.4}};

    private final DrillVehiclePart[] parts;
    /** Vehicle variant flags. */
    private final boolean bulldozer;
    private final boolean excavator;
    private final boolean paver;
    private final boolean tractor;
    private final boolean feller;
    private final double[] partForward;
    private final double[] partSide;
    private final double[] partY;

    /** Slot 0 takes fuel items, slot 1 collects their empty containers. */
    private final SimpleContainer fuelInventory = new SimpleContainer(118);

    private float speed;
    private float deltaYaw;
    private int fuel;
    private Vec3 lastFuelPos;
    private float lastFuelYaw;

    /* ---- client interpolation of the server position ---- */
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private double lerpYRot;

    /** Signed forward displacement per tick — negative while reversing. */
    private float visualSpeed;
    /** Signed yaw change per tick. */
    private float visualTurn;
    private boolean drillBusy;
    /** Nose pitch, smoothed toward its target. */
    private float pitch;
    private float pitchO;
    private float targetPitch;
    /** Moving averages of vertical and forward motion, used as the slope signal. */
    private double avgRise;
    private double avgRun;

    private void controlVehicle() {
        LivingEntity passenger = this.getControllingPassenger();
        float forwardInput = passenger != null ? passenger.zza : 0.0F;
        float turnInput = passenger != null ? passenger.xxa : 0.0F;

        // Unmanned autopilot supplies its own inputs.
        if (passenger == null && !this.level().isClientSide && this.isAutopilot()) {
            float[] auto = this.autopilotInput();
            forwardInput = auto[0];
            turnInput = auto[1];
        }

        // No driving in shaft mode or while transforming.
        if (this.isShaftMode() || this.isTransforming()) {
            forwardInput = 0.0F;
            turnInput = 0.0F;
        }

        // Feller stands still while felling.
        boolean pinnedFell = this.feller && this.fellPhase() != 0;
        if (pinnedFell) {
            forwardInput = 0.0F;
            turnInput = 0.0F;
            // Speed is cleared directly so the vehicle doesn't coast while felling.
            this.speed = 0.0F;
        }

        // While the excavator arm is operating, forward input is disabled;
        // reversing is still allowed.
        if (this.excavator && this.isDrillOn() && forwardInput > 0.1F) {
            forwardInput = 0.0F;
            // The hint is shown on the client at most once every 40 ticks.
            if (this.level().isClientSide && this.tickCount % 40 == 0
                    && passenger instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "message.drillvehicle.arm_forward",
                        Component.keybind("key.drillvehicle.drill")), true);
            }
        }

        // No fuel: no driving.
        if (passenger != null && !this.hasFuel(passenger)) {
            if ((Math.abs(forwardInput) > 0.1F || Math.abs(turnInput) > 0.1F)
                    && this.level().isClientSide && this.tickCount % 40 == 0
                    && passenger instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("message.drillvehicle.no_fuel"), true);
            }
            forwardInput = 0.0F;
            turnInput = 0.0F;
        }

        // MAX_SPEED is per second; dividing by 20 gives blocks per tick. A tractor with its head
        // off gets ×1.35, with it on ×0.7, and a working paver gets ×0.6.
        float maxSpeed = (float) (DrillVehicleConfig.MAX_SPEED.get() / 20.0)
                * this.engineMultiplier()
                * (this.paver && this.isDrillOn() ? 0.6F : this.tractor ? (this.isDrillOn() ? 0.7F : 1.35F) : 1.0F);
        // A working excavator reverses at 0.3 of maxSpeed; everything else reverses at 0.6.
        float reverseSpeed = maxSpeed * (this.excavator && this.isDrillOn() ? 0.3F : 0.6F);
        float targetSpeed;
        if (forwardInput > 0.1F) {
            targetSpeed = maxSpeed;
        } else if (forwardInput < -0.1F) {
            targetSpeed = -reverseSpeed;
        } else {
            targetSpeed = 0.0F;
        }

        if (targetSpeed == 0.0F) {
            // Coasting.
            this.speed *= 0.8F;
        } else if (Math.signum(targetSpeed) != Math.signum(this.speed) && Math.abs(this.speed) > 0.001F) {
            // Pressing against the current direction sheds 25% per tick until speed drops below
            // 0.001 and normal acceleration takes over.
            this.speed *= 0.75F;
        } else {
            // Speed rises by at most 0.006 per tick and falls by at most 0.012. With MAX_SPEED
            // 4.0, maxSpeed is 4.0 / 20 = 0.2 blocks per tick, reached from rest in about 34
            // ticks.
            this.speed += Mth.clamp(targetSpeed - this.speed, -0.012F, 0.006F);
        }
        // Small residues snap to zero so the coasting decay cannot leave the vehicle creeping.
        if (Math.abs(this.speed) < 0.0005F) {
            this.speed = 0.0F;
        }

        if (this.isInWater()) {
            this.speed = Mth.clamp(this.speed, -reverseSpeed * 0.5F, maxSpeed * 0.5F);
        }
        if (this.isInLava()) {
            this.speed = Math.min(this.speed, maxSpeed * 0.6F);
        }

        // Steering.
        this.deltaYaw = 0.0F;
        if (pinnedFell) {
            // Turn toward the felling target.
            float aim = this.fellAimOffset();
            if (aim != 0.0F) {
                this.deltaYaw = Mth.clamp(aim, -2.5F, 2.5F);
                this.setYRot(this.getYRot() + this.deltaYaw);
            }
        } else if (Math.abs(turnInput) > 0.1F) {
            // The turn input is negated, so a positive xxa lowers the yaw. A tractor's rate comes
            // from tractorTurn; every other vehicle turns 2.5° per tick.
            this.deltaYaw = -Math.signum(turnInput) * (this.tractor ? this.tractorTurn(maxSpeed) : 2.5F);
            this.setYRot(this.getYRot() + this.deltaYaw);
        } else if (passenger != null && !this.isShaftMode() && !this.isTransforming()) {
            // No steering input: ease the hull onto the nearest right angle when close to it.
            float nearest = Math.round(this.getYRot() / 90.0F) * 90.0F;
            float off = Mth.wrapDegrees(nearest - this.getYRot());
            if (Math.abs(off) > 0.001F && Math.abs(off) < 4.0F) {
                this.deltaYaw = Mth.clamp(off, -1.0F, 1.0F);
                this.setYRot(this.getYRot() + this.deltaYaw);
            }
        }

        Vec3 fwd = forward(this.getYRot());
        double y = this.getDeltaMovement().y;
        if (this.isInWater()) {
            y = Math.max(y - 0.02, -0.15);
        } else if (this.onGround()) {
            // A fixed small downward speed keeps the vehicle pressed onto the ground instead of
            // accumulating gravity.
            y = -0.04;
        } else if (this.isInLava()) {
            y = Math.max(y - 0.03, -0.12);
        } else {
            // In the air, gravity adds 0.08 per tick, capped at 2.0 blocks per tick downward.
            y = Math.max(y - 0.08, -2.0);
        }

        // Decide whether the vehicle is blocked this tick: by the busy head, or by
        // terrain in the probed volume ahead or behind.
        boolean headBlocked;
        if (passenger == null && !this.level().isClientSide && this.isAutopilot()) {
            // Autopilot uses the server-side drillBusy field rather than the synced flag.
            headBlocked = this.speed > 0.0F && this.drillBusy;
        } else if (this.isDrillOn() && this.speed > 0.0F && !this.paver && !this.tractor && !this.feller) {
            headBlocked = this.entityData.get(DATA_DRILL_BUSY);
        } else if (this.excavator && this.isDrillOn() && this.speed < 0.0F
                && this.entityData.get(DATA_DRILL_BUSY)) {
            headBlocked = true;
        } else {
            headBlocked = this.blockedAhead(this.speed, fwd);
        }
        // A blocked tick stops the vehicle outright instead of moving it part of the way.
        if (this.speed != 0.0F && headBlocked) {
            this.speed = 0.0F;
        }

        this.setDeltaMovement(fwd.x * this.speed, y, fwd.z * this.speed);
    }

    /** Probe the volume in the direction of travel before committing to this tick's movement. */
    private boolean blockedAhead(float speed, Vec3 fwd) {
        // The side axis is forward rotated 90° in the horizontal plane.
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 step = new Vec3(fwd.x * speed, 0.0, fwd.z * speed);
        // Probe boxes start 1.05 above the vehicle's feet, so ground and low blocks don't count as
        // blocking.
        double floor = this.getY() + 1.05;

        if (speed > 0.0F) {
            return this.probes(FRONT_PROBES, fwd, side, 0.4, floor, this.getY() + 2.4, step)
                    || (this.bulldozer
                    ? this.probes(BLADE_PROBES, fwd, side, 0.42, floor, this.getY() + 1.5, step)
                    : this.feller
                    ? this.probes(FELLER_HEAD_PROBES, fwd, side, 0.4, floor, this.getY() + 2.3, step)
                    : this.excavator
                    ? this.probes(BUCKET_PROBES, fwd, side, 0.4, floor, this.getY() + 1.5, step)
                    : this.paver
                    ? this.probes(HOPPER_PROBES, fwd, side, 0.4, floor, this.getY() + 2.0, step)
                    : this.tractor
                    ? this.probes(TRACTOR_FRONT_PROBES, fwd, side, 0.4, floor, this.getY() + 2.0, step)
                    : this.probes(DRILL_PROBES, fwd, side, 0.4, floor, this.getY() + 1.95, step));
        }
        return this.probes(REAR_PROBES, fwd, side, 0.4, floor, this.getY() + 2.4, step)
                || (this.tractor && this.probes(TRACTOR_REAR_PROBES, fwd, side, 0.4, floor, this.getY() + 1.8, step));
    }

    /** True if any probe box, moved by this tick's step, is occupied. */
    private boolean probes(double[][] points, Vec3 fwd, Vec3 side, double half, double floor, double roof, Vec3 step) {
        for (double[] point : points) {
            // Local {forward, side} offsets are mapped to world X/Z using the forward and side
            // axes.
            double x = this.getX() + fwd.x * point[0] + side.x * point[1];
            double z = this.getZ() + fwd.z * point[0] + side.z * point[1];
            // Each box is 0.8 wide and shifted by this tick's step, so it tests where the probe
            // point will be after moving.
            AABB box = new AABB(x - half, floor, z - half, x + half, roof, z + half).move(step);
            // The feller is only stopped by more than leaves.
            boolean blocked = this.feller ? this.blockedByMoreThanLeaves(box) : !this.level().noCollision(this, box);
            if (blocked) {
                return true;
            }
        }
        return false;
    }

    /** Place the part entities around the vehicle. */
    private void updateParts() {
        Vec3 fwd = forward(this.getYRot());
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        for (int i = 0; i < this.parts.length; i++) {
            DrillVehiclePart part = this.parts[i];
            // The previous position is recorded before moving, so parts keep their last position
            // for interpolation.
            part.xo = part.getX();
            part.yo = part.getY();
            part.zo = part.getZ();
            part.setPos(
                    this.getX() + fwd.x * this.partForward[i] + side.x * this.partSide[i],
                    this.getY() + this.partY[i],
                    this.getZ() + fwd.z * this.partForward[i] + side.z * this.partSide[i]);
        }
    }

    /** Gently push living entities out of the vehicle and its parts. */
    private void pushOutEntities() {
        // The search area is inflated well beyond the hull so entities touching the outer parts
        // are found.
        AABB area = this.getBoundingBox().inflate(4.5, 0.5, 4.5);
        List<Entity> nearby = this.level().getEntities(this, area,
                entity -> entity instanceof LivingEntity && !entity.isSpectator() && !this.hasPassenger(entity));

        for (Entity other : nearby) {
            // Shrinking the other box slightly ignores entities that merely graze the vehicle.
            AABB otherBox = other.getBoundingBox().deflate(0.05);
            boolean hit = otherBox.intersects(this.getBoundingBox());
            for (int i = 0; i < this.parts.length && !hit; i++) {
                hit = otherBox.intersects(this.parts[i].getBoundingBox());
            }
            if (!hit) {
                continue;
            }

            double dx = other.getX() - this.getX();
            double dz = other.getZ() - this.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            // An entity standing at the centre has no direction to be pushed in, so it is pushed
            // along +X instead of dividing by near zero.
            if (len < 0.01) {
                dx = 1.0;
                dz = 0.0;
                len = 1.0;
            }
            // The push is a fixed 0.08 per tick, directed away from the vehicle's centre.
            other.push(dx / len * 0.08, 0.0, dz / len * 0.08);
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
        // Part i gets id + i + 1, the ids right after the vehicle's. The null check covers calls
        // made before the parts array is assigned.
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i].setId(id + i + 1);
            }
        }
    }

    @Override
    public boolean canCollideWith(Entity entity) {
        // Own parts never collide with the vehicle.
        if (entity instanceof DrillVehiclePart part && part.getParent() == this) {
            return false;
        }
        // A trailer hitched to this vehicle doesn't collide with it.
        if (entity instanceof TrailerPart trailerPart
                && ((TrailerEntity) trailerPart.getParent()).isHitchedTo(this)) {
            return false;
        }
        return super.canCollideWith(entity);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        // Always eases over 5 ticks, whatever step count is passed in.
        this.lerpSteps = 5;
    }

    /** Ease the position toward the latest received server position. */
    private void tickLerp() {
        // When this side drives the vehicle, the pending server position is dropped, and the
        // packet codec is re-based on the current position.
        if (this.isControlledByLocalInstance()) {
            this.lerpSteps = 0;
            this.syncPacketPositionCodec(this.getX(), this.getY(), this.getZ());
        }
        if (this.lerpSteps <= 0) {
            return;
        }
        // Each tick covers 1 / lerpSteps of the remaining gap: 1/5, then 1/4 of what is left, and
        // so on, landing exactly on the target at the last step.
        double x = this.getX() + (this.lerpX - this.getX()) / this.lerpSteps;
        double y = this.getY() + (this.lerpY - this.getY()) / this.lerpSteps;
        double z = this.getZ() + (this.lerpZ - this.getZ()) / this.lerpSteps;
        double yaw = Mth.wrapDegrees(this.lerpYRot - this.getYRot());
        this.setYRot(this.getYRot() + (float) yaw / this.lerpSteps);
        this.lerpSteps--;
        this.setPos(x, y, z);
        this.setRot(this.getYRot(), this.getXRot());
    }

    private void updateVisualMotion() {
        Vec3 fwd = forward(this.getYRot());
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        // The tick's displacement is projected onto the forward axis, so the result is negative
        // while reversing.
        this.visualSpeed = (float) (dx * fwd.x + dz * fwd.z);
        this.visualTurn = Mth.wrapDegrees(this.getYRot() - this.yRotO);

        // Pitch follows the averaged slope of recent motion.
        this.pitchO = this.pitch;
        // Exponential averages with weight 0.03 smooth out single-tick bumps.
        this.avgRise = this.avgRise * 0.97 + (this.getY() - this.yo) * 0.03;
        this.avgRun = this.avgRun * 0.97 + this.visualSpeed * 0.03;
        if (!this.isShaftMode() && !this.isTransforming()) {
            // The target pitch is only updated while there is enough forward motion; otherwise the
            // last target holds and a near-zero divisor is avoided. Example: rise 0.1 over run 0.2
            // gives atan(-0.5) ≈ -26.6°.
            if (Math.abs(this.avgRun) > 0.012) {
                this.targetPitch = (float) Mth.clamp(Math.toDegrees(Math.atan(-this.avgRise / this.avgRun)), -30.0, 30.0);
            }
        } else {
            this.targetPitch = 0.0F;
        }
        // Pitch closes 15% of the gap to its target each tick.
        this.pitch += (this.targetPitch - this.pitch) * 0.15F;

        if (this.tractor) {
            this.updateWheels();
        }
        if (this.feller) {
            this.updateFellReach();
        }
    }

    /** Exhaust smoke from the engine. */
    private void spawnExhaust() {
        if (!this.isEngineRunning()) {
            return;
        }
        // Thresholds separate real driving or turning from jitter; a running drill also counts as
        // working.
        boolean driving = Math.abs(this.visualSpeed) > 0.004F
                || Math.abs(this.visualTurn) > 0.4F
                || this.isDrillOn();
        // Every second tick while working, every 6th idling.
        if (this.tickCount % (driving ? 2 : 6) != 0) {
            return;
        }

        Vec3 fwd = forward(this.getYRot());
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 exhaust;
        if (this.tractor) {
            exhaust = this.position().add(side.scale(0.775)).add(fwd.scale(0.66)).add(0.0, 3.25, 0.0);
        } else if (this.paver) {
            exhaust = this.position().add(side.scale(1.03)).add(fwd.scale(-1.9)).add(0.0, 2.75, 0.0);
        } else if (this.excavator || this.feller) {
            exhaust = this.position().add(side.scale(0.5)).add(fwd.scale(-1.06)).add(0.0, 2.78, 0.0);
        } else {
            exhaust = this.bulldozer
                    ? this.position().add(side.scale(-0.31)).add(fwd.scale(0.875)).add(0.0, 2.8, 0.0)
                    : this.position().add(side.scale(0.66)).add(fwd.scale(-1.45)).add(0.0, 2.68, 0.0);
        }
        this.level().addParticle(driving ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                exhaust.x, exhaust.y, exhaust.z, -fwd.x * 0.03, 0.06, -fwd.z * 0.03);

        // Flames while the drill runs with the smelt upgrade installed.
        if (this.isDrillOn() && this.upgradeTier(UpgradeType.SMELT) > 0 && this.tickCount % 4 == 0) {
            this.level().addParticle(ParticleTypes.FLAME, exhaust.x, exhaust.y - 0.1, exhaust.z,
                    -fwd.x * 0.01, 0.02, -fwd.z * 0.01);
        }
    }

    // --- fuel -------------------------------------------------------------------

    private void tickFuel() {
        LivingEntity driver = this.getControllingPassenger();
        boolean free = this.fuelIsFree();
        // Movement is measured against the previous tick's pose, which is recorded even when no
        // fuel is charged. On the first tick lastFuelPos is null, so nothing counts as moved.
        boolean moved = this.lastFuelPos != null
                && (this.position().distanceToSqr(this.lastFuelPos) > 1.0E-4
                || Math.abs(Mth.wrapDegrees(this.getYRot() - this.lastFuelYaw)) > 0.1F);
        this.lastFuelPos = this.position();
        this.lastFuelYaw = this.getYRot();
        if (free || this.fuel <= 0) {
            return;
        }
        int cost = 0;
        if ((driver != null || this.isAutopilot()) && moved) {
            cost += 1;
        }
        // Drilling burns one unit per tick; the other heads burn only while the synced busy flag
        // is set. A tick can cost at most 2.
        if (this.isDrillOn() && (!(this.excavator || this.paver || this.tractor || this.feller) || this.entityData.get(DATA_DRILL_BUSY))) {
            // The drill burns whenever it's on; the other heads only while busy.
            cost += 1;
        }
        if (cost == 0) {
            return;
        }
        this.fuel = Math.max(0, this.fuel - cost);
        // On running dry, autopilot stops and the head switches off.
        if (this.fuel == 0) {
            this.entityData.set(DATA_FUEL, 0);
            if (this.isAutopilot()) {
                this.stopPlan(3);
            }
            if (this.isDrillOn()) {
                this.entityData.set(DATA_DRILL, false);
            }
            if (driver instanceof Player player) {
                player.displayClientMessage(Component.translatable("message.drillvehicle.no_fuel"), true);
            }
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.FIRE_EXTINGUISH, SoundSource.NEUTRAL, 0.6F, 0.8F);
        } else if (Math.abs(this.entityData.get(DATA_FUEL) - this.fuel) >= 20) {
            // Sync the fuel level only in coarse steps.
            this.entityData.set(DATA_FUEL, this.fuel);
        }
    }

    /** Pour a held fuel item into the tank; containers leave their remainder in the player's hand. */
    private InteractionResult refuel(Player player, InteractionHand hand, ItemStack stack, int value) {
        if (this.level().isClientSide) {
            // The client reports success without changing anything; the tank and the held item
            // change only on the server.
            return InteractionResult.SUCCESS;
        }
        if (!this.fuelFits(value)) {
            player.displayClientMessage(Component.translatable(
                    "message.drillvehicle.tank_full", this.fuelPercent()), true);
            // Consuming the interaction while the tank is full keeps the held item from being used
            // in any other way.
            return InteractionResult.CONSUME;
        }
        ItemStack remainder = DrillFuels.remainder(stack);
        // The sound is picked before the stack shrinks, because an emptied stack would no longer
        // match the lava bucket.
        SoundEvent sound = refuelSound(stack, remainder);
        this.addFuel(value);
        // In creative mode the item is neither consumed nor swapped for its container.
        if (!player.getAbilities().instabuild) {
            if (remainder.isEmpty()) {
                stack.shrink(1);
            } else {
                player.setItemInHand(hand,
                        ItemUtils.createFilledResult(stack, player, remainder));
            }
        }
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                sound, SoundSource.NEUTRAL, 0.9F, 1.0F);
        player.displayClientMessage(Component.translatable(
                "message.drillvehicle.fuel_level", this.fuelPercent()), true);
        return InteractionResult.CONSUME;
    }

    /** Every 4 ticks, burn one item from the fuel slot into the tank; its remainder goes to slot 1. */
    private void feedFromSlot() {
        if (this.tickCount % 4 != 0) {
            return;
        }
        ItemStack stack = this.fuelInventory.getItem(0);
        int value = fuelValue(stack);
        if (value <= 0) {
            return;
        }
        if (!this.fuelFits(value)) {
            return;
        }
        ItemStack remainder = DrillFuels.remainder(stack);
        // The empty container is stored before the fuel item is used up. If slot 1 holds a
        // different item or would overflow, the whole feed waits for a later tick.
        if (!remainder.isEmpty()) {
            // Wait if the remainder slot can't take the empty container.
            ItemStack slot = this.fuelInventory.getItem(1);
            if (slot.isEmpty()) {
                this.fuelInventory.setItem(1, remainder);
            } else if (!ItemStack.isSameItemSameComponents(slot, remainder)
                    || slot.getCount() + remainder.getCount() > slot.getMaxStackSize()) {
                return;
            } else {
                slot.grow(remainder.getCount());
            }
        }
        // Chosen before shrink(1) for the same reason: the stack may be empty afterwards.
        SoundEvent sound = refuelSound(stack, remainder);
        stack.shrink(1);
        this.fuelInventory.setChanged();
        this.addFuel(value);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                sound, SoundSource.NEUTRAL, 0.6F, 1.0F);
    }

    /** Whether an item fits: it must fit below capacity, unless it alone exceeds the
     * capacity and the tank is at most a twentieth full. */
    private boolean fuelFits(int value) {
        int capacity = this.getFuelCapacity();
        // Widened to long so fuel + value cannot overflow. Worked example with capacity 1000:
        // capacity / 20 is 50, so with 40 in the tank an item worth 1500 still fits, and addFuel
        // then clamps the tank to 1000.
        return (long) this.fuel + value <= capacity
                || (value > capacity && this.fuel <= capacity / 20);
    }

    /** Add fuel, clamped to the tank capacity. */
    private void addFuel(int value) {
        // The sum is widened to long so a large value cannot overflow int before the clamp to
        // capacity.
        this.setFuel((int) Math.min((long) this.fuel + value, this.getFuelCapacity()));
    }

    private static SoundEvent refuelSound(ItemStack stack, ItemStack remainder) {
        if (stack.is(Items.LAVA_BUCKET)) {
            return SoundEvents.BUCKET_EMPTY_LAVA;
        }
        if (remainder.is(Items.BUCKET)) {
            return SoundEvents.BUCKET_EMPTY;
        }
        return SoundEvents.FURNACE_FIRE_CRACKLE;
    }

    // --- inventory interaction -------------------------------------------------

    @Override
    public void openCustomInventoryScreen(Player player) {
        // The menu opens only on the server and only for a player riding this vehicle.
        if (!(player instanceof ServerPlayer serverPlayer) || !this.hasPassenger(player)) {
            return;
        }
        serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new DrillVehicleMenu(containerId, inventory, this.fuelInventory, this),
                this.getDisplayName()),
                buf -> buf.writeVarInt(this.getId()));
    }

    // --- unmanned autopilot ----------------------------------------------------

    public boolean isAutopilot() {
        // Only state 1 counts as autopilot.
        return this.entityData.get(DATA_AUTO_STATE) == 1;
    }

    public int getAutoState() {
        return this.entityData.get(DATA_AUTO_STATE);
    }
}
