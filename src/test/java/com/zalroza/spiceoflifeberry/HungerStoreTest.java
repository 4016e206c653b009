package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The fractional food store, eating and saturation (jobs 11, 12, 15), and passive drain (job 13). Job 13 is the only
 * test here that drains over time, so its dimension rule is the one the rule manager loads (it loads once per JVM).
 */
class HungerStoreTest {
    /** A world whose server.toml gives bread the nutrition, reopened so the client gets the food rules at login. */
    private static Play breadWorth(String nutrition) throws Exception {
        Play play = Play.start();
        play.run("config server food_detection.foodNutritionOverrides [minecraft:bread=" + nutrition + "]", "quit");
        play.game.open(play.dir);
        play.run("give minecraft:bread 2", "hold minecraft:bread");
        return play;
    }

    /** Job 11: the exact value is kept (7.4 shows 7); an outside setFoodLevel(10) adds its gain to it. */
    @Test
    void exactFoodSurvivesAnOutsideSet() throws Exception {
        Play play = breadWorth("2.4");
        assertTrue(play.run("set food 5", "eat").contains("food 7 (exact 7.4000)"));
        assertTrue(play.run("set food 10").contains("food 10 (exact 10.4000)"));
    }

    /** Job 11: with fractional hunger off, drain gathers in the accumulator and leaves whole points only. */
    @Test
    void withoutFractionsDrainGoesThroughTheAccumulator() {
        Play play = Play.start();
        play.run("config server fractional_hunger.enableFractionalHunger false", "effect give minecraft:hunger 60", "wait 400");
        assertTrue(play.run("status").contains("food 19 (exact 20.0000)"));
        assertEquals(0.5, play.player().getPersistentData().getCompound("SpiceOfLifeBerry").getDouble("PassiveExhaustionAccumulator"), 1e-9);
    }

    /** Job 12: eating restores the mod's nutrition (bread overridden to 3.5); an unreadable override is ignored. */
    @Test
    void eatingRestoresTheModsNutrition() throws Exception {
        assertTrue(breadWorth("3.5").run("set food 10", "eat").contains("food 13 (exact 13.5000)"));
        assertTrue(breadWorth("abc").run("set food 10", "eat").contains("food 15 (exact 15.0000)"));
    }

    /** Job 13: none by default; time_based from day 5 drains 17 a day; an unparsable rule multiplier counts as none. */
    @Test
    void timeBasedDrainTakesSeventeenADay() {
        Play play = Play.start();
        play.run("config server dimension_rules.rules [minecraft:overworld|passive=abc]", "time set 120000", "wait 100");
        assertTrue(play.run("status").contains("food 20 (exact 20.0000)"));
        play.run("config server hunger.hungerDrainMode time_based", "wait 12000");
        assertTrue(play.run("status").contains("food 12 (exact 11.5000)"));
    }

    /** Job 15: steak leaves saturation at 0; with the removal off, vanilla's 12.8 stays. */
    @Test
    void eatingGivesNoSaturation() {
        Play play = Play.start();
        play.run("set food 10", "give minecraft:cooked_beef 2", "hold minecraft:cooked_beef", "eat");
        assertTrue(play.run("status").contains("food 18 (exact 18.0000); saturation 0.0;"));
        play.run("config server hunger.removeVanillaSaturationOutsideExhaustionMode false", "set food 10", "eat");
        assertTrue(play.run("status").contains("saturation 12.8;"));
    }
}
