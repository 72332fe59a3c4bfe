// Stand-in for NeoForge 21.1's FakePlayer: a server player that is not really online, acting for machines.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    /**
     * No methods are overridden here, unlike NeoForge's FakePlayer, whose tick and death do
     * nothing and which is invulnerable to all damage.
     */
    public FakePlayer(ServerLevel level, GameProfile name) { super(level.getServer(), level, name); }
}
