package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Exhaustion and regeneration, damage, elytra, sleep, death and starvation (jobs 14, 16 to 20). */
class HungerDrainTest {
    /** Job 14: at food 10 one heart comes every 152 ticks and its 6 exhaustion costs a food point; no regen without the game rule. */
    @Test
    void regenerationFollowsFoodAndCostsExhaustion() {
        Play play = Play.start();
        play.run("set food 10", "set health 10", "wait 151");
        assertTrue(play.run("status").contains("health 10.0/20.0"));
        play.run("wait 2");
        assertTrue(play.run("status").contains("food 9 (exact 9.0000); saturation 0.0; exhaustion 2.0; health 11.0/20.0"));
        play.run("gamerule naturalRegeneration false", "wait 400");
        assertTrue(play.run("status").contains("health 11.0/20.0"));
    }

    /** Job 16: 6 fall damage costs 0.6 exhaustion, falling out of the world none; an unreadable multiplier counts as 1. */
    @Test
    void damageCostsExhaustionByType() {
        Play play = Play.start();
        assertTrue(play.run("damage 6 minecraft:fall").contains("exhaustion 0.6"));
        assertTrue(play.run("damage 6 minecraft:out_of_world").contains("exhaustion 0.6"));
        play.run("config server damage_hunger.damageTypeMultipliers [minecraft:fall=abc]");
        assertTrue(play.run("damage 6 minecraft:fall").contains("exhaustion 1.2"));
    }

    /** Job 17: gliding drains twice the passive rate; a rocket fired while gliding gives 2.5 for 40 ticks, one fired on the ground nothing. */
    @Test
    void glidingAndRocketsDrainFaster() {
        Play play = Play.start();
        play.run("config server hunger.hungerDrainMode time_based", "time set 120000", "rocket", "glide", "wait 40");
        assertTrue(play.run("status").contains("exact 19.9433"));
        play.run("rocket", "wait 40");
        assertTrue(play.run("status").contains("exact 19.8729"));
    }

    /** Job 18: waking at food 18 costs ceil(35 %) = 7 points, but leaves at least 14. */
    @Test
    void sleepingCostsFood() {
        assertTrue(Play.start().run("set food 18", "sleep").contains("food 14 (exact 14.0000)"));
    }

    /** Job 18: a missed night adds a debt point (none while the increase is 0) and each point drains 8 % more. */
    @Test
    void missedNightsAddSleepDebt() {
        Play play = Play.start();
        play.run("config server sleep.sleepDebtIncreasePerMissedNight 0", "time set 23999", "wait 1",
                "config server sleep.sleepDebtIncreasePerMissedNight 1", "time set 47999", "wait 1");
        assertEquals(1, play.player().getPersistentData().getCompound("SpiceOfLifeBerry").getInt("SleepDebt"));
        play.run("config server hunger.hungerDrainMode time_based", "config server hunger.beginnerGraceDays 0", "wait 1000");
        assertTrue(play.run("status").contains("exact 19.2350"));
    }

    /** Job 19: death at food 3 respawns at 10 without saturation; a starvation death respawns at 1. */
    @Test
    void respawnSetsFood() {
        Play play = Play.start();
        assertTrue(play.run("set food 3", "die", "respawn").contains("respawned; food 10 (exact 10.0000)"));
        assertTrue(play.run("status").contains("saturation 0.0;"));
        assertTrue(play.run("set food 0", "wait 24000", "die", "respawn").contains("respawned; food 1 (exact 1.0000)"));
    }

    /** Job 20: a day at food 0 gives Starvation I and Hunger I without vanilla starve damage; food cuts what bread restores and clears both. */
    @Test
    void aDayWithoutFoodStarves() {
        Play play = Play.start();
        play.run("set food 0", "wait 24000");
        String status = play.run("status");
        assertTrue(status.contains("health 20.0/20.0") && status.contains("effects spice_of_life_berry:starvation 1 (")
                && status.contains("minecraft:hunger 1 ("), status);
        play.run("give minecraft:bread", "hold minecraft:bread", "eat");
        status = play.run("status");
        assertTrue(status.contains("food 2 (exact 2.2500)") && status.contains("effects -"), status);
    }

    /** Job 20: creative play clears all starvation state. */
    @Test
    void creativeClearsStarvation() {
        Play play = Play.start();
        play.run("set food 0", "wait 24000", "gamemode creative", "wait 1");
        assertTrue(play.run("status").contains("effects -"));
        assertFalse(play.run("nbt").contains("SolBerryStarvation"));
    }
}
