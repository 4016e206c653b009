/*
 * Converts a Hunger effect amplifier into a food-point drain per tick, optionally net of what
 * vanilla exhaustion already drains.
 */
package com.zalroza.spiceoflifeberry;

public final class HungerEffectDrainPolicy {
    private static final double VANILLA_EXHAUSTION_PER_TICK = 0.005D;
    private static final double EXHAUSTION_PER_FOOD_POINT = 4.0D;

    private HungerEffectDrainPolicy() {
    }

    /**
     * Amplifier 0 drains 1 food per 10 seconds, amplifier 1 drains 2.5 and any higher level 3.5,
     * spread over 200 ticks: 1/200 is 0.005 per tick.
     */
    public static double targetFoodLossPerTick(int amplifier) {
        int level = Math.max(0, amplifier);
        double foodPerTenSeconds = level == 0 ? 1.0D : level == 1 ? 2.5D : 3.5D;
        return foodPerTenSeconds / 200.0D;
    }

    public static double directFoodLossPerTick(int amplifier, boolean vanillaExhaustionCanDrainFood, double actionExhaustionMultiplier, double drainModifier) {
        int level = Math.max(0, amplifier);
        double modifier = Math.max(0.0D, drainModifier);
        double target = targetFoodLossPerTick(level) * modifier;
        if (!vanillaExhaustionCanDrainFood || target <= 0.0D) return target;

        double actionMultiplier = Math.max(0.0D, Math.min(10.0D, actionExhaustionMultiplier));
        // Subtracts the exhaustion share, divided by 4 per food point: amplifier 0 with both
        // multipliers at 1 gives 0.005 minus 0.00125, so 0.00375; negative results clamp to zero.
        double vanillaFoodLoss = VANILLA_EXHAUSTION_PER_TICK * (level + 1) / EXHAUSTION_PER_FOOD_POINT * actionMultiplier * modifier;
        return Math.max(0.0D, target - vanillaFoodLoss);
    }
}
