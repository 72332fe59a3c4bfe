// Stand-in for Minecraft 1.21.1's SoundInstance: one sound to play, with its place, volume and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    ResourceLocation getLocation();
    SoundSource getSource();
    boolean isLooping();
    int getDelay();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();

    default boolean canStartSilent() { return false; }
}
