package com.garvafen.drillvehicle.entity;

import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.item.DrillRemoteItem;
import com.garvafen.drillvehicle.item.UpgradeItem;
import com.garvafen.drillvehicle.item.UpgradeType;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;

public class DrillVehicleEntity extends Entity implements GeoEntity, HasCustomInventoryScreen, Container {

    private static final EntityDataAccessor<Boolean> DATA_DRILL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SHAFT_MODE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Integer> DATA_UPGRADES =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);

    private final boolean bulldozer;
    private final boolean excavator;
    private final boolean paver;
    private final boolean tractor;
    private final boolean feller;

    // ---- drill-state ----
    private final SimpleContainer fuelInventory = new SimpleContainer(118);

    private float speed;
    private int fuel;
    private float visualSpeed;

    /**
     * Starting far in the past lets the first warning fire at once, even at tickCount 0.
     */
    private int lastStorageWarning = -1000;

    private int lastActivity;

    private int transformTicks;
    private int clientTransformTicks;
    private boolean clientLastShaft;

    private boolean slopeAnchored;

    private int lastTorchWarning = -1000;
    private int lastLavaWarning = -1000;

    /** Smelt-upgrade XP carried over until it adds up to a whole point. */
    private float smeltExperience;
    /** Per-item smelting-recipe cache, cleared when the recipe manager changes. */
    private static final Map<Item, Optional<RecipeHolder<SmeltingRecipe>>> SMELT_RECIPES = new HashMap<>();
    private static @Nullable RecipeManager smeltRecipesFrom;

    /** Block update flags for a quiet removal; 0 means a normal destroy. */
    private int quietBreakFlags;

    /** Throttled message that the drill has no torches. */
    private void warnNoTorches(Player driver) {
        // 200 ticks is ten seconds at the normal 20 ticks per second.
        if (this.tickCount - this.lastTorchWarning < 200) return;
        this.lastTorchWarning = this.tickCount;
        driver.displayClientMessage(Component.translatable("message.drillvehicle.no_torches"), true);
    }

    // ---- plating upgrade: fireproof vehicle ----

    public boolean isPlated() {
        return upgradeTier(UpgradeType.PLATING) > 0;
    }

    @Override
    public boolean fireImmune() {
        return isPlated() || super.fireImmune();
    }

    /** Keeps a plated vehicle and its rider from burning. */
    private void tickPlating() {
        if (!isPlated()) return;
        if (this.getRemainingFireTicks() > 0) this.clearFire();
        if (this.getFirstPassenger() instanceof LivingEntity rider) {
            // A 60-tick effect renewed every 10 ticks never runs out while plating is fitted.
            if ((this.tickCount % 10) == 0) {
                rider.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, 60, 0, true, false, false));
            }
            if (rider.getRemainingFireTicks() > 0) rider.clearFire();
        }
    }

    /** Every five ticks, an unplated drill in tunnel mode checks the dig area ahead for lava
     * and warns its driver. */
    private void tickLavaWatch() {
        // Lava is watched only for a driven, unplated plain drill in tunnel mode that is not
        // already in lava.
        if ((this.tickCount % 5) != 0 || !this.isDrillOn() || this.isPlated() || this.isShaftMode()
                || this.isAutopilot() || this.isInLava()
                || excavator || paver || tractor || feller) return;
        if (!(this.getControllingPassenger() instanceof Player driver)) return;
        // lastLavaWarning is shared with warnBurning, so between them at most one lava alert fires
        // every 10 ticks.
        if (this.tickCount - this.lastLavaWarning < 10) return;
        if (this.lavaAhead()) {
            this.lastLavaWarning = this.tickCount;
            driver.displayClientMessage(Component.translatable("message.drillvehicle.lava_ahead")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.9f, 1.9f);
        }
    }

    /** True when lava lies in the dig area ahead, from the slope floor up to the dig height. */
    private boolean lavaAhead() {
        // The small nudge puts a position that sits a hair under a block top into that block.
        int baseY = Mth.floor(this.getY() + 0.05);
        Vec3 fwd = forward(this.getYRot());
        // Perpendicular to the forward direction in the horizontal plane; side offsets are
        // measured along it.
        Vec3 perp = new Vec3(-fwd.z, 0, fwd.x);
        double half = this.digHalfWidth() + 1.0;
        double far = this.digFar() + 4.0;
        // This is a square scan wide enough to hold the dig box at any yaw. For the plain drill,
        // half = 3.0 and far = 8.7, so reach = 13 and 27 × 27 columns are tested.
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
                // Columns under or behind the vehicle (along < 0.8) and outside the widened box
                // are skipped. The 0.05 admits column centres lying on the edge.
                if (along < 0.8 || along > far || Math.abs(side) > half + 0.05) continue;
                // Unloaded chunks are skipped, so the check never loads them.
                if (!this.level().hasChunk(bx >> 4, bz >> 4)) continue;
                int floor = this.slopeFloor(bx, bz, baseY);
                // The roof counts from the higher of slope floor and vehicle level, so a rising
                // floor still gets the full dig height.
                int roof = Math.max(floor, baseY) + this.digHeight();
                for (int y = floor; y <= roof; y++) {
                    if (this.level().getFluidState(cur.set(bx, y, bz)).is(FluidTags.LAVA)) return true;
                }
            }
        }
        return false;
    }

    private void warnBurning() {
        if (!this.isInLava() || (this.tickCount - this.lastLavaWarning) < 10) return;
        this.lastLavaWarning = this.tickCount;
        if (this.getControllingPassenger() instanceof Player driver) {
            driver.displayClientMessage(Component.translatable("message.drillvehicle.lava_burning")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
        }
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 1.0f, 1.0f);
    }

    public boolean isShaftMode() {
        return this.entityData.get(DATA_SHAFT_MODE);
    }

    /** The shaft/tunnel transform is underway, on either side. */
    public boolean isTransforming() {
        // Each side keeps its own countdown. The client one is driven only by the synced mode
        // flag.
        return this.level().isClientSide ? this.clientTransformTicks > 0 : this.transformTicks > 0;
    }

    /** Switches between shaft and tunnel mode. Only the plain drill can transform, and only
     * while standing still and not on autopilot. */
    public void toggleShaftMode(Player player) {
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
        // The check uses the displayed speed, so a vehicle still coasting visibly cannot
        // transform.
        if (Math.abs(this.visualSpeed) > 0.02f) {
            player.displayClientMessage(Component.translatable("message.drillvehicle.transform_moving"), true);
            return;
        }
        boolean target = !this.isShaftMode();
        this.entityData.set(DATA_SHAFT_MODE, target);
        // After a mode change, the slope anchor must be taken again.
        this.slopeAnchored = false;
        // The drill is switched off by a transform
        this.entityData.set(DATA_DRILL, false);
        // This must match the client's 36 and the sound cues timed against it in tickTransform.
        this.transformTicks = 36;
        this.speed = 0.0f;
        player.displayClientMessage(Component.translatable(target ? "message.drillvehicle.mode_shaft" : "message.drillvehicle.mode_tunnel"), true);
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(),
                target ? SoundEvents.PISTON_EXTEND : SoundEvents.PISTON_CONTRACT,
                SoundSource.NEUTRAL, 1f, 0.55f);
    }

    /** Counts down the transform and plays its piston and anvil sounds on the server. */
    private void tickTransform() {
        if (this.level().isClientSide) {
            // The client restarts its own countdown when the synced mode changes
            if (this.isShaftMode() != this.clientLastShaft) {
                this.clientLastShaft = this.isShaftMode();
                // A change in the synced mode restarts the client animation at the same 36 ticks
                // the server uses.
                this.clientTransformTicks = 36;
            } else if (this.clientTransformTicks > 0) {
                this.clientTransformTicks--;
            }
            return;
        }
        if (this.transformTicks <= 0) return;
        this.transformTicks--;
        // Right after the decrement, elapsed runs from 1 to 36. The anvil at 34 marks the end of
        // the motion.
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
        if (this.level().isClientSide) return;
        int packed = 0;
        for (UpgradeType type : UpgradeType.values()) {
            // Upgrade slots start at index 110, one per type in ordinal order. A stack counts only
            // if it holds an upgrade of that slot's own type.
            ItemStack stack = this.fuelInventory.getItem(110 + type.ordinal());
            int t = (stack.getItem() instanceof UpgradeItem u && u.type() == type) ? u.tier() : 0;
            // Each type takes two bits at ordinal * 2. For example, ordinal 1 at tier 2 adds 2 <<
            // 2 = 8. A 32-bit int holds at most 16 types this way.
            packed |= (t & 3) << (type.ordinal() * 2);
        }
        if (packed != this.entityData.get(DATA_UPGRADES)) {
            this.entityData.set(DATA_UPGRADES, packed);
            // Fuel above the new capacity, as after a tank upgrade is taken out, goes back through
            // setFuel.
            if (this.fuel > this.getFuelCapacity()) this.setFuel(this.fuel);
        }
    }

    public int upgradeTier(UpgradeType type) {
        // This reads the synced mask, so it gives the same answer on client and server.
        return (this.entityData.get(DATA_UPGRADES) >> (type.ordinal() * 2)) & 3;
    }

    /** Storage slots - each storage tier adds another 27. */
    public int getStorageCapacity() {
        // Tiers are masked to 0..3, so capacity runs from 27 to 108 slots. Storage therefore ends
        // at slot 2 + 108 = 110, right where the upgrade slots begin.
        return 27 * (1 + this.upgradeTier(UpgradeType.STORAGE));
    }

    public int getFuelCapacity() {
        // Each tank tier adds one more base capacity. For example, a base of 1000 at tier 2 gives
        // 3000.
        return DrillVehicleConfig.FUEL_CAPACITY.get() * (1 + this.upgradeTier(UpgradeType.TANK));
    }

    private float drillSpeedMultiplier() {
        return switch (this.upgradeTier(UpgradeType.DRILL)) {
            case 1 -> 1.5f;
            case 2 -> 2.5f;
            case 3 -> 4.0f;
            default -> 1.0f;
        };
    }

    private float engineMultiplier() {
        // Tiers 0 to 3 give 1.0, 1.25, 1.5 and 1.75.
        return 1.0f + 0.25f * this.upgradeTier(UpgradeType.ENGINE);
    }

    /** The dozer always bores wide; the drill from drill upgrade tier 2 on. */
    public boolean wideBore() {
        return this.bulldozer || this.upgradeTier(UpgradeType.DRILL) >= 2;
    }

    private double digFar() {
        return this.bulldozer ? 3.7 : 4.7;
    }

    private double digHalfWidth() {
        return this.wideBore() ? 2.5 : 2.0;
    }

    private int digHeight() {
        return this.bulldozer ? 8 : this.wideBore() ? 5 : 4;
    }

    // ---- Container (storage slots start at index 2 of fuelInventory) ----

    public int getContainerSize() {
        return this.getStorageCapacity();
    }

    public boolean isEmpty() {
        // Only slots within the current storage capacity are checked.
        for (int i = 0; i < this.getStorageCapacity(); i++) {
            if (!this.fuelInventory.getItem(2 + i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Container slot n maps to fuelInventory slot n + 2. Slots 0 and 1 are never reachable
        // through the Container view.
        return this.fuelInventory.getItem(2 + slot);
    }

    public ItemStack removeItem(int slot, int amount) {
        return this.fuelInventory.removeItem(2 + slot, amount);
    }

    public ItemStack removeItemNoUpdate(int slot) {
        return this.fuelInventory.removeItemNoUpdate(2 + slot);
    }

    public void setItem(int slot, ItemStack stack) {
        this.fuelInventory.setItem(2 + slot, stack);
    }

    public void setChanged() {
        this.fuelInventory.setChanged();
    }

    public boolean stillValid(Player player) {
        // 64 is eight blocks squared.
        return !this.isRemoved() && player.distanceToSqr(this) < 64.0;
    }

    public void clearContent() {
        for (int i = 0; i < this.getStorageCapacity(); i++) {
            this.fuelInventory.setItem(2 + i, ItemStack.EMPTY);
        }
    }

    /** Merges into existing stacks first, then claims empty storage slots; returns what
     * did not fit. */
    private ItemStack storeItem(ItemStack stack) {
        // Exclusive bound: storage slots are 2 through 1 + capacity.
        int lastSlot = 2 + this.getStorageCapacity();
        for (int slot = 2; slot < lastSlot && !stack.isEmpty(); slot++) {
            ItemStack at = this.fuelInventory.getItem(slot);
            if (!at.isEmpty() && ItemStack.isSameItemSameComponents(at, stack)) {
                // Room is limited by both the item's own stack size and the container's limit.
                int room = Math.min(at.getMaxStackSize(), this.fuelInventory.getMaxStackSize()) - at.getCount();
                int moved = Math.min(room, stack.getCount());
                if (moved > 0) { at.grow(moved); stack.shrink(moved); }
            }
        }
        for (int slot = 2; slot < lastSlot && !stack.isEmpty(); slot++) {
            if (this.fuelInventory.getItem(slot).isEmpty()) {
                // An empty slot takes at most one full stack, and the loop moves on with the rest.
                this.fuelInventory.setItem(slot, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        this.fuelInventory.setChanged();
        return stack;
    }

    private void dropBehind(ServerLevel server, ItemStack stack) {
        Vec3 behind = forward(this.getYRot()).scale(-3.0);
        ItemEntity item = new ItemEntity(server, this.getX() + behind.x, this.getY() + 0.3, this.getZ() + behind.z, stack);
        item.setDeltaMovement(0.0, 0.05, 0.0);
        item.setDefaultPickUpDelay();
        server.addFreshEntity(item);
    }

    private void warnStorageFull(Player driver) {
        if (this.tickCount - this.lastStorageWarning < 100) return;
        this.lastStorageWarning = this.tickCount;
        driver.displayClientMessage(Component.translatable("message.drillvehicle.storage_full"), true);
    }

    /** Breaks one block, stores or drops its loot and removes the block. */
    private boolean breakBlock(BlockPos pos, BlockState state, Player driver) {
        if (!(this.level() instanceof ServerLevel server)) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(server, pos, state, driver);
        // A cancelled break leaves the block in place, with no drops or XP.
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        if (DrillVehicleConfig.DROP_ITEMS.get()) {
            BlockEntity blockEntity = state.hasBlockEntity() ? server.getBlockEntity(pos) : null;
            // Drops are rolled as if mined with a diamond pickaxe
            ItemStack tool = new ItemStack(Items.DIAMOND_PICKAXE);
            boolean overflow = false;
            for (ItemStack drop : Block.getDrops(state, server, pos, blockEntity, driver, tool)) {
                // Each drop is smelted first, then stored in the vehicle's storage, then offered
                // to the trailer. Only what is left after all three is spilled.
                ItemStack oneDrop = storeInTrailer(this.storeItem(this.smelt(server, drop)));
                // Whatever fits nowhere is spilled, one stack at a time
                while (!oneDrop.isEmpty()) {
                    // split takes at most one full stack off oneDrop, so the loop always empties
                    // it.
                    ItemStack split = oneDrop.split(oneDrop.getMaxStackSize());
                    // Under autopilot, spill lands three blocks behind the vehicle instead of at
                    // the broken block.
                    if (this.isAutopilot()) this.dropBehind(server, split);
                    else Block.popResource(server, pos, split);
                    overflow = true;
                }
            }
            this.awardSmeltExperience(server);
            state.spawnAfterBreak(server, pos, tool, false);
            if (overflow) this.warnStorageFull(driver);
            int xp = state.getExpDrop(server, pos, blockEntity, driver, tool);
            if (xp > 0) ExperienceOrb.award(server, driver.position(), xp);
        }
        // Quiet removal leaves the block's fluid, so a waterlogged block turns to water rather
        // than air.
        if (this.quietBreakFlags != 0) {
            // Replace the block with its fluid using the quiet flags instead of a normal destroy
            server.setBlock(pos, state.getFluidState().createLegacyBlock(), this.quietBreakFlags);
        } else {
            // Passing false keeps destroyBlock from dropping anything, since drops were already
            // handled above. With DROP_ITEMS off, nothing drops at all.
            server.destroyBlock(pos, false, driver);
        }
        this.lastActivity = this.tickCount;
        return true;
    }

    /** Smelt upgrade: swaps a drop for its smelted product, paying fuel per item and
     * stashing the recipe XP. */
    private ItemStack smelt(ServerLevel server, ItemStack drop) {
        if (drop.isEmpty() || this.upgradeTier(UpgradeType.SMELT) == 0) return drop;
        SingleRecipeInput input = new SingleRecipeInput(drop);
        Optional<RecipeHolder<SmeltingRecipe>> recipe = smeltingRecipe(server, drop, input);
        if (recipe.isEmpty()) return drop;
        ItemStack result = recipe.get().value().assemble(input, server.registryAccess());
        if (result.isEmpty()) return drop;
        int items = drop.getCount();
        // Creative drivers smelt for free
        if (!this.fuelIsFree()) {
            // The product is computed as a long so that a large config cost times a full stack
            // cannot overflow an int.
            long cost = (long) DrillVehicleConfig.SMELT_FUEL_COST.get() * items;
            // A smelt that would use up the last of the fuel is refused, and the drop stays raw.
            // For example, cost 2 for 3 items is 6: with fuel 6 nothing is smelted, with fuel 7
            // fuel falls to 1. A zero cost always passes.
            if (cost > 0 && cost >= this.fuel) return drop;
            // The cast is safe here because cost is below fuel, which is an int.
            this.setFuel(this.fuel - (int) cost);
        }
        this.smeltExperience += recipe.get().value().getExperience() * items;
        // One recipe result per input item: 3 drops of a recipe yielding 1 give 3.
        result.setCount(result.getCount() * items);
        return result;
    }

    /** Smelting recipe lookup, cached per item for drops without component changes. */
    private static Optional<RecipeHolder<SmeltingRecipe>> smeltingRecipe(ServerLevel server, ItemStack drop, SingleRecipeInput input) {
        RecipeManager manager = server.getRecipeManager();
        // The cache is static and shared by every vehicle. It is compared by identity, so a new
        // recipe manager empties it before any lookup.
        if (manager != smeltRecipesFrom) {
            SMELT_RECIPES.clear();
            smeltRecipesFrom = manager;
        }
        // The cache is keyed by item alone, so stacks carrying component changes bypass it and are
        // looked up each time.
        if (!drop.isComponentsPatchEmpty()) {
            return manager.getRecipeFor(RecipeType.SMELTING, input, server);
        }
        return SMELT_RECIPES.computeIfAbsent(drop.getItem(),
                item -> manager.getRecipeFor(RecipeType.SMELTING, input, server));
    }

    private void awardSmeltExperience(ServerLevel server) {
        if (this.smeltExperience < 1) return;
        // Only whole points are awarded and the fraction carries over. For example, 1.4 pays 1 and
        // keeps 0.4.
        int xp = (int) this.smeltExperience;
        this.smeltExperience -= xp;
        // Orbs go to the driver, or just above the vehicle without one
        LivingEntity rider = this.getControllingPassenger();
        ExperienceOrb.award(server, rider != null ? rider.position() : this.position().add(0, 1, 0), xp);
    }

    // ---- interaction ----

    private boolean fuelIsFree() {
        LivingEntity driver = this.getControllingPassenger();
        // Fuel is free for a creative driver, or for a driverless autopilot whose owner is
        // creative.
        return (driver instanceof Player player && player.getAbilities().instabuild)
                || (driver == null && this.isAutopilot() && this.ownerCreative());
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack heldRemote = player.getItemInHand(hand);
        // Sneaking with a remote skips linking and falls through to pick-up.
        if (heldRemote.getItem() instanceof DrillRemoteItem && !player.isSecondaryUseActive()) {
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
        // Damageable items never count as fuel, whatever fuelValue says.
        int value = held.isDamageableItem() ? 0 : fuelValue(held);
        if (value > 0) {
            return this.refuel(player, hand, held, value);
        }

        // An occupied vehicle passes the click on without mounting.
        if (this.isVehicle()) return InteractionResult.PASS;

        if (this.level().isClientSide) return InteractionResult.SUCCESS;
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
        ListTag items = new ListTag();
        for (int i = 0; i < this.fuelInventory.getContainerSize(); i++) {
            ItemStack stack = this.fuelInventory.getItem(i);
            if (!stack.isEmpty()) {
                var tag = new net.minecraft.nbt.CompoundTag();
                // The slot index is stored as a byte; fuelInventory has 118 slots (0 to 117), so
                // every index fits below the signed-byte limit of 127.
                tag.putByte("Slot", (byte) i);
                items.add(stack.save(this.level().registryAccess(), tag));
            }
        }
        return items;
    }

}
