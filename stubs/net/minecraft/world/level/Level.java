// Stand-in for Minecraft 1.21.1's Level: blocks in a map (air elsewhere), entities in a list, box queries,
// simple collisions, light from emitters and open sky, and records of sounds, particles and game events.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Set<Long> lightSources = new HashSet<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final DamageSources damageSources = new DamageSources();
    private RecipeManager recipeManager;
    protected long gameTime;
    /** Stand-in only: what was played, spawned and emitted here, in order. */
    public final List<PlayedSound> sounds = new ArrayList<>();
    public final List<ParticleOptions> particles = new ArrayList<>();
    public final List<EmittedEvent> gameEvents = new ArrayList<>();

    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public record EmittedEvent(Holder<GameEvent> event, Entity cause, Vec3 pos) {}

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * Always empty registries here, whereas a level in the game returns its own registry access.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public GameRules getGameRules() { return gameRules; }
    public DamageSources damageSources() { return damageSources; }
    public long getGameTime() { return gameTime; }
    /**
     * Always null here, even for a server-side level, whereas the game's server levels return
     * their server.
     */
    public MinecraftServer getServer() { return null; }
    @Override public RandomSource getRandom() { return random; }
    /**
     * Builds its own fixed recipe set on first use, whereas in the game the level's recipe manager
     * comes from the server.
     */
    public RecipeManager getRecipeManager() {
        if (recipeManager == null) recipeManager = new RecipeManager();
        return recipeManager;
    }

    // ---- height ----
    public int getMinBuildHeight() { return -64; }
    /**
     * Both build limits are fixed for every dimension here, whereas the game takes them from the
     * dimension type.
     */
    public int getMaxBuildHeight() { return 320; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }
    /**
     * Every position inside the build height counts as loaded, and hasChunk is always true,
     * whereas the game checks for loaded chunks.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /** One above the top block of the column that counts for this heightmap, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Integer top = columnTop.get(BlockPos.asLong(x, 0, z));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        if (top != null) for (int y = top; y >= getMinBuildHeight(); y--) if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        return getMinBuildHeight();
    }

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos.asLong());
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /** False outside the build height or when the state is already there (as in the game). */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here, so no neighbour or shape updates, placement or removal
        // callbacks, or client syncing happen, unlike in the game.
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long k = pos.asLong();
        if (state.isAir()) blocks.remove(k);
        else {
            blocks.put(k, state);
            columnTop.merge(BlockPos.asLong(pos.getX(), 0, pos.getZ()), pos.getY(), Math::max);
        }
        if (state.getLightEmission() > 0) lightSources.add(k); else lightSources.remove(k);
        return true;
    }
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL); }
    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /** Replaces the block with its fluid (or air), dropping its loot if asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity by) {
        // No break sound and particle event is played here, unlike in the game; only the drops,
        // the block change and the destroy game event happen.
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), by, ItemStack.EMPTY);
        boolean done = setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
        if (done) gameEvent(by, GameEvent.BLOCK_DESTROY, pos);
        return done;
    }

    // ---- light: block light falls off by one per block (walls ignored); sky light is full above the motion-blocking top ----
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) ? 15 : 0;
        int best = 0;
        for (long k : lightSources) {
            int d = Math.abs(BlockPos.getX(k) - pos.getX()) + Math.abs(BlockPos.getY(k) - pos.getY()) + Math.abs(BlockPos.getZ(k) - pos.getZ());
            best = Math.max(best, blocks.get(k).getLightEmission() - d);
        }
        return best;
    }
    public int getMaxLocalRawBrightness(BlockPos pos) { return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos)); }

    // ---- collisions ----
    /** Collision boxes (in world space) of the blocks touching the box. */
    public List<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Each block's shape is reduced to its bounding box, so a shape made of several boxes
        // blocks as one solid box, unlike in the game.
        for (int x = Mth.floor(box.minX - 1.0E-7); x <= Mth.floor(box.maxX + 1.0E-7); x++)
            for (int y = Mth.floor(box.minY - 1.0E-7); y <= Mth.floor(box.maxY + 1.0E-7); y++)
                for (int z = Mth.floor(box.minZ - 1.0E-7); z <= Mth.floor(box.maxZ + 1.0E-7); z++) {
                    BlockState s = blocks.get(BlockPos.asLong(x, y, z));
                    if (s == null) continue;
                    VoxelShape shape = s.getCollisionShape(this, p.set(x, y, z));
                    if (shape.isEmpty()) continue;
                    AABB b = shape.bounds().move(x, y, z);
                    if (b.intersects(box)) out.add(Shapes.create(b));
                }
        return out;
    }

    /** Boxes of the entities (and parts) the given entity would collide with; with no entity, of every collidable one. */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        Predicate<Entity> can = entity == null ? Entity::canBeCollidedWith : e -> !e.isSpectator() && entity.canCollideWith(e);
        List<VoxelShape> out = new ArrayList<>();
        for (Entity e : getEntities(entity, box.inflate(1.0E-7), can)) out.add(Shapes.create(e.getBoundingBox()));
        return out;
    }

    @Override
    public boolean noCollision(Entity entity, AABB box) { return getBlockCollisions(entity, box).isEmpty() && getEntityCollisions(entity, box).isEmpty(); }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed(Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.ceil(box.maxX) - 1, Mth.ceil(box.maxY) - 1, Mth.ceil(box.maxZ) - 1))
            if (!getFluidState(p).isEmpty()) return true;
        return false;
    }

    /** Whether the state's collision box at pos is free of building-blocking entities. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos);
        if (shape.isEmpty()) return true;
        AABB box = shape.bounds().move(pos);
        for (Entity e : getEntities(null, box)) if (e.blocksBuilding && e.getBoundingBox().intersects(box)) return false;
        return true;
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** Every entity added here (parts are reached through their parents). */
    public Iterable<Entity> getAllEntities() { return Collections.unmodifiableList(entities); }

    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id) return e;
            if (e.isMultipartEntity()) for (PartEntity<?> part : e.getParts()) if (part.getId() == id) return part;
        }
        return null;
    }

    /** Live entities and multipart parts touching the box, except the given one, that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved()) continue;
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
            if (e.isMultipartEntity())
                for (PartEntity<?> part : e.getParts())
                    if (part != except && part.getBoundingBox().intersects(box) && filter.test(part)) out.add(part);
        }
        return out;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> !e.isSpectator()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities(null, box, e -> type.isInstance(e) && filter.test(type.cast(e)))) out.add(type.cast(e));
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> !e.isSpectator()); }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    // ---- sounds, particles, game events (recorded) ----
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    /**
     * Only the particle options are kept; position and velocity are dropped.
     */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) { particles.add(particle); }
    public void gameEvent(Entity cause, Holder<GameEvent> event, Vec3 pos) { gameEvents.add(new EmittedEvent(event, cause, pos)); }
    public void gameEvent(Entity cause, Holder<GameEvent> event, BlockPos pos) { gameEvent(cause, event, Vec3.atCenterOf(pos)); }
}
