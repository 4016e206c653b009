package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The food rules (jobs 23 to 34): detection, manual foods, nutrition, stacks, eat time, eating rules, effects, potions. */
class FoodRulesTest {
    /** Job 23: a forced item becomes a known food; a category item that does not exist is reported. */
    @Test
    void forcedItemIsAKnownFoodAndAMissingCategoryItemIsReported() throws Exception {
        Play play = Play.start();
        assertTrue(play.run("/spiceoflifeberry cravingunlocks unlock Steve minecraft:stick").contains("Unknown food"));
        Path watery = play.dir.resolve("config/spice_of_life_berry/categories/watery.json");
        Files.writeString(watery, Files.readString(watery).replace("\"minecraft:rabbit_stew\"", "\"minecraft:nosuch\", \"minecraft:rabbit_stew\""));
        play.run("config server food_detection.forcedFoodItems [minecraft:stick]");
        String log = play.logged("reload");
        assertTrue(log.contains("category 'watery' item not found: minecraft:nosuch"), log);
        assertTrue(play.run("/spiceoflifeberry cravingunlocks unlock Steve minecraft:stick").contains("Unlocked minecraft:stick"));
    }

    /** Job 24: a forced stick is eaten for 1 food and used up; with the Nausea rework on, Nausea stops it. */
    @Test
    void manualNonFoodIsEatenUnlessNauseated() throws Exception {
        Play play = Play.start();
        play.run("config server food_detection.forcedFoodItems [minecraft:stick]", "quit");
        play.game.open(play.dir);
        play.run("give minecraft:stick 3", "set food 15");
        assertTrue(play.run("eat").contains("food 16 (exact 16.0000)"));
        assertTrue(play.run("status").contains("0:2 minecraft:stick"));
        play.run("config server nausea_effect_rework.enabled true", "effect give minecraft:nausea 30");
        assertTrue(play.run("use").contains("use: FAIL"));
    }

    /** Job 25: listed plantables restore 20/64; an unreadable exact value still matches and uses the formula. */
    @Test
    void plantablesRestoreAFraction() throws Exception {
        Play play = Play.start();
        play.run("config server fractional_hunger.plantableFoodOverrides [minecraft:potato, minecraft:carrot=abc]", "quit");
        play.game.open(play.dir);
        play.run("give minecraft:potato", "give minecraft:carrot", "set food 10");
        assertTrue(play.run("hold minecraft:potato", "eat").contains("exact 10.3125"));
        assertTrue(play.run("hold minecraft:carrot", "eat").contains("exact 10.6250"));
    }

    /** Job 26: an oversize slot is split within a second (cooked beef 4, bread 8); an unreadable override is ignored. */
    @Test
    void oversizeFoodStacksAreSplit() throws Exception {
        Play play = Play.start();
        play.run("config server food_stack_limits.foodStackSizeOverrides [minecraft:bread=abc]", "quit");
        play.game.open(play.dir);
        play.run("give minecraft:cooked_beef 10", "give minecraft:bread 10", "wait 20");
        String status = play.run("status");
        assertTrue(status.contains("inventory 0:4 minecraft:cooked_beef, 1:8 minecraft:bread, 2:4 minecraft:cooked_beef, "
                + "3:2 minecraft:cooked_beef, 4:2 minecraft:bread;"), status);
    }

    /** Category match rules: a path rule takes cookies into a category of stack 3; a disabled rule for bread does nothing. */
    @Test
    void categoryMatchRulesDecideMembership() throws Exception {
        Play play = Play.start();
        java.nio.file.Files.writeString(play.dir.resolve("config/spice_of_life_berry/categories/crumbs.json"),
                "{\"id\":\"crumbs\",\"items\":[],\"tags\":[],\"matchRules\":[\"path_contains=cookie\",\"!item=minecraft:bread\"],\"maxStackSize\":3}");
        play.run("quit");
        play.game.open(play.dir);
        String status = play.run("give minecraft:cookie 7", "give minecraft:bread 9", "wait 20", "status");
        assertTrue(status.contains("0:3 minecraft:cookie, 1:8 minecraft:bread, 2:3 minecraft:cookie, 3:1 minecraft:cookie, 4:1 minecraft:bread;"), status);
    }

    /** Job 27: with the "fastest" rule, mushroom stew takes watery's 1.10: 32 ticks become 35. */
    @Test
    void eatTimeFollowsTheCategoryMultiplier() throws Exception {
        Play play = Play.start();
        play.run("config server food_eat_time.multiCategoryEatTimeRule fastest", "quit");
        play.game.open(play.dir);
        play.run("give minecraft:mushroom_stew", "set food 10");
        assertTrue(play.run("eat").contains("after 35 ticks"));
    }

    /** Job 28: at full hunger a craved food can be eaten; once the craving is done it is refused. */
    @Test
    void cravedFoodIsEatenAtFullHungerUntilDone() {
        Play play = Play.start();
        play.run("config server cravings.foodPoolMode configured_list", "config server cravings.configuredFoodPool [minecraft:bread]",
                "time add 24000", "wait 1", "give minecraft:bread 2");
        assertTrue(play.run("eat").contains("eat: CONSUME"));
        assertTrue(play.run("set food 20", "use").contains("use: FAIL"));
    }

    /** Job 29: eaten at full hunger, bread heals 1.5 hearts over 6 seconds, or at once when healing is instant. */
    @Test
    void fullHungerEatingHeals() {
        Play play = Play.start();
        play.run("config server regeneration.post_eating_regeneration.enabled false", "gamerule naturalRegeneration false",
                "config server full_hunger_healing.allowAllFoodWhenFull true", "give minecraft:bread 2", "set health 10", "eat", "wait 60");
        assertTrue(play.player().getHealth() > 11.0F && play.player().getHealth() < 12.0F, "health " + play.player().getHealth());
        play.run("wait 100");
        assertEquals(13.0F, play.player().getHealth(), 0.01F);
        play.run("config server full_hunger_healing.healIsInstant true", "set health 10", "eat");
        assertEquals(13.0F, play.player().getHealth(), 0.01F);
    }

    /** Job 30: Nausea stops eating only with the Nausea rework on. */
    @Test
    void nauseaBlocksEatingWithTheRework() {
        Play play = Play.start();
        play.run("give minecraft:bread 2", "set food 10", "effect give minecraft:nausea 60");
        assertTrue(play.run("eat").contains("eat: CONSUME"));
        play.run("config server nausea_effect_rework.enabled true");
        assertTrue(play.run("use").contains("use: FAIL"));
    }

    /** Job 31: bread restores 5 x 0.75 under Hunger I (a negative amplifier counts as I) and 5 x 0.6 under Hunger II. */
    @Test
    void hungerEffectLowersWhatFoodRestores() {
        Play play = Play.start();
        play.run("give minecraft:bread 2", "set food 10", "effect give minecraft:hunger 60 -1");
        assertTrue(play.run("eat").contains("food 13 (exact 13.7500)"));
        play.run("effect give minecraft:hunger 60 1");
        assertTrue(play.run("eat").contains("food 16 (exact 16.7500)"));
    }

    /** Job 32: mundane + rotten flesh brews Hunger (redstone long, glowstone strong), poisonous potato Nausea; the switch stops it. */
    @Test
    void hungerAndNauseaPotionsBrew() {
        Play play = Play.start();
        String brewed = play.run("brew minecraft:potion minecraft:mundane minecraft:rotten_flesh",
                "brew minecraft:potion spice_of_life_berry:hunger minecraft:redstone",
                "brew minecraft:potion spice_of_life_berry:hunger minecraft:glowstone_dust",
                "brew minecraft:splash_potion minecraft:mundane minecraft:poisonous_potato");
        for (String potion : new String[] {"potion {minecraft:potion_contents=>PotionContents[spice_of_life_berry:hunger]}",
                "[spice_of_life_berry:long_hunger]", "[spice_of_life_berry:strong_hunger]", "splash_potion {minecraft:potion_contents=>PotionContents[spice_of_life_berry:nausea]}"}) {
            assertTrue(brewed.contains(potion), brewed);
        }
        play.run("config server hunger_effect_rework.hungerPotionBrewingEnabled false");
        assertEquals("nothing brews\n", play.run("brew minecraft:potion minecraft:mundane minecraft:rotten_flesh"));
    }

    /** Job 33: a witch sometimes throws Hunger (500 ticks); at a target that has Hunger it never does, but Nausea still comes. */
    @Test
    void witchesThrowHungerOnlyAtTargetsWithoutIt() {
        Play play = Play.start();
        String attack = "";
        for (int i = 0; i < 60 && !attack.contains("minecraft:hunger 1 (500 ticks)"); i++) {
            attack = play.run("witch");
        }
        assertTrue(attack.contains("minecraft:hunger 1 (500 ticks)"), attack);
        play.run("effect clear", "effect give minecraft:hunger 300");
        StringBuilder attacks = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            attacks.append(play.run("witch"));
        }
        assertFalse(attacks.toString().contains("minecraft:hunger 1 (500 ticks)"), attacks.toString());
        assertTrue(attacks.toString().contains("minecraft:nausea 1 (200 ticks)"), attacks.toString());
    }

    /** Job 34: a creative player keeps a suspicious stew with its data; a survival player gets a bowl. */
    @Test
    void suspiciousStewKeepsItsDataInCreative() {
        Play play = Play.start();
        play.run("set food 10", "gamemode creative", "give minecraft:suspicious_stew 1 effect=night_vision", "eat");
        assertTrue(play.run("status").contains("0:1 minecraft:suspicious_stew {minecraft:custom_data=>{effect:\"night_vision\"}}"));
        play.run("gamemode survival", "eat");
        assertTrue(play.run("status").contains("inventory 0:1 minecraft:bowl;"));
    }

}
