package com.garvafen.drillvehicle.compat;

import com.garvafen.drillvehicle.DrillVehicleConfig;
import com.garvafen.drillvehicle.DrillVehicleMod;
import com.garvafen.drillvehicle.ModEntities;
import com.garvafen.drillvehicle.entity.DrillVehicleEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Parks machines in Cityworld lots, with the kind fitting the place:
 *
 * <ul>
 *   <li>Construction sites get an <em>excavator</em>, <em>bulldozer</em>, <em>paver</em> or
 *       <em>drill</em>; they try for open sky first and then settle for a spot under cover.</li>
 *   <li>Town houses and corner shops get a paver, a bulldozer or an excavator, trying the street
 *       beside the lot first.</li>
 *   <li>Gravelworks and mine entrances get a drill, an excavator or a bulldozer; on a mine
 *       entrance the spot follows the ground height.</li>
 *   <li>Farmland gets a <em>tractor</em>, in the field or on a street beside it.</li>
 *   <li>Woodworks and woodframe lots get a <em>feller buncher</em>, on the lot or on a street beside it.</li>
 * </ul>
 *
 * Each kind of place has its own spacing, chance and on/off switch in the config. Cityworld is only
 * reached by reflection through its API.
 */
public final class CityWorldSites {
    private static final String API = "me.daddychurchill.CityWorld.api.CityWorldAPI";
    private static final String LOT_INFO = "me.daddychurchill.CityWorld.api.LotInfo";
    private static final String SITE_LOT = "UnfinishedBuildingLot";
    private static final String FLOODED = "Flooded";
    /** House and corner shop lots, including the sand and snow dune variants. */
    private static final Set<String> TOWN_LOTS = Set.of("HouseLot", "CornerShopLot",
            "SandDunesHouseLot", "SnowDunesHouseLot");
    /** Neighborhood contexts, including the sand and snow dune variants. */
    private static final Set<String> TOWN_AREAS = Set.of("NeighborhoodContext",
            "SandDunesNeighborhoodContext", "SnowDunesNeighborhoodContext");
    /** Gravelworks and mine entrance lots. */
    private static final Set<String> MINE_LOTS = Set.of("GravelworksLot", "MineEntranceLot");
    /** Mine entrances sit on a hill, so spots there are searched around the ground height. */
    private static final String MINE_ENTRANCE = "MineEntranceLot";
    /** Farm contexts, including the sand and snow dune variants. */
    private static final Set<String> FARM_AREAS = Set.of("FarmContext", "SandDunesFarmContext",
            "SnowDunesFarmContext");
    /** Woodworks and woodframe lots. */
    private static final Set<String> LUMBER_LOTS = Set.of("WoodworksLot", "WoodframeLot");
    /** Block offsets from a lot's corner to try, the middle first. */
    private static final int[] SPOTS = {8, 5, 11};
    /** Offsets in from the lot-facing edge of a street lot to try for a curb spot. */
    private static final double[] CURB = {4.5, 5.5, 3.5, 6.5};
    /** An excavator, bulldozer, paver or drill: half-extents across and along, height, and no forward shift. */
    private static final Size MACHINE = new Size(1.6, 3.9, 2.7, 0.0);
    /** The tractor's size; it is placed {@code ahead} blocks behind its spot along its facing. */
    private static final Size TRACTOR = new Size(1.6, 4.8, 3.4, 0.9);
    /** The feller buncher's size; it is placed {@code ahead} blocks behind its spot along its facing. */
    private static final Size FELLER = new Size(1.7, 3.7, 4.3, 1.2);

    /** New chunks checked per level tick. */
    private static final int PER_TICK = 4;
    /** Most chunks waiting per dimension; newer ones are skipped beyond it. */
    private static final int MAX_WAITING = 4096;
    /**
     * Chunk loads add to these queues and the level tick drains them. Both use concurrent types,
     * so neither side takes a lock.
     */
    private static final Map<ResourceKey<Level>, Queue<ChunkPos>> PENDING = new ConcurrentHashMap<>();

    private static Method lotAtIfPlanned;
    private static Method lotClass;
    private static Method lotStyle;
    private static Method streetLevel;
    private static Method contextClass;
    /**
     * Set only after every required method is found, and cleared for good on the first failure
     * while visiting.
     */
    private static volatile boolean working;

    private CityWorldSites() {
    }

    /** A kind of place, each with its own spacing, chance and set of vehicles. */
    private enum Area {
        /**
         * Construction sites start their search higher than the other areas.
         */
        SITE(4), TOWN(2), MINE(2), FARM(2), LUMBER(2);

        /** How many blocks above the street level the spot search starts. */
        final int above;

        Area(final int above) {
            this.above = above;
        }

        int apart() {
            return switch (this) {
                case SITE -> DrillVehicleConfig.CITYWORLD_SPACING.get();
                case TOWN -> DrillVehicleConfig.CITYWORLD_TOWN_SPACING.get();
                case MINE -> DrillVehicleConfig.CITYWORLD_MINE_SPACING.get();
                case FARM -> DrillVehicleConfig.CITYWORLD_FARM_SPACING.get();
                case LUMBER -> DrillVehicleConfig.CITYWORLD_LUMBER_SPACING.get();
            };
        }

        boolean enabled() {
            return switch (this) {
                case SITE -> DrillVehicleConfig.CITYWORLD_MACHINES.get();
                case TOWN -> DrillVehicleConfig.CITYWORLD_TOWNS.get();
                case MINE -> DrillVehicleConfig.CITYWORLD_MINES.get();
                case FARM -> DrillVehicleConfig.CITYWORLD_FARMS.get();
                case LUMBER -> DrillVehicleConfig.CITYWORLD_LUMBER.get();
            };
        }

        int chance() {
            return switch (this) {
                case SITE -> DrillVehicleConfig.CITYWORLD_CHANCE.get();
                case TOWN -> DrillVehicleConfig.CITYWORLD_TOWN_CHANCE.get();
                case MINE -> DrillVehicleConfig.CITYWORLD_MINE_CHANCE.get();
                case FARM -> DrillVehicleConfig.CITYWORLD_FARM_CHANCE.get();
                case LUMBER -> DrillVehicleConfig.CITYWORLD_LUMBER_CHANCE.get();
            };
        }
    }

    /** Where a vehicle stands and the way it faces. */
    private record Spot(double x, int y, double z, float yaw) {
    }

    /**
     * The box a vehicle needs: half-extents across and along (before turning), its height, and
     * {@code ahead}, how far it is moved back from the spot along its facing when placed.
     */
    private record Size(double halfWidth, double halfLength, double height,
            double ahead) {
    }

    /** A chunk to search; {@code towardLot} is set for a street beside the lot and points back at the lot. */
    private record Place(ChunkPos chunk, Direction towardLot) {
    }

    public static void register() {
        if (!ModList.get().isLoaded("cityworld")) {
            return;
        }
        try {
            final Class<?> api = Class.forName(API);
            lotAtIfPlanned = api.getMethod("lotAtIfPlanned", ServerLevel.class, BlockPos.class);
            final Class<?> info = Class.forName(LOT_INFO);
            lotClass = info.getMethod("lotClass");
            lotStyle = info.getMethod("lotStyle");
            streetLevel = info.getMethod("streetLevel");
            try {
                // Optional: without it towns match on the lot alone and farms never match.
                contextClass = info.getMethod("contextClass");
            } catch (final NoSuchMethodException missing) {
                // Without the context, towns are matched on the lot alone and farms not at all.
                contextClass = null;
            }
        } catch (final ReflectiveOperationException | LinkageError error) {
            DrillVehicleMod.LOGGER.warn(
                    "Drill Vehicle: this Cityworld version is missing the API it uses, so no machines in its world",
                    error);
            return;
        }
        working = true;
        NeoForge.EVENT_BUS.addListener(CityWorldSites::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(CityWorldSites::onLevelTick);
        DrillVehicleMod.LOGGER.info(
                "Drill Vehicle: Cityworld found, machines may turn up at its construction sites, towns and mines");
    }

    /**
     * The config is read on every chunk load, so turning all areas off stops queueing without a
     * restart.
     */
    private static boolean anyEnabled() {
        for (final Area area : Area.values()) {
            if (area.enabled() && area.chance() > 0) {
                return true;
            }
        }
        return false;
    }

    private static void onChunkLoad(final ChunkEvent.Load event) {
        // Only newly generated chunks are queued, so reloading a saved chunk never adds another
        // machine. All the work waits for the level tick.
        if (!working || !event.isNewChunk() || !(event.getLevel() instanceof final ServerLevel level)
                || !anyEnabled()) {
            return;
        }
        final Queue<ChunkPos> queue = PENDING.computeIfAbsent(level.dimension(),
                key -> new ConcurrentLinkedQueue<>());
        if (queue.size() < MAX_WAITING) {
            queue.add(event.getChunk().getPos());
        }
    }

    private static void onLevelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof final ServerLevel level)) {
            return;
        }
        final Queue<ChunkPos> queue = PENDING.get(level.dimension());
        if (queue == null) {
            return;
        }
        // At most PER_TICK chunks per level each tick, ending early once the queue is empty.
        for (int i = 0; i < PER_TICK; i++) {
            final ChunkPos chunk = queue.poll();
            if (chunk == null) {
                return;
            }
            // Checked after the poll, so a stop also empties what is left of the queue.
            if (!working) {
                queue.clear();
                return;
            }
            try {
                visit(level, chunk);
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError error) {
                // Working is shared by all dimensions, so one failure stops placing everywhere.
                // Later ticks then empty their queues without visiting anything.
                working = false;
                DrillVehicleMod.LOGGER.warn(
                        "Drill Vehicle: stopped placing machines in the Cityworld world after an error", error);
            }
        }
    }

    private static Area areaOf(final String lot, final String context, final String style) {
        // Flooded is checked first, so a flooded lot gets nothing even when its name would also
        // match a site or town lot.
        if (lot.startsWith(FLOODED)) {
            // Flooded lots get nothing.
            return null;
        }
        if (lot.endsWith(SITE_LOT)) {
            return Area.SITE;
        }
        // Without a context every town lot counts. With a context, a house lot outside a
        // neighborhood falls through, and in a farm context it becomes farmland instead.
        if (TOWN_LOTS.contains(lot) && (context == null || TOWN_AREAS.contains(context))) {
            return Area.TOWN;
        }
        if (context != null && FARM_AREAS.contains(context)
                // Not on the farm's road or roundabout lots.
                && !"ROAD".equals(style) && !"ROUNDABOUT".equals(style)) {
            return Area.FARM;
        }
        // Mine and lumber lots are checked last, so one standing in a farm context is treated as
        // farmland unless its style is a road or roundabout.
        return MINE_LOTS.contains(lot) ? Area.MINE : LUMBER_LOTS.contains(lot) ? Area.LUMBER : null;
    }

    private static void visit(final ServerLevel level, final ChunkPos chunk) throws ReflectiveOperationException {
        // The chunk may have unloaded while it waited in the queue.
        if (!level.hasChunk(chunk.x, chunk.z)) {
            return;
        }
        final Object info = lotAt(level, chunk);
        if (info == null) {
            return;
        }
        // String.valueOf turns a null lot class into the text "null", so the name checks below
        // never throw and simply find no match.
        final String lot = String.valueOf(lotClass.invoke(info));
        final String context = contextClass == null ? null
                : String.valueOf(contextClass.invoke(info));
        final String style = String.valueOf(lotStyle.invoke(info));
        final Area area = areaOf(lot, context, style);
        // The chance is a percentage: nextInt(100) gives 0 to 99, so 25 passes on rolls 0 to 24, 0
        // never passes and 100 or more always does.
        if (area == null || !area.enabled() || level.random.nextInt(100) >= area.chance()) {
            return;
        }

        // The result must be an Integer. Any other type throws ClassCastException, which the tick
        // handler catches, and placing stops.
        final int street = (int) streetLevel.invoke(info);
        final int apart = area.apart();
        // Skip the chunk if a machine already stands within the spacing.
        final AABB around = new AABB(
                chunk.getMinBlockX() - apart, level.getMinBuildHeight(), chunk.getMinBlockZ() - apart,
                chunk.getMaxBlockX() + 1 + apart, level.getMaxBuildHeight(), chunk.getMaxBlockZ() + 1 + apart);
        if (!level.getEntitiesOfClass(DrillVehicleEntity.class, around).isEmpty()) {
            return;
        }

        final EntityType<DrillVehicleEntity> type = pick(area, level.random);
        final Size size = type == ModEntities.TRACTOR.get() ? TRACTOR
                : type == ModEntities.FELLER_BUNCHER.get() ? FELLER : MACHINE;
        // Road lots beside this one, starting from a random side.
        final List<Place> streets = new ArrayList<>();
        // Sides are taken in 2D data order starting at a random one, with wrap-around. A start of
        // 3 gives 3, 0, 1, 2.
        final int start = level.random.nextInt(4);
        for (int i = 0; i < 4; i++) {
            final Direction side = Direction.from2DDataValue((start + i) & 3);
            final ChunkPos next = new ChunkPos(chunk.x + side.getStepX(), chunk.z + side.getStepZ());
            // Unloaded neighbours are skipped, so looking for a street never generates or loads a
            // chunk.
            final Object nextInfo = level.hasChunk(next.x, next.z) ? lotAt(level, next) : null;
            if (nextInfo != null && "ROAD".equals(String.valueOf(lotStyle.invoke(nextInfo)))) {
                // The opposite side points from the street back at this lot, which is the edge the
                // curb search measures from.
                streets.add(new Place(next, side.getOpposite()));
            }
        }
        final List<Place> places = new ArrayList<>();
        // Towns and pavers try the street first; mines, farms and woodlots fall back to it after the lot.
        final boolean curbFirst = area == Area.TOWN || type == ModEntities.PAVER.get();
        if (curbFirst) {
            places.addAll(streets);
        }
        places.add(new Place(chunk, null));
        if (!curbFirst && (area == Area.MINE || area == Area.FARM || area == Area.LUMBER)) {
            places.addAll(streets);
        }
        final boolean onHill = MINE_ENTRANCE.equals(lot);
        // Only construction sites get a second pass, which drops the open-sky need.
        final int passes = area == Area.SITE ? 2 : 1;
        // The label lets a found spot end both the pass loop and the place loop at once.
        places: for (int pass = 0; pass < passes; pass++) {
            // The first pass wants open sky; construction sites get a second pass without it.
            final boolean needSky = pass == 0;
            for (final Place place : places) {
                final Spot spot = place.towardLot() == null
                        ? findSpot(level, place.chunk(), street, area.above, onHill, needSky, size)
                        : findCurbSpot(level, place.chunk(), place.towardLot(), street, needSky, size);
                if (spot != null) {
                    final DrillVehicleEntity machine = type.create(level);
                    if (machine != null) {
                        // Move the machine back from the spot by its forward shift.
                        final Vec3 back = DrillVehicleEntity.forward(spot.yaw()).scale(-size.ahead());
                        machine.moveTo(spot.x() + back.x, spot.y(), spot.z() + back.z, spot.yaw(), 0.0F);
                        level.addFreshEntity(machine);
                        DrillVehicleMod.LOGGER.debug(
                                "Drill Vehicle: parked a {} at a Cityworld {} ({} in {}) at {} {} {}",
                                EntityType.getKey(type), area.name().toLowerCase(Locale.ROOT), lot, context,
                                Mth.floor(spot.x()), spot.y(), Mth.floor(spot.z()));
                    }
                    break places;
                }
            }
        }
    }

    /** The lot Cityworld planned at the middle of a chunk, or null where there is none. */
    private static Object lotAt(final ServerLevel level, final ChunkPos chunk) throws ReflectiveOperationException {
        final Object found = lotAtIfPlanned.invoke(null, level,
                new BlockPos(chunk.getMiddleBlockX(), 64, chunk.getMiddleBlockZ()));
        // Any result that is not an Optional counts as no lot.
        return found instanceof final Optional<?> optional ? optional.orElse(null) : null;
    }

    /** Which vehicle turns up, weighted by what the place would plausibly have. */
    private static EntityType<DrillVehicleEntity> pick(final Area area, final RandomSource random) {
        // The roll is drawn even for farms and woodlots, which always get the same vehicle.
        // Weights are town 40/35/25, mine 45/35/20 and site 30/30/20/20.
        final int roll = random.nextInt(100);
        return switch (area) {
            case FARM -> ModEntities.TRACTOR.get();
            case LUMBER -> ModEntities.FELLER_BUNCHER.get();
            case TOWN -> roll < 40 ? ModEntities.PAVER.get()
                    : roll < 75 ? ModEntities.BULLDOZER.get() : ModEntities.EXCAVATOR.get();
            case MINE -> roll < 45 ? ModEntities.DRILL_VEHICLE.get()
                    : roll < 80 ? ModEntities.EXCAVATOR.get() : ModEntities.BULLDOZER.get();
            case SITE -> roll < 30 ? ModEntities.EXCAVATOR.get()
                    : roll < 60 ? ModEntities.BULLDOZER.get()
                    : roll < 80 ? ModEntities.PAVER.get() : ModEntities.DRILL_VEHICLE.get();
        };
    }

    /**
     * A spot for a vehicle of {@code size} inside a lot: the offsets in {@link #SPOTS} are tried in
     * both orientations, from the top of the search range down, for room that is free of collisions
     * and liquid, stands on solid ground and, when {@code needSky} is set, is open to the sky.
     */
    private static Spot findSpot(final ServerLevel level, final ChunkPos chunk, final int street, final int above,
            final boolean onHill, final boolean needSky, final Size size) {
        // With SPOTS ordered middle first, the nine offsets start at (8,8), then (8,5), (8,11),
        // then (5,8). Each becomes a block centre, so a chunk starting at x 32 tries x 40.5 first.
        final boolean firstAlongZ = level.random.nextBoolean();
        for (final int ox : SPOTS) {
            for (final int oz : SPOTS) {
                // Both orientations, the first picked at random.
                for (int turn = 0; turn < 2; turn++) {
                    final boolean alongZ = (turn == 0) == firstAlongZ;
                    final double x = chunk.getMinBlockX() + ox + 0.5;
                    final double z = chunk.getMinBlockZ() + oz + 0.5;
                    // Half-extents in world axes for this orientation.
                    final double hx = alongZ ? size.halfWidth() : size.halfLength();
                    final double hz = alongZ ? size.halfLength() : size.halfWidth();
                    // Search from above the street down to one below it.
                    int top = street + above;
                    int bottom = street - 1;
                    if (onHill) {
                        // On a hill, search around the ground height instead.
                        final int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                Mth.floor(x), Mth.floor(z));
                        top = ground + 1;
                        bottom = ground - 2;
                    }
                    for (int y = top; y >= bottom; y--) {
                        // The floor is raised by 0.01 so the block the vehicle stands on does not
                        // count as a collision.
                        final AABB room = new AABB(x - hx, y + 0.01, z - hz, x + hx, y + size.height(), z + hz);
                        if (level.noCollision(room) && !level.containsAnyLiquid(room)
                                && onGround(level, x, y, z, hx, hz)
                                && (!needSky || openSky(level, x, y, z, hx, hz))) {
                            final float yaw = (alongZ ? 0.0F : 90.0F) + (level.random.nextBoolean() ? 180.0F : 0.0F);
                            return new Spot(x, y, z, yaw);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot on a street lot beside the lot, set in from the edge facing it by one of the {@link #CURB}
     * offsets and facing along that edge, with the same room, ground and sky checks as {@link #findSpot}.
     */
    private static Spot findCurbSpot(final ServerLevel level, final ChunkPos chunk, final Direction towardLot,
            final int street, final boolean needSky, final Size size) {
        // A lot to the east or west shares an edge that runs along z, so the vehicle parks facing
        // along z.
        final boolean edgeAlongZ = towardLot.getAxis() == Direction.Axis.X;
        final double hx = edgeAlongZ ? size.halfWidth() : size.halfLength();
        final double hz = edgeAlongZ ? size.halfLength() : size.halfWidth();
        // The facing is chosen once, so every curb spot tried here faces the same way.
        final float yaw = (edgeAlongZ ? 0.0F : 90.0F) + (level.random.nextBoolean() ? 180.0F : 0.0F);
        for (final double curb : CURB) {
            for (final int along : SPOTS) {
                double x;
                double z;
                if (edgeAlongZ) {
                    // Example: for a street chunk starting at x 16, a curb of 4.5 gives x 20.5
                    // when the lot is west and 27.5 when it is east.
                    x = towardLot == Direction.WEST ? chunk.getMinBlockX() + curb
                            : chunk.getMaxBlockX() + 1 - curb;
                    z = chunk.getMinBlockZ() + along + 0.5;
                } else {
                    x = chunk.getMinBlockX() + along + 0.5;
                    z = towardLot == Direction.NORTH ? chunk.getMinBlockZ() + curb
                            : chunk.getMaxBlockZ() + 1 - curb;
                }
                // From four blocks above the street down to one below it.
                for (int y = street + 4; y >= street - 1; y--) {
                    final AABB room = new AABB(x - hx, y + 0.01, z - hz, x + hx, y + size.height(), z + hz);
                    if (level.noCollision(room) && !level.containsAnyLiquid(room)
                            && onGround(level, x, y, z, hx, hz)
                            && (!needSky || openSky(level, x, y, z, hx, hz))) {
                        return new Spot(x, y, z, yaw);
                    }
                }
            }
        }
        return null;
    }

    /** Whether no column under the footprint has a heightmap top above {@code y}. */
    private static boolean openSky(final ServerLevel level, final double x, final int y, final double z,
            final double hx, final double hz) {
        // The 0.001 keeps an edge that falls exactly on a block boundary from pulling in the next
        // column. For x 40.5 and hx 1.6, columns 38 to 42 are checked.
        final int x1 = Mth.floor(x + hx - 0.001);
        final int z1 = Mth.floor(z + hz - 0.001);
        for (int bx = Mth.floor(x - hx); bx <= x1; bx++) {
            for (int bz = Mth.floor(z - hz); bz <= z1; bz++) {
                // The heightmap gives the first open y above the top blocking block. A value above
                // y means something blocks at or above the floor in this column.
                if (level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) > y) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Whether the footprint's centre and its four corners, each 0.3 in from the edges, stand on
     * blocks with a sturdy top face.
     */
    private static boolean onGround(final ServerLevel level, final double x, final int y, final double z,
            final double hx, final double hz) {
        // The corners sit 0.3 in so each sample falls inside the footprint. With hx 1.6 they lie
        // at ±1.3.
        final double[][] points = {{0.0, 0.0}, {-hx + 0.3, -hz + 0.3}, {hx - 0.3, -hz + 0.3},
                {-hx + 0.3, hz - 0.3}, {hx - 0.3, hz - 0.3}};
        for (final double[] point : points) {
            // The block under the floor, one below the spot's y.
            final BlockPos below = BlockPos.containing(x + point[0], y - 1, z + point[1]);
            if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return false;
            }
        }
        return true;
    }
}
