// Stand-in for Minecraft's level data: the clock, difficulty, rules and seed that all dimensions share.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;

public final class LevelData {
    public long gameTime;
    public long dayTime;
    public long seed;
    public Difficulty difficulty = Difficulty.NORMAL;
    public final GameRules gameRules = new GameRules();
}
