package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The editors column of the settings hub, used through its screens as a player uses them. */
class EditorsTest {
    private static String serverToml(Play play) throws Exception {
        return Files.readString(play.dir.resolve("saves/world/serverconfig/spice_of_life_berry/server.toml"));
    }

    /** Job 58: a new attribute reward is saved; 40 required days are refused. */
    @Test
    void streakEditorSavesRewardAndRefusesBadDays() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Streak", "click Days", "press backspace", "type 40", "click Save days");
        assertTrue(play.run("render").contains("Enter a valid number."));
        play.run("click Attributes", "click ID", "type minecraft:generic.armor", "click Value", "type 2", "click Operation", "type add_value", "click Save");
        assertTrue(serverToml(play).contains("\"minecraft:generic.armor=2.0:add_value\"]"));
    }

    /** Job 59: an item rule unlocking two foods is saved; an unknown food is refused. */
    @Test
    void cravingUnlockEditorSavesItemRule() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Craving unlocks", "click Items", "click Item", "type minecraft:wheat",
                "click Foods", "type bread, pumpkin_pie", "click Save");
        assertTrue(serverToml(play).contains("itemCravingUnlockRules = [\"minecraft:wheat=minecraft:bread|minecraft:pumpkin_pie\"]"));
        play.run("click Foods", "type , minecraft:nosuch", "click Save");
        assertTrue(play.run("render").contains("Unknown food: minecraft:nosuch"));
    }

    /** Job 59: 18 advancement rules and 17 drawn rows: a right-click in the strip below the last drawn row deletes none. */
    @Test
    void rightClickBelowTheDrawnRulesDeletesNone() {
        Play play = Play.start();
        String rules = IntStream.rangeClosed(1, 18).mapToObj(i -> "minecraft:a/" + i + "=minecraft:bread").collect(Collectors.joining(", "));
        play.run("window 854 480", "config server cravings.advancementCravingUnlockRules [" + rules + "]", "settings",
                "click Craving unlocks", "click Advancements", "mouse-down 30 416 1", "mouse-up 30 416 1");
        assertTrue(play.run("config server cravings.advancementCravingUnlockRules").contains("minecraft:a/18=minecraft:bread]"));
    }

    /** Job 60: the food filter is clickable beside five tabs; per-food nutrition and stack overrides; a stack of 100 is
     * refused after the food was already forced; a renamed food moves its entry. */
    @Test
    void foodEditSavesOverrides() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Foods and categories");
        assertTrue(play.run("click All").contains("Button 'Vanilla'"));
        play.run("click Search", "type minecraft:bread", "click Edit",
                "click Nutrition", "type 3,5", "click Stack size", "type 100", "click Save");
        assertTrue(play.run("render").contains("Invalid stack limit."));
        assertTrue(serverToml(play).contains("forcedFoodItems = [\"minecraft:bread\"]"));
        play.run("click Stack size", "press backspace", "press backspace", "press backspace", "type 16", "click Save");
        String toml = serverToml(play);
        assertTrue(toml.contains("foodNutritionOverrides = [\"minecraft:bread=3.5\"]") && toml.contains("\"minecraft:bread=16\"]"), toml);
        play.run("click Search", "type minecraft:bread", "click Edit", "click Item ID", "press backspace", "press backspace",
                "press backspace", "press backspace", "press backspace", "type sugar", "click Save");
        toml = serverToml(play);
        assertTrue(toml.contains("forcedFoodItems = [\"minecraft:sugar\"]") && toml.contains("foodNutritionOverrides = [\"minecraft:sugar=3.5\"]"), toml);
    }

    /** Job 60: Save in the unsaved-changes prompt saves what was typed, not the values the editor opened with. */
    @Test
    void unsavedPromptSavesTheTypedValue() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Foods and categories", "click Search", "type minecraft:bread", "click Edit",
                "click Nutrition", "type 3", "close", "click Save");
        assertTrue(serverToml(play).contains("foodNutritionOverrides = [\"minecraft:bread=3\"]"));
    }

    /** Job 61: the stacks tab saves an override typed in the search box; 0 and removing a missing entry are refused; diagnostics name a missing item. */
    @Test
    void stackOverrideTabAndDiagnostics() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Foods and categories", "click Stacks", "click 0", "type minecraft:bread=16", "click Set stack");
        assertTrue(serverToml(play).contains("\"minecraft:bread=16\""));
        play.run("click 0", "press backspace", "press backspace", "type 0", "click Set stack");
        assertTrue(play.run("render").contains("The stack limit must be from 1 to 64."));
        play.run("click Remove", "click Remove");
        assertTrue(play.run("render").contains("No override for minecraft:bread."));
        play.run("config server food_stack_limits.foodStackSizeOverrides [minecraft:nosuch=16]", "click Diagnostics");
        assertTrue(play.run("render").contains("Override item does not exist: minecraft:nosuch"));
    }

    /** Job 62: a new category is written to categories/snacks.json; a five-digit colour is refused. */
    @Test
    void categoryEditorCreatesCategory() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Foods and categories", "click Categories", "click New category",
                "click ID", "type snacks", "click Pick icon", "click Search", "type cookie", "click-at 26 74",
                "click Stack size", "type 16", "click Color", "type #12345", "click Save");
        assertTrue(play.run("render").contains("The color must be in the form #RRGGBB."));
        play.run("click Color", "type 6", "click Save");
        String json = Files.readString(play.dir.resolve("config/spice_of_life_berry/categories/snacks.json"));
        assertTrue(json.contains("\"iconItem\": \"minecraft:cookie\"") && json.contains("\"maxStackSize\": 16")
                && json.contains("\"color\": \"#123456\""), json);
    }

    /** Job 62: restoring the default categories brings bread's default stack of 8 back into the game at once. */
    @Test
    void restoredDefaultCategoriesReachTheStackLimits() {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Foods and categories", "click Categories", "click Search", "type grain",
                "click-at 60 104", "click Edit", "click Stack size", "type 3", "click Save", "click Restore defaults", "give minecraft:bread 20", "wait 20");
        assertTrue(play.run("status").contains("0:8 minecraft:bread"));
    }

    /** Job 63: a rule for the End is saved in dimension_rules.rules; a negative multiplier is refused. */
    @Test
    void dimensionEditorSavesRule() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Dimension rules", "click Dimension", "type the_end", "click Passive", "type -1", "click Save");
        assertTrue(play.run("render").contains("Invalid number."));
        assertFalse(serverToml(play).contains("minecraft:the_end|passive=2"));
        play.run("click Passive", "press backspace", "press backspace", "type 2", "click Save");
        assertTrue(serverToml(play).contains("\"minecraft:the_end|passive=2|forceFoodFromCategory=false\""));
    }

    /** Job 64: dragging the HUD cloud 20 px left moves hudOffsetX from 6 to -14 in client.toml; a right-drag 20 px up
     * resizes it to 1.2. */
    @Test
    void layoutEditorDragMovesCloud() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Cloud layout", "drag 540 438 -20 0", "drag 520 438 0 -20 1");
        String toml = Files.readString(play.dir.resolve("config/spice_of_life_berry/client.toml"));
        assertTrue(toml.contains("hudOffsetX = -14") && toml.contains("hudCloudSizeMultiplier = 1.2"), toml);
    }
}
