// Stand-in for the CityWorld API: answers which lot is planned at a position, from a plan a test or example fills.
package me.daddychurchill.CityWorld.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class CityWorldAPI {
    private static final Map<Long, LotInfo> PLAN = new ConcurrentHashMap<>();

    private CityWorldAPI() {}

    public static Optional<LotInfo> lotAtIfPlanned(ServerLevel level, BlockPos pos) {
        return Optional.ofNullable(PLAN.get(key(pos.getX() >> 4, pos.getZ() >> 4)));
    }

    // Stand-in only: plans a lot for a chunk (null removes it); one plan serves every level.
    public static void plan(int chunkX, int chunkZ, LotInfo lot) {
        if (lot == null) PLAN.remove(key(chunkX, chunkZ)); else PLAN.put(key(chunkX, chunkZ), lot);
    }

    // Stand-in only: forgets the whole plan.
    public static void clearPlan() {
        PLAN.clear();
    }

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
