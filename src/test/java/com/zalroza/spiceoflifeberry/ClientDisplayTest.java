package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 51-55: the HUD and inventory clouds, the food tooltip line, the open-editor key and the mod-list Config button. */
class ClientDisplayTest {
    private static final String CLOUD = "spice_of_life_berry:textures/gui/craving_cloud.png";

    /** Job 51: two cravings draw two icons in the HUD cloud; an eaten one shrinks away. */
    @Test
    void hudCloudShowsCravingsAndDropsEatenOne() throws InterruptedException {
        Play play = appleAndBread();
        String hud = play.run("render");
        assertTrue(hud.contains(CLOUD) && hud.contains("minecraft:apple x1") && hud.contains("minecraft:bread x1"), hud);
        play.run("give minecraft:bread", "hold minecraft:bread");
        assertTrue(play.run("eat", "render").contains("minecraft:bread x1"));
        Thread.sleep(600);
        hud = play.run("render");
        assertTrue(hud.contains("minecraft:apple x1") && !hud.contains("minecraft:bread x1"), hud);
    }

    /** Job 51: an offset of 5000 is clamped on screen (427 wide); F1 and creative mode hide the cloud. */
    @Test
    void hudCloudClampedAndHidden() {
        Play play = Play.start();
        play.run("config client visuals.hudOffsetX 5000");
        String hud = play.run("render");
        int x = Integer.parseInt(hud.substring(hud.indexOf("blit ") + 5, hud.indexOf(',', hud.indexOf("blit "))));
        assertTrue(x > 300 && x < 427, hud);
        play.run("press f1");
        assertFalse(play.run("render").contains(CLOUD));
        play.run("press f1", "gamemode creative", "wait 1");
        assertFalse(play.run("render").contains(CLOUD));
    }

    /** Job 52: the inventory shows the cloud with a check on the eaten craving; a chest matches no class hint until one names it. */
    @Test
    void inventoryCloudTicksEatenCraving() {
        Play play = appleAndBread();
        play.run("config client visuals.checkmark_animation.enabled false", "give minecraft:bread", "hold minecraft:bread", "eat");
        String screen = play.run("inventory", "render");
        assertTrue(screen.contains(CLOUD) && screen.contains("minecraft:apple x1") && screen.contains("minecraft:bread x1"), screen);
        assertEquals(1, screen.split("completion_check.png", -1).length - 1, screen);
        play.run("close");
        assertFalse(play.run("chest", "render").contains(CLOUD));
        play.run("config client visuals.moddedInventoryScreenClassHints [containerscreen]", "close");
        assertTrue(play.run("chest", "render").contains(CLOUD));
    }

    /** Job 53: with Shift the tooltip shows the SolBerry nutrition (bread 5.0, potato's plantable value 0.3); without, nothing. */
    @Test
    void foodTooltipLineNeedsShift() {
        Play play = Play.start();
        assertTrue(play.run("tooltip minecraft:bread shift").contains("tooltip: Restores 5.0 hunger"));
        assertTrue(play.run("tooltip minecraft:potato shift").contains("tooltip: Restores 0.3 hunger"));
        assertEquals("tooltip: Bread\n", play.run("tooltip minecraft:bread"));
        play.run("config client solberry_tooltip.requireShiftForFoodTooltip false");
        assertTrue(play.run("tooltip minecraft:bread").contains("Restores 5.0 hunger"));
    }

    /** Job 54: the open-editor key opens the hub in a world; outside a world it is ignored. */
    @Test
    void openEditorKeyOnlyInAWorld() {
        Play play = Play.start();
        assertTrue(play.run("key key.spice_of_life_berry.open_editor").contains("screen SpiceOfLifeBerryConfigScreen: Spice of Life: Berry settings"));
        assertTrue(play.run("click Done").contains("no screen open"));
        play.run("leave");
        assertTrue(play.run("key key.spice_of_life_berry.open_editor").contains("no screen open"));
    }

    /** Job 55: the Config button opens the hub through the registered factory; Done returns to the screen it came from. */
    @Test
    void configButtonOpensHubAndReturns() {
        Play play = Play.start();
        play.run("inventory");
        assertTrue(play.run("settings").contains("screen SpiceOfLifeBerryConfigScreen"));
        assertTrue(play.run("click Done").contains("screen InventoryScreen"));
    }

    /** A new day whose two cravings are forced to apple and bread. */
    private static Play appleAndBread() {
        Play play = Play.start();
        play.run("config server cravings.foodPoolMode configured_list", "config server cravings.configuredFoodPool [minecraft:apple, minecraft:bread]",
                "time add 24000", "wait 1");
        return play;
    }
}
