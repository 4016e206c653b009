package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Sprint speed and movement slowdown with hunger (jobs 21, 22). */
class MovementTest {
    private static final String SPRINT_SCALE = "spice_of_life_berry:low_hunger_sprint_scale";

    /** Job 21: sprinting at food 10 scales speed by -0.115385 at once, at food 20 not at all; food 3 may sprint; swimming clears it. */
    @Test
    void sprintSpeedFollowsFood() {
        Play play = Play.start();
        play.run("set food 10", "sprint");
        assertTrue(play.run("status").contains("modifier minecraft:generic.movement_speed " + SPRINT_SCALE + " -0.115385 add_multiplied_total"));
        play.run("set food 20", "wait 1");
        assertFalse(play.run("status").contains(SPRINT_SCALE));
        assertTrue(play.run("sprint off", "set food 3", "sprint").contains("sprinting"));
        assertTrue(play.run("status").contains(SPRINT_SCALE));
        play.run("swim", "wait 1");
        assertFalse(play.run("status").contains(SPRINT_SCALE));
    }

    /** Job 22: at food 0 each sprint-jump keeps 1/1.3, swimming 0.55/0.64 (server and client), a rowed boat is capped at 0.28; a passenger is not slowed. */
    @Test
    void lowFoodSlowsJumpsSwimmingAndBoats() {
        Play play = Play.start();
        play.run("set food 0", "sprint");
        assertTrue(play.run("jump").contains("0.2000 -> 0.1538"));
        assertTrue(play.run("jump").contains("0.3538 -> 0.2722"));
        play.run("sprint off", "swim");
        assertTrue(play.run("motion 0.2 0 0").contains("motion (0.1719, 0.0000, 0.0000); client (0.1719, 0.0000, 0.0000)"));
        play.run("swim off", "boat");
        assertTrue(play.run("motion 0.5 0 0").contains("motion (0.2800, 0.0000, 0.0000)"));
        play.run("boat off", "boat behind");
        assertTrue(play.run("motion 0.5 0 0").contains("motion (0.5000, 0.0000, 0.0000)"));
    }
}
