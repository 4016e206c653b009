package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The compat code with none of the optional mods present. */
class CompatTestAbsentTest {
    /** Start-up, regeneration, the unlock scan and drain reach every compat path; none logs or changes anything. */
    @Test
    void everyCompatPathStaysQuiet() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        String status;
        try {
            Play play = Play.start();
            play.run("set health 10", "wait 200", "damage 1");
            status = play.run("status");
        } finally {
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        for (String name : new String[] {"FTB Quests", "AppleSkin", "Thirst", "Quark", "ScreenEvents", "farmersdelight"}) {
            assertFalse(text.contains(name), text);
        }
        assertFalse(status.contains("health 10.0/20.0"), status);
    }
}
