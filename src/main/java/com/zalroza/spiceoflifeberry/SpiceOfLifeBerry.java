/*
 * Sets up the mod when it loads: it registers config, effects, potions and network payloads on the
 * mod bus, and attaches brewing recipes and the event handler class to the game event bus. It also
 * hooks optional FTB Quests support and, on the client only, a config screen and AppleSkin
 * support.
 */
package com.zalroza.spiceoflifeberry;

import com.zalroza.spiceoflifeberry.client.ClientConfigScreenHook;
import com.zalroza.spiceoflifeberry.compat.AppleSkinCompat;
import com.zalroza.spiceoflifeberry.net.SpiceOfLifeBerryNetwork;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(SpiceOfLifeBerry.MOD_ID)
public final class SpiceOfLifeBerry {
    public static final String MOD_ID = "spice_of_life_berry";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SpiceOfLifeBerry(IEventBus modBus, ModContainer modContainer) {
        SpiceOfLifeBerryConfig.register(modContainer);
        SolBerryEffects.register(modBus);
        SolBerryPotions.register(modBus);
        // Brewing recipes are registered through the game-wide NeoForge bus, while payload
        // registration on the next line goes on the mod bus.
        NeoForge.EVENT_BUS.addListener(SolBerryPotions::registerBrewingRecipes);
        modBus.addListener(SpiceOfLifeBerryNetwork::registerPayloads);

        // Optional FTB Quests integration, only hooked in when FTB Quests is present.
        FtbQuestsCompat.registerIfPresent();

        NeoForge.EVENT_BUS.register(SpiceOfLifeBerryEvents.class);

        // Client-only hooks run only on the client distribution, so a dedicated server never calls
        // them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientConfigScreenHook.register(modContainer);
            AppleSkinCompat.registerIfPresent(modBus);
        }
    }
}
