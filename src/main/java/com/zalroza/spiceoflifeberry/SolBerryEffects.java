package com.zalroza.spiceoflifeberry;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * This class only declares the effect. STARVATION resolves only after register() has attached
 * MOB_EFFECTS to the mod bus and registration has run.
 */
public final class SolBerryEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, SpiceOfLifeBerry.MOD_ID);

    public static final RegistryObject<MobEffect> STARVATION = MOB_EFFECTS.register("starvation",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x6E6258) {
            });

    private SolBerryEffects() {
    }

    public static void register(IEventBus modBus) {
        MOB_EFFECTS.register(modBus);
    }
}
