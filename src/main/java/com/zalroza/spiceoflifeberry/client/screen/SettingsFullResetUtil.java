/*
 * Restores the mod's client and server settings to their defaults and clears its category and
 * dimension rule folders. It does so by walking each config holder's fields by reflection, saving
 * both specs, deleting the folder contents, and then reloading the managers and the client-side
 * rule mirror. Each stage has its own try/catch, so a failure is logged and the later stages still
 * run.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.DimensionRuleManager;
import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodRulesClientMirror;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerry;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.fml.loading.FMLPaths;

final class SettingsFullResetUtil {
    private SettingsFullResetUtil() {
    }

    /**
     * The order matters: values are reset before the specs are saved, and the folders are emptied
     * before the managers reload, so the reloads find no leftover rule files.
     */
    static void resetAllSettings() {
        resetConfigObject(SpiceOfLifeBerryConfig.CLIENT);
        resetConfigObject(SpiceOfLifeBerryConfig.SERVER);

        try {
            SpiceOfLifeBerryConfig.CLIENT_SPEC.save();
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not save reset client config.", ex);
        }
        try {
            SpiceOfLifeBerryConfig.SERVER_SPEC.save();
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not save reset server config.", ex);
        }

        resetChildFolder("categories");
        resetChildFolder("dimensions");

        // The local mirror snapshot is taken last, after all three managers have reloaded.
        try {
            FoodCategoryManager.reload();
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not reload default categories after reset.", ex);
        }
        try {
            DimensionRuleManager.reload();
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not reload default dimension rules after reset.", ex);
        }
        try {
            FoodDetectionManager.reload();
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not reload food detection after reset.", ex);
        }
        try {
            FoodRulesClientMirror.acceptLocalConfigSnapshot();
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not refresh local food rule mirror after reset.", ex);
        }
    }

    /**
     * A null holder is skipped. Fields that do not hold a ModConfigSpec.ConfigValue are ignored,
     * and a failure on one field is logged without stopping the loop.
     */
    private static void resetConfigObject(Object config) {
        if (config == null) {
            return;
        }
        for (Field field : config.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                Object value = field.get(config);
                if (!(value instanceof ModConfigSpec.ConfigValue<?> configValue)) {
                    continue;
                }
                Object defaultValue = defaultValueOf(configValue);
                // A null default, which is also what defaultValueOf returns on any lookup failure,
                // leaves that setting unchanged.
                if (defaultValue != null) {
                    ((ModConfigSpec.ConfigValue<Object>) configValue).set(copyValue(defaultValue));
                }
            } catch (Exception ex) {
                SpiceOfLifeBerry.LOGGER.warn("Could not reset config field {}.", field.getName(), ex);
            }
        }
    }

    /**
     * getDefault is looked up by name on the runtime class, so any value type that exposes it
     * works.
     */
    private static Object defaultValueOf(ModConfigSpec.ConfigValue<?> value) {
        try {
            Method method = value.getClass().getMethod("getDefault");
            return method.invoke(value);
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not read default config value for reset.", ex);
            return null;
        }
    }

    /**
     * Lists are passed on as a new ArrayList rather than the default's own list instance. Other
     * values pass through unchanged.
     */
    private static Object copyValue(Object value) {
        if (value instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        return value;
    }

    private static void resetChildFolder(String child) {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("spice_of_life_berry").resolve(child);
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(dir)) {
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                // The folder itself is kept and only its contents are removed.
                if (path.equals(dir)) {
                    return;
                }
                try {
                    Files.deleteIfExists(path);
                } catch (Exception ex) {
                    SpiceOfLifeBerry.LOGGER.warn("Could not delete reset file {}.", path, ex);
                }
            });
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not reset folder {}.", dir, ex);
        }
    }
}
