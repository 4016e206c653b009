/*
 * Boots the mod with no optional mods while capturing standard error. It then checks that both
 * config files exist, that five potions are registered in the mod's namespace, that its effect and
 * brewing recipe work, and that the boot log mentions neither optional mod.
 */
package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;

/** Job 1: the mod boots in the host without any optional mod. */
class StartupTest {
    @Test
    void bootWritesBothConfigsAndRegistersEffectAndPotionsQuietly() {
        // The one-element array lets the lambda hand the Play out, since a captured local must be
        // effectively final.
        Play[] started = new Play[1];
        String boot = Play.logOf(() -> started[0] = Play.start());
        Play play = started[0];
        assertTrue(Files.exists(play.dir.resolve("config/spice_of_life_berry/client.toml")));
        assertTrue(Files.exists(play.dir.resolve("saves/world/serverconfig/spice_of_life_berry/server.toml")));
        assertEquals(5, BuiltInRegistries.POTION.keySet().stream().filter(id -> id.getNamespace().equals(SpiceOfLifeBerry.MOD_ID)).count());
        // Five seconds is 100 ticks at amplifier level 1.
        assertTrue(play.run("effect give spice_of_life_berry:starvation 5").contains("spice_of_life_berry:starvation 1 (100 ticks)"));
        assertTrue(play.run("brew minecraft:potion minecraft:mundane minecraft:rotten_flesh").contains("spice_of_life_berry:hunger"));
        assertFalse(boot.contains("FTB Quests") || boot.contains("AppleSkin"), boot);
    }
}
