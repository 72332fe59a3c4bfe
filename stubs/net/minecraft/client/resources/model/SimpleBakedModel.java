// Stand-in for Minecraft 1.21.1's SimpleBakedModel: a model of fixed quads, faces on the block's sides culled by that side.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class SimpleBakedModel implements BakedModel {
    // Corners of each face (bit 4 = max x, 2 = max y, 1 = max z), counter-clockwise seen from outside, in Direction order.
    private static final int[][] FACES = {{1, 0, 4, 5}, {2, 3, 7, 6}, {6, 4, 0, 2}, {3, 1, 5, 7}, {2, 0, 1, 3}, {7, 5, 4, 6}};
    private static final float[] U = {0, 0, 1, 1}, V = {0, 1, 1, 0};

    private final List<BakedQuad> unculledFaces;
    private final Map<Direction, List<BakedQuad>> culledFaces;
    private final boolean isGui3d;

    /**
     * Takes only the quads and the 3D flag; the game's constructor also takes ambient occlusion,
     * block light, a particle sprite, transforms and overrides.
     */
    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces, boolean isGui3d) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
        this.isGui3d = isGui3d;
    }

    // Stand-in helper: a box in block units with full-face UVs; faces lying on the unit cube's sides are culled by that side.
    public static SimpleBakedModel box(float x0, float y0, float z0, float x1, float y1, float z1, int tintIndex, boolean gui3d) {
        List<BakedQuad> unculled = new ArrayList<>();
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            int[] data = new int[32];
            int normal = (side.getStepX() * 127 & 255) | (side.getStepY() * 127 & 255) << 8 | (side.getStepZ() * 127 & 255) << 16;
            for (int i = 0; i < 4; i++) {
                int c = FACES[side.ordinal()][i];
                data[i * 8] = Float.floatToRawIntBits((c & 4) != 0 ? x1 : x0);
                data[i * 8 + 1] = Float.floatToRawIntBits((c & 2) != 0 ? y1 : y0);
                data[i * 8 + 2] = Float.floatToRawIntBits((c & 1) != 0 ? z1 : z0);
                data[i * 8 + 3] = -1;
                // These are plain 0 to 1 UVs, while the game's baked quads carry coordinates
                // inside their atlas sprite.
                data[i * 8 + 4] = Float.floatToRawIntBits(U[i]);
                data[i * 8 + 5] = Float.floatToRawIntBits(V[i]);
                data[i * 8 + 7] = normal;
            }
            boolean positive = side.getStepX() + side.getStepY() + side.getStepZ() > 0;
            double plane = side.getAxis().choose(positive ? x1 : x0, positive ? y1 : y0, positive ? z1 : z0);
            boolean onSide = positive ? plane == 1 : plane == 0;
            BakedQuad quad = new BakedQuad(data, tintIndex, side, true);
            if (onSide) culled.computeIfAbsent(side, s -> new ArrayList<>()).add(quad);
            else unculled.add(quad);
        }
        return new SimpleBakedModel(unculled, culled, gui3d);
    }

    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    @Override public boolean isGui3d() { return isGui3d; }
    @Override public boolean isCustomRenderer() { return false; }
}
