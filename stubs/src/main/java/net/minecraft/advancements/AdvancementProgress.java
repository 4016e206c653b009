// Stand-in for Minecraft's AdvancementProgress: done or not (advancements here have one criterion).
package net.minecraft.advancements;

public final class AdvancementProgress {
    private boolean done;

    public boolean isDone() {
        return done;
    }

    public void grant() {
        done = true;
    }
}
