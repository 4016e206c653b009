/*
 * Uses the settings hub, its values screens and the debug log screen the way a player would,
 * through console clicks, typing and renders. It then checks the rendered listings, the names of
 * the screens that opened, the saved server.toml and the debug log file. The `rows` helper counts
 * the listing rows that the hub prints, and several tests compare those counts.
 */
package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The settings hub (mod list "Config"), its values screens and the debug log screen, used as a player uses them. */
class SettingsScreensTest {
    /**
     * Each of the fourteen labels is clicked by name and must open a values screen with that
     * title.
     */
    private static final List<String> SECTIONS = List.of("Visuals and size", "Category mini cloud", "Cloud and item animations",
            "Craving feedback", "Checkmark feedback", "Tooltip and AppleSkin", "Hunger", "Extra hunger sources",
            "Healing and regeneration", "Sleep and death", "Cravings and streak", "Food stacks and eating",
            "Effects and starvation", "Detection and compatibility");

    /**
     * Only listing lines that start with two spaces and "[" are counted as rows.
     */
    private static long rows(String listing) {
        return listing.lines().filter(line -> line.startsWith("  [")).count();
    }

    /** Job 56: every section of the three columns opens a values screen with option rows, and every screen the hub leads to builds. */
    @Test
    void everyScreenOfTheHubBuilds() {
        Play play = Play.start();
        // The full hub shows 26 rows in an 854 by 480 window.
        assertEquals(26, rows(play.run("window 854 480", "settings")));
        for (String section : SECTIONS) {
            // Closing after each section returns to the hub, so the next click finds the next
            // label.
            String shown = play.run("click " + section, "close");
            assertTrue(shown.contains("SpiceOfLifeBerryConfigValuesScreen: " + section) && shown.contains("Button 'Reset'"), shown);
        }
        // The whole walk runs as one call so that its output can be checked at once. Closes step
        // back one screen at a time, "Discard" answers the unsaved-changes prompt after the
        // nutrition edit, and "Cancel" backs out of the delete confirmation.
        String all = play.run("click Streak", "click Attributes", "click Effects", "close",
                "click Craving unlocks", "click Disabled foods", "close", "click Advancements", "click Pick advancements",
                "click-at 442 266", "close", "close", "close",
                "click Foods and categories", "click Search", "type minecraft:bread", "click Edit", "click Nutrition", "type 3",
                "close", "click Discard", "click Search", "type minecraft:bread", "click Edit", "click Delete", "click Cancel", "close",
                "click Add food", "close", "click Categories", "click New category", "click Pick icon", "close",
                "click Choose food", "close", "close", "click Diagnostics", "close",
                "click Dimension rules", "close", "click Cloud layout", "click Inventory", "click HUD", "close",
                "click Presets", "click 0", "close", "click 1", "close", "close",
                "click Reset all settings", "close", "click Log", "close");
        // Any "error: " printed anywhere in the walk fails the test.
        assertFalse(all.contains("error: "), all);
        for (String screen : List.of("StreakEditorScreen", "CravingUnlockEditorScreen", "CategoryFoodPickerScreen", "UnlockRulePickerScreen",
                "UnifiedFoodSettingsScreen", "FoodEditScreen", "UnsavedChangesScreen", "ConfirmActionScreen", "AddManualFoodScreen",
                "CategoryEditScreen", "ItemIconPickerScreen", "DimensionRulesEditorScreen", "CloudLayoutEditorScreen",
                "InventoryCloudLayoutEditorScreen", "PresetsScreen", "PresetExportMetadataScreen", "FullSettingsResetScreen", "CompatDebugLogScreen")) {
            // Each screen that opens prints "screen Name:", so a missing name means that screen
            // never built.
            assertTrue(all.contains("screen " + screen + ":"), screen);
        }
    }

    /** Job 56: the search keeps only the sections that match; a query nothing matches empties the columns. */
    @Test
    void hubSearchFiltersSections() {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Search settings");
        // Typing "sleep" should keep only the matching section.
        String sleep = play.run("type sleep");
        assertTrue(sleep.contains("'Sleep and death'") && !sleep.contains("'Hunger'"), sleep);
        // Seven rows stay whatever the query is (see the "xyz" case), so 8 means exactly one
        // matching section.
        assertEquals(8, rows(sleep));
        // The typed text is appended, making "sleepxyz"; nothing matches, and only the seven fixed
        // rows remain.
        assertEquals(7, rows(play.run("type xyz")));
    }

    /** Job 57: a typed value is validated, applied and saved to server.toml; a bad number and an unknown sound are refused. */
    @Test
    void valuesScreenValidatesAppliesAndSaves() throws Exception {
        Play play = Play.start();
        // Searching "7-10" brings up the stack size field, and "abc" replaces its last character
        // to make an invalid value.
        play.run("window 854 480", "settings", "click Food stacks and eating", "click Search settings", "type 7-10",
                "click Stack size", "press backspace", "type abc", "press enter");
        String invalid = play.run("render");
        assertTrue(invalid.contains("Invalid value."), invalid);
        // Three backspaces remove "abc" before the valid 6 is typed.
        play.run("press backspace", "press backspace", "press backspace", "type 6", "press enter");
        assertTrue(play.run("render").contains("Applied: Stack size for nutrition 7-10"));
        String unsaved = play.run("close", "render");
        // Closing lists each unsaved change with its old and new value, here 4 → 6.
        assertTrue(unsaved.contains("Food stack limits / Stack size for nutrition 7-10: 4 → 6"), unsaved);
        play.run("click Save");
        assertTrue(Files.readString(play.dir.resolve("saves/world/serverconfig/spice_of_life_berry/server.toml"))
                .contains("nutrition7To10MaxStackSize = 6"));
        // The "x" is appended to the current sound id, turning it into one that does not exist.
        play.run("click Checkmark feedback", "click Search settings", "type category craving", "click Category craving sound", "type x", "press enter");
        assertTrue(play.run("render").contains("Unknown sound: minecraft:block.amethyst_block.resonatex"));
    }

    /** Job 69: copying before any log says so; with logging on, eating writes its events to the log file. */
    @Test
    void debugLogRecordsEating() throws Exception {
        Play play = Play.start();
        // Before logging has ever been enabled, copying the log puts a notice on the clipboard
        // instead of a log.
        assertTrue(play.run("settings", "click Log", "click Copy log", "clipboard").contains("clipboard: SolBerry debug log does not exist yet."));
        // Food is set to 10 so the player is hungry enough to eat the bread.
        play.run("click Enable logging", "close", "close", "give minecraft:bread", "hold minecraft:bread", "set food 10", "eat");
        String log = Files.readString(play.dir.resolve("logs/spice_of_life_berry_debug_latest.txt"));
        // One eat writes all four events, and each is looked up as "event=NAME".
        for (String event : List.of("FOOD_START item=minecraft:bread", "FOODDATA_EAT", "FOOD_FINISH item=minecraft:bread", "FINAL_EAT_ADJUST")) {
            assertTrue(log.contains("event=" + event), log);
        }
    }
}
