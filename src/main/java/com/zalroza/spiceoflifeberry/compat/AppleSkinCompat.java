package com.zalroza.spiceoflifeberry.compat;

import com.zalroza.spiceoflifeberry.SpiceOfLifeBerry;

import java.lang.reflect.Method;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Optional AppleSkin compatibility bridge.
 *
 * <p>This class uses plain Minecraft/NeoForge types only, so loading it without AppleSkin does not
 * load AppleSkin's API classes. Only {@link AppleSkinCompatImpl} references AppleSkin classes, and
 * its {@code register} method is called reflectively on the client after the AppleSkin mod has
 * been detected.</p>
 */
public final class AppleSkinCompat {

    private AppleSkinCompat() {
    }

    public static void registerIfPresent(IEventBus modBus) {
        // Checked first so that a server never tries to load the client-only implementation.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        if (!ModList.get().isLoaded("appleskin")) {
            return;
        }

        try {
            // Looked up by name so that loading this class does not link AppleSkin types.
            Class<?> impl = Class.forName("com.zalroza.spiceoflifeberry.compat.AppleSkinCompatImpl");
            Method register = impl.getMethod("register", IEventBus.class);
            register.invoke(null, modBus);
            SpiceOfLifeBerry.LOGGER.info("Spice of Life Berry AppleSkin compatibility enabled.");
        } catch (Throwable error) {
            // A failing compatibility bridge must not prevent the core mod from loading.
            SpiceOfLifeBerry.LOGGER.warn("Could not enable Spice of Life Berry AppleSkin compatibility. The mod will continue without the bridge.", error);
        }
    }
}
