/*
 * Immutable per-dimension settings record whose boxed Double and Boolean components can each hold
 * null.
 */
package com.zalroza.spiceoflifeberry;

public record DimensionRule(
        String dimension,
        Double passiveHungerMultiplier,
        String forceCravingCategory,
        Boolean forceFoodFromCategory,
        Double beforeProgressPassiveHungerMultiplier,
        Double afterProgressPassiveHungerMultiplier
) {
}
