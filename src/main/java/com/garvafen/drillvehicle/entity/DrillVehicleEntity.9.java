package com.garvafen.drillvehicle.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {

	private static final EntityDataAccessor<Boolean> DATA_HEADLIGHTS = SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Boolean> DATA_SHAFT_MODE = SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
	/** Whether the drill is currently busy; drives the working animations. */
	private static final EntityDataAccessor<Boolean> DATA_DRILL_BUSY = SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
	/** Auto-mining state, visible to every client. */
	private static final EntityDataAccessor<Integer> DATA_AUTO_STATE = SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
	/** Tunnel incline, 0 to 2. */
	private static final EntityDataAccessor<Integer> DATA_SLOPE = SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> DATA_ROAD_WIDE = SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);

	/** Selectable dig depths; depthIndex picks one. */
	private static final int[] DIG_DEPTHS = {2, 4, 8, 16};

	private static final RawAnimation DRIVE_FORWARD = RawAnimation.begin().thenLoop("animation.drive_forward");
	private static final RawAnimation DRIVE_BACKWARD = RawAnimation.begin().thenLoop("animation.drive_backward");
	private static final RawAnimation DRILL_SPIN = RawAnimation.begin().thenLoop("animation.drill_spin");
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.idle");
	private static final RawAnimation TURN_LEFT = RawAnimation.begin().thenLoop("animation.turn_left");
	private static final RawAnimation TURN_RIGHT = RawAnimation.begin().thenLoop("animation.turn_right");
	/**
	 * Play-and-hold clips freeze on their last frame; the tunnel clip plays once and ends.
	 */
	private static final RawAnimation TRANSFORM_SHAFT = RawAnimation.begin().thenPlayAndHold("animation.transform_shaft");
	private static final RawAnimation TRANSFORM_TUNNEL = RawAnimation.begin().thenPlay("animation.transform_tunnel");
	private static final RawAnimation BLADE_LOWER = RawAnimation.begin().thenPlayAndHold("animation.blade_lower");
	private static final RawAnimation BLADE_RAISE = RawAnimation.begin().thenPlayAndHold("animation.blade_raise");
	private static final RawAnimation ARM_LOWER = RawAnimation.begin().thenPlayAndHold("animation.arm_lower");
	private static final RawAnimation ARM_DIG = RawAnimation.begin().thenLoop("animation.dig");
	private static final RawAnimation ARM_HOLD = RawAnimation.begin().thenPlayAndHold("animation.arm_hold");
	private static final RawAnimation ARM_RAISE = RawAnimation.begin().thenPlayAndHold("animation.arm_raise");
	private static final RawAnimation SCREED_EXTEND = RawAnimation.begin().thenPlayAndHold("animation.screed_extend");
	private static final RawAnimation SCREED_RETRACT = RawAnimation.begin().thenPlayAndHold("animation.screed_retract");
	private static final RawAnimation SCREED_WIDE = RawAnimation.begin().thenPlayAndHold("animation.screed_wide");
	/** Auger spinning while paving. */
	private static final RawAnimation AUGERS = RawAnimation.begin().thenLoop("animation.augers");
	/** Tractor implements - lowered to the ground while working. */
	private static final RawAnimation IMPLEMENTS_RAISE = RawAnimation.begin().thenPlayAndHold("animation.implements_raise");
	private static final RawAnimation IMPLEMENTS_LOWER = RawAnimation.begin().thenPlayAndHold("animation.implements_lower");
	private static final RawAnimation IMPLEMENTS_UP = RawAnimation.begin().thenPlayAndHold("animation.implements_up");
	/** Tractor working loop. */
	private static final RawAnimation TRACTOR_WORKING = RawAnimation.begin().thenLoop("animation.working");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private final boolean bulldozer;
	private final boolean excavator;
	private final boolean paver;
	private final boolean tractor;
	private final boolean feller;

	/** Holds the fuel items. */
	private final SimpleContainer fuelInventory = new SimpleContainer(118);
	private float deltaYaw;
	private int fuel;

	private float visualSpeed;
	private float visualTurn;

	/** Waypoint plan for auto mode: X and Z coordinates per waypoint. */
	@Nullable
	private int[] planX;
	@Nullable
	private int[] planZ;
	private int planIndex;
	private int planTargetY;
	private int planStartX;
	private int planStartZ;
	@Nullable
	private UUID planOwner;
	/** Tick of the last activity. */
	private int lastActivity;
	private UUID trailerId;

	/**
	 * Index into DIG_DEPTHS; 1 selects 4.
	 */
	private int depthIndex = 1;

	private boolean armMoved;
	/** tickCount when the arm started lowering, -1 when raised. */
	private int armOnSince = -1;
	/** tickCount when the current dig cycle started, -1 when none. */
	private int digSince = -1;

	/** Screed clip last chosen: 0 narrow, 1 wide, 2 retracting, 3 extending; -1 before the first frame. */
	private int screedShown = -1;
	private boolean planting = true;
	/** Implements clip last chosen: 0 lowered, 1 up, 2 lowering, 3 raising; -1 before the first frame. */
	private int implementsShown = -1;
	private boolean replanting = true;

	private void loadItems(ListTag items) {
		// Cleared first so slots missing from the list end up empty.
		fuelInventory.clearContent();
		for (int i = 0; i < items.size(); i++) {
			CompoundTag data = items.getCompound(i);
			// The slot is stored as a signed byte; masking maps negative bytes to 128 to 255,
			// which then fail the size check and are skipped.
			int slot = data.getByte("Slot") & 255;
			if (slot < fuelInventory.getContainerSize()) {
				fuelInventory.setItem(slot, ItemStack.parseOptional(level().registryAccess(), data));
			}
		}
	}

	/** Restores fuel and fuel items from an item's custom data. */
	public void applyItemData(CompoundTag data) {
		if (data.contains("FuelItems")) {
			loadItems(data.getList("FuelItems", Tag.TAG_COMPOUND));
		}
		// Runs after the items load and before fuel is set, the same order as
		// readAdditionalSaveData.
		refreshUpgrades();
		if (data.contains("Fuel")) {
			setFuel(data.getInt("Fuel"));
		}
	}

	/** Turns the vehicle into its item, keeping fuel and fuel items in custom data. */
	private ItemStack toItem() {
		ItemStack stack = new ItemStack(vehicleItem());
		CompoundTag tag = new CompoundTag();
		if (fuel > 0) {
			tag.putInt("Fuel", fuel);
		}
		ListTag items = saveItems();
		if (!items.isEmpty()) {
			tag.put("FuelItems", items);
		}
		// An empty vehicle yields an item with no custom data at all.
		if (!tag.isEmpty()) {
			CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
		}
		return stack;
	}

	private InteractionResult pickUp(Player player) {
		if (level().isClientSide) {
			return InteractionResult.SUCCESS;
		}
		// A ridden vehicle cannot be picked up.
		if (isVehicle()) {
			player.displayClientMessage(Component.translatable("message.drillvehicle.occupied"), true);
			return InteractionResult.CONSUME;
		}
		ItemStack stack = toItem();
		// The items now live on the stack; clearing leaves only that copy.
		fuelInventory.clearContent();
		// Dropped at the player's feet when the inventory is full.
		if (!player.getInventory().add(stack)) {
			player.drop(stack, false);
		}
		level().playSound(null, getX(), getY(), getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.8F, 0.7F);
		gameEvent(GameEvent.ENTITY_INTERACT, player);
		discard();
		return InteractionResult.CONSUME;
	}

	// -- Entity integration --

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// At most one rider.
		return getPassengers().isEmpty();
	}

	@Nullable
	@Override
	public LivingEntity getControllingPassenger() {
		// Only a player rider steers; any other passenger rides without control.
		return getFirstPassenger() instanceof Player p ? p : null;
	}

	@Override
	protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
		if (!hasPassenger(passenger)) {
			return;
		}
		Vec3 forward = forward(getYRot());
		double fwd = seatForward();
		double side = seatSide();
		// The seat offset is rotated by the yaw, with the right vector (-forward.z, forward.x).
		// Facing (0,1) with fwd 1 and side 0.5, the rider sits at x-0.5, z+1. Shaft mode raises
		// the seat by 0.375.
		moveFunction.accept(passenger,
				getX() + forward.x * fwd - forward.z * side,
				getY() + seatHeight() + (isShaftMode() ? 0.375 : 0.0),
				getZ() + forward.z * fwd + forward.x * side);
		// Turn the rider along with the vehicle.
		passenger.setYRot(passenger.getYRot() + deltaYaw);
		passenger.setYHeadRot(passenger.getYHeadRot() + deltaYaw);
		clampRotation(passenger);
	}

	/** Keeps the rider's yaw within 120 degrees of the vehicle's. */
	private void clampRotation(Entity passenger) {
		passenger.setYBodyRot(getYRot());
		float offset = Mth.wrapDegrees(passenger.getYRot() - getYRot());
		float limited = Mth.clamp(offset, -120.0F, 120.0F);
		// The previous yaw is shifted by the same correction so the clamp does not interpolate as
		// a swing. At an offset of 150, limited is 120 and both yaws move by -30.
		passenger.yRotO += limited - offset;
		passenger.setYRot(passenger.getYRot() + limited - offset);
		passenger.setYHeadRot(passenger.getYRot());
	}

	@Override
	public void onPassengerTurned(Entity passenger) {
		clampRotation(passenger);
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		Vec3 forward = forward(getYRot());
		Vec3 right = new Vec3(-forward.z, 0, forward.x);
		// The left side is tried first, then the right, each from base height up to two blocks,
		// before the default spot.
		for (double side : new double[] {-2.3, 2.3}) {
			Vec3 spot = position().add(right.scale(side));
			// Try up to two blocks above the vehicle's base.
			for (int dy = 0; dy <= 2; dy++) {
				BlockPos pos = BlockPos.containing(spot.x, getY() + dy, spot.z);
				Vec3 found = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), pos, true);
				if (found != null) {
					return found;
				}
			}
		}
		return super.getDismountLocationForPassenger(passenger);
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (isInvulnerableTo(source)) {
			return false;
		}
		// Damage is tracked on the server only; the client just reports the hit as handled.
		if (level().isClientSide || isRemoved()) {
			return true;
		}
		Entity attacker = source.getEntity();
		// Riders cannot damage the vehicle they sit in.
		if (attacker != null && hasPassenger(attacker)) {
			return false;
		}
		boolean instantBreak = attacker instanceof Player p && p.getAbilities().instabuild;
		// Fire damage wears the hull far less than other damage.
		boolean fire = source.is(DamageTypeTags.IS_FIRE);
		// Non-fire hits count tenfold, and breaking needs more than 200. Four hits of 5 reach
		// exactly 200 and survive, so the fifth breaks the vehicle. Fire adds 0.75 per point.
		setDamage(getDamage() + amount * (fire ? 0.75F : 10.0F));
		markHurt();
		if (fire) {
			warnBurning();
		} else {
			gameEvent(GameEvent.ENTITY_DAMAGE, attacker);
			playSound(SoundEvents.IRON_GOLEM_DAMAGE, 0.5F, 1.4F);
		}
		// A creative attacker breaks the vehicle at once and gets no vehicle item, but the fuel
		// items below are dropped in every break.
		if (instantBreak || getDamage() > 200.0F) {
			ejectPassengers();
			if (!instantBreak && level().getGameRules().getBoolean(GameRules.RULE_DOENTITYDROPS)) {
				// Only Fuel goes on the drop; the fuel items are spilled separately.
				ItemStack drop = new ItemStack(vehicleItem());
				// Keep the stored fuel on the dropped item.
				if (fuel > 0) {
					CustomData.update(DataComponents.CUSTOM_DATA, drop, tag -> tag.putInt("Fuel", fuel));
				}
				spawnAtLocation(drop);
			}
			Containers.dropContents(level(), this, fuelInventory);
			discard();
		}
		return true;
	}

	@Override
	public boolean isPickable() {
		return !isRemoved();
	}

	/**
	 * Can still be targeted and hit through isPickable, but nothing collides with it.
	 */
	@Override
	public boolean canBeCollidedWith() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
		return false;
	}

	@Override
	public ItemStack getPickResult() {
		return new ItemStack(vehicleItem());
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		entityData.set(DATA_HEADLIGHTS, tag.getBoolean("Headlights"));
		loadItems(tag.getList("FuelItems", Tag.TAG_COMPOUND));
		refreshUpgrades();
		setFuel(tag.getInt("Fuel"));
		// The trailer is cleared when absent, while planOwner keeps its value if the tag lacks it.
		this.trailerId = tag.hasUUID("Trailer") ? tag.getUUID("Trailer") : null;
		if (tag.hasUUID("PlanOwner")) {
			this.planOwner = tag.getUUID("PlanOwner");
		}
		if (tag.contains("PlanX")) {
			this.planX = tag.getIntArray("PlanX");
			// PlanZ is read only when PlanX exists; a missing PlanZ reads as an empty array, which
			// the length check below catches.
			this.planZ = tag.getIntArray("PlanZ");
			this.planIndex = tag.getInt("PlanIndex");
			this.planTargetY = tag.getInt("PlanTargetY");
			this.planStartX = tag.getInt("PlanStartX");
			this.planStartZ = tag.getInt("PlanStartZ");
		}
		entityData.set(DATA_SHAFT_MODE, tag.getBoolean("ShaftMode"));
		entityData.set(DATA_SLOPE, Mth.clamp(tag.getInt("Slope"), 0, 2));
		// A missing depth defaults to index 1, a 4-block depth; saved values are clamped to the
		// four entries.
		this.depthIndex = tag.contains("DigDepth") ? Mth.clamp(tag.getInt("DigDepth"), 0, DIG_DEPTHS.length - 1) : 1;
		entityData.set(DATA_ROAD_WIDE, tag.getBoolean("RoadWide"));
		// Absent flags default to true.
		this.planting = !tag.contains("Planting") || tag.getBoolean("Planting");
		this.replanting = !tag.contains("Replanting") || tag.getBoolean("Replanting");
		int saved = tag.getInt("AutoState");
		// Auto state 1 needs a valid plan; fall back to 0 without one.
		if (saved == 1 && (this.planX == null || this.planZ == null || this.planX.length != this.planZ.length)) {
			saved = 0;
			this.planX = null;
			this.planZ = null;
		}
		entityData.set(DATA_AUTO_STATE, saved);
		// The activity timer restarts on load.
		this.lastActivity = tickCount;
		syncPlan();
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		tag.putBoolean("Headlights", isHeadlightsOn());
		tag.putInt("Fuel", fuel);
		tag.put("FuelItems", saveItems());
		tag.putInt("AutoState", getAutoState());
		tag.putBoolean("ShaftMode", isShaftMode());
		tag.putInt("Slope", getSlope());
		tag.putInt("DigDepth", depthIndex);
		tag.putBoolean("RoadWide", isRoadWide());
		tag.putBoolean("Planting", planting);
		tag.putBoolean("Replanting", replanting);
		if (trailerId != null) {
			tag.putUUID("Trailer", trailerId);
		}
		if (planOwner != null) {
			tag.putUUID("PlanOwner", planOwner);
		}
		// Plan fields are saved only with both arrays, matching the check on load.
		if (planX != null && planZ != null) {
			tag.putIntArray("PlanX", planX);
			tag.putIntArray("PlanZ", planZ);
			tag.putInt("PlanIndex", planIndex);
			tag.putInt("PlanTargetY", planTargetY);
			tag.putInt("PlanStartX", planStartX);
			tag.putInt("PlanStartZ", planStartZ);
		}
	}

	// -- Animation --

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "drive", 3, this::drivePredicate));
		// The work tool clip depends on the vehicle type.
		controllers.add(new AnimationController<>(this, "drill", 4, state -> paver ? screedPredicate(state)
				: tractor ? implementsPredicate(state)
				: feller ? PlayState.STOP
				: excavator ? armPredicate(state)
				: bulldozer ? state.setAndContinue(isDrillOn() ? BLADE_LOWER : BLADE_RAISE)
				: isDrillOn() ? state.setAndContinue(DRILL_SPIN) : PlayState.STOP));
		if (feller) {
			controllers.add(new AnimationController<>(this, "fell", 0, this::fellPredicate));
		}
		if (tractor) {
			// Runs only with the tool on and the vehicle either busy or moving faster than the
			// 0.004 drive threshold.
			controllers.add(new AnimationController<>(this, "working", 4, state -> isDrillOn()
					&& (entityData.get(DATA_DRILL_BUSY) || Math.abs(visualSpeed) > 0.004F)
					? state.setAndContinue(TRACTOR_WORKING) : PlayState.STOP));
		}
		if (paver) {
			controllers.add(new AnimationController<>(this, "augers", 4, state -> isDrillOn()
					&& (entityData.get(DATA_DRILL_BUSY) || Math.abs(visualSpeed) > 0.004F)
					? state.setAndContinue(AUGERS) : PlayState.STOP));
		}
		controllers.add(new AnimationController<>(this, "engine", 0,
				state -> isEngineRunning() ? state.setAndContinue(IDLE) : PlayState.STOP));
		controllers.add(new AnimationController<>(this, "mode", 0, state -> {
			// Shaft mode holds the transform; leaving it plays the tunnel clip once while
			// transforming.
			if (isShaftMode()) {
				return state.setAndContinue(TRANSFORM_SHAFT);
			}
			if (isTransforming()) {
				return state.setAndContinue(TRANSFORM_TUNNEL);
			}
			return PlayState.STOP;
		}));
	}

	private PlayState armPredicate(AnimationState<DrillVehicleEntity> state) {
		float speed = digAnimationSpeed();
		state.getController().setAnimationSpeed(speed);
		if (!isDrillOn()) {
			armOnSince = -1;
			digSince = -1;
			// armMoved stays false until the drill has been on once, so a freshly spawned
			// excavator shows no raise clip.
			return armMoved ? state.setAndContinue(ARM_RAISE) : PlayState.STOP;
		}
		armMoved = true;
		if (armOnSince < 0) {
			armOnSince = tickCount;
		}
		// Lowering lasts 20/speed ticks, for example 10 ticks at speed 2, before any dig or hold
		// clip may start.
		if (tickCount - armOnSince < 20.0F / speed) {
			return state.setAndContinue(ARM_LOWER);
		}
		if (entityData.get(DATA_DRILL_BUSY)) {
			if (digSince < 0) {
				digSince = tickCount;
			}
			return state.setAndContinue(ARM_DIG);
		}
		// Let the current dig cycle finish before holding.
		if (digSince >= 0) {
			float cycle = 60.0F / speed;
			// Java's remainder keeps the sign, so during the first 4/speed ticks after a dig
			// starts, into is negative and the arm goes straight to holding. At speed 1 with
			// digSince 100, tick 150 gives (150-100-4)%60 = 46, so digging continues; tick 162
			// gives 58, which is not below 58, so the arm holds.
			float into = (tickCount - digSince - 4.0F / speed) % cycle;
			if (into >= 0.0F && into < cycle - 2.0F) {
				return state.setAndContinue(ARM_DIG);
			}
			digSince = -1;
		}
		return state.setAndContinue(ARM_HOLD);
	}

	private PlayState screedPredicate(AnimationState<DrillVehicleEntity> state) {
		boolean wide = isRoadWide();
		if (screedShown < 0) {
			screedShown = wide ? 1 : 0;
		} else if (screedShown % 2 == 1 != wide) {
			// Odd values mean wide; switch to the matching transition clip.
			screedShown = wide ? 3 : 2;
		}
		return switch (screedShown) {
			case 0 -> PlayState.STOP;
			case 1 -> state.setAndContinue(SCREED_WIDE);
			case 2 -> state.setAndContinue(SCREED_RETRACT);
			default -> state.setAndContinue(SCREED_EXTEND);
		};
	}

	private PlayState implementsPredicate(AnimationState<DrillVehicleEntity> state) {
		boolean down = isDrillOn();
		if (implementsShown < 0) {
			implementsShown = down ? 0 : 1;
		} else if (implementsShown % 2 == 0 != down) {
			// Even values mean lowered; switch to the matching transition clip.
			implementsShown = down ? 2 : 3;
		}
		return switch (implementsShown) {
			case 0 -> PlayState.STOP;
			case 1 -> state.setAndContinue(IMPLEMENTS_UP);
			case 2 -> state.setAndContinue(IMPLEMENTS_LOWER);
			default -> state.setAndContinue(IMPLEMENTS_RAISE);
		};
	}

	private PlayState drivePredicate(AnimationState<DrillVehicleEntity> state) {
		// Tractors have no drive clip.
		if (tractor) {
			return PlayState.STOP;
		}
		AnimationController<DrillVehicleEntity> controller = state.getController();
		float speed = Math.abs(visualSpeed);
		if (speed > 0.004F) {
			// Playback scales with speed, for example 0.1 blocks per tick gives 2x, and anything
			// below 0.01 is floored at 0.2x. Driving outranks turning.
			controller.setAnimationSpeed(Mth.clamp(speed / 0.05F, 0.2F, 6.0F));
			return state.setAndContinue(visualSpeed > 0.0F ? DRIVE_FORWARD : DRIVE_BACKWARD);
		}
		float turn = Math.abs(visualTurn);
		if (turn > 0.4F) {
			// A turn of 6 degrees per tick plays at 2x, capped at 4x.
			controller.setAnimationSpeed(Mth.clamp(turn / 3.0F, 0.2F, 4.0F));
			return state.setAndContinue(visualTurn > 0.0F ? TURN_RIGHT : TURN_LEFT);
		}
		return PlayState.STOP;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
