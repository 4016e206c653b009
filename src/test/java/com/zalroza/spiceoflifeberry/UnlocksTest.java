package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

/** Craving unlocks (jobs 35 to 37): ingredients held or dropped, item rules, advancement rules. */
class UnlocksTest {
    /** Job 35: held wheat unlocks bread and a cow's beef unlocks cooked beef; with mob drops off, a chicken unlocks nothing;
     * with direct discovery off, held sweet berries stay locked. */
    @Test
    void ingredientsHeldOrDroppedUnlockTheirRecipes() {
        Play play = Play.start();
        play.run("config server cravings.ingredientCravingUnlocksEnabled true", "give minecraft:sweet_berries", "give minecraft:wheat",
                "kill minecraft:cow minecraft:beef", "config server cravings.mobDropIngredientUnlocksEnabled false",
                "kill minecraft:chicken minecraft:chicken", "wait 20");
        String list = play.run("/solberry list @s");
        assertTrue(list.contains("minecraft:bread") && list.contains("minecraft:cooked_beef"), list);
        assertFalse(list.contains("minecraft:cooked_chicken") || list.contains("minecraft:sweet_berries"), list);
    }

    /** Job 36: holding the trigger unlocks every food of its rule; a rule without '=' is reported. */
    @Test
    void itemRuleUnlocksItsFoods() {
        Play play = Play.start();
        String log = play.logged("config server cravings.itemCravingUnlockRules [minecraft:wheat=minecraft:bread|minecraft:pumpkin_pie, minecraft:wheat]",
                "give minecraft:wheat", "wait 20");
        assertTrue(log.contains("Invalid item craving unlock rule 'minecraft:wheat'"), log);
        String list = play.run("/solberry list @s");
        assertTrue(list.contains("minecraft:bread") && list.contains("minecraft:pumpkin_pie"), list);
    }

    /** Job 37: a done advancement unlocks its food; a rule naming an unknown advancement is skipped. */
    @Test
    void advancementRuleUnlocksOnceDone() {
        Play play = Play.start();
        play.run("config server cravings.advancementCravingUnlockRules [minecraft:story/mine_stone=minecraft:bread, minecraft:story/nosuch=minecraft:apple]",
                "wait 20");
        assertFalse(play.run("/solberry list @s").contains("minecraft:bread"));
        play.run("advancement minecraft:story/mine_stone", "wait 20");
        String list = play.run("/solberry list @s");
        assertTrue(list.contains("has 1 unlocked foods: minecraft:bread"), list);
    }

}
