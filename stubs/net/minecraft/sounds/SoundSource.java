// Stand-in for Minecraft 1.21.1's SoundSource: the volume category a sound plays in.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * There are only four of Minecraft's categories here, so ordinals differ from the game's.
     */
    MASTER, BLOCKS, NEUTRAL, PLAYERS
}
