// Stand-in for Minecraft 1.21.1's LevelRenderer: draws the world; here only the entry points the mod's mixins hook.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;

public class LevelRenderer {
    private ClientLevel level;

    public void setLevel(ClientLevel level) { this.level = level; }

    /**
     * All three bodies are empty in this stub; Minecraft reloads chunk sections, marks changed
     * ones dirty and draws the world.
     */
    public void allChanged() {}

    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public void renderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {}
}
