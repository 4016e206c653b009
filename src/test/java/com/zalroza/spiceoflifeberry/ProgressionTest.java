package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 39: the progression ("post-dragon") unlock and the End's drain before and after it. */
class ProgressionTest {
    /**
     * Time-based drain in the End on day 0 is 17/24000 a tick x0.5 (beginner) x1.5, then x0.45 once the player's dragon
     * kill unlocks progression, announced once; a boss id that does not parse never matches.
     */
    @Test
    void dragonKillUnlocksProgressionAndEasesTheEnd() {
        Play play = Play.start();
        play.run("config server hunger.hungerDrainMode time_based", "config server progression.progressionEntityIds [Bad Id!]",
                "dimension minecraft:the_end");
        assertFalse(play.run("kill minecraft:ender_dragon").contains("[chat]"));
        assertTrue(play.run("wait 4000", "status").contains("exact 17.8750"));
        play.run("config server progression.progressionEntityIds [minecraft:ender_dragon]");
        String kills = play.run("kill minecraft:ender_dragon", "kill minecraft:ender_dragon");
        assertEquals(1, kills.split("\\[chat\\] Progression has been unlocked\\.", -1).length - 1, kills);
        assertTrue(play.run("wait 4000", "status").contains("exact 17.2375"));
    }
}
