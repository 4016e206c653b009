// Stand-in for Minecraft's Items: a small set of vanilla items with their food values, and the item tags the mod reads.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;

public final class Items {
    public static final Item AIR = item("air", new Item.Properties());
    public static final Item STONE = item("stone", new Item.Properties());
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item WHEAT = item("wheat", new Item.Properties());
    public static final Item SUGAR = item("sugar", new Item.Properties());
    public static final Item EGG = item("egg", new Item.Properties().stacksTo(16));
    public static final Item PUMPKIN = item("pumpkin", new Item.Properties());
    public static final Item COCOA_BEANS = item("cocoa_beans", new Item.Properties());
    public static final Item BROWN_MUSHROOM = item("brown_mushroom", new Item.Properties());
    public static final Item RED_MUSHROOM = item("red_mushroom", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item BOWL = item("bowl", new Item.Properties());
    public static final Item GLASS_BOTTLE = item("glass_bottle", new Item.Properties());
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = item("water_bucket", new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    /**
     * Milk is a plain Item here with no use, unlike Minecraft's milk bucket, which can be drunk to
     * clear effects and leaves an empty bucket.
     */
    public static final Item MILK_BUCKET = item("milk_bucket", new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    /**
     * These three potions are plain Items here with no drink or throw action, unlike Minecraft,
     * where a potion is drunk and splash and lingering potions are thrown.
     */
    public static final Item POTION = item("potion", new Item.Properties().stacksTo(1));
    public static final Item SPLASH_POTION = item("splash_potion", new Item.Properties().stacksTo(1));
    public static final Item LINGERING_POTION = item("lingering_potion", new Item.Properties().stacksTo(1));
    public static final Item REDSTONE = item("redstone", new Item.Properties());
    public static final Item GLOWSTONE_DUST = item("glowstone_dust", new Item.Properties());
    public static final Item FIREWORK_ROCKET = item("firework_rocket", new Item.Properties());
    public static final Item ELYTRA = item("elytra", new Item.Properties().stacksTo(1));
    public static final Item WRITABLE_BOOK = item("writable_book", new Item.Properties().stacksTo(1));
    public static final Item BARRIER = item("barrier", new Item.Properties());
    public static final Item CAKE = item("cake", new BlockItem(new Item.Properties().stacksTo(1)));
    public static final Item COMPOSTER = item("composter", new BlockItem(new Item.Properties()));

    public static final Item APPLE = food("apple", 4, 0.3F);
    /**
     * This golden apple gives only Regeneration, unlike Minecraft's, which also gives Absorption.
     */
    public static final Item GOLDEN_APPLE = item("golden_apple", new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(4).saturationModifier(1.2F).alwaysEdible()
            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 1), 1.0F).build()));
    /**
     * Only Regeneration here, unlike Minecraft's enchanted golden apple, which also gives
     * Absorption, Resistance and Fire Resistance.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(4).saturationModifier(1.2F).alwaysEdible()
            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 400, 1), 1.0F).build()));
    public static final Item MELON_SLICE = food("melon_slice", 2, 0.3F);
    public static final Item SWEET_BERRIES = food("sweet_berries", 2, 0.1F);
    public static final Item GLOW_BERRIES = food("glow_berries", 2, 0.1F);
    /**
     * A plain Item here, so eating chorus fruit does not teleport the eater as it does in
     * Minecraft.
     */
    public static final Item CHORUS_FRUIT = item("chorus_fruit", new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(4).saturationModifier(0.3F).alwaysEdible().build()));
    public static final Item CARROT = food("carrot", 3, 0.6F);
    public static final Item GOLDEN_CARROT = food("golden_carrot", 6, 1.2F);
    public static final Item POTATO = food("potato", 1, 0.3F);
    public static final Item BAKED_POTATO = food("baked_potato", 5, 0.6F);
    public static final Item POISONOUS_POTATO = item("poisonous_potato", new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(2).saturationModifier(0.3F)
            .effect(() -> new MobEffectInstance(MobEffects.POISON, 100, 0), 0.6F).build()));
    public static final Item BEETROOT = food("beetroot", 1, 0.6F);
    public static final Item DRIED_KELP = item("dried_kelp", new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(1).saturationModifier(0.3F).fast().build()));
    public static final Item BREAD = food("bread", 5, 0.6F);
    public static final Item COOKIE = food("cookie", 2, 0.1F);
    public static final Item PUMPKIN_PIE = food("pumpkin_pie", 8, 0.3F);
    public static final Item BEEF = food("beef", 3, 0.3F);
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 0.8F);
    public static final Item PORKCHOP = food("porkchop", 3, 0.3F);
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", 8, 0.8F);
    public static final Item MUTTON = food("mutton", 2, 0.3F);
    public static final Item COOKED_MUTTON = food("cooked_mutton", 6, 0.8F);
    public static final Item CHICKEN = item("chicken", new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(2).saturationModifier(0.3F)
            .effect(() -> new MobEffectInstance(MobEffects.HUNGER, 600, 0), 0.3F).build()));
    public static final Item COOKED_CHICKEN = food("cooked_chicken", 6, 0.6F);
    public static final Item RABBIT = food("rabbit", 3, 0.3F);
    public static final Item COOKED_RABBIT = food("cooked_rabbit", 5, 0.6F);
    public static final Item COD = food("cod", 2, 0.1F);
    public static final Item COOKED_COD = food("cooked_cod", 5, 0.6F);
    public static final Item SALMON = food("salmon", 2, 0.1F);
    public static final Item COOKED_SALMON = food("cooked_salmon", 6, 0.8F);
    public static final Item TROPICAL_FISH = food("tropical_fish", 1, 0.1F);
    /**
     * This pufferfish lacks the Nausea effect that Minecraft's pufferfish also gives.
     */
    public static final Item PUFFERFISH = item("pufferfish", new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(1).saturationModifier(0.1F)
            .effect(() -> new MobEffectInstance(MobEffects.HUNGER, 300, 2), 1.0F)
            .effect(() -> new MobEffectInstance(MobEffects.POISON, 1200, 1), 1.0F).build()));
    public static final Item ROTTEN_FLESH = item("rotten_flesh", new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(4).saturationModifier(0.1F)
            .effect(() -> new MobEffectInstance(MobEffects.HUNGER, 600, 0), 0.8F).build()));
    public static final Item SPIDER_EYE = item("spider_eye", new Item.Properties().food(new FoodProperties.Builder()
            .nutrition(2).saturationModifier(0.8F)
            .effect(() -> new MobEffectInstance(MobEffects.POISON, 100, 0), 1.0F).build()));
    public static final Item MUSHROOM_STEW = stew("mushroom_stew", 6, false);
    public static final Item BEETROOT_SOUP = stew("beetroot_soup", 6, false);
    public static final Item RABBIT_STEW = stew("rabbit_stew", 10, false);
    public static final Item SUSPICIOUS_STEW = item("suspicious_stew", new SuspiciousStewItem(new Item.Properties().stacksTo(1)
            .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6F).alwaysEdible().usingConvertsTo(BOWL).build())));
    /**
     * A plain Item here, so drinking honey does not remove Poison as Minecraft's honey bottle
     * does.
     */
    public static final Item HONEY_BOTTLE = item("honey_bottle", new Item.Properties().stacksTo(16).food(new FoodProperties.Builder()
            .nutrition(6).saturationModifier(0.1F).usingConvertsTo(GLASS_BOTTLE).build()));

    static {
        Registry<Item> items = BuiltInRegistries.ITEM;
        items.bindTag(id("c:foods"), items.stream().filter(i -> i.components().has(net.minecraft.core.component.DataComponents.FOOD)).toArray(Item[]::new));
        items.bindTag(id("c:foods/fruit"), APPLE, MELON_SLICE, SWEET_BERRIES, GLOW_BERRIES, CHORUS_FRUIT);
        items.bindTag(id("c:foods/vegetable"), CARROT, POTATO, BAKED_POTATO, BEETROOT);
        items.bindTag(id("c:foods/raw_fish"), COD, SALMON, TROPICAL_FISH, PUFFERFISH);
        items.bindTag(id("c:foods/cooked_fish"), COOKED_COD, COOKED_SALMON);
        items.bindTag(id("c:foods/soup"), MUSHROOM_STEW, BEETROOT_SOUP, RABBIT_STEW, SUSPICIOUS_STEW);
        items.bindTag(id("c:foods/bread"), BREAD);
        items.bindTag(id("c:foods/cookie"), COOKIE);
        items.bindTag(id("c:foods/pie"), PUMPKIN_PIE);
        items.bindTag(id("c:foods/raw_meat"), BEEF, PORKCHOP, MUTTON, CHICKEN, RABBIT);
        items.bindTag(id("c:foods/cooked_meat"), COOKED_BEEF, COOKED_PORKCHOP, COOKED_MUTTON, COOKED_CHICKEN, COOKED_RABBIT);
        items.bindTag(id("c:foods/food_poisoning"), POISONOUS_POTATO, CHICKEN, PUFFERFISH, ROTTEN_FLESH, SPIDER_EYE);
        items.bindTag(id("c:drinks/milk"), MILK_BUCKET);
        items.bindTag(id("minecraft:fishes"), COD, SALMON, TROPICAL_FISH, PUFFERFISH, COOKED_COD, COOKED_SALMON);
    }

    private Items() {
    }

    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    private static Item item(String name, Item.Properties properties) {
        return item(name, new Item(properties));
    }

    private static Item item(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    private static Item food(String name, int nutrition, float saturationModifier) {
        return item(name, new Item.Properties().food(new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier).build()));
    }

    private static Item stew(String name, int nutrition, boolean alwaysEdible) {
        return item(name, new Item.Properties().stacksTo(1).food(new FoodProperties.Builder()
                .nutrition(nutrition).saturationModifier(0.6F).usingConvertsTo(BOWL).build()));
    }
}
