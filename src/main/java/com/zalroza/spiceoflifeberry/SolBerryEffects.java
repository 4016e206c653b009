/*
 * Declares one harmful mob effect, starvation, in a deferred register; calling register hooks that
 * register onto the mod event bus so the game adds the effect to its registry.
 */
package com.zalroza.spiceoflifeberry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SolBerryEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, SpiceOfLifeBerry.MOD_ID);

    /**
     * The STARVATION holder cannot be resolved until the register is attached to the bus and
     * registries are built.
     */
    public static final DeferredHolder<MobEffect, MobEffect> STARVATION = MOB_EFFECTS.register("starvation",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x6E6258) {
            });

    private SolBerryEffects() {
    }

    /**
     * Call this with the mod event bus while the mod is being set up.
     */
    public static void register(IEventBus modBus) {
        MOB_EFFECTS.register(modBus);
    }
}
