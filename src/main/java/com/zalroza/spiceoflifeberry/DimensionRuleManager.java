/*
 * Keeps a table of hunger and craving rules for each dimension and answers queries about the
 * dimension a player is in. The table is built from JSON files in the config folder and then from
 * server config entries. reload clears the shared RULES map and writes two default files if they
 * are absent. It then reads each .json file in path order and applies the config entries last, so
 * a later source replaces an earlier rule for the same dimension. ruleFor returns nothing while
 * the rules are disabled or the config cannot be read yet; otherwise it loads the table on first
 * use.
 */
package com.zalroza.spiceoflifeberry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

public final class DimensionRuleManager {
    /**
     * Keyed by dimension id, so each put replaces any earlier rule for that dimension.
     */
    private static final Map<ResourceLocation, DimensionRule> RULES = new LinkedHashMap<>();
    /**
     * reload sets this before it reads anything, so a failed folder read still counts as loaded
     * and ensureLoaded will not retry it.
     */
    private static boolean loaded = false;

    private DimensionRuleManager() {
    }

    public static synchronized void reload() {
        RULES.clear();
        loaded = true;

        Path dir = FMLPaths.CONFIGDIR.get().resolve("spice_of_life_berry").resolve("dimensions");
        try {
            Files.createDirectories(dir);
            writeDefaultIfMissing(dir.resolve("nether.json"), defaultNetherJson());
            writeDefaultIfMissing(dir.resolve("end.json"), defaultEndJson());

            try (Stream<Path> stream = Files.list(dir)) {
                // Sorting by the full path string fixes the order, so when two files name the same
                // dimension the later name wins.
                for (Path file : stream.sorted(Comparator.comparing(Path::toString)).toList()) {
                    // Skips directories and non-JSON files; the extension test ignores case, so
                    // "END.JSON" is read.
                    if (!Files.isRegularFile(file) || !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
                        continue;
                    }
                    loadOne(file);
                }
            }
        } catch (Exception exception) {
            // A folder or listing failure skips the remaining files, but the config entries below
            // are still applied.
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry could not load dimension rule folder: {}", dir, exception);
        }

        loadConfigEntries();
    }

    /**
     * Each entry reads "dimension|key=value|...", for example
     * "minecraft:the_nether|passive=1,5|required=watery" gives passive 1.5, category "watery" and
     * forced food true by default. Parts without '=' and unknown keys are ignored.
     */
    private static void loadConfigEntries() {
        List<? extends String> entries;
        try {
            entries = SpiceOfLifeBerryConfig.SERVER.dimensionRuleEntries.get();
        } catch (Exception ignored) {
            return;
        }

        for (String entry : entries) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            // The pipe is escaped because split takes a regular expression.
            String[] parts = entry.split("\\|");
            if (parts.length == 0) {
                continue;
            }
            ResourceLocation dimension = ResourceLocation.tryParse(parts[0].trim());
            if (dimension == null) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry dimension rule has invalid dimension id: {}", entry);
                continue;
            }

            Double passive = null;
            Double before = null;
            Double after = null;
            String required = "";
            Boolean forceFood = null;

            for (int i = 1; i < parts.length; i++) {
                // A limit of 2 keeps any further '=' inside the value.
                String[] kv = parts[i].split("=", 2);
                if (kv.length != 2) {
                    continue;
                }
                String key = kv[0].trim();
                String value = kv[1].trim();
                if ("required".equalsIgnoreCase(key)) {
                    required = value;
                } else if ("preferred".equalsIgnoreCase(key) && required.isBlank()) {
                    required = value;
                } else if ("forceFoodFromCategory".equalsIgnoreCase(key)) {
                    // Any value other than "true" (ignoring case) gives false.
                    forceFood = Boolean.parseBoolean(value);
                } else if ("passive".equalsIgnoreCase(key) || "passiveHungerMultiplier".equalsIgnoreCase(key)) {
                    // An unparsable number keeps the value already set for this key.
                    passive = parseDouble(value, passive);
                } else if ("preDragonPassive".equalsIgnoreCase(key) || "beforeProgressPassive".equalsIgnoreCase(key)) {
                    before = parseDouble(value, before);
                } else if ("postDragonPassive".equalsIgnoreCase(key) || "afterProgressPassive".equalsIgnoreCase(key)) {
                    after = parseDouble(value, after);
                }
            }
            // Setting a category without an explicit forceFoodFromCategory turns forcing on; an
            // explicit false is kept.
            if (!required.isBlank() && forceFood == null) {
                forceFood = true;
            }
            RULES.put(dimension, new DimensionRule(dimension.toString(), passive, required, forceFood, before, after));
        }
    }

    /**
     * Accepts a comma as the decimal point and clamps negatives, so "0,45" gives 0.45 and "-2"
     * gives 0.0. Unparsable text returns the fallback.
     */
    private static Double parseDouble(String text, Double fallback) {
        try {
            return Math.max(0.0D, Double.parseDouble(text.replace(',', '.')));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    /**
     * The enabled check comes first, so disabled rules never trigger loading; a dimension with no
     * rule gives an empty result.
     */
    public static Optional<DimensionRule> ruleFor(ResourceLocation dimension) {
        if (!enabledSafe()) {
            return Optional.empty();
        }
        ensureLoaded();
        return Optional.ofNullable(RULES.get(dimension));
    }

    /**
     * The progress stage chooses the value. After unlock it uses the after value if set; before
     * unlock it uses the before value if set; otherwise it uses the general multiplier, which may
     * be null. With the default End file this gives 0.45 after unlock and 1.5 before it. The
     * Nether gives 1.25 in both stages. Returns null when there is no rule.
     */
    public static Double passiveMultiplierOrNull(ServerPlayer player) {
        ResourceLocation dimension = player.level().dimension().location();
        Optional<DimensionRule> rule = ruleFor(dimension);
        if (rule.isEmpty()) {
            return null;
        }
        DimensionRule value = rule.get();
        boolean post = PlayerCravings.isPostDragonUnlocked(player);
        if (post && value.afterProgressPassiveHungerMultiplier() != null) {
            return value.afterProgressPassiveHungerMultiplier();
        }
        if (!post && value.beforeProgressPassiveHungerMultiplier() != null) {
            return value.beforeProgressPassiveHungerMultiplier();
        }
        return value.passiveHungerMultiplier();
    }

    public static String forcedCategoryOrNull(ServerPlayer player) {
        ResourceLocation dimension = player.level().dimension().location();
        Optional<DimensionRule> rule = ruleFor(dimension);
        // A blank category counts as none.
        if (rule.isPresent() && rule.get().forceCravingCategory() != null && !rule.get().forceCravingCategory().isBlank()) {
            return rule.get().forceCravingCategory();
        }
        return null;
    }

    public static boolean forceFoodFromCategory(ServerPlayer player) {
        ResourceLocation dimension = player.level().dimension().location();
        Optional<DimensionRule> rule = ruleFor(dimension);
        // A null flag counts as false.
        return rule.isPresent() && Boolean.TRUE.equals(rule.get().forceFoodFromCategory());
    }

    /**
     * Only IllegalStateException, thrown while the config is not loaded, is read as disabled.
     */
    private static boolean enabledSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.dimensionRulesEnabled.get();
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }

    /**
     * A file that is not a JSON object, or any other error, is logged and skipped. Without a
     * "dimension" field the file name is used, so "nether.json" becomes the id "nether", which
     * takes the minecraft namespace.
     */
    private static void loadOne(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String dimensionText = getString(json, "dimension", stripExtension(path.getFileName().toString()));
            ResourceLocation dimension = ResourceLocation.tryParse(dimensionText);
            if (dimension == null) {
                SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry dimension rule {} has invalid dimension '{}'.", path, dimensionText);
                return;
            }

            Double passive = getOptionalDouble(json, "passiveHungerMultiplier");
            String category = getString(json, "forceCravingCategory", "");
            // An absent key stays null; unlike config entries, a set category does not turn
            // forcing on.
            Boolean forceFood = json.has("forceFoodFromCategory") ? json.get("forceFoodFromCategory").getAsBoolean() : null;
            // The stage values come from nested objects; a missing or non-object section gives
            // null.
            Double before = getNestedOptionalDouble(json, "beforeProgressUnlock", "passiveHungerMultiplier");
            Double after = getNestedOptionalDouble(json, "afterProgressUnlock", "passiveHungerMultiplier");
            RULES.put(dimension, new DimensionRule(dimension.toString(), passive, category, forceFood, before, after));
        } catch (Exception exception) {
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry could not load dimension rule file {}", path, exception);
        }
    }

    private static Double getNestedOptionalDouble(JsonObject json, String objectKey, String valueKey) {
        if (json.has(objectKey) && json.get(objectKey).isJsonObject()) {
            return getOptionalDouble(json.getAsJsonObject(objectKey), valueKey);
        }
        return null;
    }

    private static Double getOptionalDouble(JsonObject json, String key) {
        // Missing or non-primitive values give null without a warning; a non-numeric string logs a
        // warning. Negatives clamp to 0.
        if (!json.has(key) || !json.get(key).isJsonPrimitive()) {
            return null;
        }
        try {
            return Math.max(0.0D, json.get(key).getAsDouble());
        } catch (Exception invalid) {
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry dimension rule has invalid decimal field '{}'.", key);
            return null;
        }
    }

    /**
     * A missing or non-primitive value gives the fallback; numbers come back as their text.
     */
    private static String getString(JsonObject json, String key, String fallback) {
        JsonElement element = json.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * Only the last dot counts, so "end.rules.json" gives "end.rules"; a name without a dot is
     * returned unchanged.
     */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /**
     * An existing file is never overwritten, so edits survive; a deleted default comes back on the
     * next reload.
     */
    private static void writeDefaultIfMissing(Path path, String text) {
        try {
            if (Files.exists(path)) return;
            Files.writeString(path, text, StandardCharsets.UTF_8);
        } catch (Exception exception) {
            SpiceOfLifeBerry.LOGGER.warn("Spice of Life Berry could not write default dimension config {}", path, exception);
        }
    }

    private static String defaultNetherJson() {
        return """
                {
                  "dimension": "minecraft:the_nether",
                  "passiveHungerMultiplier": 1.25,
                  "forceCravingCategory": "watery",
                  "forceFoodFromCategory": true
                }
                """;
    }

    /**
     * Only stage values are set, so the general multiplier is null for the End.
     */
    private static String defaultEndJson() {
        return """
                {
                  "dimension": "minecraft:the_end",
                  "beforeProgressUnlock": {
                    "passiveHungerMultiplier": 1.5
                  },
                  "afterProgressUnlock": {
                    "passiveHungerMultiplier": 0.45
                  }
                }
                """;
    }
}
