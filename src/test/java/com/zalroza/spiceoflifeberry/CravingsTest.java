package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;

/** Jobs 2 to 5: daily cravings, the completion timer, eating a craving with feedback, the category craving. */
class CravingsTest {
    /** A value of the player's craving data as the nbt verb prints it, e.g. "minecraft:bread","minecraft:apple". */
    static String field(Play play, String name) {
        Matcher m = Pattern.compile("[{,]" + name + ":(\\[[^]]*]|[^,}]*)").matcher(play.run("nbt"));
        return m.find() ? m.group(1).replaceAll("^\\[|]$", "") : null;
    }

    static List<String> ids(String list) {
        return list.isEmpty() ? List.of() : List.of(list.replace("\"", "").split(","));
    }

    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Job 2: two seeded picks, shown on the HUD, renewed on the next day without repeats. */
    @Test
    void dailyCravingsAreSeededShownAndRenewed() {
        String first = field(Play.start(), "Cravings");
        Play play = Play.start();
        List<String> day0 = ids(field(play, "Cravings"));
        assertEquals(2, day0.size());
        assertEquals(ids(first), day0);
        String hud = play.run("render");
        day0.forEach(id -> assertTrue(hud.contains("item ") && hud.contains(id + " x1"), hud));
        play.run("time add 24000", "wait 1");
        List<String> day1 = ids(field(play, "Cravings"));
        assertEquals(2, day1.size());
        assertTrue(Collections.disjoint(day0, day1), day0 + " " + day1);
    }

    /** Job 2 mistakes: an unknown category and a pool entry that is no food warn and are skipped; raw and harmful foods are never picked. */
    @Test
    void badCategoryAndPoolEntriesWarnAndAreSkipped() {
        Play play = Play.start();
        String log = play.logged("config server cravings.cravingMode category_only", "config server cravings.defaultCategoryId nosuch",
                "time add 24000", "wait 1");
        assertTrue(log.contains("WARN") && log.contains("category 'nosuch' is not valid. Category display will be skipped."), log);
        assertEquals("\"\"", field(play, "CategoryId"));
        assertEquals("", field(play, "Cravings"));
        log = play.logged("config server cravings.cravingMode food_only", "config server cravings.foodPoolMode configured_list",
                "config server cravings.configuredFoodPool [minecraft:stone, minecraft:beef, minecraft:rotten_flesh, minecraft:bread, minecraft:apple]",
                "time add 24000", "wait 1");
        assertTrue(log.contains("WARN") && log.contains("configured food pool entry is not a valid edible item: minecraft:stone"), log);
        assertEquals(Set.of("minecraft:bread", "minecraft:apple"), Set.copyOf(ids(field(play, "Cravings"))));
    }


    /** Job 3: a new roll one cycle after the latest completion; a start tick in the future restarts the timer without a roll. */
    @Test
    void completionTimerRollsOneCycleAfterTheLatestCompletion() {
        Play play = Play.start();
        play.run("config server cravings.cravingRefreshMode completion_timer", "config server cravings.foodPoolMode configured_list",
                "config server cravings.configuredFoodPool [minecraft:bread, minecraft:apple]", "wait 1");
        String before = field(play, "Cravings");
        String craving = ids(before).get(0);
        play.run("give " + craving, "hold " + craving, "eat", "wait 23999");
        assertEquals(before, field(play, "Cravings"));
        play.run("wait 1");
        assertEquals(Set.of("minecraft:bread", "minecraft:apple"), Set.copyOf(ids(field(play, "Cravings"))));
        String rolled = field(play, "Cravings");
        CompoundTag tag = play.player().getPersistentData().getCompound("SpiceOfLifeBerry");
        tag.putLong("CravingCycleStartedTick", 1_000_000L);
        play.run("wait 1");
        assertEquals(play.player().level().getGameTime(), tag.getLong("CravingCycleStartedTick"));
        assertEquals(rolled, field(play, "Cravings"));
    }

    /** Job 4: a streak bonus, a single craving, then the quota, each with its particles and sound; a non-craved food shows nothing. */
    @Test
    void eatingCravedFoodsGivesFeedbackAndTicksTheClouds() {
        Play play = Play.start();
        play.run("config client visuals.hud_animations.iconDisappearAnimationEnabled false", "config client visuals.checkmark_animation.enabled false",
                "config server cravings.cravingFoodCount 3", "config server cravings.foodPoolMode configured_list",
                "config server cravings.configuredFoodPool [minecraft:bread, minecraft:apple, minecraft:cooked_beef]",
                "time add 24000", "wait 1", "set food 5", "give minecraft:potato", "give minecraft:bread", "give minecraft:apple", "give minecraft:cooked_beef");
        String potato = play.run("hold minecraft:potato", "eat");
        assertFalse(potato.contains("[particle]") || potato.contains("[sound]"), potato);
        String bread = play.run("hold minecraft:bread", "eat");
        assertEquals(18, count(bread, "[particle] minecraft:glow"));
        assertEquals(18, count(bread, "[particle]"));
        assertTrue(bread.contains("[sound] minecraft:block.grass.place"), bread);
        String hud = play.run("render");
        assertFalse(hud.contains("minecraft:bread"), hud);
        assertTrue(hud.contains("minecraft:apple x1"), hud);
        assertEquals(1, count(play.run("inventory", "render", "close"), "completion_check.png"));
        String apple = play.run("hold minecraft:apple", "eat");
        assertEquals(5, count(apple, "[particle] minecraft:happy_villager"));
        assertEquals(5, count(apple, "[particle]"));
        assertFalse(apple.contains("[sound]"), apple);
        String beef = play.run("hold minecraft:cooked_beef", "eat");
        assertEquals(14, count(beef, "[particle] minecraft:heart"));
        assertEquals(14, count(beef, "[particle]"));
        assertTrue(beef.contains("[sound] minecraft:block.wool.place"), beef);
        assertEquals(Set.of("minecraft:bread", "minecraft:apple", "minecraft:cooked_beef"), Set.copyOf(ids(field(play, "Completed"))));
    }

    /** Job 4 mistake: a craved stew whose custom data fails its check_components rule does not count; a plain one does. */
    @Test
    void stewWithUncheckedDataDoesNotCount() {
        Play play = Play.start();
        play.run("config server food_detection_nbt.nbtSensitiveFoodRules [minecraft:mushroom_stew=check_components]",
                "config server cravings.cravingFoodCount 1", "config server cravings.foodPoolMode configured_list",
                "config server cravings.configuredFoodPool [minecraft:mushroom_stew]", "time add 24000", "wait 1", "set food 5");
        String odd = play.run("give minecraft:mushroom_stew 1 chef=odd", "hold minecraft:mushroom_stew", "eat");
        assertFalse(odd.contains("[particle]"), odd);
        assertEquals("", field(play, "Completed"));
        play.run("give minecraft:mushroom_stew", "hold minecraft:mushroom_stew", "eat");
        assertEquals("\"minecraft:mushroom_stew\"", field(play, "Completed"));
    }

    /** A day craving bread, cooked beef and the fruits category, with one of each in the inventory. */
    private static Play fruitDay() {
        Play play = Play.start();
        play.run("config server cravings.cravingMode food_and_category", "config server cravings.defaultCategoryId fruits",
                "config server cravings.foodPoolMode configured_list", "config server cravings.configuredFoodPool [minecraft:bread, minecraft:cooked_beef]",
                "time add 24000", "wait 1", "set food 5", "give minecraft:bread", "give minecraft:cooked_beef", "give minecraft:apple");
        return play;
    }

    /** Job 5: an apple completes the fruits category and, with one exact craving left, that one too. */
    @Test
    void categoryFoodCompletesTheCategoryAndTheLastExactCraving() {
        Play play = fruitDay();
        String hud = play.run("render");
        assertTrue(hud.contains("category_cloud.png") && hud.contains("minecraft:apple x1"), hud);
        String apple = play.run("hold minecraft:bread", "eat", "hold minecraft:apple", "eat");
        assertTrue(apple.contains("[sound] minecraft:block.wool.place"), apple);
        assertEquals(Set.of("minecraft:bread", "category:fruits", "minecraft:cooked_beef"), Set.copyOf(ids(field(play, "Completed"))));
        assertEquals("0.65d", field(play, "CategoryMultiplier"));
    }

    /** Job 5: the category eaten first counts as no exact craving, so the quota comes with the last exact one, once. */
    @Test
    void categoryFirstLeavesTheQuotaToTheLastExactCraving() {
        Play play = fruitDay();
        play.run("hold minecraft:apple", "eat");
        String bread = play.run("hold minecraft:bread", "eat");
        assertFalse(bread.contains("minecraft:heart"), bread);
        String beef = play.run("hold minecraft:cooked_beef", "eat");
        assertEquals(14, count(beef, "[particle] minecraft:heart"));
    }

    /** Job 5 mistake: category food eaten after every exact craving is done is ignored. */
    @Test
    void categoryFoodAfterAllExactCravingsIsIgnored() {
        Play play = fruitDay();
        play.run("hold minecraft:bread", "eat", "hold minecraft:cooked_beef", "eat");
        String apple = play.run("hold minecraft:apple", "eat");
        assertTrue(apple.contains("eat: CONSUME") && !apple.contains("[particle]"), apple);
        assertFalse(field(play, "Completed").contains("category:fruits"));
        assertEquals("1.0d", field(play, "CategoryMultiplier"));
    }
}
