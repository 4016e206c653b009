/*
 * Defines five hunger and nausea potions in the mod's potion registry. When the brewing
 * registration event fires, each of five brews is added as three separate recipes, one each for
 * drinkable, splash and lingering bottles. Every recipe holds a supplier that is read at match
 * time, so the server config's brewing toggles take effect without re-registering, and a supplier
 * queried before the config loads reports enabled. register must receive the mod event bus for the
 * potions to exist.
 */
package com.zalroza.spiceoflifeberry;

import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.brewing.BrewingRecipe;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SolBerryPotions {
    /**
     * Durations are in ticks at 20 per second: 900 ticks is 45 seconds of Hunger I.
     */
    private static final int HUNGER_DURATION_TICKS = 20 * 45;
    private static final int LONG_HUNGER_DURATION_TICKS = 20 * 90;
    /**
     * The strong variant trades time for power: 30 seconds at amplifier 1, which is Hunger II.
     */
    private static final int STRONG_HUNGER_DURATION_TICKS = 20 * 30;
    private static final int NAUSEA_DURATION_TICKS = 20 * 20;
    private static final int LONG_NAUSEA_DURATION_TICKS = 20 * 45;

    public static final DeferredRegister<Potion> POTIONS = DeferredRegister.create(Registries.POTION, "spice_of_life_berry");

    /**
     * The long and strong variants pass the same base name as the plain potion, so they share its
     * display name key while their registry ids differ.
     */
    public static final DeferredHolder<Potion, Potion> HUNGER = POTIONS.register("hunger",
            () -> new Potion("hunger", new MobEffectInstance(MobEffects.HUNGER, HUNGER_DURATION_TICKS, 0)));
    public static final DeferredHolder<Potion, Potion> LONG_HUNGER = POTIONS.register("long_hunger",
            () -> new Potion("hunger", new MobEffectInstance(MobEffects.HUNGER, LONG_HUNGER_DURATION_TICKS, 0)));
    public static final DeferredHolder<Potion, Potion> STRONG_HUNGER = POTIONS.register("strong_hunger",
            () -> new Potion("hunger", new MobEffectInstance(MobEffects.HUNGER, STRONG_HUNGER_DURATION_TICKS, 1)));
    public static final DeferredHolder<Potion, Potion> NAUSEA = POTIONS.register("nausea",
            () -> new Potion("nausea", new MobEffectInstance(MobEffects.CONFUSION, NAUSEA_DURATION_TICKS, 0)));
    public static final DeferredHolder<Potion, Potion> LONG_NAUSEA = POTIONS.register("long_nausea",
            () -> new Potion("nausea", new MobEffectInstance(MobEffects.CONFUSION, LONG_NAUSEA_DURATION_TICKS, 0)));

    private SolBerryPotions() {
    }

    /**
     * Until this register is attached to the mod bus, the holders above are not bound to any
     * potion.
     */
    public static void register(IEventBus modBus) {
        POTIONS.register(modBus);
    }

    /**
     * Adds explicit potion mixes, one per bottle type, so recipe viewers can display each transform.
     */
    public static void registerBrewingRecipes(RegisterBrewingRecipesEvent event) {
        // Long and strong brews start from the plain hunger or nausea potion rather than from
        // mundane, so each needs the earlier brew first; nausea has no glowstone step.
        addPotionMix(event, Potions.MUNDANE, Items.ROTTEN_FLESH, HUNGER, SolBerryPotions::hungerPotionBrewingEnabledSafe);
        addPotionMix(event, HUNGER, Items.REDSTONE, LONG_HUNGER, SolBerryPotions::hungerPotionBrewingEnabledSafe);
        addPotionMix(event, HUNGER, Items.GLOWSTONE_DUST, STRONG_HUNGER, SolBerryPotions::hungerPotionBrewingEnabledSafe);
        addPotionMix(event, Potions.MUNDANE, Items.POISONOUS_POTATO, NAUSEA, SolBerryPotions::nauseaPotionBrewingEnabledSafe);
        addPotionMix(event, NAUSEA, Items.REDSTONE, LONG_NAUSEA, SolBerryPotions::nauseaPotionBrewingEnabledSafe);
        // The logged total is five addPotionMix calls times three bottle types.
        SpiceOfLifeBerry.LOGGER.info("Registered 15 viewer-readable brewing variants (5 mixes x 3 bottle types)");
    }

    private static void addPotionMix(RegisterBrewingRecipesEvent event,
                                     Holder<Potion> input,
                                     Item reagent,
                                     Holder<Potion> output,
                                     BooleanSupplier enabled) {
        // One recipe per bottle item, rather than one recipe accepting any bottle, lets each
        // recipe show a concrete input and output stack.
        addPotionMixVariant(event, input, reagent, output, enabled, Items.POTION);
        addPotionMixVariant(event, input, reagent, output, enabled, Items.SPLASH_POTION);
        addPotionMixVariant(event, input, reagent, output, enabled, Items.LINGERING_POTION);
    }

    private static void addPotionMixVariant(RegisterBrewingRecipesEvent event,
                                            Holder<Potion> input,
                                            Item reagent,
                                            Holder<Potion> output,
                                            BooleanSupplier enabled,
                                            Item bottleItem) {
        event.getBuilder().addRecipe(new PotionMixRecipe(input, reagent, output, enabled, bottleItem));
    }

    /** One potion/reagent pair for one bottle type. */
    static final class PotionMixRecipe extends BrewingRecipe {
        private final Holder<Potion> inputPotion;
        private final Item reagent;
        private final Holder<Potion> outputPotion;
        private final BooleanSupplier enabled;
        private final Item bottleItem;

        private PotionMixRecipe(Holder<Potion> inputPotion,
                                Item reagent,
                                Holder<Potion> outputPotion,
                                BooleanSupplier enabled,
                                Item bottleItem) {
            // The parent's ingredients are built from concrete stacks for display, with the false
            // flag requesting non-strict component matching; the actual input check is done by the
            // overridden isInput.
            super(
                    DataComponentIngredient.of(false, PotionContents.createItemStack(bottleItem, inputPotion)),
                    Ingredient.of(reagent),
                    PotionContents.createItemStack(bottleItem, outputPotion)
            );
            this.inputPotion = inputPotion;
            this.reagent = reagent;
            this.outputPotion = outputPotion;
            this.enabled = enabled;
            this.bottleItem = bottleItem;
        }

        @Override
        public boolean isInput(ItemStack input) {
            // The toggle is checked first, so with brewing disabled the stand does not treat the
            // potion as an input at all.
            if (!enabled.getAsBoolean() || input == null || input.isEmpty()) return false;
            // The bottle type must match, which keeps a splash recipe from converting a drinkable
            // potion.
            if (input.getItem() != bottleItem) return false;
            // A bottle without potion contents falls back to EMPTY, which matches no potion.
            PotionContents contents = input.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            return contents.is(inputPotion);
        }

        @Override
        public boolean isIngredient(ItemStack ingredient) {
            return ingredient != null && !ingredient.isEmpty() && ingredient.is(reagent);
        }

        @Override
        public ItemStack getOutput(ItemStack input, ItemStack ingredient) {
            // Both checks are repeated so a mismatched pair yields EMPTY rather than a potion; a
            // fresh stack is built on each call.
            return isInput(input) && isIngredient(ingredient)
                    ? PotionContents.createItemStack(bottleItem, outputPotion)
                    : ItemStack.EMPTY;
        }

        @Override
        public ItemStack getOutput() {
            // This no-argument form reports EMPTY while brewing is disabled, which hides the
            // result wherever it is read without an input.
            return enabled.getAsBoolean() ? super.getOutput() : ItemStack.EMPTY;
        }
    }

    private static boolean hungerPotionBrewingEnabledSafe() {
        try {
            // This is read on every recipe check rather than once, so a config toggle applies to
            // the next brew.
            return SpiceOfLifeBerryConfig.SERVER.hungerPotionBrewingEnabled.get();
        } catch (IllegalStateException notLoadedYet) {
            // Config not loaded yet; treat brewing as enabled.
            return true;
        }
    }

    private static boolean nauseaPotionBrewingEnabledSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.nauseaPotionBrewingEnabled.get();
        } catch (IllegalStateException notLoadedYet) {
            // Config not loaded yet; treat brewing as enabled.
            return true;
        }
    }
}
