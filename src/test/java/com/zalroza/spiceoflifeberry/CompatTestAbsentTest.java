package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertFalse;


import org.junit.jupiter.api.Test;

/** The compat code with none of the optional mods present. */
class CompatTestAbsentTest {
    /** Start-up, regeneration, the unlock scan and drain reach every compat path; none logs or changes anything. */
    @Test
    void everyCompatPathStaysQuiet() {
        String[] status = new String[1];
        String text = Play.logOf(() -> {
            Play play = Play.start();
            play.run("set health 10", "wait 200", "damage 1");
            status[0] = play.run("status");
        });
        for (String name : new String[] {"FTB Quests", "AppleSkin", "Thirst", "Quark", "ScreenEvents", "farmersdelight"}) {
            assertFalse(text.contains(name), text);
        }
        assertFalse(status[0].contains("health 10.0/20.0"), status[0]);
    }
}
