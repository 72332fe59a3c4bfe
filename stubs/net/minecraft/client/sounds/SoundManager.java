// Stand-in for Minecraft 1.21.1's SoundManager: keeps the playing sounds and ticks the tickable ones (no audio here).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance t && t.isStopped()) return;
        played.add(sound);
        playing.add(sound);
    }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    // Tickable sounds tick and drop out once stopped; one-shot sounds finish after their first tick.
    public void tick(boolean paused) {
        if (paused) return;
        playing.removeIf(sound -> {
            if (!(sound instanceof TickableSoundInstance t)) return true;
            t.tick();
            return t.isStopped();
        });
    }

    // Stand-in accessors: the sounds still playing, and every sound ever started, in order.
    public List<SoundInstance> playing() { return playing; }
    public List<SoundInstance> played() { return played; }
}
