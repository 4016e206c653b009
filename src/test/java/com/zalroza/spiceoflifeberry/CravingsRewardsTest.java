package com.zalroza.spiceoflifeberry;

import static com.zalroza.spiceoflifeberry.CravingsTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 6 to 10: what done cravings give back: less drain, streaks and their rewards, faster regeneration, healing pulses. */
class CravingsRewardsTest {
    /** Day 1 of a world whose daily cravings are the given foods, one of each in the inventory. */
    private static Play cravingDay(String... foods) {
        Play play = Play.start();
        play.run("config server cravings.cravingFoodCount " + foods.length, "config server cravings.foodPoolMode configured_list",
                "config server cravings.configuredFoodPool [" + String.join(", ", foods) + "]", "time add 24000", "wait 1");
        for (String food : foods) {
            play.run("give " + food);
        }
        return play;
    }

    private static float exhaustionAfterJump(Play play) {
        float before = play.player().getFoodData().getExhaustionLevel();
        play.run("jump");
        return play.player().getFoodData().getExhaustionLevel() - before;
    }

    /** Job 6: with two cravings, one done halves a jump's exhaustion and both done drop it. */
    @Test
    void doneCravingsCutActionExhaustion() {
        Play play = cravingDay("minecraft:bread", "minecraft:apple");
        assertEquals(0.05F, exhaustionAfterJump(play), 1e-6F);
        play.run("hold minecraft:bread", "eat");
        assertEquals(0.025F, exhaustionAfterJump(play), 1e-6F);
        play.run("hold minecraft:apple", "eat");
        assertEquals(0.0F, exhaustionAfterJump(play), 1e-6F);
    }

    /** Job 7: three days with a craving eaten start three rest days without cravings, shown as the rest row. */
    @Test
    void threeCravingDaysEarnRestDays() {
        Play play = cravingDay("minecraft:bread");
        play.run("give minecraft:bread 2");
        for (int day = 0; day < 3; day++) {
            play.run("hold minecraft:bread", "eat", "time add 24000", "wait 1");
        }
        assertEquals("3", field(play, "StreakRestDays"));
        assertEquals("", field(play, "Cravings"));
        String cloud = play.run("inventory", "render");
        assertEquals(3, CravingsTest.count(cloud, " ■"), cloud);
        assertFalse(cloud.contains("item "), cloud);
    }

    /** Job 7 mistake: a day skipped after a craving day resets the streak. */
    @Test
    void skippedDayResetsTheStreak() {
        Play play = cravingDay("minecraft:bread");
        play.run("give minecraft:bread", "hold minecraft:bread", "eat", "time add 24000", "wait 1");
        assertEquals("1", field(play, "CravingStreak"));
        play.run("hold minecraft:bread", "eat", "time add 48000", "wait 1");
        assertEquals("0", field(play, "CravingStreak"));
    }

    /** Job 8: a complete streak adds the speed modifier and Haste I; a bad amplifier is skipped and an unknown operation adds a value. */
    @Test
    void customStreakRewardsFollowTheirConfig() {
        Play play = cravingDay("minecraft:bread");
        play.run("config server craving_streak.requiredConsecutiveDays 1", "config server craving_streak.customRewardsEnabled true");
        String status = play.run("hold minecraft:bread", "eat", "wait 20", "status");
        assertTrue(status.contains("modifier minecraft:generic.movement_speed spice_of_life_berry:streak_reward/minecraft/generic.movement_speed 0.050000 add_multiplied_total"), status);
        assertTrue(status.contains("minecraft:haste 1"), status);
        play.run("config server craving_streak.potionEffects [minecraft:haste=abc, minecraft:speed=1]",
                "config server craving_streak.attributeBonuses [minecraft:generic.movement_speed=0.05:bogus]", "wait 80");
        status = play.run("status");
        assertTrue(status.contains("streak_reward/minecraft/generic.movement_speed 0.050000 add_value"), status);
        assertTrue(status.contains("minecraft:speed 2") && !status.contains("haste"), status);
    }

    /** Job 9: bread as one of two cravings gives a 0.6 regen bonus for 40 s: natural regen every 50 ticks instead of 80. */
    @Test
    void cravedBreadSpeedsUpNaturalRegeneration() {
        Play play = cravingDay("minecraft:bread", "minecraft:apple");
        play.run("hold minecraft:bread", "eat");
        assertEquals("0.6d", field(play, "PostEatingRegenBonus"));
        assertEquals("799", field(play, "PostEatingRegenTicks"));
        play.run("set health 10", "wait 49");
        assertEquals(10.0F, play.player().getHealth());
        play.run("wait 1");
        assertEquals(11.0F, play.player().getHealth());
    }

    /** Job 9 mistake: a zero duration for the bread's tier gives no boost, so regen keeps its 80 ticks. */
    @Test
    void zeroDurationGivesNoRegenBoost() {
        Play play = cravingDay("minecraft:bread", "minecraft:apple");
        play.run("config server regeneration.post_eating_regeneration.durationNutrition5To6Seconds 0", "hold minecraft:bread", "eat");
        assertNull(field(play, "PostEatingRegenBonus"));
        play.run("set health 10", "wait 79");
        assertEquals(10.0F, play.player().getHealth());
        play.run("wait 1");
        assertEquals(11.0F, play.player().getHealth());
    }

    /** Job 10: at 10 HP cooked beef heals 9 HP in 1-HP pulses 26 ticks apart; eaten at full health it starts nothing. */
    @Test
    void cookedBeefHealsInPulsesUnlessHealthIsFull() {
        Play play = Play.start();
        play.run("gamerule naturalRegeneration false", "set food 10", "give minecraft:cooked_beef 2", "hold minecraft:cooked_beef", "set health 10", "eat", "wait 25");
        assertEquals(11.0F, play.player().getHealth());
        play.run("wait 25");
        assertEquals(11.0F, play.player().getHealth());
        play.run("wait 1");
        assertEquals(12.0F, play.player().getHealth());
        play.run("wait 400");
        assertEquals(19.0F, play.player().getHealth());
        play.run("set health 20", "set food 10", "hold minecraft:cooked_beef", "eat", "set health 10", "wait 100");
        assertEquals(10.0F, play.player().getHealth());
    }
}
