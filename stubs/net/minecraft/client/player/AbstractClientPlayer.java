// Stand-in for Minecraft 1.21.1's AbstractClientPlayer: a player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at the origin, unlike the real spawn-position start.
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
    }
}
