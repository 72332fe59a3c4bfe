// Stand-in for Minecraft 1.21.1's SimpleSoundInstance: a fire-and-forget sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) { return forUI(sound.value(), pitch); }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        SimpleSoundInstance s = new SimpleSoundInstance(sound, SoundSource.MASTER, 0.25F, pitch,
                SoundInstance.createUnseededRandom(), 0, 0, 0);
        // Only relative is set; the game's forUI also turns attenuation off.
        s.relative = true;
        return s;
    }
}
