/*
 * Runs a ridable, multi-part work machine that is a drill, bulldozer, excavator, asphalt paver,
 * tractor or feller, chosen once in the constructor, in one entity class. Each tick it eases the
 * client toward the server position, lets the side that owns movement turn rider or autopilot
 * input into motion, moves the hull sections, and on the server runs fuel, the machine's work
 * head, trailer restocking, floor bridging, torches, plating and lava checks in a fixed order.
 * State that clients need is kept in synced entity data: fuel, damage, switches, upgrade tiers,
 * autopilot plan and felling phase. One SimpleContainer holds the fuel slot, the empty-container
 * slot, storage and upgrade slots, and the Container methods expose only its storage range.
 * GeckoLib controllers pick animations from the same synced flags.
 */
package com.garvafen.drillvehicle.entity;
import com.garvafen.drillvehicle.DrillFuels;
import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.DrillVehicleMod;
import com.garvafen.drillvehicle.ModEntities;
import com.garvafen.drillvehicle.ModItems;
import com.garvafen.drillvehicle.item.DrillRemoteItem;
import com.garvafen.drillvehicle.item.UpgradeItem;
import com.garvafen.drillvehicle.item.UpgradeType;
import com.garvafen.drillvehicle.menu.DrillVehicleMenu;
import com.mojang.authlib.GameProfile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.Fallable;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Container methods map slot i to STORAGE_START + i of fuelInventory, so outside code sees
 * only storage; the fuel, bucket and upgrade slots stay reachable only through the menu and the
 * methods below.
 */
public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {

    /**
     * Passed to the constructor and reduced there to five booleans. DRILL sets none of them, so
     * many checks treat the drill as the final else branch.
     */
    public enum Kind {
        DRILL, BULLDOZER, EXCAVATOR, PAVER, TRACTOR, FELLER
    }

    /** Which machine this entity is. */
    private final boolean bulldozer;
    /**
     * Each flag compares the same Kind value, so at most one is true; all false means the plain
     * drill.
     */
    private final boolean excavator;
    private final boolean paver;
    private final boolean tractor;
    private final boolean feller;

    /**
     * Hull sections: forward and side offsets before rotating by yaw, a height
     * offset, and each section's width and height.
     */
    private static final double[] PART_FORWARD = { 1.37, 1.37, -0.08, -0.08, -1.58, -1.58, 3.25 };
    /**
     * Index i of every PART_* array describes the same section. The constructor sizes the parts
     * array from the forward array, so a width or height array shorter than it would throw while
     * the parts are built.
     */
    private static final double[] PART_SIDE    = { -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, 0.0 };
    private static final double[] PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.45 };
    private static final float[]  PART_WIDTH   = { 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.7f };
    private static final float[]  PART_HEIGHT  = { 2.6f, 2.6f, 2.6f, 2.6f, 2.5f, 2.5f, 1.6f };

    /** Bulldozer hull, with three blade sections in front. */
    private static final double[] DOZER_PART_FORWARD = { 1.37, 1.37, -0.08, -0.08, -1.58, -1.58, 2.95, 2.95, 2.95 };
    /**
     * The last three sections sit 2.95 ahead at sides -1.42, 0 and 1.42, each 1.42 wide, so
     * together they span about -2.13 to 2.13, a blade about 4.26 blocks across.
     */
    private static final double[] DOZER_PART_SIDE    = { -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, -1.42, 0.0, 1.42 };
    private static final double[] DOZER_PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
    private static final float[]  DOZER_PART_WIDTH   = { 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.42f, 1.42f, 1.42f };
    /**
     * The two front hull sections are lower (1.95) than the rest, which leaves room over the
     * blade.
     */
    private static final float[]  DOZER_PART_HEIGHT  = { 1.95f, 1.95f, 2.6f, 2.6f, 2.6f, 2.6f, 1.45f, 1.45f, 1.45f };

    /** Excavator and feller hull: the drill's hull without the front section. */
    private static final double[] EXCAVATOR_PART_FORWARD = { 1.37, 1.37, -0.08, -0.08, -1.58, -1.58 };
    /**
     * Six sections: the drill's hull minus its seventh, forward entry, so nothing collides where
     * the arm or feller head reaches out.
     */
    private static final double[] EXCAVATOR_PART_SIDE    = { -0.72, 0.72, -0.72, 0.72, -0.72, 0.72 };
    private static final double[] EXCAVATOR_PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
    private static final float[]  EXCAVATOR_PART_WIDTH   = { 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f };
    private static final float[]  EXCAVATOR_PART_HEIGHT  = { 2.6f, 2.6f, 2.6f, 2.6f, 2.2f, 2.2f };

    /** Paver hull: six pairs of sections along its length. */
    private static final double[] PAVER_PART_FORWARD = { 3.15, 3.15, 1.95, 1.95, 0.70, 0.70, -0.55, -0.55, -1.75, -1.75, -3.00, -3.00 };
    /**
     * Sections come in pairs with the same forward offset and sides of -0.72 and 0.72, running
     * from 3.15 ahead to 3.00 behind.
     */
    private static final double[] PAVER_PART_SIDE    = { -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, -0.72, 0.72, -0.72, 0.72 };
    private static final double[] PAVER_PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
    private static final float[]  PAVER_PART_WIDTH   = { 1.50f, 1.50f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.5f, 1.5f };
    private static final float[]  PAVER_PART_HEIGHT  = { 1.65f, 1.65f, 1.95f, 1.95f, 2.65f, 2.65f, 2.65f, 2.65f, 2.2f, 2.2f, 1.4f, 1.4f };

    /** Tractor hull: seven pairs of sections, narrower in the middle. */
    private static final double[] TRACTOR_PART_FORWARD = { 5.00, 5.00, 4.15, 4.15, 2.90, 2.90, 1.60, 1.60, 0.20, 0.20, -1.15, -1.15, -2.85, -2.85 };
    /**
     * The third and fourth pairs sit at sides of ±0.65 with width 1.30 instead of ±0.78 and 1.55.
     */
    private static final double[] TRACTOR_PART_SIDE    = { -0.78, 0.78, -0.78, 0.78, -0.65, 0.65, -0.65, 0.65, -0.78, 0.78, -0.78, 0.78, -0.78, 0.78 };
    private static final double[] TRACTOR_PART_Y       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
    private static final float[]  TRACTOR_PART_WIDTH   = { 1.55f, 1.55f, 1.55f, 1.55f, 1.30f, 1.30f, 1.30f, 1.30f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f, 1.55f };
    private static final float[]  TRACTOR_PART_HEIGHT  = { 1.85f, 1.85f, 1.85f, 1.85f, 2.05f, 2.05f, 2.05f, 2.05f, 3.35f, 3.35f, 3.35f, 3.35f, 1.65f, 1.65f };

    /** Collision parts, one per hull section. */
    private final DrillVehiclePart[] parts;

    /**
     * Block Y at the start of the current ramp; updateSlopeAnchor writes it together with the
     * anchor X, Z and yaw, and slopeFloor counts steps from it.
     */
    private int slopeAnchorY;

    /**
     * Heading of the ramp line; the slope code projects positions onto forward(slopeAnchorYaw)
     * rather than onto the hull's current yaw.
     */
    private float slopeAnchorYaw;


    /**
     * Tick of the last no-torches message; it also throttles the log line for a failed torch
     * placement. Starting at -1000 lets the first warning through at once.
     */
    private int lastTorchWarning = -1000;

    /**
     * Tick of the last torch placed; tickTorches waits at least 20 ticks after it before placing
     * another.
     */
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

    /**
     * Client-side animation flag set the first time the arm lowers; only after that does switching
     * off play ARM_RAISE, so a freshly spawned excavator does not play a raise clip.
     */
    private boolean armMoved;
    /**
     * Packed x/z (Y always 0) of each column the paver stood on, mapped to the Y of the block
     * under the hull there. Insertion order is age order, which recordPath uses to drop the oldest
     * past 48 entries.
     */
    private final Map<Long, Integer> pathFloor = new LinkedHashMap<>();

    /**
     * Item most recently laid as road; findPaveSlot and the trailer restock prefer it so the
     * surface keeps one material.
     */
    @Nullable
    private Item lastPaveItem;
    /** Road cells this paver laid that are still under its road columns, with the block laid in each. */
    private final Map<BlockPos, Block> laidRoad = new HashMap<>();


    // ---- Farming ----------------------------------------------------------

    /** Harvested spots (packed positions) and the item kept for each. */
    private final Map<Long, Item> harvestedCrops = new LinkedHashMap<>();

    /**
     * Seed item last sown; findSeedSlot falls back to it when the harvested spot has no remembered
     * seed.
     */
    @Nullable
    private Item lastSeedItem;

    /**
     * Tick of the last harvest, till or sow; tickTractor reports the head busy for 20 ticks after
     * it.
     */
    private int lastFarmTick = -1000;

    /** Plant-after-harvest toggle. */
    private boolean planting = true;



    // ---- Felling ----------------------------------------------------------

    private int fellTicks;

    /**
     * Sapling chosen by cutTree from the felled tree's most common leaves; replant uses it,
     * endFell clears it.
     */
    @Nullable
    private Item replantSapling;

    /**
     * Tick of the last feller message; warnFeller lets one through per 100 ticks.
     */
    private int lastFellWarning = -1000;


    /** Felling arm reach, with its last-tick value for lerping. */
    private float fellReach, fellReachO;


    /**
     * Square (0 to 3) and trunk size of the trunk the arm is drawn at; updateFellReach copies them
     * from the synced felling state only when it may switch trunks.
     */
    private int fellShownSquare;
    private boolean fellShownBig;

    /**
     * Entity type factories that pass only type and level build a plain drill.
     */
    public DrillVehicleEntity(EntityType<? extends DrillVehicleEntity> type, Level level) {
        this(type, level, false);
    }

    /**
     * Maps the boolean onto BULLDOZER or DRILL.
     */
    public DrillVehicleEntity(EntityType<? extends DrillVehicleEntity> type, Level level, boolean bulldozer) {
        this(type, level, bulldozer ? Kind.BULLDOZER : Kind.DRILL);
    }

    /**
     * Builds the parts and picks the geometry for the kind. The part arrays must be chosen before
     * the parts loop, which reads their lengths.
     */
    public DrillVehicleEntity(EntityType<? extends DrillVehicleEntity> type, Level level, Kind kind) {
        super(type, level);
        this.bulldozer = kind == Kind.BULLDOZER;
        this.excavator = kind == Kind.EXCAVATOR;
        this.paver = kind == Kind.PAVER;
        this.tractor = kind == Kind.TRACTOR;
        this.feller = kind == Kind.FELLER;
        // The excavator and feller share one hull shape.
        boolean house = excavator || feller;
        // Same ternary order in each chain: bulldozer, excavator or feller, paver, tractor, else
        // the drill.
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
        // Marks the entity as one that blocks block placement in its space, so blocks can't be
        // placed inside the hull.
        blocksBuilding = true;
        // One part entity per hull section; the array's length comes from the chosen forward
        // offsets.
        this.parts = new DrillVehiclePart[partForward.length];
        // Server-side collision parts are shrunk by a small margin; client parts keep the full size.
        float margin = level.isClientSide ? 0f : 0.07f;
        // With the 0.07 margin a 1.55 by 2.6 section becomes 1.41 wide and 2.53 high on the
        // server: the width loses the margin on both sides, the height only once.
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new DrillVehiclePart(this,
                    partWidth[i] - margin * 2f,
                    partHeight[i] - margin);
        }
        // Any change in the container, including moving an upgrade item into or out of its slot,
        // rebuilds the synced upgrade mask; refreshUpgrades returns at once on the client.
        fuelInventory.addListener(container -> refreshUpgrades());
    }

    public boolean isBulldozer() {
        return bulldozer;
    }

    /** Seat position, base scale. */
    public double seatForward() { return bulldozer || paver ? -0.875 : tractor ? -0.69 : 0.125; }

    /**
     * The tractor seat sits higher; positionRider adds another 0.375 in shaft mode.
     */
    public double seatHeight() { return tractor ? 1.15 : 0.4375; }

    public boolean isPaver() {
        return paver;
    }

    public boolean isExcavator() {
        return excavator;
    }

    /**
     * Offsets the seat sideways by 0.72 for the excavator and feller, which is the side offset of
     * their hull section columns; positionRider applies it along the vector (-forward.z,
     * forward.x).
     */
    public double seatSide() {
        return excavator || feller ? -0.72 : 0.0;
    }

    /** Headlight position, base scale. */
    public double lampForward() {
        // Distance of the headlight ahead of the entity origin for each kind, on the base scale.
        return excavator || feller ? 1.55
                : paver ? 1.65 : tractor ? 3.19 : 2.12;
    }

    public double lampHeight() {
        return excavator || feller ? 1.61
                : paver ? 2.09 : tractor ? 1.72 : 1.53;
    }

    /** Currently selected digging depth (from {@link #DIG_DEPTHS}). */
    public int getDigDepth() {
        // Index into 2, 4, 8, 16; depthIndex starts at 1, so a new excavator digs 4 blocks deep.
        return DIG_DEPTHS[depthIndex];
    }

    /** This machine's vehicle item. */
    private Item vehicleItem() {
        // Used for the pick result, the item dropped when the hull breaks, and the stack pickUp
        // gives back.
        return bulldozer ? ModItems.BULLDOZER.get()
                : excavator ? ModItems.EXCAVATOR.get()
                : paver ? ModItems.PAVER.get()
                : tractor ? ModItems.TRACTOR.get()
                : feller ? ModItems.FELLER_BUNCHER.get() : ModItems.DRILL_VEHICLE.get();
    }

    /** Lets the hull climb steps slightly over a full block. */
    @Override
    public float maxUpStep() {

        // Just over a block, so the hull climbs full one-block steps; the probes in blockedAhead
        // start 1.05 above the base for the same reason.
        return 1.1f;
    }

    /**
     * Unit heading on the ground plane. Yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0, 0). Throughout
     * the class the side vector is (-fwd.z, 0, fwd.x), which for yaw 0 is (-1, 0, 0).
     */
    public static Vec3 forward(float yaw) {
        float rad = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(rad), 0.0, Mth.cos(rad));
    }

    /**
     * Scales the item's burn time by the configured multiplier, rounds, and keeps at least 1 for
     * anything that burns at all. With base 1600 and multiplier 0.5 the value is 800; with base 1
     * and multiplier 0.1 the rounding gives 0, raised to 1. The cap keeps large multipliers inside
     * int.
     */
    public static int fuelValue(ItemStack stack) {
        int base = DrillFuels.burnTime(stack);
        if (base <= 0) return 0;
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(1L, Math.round(base * DrillVehicleConfig.FUEL_MULTIPLIER.get())));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Each synced value is defined here once with its default; the accessors are static fields
        // further down.
        builder.define(DATA_HEADLIGHTS, false);
        builder.define(DATA_DRILL, false);
        builder.define(DATA_DAMAGE, 0.0f);
        builder.define(DATA_FUEL, 0);
        builder.define(DATA_AUTO_STATE, 0);
        builder.define(DATA_DRILL_BUSY, false);
        builder.define(DATA_UPGRADES, 0);
        builder.define(DATA_SHAFT_MODE, false);
        builder.define(DATA_ENGINE, false);
        // An empty tag means no plan; isSinking on the client checks for the "X" key.
        builder.define(DATA_PLAN, new CompoundTag());
        builder.define(DATA_SLOPE, 0);
        builder.define(DATA_ROAD_WIDE, false);
        builder.define(DATA_PAVE_LOAD, ItemStack.EMPTY);
        // No trunk is being felled until startFell sets one.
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
        // The client trusts the synced flag that the server rewrites each tick; the server
        // computes it fresh.
        return level().isClientSide ? entityData.get(DATA_ENGINE) : engineShouldRun();
    }

    /** An auto-pilot drives by itself, so it runs the engine even with no operator. */
    private boolean engineShouldRun() {
        // && binds before ||: the engine runs when ridden with fuel or creative rider, or whenever
        // the autopilot is on, rider or not.
        return isVehicle() && hasFuel(getControllingPassenger()) || isAutopilot();
    }

    public float getVisualSpeed() {
        return visualSpeed;
    }

    /** True when the vehicle is currently backing up. */
    public boolean isReversing() {
        // A small dead band, so jitter in the interpolated position does not count as reversing.
        return visualSpeed < -0.003f;
    }

    public int getFuel() {
        // Clients read the coarse synced value, which tickFuel updates only in steps of 20; the
        // server reads the exact tank.
        return level().isClientSide ? entityData.get(DATA_FUEL) : fuel;
    }

    public void setFuel(int value) {
        // Always clamps to the current capacity and syncs, so it can shrink an over-full tank
        // after the tank upgrade is removed.
        fuel = Mth.clamp(value, 0, getFuelCapacity());
        entityData.set(DATA_FUEL, fuel);
    }

    /** Tank fill, 0..1; synced, so valid client-side too. */
    public float getFuelFraction() {
        // Uses getFuel, so on the client it reflects the coarse synced value.
        return Mth.clamp((float) getFuel() / getFuelCapacity(), 0f, 1f);
    }

    /** Creative drivers drive for free; everyone else needs burn time in the tank. */
    public boolean hasFuel(@Nullable Entity driver) {
        // A creative player counts as fuelled even with an empty tank.
        return getFuel() > 0
                || driver instanceof Player player && player.getAbilities().instabuild;
    }

    private int fuelPercent() {
        // Server-side exact value; 750 of 1000 reads 75.
        return Math.round(100f * fuel / getFuelCapacity());
    }

    public void toggleHeadlights(Player player) {
        // A manual switch disables auto lights until the drill is switched on again or a plan
        // starts, and clears lightsAuto so auto lights never turn off a lamp the player chose.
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
        // Turning on needs fuel; turning off never does, so a player can always stop the head.
        boolean on = !isDrillOn();
        if (on && !hasFuel(player)) {
            player.displayClientMessage(Component.translatable("message.drillvehicle.no_fuel"), true);
            return;
        }
        entityData.set(DATA_DRILL, on);
        if (on) lightsManual = false; // working again: snap back to auto lights
        slopeAnchored = false; // re-arm the slope anchor for this new job
        level().playSound(null, getX(), getY(), getZ(),
                on ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                SoundSource.NEUTRAL, 0.8f, 0.7f);
        // One message pair per kind, in the same order as the other kind chains.
        player.displayClientMessage(Component.translatable(feller
                ? (on ? "message.drillvehicle.felling_on" : "message.drillvehicle.felling_off")
                : tractor ? (on ? "message.drillvehicle.farming_on" : "message.drillvehicle.farming_off")
                : paver ? (on ? "message.drillvehicle.paving_on" : "message.drillvehicle.paving_off")
                : excavator ? (on ? "message.drillvehicle.arm_down" : "message.drillvehicle.arm_up")
                : bulldozer ? (on ? "message.drillvehicle.blade_down" : "message.drillvehicle.blade_up")
                : (on ? "message.drillvehicle.drill_on" : "message.drillvehicle.drill_off")), true);
    }

    /**
     * Order matters: the transform timer and healing first, then client interpolation, then
     * movement by the owning side, then parts and pushing follow the new position, and only then
     * the side-specific work.
     */
    @Override
    public void tick() {
        super.tick();
        tickTransform();

        // Heal over time (server only; clients mirror it via DATA_DAMAGE).
        if (!level().isClientSide && getDamage() > 0f) {
            // Damage falls by 1 per tick, so 150 points heal in 150 ticks; hurt() breaks the hull
            // past 200.
            setDamage(Math.max(0f, getDamage() - 1f));
        }

        tickLerp();

        // The side that owns movement runs the physics: the riding player's client when a player
        // drives, otherwise the server, which is how the unmanned autopilot moves.
        if (isControlledByLocalInstance()) {
            controlVehicle();
            this.move(MoverType.SELF, this.getDeltaMovement());
        } else {
            // The other side does not move the hull itself; zeroing deltaYaw keeps positionRider
            // from turning the rider a second time.
            this.deltaYaw = 0f;
            this.speed = 0f;
        }

        this.checkInsideBlocks();
        // Parts are placed after the move so they sit where the hull ended this tick.
        updateParts();
        pushOutEntities();

        if (level().isClientSide) {
            updateVisualMotion();
            spawnExhaust();
        } else {
            // Written each tick; clients read it to show the engine.
            entityData.set(DATA_ENGINE, engineShouldRun());
            // The guard runs before tickDrill so a boarded autopilot is stopped before any digging
            // this tick, and feedFromSlot runs before tickFuel so a refilled tank is spent from in
            // the same tick.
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

    /**
     * Coarse client copy of the tank: setFuel writes it exactly, tickFuel only when it differs by
     * 20 or more.
     */
    private static final EntityDataAccessor<Integer> DATA_FUEL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    /** Hull damage, synced to clients; tick() heals 1 a tick, hurt() breaks the vehicle past 200. */
    private static final EntityDataAccessor<Float> DATA_DAMAGE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.FLOAT);
    /** Engine running; the server writes it each tick, clients read it in isEngineRunning(). */
    private static final EntityDataAccessor<Boolean> DATA_ENGINE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);

    /* Probe points in vehicle-local space {forward, side}, checked for collisions
     * before the vehicle moves. */
    private static final double[][] FRONT_PROBES = {{1.7, -0.8}, {1.7, 0.0}, {1.7, 0.8}, {2.3, -0.8}, {2.3, 0.0}, {2.3, 0.8}};
    /**
     * Three points on the centre line, 2.9 to 4.1 ahead, where the drill head is.
     */
    private static final double[][] DRILL_PROBES = {{2.9, 0.0}, {3.5, 0.0}, {4.1, 0.0}};
    /**
     * Mirror of FRONT_PROBES behind the hull.
     */
    private static final double[][] REAR_PROBES = {{-1.8, -0.8}, {-1.8, 0.0}, {-1.8, 0.8}, {-2.3, -0.8}, {-2.3, 0.0}, {-2.3, 0.8}};
    /** Bulldozer blade. */
    private static final double[][] BLADE_PROBES = {{3.05, -1.7}, {3.05, -0.85}, {3.05, 0.0}, {3.05, 0.85}, {3.05, 1.7}};
    /** Excavator bucket. */
    private static final double[][] BUCKET_PROBES = {{3.2, 0.38}};
    /** Asphalt paver hopper. */
    private static final double[][] HOPPER_PROBES = {{3.2, -0.9}, {3.2, 0.9}, {3.6, 0.0}};
    /** Tractor front. */
    private static final double[][] TRACTOR_FRONT_PROBES = {{3.4, -0.6}, {3.4, 0.6}, {4.6, -1.2}, {4.6, 0.0}, {4.6, 1.2}, {5.3, -1.2}, {5.3, 0.0}, {5.3, 1.2}};
    /**
     * Extra points behind the tractor, 2.7 to 3.4 back and up to 1.2 to either side.
     */
    private static final double[][] TRACTOR_REAR_PROBES = {{-2.7, -1.2}, {-2.7, 0.0}, {-2.7, 1.2}, {-3.4, -1.2}, {-3.4, 0.0}, {-3.4, 1.2}};
    /** Feller head. */
    private static final double[][] FELLER_HEAD_PROBES = {{3.0, 0.4}, {3.8, 0.4}, {4.5, 0.4}};

    /**
     * Offsets of this kind's sections, chosen in the constructor and read each tick by
     * updateParts.
     */
    private final double[] partForward;
    private final double[] partSide;
    private final double[] partY;

    /** Slot 0 takes fuel items, slot 1 collects their empty containers; 2 to 109 are storage and
     * 110 to 117 upgrades, as DrillVehicleMenu lays them out. */
    private final SimpleContainer fuelInventory = new SimpleContainer(DrillVehicleMenu.VEHICLE_SLOTS);

    /**
     * Signed speed along forward(yaw) in blocks per tick; negative while reversing.
     */
    private float speed;
    /**
     * Yaw turned this tick; positionRider adds the same amount to the rider's view.
     */
    private float deltaYaw;
    /**
     * Authoritative tank on the server; clients see DATA_FUEL.
     */
    private int fuel;
    /**
     * Null until the first tickFuel, so the first tick never counts as movement.
     */
    private Vec3 lastFuelPos;
    private float lastFuelYaw;

    /* ---- client interpolation of the server position ---- */
    private int lerpSteps;
    /**
     * Target of the client interpolation, set by lerpTo.
     */
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    /**
     * Target yaw; tickLerp closes the gap along the shorter way round.
     */
    private double lerpYRot;

    /** Signed forward displacement per tick — negative while reversing. */
    private float visualSpeed;
    /** Signed yaw change per tick. */
    private float visualTurn;
    /** Nose pitch, smoothed toward its target. */
    private float pitch;
    /**
     * Pitch of the previous tick, for interpolation in getVisualPitch.
     */
    private float pitchO;
    /**
     * Kept unchanged while the hull is nearly still, so a parked machine keeps its last tilt.
     */
    private float targetPitch;
    /** Moving averages of vertical and forward motion, used as the slope signal. */
    private double avgRise;
    /**
     * Together these give the slope: pitch is the angle of avgRise over avgRun.
     */
    private double avgRun;

    /**
     * Turns rider or autopilot input into this tick's velocity and yaw. Each override below can
     * only zero or cap input, so later checks win. Speed eases toward its target: from rest toward
     * 0.2 it gains 0.006 a tick, about 34 ticks to full speed.
     */
    private void controlVehicle() {
        LivingEntity passenger = this.getControllingPassenger();
        // zza is the forward/back key input and xxa the sideways input, each roughly -1 to 1.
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
        // While felling, the feller holds still; only the aim code below may turn it.
        if (pinnedFell) {
            forwardInput = 0.0F;
            turnInput = 0.0F;
            this.speed = 0.0F;
        }

        // While the excavator arm is operating, forward input is disabled;
        // reversing is still allowed.
        if (this.excavator && this.isDrillOn() && forwardInput > 0.1F) {
            forwardInput = 0.0F;
            // The hint shows on the driver's client once every 40 ticks rather than each tick.
            if (this.level().isClientSide && this.tickCount % 40 == 0
                    && passenger instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "message.drillvehicle.arm_forward",
                        Component.keybind("key.drillvehicle.drill")), true);
            }
        }

        // No fuel: no driving.
        if (passenger != null && !this.hasFuel(passenger)) {
            // Only an attempt to move triggers the reminder, again at most every 40 ticks.
            if ((Math.abs(forwardInput) > 0.1F || Math.abs(turnInput) > 0.1F)
                    && this.level().isClientSide && this.tickCount % 40 == 0
                    && passenger instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("message.drillvehicle.no_fuel"), true);
            }
            forwardInput = 0.0F;
            turnInput = 0.0F;
        }

        // The configured speed is per second; dividing by 20 gives per tick. With 4.0, engine tier
        // 2 and an idle tractor: 0.2 × 1.5 × 1.35 = 0.405 blocks a tick. A paver paving runs at
        // 0.6, a working tractor at 0.7.
        float maxSpeed = (float) (DrillVehicleConfig.MAX_SPEED.get() / 20.0)
                * this.engineMultiplier()
                * (this.paver && this.isDrillOn() ? 0.6F : this.tractor ? (this.isDrillOn() ? 0.7F : 1.35F) : 1.0F);
        // Reversing runs at 60% of forward speed, or 30% while the excavator arm is down.
        float reverseSpeed = maxSpeed * (this.excavator && this.isDrillOn() ? 0.3F : 0.6F);
        float targetSpeed;
        if (forwardInput > 0.1F) {
            targetSpeed = maxSpeed;
        } else if (forwardInput < -0.1F) {
            targetSpeed = -reverseSpeed;
        } else {
            targetSpeed = 0.0F;
        }

        // Three cases: no throttle decays 20% a tick; throttle against the current direction
        // brakes 25% a tick; otherwise speed steps toward the target, at most +0.006 or -0.012 a
        // tick, so slowing is twice as quick as speeding up.
        if (targetSpeed == 0.0F) {
            // Coasting.
            this.speed *= 0.8F;
        } else if (Math.signum(targetSpeed) != Math.signum(this.speed) && Math.abs(this.speed) > 0.001F) {
            this.speed *= 0.75F;
        } else {
            this.speed += Mth.clamp(targetSpeed - this.speed, -0.012F, 0.006F);
        }
        // Snaps tiny residual speeds to zero so coasting ends instead of creeping forever.
        if (Math.abs(this.speed) < 0.0005F) {
            this.speed = 0.0F;
        }

        // In water both directions are capped at half speed.
        if (this.isInWater()) {
            this.speed = Mth.clamp(this.speed, -reverseSpeed * 0.5F, maxSpeed * 0.5F);
        }
        // Lava caps only forward speed, at 60%.
        if (this.isInLava()) {
            this.speed = Math.min(this.speed, maxSpeed * 0.6F);
        }

        // Steering.
        this.deltaYaw = 0.0F;
        // Turns toward the felling yaw at most 2.5 degrees a tick.
        if (pinnedFell) {
            // Turn toward the felling target.
            float aim = this.fellAimOffset();
            if (aim != 0.0F) {
                this.deltaYaw = Mth.clamp(aim, -2.5F, 2.5F);
                this.setYRot(this.getYRot() + this.deltaYaw);
            }
        } else if (Math.abs(turnInput) > 0.1F) {
            // The tractor's turn rate depends on rolling speed; the others turn a fixed 2.5
            // degrees a tick.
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
        // Vertical motion is kept separate from speed; on ground a steady -0.04 presses the hull
        // down so it stays on the ground.
        double y = this.getDeltaMovement().y;
        if (this.isInWater()) {
            y = Math.max(y - 0.02, -0.15);
        } else if (this.onGround()) {
            y = -0.04;
        } else if (this.isInLava()) {
            y = Math.max(y - 0.03, -0.12);
        } else {
            // Free fall gains 0.08 a tick up to 2 blocks a tick.
            y = Math.max(y - 0.08, -2.0);
        }

        // Decide whether the vehicle is blocked this tick: by the busy head, or by
        // terrain in the probed volume ahead or behind.
        boolean headBlocked;
        // The autopilot is stopped only by its own server-side busy flag, not by the probes.
        if (passenger == null && !this.level().isClientSide && this.isAutopilot()) {
            headBlocked = this.speed > 0.0F && this.drillBusy;
        } else if (this.isDrillOn() && this.speed > 0.0F && !this.paver && !this.tractor && !this.feller) {
            headBlocked = this.entityData.get(DATA_DRILL_BUSY);
        } else if (this.excavator && this.isDrillOn() && this.speed < 0.0F
                && this.entityData.get(DATA_DRILL_BUSY)) {
            headBlocked = true;
        } else {
            // Everything else checks the probe boxes on the side it is moving toward.
            headBlocked = this.blockedAhead(this.speed, fwd);
        }
        if (this.speed != 0.0F && headBlocked) {
            this.speed = 0.0F;
        }

        // Horizontal velocity is the heading times speed; move() in tick applies it.
        this.setDeltaMovement(fwd.x * this.speed, y, fwd.z * this.speed);
    }

    /** Probe the volume in the direction of travel before committing to this tick's movement. */
    private boolean blockedAhead(float speed, Vec3 fwd) {
        // step is this tick's displacement, so each probe box is tested where it will be after the
        // move.
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        Vec3 step = new Vec3(fwd.x * speed, 0.0, fwd.z * speed);
        // Probes start 1.05 above the base, so blocks at hull level, which maxUpStep lets it
        // climb, never count as blocking.
        double floor = this.getY() + 1.05;

        // Forward travel checks the hull front and then the head of this kind, each with its own
        // roof height.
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
        // Backing up checks the rear, plus the tractor's longer tail.
        return this.probes(REAR_PROBES, fwd, side, 0.4, floor, this.getY() + 2.4, step)
                || (this.tractor && this.probes(TRACTOR_REAR_PROBES, fwd, side, 0.4, floor, this.getY() + 1.8, step));
    }

    /** True if any probe box, moved by this tick's step, is occupied. */
    private boolean probes(double[][] points, Vec3 fwd, Vec3 side, double half, double floor, double roof, Vec3 step) {
        for (double[] point : points) {
            // Local to world: for yaw 0, fwd is (0, 0, 1) and side (-1, 0, 0), so the point {1.7,
            // -0.8} lands at x + 0.8, z + 1.7.
            double x = this.getX() + fwd.x * point[0] + side.x * point[1];
            double z = this.getZ() + fwd.z * point[0] + side.z * point[1];
            // A square box 0.8 across at each point, from floor to roof.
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
        // Same local-to-world transform as the probes, with each section's own offsets.
        Vec3 fwd = forward(this.getYRot());
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x);
        for (int i = 0; i < this.parts.length; i++) {
            DrillVehiclePart part = this.parts[i];
            // Previous position saved first, so the parts interpolate like normal entities.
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
        // 4.5 blocks around reaches the farthest sections; the hull's own rider is excluded.
        AABB area = this.getBoundingBox().inflate(4.5, 0.5, 4.5);
        List<Entity> nearby = this.level().getEntities(this, area,
                entity -> entity instanceof LivingEntity && !entity.isSpectator() && !this.hasPassenger(entity));

        for (Entity other : nearby) {
            // Shrinking the box means merely touching a section does not count as overlap.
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
            // An entity exactly at the centre is pushed along +x rather than divided by zero.
            if (len < 0.01) {
                dx = 1.0;
                dz = 0.0;
                len = 1.0;
            }
            // A fixed nudge of 0.08 a tick away from the hull centre, repeated each tick until
            // clear.
            other.push(dx / len * 0.08, 0.0, dz / len * 0.08);
        }
    }

    /**
     * Tells NeoForge to treat getParts() as this entity's parts.
     */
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

    @Override
    public boolean canCollideWith(Entity entity) {
        // Own parts never collide with the vehicle.
        if (entity instanceof DrillVehiclePart part && part.getParent() == this) {
            return false;
        }
        // A trailer hitched to this vehicle doesn't collide with it.
        if (entity instanceof TrailerPart trailerPart
                && trailerPart.getParent().isHitchedTo(this)) {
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
        this.lerpSteps = 5;
    }

    /** Ease the position toward the latest received server position. */
    private void tickLerp() {
        // The controlling side never interpolates; resetting the packet position base keeps later
        // movement packets relative to where it really is.
        if (this.isControlledByLocalInstance()) {
            this.lerpSteps = 0;
            this.syncPacketPositionCodec(this.getX(), this.getY(), this.getZ());
        }
        if (this.lerpSteps <= 0) {
            return;
        }
        // Each tick covers 1/lerpSteps of the gap left: a fifth, then a quarter of the rest, and
        // so on, reaching the target after five ticks.
        double x = this.getX() + (this.lerpX - this.getX()) / this.lerpSteps;
        double y = this.getY() + (this.lerpY - this.getY()) / this.lerpSteps;
        double z = this.getZ() + (this.lerpZ - this.getZ()) / this.lerpSteps;
        // Wrapped so a turn from 170 to -170 goes 20 degrees, not 340.
        double yaw = Mth.wrapDegrees(this.lerpYRot - this.getYRot());
        this.setYRot(this.getYRot() + (float) yaw / this.lerpSteps);
        this.lerpSteps--;
        this.setPos(x, y, z);
        this.setRot(this.getYRot(), this.getXRot());
    }

    private void updateVisualMotion() {
        Vec3 fwd = forward(this.getYRot());
        // Movement projected on the heading, so sideways drift does not count as speed.
        double dx = this.getX() - this.xo;
        double dz = this.getZ() - this.zo;
        this.visualSpeed = (float) (dx * fwd.x + dz * fwd.z);
        this.visualTurn = Mth.wrapDegrees(this.getYRot() - this.yRotO);

        // Pitch follows the averaged slope of recent motion.
        this.pitchO = this.pitch;
        // Moving averages weighting each new tick by 3%, so a single bump barely tilts the hull.
        this.avgRise = this.avgRise * 0.97 + (this.getY() - this.yo) * 0.03;
        this.avgRun = this.avgRun * 0.97 + this.visualSpeed * 0.03;
        if (!this.isShaftMode() && !this.isTransforming()) {
            // Only updated when moving: an average rise of 0.05 over a run of 0.1 gives
            // atan(-0.5), about -26.6 degrees, clamped to ±30.
            if (Math.abs(this.avgRun) > 0.012) {
                this.targetPitch = (float) Mth.clamp(Math.toDegrees(Math.atan(-this.avgRise / this.avgRun)), -30.0, 30.0);
            }
        } else {
            this.targetPitch = 0.0F;
        }
        // Pitch closes 15% of the remaining gap each tick.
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
        // Reads the synced engine flag, since this runs only on the client.
        if (!this.isEngineRunning()) {
            return;
        }
        // Working means moving, turning or running the head.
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
        // Each kind has its own exhaust pipe position, offset to the side, along the hull and up.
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
        // Smoke drifts slightly backward and up; larger puffs while working.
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
        // Burns fuel for movement and for a working head, one unit each a tick. The position is
        // recorded every tick, even when fuel is free, so the first paid tick after a free period
        // does not count old movement.
        LivingEntity driver = this.getControllingPassenger();
        boolean free = this.fuelIsFree();
        // More than 0.01 blocks (1.0E-4 squared) or 0.1 degrees of turn counts as moving.
        boolean moved = this.lastFuelPos != null
                && (this.position().distanceToSqr(this.lastFuelPos) > 1.0E-4
                || Math.abs(Mth.wrapDegrees(this.getYRot() - this.lastFuelYaw)) > 0.1F);
        this.lastFuelPos = this.position();
        this.lastFuelYaw = this.getYRot();
        if (free || this.fuel <= 0) {
            return;
        }
        int cost = 0;
        // Movement costs only with someone or the autopilot driving, not when pushed.
        if ((driver != null || this.isAutopilot()) && moved) {
            cost += 1;
        }
        // The plain drill burns whenever on; the other heads only while their busy flag is set.
        if (this.isDrillOn() && (!(this.excavator || this.paver || this.tractor || this.feller) || this.entityData.get(DATA_DRILL_BUSY))) {
            // The drill burns whenever it's on; the other heads only while busy.
            cost += 1;
        }
        if (cost == 0) {
            return;
        }
        this.fuel = Math.max(0, this.fuel - cost);
        // An empty tank ends a route with state 3 and shuts the head off; the exact zero is synced
        // at once.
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
        // The client only reports success; the server does the refuel.
        if (this.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // A full tank keeps the item and shows the fill level.
        if (!this.fuelFits(value)) {
            player.displayClientMessage(Component.translatable(
                    "message.drillvehicle.tank_full", this.fuelPercent()), true);
            return InteractionResult.CONSUME;
        }
        // Remainder and sound are taken before the stack is consumed, since shrinking may empty
        // it.
        ItemStack remainder = DrillFuels.remainder(stack);
        SoundEvent sound = refuelSound(stack, remainder);
        this.addFuel(value);
        // Creative players keep the item and its container.
        if (!player.getAbilities().instabuild) {
            if (remainder.isEmpty()) {
                stack.shrink(1);
            } else {
                // Replaces the held item with its empty container, placing that elsewhere in the
                // inventory when the stack had more than one.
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
        // At most one item every 4 ticks, five a second.
        if (this.tickCount % 4 != 0) {
            return;
        }
        ItemStack stack = this.fuelInventory.getItem(DrillVehicleMenu.FUEL_SLOT);
        int value = fuelValue(stack);
        if (value <= 0) {
            return;
        }
        if (!this.fuelFits(value)) {
            return;
        }
        ItemStack remainder = DrillFuels.remainder(stack);
        // An item with a container, such as a bucket, needs room for it in slot 1; otherwise it
        // waits in the fuel slot.
        if (!remainder.isEmpty()) {
            // Wait if the remainder slot can't take the empty container.
            ItemStack slot = this.fuelInventory.getItem(DrillVehicleMenu.BUCKET_SLOT);
            if (slot.isEmpty()) {
                this.fuelInventory.setItem(DrillVehicleMenu.BUCKET_SLOT, remainder);
            } else if (!ItemStack.isSameItemSameComponents(slot, remainder)
                    || slot.getCount() + remainder.getCount() > slot.getMaxStackSize()) {
                return;
            } else {
                slot.grow(remainder.getCount());
            }
        }
        // Sound picked before the shrink, which could empty the stack.
        SoundEvent sound = refuelSound(stack, remainder);
        stack.shrink(1);
        // Marks the container changed after the direct shrink, which also runs the upgrade
        // listener.
        this.fuelInventory.setChanged();
        this.addFuel(value);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                sound, SoundSource.NEUTRAL, 0.6F, 1.0F);
    }

    /** Whether an item fits: it must fit below capacity, unless it alone exceeds the
     * capacity and the tank is at most a twentieth full. */
    private boolean fuelFits(int value) {
        // Capacity 1000: fuel 900 plus an item of 200 does not fit. An item worth 2000 exceeds
        // capacity outright, so it fits only when the tank holds 50 or less; addFuel then clamps
        // to 1000.
        int capacity = this.getFuelCapacity();
        // long keeps the sum from overflowing for large fuel values.
        return (long) this.fuel + value <= capacity
                || (value > capacity && this.fuel <= capacity / 20);
    }

    /** Add fuel, clamped to the tank capacity. */
    private void addFuel(int value) {
        // Clamped again here; setFuel also syncs DATA_FUEL.
        this.setFuel((int) Math.min((long) this.fuel + value, this.getFuelCapacity()));
    }

    /**
     * Lava bucket, other buckets, then anything else sounds like a furnace.
     */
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
        // Only the rider, and only on the server, can open the menu.
        if (!(player instanceof ServerPlayer serverPlayer) || !this.hasPassenger(player)) {
            return;
        }
        // The entity id is written to the opening data so the client menu can find this vehicle.
        serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new DrillVehicleMenu(containerId, inventory, this.fuelInventory, this),
                this.getDisplayName()),
                buf -> buf.writeVarInt(this.getId()));
    }

    // --- unmanned autopilot ----------------------------------------------------

    public boolean isAutopilot() {
        // State 1 is a running route; stopPlan writes the end states, and statusKey names them.
        return this.entityData.get(DATA_AUTO_STATE) == 1;
    }

    public int getAutoState() {
        return this.entityData.get(DATA_AUTO_STATE);
    }

    private static final EntityDataAccessor<Boolean> DATA_HEADLIGHTS =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** drill switch */
    private static final EntityDataAccessor<Boolean> DATA_DRILL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** whether the drill head has blocks to break just ahead */
    private static final EntityDataAccessor<Boolean> DATA_DRILL_BUSY =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** autopilot state, synced to clients */
    private static final EntityDataAccessor<Integer> DATA_AUTO_STATE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    /** autopilot route, Compound{X,Z:int[],Index,TargetY,StartX,StartZ} */
    private static final EntityDataAccessor<CompoundTag> DATA_PLAN =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Boolean> DATA_ROAD_WIDE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /** item currently loaded in the paving hopper */
    private static final EntityDataAccessor<ItemStack> DATA_PAVE_LOAD =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.ITEM_STACK);

    /** items never used for paving */
    private static final Set<Item> NOT_PAVING = Set.of(Items.TNT, Items.COAL_BLOCK);
    private static final List<TagKey<Block>>
            NOT_PAVING_TAGS = List.of(BlockTags.BEACON_BASE_BLOCKS,
                    blockTag("forge", "storage_blocks"), blockTag("c", "storage_blocks"),
                    blockTag("forge", "ores"), blockTag("c", "ores"));
    /** cache: whether a block has a plain full-cube model shape */
    private static final Map<Block, Boolean>
            PAVABLE_SHAPE = new HashMap<>();
    /** cache: full block → its slab variant, if any */
    private static final Map<Block, Optional<Block>>
            SLABS = new HashMap<>();



    /** accumulated breaking strength of the drill */
    private float digBudget;
    /**
     * Index of the next waypoint in planX and planZ.
     */
    private int planIndex;
    /** player who started the plan */
    @Nullable private UUID planOwner;
    /** tick of the last movement or turn; used to detect a stall */
    private int lastActivity;
    /** clearance mode after a stall; only one attempt per stall */
    private boolean clearing, clearedOnce;
    /** drill has blocks left to break just ahead this tick */
    private boolean drillBusy;
    /** headlights were switched on automatically */
    private boolean lightsAuto;
    /**
     * True after a manual light toggle; toggleDrill and startPlan clear it when the drill is
     * switched on.
     */
    private boolean lightsManual;


    /**
     * The route as last synced; empty when there is none.
     */
    public CompoundTag getPlanTag() { return entityData.get(DATA_PLAN); }

    /** @param depth blocks below the current floor to dig down to
    	@param owner the player starting the plan */
    public void startPlan(Player owner, int depth, int[] xs, int[] zs) {
        if (isShaftMode()) {
            owner.displayClientMessage(Component.translatable("message.drillvehicle.route_shaft_mode"), true);
            return;
        }
        planX = xs.clone();
        planZ = zs.clone();
        planIndex = 0;
        planStartX = Mth.floor(getX());
        planStartZ = Mth.floor(getZ());
        // The 0.05 tolerates a hull sunk slightly: Y 63.98 floors to 64, and with depth 8 the
        // target is 56.
        planTargetY = Mth.floor(getY() + 0.05) - depth;
        planOwner = owner.getUUID();
        lastActivity = tickCount;
        // A fresh route gets a fresh stall counter and its one clearance attempt.
        clearing = false;
        clearedOnce = false;
        drillBusy = false;
        lightsManual = false;

        // State first, then the drill; tickDrill acts through the owner from the next server tick.
        entityData.set(DATA_AUTO_STATE, 1);
        entityData.set(DATA_DRILL, true);
        syncPlan();
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.NEUTRAL, 0.7f, 1.4f);
    }

    /** Ends the route, switches the drill off and reports the given state to the owner.
    	@param state the final autopilot state */
    public void stopPlan(int state) {
        // Taken before the state is overwritten, so the owner hears only about a route that was
        // actually running.
        boolean wasRunning = isAutopilot();
        planX = null;
        planZ = null;
        planIndex = 0;
        speed = 0;
        entityData.set(DATA_AUTO_STATE, state);
        entityData.set(DATA_DRILL, false);
        syncPlan();
        // The report goes only to an owner who is online; the sound plays either way.
        if (wasRunning && level() instanceof ServerLevel sl && planOwner != null) {
            ServerPlayer owner =
                    sl.getServer().getPlayerList().getPlayer(planOwner);
            if (owner != null)
                owner.displayClientMessage(
                        Component.translatable(statusKey(state)), true);
            // Chime for a finished route, bass for every other ending.
            level().playSound(null, getX(), getY(), getZ(),
                    state == 2 ? SoundEvents.NOTE_BLOCK_CHIME.value()
                            : SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.NEUTRAL, 1f, 1f);
        }
    }

    /** translation key for an autopilot state */
    private static String statusKey(int state) {
        // 2 done, 3 no fuel, 4 storage full, 5 lava, 6 stuck, 7 stopped by boarding; 0 and any
        // other value read as idle.
        return switch (state) {
            case 2 -> "status.drillvehicle.done";
            case 3 -> "status.drillvehicle.no_fuel";
            case 4 -> "status.drillvehicle.storage_full";
            case 5 -> "status.drillvehicle.lava";
            case 6 -> "status.drillvehicle.stuck";
            case 7 -> "status.drillvehicle.stopped";
            default -> "status.drillvehicle.idle";
        };
    }

    /**
     * Called after every change to the route or its index, so the client copy tracks the route.
     */
    private void syncPlan() {
        // empty tag when there is no plan
        CompoundTag tag = new CompoundTag();
        if (planX != null && planZ != null) {
            tag.putIntArray("X", planX);
            tag.putIntArray("Z", planZ);
            tag.putInt("Index", planIndex);
            tag.putInt("TargetY", planTargetY);
            tag.putInt("StartX", planStartX);
            tag.putInt("StartZ", planStartZ);
        }
        entityData.set(DATA_PLAN, tag);
    }

    private void tickAutoLights() {
        // Auto lights run only while the drill is on and the driver has not switched the lights
        // manually.
        if (!isDrillOn() || lightsManual) return;
        // once a second, sample the light 2.5 blocks ahead of the vehicle
        if (tickCount % 20 != 0) return;
        Vec3 f = forward(getYRot());
        // Light is sampled 2.5 blocks ahead and 1.5 up, where the head is about to go.
        int light = level().getMaxLocalRawBrightness(BlockPos.containing(
                getX() + f.x * 2.5, getY() + 1.5, getZ() + f.z * 2.5));
        // Hysteresis: on below 6, off above 10, unchanged in between. Only lights this code turned
        // on are turned off.
        if (!isHeadlightsOn() && light < 6) {
            entityData.set(DATA_HEADLIGHTS, true);
            lightsAuto = true;
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.LEVER_CLICK,
                    SoundSource.NEUTRAL, 0.6f, 1.4f);
        } else if (isHeadlightsOn() && lightsAuto && light > 10) {
            entityData.set(DATA_HEADLIGHTS, false);
            lightsAuto = false;
            level().playSound(null, getX(), getY(), getZ(),
                    SoundEvents.LEVER_CLICK,
                    SoundSource.NEUTRAL, 0.6f, 1.1f);
        }
    }

    /**
     * Tracks progress for stall detection and hands over to a boarding rider.
     */
    private void tickAutopilotGuard() {
        if (!isAutopilot()) return;
        // Any rider ends the route with state 7.
        if (isVehicle()) {   // boarded — the driver takes over
            stopPlan(7);
            return;
        }
        // More than 0.01 blocks of movement since last tick counts as progress and re-arms the
        // single clearance attempt.
        if (Math.abs(getX() - xo) + Math.abs(getZ() - zo) > 0.01) {
            lastActivity = tickCount;
            clearing = false;
            clearedOnce = false;
        } else if (Math.abs(Mth.wrapDegrees(getYRot() - yRotO)) > 0.1f) {
            lastActivity = tickCount;   // turning in place also counts as progress
        }
    }

    /** Autopilot inputs as the driver's keys would produce them: {throttle, steer}. */
    private float[] autopilotInput() {
        // Computes keys the way a driver would press them, so the autopilot reuses
        // controlVehicle's physics and checks.
        if (planX == null || planZ == null) {
            stopPlan(0);
            return new float[]{0, 0};
        }
        // creative owners don't need fuel
        if (getFuel() <= 0 && !ownerCreative()) {
            stopPlan(3);
            return new float[]{0, 0};
        }
        // While the hull digs down to the target floor it does not drive; 240 ticks without
        // progress ends the route as stuck.
        if (isSinking()) {
            // wait while sinking; give up after a long stall
            if (tickCount - lastActivity > 240) stopPlan(6);
            return new float[]{0, 0};
        }
        // skip targets that are reached, or close and well behind the vehicle
        while (planIndex < planX.length) {
            // A waypoint 0.8 blocks off (0.64 squared, at most 1.5) is skipped; so is one 2.5 off
            // (6.25 squared, under 9) but more than 100 degrees away from the heading, so the hull
            // never turns back for it.
            double dx = planX[planIndex] + 0.5 - getX(), dz = planZ[planIndex] + 0.5 - getZ();
            double distSq = dx * dx + dz * dz;
            // atan2(-dx, dz) is the inverse of forward(): the yaw whose heading points along (dx,
            // dz).
            float desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float d = Math.abs(Mth.wrapDegrees(desired - getYRot()));
            if (distSq <= 1.5 || (distSq < 9 && d > 100)) {
                planIndex++;
                syncPlan();
            } else break;
        }
        // Past the last waypoint the route ends as done.
        if (planIndex >= planX.length) {
            stopPlan(2);
            return new float[]{0, 0};
        }
        // 120 ticks without progress starts one clearance pass. breakBlock also resets
        // lastActivity, so a pass that keeps breaking blocks does not stall; the next stall after
        // one pass ends the route.
        if (tickCount - lastActivity > 120) {
            // after a stall, try one clearance pass; a second stall stops the plan
            if (!clearing && !clearedOnce) {
                clearing = true;
                clearedOnce = true;
                lastActivity = tickCount;
            } else if (!clearing) {
                stopPlan(6);
                return new float[]{0, 0};
            }
        }
        // Aims at the centre of the waypoint block.
        double tx = planX[planIndex] + 0.5 - getX(), tz = planZ[planIndex] + 0.5 - getZ();
        float desired = (float) Math.toDegrees(Math.atan2(-tx, tz));
        float steerErr = Mth.wrapDegrees(desired - getYRot());
        float steer = 0;
        // Within 2.5 degrees, a full turn step would overshoot, so the yaw is set exactly instead.
        if (Math.abs(steerErr) <= 2.5f) {
            setYRot(desired);   // nearly aligned: snap onto the heading
        } else {
            steer = steerErr > 0 ? -1 : 1;
        }
        // only drive forward when roughly facing the target
        float forward = Math.abs(steerErr) < 20 ? 1 : 0;
        return new float[]{forward, steer};
    }

    /**
     * Only an online owner in creative mode counts.
     */
    private boolean ownerCreative() {
        if (level() instanceof ServerLevel sl && planOwner != null) {
            ServerPlayer owner =
                    sl.getServer().getPlayerList().getPlayer(planOwner);
            return owner != null && owner.getAbilities().instabuild;
        }
        return false;
    }

    /**
     * Player the autopilot acts as: the owner if online, else a fake player
     * with the owner's profile. Null off the server or without an owner.
     */
    @Nullable
    private Player autopilotActor() {
        // Gives digging, placing and events a Player to act as when nobody rides.
        if (!(level() instanceof ServerLevel sl) || planOwner == null) return null;
        ServerPlayer owner =
                sl.getServer().getPlayerList().getPlayer(planOwner);
        if (owner != null) return owner;
        // A fake player with the owner's UUID, so protection checks and break events see the owner
        // even when offline.
        return FakePlayerFactory.get(sl,
                new GameProfile(planOwner, "[Drill Vehicle]"));
    }

    /** Runs the drill for this tick: digs ahead or below, or hands off to the mode's own tick. */
    private void tickDrill() {
        // Plain drill and bulldozer work inline below; the other kinds hand off after the shared
        // checks.
        if (feller) {
            // a feller's drill only stays on while ridden
            if (isDrillOn() && !isVehicle()) entityData.set(DATA_DRILL, false);
            tickFeller(getControllingPassenger() instanceof Player dr ? dr : null);
            return;
        }
        // The paver records its path and hopper contents every tick, even with paving off, so the
        // road level is known when paving starts.
        if (paver) {
            recordPath();
            updateHopperLoad();
        }
        // The acting player: the rider, or for a route the owner.
        Player driver = getControllingPassenger() instanceof Player p ? p
                : isAutopilot() ? autopilotActor() : null;
        // Drill off or nobody to act: all per-job state is dropped, including refused blocks, so a
        // later job retries them.
        if (driver == null || !isDrillOn()) {
            // drill off or nobody to act for it: reset the drill state
            if (isDrillOn() && !isVehicle() && !isAutopilot())
                entityData.set(DATA_DRILL, false);
            digBudget = 0;
            drillBusy = false;
            slopeAnchored = false;
            armTicks = 0;
            refusedBlocks.clear();
            if (entityData.get(DATA_DRILL_BUSY)) entityData.set(DATA_DRILL_BUSY, false);
            return;
        }
        // A route of a creative owner runs without fuel.
        if (!hasFuel(driver) && !(isAutopilot() && ownerCreative())) {
            entityData.set(DATA_DRILL, false);
            digBudget = 0;
            return;
        }
        // no digging while transforming
        if (isTransforming()) {
            digBudget = 0;
            return;
        }
        // From here on each kind gets its own tick.
        if (excavator) {
            tickExcavator(driver);
            return;
        }
        if (paver) {
            tickPaver(driver);
            return;
        }
        if (tractor) {
            tickTractor(driver);
            return;
        }

        // the budget grows each tick with the dig speed, capped at 64
        digBudget = Math.min(digBudget + DrillVehicleConfig.DIG_SPEED.get().floatValue() * drillSpeedMultiplier(), 64f);
        double maxHardness = DrillVehicleConfig.MAX_HARDNESS.get();
        int broken = 0;
        boolean pending = false, busy = false;
        Vec3 f = forward(getYRot());
        // Digging down uses the layer below, a stalled route clears headroom, otherwise the zone
        // ahead.
        for (BlockPos pos : (isSinking() || isShaftMode() ? collectSinkTargets()
                : clearing ? collectClearanceTargets() : collectDigTargets())) {
            BlockState state = level().getBlockState(pos);
            // the autopilot stops at lava unless plated
            if ((isAutopilot() && !isPlated())
                    && state.getFluidState().is(FluidTags.LAVA)) {
                stopPlan(5);
                return;
            }
            // shaft mode: stop drilling at lava unless plated
            if (isShaftMode() && !isPlated() && state.getFluidState().is(FluidTags.LAVA)) {
                entityData.set(DATA_DRILL, false);
                driver.displayClientMessage(Component.translatable("message.drillvehicle.lava_below"), true);
                return;
            }
            // air and fluids are skipped
            if (state.isAir()
                    || state.getBlock() instanceof LiquidBlock) continue;
            // Negative hardness marks unbreakable blocks; both these and blocks above the
            // configured limit are skipped, not waited on.
            float hardness = state.getDestroySpeed(level(), pos);
            if (hardness < 0 || hardness > maxHardness) continue;

            // Every block costs at least 0.15, so even zero-hardness plants spend budget.
            float cost = Math.max(0.15f, hardness);
            // At most 8 blocks a tick.
            if (digBudget < cost || broken >= 8) {
                // out of budget or at the per-tick limit; busy if the waiting block is close ahead
                pending = true;
                // Distance of the waiting block ahead of the hull: within 3.2 blocks it holds the
                // hull back; farther blocks let it keep driving.
                double ahead = (pos.getX() + 0.5 - getX()) * f.x + (pos.getZ() + 0.5 - getZ()) * f.z;
                busy = ahead < 3.2;
                break;
            }
            // A refused break costs no budget and does not count.
            if (breakBlock(pos, state, driver)) {
                digBudget -= cost;
                broken++;
            }
        }
        // Server copy read by the autopilot's movement; the synced flag serves drivers' clients.
        drillBusy = busy;
        if (entityData.get(DATA_DRILL_BUSY) != busy)
            entityData.set(DATA_DRILL_BUSY, busy);
        if (broken > 0 && tickCount % 8 == 0) {
            // grinding sound at the drill tip
            Vec3 tip = position().add(f.scale(3.5)).add(0, 1.2, 0);
            level().playSound(null, tip.x, tip.y, tip.z,
                    SoundEvents.GRINDSTONE_USE,
                    SoundSource.NEUTRAL, 0.55f, 0.6f + random.nextFloat() * 0.2f);
        }
        // With nothing waiting, the budget is capped at 4 so it does not build up a burst for the
        // next block.
        if (!pending) {
            // nothing left to break: cap the stored budget
            digBudget = Math.min(digBudget, 4f);
            // clearance found nothing to break: end it
            if (clearing && broken == 0) clearing = false;
        }
    }

    public boolean isRoadWide() {
        return this.entityData.get(DATA_ROAD_WIDE);
    }

    /** item currently loaded in the paving hopper */
    public ItemStack getHopperLoad() {
        return this.entityData.get(DATA_PAVE_LOAD);
    }

    /** Block items that are not excluded by item or tag and have a plain full-cube
    	model shape without a block entity. */
    private static boolean isPavable(ItemStack stack) {
        // Not a block item, or excluded by item or tag: not pavable. Tag checks run each call;
        // only the shape test is cached.
        if (!(stack.getItem() instanceof BlockItem bi)
                || NOT_PAVING.contains(stack.getItem())) return false;
        Block block = bi.getBlock();
        BlockState dfl = block.defaultBlockState();
        for (TagKey<Block> t : NOT_PAVING_TAGS) {
            if (dfl.is(t)) return false;
        }
        // Any RuntimeException from the shape queries marks the block as not pavable; the result
        // is cached either way.
        return PAVABLE_SHAPE.computeIfAbsent(block, b -> {
            try {
                BlockState s = b.defaultBlockState();
                return !s.hasBlockEntity()
                        && s.getRenderShape() == RenderShape.MODEL
                        && s.isCollisionShapeFullBlock(
                        EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO);
            } catch (RuntimeException ignored) {
                return false;
            }
        });
    }

    private static TagKey<Block> blockTag(
            String namespace, String path) {
        // Tag keys for common ore and storage-block tags under both namespaces.
        return TagKey.create(Registries.BLOCK,
                ResourceLocation.tryParse(namespace + ":" + path));
    }

    /** soft ground blocks */
    private static boolean pressedUnder(BlockState s) {
        // tickPaver writes road over these directly without breaking them, so they leave no drops.
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.SNOW)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.DIRT_PATH)
                || s.is(Blocks.FARMLAND);
    }

    /** first pavable storage slot, preferring one holding the last paved item; -1 if none */
    private int findPaveSlot() {
        // Prefers a stack of the last item paved; otherwise the first pavable slot.
        int n = DrillVehicleMenu.STORAGE_START + getStorageCapacity();
        int first = -1;
        for (int i = DrillVehicleMenu.STORAGE_START; i < n; i++) {
            ItemStack stack = fuelInventory.getItem(i);
            if (!isPavable(stack)) continue;
            if (stack.getItem() == lastPaveItem) return i;
            if (first < 0) first = i;
        }
        return first;
    }

    /** Looks up a block's slab by name in the same namespace: name_slab, or with a trailing
    	"s", "_planks" or "_block" dropped. Cached per block. */
    private static Optional<Block> slabFor(
            Block block) {
        // "oak_planks" tries oak_planks_slab, oak_plank_slab (trailing s) and oak_slab; "stone"
        // tries only stone_slab. Names that do not resolve to a SlabBlock are skipped. The cache
        // also keeps misses.
        return SLABS.computeIfAbsent(block, b -> {
            ResourceLocation id =
                    BuiltInRegistries.BLOCK.getKey(b);
            String p = id.getPath();
            List<String> names = new ArrayList<>();
            names.add(p + "_slab");
            if (p.endsWith("s")) names.add(p.substring(0, p.length() - 1) + "_slab");
            if (p.endsWith("_planks")) names.add(p.substring(0, p.length() - 7) + "_slab");
            if (p.endsWith("_block")) names.add(p.substring(0, p.length() - 6) + "_slab");
            for (String name : names) {
                ResourceLocation candidate =
                        ResourceLocation.tryParse(
                                id.getNamespace() + ":" + name);
                if (candidate == null) continue;
                Object found = BuiltInRegistries.BLOCK.get(candidate);
                if (found instanceof SlabBlock s) return Optional.of(s);
            }
            return Optional.<Block>empty();
        });
    }

    /**
     * Only while standing on ground and not transforming, so jumps and falls do not set the road
     * level.
     */
    private void recordPath() {
        if (!onGround() || isTransforming()) return;
        // Y is fixed at 0, so there is one entry per x/z column.
        long key = BlockPos.asLong(Mth.floor(getX()), 0, Mth.floor(getZ()));
        pathFloor.remove(key); // re-insert so this column becomes the newest
        // The stored level is the block under the hull.
        pathFloor.put(key, Mth.floor(getY() + 0.05) - 1);
        // Keeps the 48 most recent columns, enough to cover the road columns behind the hull.
        if (pathFloor.size() > 48) {
            // drop the oldest column
            Iterator<Long> oldest = pathFloor.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /** floor Y of the nearest recorded column within 3.2 blocks, else the fallback */
    private int roadLevel(double x, double z, int fallback) {
        // Nearest recorded column within 3.2 blocks wins; with none in range the fallback is used.
        int level = fallback;
        double best = 3.2 * 3.2;
        for (Map.Entry<Long, Integer> col : pathFloor.entrySet()) {
            long k = col.getKey();
            double dx = BlockPos.getX(k) + 0.5 - x, dz = BlockPos.getZ(k) + 0.5 - z;
            double d = dx * dx + dz * dz;
            if (d < best) {
                best = d;
                level = col.getValue();
            }
        }
        return level;
    }

    /** Columns to pave: 2.35 to 3.65 blocks behind the vehicle, one block (two when wide)
    	to either side. Near-cardinal headings use the block grid directly. */
    private List<int[]> roadColumns() {
        // Columns of the road strip 2.35 to 3.65 blocks behind the hull, as [x, z] pairs.
        List<int[]> cols = new ArrayList<>();
        // Half-width in blocks: 1 gives a 3-wide road, 2 a 5-wide one.
        int k = isRoadWide() ? 2 : 1;
        // snap to the grid when within 1.5 degrees of a cardinal direction
        float yaw = Mth.wrapDegrees(getYRot());
        float snapped = Math.round(yaw / 90f) * 90f;
        // Near a cardinal heading the strip follows the block grid exactly, so straight roads have
        // clean edges.
        if (Math.abs(Mth.wrapDegrees(yaw - snapped)) < 1.5f) {
            Direction dir = Direction.fromYRot(snapped);
            boolean zIsForward = dir.getStepZ() != 0;
            // flow is +1 or -1 along the travel axis.
            int flow = zIsForward ? dir.getStepZ() : dir.getStepX();
            double track = zIsForward ? getZ() : getX();
            int cross = Mth.floor(zIsForward ? getX() : getZ());
            // The scan range is widened by one block each way so no row at the edge is missed.
            int first = Mth.floor(track - 3.65) - 1;
            int last = Mth.floor(track + 3.65) + 1;
            for (int a = first; a <= last; a++) {
                // Facing south (flow +1) at z 10.3: row 7 is 2.8 behind and kept, row 6 is 3.8
                // behind and row 8 is 1.8 behind, both skipped. So one row a tick, across 2k + 1
                // columns.
                double behind = -(a + 0.5 - track) * flow;
                if (behind < 2.35 || behind > 3.65) continue;
                for (int c = cross - k; c <= cross + k; c++) {
                    cols.add(zIsForward ? new int[]{c, a} : new int[]{a, c});
                }
            }
            return cols;
        }
        Vec3 forward = forward(getYRot());
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        // Off the grid every cell in a square around the hull is tested against the band and the
        // lane width.
        int radius = Mth.ceil(3.65 + k + 1.0);
        int cx = Mth.floor(getX()), cz = Mth.floor(getZ());
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
                double behind = -(dx * forward.x + dz * forward.z);
                double lane = dx * right.x + dz * right.z;
                if (behind < 2.35 || behind > 3.65) continue;
                // Lane half-width k + 0.5 keeps cells whose centres lie within the road's edges.
                if (Math.abs(lane) > k + 0.5) continue;
                cols.add(new int[]{x, z});
            }
        }
        return cols;
    }

    /**
     * Foot of the trunk being felled; for a 2x2 trunk its lowest x/z corner.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_FELL_TREE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    // bits 0-3: fell phase, bits 4-5: square, bit 6: 2x2 trunk
    private static final EntityDataAccessor<Integer> DATA_FELL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);









    /**
     * Tick of the last block paved; tickPaver keeps the head busy for 20 ticks after it.
     */
    private int lastPaveTick = -1000;





    /**
     * Client-only axle angle, advanced by the forward speed each tick.
     */
    private float wheelRoll;

    private float wheelRollO;

    /**
     * Client-only front wheel angle, -1 to 1, eased toward the turn.
     */
    private float steering;

    private float steeringO;




    /**
     * Lays road behind the hull: for each column it finds the road level, replaces the top block
     * with a pavable block from storage, clears headroom and puts a slab on rises. At most 7
     * placements a tick, slabs included.
     */
    private void tickPaver(Player driver) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // The hull's block level; the road defaults to the block below it.
        int groundY = Mth.floor(getY() + 0.05);

        double hardnessLimit = DrillVehicleConfig.MAX_HARDNESS.get();

        Vec3 forward = forward(getYRot());
        int placed = 0;
        boolean exhausted = false;
        BlockState laid = null;
        List<int[]> columns = roadColumns();
        // Cells that have left the road columns are forgotten, so a later pass may pave them anew.
        laidRoad.keySet().removeIf(p -> columns.stream().noneMatch(c -> c[0] == p.getX() && c[1] == p.getZ()));
        for (int[] cell : columns) {
            // Counts road blocks and slabs together.
            if (placed >= 7) {
                break;
            }
            double cx = cell[0] + 0.5;
            double cz = cell[1] + 0.5;
            // Uses the floor recorded near this column, so the road follows where the hull drove
            // rather than the ground under the screed.
            int roadY = roadLevel(cx, cz, groundY - 1);
            BlockPos top = new BlockPos(cell[0], roadY, cell[1]);
            // Unloaded or protected cells are skipped.
            if (!level.isLoaded(top) || !mayPlace(level, top, driver)) {
                continue;
            }
            // Checked before any breaking, so nothing is dug up for a road that cannot be laid.
            int slot = findPaveSlot();
            if (slot < 0) {
                exhausted = true;
                break;
            }
            Block block = ((BlockItem) fuelInventory.getItem(slot).getItem()).getBlock();
            BlockState current = level.getBlockState(top);
            // a step up ahead or behind gets a slab on top of the road
            int higher = Math.max(roadLevel(cx + forward.x, cz + forward.z, roadY),
                    roadLevel(cx - forward.x, cz - forward.z, roadY));
            // A neighbour exactly one block higher gets a slab on this cell to ease the step.
            Optional<Block> slab = higher == roadY + 1 ? slabFor(block) : Optional.empty();
            // A cell this paver has just laid is kept, even when the material has changed since.
            if (!current.is(block) && laidRoad.get(top) != current.getBlock()) {
                // never lay a falling block over a free spot
                if (block instanceof Fallable && FallingBlock.isFree(level.getBlockState(top.below()))) {
                    continue;
                }
                // Blocks with block entities are never replaced.
                if (current.hasBlockEntity()) {
                    continue;
                }
                // Solid blocks over the hardness limit are skipped; soft ground is written over
                // directly; anything else must break first, with its drops going to storage.
                if (!current.canBeReplaced()) {
                    float hardness = current.getDestroySpeed(level, top);
                    if (hardness < 0.0F || hardness > hardnessLimit
                            || !pressedUnder(current) && !breakBlock(top, current, driver)) {
                        continue;
                    }
                }
                // breakBlock may have stored drops, which can change which slot findPaveSlot
                // picks, so slot and block are looked up again.
                slot = findPaveSlot();
                if (slot < 0) {
                    exhausted = true;
                    break;
                }
                block = ((BlockItem) fuelInventory.getItem(slot).getItem()).getBlock();
                BlockState roadState = block.defaultBlockState();
                // UPDATE_ALL updates neighbours and sends the change to clients. A refused placement
                // skips the column without using an item.
                if (!level.setBlock(top, roadState, Block.UPDATE_ALL)) {
                    continue;
                }
                // Recorded before the item is removed, since removing the last one empties the
                // stack.
                lastPaveItem = fuelInventory.getItem(slot).getItem();
                fuelInventory.removeItem(slot, 1);
                laidRoad.put(top, block);
                laid = roadState;
                placed++;
            }
            // clear two blocks of headroom over a column that is kept
            for (int up = 1; up <= 2; up++) {
                BlockPos above = top.above(up);
                BlockState state = level.getBlockState(above);
                if (!state.isAir() && !(state.getBlock() instanceof LiquidBlock) && !state.hasBlockEntity()
                        && (up != 1 || !slab.isPresent() || !state.is(slab.get()))) {
                    // Replaceable plants and the like are destroyed without drops; harder blocks
                    // go through breakBlock within the hardness limit.
                    if (state.canBeReplaced()) {
                        level.destroyBlock(above, false, driver);
                    } else {
                        float hardness = state.getDestroySpeed(level, above);
                        if (hardness >= 0.0F && hardness <= hardnessLimit) {
                            breakBlock(above, state, driver);
                        }
                    }
                }
            }
            // The slab uses one full block of the same item as the road below; no separate slab
            // items are needed.
            if (slab.isPresent()) {
                BlockPos stepPos = top.above();
                BlockState there = level.getBlockState(stepPos);
                int slabSlot = findPaveSlot();
                if (!there.is(slab.get()) && there.canBeReplaced() && slabSlot >= 0
                        && fuelInventory.getItem(slabSlot).getItem() == block.asItem()) {
                    BlockState slabState = slab.get().defaultBlockState();
                    if (level.setBlock(stepPos, slabState, Block.UPDATE_ALL)) {
                        fuelInventory.removeItem(slabSlot, 1);
                        laid = slabState;
                        placed++;
                    }
                }
            }
        }
        // Sound only every 4th tick, from behind the hull where the road is laid.
        if (placed > 0) {
            lastPaveTick = tickCount;
            if (tickCount % 4 == 0 && laid != null) {
                SoundType sound = laid.getSoundType();
                Vec3 screed = position().add(forward.scale(-3.0));
                level.playSound(null, screed.x, getY(), screed.z, sound.getPlaceSound(), SoundSource.BLOCKS,
                        (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
            }
        }

        // The head stays busy for 20 ticks after the last placement, which keeps the augers
        // running between gaps.
        boolean busy = tickCount - lastPaveTick < 20;
        if (entityData.get(DATA_DRILL_BUSY) != busy) {
            entityData.set(DATA_DRILL_BUSY, busy);
        }
        // Shares lastFillerWarning with the filler and seed warnings, so one of these messages
        // shows per 100 ticks.
        if (exhausted && tickCount - lastFillerWarning >= 100) {
            lastFillerWarning = tickCount;
            driver.displayClientMessage(Component.translatable("message.drillvehicle.no_pave_blocks"), true);
        }
    }

    /**
     * Every 10 ticks, counts all storage stacks of the item to be paved next and scales the count
     * to a display stack of 1 to 11: 64 gives (704 + 255) / 256 = 3, 256 gives 11, and a single
     * block still shows 1.
     */
    private void updateHopperLoad() {
        if (tickCount % 10 != 0) return;
        // the cargo of the next paving item, shown as a stack of 1 to 11
        int slot = findPaveSlot();
        ItemStack load = ItemStack.EMPTY;
        if (slot >= 0) {
            Item type = fuelInventory.getItem(slot).getItem();
            int total = 0;
            int end = DrillVehicleMenu.STORAGE_START + getStorageCapacity();
            for (int i = DrillVehicleMenu.STORAGE_START; i < end; i++) {
                ItemStack stack = fuelInventory.getItem(i);
                if (stack.getItem() == type) total += stack.getCount();
            }
            load = new ItemStack(type, Mth.clamp((total * 11 + 255) / 256, 1, 11));
        }
        // Only a changed load is synced.
        if (!ItemStack.matches(load, entityData.get(DATA_PAVE_LOAD))) {
            entityData.set(DATA_PAVE_LOAD, load);
        }
    }

    public boolean isTractor() {
        return tractor;
    }

    /**
     * Interpolated axle angle, so spokes roll smoothly across render frames.
     */
    public float getWheelRoll(float partialTick) {
        // Interpolated between the last two ticks for smooth rendering.
        return Mth.lerp(partialTick, wheelRollO, wheelRoll);
    }

    public float getSteering(float partialTick) {
        return Mth.lerp(partialTick, steeringO, steering);
    }

    /**
     * Runs on the client only, from updateVisualMotion.
     */
    private void updateWheels() {
        wheelRollO = wheelRoll;
        steeringO = steering;
        wheelRoll += visualSpeed;
        // wrap at 240 full turns, keeping both frames in step
        if (Math.abs(wheelRoll) > 753.98224F) {
            float shift = Math.copySign(753.98224F, wheelRoll);
            wheelRoll -= shift;
            wheelRollO -= shift;
        }
        // the front wheels only settle toward the turn while rolling
        if (Math.abs(visualSpeed) > 0.002F) {
            // Steering follows the turn rate, a third per degree, mirrored when reversing: 1.5
            // degrees a tick forward gives 0.5. It closes 35% of the gap each tick.
            float target = Mth.clamp(visualTurn / 3.0F, -1.0F, 1.0F) * Math.signum(visualSpeed);
            steering += (target - steering) * 0.35F;
        }
    }

    /**
     * Turn rate grows with rolling speed and is full at half of top speed: speed 0.1 with top
     * speed 0.4 gives 0.1 / 0.2 = 0.5, so 1.5 degrees a tick. At rest it is 0, so the tractor
     * cannot turn in place, and reversing mirrors the turn.
     */
    private float tractorTurn(float maxForward) {
        float rolling = Mth.clamp(Math.abs(speed) / Math.max(0.01F, maxForward * 0.5F), 0.0F, 1.0F);
        return 3.0F * rolling * (speed < 0.0F ? -1.0F : 1.0F);
    }

    /**
     * Crops at full age, and pumpkin and melon blocks.
     */
    private static boolean isRipe(BlockState state) {
        return state.getBlock() instanceof CropBlock crop ? crop.isMaxAge(state)
                : state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON);
    }

    /**
     * Block items that place a crop or a stem.
     */
    private static boolean isSeed(ItemStack stack) {
        return stack.getItem() instanceof BlockItem blockItem
                && (blockItem.getBlock() instanceof CropBlock || blockItem.getBlock() instanceof StemBlock);
    }

    @Nullable
    private static BlockState tilled(BlockState state) {
        if (!state.is(Blocks.GRASS_BLOCK) && !state.is(Blocks.DIRT) && !state.is(Blocks.DIRT_PATH)) {
            if (!state.is(Blocks.COARSE_DIRT) && !state.is(Blocks.ROOTED_DIRT)) {
                return null;
            }
            return Blocks.DIRT.defaultBlockState();
        }
        return Blocks.FARMLAND.defaultBlockState();
    }

    /**
     * The preferred seed first, then the last one sown, then any seed.
     */
    private int findSeedSlot(@Nullable Item preferred) {
        int end = DrillVehicleMenu.STORAGE_START + getStorageCapacity();
        int usual = -1;
        int first = -1;
        for (int i = DrillVehicleMenu.STORAGE_START; i < end; i++) {
            ItemStack stack = fuelInventory.getItem(i);
            if (isSeed(stack)) {
                if (preferred != null && stack.getItem() == preferred) {
                    return i;
                }
                if (usual < 0 && stack.getItem() == lastSeedItem) {
                    usual = i;
                }
                if (first < 0) {
                    first = i;
                }
            }
        }
        return usual >= 0 ? usual : first;
    }

    /**
     * The columns of a three-wide strip between {@code near} and {@code far}
     * along the driving direction; axis-aligned when the yaw is near a cardinal.
     */
    private List<int[]> stripColumns(double near, double far) {
        List<int[]> columns = new ArrayList<>();
        float yaw = Mth.wrapDegrees(getYRot());
        float snapped = Math.round(yaw / 90.0F) * 90.0F;
        if (Math.abs(Mth.wrapDegrees(yaw - snapped)) < 1.5F) {
            Direction facing = Direction.fromYRot(snapped);
            boolean alongZ = facing.getStepZ() != 0;
            int step = alongZ ? facing.getStepZ() : facing.getStepX();
            double along = alongZ ? getZ() : getX();
            int lateral = Mth.floor(alongZ ? getX() : getZ());
            double a = along + near * step;
            double c = along + far * step;
            // Facing east at x 10.3 with near 4.2 and far 5.5: the band runs from 14.5 to 15.8 and
            // only block 14 (centre 14.5, 4.2 ahead) falls inside, so one row three wide.
            for (int b = Mth.floor(Math.min(a, c)) - 1; b <= Mth.floor(Math.max(a, c)) + 1; b++) {
                double ahead = (b + 0.5 - along) * step;
                if (!(ahead < near) && !(ahead > far)) {
                    for (int l = lateral - 1; l <= lateral + 1; l++) {
                        columns.add(alongZ ? new int[]{l, b} : new int[]{b, l});
                    }
                }
            }
            return columns;
        }
        Vec3 fwd = forward(getYRot());
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        int reach = Mth.ceil(Math.max(Math.abs(near), Math.abs(far)) + 2.0);
        int cx = Mth.floor(getX());
        int cz = Mth.floor(getZ());
        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                double dx = x + 0.5 - getX();
                double dz = z + 0.5 - getZ();
                double ahead = dx * fwd.x + dz * fwd.z;
                double side = dx * right.x + dz * right.z;
                if (ahead >= near && ahead <= far && Math.abs(side) <= 1.5) {
                    columns.add(new int[]{x, z});
                }
            }
        }
        return columns;
    }

    /**
     * groundY is the block the hull stands on: Y 64.0 minus 0.1 floors to 63, the soil layer.
     */
    private void tickTractor(Player driver) {
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        int groundY = Mth.floor(getY() - 0.1);
        // Harvest ahead, till behind and sow farther behind, so tilled soil moves back into the
        // sowing band as the tractor drives on.
        int done = harvest(level, driver, groundY) + till(level, driver, groundY);
        if (planting) {
            done += sow(level, driver, groundY);
        }
        if (done > 0) {
            lastFarmTick = tickCount;
        }
        boolean busy = tickCount - lastFarmTick < 20;
        if (entityData.get(DATA_DRILL_BUSY) != busy) {
            entityData.set(DATA_DRILL_BUSY, busy);
        }
    }

    /**
     * Breaks ripe crops 4.2 to 5.5 blocks ahead, at most 6 a tick.
     */
    private int harvest(ServerLevel server, Player driver, int ground) {
        int done = 0;
        for (int[] column : stripColumns(4.2, 5.5)) {
            if (done >= 6) {
                break;
            }
            // Scans from two blocks above the soil down to one below it and takes the first ripe
            // block.
            int y = ground + 2;
            while (y >= ground - 1) {
                BlockPos pos = new BlockPos(column[0], y, column[1]);
                if (!server.isLoaded(pos)) {
                    break;
                }
                BlockState state = server.getBlockState(pos);
                if (!isRipe(state)) {
                    y--;
                    continue;
                }
                // The item mapped to the crop block; for pumpkins and melons it is the block
                // itself, which isSeed rejects, so nothing is remembered for them.
                Item seed = state.getBlock().asItem();
                if (breakBlock(pos, state, driver)) {
                    done++;
                    // remember what grew here so the same seed goes back in
                    if (isSeed(new ItemStack(seed))) {
                        // Keyed by the crop's own position, which sow later looks up as the spot
                        // above the soil.
                        long key = pos.asLong();
                        harvestedCrops.remove(key);
                        harvestedCrops.put(key, seed);
                        // Keeps the 128 most recent spots.
                        if (harvestedCrops.size() > 128) {
                            Iterator<Long> oldest = harvestedCrops.keySet().iterator();
                            oldest.next();
                            oldest.remove();
                        }
                    }
                }
                // One block at most per column.
                break;
            }
        }
        if (done > 0 && tickCount % 4 == 0) {
            Vec3 bar = position().add(forward(getYRot()).scale(5.0));
            server.playSound(null, bar.x, getY() + 0.5, bar.z, SoundEvents.CROP_BREAK, SoundSource.BLOCKS, 0.7F,
                    0.9F + random.nextFloat() * 0.2F);
        }
        return done;
    }

    /**
     * Tills soil 2.2 to 3.3 blocks behind the hull, at most 6 a tick.
     */
    private int till(ServerLevel server, Player driver, int ground) {
        int done = 0;
        for (int[] column : stripColumns(-3.3, -2.2)) {
            if (done >= 6) {
                break;
            }
            int y = ground + 1;
            while (y >= ground - 1) {
                BlockPos pos = new BlockPos(column[0], y, column[1]);
                if (!server.isLoaded(pos)) {
                    break;
                }
                BlockState state = server.getBlockState(pos);
                BlockState result = tilled(state);
                if (result == null) {
                    // A solid block or one holding fluid ends the column; air and replaceable
                    // blocks step down.
                    if (!state.isAir() && (!state.canBeReplaced() || !state.getFluidState().isEmpty())) {
                        break;
                    }
                    y--;
                    continue;
                }
                BlockPos above = pos.above();
                BlockState over = server.getBlockState(above);
                // The block above must be air or a dry replaceable block that breaks; then
                // permission is checked and farmland is set. Any failure leaves the column.
                if (!over.isAir() && (!over.canBeReplaced() || !over.getFluidState().isEmpty()
                        || !breakBlock(above, over, driver)) || !mayPlace(server, pos, driver)
                        || !server.setBlock(pos, result, Block.UPDATE_ALL)) {
                    break;
                }
                done++;
                break;
            }
        }
        if (done > 0 && tickCount % 3 == 0) {
            Vec3 tiller = position().add(forward(getYRot()).scale(-2.75));
            server.playSound(null, tiller.x, getY(), tiller.z, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 0.8F,
                    0.8F + random.nextFloat() * 0.2F);
        }
        return done;
    }

    /**
     * Sows farmland 2.7 to 3.9 blocks behind the hull, at most 6 a tick.
     */
    private int sow(ServerLevel server, Player driver, int ground) {
        int done = 0;
        boolean missing = false;
        for (int[] column : stripColumns(-3.9, -2.7)) {
            // A missing seed stops the whole pass, not just this column.
            if (done >= 6 || missing) {
                break;
            }
            int y = ground + 1;
            while (y >= ground - 1) {
                BlockPos soil = new BlockPos(column[0], y, column[1]);
                if (!server.isLoaded(soil)) {
                    break;
                }
                BlockState state = server.getBlockState(soil);
                if (!state.is(Blocks.FARMLAND)) {
                    if (state.isAir()) {
                        y--;
                        continue;
                    }
                    break;
                }
                BlockPos spot = soil.above();
                if (!server.getBlockState(spot).isAir()) {
                    break;
                }
                // The seed that grew on this spot first, then the last one sown, then any.
                int slot = findSeedSlot(harvestedCrops.get(spot.asLong()));
                if (slot < 0) {
                    missing = true;
                    break;
                }
                ItemStack seeds = fuelInventory.getItem(slot);
                BlockState crop = ((BlockItem) seeds.getItem()).getBlock().defaultBlockState();
                // Survival is checked first so seeds are not placed where they would pop off.
                if (crop.canSurvive(server, spot) && mayPlace(server, spot, driver)
                        && server.setBlock(spot, crop, Block.UPDATE_ALL)) {
                    lastSeedItem = seeds.getItem();
                    // The spot is forgotten once replanted.
                    harvestedCrops.remove(spot.asLong());
                    fuelInventory.removeItem(slot, 1);
                    done++;
                }
                break;
            }
        }
        if (done > 0 && tickCount % 4 == 0) {
            Vec3 row = position().add(forward(getYRot()).scale(-3.3));
            server.playSound(null, row.x, getY(), row.z,
                    SoundEvents.CROP_PLANTED, SoundSource.BLOCKS,
                    0.7F, 0.9F + random.nextFloat() * 0.2F);
        }
        // Shares lastFillerWarning with the paver and filler; 200 ticks between seed messages.
        if (missing && tickCount - lastFillerWarning >= 200) {
            lastFillerWarning = tickCount;
            driver.displayClientMessage(Component.translatable("message.drillvehicle.no_seeds",
                    Component.keybind("key.drillvehicle.slope")), true);
        }
        return done;
    }

    public boolean isFeller() {
        return feller;
    }

    /**
     * 0 idle, 1 turning to the trunk, 2 reaching in, 3 sawing, 4 replanting.
     */
    private int fellPhase() {
        return entityData.get(DATA_FELL) & 0xF;
    }

    /**
     * Which quarter turn the saw approaches from, 0 to 3.
     */
    private int fellSquare() {
        return entityData.get(DATA_FELL) >> 4 & 3;
    }

    private boolean fellBig() {
        return (entityData.get(DATA_FELL) & 0x40) != 0;
    }

    @Nullable
    private BlockPos fellTree() {
        return entityData.get(DATA_FELL_TREE).orElse(null);
    }

    /**
     * Keeps the square and size bits and restarts the phase's tick count.
     */
    private void setFellPhase(int phase) {
        fellTicks = 0;
        entityData.set(DATA_FELL, phase | entityData.get(DATA_FELL) & ~0xF);
    }

    /**
     * Phase 1 with square and size packed together in one write.
     */
    private void startFell(Trunk trunk, int square) {
        fellTicks = 0;
        entityData.set(DATA_FELL_TREE, Optional.of(trunk.foot()));
        entityData.set(DATA_FELL, 1 | square << 4 | (trunk.big() ? 0x40 : 0));
    }

    /**
     * Also drops any pending replant, so a felling cut short does not plant later.
     */
    private void endFell() {
        fellTicks = 0;
        replantSpots = List.of();
        replantSapling = null;
        entityData.set(DATA_FELL_TREE, Optional.empty());
        entityData.set(DATA_FELL, 0);
    }

    /**
     * Written only when the value changes.
     */
    private void setFellBusy(boolean busy) {
        if (entityData.get(DATA_DRILL_BUSY) != busy) {
            entityData.set(DATA_DRILL_BUSY, busy);
        }
    }

    /**
     * The lowest block of a trunk; for a 2x2 trunk, its corner with the lowest x and z.
     */
    private record Trunk(BlockPos foot, boolean big) {}

    /**
     * A single trunk's centre is the block centre; a 2x2 trunk's is the shared corner, one block
     * in from the foot corner.
     */
    private static double trunkX(BlockPos foot, boolean big) {
        return foot.getX() + (big ? 1.0 : 0.5);
    }

    private static double trunkZ(BlockPos foot, boolean big) {
        return foot.getZ() + (big ? 1.0 : 0.5);
    }

    /**
     * How far the saw reaches out to the trunk's near face.
     */
    private static double throat(boolean big) {
        // Distance from the wrist to the saw's cutting face, longer for 2x2 trunks.
        return big ? 1.34375 : 0.84375;
    }

    /**
     * A trunk at dx +3, dz 0 gives atan2(-3, 0) = -90 degrees, which rounds to -1 and wraps to
     * square 3.
     */
    private int squareFor(BlockPos tree, boolean big) {
        float toward = (float) Math.toDegrees(Math.atan2(
                -(trunkX(tree, big) - getX()), trunkZ(tree, big) - getZ()));
        // the nearest quarter turn toward the trunk
        return Math.floorMod(Math.round(toward / 90.0F), 4);
    }

    /**
     * The yaw that brings the saw, offset to the side of the axle, onto the
     * trunk; refined over a few iterations.
     */
    private float fellYaw(BlockPos tree, int square, boolean big) {
        // Solves for the yaw where the saw, offset 0.375 to the side plus the throat's sideways
        // part at the current wrist angle, lines up with the trunk. The wrist angle depends on the
        // yaw, so six passes refine it.
        double dx = trunkX(tree, big) - getX();
        double dz = trunkZ(tree, big) - getZ();
        double distance = Math.max(0.5, Math.sqrt(dx * dx + dz * dz));
        float toward = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float yaw = toward;
        for (int i = 0; i < 6; i++) {
            // degrees to radians
            float wrist = Mth.wrapDegrees(square * 90.0F - yaw) * Mth.DEG_TO_RAD;
            // The distance is kept at least 0.5 and the ratio clamped to ±1 so asin stays defined
            // when the trunk is very close.
            double side = 0.375 + throat(big) * Mth.sin(wrist);
            yaw = toward - (float) Math.toDegrees(Math.asin(Mth.clamp(side / distance, -1.0, 1.0)));
        }
        return yaw;
    }

    /**
     * Non-zero only while turning to the trunk in phase 1.
     */
    private float fellAimOffset() {
        BlockPos tree = fellTree();
        if (fellPhase() != 1 || tree == null) return 0.0F;
        return Mth.wrapDegrees(fellYaw(tree, fellSquare(), fellBig()) - getYRot());
    }

    /** Smoothed reach, pin height and pin distance in model pixels, and wrist angle in degrees;
     *  null while the arm is stowed. */
    @Nullable
    public float[] getFellReach(float partialTick) {
        // Reach, pin height and pin distance in model pixels (16 a block) and the wrist angle,
        // with the reach eased by smoothstep: 0.5 stays 0.5, 0.25 becomes 0.156.
        float reach = Mth.lerp(partialTick, fellReachO, fellReach);
        BlockPos tree = fellShownTree;
        if (reach <= 0.0F || tree == null) {
            return null;
        }
        double x = Mth.lerp(partialTick, xOld, getX());
        double y = Mth.lerp(partialTick, yOld, getY());
        double z = Mth.lerp(partialTick, zOld, getZ());
        float yaw = Mth.rotLerp(partialTick, yRotO, getYRot());
        Vec3 fwd = forward(yaw);
        double ahead = (trunkX(tree, fellShownBig) - x) * fwd.x + (trunkZ(tree, fellShownBig) - z) * fwd.z;
        float wrist = Mth.wrapDegrees(fellShownSquare * 90.0F - yaw);
        float pinAhead = (float) ((ahead - throat(fellShownBig) * Mth.cos(wrist * Mth.DEG_TO_RAD)) * 16.0);
        float pinUp = (float) ((tree.getY() - y) * 16.0 + 29.6);
        return new float[]{reach * reach * (3.0F - 2.0F * reach), pinUp, pinAhead, wrist};
    }

    /**
     * Steps the felling phases: 1 turns to the trunk, 2 reaches in clearing leaves, 3 saws and
     * fells, 4 replants, 0 clears leaves while driving and looks for the next tree.
     */
    private void tickFeller(@Nullable Player driver) {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        int phase = fellPhase();
        // Any missing condition aborts the felling; switching the head off also forgets refused
        // trunks.
        if (driver == null || !isDrillOn() || !hasFuel(driver) || isTransforming()) {
            if (phase != 0) {
                endFell();
            }
            if (!isDrillOn()) {
                refusedBlocks.clear();
            }
            fellTicks = 0;
            setFellBusy(false);
            return;
        }

        // Counts ticks within the current phase; setFellPhase and endFell reset it.
        fellTicks++;
        BlockPos tree = fellTree();
        boolean big = fellBig();
        // A synced phase without a trunk is dropped back to idle.
        if (phase != 0 && tree == null) {
            endFell();
            phase = 0;
        }
        switch (phase) {
            case 1 -> {
                // turn until square to the trunk, then start reaching in
                if (!looksLikeTreeFoot(server, tree) || !armFit(tree, fellSquare(), big)) {
                    endFell();
                    break;
                }
                float settle = Math.abs(Mth.wrapDegrees(fellYaw(tree, fellSquare(), big) - getYRot()));
                // Within 0.75 degrees the arm starts reaching in.
                if (settle <= 0.75F) {
                    setFellPhase(2);
                } else if (fellTicks > 80) {
                    refusedBlocks.add(tree); // can't line up: don't pick this trunk again
                    endFell();
                }
            }
            case 2 -> {
                // reach in, clearing the leaves between the vehicle and the trunk
                if (!isTrunkLog(server, tree)) {
                    endFell();
                    break;
                }
                Vec3 fwd = forward(getYRot());
                // Distance of the trunk centre ahead of the hull.
                double ahead = (trunkX(tree, big) - getX()) * fwd.x + (trunkZ(tree, big) - getZ()) * fwd.z;
                double near = 2.0;
                double far = ahead + (big ? 1.6 : 1.1);
                // The cleared band grows with the reach over 16 ticks: with the trunk 4 ahead, a
                // small trunk's far edge is 5.1, and at tick 8 leaves are cut out to 2 + 3.1 × 0.5
                // = 3.55.
                double bandFar = near + (far - near) * fellTicks / 16.0;
                // From 1.6 ahead, 0.375 to the side, up to three blocks above the foot, at most 8
                // a tick.
                cutLeaves(server, driver, 1.6, bandFar, 0.375, big ? 2.0 : 1.4, tree.getY(), tree.getY() + 3, 8);
                if (fellTicks >= 16) {
                    setFellPhase(3);
                }
            }
            case 3 -> {
                // saw for a while, then fell the tree
                if (fellTicks >= 7 && fellTicks < 19) {
                    sawAt(server, tree, big);
                } else if (fellTicks == 19) {
                    cutTree(server, driver, tree);
                }
                if (fellTicks >= 32) {
                    setFellPhase(4);
                }
            }
            case 4 -> {
                // Replants at tick 6, idles at 16.
                if (fellTicks == 6) {
                    replant(server, driver);
                }
                if (fellTicks >= 16) {
                    endFell();
                }
            }
            default -> {
                // while driving, clear leaves in front of or behind the vehicle
                if (Math.abs(driver.zza) > 0.1F && tickCount % 2 == 0) {
                    int base = Mth.floor(getY() + 0.05);
                    if (driver.zza > 0) {
                        cutLeaves(server, driver, 0.9, 2.9, 0.0, 1.9, base, base + 2, 6);
                    } else {
                        cutLeaves(server, driver, -2.9, -0.9, 0.0, 1.9, base, base + 2, 6);
                    }
                }
                // Searches every 5 ticks, only after 6 idle ticks, so it does not grab a new trunk
                // the moment the last one falls.
                if (fellTicks >= 6 && tickCount % 5 == 0) {
                    lookForTree(server, driver);
                }
            }
        }
        // The head counts as busy during every felling phase.
        setFellBusy(fellPhase() != 0);
    }

    /**
     * Scans a box ahead of the saw for trunk feet, turns each into a single or 2x2 trunk, then
     * tries the nearest ones until one passes the arm fit and tree checks.
     */
    private void lookForTree(ServerLevel server, Player driver) {
        Vec3 fwd = forward(getYRot());
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        int baseY = Mth.floor(getY() + 0.05);
        // 7 plus 3 blocks: the 6.4 reach rounded up, plus room for the trunk's width.
        int range = Mth.ceil(6.4) + 3;
        int cx = Mth.floor(getX());
        int cz = Mth.floor(getZ());
        List<Trunk> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        boolean tooClose = false;
        for (int x = cx - range; x <= cx + range; x++) {
            for (int z = cz - range; z <= cz + range; z++) {
                double dx = x + 0.5 - getX();
                double dz = z + 0.5 - getZ();
                double ahead = dx * fwd.x + dz * fwd.z;
                // Measured from the saw line, 0.375 to the side of the centre line.
                double side = dx * right.x + dz * right.z - 0.375;
                if (ahead < 1.0 || ahead > 7.4 || Math.abs(side) > 2.2) {
                    continue;
                }
                // the topmost trunk foot in this column, one block above to one below the vehicle
                for (int y = baseY + 1; y >= baseY - 1; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!looksLikeTreeFoot(server, pos)) {
                        continue;
                    }
                    BlockPos corner = bigTrunkCorner(server, pos);
                    // A foot that belongs to a 2x2 trunk is replaced by the trunk's corner, so all
                    // four feet give the same trunk.
                    Trunk trunk = new Trunk(corner != null ? corner : pos, corner != null);
                    // Each trunk is judged once per scan, and refused trunks are skipped.
                    if (seen.add(trunk.foot()) && !refusedBlocks.contains(trunk.foot())) {
                        double tx = trunkX(trunk.foot(), trunk.big()) - getX();
                        double tz = trunkZ(trunk.foot(), trunk.big()) - getZ();
                        double trunkAhead = tx * fwd.x + tz * fwd.z;
                        double trunkSide = tx * right.x + tz * right.z - 0.375;
                        // The trunk centre must lie within 1.2 of the saw line and 2.2 to 5.9
                        // ahead (6.4 for 2x2 trunks).
                        if (!(Math.abs(trunkSide) > 1.2) && !(trunkAhead < 2.2)
                                && !(trunkAhead > (trunk.big() ? 6.4 : 5.9))) {
                            // Under 3.4 (4.0 for 2x2) the trunk is too close to reach. It is not
                            // added; the warning shows only if no other trunk is started.
                            if (trunkAhead < (trunk.big() ? 4.0 : 3.4)) {
                                tooClose = true;
                                break;
                            }
                            found.add(trunk);
                        }
                    }
                    // Only the topmost foot in a column is considered.
                    break;
                }
            }
        }
        double ox = getX();
        double oz = getZ();
        // Nearest trunk centre first.
        found.sort(Comparator.comparingDouble(candidate -> {
            double dx = trunkX(candidate.foot(), candidate.big()) - ox;
            double dz = trunkZ(candidate.foot(), candidate.big()) - oz;
            return dx * dx + dz * dz;
        }));
        // At most three trunks failing the tree check are refused per scan; arm fit failures do
        // not count.
        int checked = 0;
        for (Trunk trunk : found) {
            int square = squareFor(trunk.foot(), trunk.big());
            if (!armFit(trunk.foot(), square, trunk.big())) {
                continue;
            }
            FelledTree tree = collectTree(server, trunk.foot());
            // At least 4 natural leaves are needed, so bare log columns are refused.
            if (!tree.tooBig() && tree.leaves().size() >= 4) {
                startFell(trunk, square);
                return;
            }
            refusedBlocks.add(trunk.foot());
            if (tree.tooBig()) {
                warnFeller(driver, "message.drillvehicle.tree_too_big");
            }
            if (++checked >= 3) {
                break;
            }
        }
        if (tooClose) {
            warnFeller(driver, "message.drillvehicle.tree_too_close");
        }
    }

    /** The north-west corner of a 2x2 trunk that contains this foot, or null for a single trunk. */
    @Nullable
    private static BlockPos bigTrunkCorner(ServerLevel server, BlockPos foot) {
        // Tries the four 2x2 squares that contain the foot and returns the first whose four blocks
        // all look like feet.
        for (int ox = -1; ox <= 0; ox++) {
            for (int oz = -1; oz <= 0; oz++) {
                BlockPos corner = foot.offset(ox, 0, oz);
                if (looksLikeTreeFoot(server, corner) && looksLikeTreeFoot(server, corner.offset(1, 0, 0))
                        && looksLikeTreeFoot(server, corner.offset(0, 0, 1))
                        && looksLikeTreeFoot(server, corner.offset(1, 0, 1))) {
                    return corner;
                }
            }
        }
        return null;
    }

    /** Whether the arm can reach the trunk when the vehicle faces it from this square. */
    private boolean armFit(BlockPos tree, int square, boolean big) {
        // Uses the same pin formulas as getFellReach at the final felling yaw. It needs the pin at
        // least 42 model pixels ahead, and its distance from the point (19, 27) in model pixels
        // between 30 and 62.
        float yaw = fellYaw(tree, square, big);
        Vec3 fwd = forward(yaw);
        double ahead = (trunkX(tree, big) - getX()) * fwd.x + (trunkZ(tree, big) - getZ()) * fwd.z;
        double cosA = Mth.cos(Mth.wrapDegrees(square * 90f - yaw) * Mth.DEG_TO_RAD);
        double px = (ahead - throat(big) * cosA) * 16;
        double py = (tree.getY() - getY()) * 16 + 29.6;
        double r = Math.hypot(py - 27, px - 19);
        return px >= 42.0 && r >= 30.0 && r <= 62.0;
    }

    /** The trunk the arm is drawn at, kept while the arm retracts after the felling ends. */
    @Nullable
    private BlockPos fellShownTree;
    /** How far the arm has widened for a 2x2 trunk: 0 = normal, 1 = fully widened. */
    private float fellWide, fellWideO;

    /**
     * Client-side arm state, run from updateVisualMotion.
     */
    private void updateFellReach() {
        fellReachO = fellReach;
        fellWideO = fellWide;
        int phase = fellPhase();
        BlockPos live = fellTree();
        // only switch to a new trunk once the arm has fully retracted
        boolean real = live != null && (phase == 2 || phase == 3 || phase == 4);
        // A different trunk is taken only once the arm is fully in; the same trunk is refreshed at
        // any reach.
        if (real && (fellReach <= 0 || live.equals(fellShownTree))) {
            fellShownTree = live;
            fellShownSquare = fellSquare();
            fellShownBig = fellBig();
        }
        // the arm reaches out while reaching in and sawing, and retracts otherwise
        boolean armed = live != null && live.equals(fellShownTree) && (phase == 2 || phase == 3);
        // Reach changes by 1/16 a tick, so it takes 16 ticks out or in, the same as phase 2.
        fellReach = armed ? Math.min(1F, fellReach + 1F / 16F) : Math.max(0F, fellReach - 1F / 16F);
        // Widening for a 2x2 trunk takes 10 ticks each way.
        fellWide = armed && fellShownBig ? Math.min(1F, fellWide + 1F / 10F) : Math.max(0F, fellWide - 1F / 10F);
    }

    /** The smoothed widening of the arm. */
    public float getFellWide(float partialTick) {
        // Smoothstep of the interpolated value, for eased motion.
        float t = Mth.lerp(partialTick, fellWideO, fellWide);
        return t * t * (3 - 2 * t);
    }

    /**
     * zNear and zFar bound the distance along the heading, xOff shifts the band sideways and halfX
     * is its half width. Breaks up to limit natural leaves from yMin to yMax.
     */
    private void cutLeaves(ServerLevel server, Player driver, double zNear, double zFar,
            double xOff, double halfX, int yMin, int yMax, int limit) {
        Vec3 forward = forward(getYRot());
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        // A square large enough to hold the whole rotated band, plus a block.
        int reach = Mth.ceil(Math.max(Math.abs(zNear), Math.abs(zFar)) + halfX + Math.abs(xOff)) + 1;
        int fcx = Mth.floor(getX()), fcz = Mth.floor(getZ());
        int cut = 0;

        for (int x = fcx - reach; x <= fcx + reach && cut < limit; x++) {
            for (int z = fcz - reach; z <= fcz + reach && cut < limit; z++) {
                double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
                double ahead = dx * forward.x + dz * forward.z;
                double across = dx * side.x + dz * side.z - xOff;
                if (ahead < zNear || ahead > zFar || Math.abs(across) > halfX) {
                    continue;
                }
                // An unloaded block ends that column.
                for (int y = yMin; y <= yMax && cut < limit; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!server.isLoaded(pos)) {
                        break;
                    }
                    BlockState state = server.getBlockState(pos);
                    // Distance 0 accepts any natural leaves, whatever their distance.
                    if (grownLeaves(state, 0) && breakBlock(pos, state, driver)) {
                        cut++;
                    }
                }
            }
        }
    }

    /** True if something other than leaves collides with the box. */
    private boolean blockedByMoreThanLeaves(AABB box) {
        // Without any collision there is nothing to inspect.
        if (level().noCollision(this, box)) {
            return false;
        }
        // Any entity in the box counts as blocking.
        if (!level().getEntityCollisions(this, box).isEmpty()) {
            return true;
        }
        // Each non-leaf block's collision shape is tested by its bounding box against the probe.
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            BlockState state = level().getBlockState(pos);
            if (state.is(BlockTags.LEAVES)) {
                continue;
            }
            VoxelShape shape = state.getCollisionShape(level(), pos);
            if (!shape.isEmpty() && shape.bounds().move(pos).intersects(box)) {
                return true;
            }
        }
        return false;
    }

    /** Tells the driver why nothing is happening, but not every tick. */
    private void warnFeller(Player driver, String key, Object... args) {
        // One message per 100 ticks, whatever its key.
        if (tickCount - lastFellWarning < 100) {
            return;
        }
        lastFellWarning = tickCount;
        driver.displayClientMessage(Component.translatable(key, args), true);
    }

    /** An upright log in a loaded chunk. */
    private static boolean isTrunkLog(ServerLevel server, @Nullable BlockPos pos) {
        // Logs without an axis property count as upright.
        if (pos == null || !server.isLoaded(pos)) {
            return false;
        }
        BlockState state = server.getBlockState(pos);
        return state.is(BlockTags.LOGS) && (!state.hasProperty(RotatedPillarBlock.AXIS)
                || state.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y);
    }

    /** An upright log standing on solid non-log ground with a log or leaves above it. */
    private static boolean looksLikeTreeFoot(ServerLevel server, @Nullable BlockPos pos) {
        // Used both to find trees and to check before each felling phase.
        if (!isTrunkLog(server, pos)) {
            return false;
        }
        BlockPos below = pos.below();
        BlockState ground = server.getBlockState(below);
        // A log on a log is part of a trunk, not its foot; the ground must also be solid on top.
        if (ground.is(BlockTags.LOGS) || !ground.isFaceSturdy(server, below, Direction.UP)) {
            return false;
        }
        BlockState above = server.getBlockState(pos.above());
        return above.is(BlockTags.LOGS) || above.is(BlockTags.LEAVES);
    }

    /**
     * Persistent (player-placed) leaves are never taken. distance is the minimum LEAVES distance,
     * which is a block's distance to its nearest log.
     */
    private static boolean grownLeaves(BlockState state, int distance) {
        // natural leaves only, at least this far from a log
        return state.is(BlockTags.LEAVES)
                && !(state.hasProperty(LeavesBlock.PERSISTENT) && state.getValue(LeavesBlock.PERSISTENT))
                && (!state.hasProperty(LeavesBlock.DISTANCE)
                        || state.getValue(LeavesBlock.DISTANCE) >= distance);
    }


    /** Gathers the logs, leaves and attached blocks of the tree standing on this foot. */
    private FelledTree collectTree(ServerLevel server, BlockPos foot) {
        // Collects the tree in three passes: logs by breadth-first search from the foot, leaves
        // spreading out from the logs, then vines, cocoa, snow and propagules attached to them.
        List<BlockPos> logs = new ArrayList<>();
        List<BlockPos> roots = new ArrayList<>();
        Set<BlockPos> tree = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(foot);
        tree.add(foot);
        boolean tooBig = false;
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            logs.add(pos);
            // Logs at the foot's level are the roots; cutTree spawns the falling tree there and
            // replants on them.
            if (pos.getY() == foot.getY()) {
                roots.add(pos);
            }
            // More than 320 logs marks the tree too big and stops at once.
            if (logs.size() > 320) {
                tooBig = true;
                break;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos next = pos.offset(dx, dy, dz);
                        int up = next.getY() - foot.getY();
                        int sx = Math.abs(next.getX() - foot.getX());
                        int sz = Math.abs(next.getZ() - foot.getZ());
                        // at the foot's level only the trunk itself counts, not neighbouring trees
                        if (up >= 0 && up <= 48 && sx <= 12 && sz <= 12 && (up != 0 || sx <= 1 && sz <= 1)
                                && !tree.contains(next) && server.isLoaded(next)
                                && server.getBlockState(next).is(BlockTags.LOGS)) {
                            tree.add(next);
                            queue.add(next);
                        }
                    }
                }
            }
        }
        List<BlockPos> leaves = new ArrayList<>();
        List<BlockPos> extras = new ArrayList<>();
        Map<Block, Integer> kinds = new HashMap<>();
        if (!tooBig) {
            // spread out from the logs one leaf distance per step
            List<BlockPos> frontier = logs;
            // At most 7 steps, the largest leaf distance, and 1200 leaves.
            for (int step = 1; step <= 7 && !frontier.isEmpty() && leaves.size() < 1200; step++) {
                List<BlockPos> reached = new ArrayList<>();
                for (BlockPos pos : frontier) {
                    for (Direction direction : Direction.values()) {
                        BlockPos near = pos.relative(direction);
                        if (!tree.contains(near) && leaves.size() < 1200 && server.isLoaded(near)) {
                            BlockState state = server.getBlockState(near);
                            if (grownLeaves(state, step)) {
                                tree.add(near);
                                leaves.add(near);
                                reached.add(near);
                                // Counts leaf blocks by kind to choose the sapling.
                                kinds.merge(state.getBlock(), 1, Integer::sum);
                            }
                        }
                    }
                }
                frontier = reached;
            }
            // Vines anywhere, cocoa only on logs, snow only on top and propagules only underneath,
            // up to 256 blocks.
            int count = logs.size() + leaves.size();
            for (int i = 0; i < count && extras.size() < 256; i++) {
                boolean log = i < logs.size();
                BlockPos pos = log ? logs.get(i) : leaves.get(i - logs.size());
                for (Direction direction : Direction.values()) {
                    BlockPos near = pos.relative(direction);
                    if (!tree.contains(near) && server.isLoaded(near)) {
                        BlockState state = server.getBlockState(near);
                        if (state.is(Blocks.VINE) || log && state.is(Blocks.COCOA)
                                || direction == Direction.UP && state.is(Blocks.SNOW)
                                || direction == Direction.DOWN && state.is(Blocks.MANGROVE_PROPAGULE)) {
                            tree.add(near);
                            extras.add(near);
                            // vines hanging down below it
                            for (BlockPos below = near.below(); extras.size() < 256 && !tree.contains(below)
                                    && server.isLoaded(below) && server.getBlockState(below).is(Blocks.VINE);
                                    below = below.below()) {
                                tree.add(below);
                                extras.add(below);
                            }
                        }
                    }
                }
            }
        }
        // the most common leaf block
        Block leafKind = null;
        // Most common leaf kind; null with no leaves.
        int most = 0;
        for (Map.Entry<Block, Integer> entry : kinds.entrySet()) {
            if (entry.getValue() > most) {
                most = entry.getValue();
                leafKind = entry.getKey();
            }
        }
        return new FelledTree(logs, leaves, extras, roots, leafKind, tooBig);
    }

    /** Sawdust particles and saw sounds at the trunk foot. */
    private void sawAt(ServerLevel server, BlockPos foot, boolean big) {
        // Effects only, while the log is still standing.
        BlockState log = server.getBlockState(foot);
        if (!log.is(BlockTags.LOGS)) {
            return;
        }
        double x = trunkX(foot, big);
        double z = trunkZ(foot, big);
        double spread = big ? 0.9 : 0.45;
        // Particles every other tick, more and wider for 2x2 trunks.
        if (fellTicks % 2 == 0) {
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, log), x, foot.getY() + 0.12, z,
                    big ? 12 : 6, spread, 0.05, spread, 0.15);
        }
        // sawAt runs on ticks 7 to 18, so the sound plays at 7 and 13.
        if ((fellTicks - 7) % 6 == 0) {
            server.playSound(null, x, foot.getY() + 0.2, z, SoundEvents.UI_STONECUTTER_TAKE_RESULT, SoundSource.BLOCKS,
                    1.0F, (big ? 0.65F : 0.8F) + random.nextFloat() * 0.15F);
        }
    }

    /** The felling stroke animation. */
    private static final RawAnimation FELL_STROKE = RawAnimation.begin().thenPlay("animation.fell");
    /** The felling stroke animation for big trees. */
    private static final RawAnimation FELL_STROKE_BIG = RawAnimation.begin().thenPlay("animation.fell_big");






    /** Ticks the excavator arm has been running; times the dig strokes. */
    private int armTicks;

    /** Blocks that could not be broken; skipped by later digging. */
    private final Set<BlockPos> refusedBlocks = new HashSet<>();

    /**
     * Where the last felled tree's saplings go (its cut roots) and which sapling to use.
     * Empty means nothing pending.
     */
    private List<BlockPos> replantSpots = List.of();

    /** Whether felled trees are replanted. */
    private boolean replanting = true;


    /** Whether the current felling stroke has been started, so it is reset once per stroke. */
    private boolean fellStrokeShown;

    /** The blocks of one tree: logs, leaves, other blocks, root logs, leaf kind and whether it is too big to fell. */
    private record FelledTree(List<BlockPos> logs, List<BlockPos> leaves, List<BlockPos> extras,
                              List<BlockPos> roots, @Nullable Block leafKind, boolean tooBig) {
        /**
         * Accessor kept nullable.
         */
        @Nullable
        public Block leafKind() { return leafKind; }
    }

    /**
     * Fells the tree standing on foot: breaks the foot log, then leaves and extras, then the
     * remaining logs top-down, and spawns a {@link FallingTreeEntity} with everything removed,
     * tipping away from the vehicle. The cut roots and the matching sapling are kept for replanting.
     */
    private void cutTree(ServerLevel server, Player driver, BlockPos foot) {
        // Everything is collected again at the moment of the cut, since the tree may have changed
        // since it was picked.
        if (!isTrunkLog(server, foot)) return;
        FelledTree tree = collectTree(server, foot);
        if (tree.tooBig()) return;
        List<BlockPos> removed = new ArrayList<>();
        List<BlockState> removedStates = new ArrayList<>();
        List<BlockPos> stumps = new ArrayList<>();
        try {
            // Foot and logs are broken with UPDATE_ALL; the finally block always restores 0 so
            // later breaks are normal destroys.
            quietBreakFlags = Block.UPDATE_ALL;
            BlockState footState = server.getBlockState(foot);
            // The foot goes first; if it is refused, nothing else is touched and the trunk is not
            // picked again.
            if (breakBlock(foot, footState, driver)) {
                removed.add(foot);
                removedStates.add(footState);
                stumps.add(foot);
            } else {
                refusedBlocks.add(foot);
                return;
            }
            // Leaves and extras go without neighbour updates.
            quietBreakFlags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
            for (List<BlockPos> part : List.of(tree.leaves(), tree.extras())) for (BlockPos pos : part) {
                BlockState state = server.getBlockState(pos);
                if (state.isAir()) continue;
                if (breakBlock(pos, state, driver)) {
                    removed.add(pos);
                    removedStates.add(state);
                }
            }
            // Trunk topmost-first.
            quietBreakFlags = Block.UPDATE_ALL;
            // Topmost logs first.
            List<BlockPos> logs = new ArrayList<>(tree.logs());
            logs.sort(Comparator.comparingInt((BlockPos pos) -> -pos.getY()));
            for (BlockPos pos : logs) {
                BlockState state = server.getBlockState(pos);
                // The foot is already gone, and blocks no longer logs are skipped.
                if (pos.equals(foot) || !state.is(BlockTags.LOGS)) continue;
                if (breakBlock(pos, state, driver)) {
                    removed.add(pos);
                    removedStates.add(state);
                    // Root logs actually broken become stumps.
                    if (tree.roots().contains(pos)) stumps.add(pos);
                }
            }
        } finally {
            quietBreakFlags = 0;
        }
        // The tree falls away from the vehicle, from the centre of its cut roots.
        double cx = 0, cz = 0;
        for (BlockPos stump : stumps) {
            cx += stump.getX() + 0.5;
            cz += stump.getZ() + 0.5;
        }
        cx /= stumps.size();
        cz /= stumps.size();
        Vec3 awayFrom = new Vec3(cx - getX(), 0, cz - getZ());
        // A centre right under the vehicle falls forward along the heading.
        if (awayFrom.lengthSqr() < 1.0E-4) awayFrom = forward(getYRot());
        else awayFrom = awayFrom.normalize();

        // Spawn at the outer edge of the roots along the fall direction.
        double farthest = 0;
        for (BlockPos stump : stumps) {
            double along = (stump.getX() + 0.5 - cx) * awayFrom.x
                    + (stump.getZ() + 0.5 - cz) * awayFrom.z;
            farthest = Math.max(farthest, along);
        }
        farthest += 0.5 * (Math.abs(awayFrom.x) + Math.abs(awayFrom.z));
        server.addFreshEntity(FallingTreeEntity.create(ModEntities.FALLING_TREE.get(), server,
                new Vec3(cx + awayFrom.x * farthest, foot.getY(), cz + awayFrom.z * farthest),
                awayFrom, foot, removed, removedStates));

        server.playSound(null, foot.getX() + 0.5, foot.getY() + 0.5, foot.getZ() + 0.5,
                SoundEvents.AXE_STRIP, SoundSource.BLOCKS, 1.0f, 0.7f);
        server.playSound(null, foot.getX() + 0.5, foot.getY() + 0.5, foot.getZ() + 0.5,
                SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.0f, 0.6f);
        // Replanting goes on the cut root cells, with the sapling of the main leaf kind.
        this.replantSpots = stumps;
        this.replantSapling = saplingFor(tree.leafKind());
    }

    /** The sapling for a leaf block: special cases for mangrove and azaleas, otherwise a
     *  "_sapling" or "_propagule" block item named after the leaves, or null if none exists. */
    @Nullable
    private static Item saplingFor(@Nullable Block leaves) {
        // Mangrove and the azaleas are mapped directly; others replace "_leaves": "oak_leaves"
        // gives oak_sapling, then oak_propagule.
        if (leaves == null) return null;
        if (leaves == Blocks.MANGROVE_LEAVES) return Items.MANGROVE_PROPAGULE;
        if (leaves == Blocks.AZALEA_LEAVES) return Items.AZALEA;
        if (leaves == Blocks.FLOWERING_AZALEA_LEAVES) return Items.FLOWERING_AZALEA;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(leaves);
        String path = id.getPath();
        if (!path.endsWith("_leaves")) return null;
        String kind = path.substring(0, path.length() - "_leaves".length());
        for (String suffix : new String[] {"_sapling", "_propagule"}) {
            ResourceLocation candidate = ResourceLocation.tryParse(id.getNamespace() + ":" + kind + suffix);
            Item item = candidate == null ? Items.AIR
                    : BuiltInRegistries.ITEM.get(candidate);
            if (item instanceof BlockItem) return item;
        }
        return null;
    }

    /** Slot of the first stack of `item` in storage (slots from 2 up to the storage capacity),
     *  or -1 when there is none. */
    private int findStoredItem(Item item) {
        // Only storage, not the fuel or upgrade slots.
        int machineEnd = DrillVehicleMenu.STORAGE_START + getStorageCapacity();
        for (int slot = DrillVehicleMenu.STORAGE_START; slot < machineEnd; slot++) {
            if (fuelInventory.getItem(slot).is(item)) return slot;
        }
        return -1;
    }

    /**
     * Plants the pending sapling on each free spot it can survive on, one from storage each,
     * topping storage up from the trailer when it runs out. Warns the driver when saplings
     * run out.
     */
    private void replant(ServerLevel server, Player driver) {
        // One sapling per spot; a spot must be replaceable, dry, and able to keep the sapling.
        Item sapling = replantSapling;
        if (!replanting || replantSpots.isEmpty()
                || !(sapling instanceof BlockItem saplingItem)) return;
        BlockState sapPlace = saplingItem.getBlock().defaultBlockState();
        BlockPos lastPlanted = null;
        boolean exhausted = false;
        for (BlockPos stump : replantSpots) {
            BlockState cur = server.getBlockState(stump);
            if (!cur.canBeReplaced() || !cur.getFluidState().isEmpty()
                    || !sapPlace.canSurvive(server, stump)) continue;
            int slot = findStoredItem(sapling);
            if (slot < 0) { // storage empty: move saplings over from the trailer, then retry
                TrailerEntity trailer = getTrailer();
                if (trailer != null) {
                    // Saplings move from trailer to storage; what storage cannot take goes back to
                    // the trailer.
                    trailer.store(storeItem(trailer.take(stack -> stack.is(sapling))));
                    slot = findStoredItem(sapling);
                }
            }
            if (slot < 0) { exhausted = true; break; }
            // Protected spots are skipped without ending the planting.
            if (!mayPlace(server, stump, driver)) continue;
            if (server.setBlock(stump, sapPlace, Block.UPDATE_ALL)) {
                fuelInventory.removeItem(slot, 1);
                lastPlanted = stump;
            }
        }
        if (lastPlanted != null) {
            // One place sound for the whole planting.
            SoundType sound = sapPlace.getSoundType();
            server.playSound(null, lastPlanted.getX() + 0.5, lastPlanted.getY(), lastPlanted.getZ() + 0.5,
                    sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        }
        if (exhausted) warnFeller(driver, "message.drillvehicle.no_saplings",
                Component.keybind("key.drillvehicle.slope"));
    }

    /** Plays the felling stroke (big or normal) during felling phase 3, restarting it once when the phase begins. */
    private PlayState fellPredicate(AnimationState<DrillVehicleEntity> state) {
        // Runs in the client's animation controller. The flag restarts the clip once per phase 3,
        // so each felling starts the stroke from its first frame.
        if (fellPhase() != 3) { fellStrokeShown = false; return PlayState.STOP; }
        if (!fellStrokeShown) {
            fellStrokeShown = true;
            state.getController().forceAnimationReset();
        }
        return state.setAndContinue(fellBig() ? FELL_STROKE_BIG : FELL_STROKE);
    }

    /** Dig animation speed: the square root of the drill speed multiplier, capped at 2. */
    public float digAnimationSpeed() {
        // Tier 3's ×4 gives 2; tier 2's ×2.5 gives about 1.58.
        return (float) Math.min(2.0, Math.sqrt(drillSpeedMultiplier()));
    }

    // ------------------------------------------------------------------
    // Excavator
    // ------------------------------------------------------------------

    /**
     * One excavator tick: refills the dig budget, updates the busy flag, stops the drill when
     * an unplated vehicle finds lava near the top of the pit, and once per arm cycle breaks as
     * many diggable pit blocks as the budget allows.
     */
    private void tickExcavator(Player driver) {
        // At speed 1 a stroke cycle is 60 ticks with the hit 24 ticks in; at 2 they halve to 30
        // and 12. The cycle never drops below 10.
        float animSpeed = digAnimationSpeed();
        int cycle = Math.max(10, Math.round(60f / animSpeed));
        int hitOffset = Math.round(24f / animSpeed);
        float regen = DrillVehicleConfig.DIG_SPEED.get().floatValue() * drillSpeedMultiplier();
        // The cap grows with the cycle, so a whole cycle's budget can be spent in one stroke.
        digBudget = Math.min(digBudget + regen, Math.max(64f, regen * cycle * 1.5f));
        // tickDrill resets it when the head stops, which restarts the stroke timing.
        armTicks++;
        double maxHardness = DrillVehicleConfig.MAX_HARDNESS.get();
        // Busy when some pit target can be dug; the first one found is the highest.
        List<BlockPos> jobs = collectPitTargets();
        int topY = Integer.MIN_VALUE;
        for (BlockPos target : jobs) {
            if (diggable(target, level().getBlockState(target), maxHardness)) { topY = target.getY(); break; }
        }
        boolean busy = topY != Integer.MIN_VALUE;
        if (entityData.get(DATA_DRILL_BUSY) != busy) entityData.set(DATA_DRILL_BUSY, busy);
        if (!busy) {
            // Nothing to dig: the busy flag drops and the budget is capped.
            digBudget = Math.min(digBudget, 4f);
            return;
        }
        // Without plating, lava in the upper pit layers switches the drill off.
        if (!isPlated()) {
            boolean blocked = false;
            for (BlockPos cell : jobs) {
                if (cell.getY() < topY - 2) break;
                if (level().getFluidState(cell).is(FluidTags.LAVA)) { blocked = true; break; }
            }
            if (blocked) {
                entityData.set(DATA_DRILL, false);
                driver.displayClientMessage(Component.translatable("message.drillvehicle.lava_pit")
                        .withStyle(ChatFormatting.RED), true);
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.NOTE_BLOCK_PLING.value(),
                        SoundSource.NEUTRAL, 0.9f, 1.9f);
                return;
            }
        }
        // Digs once per cycle at its midpoint: cycle 60 with offset 24 digs at arm ticks 54, 114,
        // 174.
        if (armTicks < hitOffset || (armTicks - hitOffset) % cycle != cycle / 2) return;
        int broken = 0;
        for (BlockPos target : jobs) {
            // Each stroke takes the top two layers.
            if (target.getY() <= topY - 2) break; // only the top layers are dug per stroke
            BlockState state = level().getBlockState(target);
            if (!diggable(target, state, maxHardness)) continue;
            float cost = Math.max(0.15f, state.getDestroySpeed(level(), target));
            // Blocks are dug in order; the first unaffordable one ends the stroke.
            if (digBudget < cost) break;
            if (breakBlock(target, state, driver)) {
                digBudget -= cost;
                broken++;
            } else {
                // A block that cannot be broken is skipped until the head is switched off.
                refusedBlocks.add(target.immutable());
            }
        }
        if (broken > 0) // one sound per stroke, at the bucket's reach
            level().playSound(null, position().add(forward(getYRot()).scale(4)).x,
                    topY, position().add(forward(getYRot()).scale(4)).z,
                    SoundEvents.GRAVEL_BREAK, SoundSource.NEUTRAL, 1.0f, 0.6f);
    }

    /**
     * Air, fluid and refused blocks are skipped; hardness must be between 0 and the limit.
     */
    private boolean diggable(BlockPos pos, BlockState state, double maxHardness) {
        if (state.isAir() || state.getBlock() instanceof LiquidBlock || refusedBlocks.contains(pos)) return false;
        float h = state.getDestroySpeed(level(), pos);
        return h >= 0 && h <= maxHardness;
    }

    /**
     * The pit in front of the excavator: columns 2.3 to 5.6 blocks ahead, 3 or 5 wide
     * (wide bore), from 3 above the vehicle down to the dig depth. Sorted top-down, farthest
     * first within a layer.
     */
    private List<BlockPos> collectPitTargets() {
        // From 3 above the hull level down to the dig depth: at level 64 with depth 4, layers 67
        // to 60.
        List<BlockPos> out = new ArrayList<>();
        int baseY = Mth.floor(getY() + 0.05);
        int topY = baseY + 3;
        int floorY = baseY - getDigDepth();
        // Half-width 1 gives 3 columns, 2 gives 5.
        int frontHalf = wideBore() ? 2 : 1;

        List<int[]> cells = new ArrayList<>();
        // A yaw within 1.5 degrees of an axis is treated as axis-aligned.
        float actualYaw = Mth.wrapDegrees(getYRot());
        float alignedYaw = Math.round(actualYaw / 90.0f) * 90.0f;
        // Near a cardinal heading the pit follows the block grid.
        if (Math.abs(Mth.wrapDegrees(actualYaw - alignedYaw)) < 1.5f) {
            Direction planFacing = Direction.fromYRot(alignedYaw);
            boolean planZ = planFacing.getStepZ() != 0;
            int planStep = planZ ? planFacing.getStepZ() : planFacing.getStepX();
            double carveAlong = planZ ? getZ() : getX();
            int planLateral = Mth.floor(planZ ? getX() : getZ());
            int alongLow = Mth.floor(carveAlong - 5.6) - 1, alongHigh = Mth.floor(carveAlong + 5.6) + 1;
            for (int b = alongLow; b <= alongHigh; b++) {
                double ahead = (b + 0.5 - carveAlong) * planStep;
                if (ahead >= 2.3 && ahead <= 5.6) {
                    for (int l = planLateral - frontHalf; l <= planLateral + frontHalf; l++) {
                        cells.add(planZ ? new int[]{l, b} : new int[]{b, l});
                    }
                }
            }
        } else {
            Vec3 planFwd = forward(getYRot());
            Vec3 planSide = new Vec3(-planFwd.z, 0, planFwd.x);
            int bound = Mth.ceil(5.6 + frontHalf + 1.0);
            int cx = Mth.floor(getX()), cz = Mth.floor(getZ());
            for (int x = cx - bound; x <= cx + bound; x++) {
                for (int z = cz - bound; z <= cz + bound; z++) {
                    double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
                    double ahead = dx * planFwd.x + dz * planFwd.z;
                    double side = dx * planSide.x + dz * planSide.z;
                    if (ahead >= 2.3 && ahead <= 5.6 && Math.abs(side) <= frontHalf + 0.5) {
                        cells.add(new int[]{x, z});
                    }
                }
            }
        }
        for (int[] cell : cells)
            for (int y = topY; y >= floorY; y--) out.add(new BlockPos(cell[0], y, cell[1]));
        // Top-down, farthest ahead first.
        Vec3 castFwd = forward(getYRot());
        double ox = getX(), oz = getZ();
        out.sort(Comparator.comparingInt((BlockPos p) -> -p.getY())
                .thenComparingDouble(p -> -((p.getX() + 0.5 - ox) * castFwd.x + (p.getZ() + 0.5 - oz) * castFwd.z)));
        return out;
    }

    /**
     * Larger boxes where a mode draws beyond the hull, so the model is not culled while its arm or
     * head is on screen.
     */
    @Override
    public AABB getBoundingBoxForCulling() {
        // Each mode draws parts beyond the hitbox, so the culling box is inflated by its reach.
        return excavator ? getBoundingBox().inflate(4.5, 1.5, 4.5)
                : paver ? getBoundingBox().inflate(2.5, 0.5, 2.5)
                : tractor ? getBoundingBox().inflate(4.3, 0.8, 4.3)
                : feller ? getBoundingBox().inflate(6.0, 2.0, 6.0)
                : super.getBoundingBoxForCulling();
    }

    /** True while autopilot has a plan and the vehicle is above the plan's target Y. */
    public boolean isSinking() {
        // Clients read the synced plan; the server its own fields.
        if (!isAutopilot()) return false;
        boolean exists = level().isClientSide ? getPlanTag().contains("X") : planX != null;
        int targetY = level().isClientSide ? getPlanTag().getInt("TargetY") : planTargetY;
        return exists && Mth.floor(getY() + 0.05) > targetY;
    }

    /**
     * The layer just below the vehicle, from 2.6 behind to 4.6 ahead and within the dig half
     * width to each side. Sorted farthest first.
     */
    private List<BlockPos> collectSinkTargets() {
        // The block layer under the hull, from 2.6 behind to 4.6 ahead.
        List<BlockPos> out = new ArrayList<>();
        int y = Mth.floor(getY() + 0.05) - 1;
        Vec3 fwd = forward(getYRot());
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        int cx = Mth.floor(getX()), cz = Mth.floor(getZ());
        for (int x = cx - 6; x <= cx + 6; x++) for (int z = cz - 6; z <= cz + 6; z++) {
            double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
            double ahead = dx * fwd.x + dz * fwd.z, across = dx * side.x + dz * side.z;
            // Half-width 2.0, or 2.5 with the wide bore, plus 0.05 so cells on the edge count.
            if (ahead < -2.6 || ahead > 4.6 || Math.abs(across) > digHalfWidth() + 0.05) continue;
            out.add(new BlockPos(x, y, z));
        }
        double ox = getX(), oz = getZ();
        // Farthest from the hull centre first, so the hull is undercut from the edges inward.
        out.sort(Comparator.comparingDouble(
                (BlockPos p) -> -((p.getX() + 0.5 - ox) * (p.getX() + 0.5 - ox)
                        + (p.getZ() + 0.5 - oz) * (p.getZ() + 0.5 - oz))));
        return out;
    }

    /**
     * Headroom around the vehicle: every column within 4.8 blocks, from the vehicle's level
     * up to the dig height, highest first in each column.
     */
    private List<BlockPos> collectClearanceTargets() {
        // Every column whose centre lies within 4.8 blocks (23.04 squared), from the hull level up
        // to the dig height, highest first.
        List<BlockPos> out = new ArrayList<>();
        int baseY = Mth.floor(getY() + 0.05);
        int cx = Mth.floor(getX()), cz = Mth.floor(getZ());
        for (int x = cx - 5; x <= cx + 5; x++) for (int z = cz - 5; z <= cz + 5; z++) {
            double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
            if (dx * dx + dz * dz > 23.04) continue;
            for (int h = digHeight() - 1; h >= 0; h--) out.add(new BlockPos(x, baseY + h, z));
        }
        return out;
    }

    /**
     * The dig zone: columns from 0.8 blocks ahead out to digFar, within the dig half width
     * to each side, each added through addDigColumn. Sorted nearest ahead first.
     */
    private List<BlockPos> collectDigTargets() {
        // Updates the slope anchor first, since addDigColumn reads it through slopeFloor.
        List<BlockPos> out = new ArrayList<>();
        int baseY = Mth.floor(getY() + 0.05);
        updateSlopeAnchor(baseY);
        float actualYaw = Mth.wrapDegrees(getYRot());
        float alignedYaw = Math.round(actualYaw / 90.0f) * 90.0f;
        if (Math.abs(Mth.wrapDegrees(actualYaw - alignedYaw)) < 1.5f) {
            Direction planFacing = Direction.fromYRot(alignedYaw);
            boolean planZ = planFacing.getStepZ() != 0;
            int planStep = planZ ? planFacing.getStepZ() : planFacing.getStepX();
            double carveAlong = planZ ? getZ() : getX();
            // A narrow bore centres on the rounded position: x 10.3 gives columns 8 to 11. A wide
            // bore starts at floor(x) - 2, so 8 to 12.
            int planLateral = (int) Math.round(planZ ? getX() : getZ());
            int lateralMin = wideBore() ? Mth.floor(planZ ? getX() : getZ()) - 2 : planLateral - 2;
            int lateralMax = wideBore() ? lateralMin + 4 : planLateral + 1;
            int alongLow = Mth.floor(carveAlong - digFar()) - 1;
            int alongHigh = Mth.floor(carveAlong + digFar()) + 1;
            for (int b = alongLow; b <= alongHigh; b++) {
                double ahead = (b + 0.5 - carveAlong) * planStep;
                // From 0.8 to digFar ahead of the hull.
                if (ahead >= 0.8 && ahead <= digFar()) {
                    for (int l = lateralMin; l <= lateralMax; l++) {
                        addDigColumn(out, planZ ? l : b, planZ ? b : l, baseY);
                    }
                }
            }
        } else {
            Vec3 planFwd = forward(getYRot());
            Vec3 planSide = new Vec3(-planFwd.z, 0, planFwd.x);
            int bound = Mth.ceil(digFar() + digHalfWidth() + 1.0);
            int cx = Mth.floor(getX()), cz = Mth.floor(getZ());
            for (int x = cx - bound; x <= cx + bound; x++) {
                for (int z = cz - bound; z <= cz + bound; z++) {
                    double dx = x + 0.5 - getX(), dz = z + 0.5 - getZ();
                    double ahead = dx * planFwd.x + dz * planFwd.z;
                    double side = dx * planSide.x + dz * planSide.z;
                    if (ahead >= 0.8 && ahead <= digFar() && Math.abs(side) <= digHalfWidth() + 0.05) {
                        addDigColumn(out, x, z, baseY);
                    }
                }
            }
        }
        Vec3 castFwd = forward(getYRot());
        double ox = getX(), oz = getZ();
        // Nearest ahead first, so the head breaks what is in its way before reaching farther.
        out.sort(Comparator.comparingDouble(
                (BlockPos p) -> (p.getX() + 0.5 - ox) * castFwd.x + (p.getZ() + 0.5 - oz) * castFwd.z));
        return out;
    }

    /**
     * 0 level, 1 down, 2 up.
     */
    public int getSlope() { return entityData.get(DATA_SLOPE); }

    public float getVisualPitch(float partialTick) { return Mth.lerp(partialTick, pitchO, pitch); }

  /** Synched slope mode: 0 level, 1 descend, 2 ascend. */
  private static final EntityDataAccessor<Integer> DATA_SLOPE = SynchedEntityData.defineId(
      DrillVehicleEntity.class, EntityDataSerializers.INT);
  /**
   * Selectable excavator depths, cycled by cycleSlope.
   */
  private static final int[] DIG_DEPTHS = {2, 4, 8, 16};
  /**
   * Blocks the bridge upgrade and the bulldozer fill floor holes with: the plain stone and dirt
   * the machines dig up. No falling blocks such as sand or gravel, which would drop through.
   */
  private static final Set<Item> FILLERS = Set.of(Items.COBBLESTONE, Items.COBBLED_DEEPSLATE,
      Items.DIRT, Items.STONE, Items.DEEPSLATE, Items.NETHERRACK, Items.TUFF, Items.ANDESITE,
      Items.DIORITE, Items.GRANITE);

  /**
   * Whether the anchor fields describe the current ramp; cleared whenever the job, mode or slope
   * changes.
   */
  private boolean slopeAnchored;
  private double slopeAnchorX;
  private double slopeAnchorZ;
  /**
   * Shared by the filler, paving and seed warnings.
   */
  private int lastFillerWarning = -1000;

  /** Cycles the mode switch of this vehicle type: replanting, sowing, road width, dig depth or slope. */
  public void cycleSlope(Player player) {
    if (feller) {
      replanting = !replanting;
      player.displayClientMessage(Component.translatable(replanting ? "message.drillvehicle.replanting_on"
          : "message.drillvehicle.replanting_off"), true);
      level().playSound(null, getX(), getY(), getZ(),
          replanting ? SoundEvents.GRASS_PLACE : SoundEvents.GRASS_BREAK, SoundSource.NEUTRAL, 0.8f, 1.0f);
      return;
    }
    if (tractor) {
      planting = !planting;
      player.displayClientMessage(Component.translatable(planting ? "message.drillvehicle.sowing_on"
          : "message.drillvehicle.sowing_off"), true);
      level().playSound(null, getX(), getY(), getZ(),
          planting ? SoundEvents.CROP_PLANTED : SoundEvents.CROP_BREAK, SoundSource.NEUTRAL, 0.8f, 1.0f);
      return;
    }
    if (paver) {
      boolean wide = !isRoadWide();
      entityData.set(DATA_ROAD_WIDE, wide);
      player.displayClientMessage(Component.translatable("message.drillvehicle.road_width",
          wide ? 5 : 3), true);
      level().playSound(null, getX(), getY(), getZ(),
          wide ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT, SoundSource.NEUTRAL, 0.6f, 1.2f);
      return;
    }
    if (excavator) {
      // 2, 4, 8, 16 and back to 2, each step a slightly lower click.
      depthIndex = (depthIndex + 1) % DIG_DEPTHS.length;
      player.displayClientMessage(Component.translatable("message.drillvehicle.dig_depth",
          getDigDepth()), true);
      level().playSound(null, getX(), getY(), getZ(), SoundEvents.LEVER_CLICK, SoundSource.NEUTRAL, 0.6f,
          1.3f - 0.15f * depthIndex);
      return;
    }
    if (isShaftMode()) {
      player.displayClientMessage(Component.translatable("message.drillvehicle.slope_shaft"), true);
      return;
    }
    // Level, down, up, and back to level; the ramp is anchored afresh.
    int next = (getSlope() + 1) % 3;
    entityData.set(DATA_SLOPE, next);
    slopeAnchored = false;
    String key = next == 1 ? "message.drillvehicle.slope_down"
        : next == 2 ? "message.drillvehicle.slope_up" : "message.drillvehicle.slope_level";
    player.displayClientMessage(Component.translatable(key), true);
    level().playSound(null, getX(), getY(), getZ(), SoundEvents.LEVER_CLICK, SoundSource.NEUTRAL, 0.6f,
        next == 2 ? 1.3f : next == 1 ? 0.8f : 1.0f);
  }

  /**
   * Ramps apply only to a driver running the head, not in shaft mode, on a route or while
   * clearing.
   */
  private boolean slopeActive() {
    return getSlope() != 0 && isDrillOn() && !isShaftMode() && !isAutopilot() && !clearing;
  }

  /** Re-anchors the slope line whenever the heading changes or the machine is found off the
   *  current ramp, so the grade continues from where it now stands. */
  private void updateSlopeAnchor(int baseY) {
    if (!slopeActive()) {
      slopeAnchored = false;
      return;
    }
    Vec3 fwd = forward(slopeAnchorYaw);
    double dx = getX() - slopeAnchorX;
    double dz = getZ() - slopeAnchorZ;
    double along = dx * fwd.x + dz * fwd.z;
    double side = dz * fwd.x - dx * fwd.z;
    // Re-anchors when not anchored, after more than 3 degrees of turning, after backing behind the
    // anchor, after drifting 1.5 blocks sideways, or when the hull is more than a block off the
    // expected height.
    if (!slopeAnchored || Math.abs(Mth.wrapDegrees(getYRot() - slopeAnchorYaw)) > 3.0f || along < -0.5
        || Math.abs(side) > 1.5 || Math.abs(baseY - expectedSlopeBase(along)) > 1) {
      slopeAnchored = true;
      slopeAnchorX = getX();
      slopeAnchorZ = getZ();
      slopeAnchorY = baseY;
      slopeAnchorYaw = getYRot();
    }
  }

  private int expectedSlopeBase(double along) {
    // Descending, anchored at 64, 3.5 along: floor(2.125 / 2) = 1 step, so 63. Ascending at 0.7
    // along: floor(2.075 / 2) = 1, so 65. The ±1.375 lead matches where the hull stands on the
    // steps the head cut.
    return getSlope() == 1 ? slopeAnchorY - stepsAt(along - 1.375) : slopeAnchorY + stepsAt(along + 1.375);
  }

  /** One block of height per two blocks travelled along the anchor line. */
  private static int stepsAt(double along) {
    // One step per full two blocks: 3.9 gives 1, 4.0 gives 2, anything at or behind the anchor 0.
    return along <= 0.0 ? 0 : Mth.floor(along / 2.0);
  }

  /**
   * Measures each column's centre along the ramp: descending, anchored at 64, a column 4.5 along
   * gets floor 62.
   */
  private int slopeFloor(int x, int z, int baseY) {
    if (slopeAnchored && slopeActive()) {
      Vec3 fwd = forward(slopeAnchorYaw);
      double along = (x + 0.5 - slopeAnchorX) * fwd.x + (z + 0.5 - slopeAnchorZ) * fwd.z;
      int steps = stepsAt(along);
      return getSlope() == 1 ? slopeAnchorY - steps : slopeAnchorY + steps;
    }
    return baseY;
  }

  /**
   * Adds one column of targets from its floor up to the dig height, top first.
   */
  private void addDigColumn(List<BlockPos> targets, int x, int z, int baseY) {
    int floor = slopeFloor(x, z, baseY);
    // Measuring from the higher of floor and baseY keeps full headroom. A column that dips below
    // the hull also clears from the dip up to the normal height. A rising ramp of the narrow bore
    // gets one block more, so the hull can step up while its back is still over the lower column.
    int top = Math.max(floor, baseY) + digHeight() - (getSlope() == 2 && slopeActive() && !wideBore() ? 0 : 1);
    for (int y = top; y >= floor; y--) {
      targets.add(new BlockPos(x, y, z));
    }
  }

  /** Fills holes in the floor ahead of the hull with filler blocks from storage. The bulldozer
   *  does this while its drill runs; other plain drills need the bridge upgrade. */
  private void tickBridge() {
    // The bulldozer bridges while its blade is down; plain drills need the bridge upgrade; the
    // other kinds never bridge.
    boolean bridging = bulldozer ? isDrillOn()
        : (!excavator && !paver && !tractor && !feller && upgradeTier(UpgradeType.BRIDGE) != 0);
    if (!bridging || isShaftMode() || isTransforming() || isSinking() || !(level() instanceof ServerLevel sl)) {
      return;
    }
    // only every other tick
    if (tickCount % 2 != 0) {
      return;
    }
    Player actor = getControllingPassenger() instanceof Player p ? p
        : (isAutopilot() ? autopilotActor() : null);
    if (actor == null) {
      return;
    }
    // while drilling every replaceable floor cell is filled; otherwise only those without a
    // sturdy block beneath
    boolean dig = isDrillOn();
    int baseY = Mth.floor(getY() + 0.05);
    Vec3 fwd = forward(getYRot());
    Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
    double half = digHalfWidth();
    int reach = Mth.ceil(digFar() + half + 1);
    int cx = Mth.floor(getX());
    int cz = Mth.floor(getZ());
    List<BlockPos> cells = new ArrayList<>();
    for (int bx = cx - reach; bx <= cx + reach; bx++) {
      for (int bz = cz - reach; bz <= cz + reach; bz++) {
        double dx = (bx + 0.5 - getX());
        double dz = (bz + 0.5 - getZ());
        double along = dx * fwd.x + dz * fwd.z;
        double lat = dx * right.x + dz * right.z;
        // only cells within the dig area, from just behind the hull to the dig reach
        if (along < -2.6 || along > digFar() || Math.abs(lat) > half + 0.05) {
          continue;
        }
        // The cell filled is the one under the column's floor, following the ramp.
        BlockPos floor = new BlockPos(bx, slopeFloor(bx, bz, baseY) - 1, bz);
        if (!sl.getBlockState(floor).canBeReplaced()) {
          continue;
        }
        BlockPos below = floor.below();
        // While digging every replaceable floor cell is filled; otherwise only those over
        // non-sturdy ground.
        if (dig || !sl.getBlockState(below).isFaceSturdy(sl, below, Direction.UP)) {
          cells.add(floor);
        }
      }
    }
    if (cells.isEmpty()) {
      return;
    }
    // nearest to the hull first
    double ox = getX();
    double oz = getZ();
    // Nearest to the hull centre first.
    cells.sort(Comparator.comparingDouble(
        c -> (c.getX() + 0.5 - ox) * (c.getX() + 0.5 - ox) + (c.getZ() + 0.5 - oz) * (c.getZ() + 0.5 - oz)));
    // at most three blocks per tick
    int budget = 3;
    for (BlockPos cell : cells) {
      if (budget <= 0) {
        break;
      }
      // Looked up again each placement, since removing an item may empty the slot.
      int slot = findFiller();
      if (slot < 0) {
        warnNoFiller(actor);
        return;
      }
      BlockState fill = Block.byItem(fuelInventory.getItem(slot).getItem()).defaultBlockState();
      // Skipped when an entity stands in the cell, when protected, or when the level refuses the
      // block.
      if (sl.isUnobstructed(fill, cell, CollisionContext.empty())
          && mayPlace(sl, cell, actor) && sl.setBlock(cell, fill, Block.UPDATE_ALL)) {
        fuelInventory.removeItem(slot, 1);
        // True only on the first placement, so one sound plays per tick.
        if (budget-- == 3) {
          SoundType sound = fill.getSoundType();
          sl.playSound(null, cell, sound.getPlaceSound(), SoundSource.BLOCKS,
              (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        }
      }
    }
  }

  /**
   * First storage slot holding one of FILLERS.
   */
  private int findFiller() {
    int end = DrillVehicleMenu.STORAGE_START + getStorageCapacity();
    for (int i = DrillVehicleMenu.STORAGE_START; i < end; i++) {
      if (FILLERS.contains(fuelInventory.getItem(i).getItem())) {
        return i;
      }
    }
    return -1;
  }

  /** Protection checks and block place events stay authoritative. */
  private boolean mayPlace(ServerLevel server, BlockPos pos, Player driver) {
    // Placement goes ahead only when the player may interact there and no listener cancels the
    // place event.
    return server.mayInteract(driver, pos)
        && !EventHooks.onBlockPlace(driver, BlockSnapshot.create(server.dimension(), server, pos), Direction.UP);
  }

  /**
   * One message per 100 ticks; the bulldozer has its own text.
   */
  private void warnNoFiller(Player driver) {
    if (tickCount - lastFillerWarning < 100) {
      return;
    }
    lastFillerWarning = tickCount;
    driver.displayClientMessage(Component.translatable(bulldozer ? "message.drillvehicle.no_filler_dozer"
        : "message.drillvehicle.no_filler"), true);
  }

  /**
   * Point behind the hull where a trailer hitches.
   */
  public Vec3 hitchPos() {
    return position().add(forward(getYRot()).scale(-hitchBack()));
  }

  /** Distance from the vehicle's position back to the hitch point along the line of travel. */
  public double hitchBack() {
    // The paver and tractor have longer tails than the trailer's default.
    if (paver) return 3.77;
    if (tractor) return 3.76;
    return TrailerEntity.HITCH_BACK;
  }

  /**
   * Compared by UUID, so it works after reloads.
   */
  public boolean isTowing(TrailerEntity trailer) {
    return trailer.getUUID().equals(trailerId);
  }

  public void clearTrailer() {
    trailerId = null;
  }

  /** Server side only: the linked trailer if it is alive and hitched to this vehicle, else null. */
  private TrailerEntity getTrailer() {
    // Both sides must agree: the trailer must also report being towed by this hull.
    if (trailerId != null && level() instanceof ServerLevel server) {
      return server.getEntity(trailerId) instanceof TrailerEntity trailer
          && (trailer.isAlive() && trailer.isTowedBy(this)) ? trailer : null;
    }
    return null;
  }

  /** Releases the towed trailer, or hitches the nearest free trailer close to the hitch point. */
  public void toggleHitch(Player player) {
    // With a trailer linked the key releases it; otherwise it hitches the nearest free one.
    if (trailerId != null) {
      TrailerEntity current = getTrailer();
      if (current != null) {
        current.unhitch();
      }
      trailerId = null;
      player.displayClientMessage(Component.translatable("message.drillvehicle.trailer_off"), true);
      level().playSound(null, getX(), getY(), getZ(), SoundEvents.CHAIN_BREAK, SoundSource.NEUTRAL, 0.8f, 1.0f);
      return;
    }
    if (isShaftMode()) {
      player.displayClientMessage(Component.translatable("message.drillvehicle.trailer_shaft"), true);
      return;
    }
    Vec3 hitch = hitchPos();
    TrailerEntity nearest = null;
    // squared horizontal distance limit (2.5 blocks)
    double best = 6.25;
    for (TrailerEntity trailer : level().getEntitiesOfClass(TrailerEntity.class, getBoundingBox().inflate(8.0))) {
      Vec3 eye = trailer.eyePos();
      double dx = eye.x - hitch.x;
      double dz = eye.z - hitch.z;
      double distance = dx * dx + dz * dz;
      // The trailer must be free, within 1.5 blocks vertically and nearer than any earlier match.
      if (!trailer.isHitched() && Math.abs(eye.y - hitch.y) < 1.5 && distance < best) {
        nearest = trailer;
        best = distance;
      }
    }
    if (nearest == null) {
      player.displayClientMessage(Component.translatable("message.drillvehicle.trailer_none"), true);
      return;
    }
    // Links both sides: the trailer points at this hull, this hull keeps its UUID.
    nearest.hitchTo(this);
    trailerId = nearest.getUUID();
    player.displayClientMessage(Component.translatable("message.drillvehicle.trailer_on"), true);
    level().playSound(null, getX(), getY(), getZ(), SoundEvents.CHAIN_PLACE, SoundSource.NEUTRAL, 0.9f, 0.9f);
  }

  /** Lets go of a towed trailer and tells the driver. */
  public void dropTrailer(TrailerEntity trailer) {
    // Clears the link here and on the trailer.
    clearTrailer();
    trailer.unhitch();
    if (getControllingPassenger() instanceof Player p) {
      p.displayClientMessage(Component.translatable("message.drillvehicle.trailer_left"), true);
    }
  }

  /** Stows the stack in the towed trailer and returns what did not fit; unchanged when none is towed. */
  private ItemStack storeInTrailer(ItemStack stack) {
    // Empty stacks skip the trailer lookup.
    TrailerEntity trailer = stack.isEmpty() ? null : getTrailer();
    return trailer == null ? stack : trailer.store(stack);
  }

  /** Every 20 ticks, restocks fuel, torches, seeds, paving blocks and filler from the towed
   *  trailer; whatever does not fit into storage goes back into the trailer. */
  private void restockFromTrailer() {
    // Once a second, and only with a live, hitched trailer.
    if (tickCount % 20 != 0 || trailerId == null) {
      return;
    }
    TrailerEntity trailer = getTrailer();
    if (trailer == null) {
      return;
    }
    // The fuel slot is refilled only when empty, with whatever take returns.
    if (fuelInventory.getItem(DrillVehicleMenu.FUEL_SLOT).isEmpty()) {
      ItemStack fill = trailer.take(s -> fuelValue(s) > 0);
      if (!fill.isEmpty()) {
        fuelInventory.setItem(DrillVehicleMenu.FUEL_SLOT, fill);
      }
    }
    // Torches only when storage holds none of the configured items.
    if (upgradeTier(UpgradeType.TORCH) > 0 && findTorch() < 0) {
      Set<Item> lights = torchItems();
      // What storage cannot take goes back into the trailer.
      trailer.store(storeItem(trailer.take(s -> lights.contains(s.getItem()))));
    }
    // prefer the seed sown last, then any seed
    if (tractor && planting && findSeedSlot(null) < 0) {
      Item seed = lastSeedItem;
      ItemStack fill = trailer.take(s -> isSeed(s) && (seed == null || s.getItem() == seed));
      if (fill.isEmpty()) {
        fill = trailer.take(DrillVehicleEntity::isSeed);
      }
      trailer.store(storeItem(fill));
    }
    // prefer the block paved last, then any pavable block
    if (paver && findPaveSlot() < 0) {
      Item lastPave = lastPaveItem;
      ItemStack fill = trailer.take(s -> isPavable(s)
          && (lastPave == null || s.getItem() == lastPave));
      if (fill.isEmpty()) {
        fill = trailer.take(DrillVehicleEntity::isPavable);
      }
      trailer.store(storeItem(fill));
    }
    if ((bulldozer || upgradeTier(UpgradeType.BRIDGE) > 0) && findFiller() < 0) {
      trailer.store(storeItem(trailer.take(s -> FILLERS.contains(s.getItem()))));
    }
  }

  /** Places a torch when the spot behind the hull (or above it in shaft mode) is too dark. */
  private void tickTorches() {
    // Every 10 ticks, at least 20 after the last torch, only with the torch upgrade, and not while
    // transforming or digging down.
    if (tickCount % 10 != 0 || tickCount - lastTorchTick < 20
        || upgradeTier(UpgradeType.TORCH) == 0 || isTransforming() || isSinking()
        || !(level() instanceof ServerLevel sl)) {
      return;
    }
    Player actor = getControllingPassenger() instanceof Player p ? p
        : (isAutopilot() ? autopilotActor() : null);
    if (actor == null) {
      return;
    }
    Vec3 fwd = forward(getYRot());
    // In tunnel mode 3.2 behind and 1.2 up, where the hull has just passed; in shaft mode 5 above.
    BlockPos at = isShaftMode()
        ? BlockPos.containing(getX(), getY() + 5, getZ())
        : BlockPos.containing(getX() - fwd.x * 3.2, getY() + 1.2, getZ() - fwd.z * 3.2);
    // A blocked spot tries one block higher, then gives up.
    if (!sl.getBlockState(at).isAir()) {
      at = at.above();
      if (!sl.getBlockState(at).isAir()) {
        return;
      }
    }
    // needs block light below the configured level and, outside shaft mode, sky light of 7 or less
    if (sl.getBrightness(LightLayer.BLOCK, at) >= DrillVehicleConfig.TORCH_LIGHT.get()
        || (!isShaftMode() && sl.getBrightness(LightLayer.SKY, at) > 7)) {
      return;
    }
    int slot = findTorch();
    if (slot < 0) {
      warnNoTorches(actor);
      return;
    }
    if (placeTorch(sl, at, fwd, slot, actor)) {
      lastTorchTick = tickCount;
    }
  }

  /** Item ids the Torch Module accepts, parsed off the config on each call. Unparseable or
   *  unknown entries are ignored. */
  private static Set<Item> torchItems() {
    // Rebuilt on every call from the config list, so config changes apply at once.
    Set<Item> out = new HashSet<>();
    for (String s : DrillVehicleConfig.TORCH_ITEMS.get()) {
      ResourceLocation id = ResourceLocation.tryParse(s.trim());
      if (id != null) {
        BuiltInRegistries.ITEM.getOptional(id).ifPresent(out::add);
      }
    }
    return out;
  }

  private int findTorch() {
    Set<Item> lights = torchItems();
    for (int i = DrillVehicleMenu.STORAGE_START, n = DrillVehicleMenu.STORAGE_START + getStorageCapacity(); i < n; i++) {
      ItemStack st = fuelInventory.getItem(i);
      // Only block items from the list count.
      if (!st.isEmpty() && st.getItem() instanceof BlockItem && lights.contains(st.getItem())) {
        return i;
      }
    }
    return -1;
  }

  /** Mounts the torch on the nearest sturdy wall within four blocks to the side, or else on a
   *  sturdy floor up to three blocks below. */
  private boolean placeTorch(ServerLevel sl, BlockPos at, Vec3 fwd, int slot, Player actor) {
    // Walls are tried first, then a floor.
    ItemStack st = fuelInventory.getItem(slot);
    if (!(st.getItem() instanceof BlockItem item)) {
      return false;
    }
    // shaft mode tries all four horizontal sides; otherwise the right-hand side, then the left
    List<Direction> sides = new ArrayList<>();
    if (isShaftMode()) {
      sides.addAll(List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
    } else {
      // The side vector snapped to a direction, then its opposite.
      Direction rightSide = Direction.getNearest(-fwd.z, 0, fwd.x);
      sides.add(rightSide);
      sides.add(rightSide.getOpposite());
    }
    BlockPos bestPos = null;
    Direction bestSide = null;
    int bestSteps = Integer.MAX_VALUE;
    for (Direction side : sides) {
      BlockPos cur = at;
      // Walks up to four cells out. i counts the air cells crossed, and a strict comparison keeps
      // the earlier side on a tie, so the right wall wins over an equally near left one.
      for (int i = 0; i < 4; i++) {
        BlockPos next = cur.relative(side);
        if (!sl.getBlockState(next).isAir()) {
          // the first non-air block ends the scan on this side; it counts only if sturdy and nearer
          if (i < bestSteps && sl.getBlockState(next).isFaceSturdy(sl, next, side.getOpposite())) {
            bestSteps = i;
            bestPos = next;
            bestSide = side;
          }
          break;
        }
        cur = next;
      }
    }
    if (bestPos != null && placeAgainst(sl, item, slot, bestPos, bestSide.getOpposite(), actor)) {
      return true;
    }
    // no wall placement: look for a floor below the wall's neighbour cell or the spot itself
    BlockPos floor = (bestPos != null ? bestPos.relative(bestSide.getOpposite()) : at).below();
    int depth = 0;
    while (depth < 3 && sl.getBlockState(floor).isAir()) {
      floor = floor.below();
      depth++;
    }
    return sl.getBlockState(floor).isFaceSturdy(sl, floor, Direction.UP)
        && placeAgainst(sl, item, slot, floor, Direction.UP, actor);
  }

  private boolean placeAgainst(ServerLevel sl, BlockItem item, int slot, BlockPos against,
      Direction face, Player actor) {
    // The torch goes into the cell on the given face of the supporting block.
    BlockPos target = against.relative(face);
    if (!sl.getBlockState(target).isAir() || !mayPlace(sl, target, actor)) {
      return false;
    }
    // A one-item copy goes into the placement call; storage loses an item only when the placement
    // took and a block appeared.
    ItemStack place = fuelInventory.getItem(slot).copy();
    place.setCount(1);
    Vec3 hit = Vec3.atCenterOf(against).add(face.getStepX() * 0.5, face.getStepY() * 0.5,
        face.getStepZ() * 0.5);
    InteractionResult result;
    try {
      result = item.place(new BlockPlaceContext(sl, actor, InteractionHand.MAIN_HAND, place,
          new BlockHitResult(hit, face, against, false)));
    } catch (RuntimeException e) {
      // a failing placement must not break the vehicle's tick
      if (tickCount - lastTorchWarning >= 200) {
        DrillVehicleMod.LOGGER.warn("Torch Module could not place {}", place, e);
      }
      return false;
    }
    // Success needs both the result and a non-air block in the target.
    if (result.consumesAction() && !sl.getBlockState(target).isAir()) {
      fuelInventory.removeItem(slot, 1);
      actor.playNotifySound(sl.getBlockState(target).getSoundType().getPlaceSound(),
          SoundSource.BLOCKS, 0.7f, 1.0f);
      return true;
    }
    return false;
  }

    private static final EntityDataAccessor<Boolean> DATA_SHAFT_MODE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_UPGRADES =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);




    /**
     * Tick of the last storage-full message; warnStorageFull allows one per 100 ticks.
     */
    private int lastStorageWarning = -1000;


    /**
     * Server countdown of a transform; the client keeps its own in clientTransformTicks, restarted
     * when the synced mode flips.
     */
    private int transformTicks;
    private int clientTransformTicks;
    private boolean clientLastShaft;




    /** Block update flags for a quiet removal; 0 means a normal destroy. */
    private int quietBreakFlags;

    /** Throttled message that the drill has no torches. */
    private void warnNoTorches(Player driver) {
        // 200 ticks between torch messages.
        if (this.tickCount - this.lastTorchWarning < 200) return;
        this.lastTorchWarning = this.tickCount;
        driver.displayClientMessage(Component.translatable("message.drillvehicle.no_torches"), true);
    }

    // ---- plating upgrade: fireproof vehicle ----

    public boolean isPlated() {
        // Any plating tier counts.
        return upgradeTier(UpgradeType.PLATING) > 0;
    }

    @Override
    public boolean fireImmune() {
        // The plated hull takes no fire damage.
        return isPlated() || super.fireImmune();
    }

    /** Keeps a plated vehicle and its rider from burning. */
    private void tickPlating() {
        // Clears the hull's fire, and every 10 ticks gives the rider 60 ticks of fire resistance
        // as an ambient effect without particles or icon, so it never lapses.
        if (!isPlated()) return;
        if (this.getRemainingFireTicks() > 0) this.clearFire();
        if (this.getFirstPassenger() instanceof LivingEntity rider) {
            if ((this.tickCount % 10) == 0) {
                rider.addEffect(new MobEffectInstance(
                        MobEffects.FIRE_RESISTANCE, 60, 0, true, false, false));
            }
            if (rider.getRemainingFireTicks() > 0) rider.clearFire();
        }
    }

    /** Every five ticks, an unplated drill in tunnel mode checks the dig area ahead for lava
     * and warns its driver. */
    private void tickLavaWatch() {
        // Every 5 ticks while a plain, unplated drill works in tunnel mode with a rider, and not
        // already in lava.
        if ((this.tickCount % 5) != 0 || !this.isDrillOn() || this.isPlated() || this.isShaftMode()
                || this.isAutopilot() || this.isInLava()
                || excavator || paver || tractor || feller) return;
        if (!(this.getControllingPassenger() instanceof Player driver)) return;
        // At most one warning per 10 ticks, shared with warnBurning.
        if (this.tickCount - this.lastLavaWarning < 10) return;
        if (this.lavaAhead()) {
            this.lastLavaWarning = this.tickCount;
            driver.displayClientMessage(Component.translatable("message.drillvehicle.lava_ahead")
                    .withStyle(ChatFormatting.RED), true);
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.NOTE_BLOCK_PLING.value(),
                    SoundSource.NEUTRAL, 0.9f, 1.9f);
        }
    }

    /** True when lava lies in the dig area ahead, from the slope floor up to the dig height. */
    private boolean lavaAhead() {
        // Looks beyond the dig zone: one block wider each side and 4 blocks farther. With the
        // narrow bore that is a half-width of 3 out to 8.7 ahead.
        int baseY = Mth.floor(this.getY() + 0.05);
        Vec3 fwd = forward(this.getYRot());
        Vec3 perp = new Vec3(-fwd.z, 0, fwd.x);
        double half = this.digHalfWidth() + 1.0;
        double far = this.digFar() + 4.0;
        int reach = Mth.ceil(far + half + 1);
        int baseX = Mth.floor(this.getX());
        int baseZ = Mth.floor(this.getZ());
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        for (int bx = baseX - reach; bx <= baseX + reach; bx++) {
            for (int bz = baseZ - reach; bz <= baseZ + reach; bz++) {
                double dx = bx + 0.5 - this.getX();
                double dz = bz + 0.5 - this.getZ();
                double along = dx * fwd.x + dz * fwd.z;
                double side = dx * perp.x + dz * perp.z;
                if (along < 0.8 || along > far || Math.abs(side) > half + 0.05) continue;
                // Chunks not present are skipped without loading them.
                if (!this.level().hasChunk(bx >> 4, bz >> 4)) continue;
                int floor = this.slopeFloor(bx, bz, baseY);
                // The loop is inclusive, so it checks one block more than the dig height.
                int roof = Math.max(floor, baseY) + this.digHeight();
                for (int y = floor; y <= roof; y++) {
                    if (this.level().getFluidState(cur.set(bx, y, bz)).is(FluidTags.LAVA)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Called from hurt() for fire damage; 10 ticks between warnings.
     */
    private void warnBurning() {
        if (!this.isInLava() || (this.tickCount - this.lastLavaWarning) < 10) return;
        this.lastLavaWarning = this.tickCount;
        if (this.getControllingPassenger() instanceof Player driver) {
            driver.displayClientMessage(Component.translatable("message.drillvehicle.lava_burning")
                    .withStyle(ChatFormatting.RED), true);
        }
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.NOTE_BLOCK_PLING.value(),
                SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    public boolean isShaftMode() {
        return this.entityData.get(DATA_SHAFT_MODE);
    }

    /** The shaft/tunnel transform is underway, on either side. */
    public boolean isTransforming() {
        // Each side uses its own countdown.
        return this.level().isClientSide ? this.clientTransformTicks > 0 : this.transformTicks > 0;
    }

    /** Switches between shaft and tunnel mode. Only the plain drill can transform, and only
     * while standing still and not on autopilot. */
    public void toggleShaftMode(Player player) {
        // Only the plain drill transforms; each other kind explains why.
        if (this.bulldozer || this.excavator || this.paver || this.tractor || this.feller) {
            player.displayClientMessage(Component.translatable(
                    this.bulldozer ? "message.drillvehicle.dozer_no_transform"
                    : this.paver ? "message.drillvehicle.paver_no_transform"
                    : this.feller ? "message.drillvehicle.feller_no_transform"
                    : this.tractor ? "message.drillvehicle.tractor_no_transform"
                    : "message.drillvehicle.excavator_no_transform"), true);
            return;
        }
        if (this.isTransforming()) return;
        if (this.isAutopilot()) {
            player.displayClientMessage(Component.translatable("message.drillvehicle.route_shaft_mode"), true);
            return;
        }
        // The check uses the position change since the last tick, which the server sees too, so a
        // vehicle still moving cannot transform.
        if (Math.abs(this.getX() - this.xo) + Math.abs(this.getZ() - this.zo) > 0.02) {
            player.displayClientMessage(Component.translatable("message.drillvehicle.transform_moving"), true);
            return;
        }
        boolean target = !this.isShaftMode();
        // The mode flips immediately; the 36-tick countdown only blocks driving and digging and
        // plays the sounds.
        this.entityData.set(DATA_SHAFT_MODE, target);
        this.slopeAnchored = false;
        // The drill is switched off by a transform
        this.entityData.set(DATA_DRILL, false);
        // Clients restart the same 36 ticks from the synced mode change.
        this.transformTicks = 36;
        this.speed = 0.0f;
        player.displayClientMessage(Component.translatable(target ? "message.drillvehicle.mode_shaft" : "message.drillvehicle.mode_tunnel"), true);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                target ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                SoundSource.NEUTRAL, 1f, 0.55f);
    }

    /** Counts down the transform and plays its piston and anvil sounds on the server. */
    private void tickTransform() {
        // The client counts down from the moment it sees the mode change.
        if (this.level().isClientSide) {
            // The client restarts its own countdown when the synced mode changes
            if (this.isShaftMode() != this.clientLastShaft) {
                this.clientLastShaft = this.isShaftMode();
                this.clientTransformTicks = 36;
            } else if (this.clientTransformTicks > 0) {
                this.clientTransformTicks--;
            }
            return;
        }
        if (this.transformTicks <= 0) return;
        this.transformTicks--;
        // Elapsed runs 1 to 36: extending plays pistons at 10 and 20, retracting at 14 and 24, and
        // both end with an anvil at 34.
        int elapsed = 36 - this.transformTicks;
        boolean shaft = this.isShaftMode();
        if (shaft ? (elapsed == 10 || elapsed == 20) : (elapsed == 14 || elapsed == 24)) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    shaft ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                    SoundSource.NEUTRAL, 0.9f, 0.7f);
        }
        if (elapsed == 34) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.ANVIL_PLACE, SoundSource.NEUTRAL, 0.35f, 0.6f);
        }
    }

    /** Rebuilds the synced upgrade mask (two bits per type) from the upgrade slots, server-side. */
    private void refreshUpgrades() {
        // Upgrade slot UPGRADE_START + ordinal must hold an upgrade of that very type; a tier goes
        // into two bits at ordinal × 2, so tier 3 at ordinal 2 packs to 3 << 4 = 48.
        if (this.level().isClientSide) return;
        int packed = 0;
        for (UpgradeType type : UpgradeType.values()) {
            ItemStack stack = this.fuelInventory.getItem(DrillVehicleMenu.UPGRADE_START + type.ordinal());
            int t = (stack.getItem() instanceof UpgradeItem u && u.type() == type) ? u.tier() : 0;
            packed |= (t & 3) << (type.ordinal() * 2);
        }
        if (packed != this.entityData.get(DATA_UPGRADES)) {
            this.entityData.set(DATA_UPGRADES, packed);
            // A smaller tank clamps the stored fuel through setFuel.
            if (this.fuel > this.getFuelCapacity()) this.setFuel(this.fuel);
        }
    }

    public int upgradeTier(UpgradeType type) {
        // Reads the two bits for the type back out of the synced mask.
        return (this.entityData.get(DATA_UPGRADES) >> (type.ordinal() * 2)) & 3;
    }

    /** Storage slots - each storage tier adds another 27. */
    public int getStorageCapacity() {
        // Tier 3 gives 108 slots, slots 2 to 109, the whole storage range.
        return 27 * (1 + this.upgradeTier(UpgradeType.STORAGE));
    }

    public int getFuelCapacity() {
        // A configured capacity of 20000 with tank tier 1 gives 40000.
        return DrillVehicleConfig.FUEL_CAPACITY.get() * (1 + this.upgradeTier(UpgradeType.TANK));
    }

    private float drillSpeedMultiplier() {
        // ×1, ×1.5, ×2.5 and ×4 for tiers 0 to 3.
        return switch (this.upgradeTier(UpgradeType.DRILL)) {
            case 1 -> 1.5f;
            case 2 -> 2.5f;
            case 3 -> 4.0f;
            default -> 1.0f;
        };
    }

    private float engineMultiplier() {
        // 25% per tier: tier 3 gives ×1.75.
        return 1.0f + 0.25f * this.upgradeTier(UpgradeType.ENGINE);
    }

    /** The dozer always bores wide; the drill from drill upgrade tier 2 on. */
    public boolean wideBore() {
        // A wide bore digs five columns, and its half-width is 2.5 instead of 2.0.
        return this.bulldozer || this.upgradeTier(UpgradeType.DRILL) >= 2;
    }

    /**
     * The dig zone ends 3.7 ahead for the bulldozer, 4.7 for the drill.
     */
    private double digFar() {
        return this.bulldozer ? 3.7 : 4.7;
    }

    private double digHalfWidth() {
        return this.wideBore() ? 2.5 : 2.0;
    }

    /**
     * Headroom above the floor: bulldozer 8, wide bore 5, narrow 4.
     */
    private int digHeight() {
        return this.bulldozer ? 8 : this.wideBore() ? 5 : 4;
    }

    // ---- Container (storage slots start at index 2 of fuelInventory) ----

    public int getContainerSize() {
        return this.getStorageCapacity();
    }

    public boolean isEmpty() {
        // Only storage slots count; fuel, bucket and upgrades are ignored.
        for (int i = 0; i < this.getStorageCapacity(); i++) {
            if (!this.fuelInventory.getItem(DrillVehicleMenu.STORAGE_START + i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return this.fuelInventory.getItem(DrillVehicleMenu.STORAGE_START + slot);
    }

    public ItemStack removeItem(int slot, int amount) {
        return this.fuelInventory.removeItem(DrillVehicleMenu.STORAGE_START + slot, amount);
    }

    public ItemStack removeItemNoUpdate(int slot) {
        return this.fuelInventory.removeItemNoUpdate(DrillVehicleMenu.STORAGE_START + slot);
    }

    public void setItem(int slot, ItemStack stack) {
        this.fuelInventory.setItem(DrillVehicleMenu.STORAGE_START + slot, stack);
    }

    public void setChanged() {
        this.fuelInventory.setChanged();
    }

    public boolean stillValid(Player player) {
        // Within 8 blocks (64 squared).
        return !this.isRemoved() && player.distanceToSqr(this) < 64.0;
    }

    /**
     * Clears only the storage range.
     */
    public void clearContent() {
        for (int i = 0; i < this.getStorageCapacity(); i++) {
            this.fuelInventory.setItem(DrillVehicleMenu.STORAGE_START + i, ItemStack.EMPTY);
        }
    }

    /** Merges into existing stacks first, then claims empty storage slots; returns what
     * did not fit. */
    private ItemStack storeItem(ItemStack stack) {
        int end = DrillVehicleMenu.STORAGE_START + this.getStorageCapacity();
        for (int slot = DrillVehicleMenu.STORAGE_START; slot < end && !stack.isEmpty(); slot++) {
            ItemStack at = this.fuelInventory.getItem(slot);
            if (!at.isEmpty() && ItemStack.isSameItemSameComponents(at, stack)) {
                // Room is limited by both the item's stack size and the container's.
                int room = Math.min(at.getMaxStackSize(), this.fuelInventory.getMaxStackSize()) - at.getCount();
                int moved = Math.min(room, stack.getCount());
                if (moved > 0) { at.grow(moved); stack.shrink(moved); }
            }
        }
        for (int slot = DrillVehicleMenu.STORAGE_START; slot < end && !stack.isEmpty(); slot++) {
            if (this.fuelInventory.getItem(slot).isEmpty()) {
                // An empty slot takes at most one full stack.
                this.fuelInventory.setItem(slot, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        this.fuelInventory.setChanged();
        return stack;
    }

    /**
     * 3 blocks behind and 0.3 up, rising slightly, with the normal pickup delay.
     */
    private void dropBehind(ServerLevel server, ItemStack stack) {
        Vec3 behind = forward(this.getYRot()).scale(-3.0);
        ItemEntity item = new ItemEntity(server, this.getX() + behind.x, this.getY() + 0.3, this.getZ() + behind.z, stack);
        item.setDeltaMovement(0.0, 0.05, 0.0);
        item.setDefaultPickUpDelay();
        server.addFreshEntity(item);
    }

    /**
     * One message per 100 ticks.
     */
    private void warnStorageFull(Player driver) {
        if (this.tickCount - this.lastStorageWarning < 100) return;
        this.lastStorageWarning = this.tickCount;
        driver.displayClientMessage(Component.translatable("message.drillvehicle.storage_full"), true);
    }

    /** Breaks one block, stores or drops its loot and removes the block. */
    private boolean breakBlock(BlockPos pos, BlockState state, Player driver) {
        if (!(this.level() instanceof ServerLevel server)) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(server, pos, state, driver);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        // With drops off, the block is removed with no items and no experience.
        if (DrillVehicleConfig.DROP_ITEMS.get()) {
            BlockEntity blockEntity = state.hasBlockEntity() ? server.getBlockEntity(pos) : null;
            // Drops are rolled as if mined with a diamond pickaxe
            ItemStack tool = new ItemStack(Items.DIAMOND_PICKAXE);
            boolean overflow = false;
            for (ItemStack drop : Block.getDrops(state, server, pos, blockEntity, driver, tool)) {
                // Each drop is smelted, then stored, then the rest goes to the trailer, and what
                // still does not fit is spilled.
                ItemStack leftover = storeInTrailer(this.storeItem(this.smelt(server, drop)));
                // Whatever fits nowhere is spilled, one stack at a time
                while (!leftover.isEmpty()) {
                    // split takes at most one full stack off leftover, so the loop always empties
                    // it.
                    ItemStack split = leftover.split(leftover.getMaxStackSize());
                    // A route spills behind the hull, out of the tunnel being dug; a driver's
                    // drops pop at the block.
                    if (this.isAutopilot()) this.dropBehind(server, split);
                    else Block.popResource(server, pos, split);
                    overflow = true;
                }
            }
            // Smelting experience banked by these drops is paid out whole.
            this.awardSmeltExperience(server);
            // Block-specific effects after the break, such as silverfish from infested stone.
            state.spawnAfterBreak(server, pos, tool, false);
            if (overflow) this.warnStorageFull(driver);
            // Block experience goes to the acting player's position.
            int xp = state.getExpDrop(server, pos, blockEntity, driver, tool);
            if (xp > 0) ExperienceOrb.award(server, driver.position(), xp);
        }
        if (this.quietBreakFlags != 0) {
            // Replace the block with its fluid using the quiet flags instead of a normal destroy
            server.setBlock(pos, state.getFluidState().createLegacyBlock(), this.quietBreakFlags);
        } else {
            // Drops were handled above, so the destroy drops nothing.
            server.destroyBlock(pos, false, driver);
        }
        // Any break counts as progress for the autopilot's stall timer.
        this.lastActivity = this.tickCount;
        return true;
    }

    /** Smelt upgrade: swaps a drop for its smelted product, paying fuel per item and
     * stashing the recipe XP. */
    private ItemStack smelt(ServerLevel server, ItemStack drop) {
        // Returns the drop unchanged without the smelt upgrade, without a recipe or with an empty
        // result.
        if (drop.isEmpty() || this.upgradeTier(UpgradeType.SMELT) == 0) return drop;
        SingleRecipeInput input = new SingleRecipeInput(drop);
        Optional<RecipeHolder<SmeltingRecipe>> recipe = smeltingRecipe(server, drop, input);
        if (recipe.isEmpty()) return drop;
        ItemStack result = recipe.get().value().assemble(input, server.registryAccess());
        if (result.isEmpty()) return drop;
        int items = drop.getCount();
        // Creative drivers smelt for free
        if (!this.fuelIsFree()) {
            // Fuel cost per item: 10 per item on 3 raw iron costs 30, and the tank must hold more
            // than that or the raw drop is kept.
            long cost = (long) DrillVehicleConfig.SMELT_FUEL_COST.get() * items;
            if (cost > 0 && cost >= this.fuel) return drop;
            this.setFuel(this.fuel - (int) cost);
        }
        // Fractional experience builds up across drops.
        this.smeltExperience += recipe.get().value().getExperience() * items;
        // One result per input item.
        result.setCount(result.getCount() * items);
        return result;
    }

    /** Smelting recipe lookup, cached per item for drops without component changes. */
    private static Optional<RecipeHolder<SmeltingRecipe>> smeltingRecipe(ServerLevel server, ItemStack drop, SingleRecipeInput input) {
        // A new recipe manager instance clears the cache.
        RecipeManager manager = server.getRecipeManager();
        if (manager != smeltRecipesFrom) {
            SMELT_RECIPES.clear();
            smeltRecipesFrom = manager;
        }
        // Drops with component changes bypass the cache, since the recipe may depend on them.
        if (!drop.isComponentsPatchEmpty()) {
            return manager.getRecipeFor(RecipeType.SMELTING, input, server);
        }
        // Keyed by item; misses are cached as empty too.
        return SMELT_RECIPES.computeIfAbsent(drop.getItem(),
                item -> manager.getRecipeFor(RecipeType.SMELTING, input, server));
    }

    private void awardSmeltExperience(ServerLevel server) {
        // Only whole points: 2.7 pays 2 and keeps 0.7.
        if (this.smeltExperience < 1) return;
        int xp = (int) this.smeltExperience;
        this.smeltExperience -= xp;
        // Orbs go to the driver, or just above the vehicle without one
        LivingEntity rider = this.getControllingPassenger();
        ExperienceOrb.award(server, rider != null ? rider.position() : this.position().add(0, 1, 0), xp);
    }

    // ---- interaction ----

    private boolean fuelIsFree() {
        // A creative rider, or a creative owner's unmanned route.
        LivingEntity driver = this.getControllingPassenger();
        return (driver instanceof Player player && player.getAbilities().instabuild)
                || (driver == null && this.isAutopilot() && this.ownerCreative());
    }

    /**
     * Order: remote link, sneak to pick up, fuel from the hand, then boarding.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack heldRemote = player.getItemInHand(hand);
        // A sneaking player with a remote falls through to pickUp instead.
        if (heldRemote.getItem() instanceof DrillRemoteItem && !player.isSecondaryUseActive()) {
            // Only the plain drill takes a remote; the others explain why.
            if (!this.level().isClientSide && (this.bulldozer || this.excavator || this.paver || this.tractor || this.feller)) {
                player.displayClientMessage(Component.translatable(this.bulldozer
                        ? "message.drillvehicle.remote_dozer"
                        : this.paver ? "message.drillvehicle.remote_paver"
                        : this.feller ? "message.drillvehicle.remote_feller"
                        : this.tractor ? "message.drillvehicle.remote_tractor"
                        : "message.drillvehicle.remote_excavator"), true);
                return InteractionResult.sidedSuccess(this.level().isClientSide);
            }
            if (!this.level().isClientSide) {
                DrillRemoteItem.link(heldRemote, this);
                player.displayClientMessage(Component.translatable("message.drillvehicle.remote_linked"), true);
                this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                        SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.4f);
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        if (player.isSecondaryUseActive()) {
            return this.pickUp(player);
        }

        ItemStack held = player.getItemInHand(hand);
        // Tools and other damageable items are never burnt, even if they burn in furnaces.
        int value = held.isDamageableItem() ? 0 : fuelValue(held);
        if (value > 0) {
            return this.refuel(player, hand, held, value);
        }

        // One rider only; a second player gets nothing.
        if (this.isVehicle()) return InteractionResult.PASS;

        if (this.level().isClientSide) return InteractionResult.SUCCESS;
        // Boarding can fail; the controls message shows only on success.
        if (!player.startRiding(this)) return InteractionResult.PASS;
        player.displayClientMessage(Component.translatable(
                this.feller ? "message.drillvehicle.controls_feller"
                        : this.tractor ? "message.drillvehicle.controls_tractor"
                        : this.paver ? "message.drillvehicle.controls_paver"
                        : this.excavator ? "message.drillvehicle.controls_excavator"
                        : this.bulldozer ? "message.drillvehicle.controls_dozer"
                        : "message.drillvehicle.controls",
                Component.keybind("key.drillvehicle.headlights"),
                Component.keybind("key.drillvehicle.drill"),
                Component.keybind("key.inventory"),
                Component.keybind("key.drillvehicle.slope")), true);
        return InteractionResult.CONSUME;
    }

    // ---- NBT ----

    private ListTag saveItems() {
        // Saves every slot: fuel, empty containers, storage and upgrades.
        ListTag items = new ListTag();
        for (int i = 0; i < this.fuelInventory.getContainerSize(); i++) {
            ItemStack stack = this.fuelInventory.getItem(i);
            if (!stack.isEmpty()) {
                var tag = new CompoundTag();
                // The slot is stored as a byte; loadItems masks it back with 255.
                tag.putByte("Slot", (byte) i);
                items.add(stack.save(this.level().registryAccess(), tag));
            }
        }
        return items;
    }

	private static final RawAnimation DRIVE_FORWARD = RawAnimation.begin().thenLoop("animation.drive_forward");
	private static final RawAnimation DRIVE_BACKWARD = RawAnimation.begin().thenLoop("animation.drive_backward");
	private static final RawAnimation DRILL_SPIN = RawAnimation.begin().thenLoop("animation.drill_spin");
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.idle");
	private static final RawAnimation TURN_LEFT = RawAnimation.begin().thenLoop("animation.turn_left");
	private static final RawAnimation TURN_RIGHT = RawAnimation.begin().thenLoop("animation.turn_right");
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

	/**
	 * GeckoLib's per-entity animation state.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);



	/** Waypoint plan for auto mode: X and Z coordinates per waypoint. */
	@Nullable
	private int[] planX;
	@Nullable
	private int[] planZ;
	private int planTargetY;
	private int planStartX;
	private int planStartZ;

	/**
	 * Starts at 4 blocks deep.
	 */
	private int depthIndex = 1;

	/** tickCount when the arm started lowering, -1 when raised. */
	private int armOnSince = -1;
	/** tickCount when the current dig cycle started, -1 when none. */
	private int digSince = -1;

	/** Screed clip last chosen: 0 narrow, 1 wide, 2 retracting, 3 extending; -1 before the first frame. */
	private int screedShown = -1;
	/** Implements clip last chosen: 0 lowered, 1 up, 2 lowering, 3 raising; -1 before the first frame. */
	private int implementsShown = -1;

	/**
	 * Clears first so slots missing from the list end up empty; slot numbers past the container
	 * size are ignored.
	 */
	private void loadItems(ListTag items) {
		fuelInventory.clearContent();
		for (int i = 0; i < items.size(); i++) {
			CompoundTag data = items.getCompound(i);
			int slot = data.getByte("Slot") & 255;
			if (slot < fuelInventory.getContainerSize()) {
				fuelInventory.setItem(slot, ItemStack.parseOptional(level().registryAccess(), data));
			}
		}
	}

	/** Restores fuel and fuel items from an item's custom data. */
	public void applyItemData(CompoundTag data) {
		// Items first so the tank upgrade is in place before refreshUpgrades, and the fuel is
		// clamped to that capacity afterwards.
		if (data.contains("FuelItems")) {
			loadItems(data.getList("FuelItems", Tag.TAG_COMPOUND));
		}
		refreshUpgrades();
		if (data.contains("Fuel")) {
			setFuel(data.getInt("Fuel"));
		}
	}

	/** Turns the vehicle into its item, keeping fuel and fuel items in custom data. */
	private ItemStack toItem() {
		// Fuel and items go into custom data only when present, so an empty machine gives a plain
		// item.
		ItemStack stack = new ItemStack(vehicleItem());
		CompoundTag tag = new CompoundTag();
		if (fuel > 0) {
			tag.putInt("Fuel", fuel);
		}
		ListTag items = saveItems();
		if (!items.isEmpty()) {
			tag.put("FuelItems", items);
		}
		if (!tag.isEmpty()) {
			CustomData.set(DataComponents.CUSTOM_DATA, stack, tag);
		}
		return stack;
	}

	/**
	 * Sneak-use turns an empty machine back into its item.
	 */
	private InteractionResult pickUp(Player player) {
		if (level().isClientSide) {
			return InteractionResult.SUCCESS;
		}
		if (isVehicle()) {
			player.displayClientMessage(Component.translatable("message.drillvehicle.occupied"), true);
			return InteractionResult.CONSUME;
		}
		ItemStack stack = toItem();
		// Emptied after being copied into the item, so nothing spills when discarded.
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
		// Single seat.
		return getPassengers().isEmpty();
	}

	@Nullable
	@Override
	public LivingEntity getControllingPassenger() {
		// Only a player can steer.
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
		// Seat in world space: forward by seatForward and sideways by seatSide along (-fwd.z,
		// fwd.x), plus the height, raised in shaft mode.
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
		// Damage is tracked as hull wear; the hull breaks past 200 or at once to a creative
		// attacker.
		if (isInvulnerableTo(source)) {
			return false;
		}
		// The client reports a hit without changing anything.
		if (level().isClientSide || isRemoved()) {
			return true;
		}
		Entity attacker = source.getEntity();
		// The rider cannot damage their own hull.
		if (attacker != null && hasPassenger(attacker)) {
			return false;
		}
		boolean instantBreak = attacker instanceof Player p && p.getAbilities().instabuild;
		// Fire damage wears the hull far less than other damage.
		boolean fire = source.is(DamageTypeTags.IS_FIRE);
		// A non-fire hit of 21 adds 210 and breaks the hull at once; fire adds only 0.75 per
		// point, less than the 1 point healed each tick.
		setDamage(getDamage() + amount * (fire ? 0.75F : 10.0F));
		markHurt();
		if (fire) {
			warnBurning();
		} else {
			gameEvent(GameEvent.ENTITY_DAMAGE, attacker);
			playSound(SoundEvents.IRON_GOLEM_DAMAGE, 0.5F, 1.4F);
		}
		if (instantBreak || getDamage() > 200.0F) {
			ejectPassengers();
			// A creative attacker breaks the hull without the vehicle item; the container's
			// contents still drop.
			if (!instantBreak && level().getGameRules().getBoolean(GameRules.RULE_DOENTITYDROPS)) {
				ItemStack drop = new ItemStack(vehicleItem());
				// Keep the stored fuel on the dropped item.
				if (fuel > 0) {
					CustomData.update(DataComponents.CUSTOM_DATA, drop, tag -> tag.putInt("Fuel", fuel));
				}
				spawnAtLocation(drop);
			}
			// Drops everything in the container, including fuel and upgrades.
			Containers.dropContents(level(), this, fuelInventory);
			discard();
		}
		return true;
	}

	@Override
	public boolean isPickable() {
		// Pickable while present, so it can be targeted and hit.
		return !isRemoved();
	}

	@Override
	public boolean canBeCollidedWith() {
		// The hull itself has no solid box for others to collide with.
		return false;
	}

	@Override
	public boolean isPushable() {
		// Pushing by entities does not move it.
		return false;
	}

	@Override
	public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
		// Falls never damage the hull.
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
		// The trailer is found again by UUID on the next lookup.
		this.trailerId = tag.hasUUID("Trailer") ? tag.getUUID("Trailer") : null;
		if (tag.hasUUID("PlanOwner")) {
			this.planOwner = tag.getUUID("PlanOwner");
		}
		if (tag.contains("PlanX")) {
			this.planX = tag.getIntArray("PlanX");
			this.planZ = tag.getIntArray("PlanZ");
			this.planIndex = tag.getInt("PlanIndex");
			this.planTargetY = tag.getInt("PlanTargetY");
			this.planStartX = tag.getInt("PlanStartX");
			this.planStartZ = tag.getInt("PlanStartZ");
		}
		entityData.set(DATA_SHAFT_MODE, tag.getBoolean("ShaftMode"));
		entityData.set(DATA_SLOPE, Mth.clamp(tag.getInt("Slope"), 0, 2));
		// Missing depth means the default index 1; out-of-range values are clamped.
		this.depthIndex = tag.contains("DigDepth") ? Mth.clamp(tag.getInt("DigDepth"), 0, DIG_DEPTHS.length - 1) : 1;
		entityData.set(DATA_ROAD_WIDE, tag.getBoolean("RoadWide"));
		// Missing toggles default to on.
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
		// The drill switch is not saved; a running route needs it on, as startPlan left it.
		if (saved == 1) entityData.set(DATA_DRILL, true);
		// The stall timer starts fresh after loading.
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
		// Each controller animates one part; the number is the transition length in ticks.
		controllers.add(new AnimationController<>(this, "drive", 3, this::drivePredicate));
		// The work tool clip depends on the vehicle type.
		controllers.add(new AnimationController<>(this, "drill", 4, state -> paver ? screedPredicate(state)
				: tractor ? implementsPredicate(state)
				: feller ? PlayState.STOP
				: excavator ? armPredicate(state)
				: bulldozer ? state.setAndContinue(isDrillOn() ? BLADE_LOWER : BLADE_RAISE)
				: isDrillOn() ? state.setAndContinue(DRILL_SPIN) : PlayState.STOP));
		if (feller) {
			// No transition, so the stroke starts on the exact frame.
			controllers.add(new AnimationController<>(this, "fell", 0, this::fellPredicate));
		}
		if (tractor) {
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
		// Shaft mode holds the shaft pose; after switching back, the tunnel clip plays while the
		// transform runs.
		controllers.add(new AnimationController<>(this, "mode", 0, state -> {
			if (isShaftMode()) {
				return state.setAndContinue(TRANSFORM_SHAFT);
			}
			if (isTransforming()) {
				return state.setAndContinue(TRANSFORM_TUNNEL);
			}
			return PlayState.STOP;
		}));
	}

	/**
	 * Lowers the arm for 20 / speed ticks, digs while busy, lets a started dig cycle finish, then
	 * holds. The speed also sets the clip rate.
	 */
	private PlayState armPredicate(AnimationState<DrillVehicleEntity> state) {
		float speed = digAnimationSpeed();
		state.getController().setAnimationSpeed(speed);
		if (!isDrillOn()) {
			armOnSince = -1;
			digSince = -1;
			return armMoved ? state.setAndContinue(ARM_RAISE) : PlayState.STOP;
		}
		armMoved = true;
		if (armOnSince < 0) {
			armOnSince = tickCount;
		}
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
			// With speed 1 and a dig started at tick 100, tick 221 is (221 - 104) % 60 = 57, still
			// digging; tick 222 gives 58, not under 58, so the arm holds.
			float into = (tickCount - digSince - 4.0F / speed) % cycle;
			if (into >= 0.0F && into < cycle - 2.0F) {
				return state.setAndContinue(ARM_DIG);
			}
			digSince = -1;
		}
		return state.setAndContinue(ARM_HOLD);
	}

	/**
	 * Starts in the matching end state, and switches to a transition clip on each width change; 0
	 * and 1 are narrow and wide, 2 and 3 the transitions.
	 */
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

	/**
	 * Same scheme as the screed: even values mean lowered, odd raised.
	 */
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

	/**
	 * The tractor turns wheels instead of track clips.
	 */
	private PlayState drivePredicate(AnimationState<DrillVehicleEntity> state) {
		if (tractor) {
			return PlayState.STOP;
		}
		AnimationController<DrillVehicleEntity> controller = state.getController();
		float speed = Math.abs(visualSpeed);
		if (speed > 0.004F) {
			// Clip speed follows motion: 0.1 blocks a tick plays at ×2, clamped between 0.2 and 6.
			controller.setAnimationSpeed(Mth.clamp(speed / 0.05F, 0.2F, 6.0F));
			return state.setAndContinue(visualSpeed > 0.0F ? DRIVE_FORWARD : DRIVE_BACKWARD);
		}
		float turn = Math.abs(visualTurn);
		if (turn > 0.4F) {
			// 2.5 degrees a tick plays at about ×0.83.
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
