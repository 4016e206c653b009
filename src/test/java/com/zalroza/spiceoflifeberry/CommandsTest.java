package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 45-48: the /spiceoflifeberry and /solberry command tree, run from the console as the operator. */
class CommandsTest {
    /** Job 45: unlock announces once, status reads the world flag, reset tells the actor. */
    @Test
    void progressionUnlockStatusReset() {
        Play play = Play.start();
        assertTrue(play.run("/spiceoflifeberry progression status").contains("Progression is locked.\n-> 0"));
        String unlock = play.run("/spiceoflifeberry progression unlock");
        assertTrue(unlock.contains("-> 1\n[chat] Progression has been unlocked."), unlock);
        assertTrue(play.run("nbt").contains("PostDragonUnlocked:1b"));
        assertFalse(play.run("/spiceoflifeberry progression unlock").contains("[chat]"));
        assertTrue(play.run("/spiceoflifeberry progression status").contains("Progression is unlocked.\n-> 1"));
        String reset = play.run("/spiceoflifeberry progression reset");
        assertTrue(reset.contains("Progression has been reset.\n-> 1\n[chat] Progression has been reset."), reset);
        assertTrue(play.run("/spiceoflifeberry progression status").contains("-> 0"));
    }

    /** Job 46: a personal preset (any case) applies at the next roll; clear falls back to the global one; an unknown name fails. */
    @Test
    void playerPresetSetStatusClear() {
        Play play = Play.start();
        assertTrue(play.run("/spiceoflifeberry playerpreset set Steve HARD").contains("Set the craving preset for Steve to HARD.\n-> 1"));
        assertTrue(play.run("/spiceoflifeberry playerpreset status Steve").contains("Craving preset for Steve: hard\n-> 1"));
        play.run("time add 24000", "wait 1");
        assertEquals(3, cravings(play));
        assertTrue(play.run("/spiceoflifeberry playerpreset clear Steve").contains("Cleared the craving preset for Steve.\n-> 1"));
        assertTrue(play.run("/spiceoflifeberry playerpreset status Steve").contains("Craving preset for Steve: global:balanced"));
        assertTrue(play.run("/spiceoflifeberry playerpreset set Steve easy")
                .contains("[failure] Unknown preset. Use: simple, medium, balanced, hard, hardcore\n-> 0"));
    }

    /** Job 47: unlock and lock change once (result 1, then 0), in the long form and the /solberry alias; unknown foods fail;
     * a locked food stays locked when its ingredients are held. */
    @Test
    void unlockAndLockAFood() {
        Play play = Play.start();
        assertTrue(play.run("/spiceoflifeberry cravingunlocks unlock Steve minecraft:pumpkin_pie").contains("Unlocked minecraft:pumpkin_pie for Steve.\n-> 1"));
        assertTrue(play.run("/spiceoflifeberry cravingunlocks unlock Steve minecraft:pumpkin_pie").contains("is already unlocked for Steve.\n-> 0"));
        assertTrue(play.run("/spiceoflifeberry cravingunlocks unlock Steve minecraft:stone").contains("[failure] Unknown food: minecraft:stone\n-> 0"));
        assertTrue(play.run("/spiceoflifeberry cravingunlocks lock Steve minecraft:pumpkin_pie").contains("Locked minecraft:pumpkin_pie for Steve.\n-> 1"));
        assertTrue(play.run("nbt").contains("CravingCommandLockedFoods:[\"minecraft:pumpkin_pie\"]"));
        assertTrue(play.run("/solberry lock Steve minecraft:pumpkin_pie").contains("was not unlocked for Steve.\n-> 0"));
        assertTrue(play.run("/solberry unlock Steve minecraft:cookie").contains("Unlocked minecraft:cookie for Steve.\n-> 1"));
        assertTrue(play.run("/solberry unlock Steve minecraft:dirt").contains("[failure] Unknown food: minecraft:dirt\n-> 0"));
        play.run("/solberry lock Steve minecraft:bread", "config server cravings.ingredientCravingUnlocksEnabled true", "give minecraft:wheat", "wait 20");
        assertFalse(play.run("/solberry list Steve").contains("minecraft:bread"));
    }

    /** Job 48: list shows "-" when empty; rescan unlocks held foods (direct discovery on); status counts; clear empties all. */
    @Test
    void listRescanStatusClear() {
        Play play = Play.start();
        assertTrue(play.run("/solberry list Steve").contains("Steve has 0 unlocked foods: -\n-> 0"));
        play.run("config server cravings.directFoodDiscoveryUnlocksEnabled true", "give minecraft:bread", "give minecraft:apple");
        assertTrue(play.run("/spiceoflifeberry cravingunlocks rescan Steve").contains("Rescanned Steve: 2 foods unlocked.\n-> 2"));
        assertTrue(play.run("/spiceoflifeberry cravingunlocks list Steve").contains("Steve has 2 unlocked foods: minecraft:apple, minecraft:bread\n-> 2"));
        assertTrue(play.run("/spiceoflifeberry cravingunlocks status Steve").contains("Steve has 2 unlocked foods.\n-> 2"));
        assertTrue(play.run("/spiceoflifeberry cravingunlocks clear Steve").contains("Cleared all craving unlocks for Steve.\n-> 1"));
        assertFalse(play.run("nbt").contains("CravingDiscoveredItems"));
        assertTrue(play.run("/solberry list Steve").contains("-> 0"));
    }

    /** Both roots need permission level 2: below it the commands are not there for the source. */
    @Test
    void permissionBelowTwoIsRefused() {
        Play play = Play.start();
        play.run("op 1");
        assertTrue(play.run("/spiceoflifeberry progression status").contains("[failure] Unknown or incomplete command at 'spiceoflifeberry'"));
        assertTrue(play.run("/solberry list Steve").contains("[failure] Unknown or incomplete command at 'solberry'"));
        play.run("op 2");
        assertTrue(play.run("/solberry list Steve").contains("-> 0"));
    }

    private static int cravings(Play play) {
        String nbt = play.run("nbt");
        String list = nbt.substring(nbt.indexOf("Cravings:[") + 10, nbt.indexOf(']', nbt.indexOf("Cravings:[")));
        return list.isEmpty() ? 0 : list.split(",").length;
    }
}
