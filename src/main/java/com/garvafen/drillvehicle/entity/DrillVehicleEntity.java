package com.garvafen.drillvehicle.entity;
import com.garvafen.drillvehicle.DrillFuels;
import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.ModItems;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;

public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {

    /**
     * Exactly one kind flag is set per kind; DRILL leaves all five false.
     */
    public enum Kind {
        DRILL, BULLDOZER, EXCAVATOR, PAVER, TRACTOR, FELLER
    }

    /** Which machine this entity is. */
    private final boolean bulldozer;
    private final boolean excavator;
    private final boolean paver;
    private final boolean tractor;
    private final boolean feller;

    /**
     * Hull sections: forward and side offsets before rotating by yaw, a height
     * offset, and each section's width and height.
     */
    private static final double[] PART_FORWARD = { 1.37, 1.37, -0.08, -0.08, -1.58, -1.58, 3.25 };
    private static final double[] PART_SIDE    = { -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, 0.0 };
    private static final double[] PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.45 };
    private static final float[]  PART_WIDTH   = { 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.7f };
    private static final float[]  PART_HEIGHT  = { 2.6f, 2.6f, 2.6f, 2.6f, 2.5f, 2.5f, 1.6f };

    /** Bulldozer hull, with three blade sections in front. */
    private static final double[] DOZER_PART_FORWARD = { 1.37, 1.37, -0.08, -0.08, -1.58, -1.58, 2.95, 2.95, 2.95 };
    private static final double[] DOZER_PART_SIDE    = { -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, -1.42, 0.0, 1.42 };
    private static final double[] DOZER_PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
    private static final float[]  DOZER_PART_WIDTH   = { 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.42f, 1.42f, 1.42f };
    private static final float[]  DOZER_PART_HEIGHT  = { 1.95f, 1.95f, 2.6f, 2.6f, 2.6f, 2.6f, 1.45f, 1.45f, 1.45f };

    /** Excavator and feller hull: the drill's hull without the front section. */
    private static final double[] EXCAVATOR_PART_FORWARD = { 1.37, 1.37, -0.08, -0.08, -1.58, -1.58 };
    private static final double[] EXCAVATOR_PART_SIDE    = { -0.72, 0.72, -0.72, 0.72, -0.72, 0.72 };
    private static final double[] EXCAVATOR_PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
    private static final float[]  EXCAVATOR_PART_WIDTH   = { 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f };
    private static final float[]  EXCAVATOR_PART_HEIGHT  = { 2.6f, 2.6f, 2.6f, 2.6f, 2.2f, 2.2f };

    /** Paver hull: six pairs of sections along its length. */
    private static final double[] PAVER_PART_FORWARD = { 3.15, 3.15, 1.95, 1.95, 0.70, 0.70, -0.55, -0.55, -1.75, -1.75, -3.00, -3.00 };
    private static final double[] PAVER_PART_SIDE    = { -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, -0.72, 0.72 };
    private static final double[] PAVER_PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
    private static final float[]  PAVER_PART_WIDTH   = { 1.50f, 1.50f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.5f, 1.5f };
    private static final float[]  PAVER_PART_HEIGHT  = { 1.65f, 1.65f, 1.95f, 1.95f, 2.65f, 2.65f, 2.65f, 2.65f, 2.2f, 2.2f, 1.4f, 1.4f };

    /** Tractor hull: seven pairs of sections, narrower in the middle. */
    private static final double[] TRACTOR_PART_FORWARD = { 5.00, 5.00, 4.15, 4.15, 2.90, 2.90, 1.60, 1.60, 0.20, 0.20, -1.15, -1.15, -2.85, -2.85 };
    /**
     * The middle two pairs sit at ±0.65 with width 1.30, so each pair meets on the centre line.
     */
    private static final double[] TRACTOR_PART_SIDE    = { -0.78, 0.78, -0.78, 0.78, -0.65, 0.65, -0.65, 0.65, -0.78, 0.78, -0.78, 0.78, -0.78, 0.78 };
    private static final double[] TRACTOR_PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
    private static final float[]  TRACTOR_PART_WIDTH   = { 1.55f, 1.55f, 1.55f, 1.55f, 1.30f, 1.30f, 1.30f, 1.30f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f };
    private static final float[]  TRACTOR_PART_HEIGHT  = { 1.85f, 1.85f, 1.85f, 1.85f, 2.05f, 2.05f, 2.05f, 2.05f, 3.35f, 3.35f, 3.35f, 3.35f, 1.65f, 1.65f };

    /** Collision parts, one per hull section. */
    private final DrillVehiclePart[] parts;

    private int slopeAnchorY;

    private float slopeAnchorYaw;


    /** Tick of the last filler warning, so it shows once per event, not every tick. */
    private int lastFillerWarning = -1000;
    /**
     * The -1000 start lets the first warning or action fire straight away.
     */
    private int lastTorchWarning = -1000;

    private int lastTorchTick = -1000;

    /** The connected trailer, if any. */
    private UUID trailerId;

    /** Tick of the last lava warning. */
    private int lastLavaWarning = -1000;
    /** Smelting XP banked by auto-smelted ore. */
    private float smeltExperience;

    /** Smelt recipe per raw drop, cached so repeated lookups skip the recipe manager. */
    private static final Map<Item, Optional<RecipeHolder<SmeltingRecipe>>> SMELT_RECIPES =
            new HashMap<>();
    /** The recipe manager the cache above was filled from. */
    private static @Nullable RecipeManager smeltRecipesFrom;
    /** Slope pitch for the visuals, lerped toward its target. */
    private float pitch, pitchO, targetPitch;
    private double avgRise, avgRun;

    /** Index into {@link #DIG_DEPTHS}. */
    private int depthIndex = 1;
    private int armTicks;
    private boolean armMoved;
    private int armOnSince = -1;
    private int digSince = -1;
    private final Set<BlockPos> refusedBlocks = new HashSet<>();
    /**
     * Insertion order is kept.
     */
    private final Map<Long, Integer> pathFloor = new LinkedHashMap<>();

    @Nullable
    private Item lastPaveItem;

    private int lastPaveTick = -1000;
    private int screedShown = -1;

    // ---- Farming ----------------------------------------------------------

    /** Harvested spots (packed positions) and the item kept for each. */
    private final Map<Long, Item> harvestedCrops = new LinkedHashMap<>();

    @Nullable
    private Item lastSeedItem;

    private int lastFarmTick = -1000;

    /** Plant-after-harvest toggle. */
    private boolean planting = true;

    /** Wheel roll and steering angles for the model, with their last-tick values. */
    private float wheelRoll, wheelRollO, steering, steeringO;

    private int implementsShown = -1;

    // ---- Felling ----------------------------------------------------------

    private int fellTicks;

    private List<BlockPos> replantSpots = List.of();
    @Nullable
    private Item replantSapling;
    private boolean replanting = true;

    private int lastFellWarning = -1000;

    private int quietBreakFlags;

    /** Felling arm reach, with its last-tick value for lerping. */
    private float fellReach, fellReachO;

    @Nullable
    private BlockPos fellShownTree;

    private int fellShownSquare;
    private boolean fellShownBig;
    private float fellWide, fellWideO;
    private boolean fellStrokeShown;

    public DrillVehicleEntity(EntityType<? extends DrillVehicleEntity> type, Level level) {
        // Defaults to the drill.
        this(type, level, false);
    }

    /**
     * true maps to BULLDOZER, false to DRILL.
     */
    public DrillVehicleEntity(EntityType<? extends DrillVehicleEntity> type, Level level, boolean bulldozer) {
        this(type, level, bulldozer ? Kind.BULLDOZER : Kind.DRILL);
    }

    public DrillVehicleEntity(EntityType<? extends DrillVehicleEntity> type, Level level, Kind kind) {
        super(type, level);
        this.bulldozer = kind == Kind.BULLDOZER;
        this.excavator = kind == Kind.EXCAVATOR;
        this.paver = kind == Kind.PAVER;
        this.tractor = kind == Kind.TRACTOR;
        this.feller = kind == Kind.FELLER;
        // Excavator and feller share one hull.
        boolean house = excavator || feller;
        // Each hull's five arrays are read by the same index, so they must all be the same length;
        // partForward's length sets how many parts exist.
        this.partForward = bulldozer ? DOZER_PART_FORWARD : house ? EXCAVATOR_PART_FORWARD
                : paver ? PAVER_PART_FORWARD : tractor ? TRACTOR_PART_FORWARD : PART_FORWARD;
        this.partSide = bulldozer ? DOZER_PART_SIDE : house ? EXCAVATOR_PART_SIDE
                : paver ? PAVER_PART_SIDE : tractor ? TRACTOR_PART_SIDE : PART_SIDE;
        this.partY = bulldozer ? DOZER_PART_Y : house ? EXCAVATOR_PART_Y
                : paver ? PAVER_PART_Y : tractor ? TRACTOR_PART_Y : PART_Y;
        float[] partWidth = bulldozer ? DOZER_PART_WIDTH : house ? EXCAVATOR_PART_WIDTH
                : paver ? PAVER_PART_WIDTH : tractor ? TRACTOR_PART_WIDTH : PART_WIDTH;
        float[] partHeight = bulldozer ? DOZER_PART_HEIGHT : house ? EXCAVATOR_PART_HEIGHT
                : paver ? PAVER_PART_HEIGHT : tractor ? TRACTOR_PART_HEIGHT : PART_HEIGHT;
        // Keeps blocks from being placed inside the vehicle's box.
        blocksBuilding = true;
        this.parts = new DrillVehiclePart[partForward.length];
        // Server-side collision parts are shrunk by a small margin; client parts keep the full size.
        float margin = level.isClientSide ? 0f : 0.07f;
        // Width loses the margin on both sides, height only once, so a 1.55 x 2.6 section becomes
        // 1.41 x 2.53 on the server.
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new DrillVehiclePart(this,
                    partWidth[i] - margin * 2f,
                    partHeight[i] - margin);
        }
        // Any change to the fuel inventory refreshes the upgrades.
        fuelInventory.addListener(container -> refreshUpgrades());
    }

    public boolean isBulldozer() {
        return bulldozer;
    }

    /** Seat position, base scale. */
    public double seatForward() { return bulldozer || paver ? -0.875 : tractor ? -0.69 : 0.125; }

    public double seatHeight() { return tractor ? 1.15 : 0.4375; }

    public boolean isPaver() {
        return paver;
    }

    public boolean isExcavator() {
        return excavator;
    }

    public double seatSide() {
        return excavator || feller ? -0.72 : 0.0;
    }

    /** Headlight position, base scale. */
    public double lampForward() {
        return excavator || feller ? 1.55
                : paver ? 1.65 : tractor ? 3.19 : 2.12;
    }

    public double lampHeight() {
        return excavator || feller ? 1.61
                : paver ? 2.09 : tractor ? 1.72 : 1.53;
    }

    /** Currently selected digging depth (from {@link #DIG_DEPTHS}). */
    public int getDigDepth() {
        // depthIndex starts at 1, so the default is the second entry.
        return DIG_DEPTHS[depthIndex];
    }

    /** This machine's vehicle item. */
    private Item vehicleItem() {
        return bulldozer ? ModItems.BULLDOZER.get()
                : excavator ? ModItems.EXCAVATOR.get()
                : paver ? ModItems.PAVER.get()
                : tractor ? ModItems.TRACTOR.get()
                : feller ? ModItems.FELLER_BUNCHER.get() : ModItems.DRILL_VEHICLE.get();
    }

    /** Lets the hull climb steps slightly over a full block. */
    @Override
    public float maxUpStep() {

        return 1.1f;
    }

    /**
     * Yaw 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0).
     */
    public static Vec3 forward(float yaw) {
        float rad = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(rad), 0.0, Mth.cos(rad));
    }

    /**
     * Burn time from the fuel table scaled by the config multiplier, done in double and long and
     * clamped back to int. Non-burnable items give 0. Any burnable item gives at least 1: base
     * 1600 at multiplier 0.5 gives 800, and at 0.0001 it rounds to 0 and is raised to 1.
     */
    public static int fuelValue(ItemStack stack) {
        int base = DrillFuels.burnTime(stack);
        if (base <= 0) return 0;
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(1L, Math.round(base * (double) DrillVehicleConfig.FUEL_MULTIPLIER.get())));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEADLIGHTS, false);
        builder.define(DATA_DRILL, false);
        builder.define(DATA_DAMAGE, 0.0f);
        builder.define(DATA_FUEL, 0);
        builder.define(DATA_AUTO_STATE, 0);
        builder.define(DATA_DRILL_BUSY, false);
        builder.define(DATA_UPGRADES, 0);
        builder.define(DATA_SHAFT_MODE, false);
        builder.define(DATA_ENGINE, false);
        builder.define(DATA_PLAN, new CompoundTag());
        builder.define(DATA_SLOPE, 0);
        builder.define(DATA_ROAD_WIDE, false);
        builder.define(DATA_PAVE_LOAD, ItemStack.EMPTY);
        // Empty means no tree is shown.
        builder.define(DATA_FELL_TREE, Optional.empty());
        builder.define(DATA_FELL, 0);
    }

    public boolean isHeadlightsOn() {
        return entityData.get(DATA_HEADLIGHTS);
    }

    public boolean isDrillOn() {
        return entityData.get(DATA_DRILL);
    }

    public float getDamage() {
        return entityData.get(DATA_DAMAGE);
    }

    private void setDamage(float damage) {
        entityData.set(DATA_DAMAGE, damage);
    }

    public boolean isEngineRunning() {
        // Clients read the flag the server writes each tick; the server works it out directly.
        return level().isClientSide ? entityData.get(DATA_ENGINE) : engineShouldRun();
    }

    /** An auto-pilot drives by itself, so it runs the engine even with no operator. */
    private boolean engineShouldRun() {
        // Parsed as (ridden and fuelled) or autopilot, so an autopilot runs the engine without
        // checking fuel here.
        return isVehicle() && hasFuel(getControllingPassenger()) || isAutopilot();
    }

    public float getVisualSpeed() {
        return visualSpeed;
    }

    /** True when the vehicle is currently backing up. */
    public boolean isReversing() {
        // A small dead zone, so tiny negative speeds don't count as reversing.
        return visualSpeed < -0.003f;
    }

    public int getFuel() {
        return level().isClientSide ? entityData.get(DATA_FUEL) : fuel;
    }

    public void setFuel(int value) {
        // Stored clamped to 0..capacity and synced so clients see the same value.
        fuel = Mth.clamp(value, 0, getFuelCapacity());
        entityData.set(DATA_FUEL, fuel);
    }

    /** Tank fill, 0..1; synced, so valid client-side too. */
    public float getFuelFraction() {
        // Clamped in case the tank holds more than the capacity.
        return Mth.clamp((float) getFuel() / getFuelCapacity(), 0f, 1f);
    }

    /** Creative drivers drive for free; everyone else needs burn time in the tank. */
    public boolean hasFuel(@Nullable Entity driver) {
        // A null driver is not a Player, so it needs fuel.
        return getFuel() > 0
                || driver instanceof Player player && player.getAbilities().instabuild;
    }

    private int fuelPercent() {
        // Server-side value; 250 of 1000 gives 25.
        return Math.round(100f * fuel / getFuelCapacity());
    }

    public void toggleHeadlights(Player player) {
        // A manual toggle turns auto lights off until the work is switched on again.
        lightsManual = true;
        lightsAuto = false;
        boolean on = !isHeadlightsOn();
        entityData.set(DATA_HEADLIGHTS, on);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.LEVER_CLICK,
                SoundSource.NEUTRAL, 0.6f, on ? 1.4f : 1.1f);
        player.displayClientMessage(Component.translatable(on
                ? "message.drillvehicle.headlights_on"
                : "message.drillvehicle.headlights_off"), true);
    }

    public void toggleDrill(Player player) {
        boolean on = !isDrillOn();
        // Only switching on needs fuel; switching off always works.
        if (on && !hasFuel(player)) {
            player.displayClientMessage(Component.translatable("message.drillvehicle.no_fuel"), true);
            return;
        }
        entityData.set(DATA_DRILL, on);
        // Switching off leaves the manual setting in place.
        if (on) lightsManual = false; // working again: snap back to auto lights
        slopeAnchored = false; // re-arm the slope anchor for this new job
        level().playSound(null, getX(), getY(), getZ(),
                on ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                SoundSource.NEUTRAL, 0.8f, 0.7f);
        player.displayClientMessage(Component.translatable(feller
                ? (on ? "message.drillvehicle.felling_on" : "message.drillvehicle.felling_off")
                : tractor ? (on ? "message.drillvehicle.farming_on" : "message.drillvehicle.farming_off")
                : paver ? (on ? "message.drillvehicle.paving_on" : "message.drillvehicle.paving_off")
                : excavator ? (on ? "message.drillvehicle.arm_down" : "message.drillvehicle.arm_up")
                : bulldozer ? (on ? "message.drillvehicle.blade_down" : "message.drillvehicle.blade_up")
                : (on ? "message.drillvehicle.drill_on" : "message.drillvehicle.drill_off")), true);
    }

    @Override
    public void tick() {
        super.tick();
        tickTransform();

        // Heal over time (server only; clients mirror it via DATA_DAMAGE).
        if (!level().isClientSide && getDamage() > 0f) {
            setDamage(Math.max(0f, getDamage() - 1f));
        }

        tickLerp();

        // Only the side that controls the vehicle moves it; elsewhere the turn and speed inputs
        // are zeroed so stale values don't carry over.
        if (isControlledByLocalInstance()) {
            controlVehicle();
            this.move(MoverType.SELF, this.getDeltaMovement());
        } else {
            this.deltaYaw = 0f;
            this.speed = 0f;
        }

        // Block contacts, part positions and entity push-out all use the position after this
        // tick's move.
        this.checkInsideBlocks();
        updateParts();
        pushOutEntities();

        if (level().isClientSide) {
            updateVisualMotion();
            spawnExhaust();
        } else {
            // Sent every tick so clients can show the engine state without knowing fuel or
            // autopilot.
            entityData.set(DATA_ENGINE, engineShouldRun());
            tickAutopilotGuard();
            tickAutoLights();
            feedFromSlot();
            tickFuel();
            tickDrill();
            restockFromTrailer();
            tickBridge();
            tickTorches();
            tickPlating();
            tickLavaWatch();
        }
    }

}
