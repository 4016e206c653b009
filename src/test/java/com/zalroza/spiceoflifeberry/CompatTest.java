package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The compat jobs with AppleSkin, FTB Quests, Thirst, Farmer's Delight, Quark and Fabric API present. */
class CompatTest {
    private static final String[] MODS = {"appleskin", "ftbquests", "thirst", "farmersdelight", "quark", "fabric"};

    /** Job 38: a completed quest unlocks the foods its rule names for the online member. */
    @Test
    void completedQuestUnlocksItsFoods() {
        Play play = Play.start(MODS);
        play.run("config server cravings.ftbQuestCravingUnlockRules [3F2A1B4C5D6E7F80=minecraft:pumpkin_pie]");
        assertTrue(play.run("quest 3F2A1B4C5D6E7F80").contains("completed quest"));
        assertTrue(play.run("/solberry list @s").contains("minecraft:pumpkin_pie"));
    }

    /** Job 38 (with 50): the server's quest catalog reaches the unlock editor's quest picker. */
    @Test
    void questPickerListsTheServerQuests() {
        Play play = Play.start(MODS);
        play.run("settings", "click Craving unlocks", "click Quests", "click Pick quests");
        String shown = play.run("render");
        assertTrue(shown.contains("Bake Bread") && shown.contains("Light a portal and step through")
                && shown.contains("6A7B8C9D0E1F2A3B"), shown);
    }

    /** Job 38: the rescan finds a quest completed before its rule existed, skipping a rule with a bad code. */
    @Test
    void rescanFindsCompletedQuestsPastABadCode() {
        Play play = Play.start(MODS);
        play.run("quest 6A7B8C9D0E1F2A3B",
                "config server cravings.ftbQuestCravingUnlockRules [not-a-code=minecraft:cookie, 6A7B8C9D0E1F2A3B=minecraft:bread]");
        assertFalse(play.run("/solberry list @s").contains("minecraft:bread"));
        play.run("wait 220");
        String list = play.run("/solberry list @s");
        assertTrue(list.contains("minecraft:bread"), list);
        assertFalse(list.contains("minecraft:cookie"), list);
    }

    /** Job 41: Nourishment stops damage hunger; an unreadable multiplier is ignored; the removal rule drops the effect. */
    @Test
    void nourishmentStopsDrainUnlessItsEntryIsBroken() {
        Play play = Play.start(MODS);
        play.run("effect give farmersdelight:nourishment 60");
        assertTrue(play.run("damage 6").contains("exhaustion 0.0"));
        play.run("config server compat.farmersdelight.hungerDrainEffectMultipliers [farmersdelight:nourishment=abc]");
        assertTrue(play.run("damage 6").contains("exhaustion 0.6"));
        play.run("config server compat.farmersdelight.enableGenericHungerEffectCompatibility false",
                "config server compat.farmersdelight.removeNourishmentEffect true", "wait 1");
        assertTrue(play.run("status").contains("effects -"));
    }

    /** Job 42: with Thirst's halting option on, a thirst of 18 or less stops regeneration; above it, regeneration runs. */
    @Test
    void dehydrationHaltsRegeneration() {
        Play play = Play.start(MODS);
        play.run("set health 10", "thirst 18", "wait 200");
        assertTrue(play.run("status").contains("health 10.0/20.0"));
        play.run("thirst 19", "wait 200");
        assertFalse(play.run("status").contains("health 10.0/20.0"));
    }

    /** Job 43: AppleSkin shows the rounded-up SolBerry nutrition and no saturation. */
    @Test
    void appleSkinShowsSolBerryValues() throws Exception {
        Play play = Play.start(MODS);
        play.run("config server food_detection.foodNutritionOverrides [minecraft:bread=3.5]", "quit");
        play.game.open(play.dir);
        String shown = play.run("appleskin minecraft:bread");
        assertTrue(shown.contains("nutrition 4, saturation 0.0"), shown);
        assertTrue(shown.contains("saturation overlay cancelled"), shown);
    }

    /** Job 44: Quark's key handlers and Fabric's ScreenEvents.remove get null keybinds / a null screen without a crash. */
    @Test
    void quarkAndFabricGuardsStepIn() {
        Play play = Play.start(MODS);
        String quark = play.run("quark");
        assertFalse(quark.contains("crashed"), quark);
        assertTrue(quark.contains("quark_auto_walk_guard") && quark.contains("quark_hotbar_changer_guard")
                && quark.contains("quark_lock_rotation_guard") && quark.contains("2 emote keybinds"), quark);
        String fabric = play.run("fabric-screen-remove");
        assertTrue(fabric.contains("remove(null): ok, Fabric looked up []"), fabric);
        assertTrue(fabric.contains("remove(Game Menu): ok, Fabric looked up [Game Menu]"), fabric);
    }
}
