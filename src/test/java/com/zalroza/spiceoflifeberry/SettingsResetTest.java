/*
 * Walks the full settings reset screen through every stage and then checks that client.toml,
 * server.toml and a custom category file are back to their defaults. The helper `at` finds a
 * button by the label the last frame drew and turns it into a click point. Because the labels are
 * read again after each step, the test follows the screen as it changes.
 */
package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The full settings reset screen, which draws its own buttons: they are found in what it renders. */
class SettingsResetTest {
    /** "x y" inside the button whose label the screen's last frame drew. */
    private static String at(Play play, String label) {
        // Rendered frames list drawn text as "text x,y label". The label is quoted so any regex
        // characters in it match literally, and the first match wins.
        Matcher m = Pattern.compile("text (\\d+),(\\d+) " + Pattern.quote(label) + "\n").matcher(play.run("render"));
        assertTrue(m.find(), label);
        // Adding 2 moves the click just inside the button; for example, "text 400,200 Yes" becomes
        // "402 202".
        return (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2);
    }

    /** Job 68: through every stage (a wrong code first, two five-second holds) client, server and category files go back to defaults. */
    @Test
    void fullResetRestoresDefaults() throws Exception {
        Play play = Play.start();
        Path snacks = play.dir.resolve("config/spice_of_life_berry/categories/snacks.json");
        // The category file is written before the reset and must be deleted by it.
        Files.writeString(snacks, "{\"id\": \"snacks\", \"items\": [\"minecraft:cookie\"]}");
        // Both values are set away from their defaults (6 and 2) so that the restore can be seen.
        play.run("config client visuals.hudOffsetX 30", "config server cravings.cravingFoodCount 5",
                "window 854 480", "settings", "click Reset all settings");
        play.run("click-at " + at(play, "Yes"));
        play.run("click-at " + at(play, "Yes, really"));
        // The code typed here is wrong on purpose, so the screen's refusal can be checked.
        play.run("click-at " + at(play, "Yes"), "click 0", "type 1111");
        play.run("click-at " + at(play, "Submit"));
        assertTrue(play.run("render").contains("Wrong code."));
        // Four backspaces clear "1111" before the accepted code is typed.
        play.run("press backspace", "press backspace", "press backspace", "press backspace", "type 12341234");
        play.run("click-at " + at(play, "Submit"));
        for (int corner = 0; corner < 3; corner++) {
            // The frame is rendered again on each pass, so each click finds the next lowercase
            // "yes" wherever it is drawn.
            play.run("click-at " + at(play, "yes"));
        }
        play.run("click-at " + at(play, "Yes"));
        // The same point is used for both holds, on the assumption that the button stays in place.
        String hold = at(play, "Hold to reset");
        // A pause of 5100 ms is just over five seconds; the render between press and release lets
        // the screen see the elapsed hold.
        play.run("mouse-down " + hold, "pause 5100", "render", "mouse-up " + hold);
        play.run(Stream.generate(() -> "scroll -1").limit(200).toArray(String[]::new));
        play.run("click-at " + at(play, "I have read this"));
        play.run("mouse-down " + hold, "pause 5100", "render", "mouse-up " + hold, "pause 900", "render", "pause 2600");
        // Continue returns to the main config screen.
        assertTrue(play.run("click-at " + at(play, "Continue")).contains("screen SpiceOfLifeBerryConfigScreen"));
        assertTrue(Files.readString(play.dir.resolve("config/spice_of_life_berry/client.toml")).contains("hudOffsetX = 6"));
        assertTrue(Files.readString(play.dir.resolve("saves/world/serverconfig/spice_of_life_berry/server.toml")).contains("cravingFoodCount = 2"));
        assertFalse(Files.exists(snacks));
    }
}
