/*
 * AppleSkin integration that rewrites the food values AppleSkin displays so they match this mod's
 * rules, and can suppress its saturation overlay. The food-value handler can replace nutrition
 * with this mod's visible nutrition, scaled by the player's hunger-effect multiplier. It zeroes
 * saturation whenever the saturation policy says to hide it, and the overlay handler cancels
 * rendering under that same policy. Config and player lookups catch IllegalStateException and fall
 * back to fixed defaults, so events fired before the config loads still work.
 */
package com.zalroza.spiceoflifeberry.compat;

import com.zalroza.spiceoflifeberry.FoodItemRules;
import com.zalroza.spiceoflifeberry.HungerRules;
import com.zalroza.spiceoflifeberry.SaturationPolicy;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;

import squeek.appleskin.api.event.FoodValuesEvent;
import squeek.appleskin.api.event.HUDOverlayEvent;

/**
 * AppleSkin integration.
 */
public final class AppleSkinCompatImpl {
    private AppleSkinCompatImpl() {
    }

    /**
     * Subscribes a fresh instance to NeoForge.EVENT_BUS, the bus where the AppleSkin events are
     * handled.
     */
    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.register(new AppleSkinCompatImpl());
    }

    /**
     * Starts from any already-modified properties, falling back to the defaults. When the option
     * is on, a positive effective value is rounded up to at least 1, so 2.4 becomes 3 and 0.3
     * becomes 1, while 0 stays 0.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onFoodValues(FoodValuesEvent event) {
        if (!compatEnabled()) {
            return;
        }

        FoodProperties source = event.modifiedFoodProperties != null
                ? event.modifiedFoodProperties
                : event.defaultFoodProperties;
        if (source == null) {
            return;
        }

        int hunger = source.nutrition();
        if (SpiceOfLifeBerryConfig.CLIENT.appleSkinShowSolBerryNutrition.get()) {
            double solBerryNutrition = effectiveSolBerryNutrition(event.itemStack, hunger);
            hunger = solBerryNutrition > 0.0D ? Math.max(1, (int) Math.ceil(solBerryNutrition)) : 0;
        }

        boolean hideSaturation = hideSaturation();
        float saturation = hideSaturation ? 0.0f : source.saturation();
        event.modifiedFoodProperties = withNutritionAndSaturation(source, hunger, saturation);
        // The default properties are zeroed too, so both property sets AppleSkin receives carry no
        // saturation.
        if (hideSaturation && event.defaultFoodProperties != null) {
            event.defaultFoodProperties = withNutritionAndSaturation(event.defaultFoodProperties, event.defaultFoodProperties.nutrition(), 0.0f);
        }
    }

    /**
     * Cancels at highest priority, so the saturation overlay is skipped whenever the policy hides
     * saturation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onSaturationOverlay(HUDOverlayEvent.Saturation event) {
        if (hideSaturation()) {
            event.setCanceled(true);
        }
    }

    /**
     * Uses the mod's visible nutrition, or the vanilla value when that is zero or less. Only
     * multipliers below 0.999 apply, so the value can shrink but never grow; for example, 4 with
     * 0.5 gives 2.
     */
    private static double effectiveSolBerryNutrition(ItemStack stack, int fallback) {
        double nutrition = Math.max(0.0D, FoodItemRules.visibleNutritionDouble(stack));
        if (nutrition <= 0.0D) {
            nutrition = Math.max(0, fallback);
        }
        double multiplier = clientHungerFoodEffectiveness();
        if (multiplier < 0.999D) {
            nutrition = Math.max(0.0D, nutrition * Math.max(0.0D, multiplier));
        }
        return nutrition;
    }

    /**
     * Copies every other field from the source and clamps negative nutrition or saturation to
     * zero.
     */
    private static FoodProperties withNutritionAndSaturation(FoodProperties source, int nutrition, float saturation) {
        return new FoodProperties(
                Math.max(0, nutrition),
                Math.max(0.0f, saturation),
                source.canAlwaysEat(),
                source.eatSeconds(),
                source.usingConvertsTo(),
                source.effects()
        );
    }

    /**
     * Returns the neutral 1.0 when there is no client player yet or the underlying state is not
     * loaded.
     */
    private static double clientHungerFoodEffectiveness() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.player == null) {
                return 1.0D;
            }
            return HungerRules.hungerEffectFoodEffectivenessClientSafe(mc.player);
        } catch (IllegalStateException notLoadedYet) {
            return 1.0D;
        }
    }

    /**
     * Defaults to enabled when the client config is not loaded yet.
     */
    private static boolean compatEnabled() {
        try {
            return SpiceOfLifeBerryConfig.CLIENT.appleSkinCompatibilityEnabled.get();
        } catch (IllegalStateException notLoadedYet) {
            return true;
        }
    }

    /**
     * Defaults to showing saturation if any config value is not loaded yet.
     */
    private static boolean hideSaturation() {
        try {
            return SaturationPolicy.shouldHideAppleSkin(
                    compatEnabled(),
                    SpiceOfLifeBerryConfig.CLIENT.appleSkinHideSaturation.get(),
                    HungerRules.disableVanillaSaturation()
            );
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }
}
