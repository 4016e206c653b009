package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Job 40: dimension rules. A class of its own: the rules are read once per game session, on first use. */
class ProgressionDimensionsTest {
    /** A day that rolls in the Nether craves only watery foods; a rule with a bad dimension id is reported. */
    @Test
    void netherDayCravesWateryFoods() {
        Play play = Play.start();
        String log = play.logged("config server cravings.cravingMode food_and_category", "config server cravings.cravingFoodCount 8",
                    "config server dimension_rules.rules [bad id|passive=2]", "dimension minecraft:the_nether", "time add 24000", "wait 1");
        assertTrue(log.contains("dimension rule has invalid dimension id: bad id|passive=2"), log);
        String nbt = play.run("nbt");
        assertTrue(nbt.contains("CategoryId:\"watery\""), nbt);
        Matcher cravings = Pattern.compile("Cravings:\\[([^\\]]*)\\]").matcher(nbt);
        assertTrue(cravings.find(), nbt);
        // Eight asked for, so every edible watery food of the stand-in's data is picked.
        assertEquals(Set.of("\"minecraft:mushroom_stew\"", "\"minecraft:rabbit_stew\"", "\"minecraft:beetroot_soup\"", "\"minecraft:honey_bottle\""),
                Set.of(cravings.group(1).split(",")));
    }
}
