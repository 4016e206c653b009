// Stand-in for Minecraft's SoundManager: plays nothing, but keeps what was played and stopped for the host.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** "play <id> <volume> <pitch>", "stop <id>", "stop all", in order. */
    public final List<String> log = new ArrayList<>();
    private final List<AbstractTickableSoundInstance> ticking = new ArrayList<>();

    public void play(SoundInstance sound) {
        log.add("play " + sound.getLocation() + " " + sound.getVolume() + " " + sound.getPitch());
        if (sound instanceof AbstractTickableSoundInstance tickable) {
            ticking.add(tickable);
        }
    }

    public void stop(SoundInstance sound) {
        log.add("stop " + sound.getLocation());
        ticking.remove(sound);
    }

    public void stop() {
        log.add("stop all");
        ticking.clear();
    }

    /** Ticks the playing tickable sounds and drops those that stopped, as the sound engine does each client tick. */
    public void tick() {
        for (AbstractTickableSoundInstance sound : new ArrayList<>(ticking)) {
            if (!sound.isStopped()) {
                sound.tick();
            }
            if (sound.isStopped()) {
                ticking.remove(sound);
                log.add("stop " + sound.getLocation());
            }
        }
    }
}
