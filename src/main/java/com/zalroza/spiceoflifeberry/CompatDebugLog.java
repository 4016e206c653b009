/*
 * Records food and hunger events for server players in one text file in the game directory's logs
 * folder, but only while both config switches read by enabled() are on. The event helpers build
 * key=value messages, log() checks the gate and adds a timestamp, game tick and player name/UUID,
 * and append() writes the result. Writes and manual clears share one lock, and the file starts
 * over with a header whenever it is missing or has grown past one mebibyte. readLogForClipboard
 * returns the file's text, keeping only its tail when it is long.
 */
package com.zalroza.spiceoflifeberry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

public final class CompatDebugLog {
    /**
     * Locale.ROOT keeps the timestamp text the same whatever the system locale is.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
    /**
     * 1,048,576 bytes; the size is checked before each write, so the file can pass this by one
     * line before the next append resets it.
     */
    private static final long MAX_BYTES = 1024L * 1024L;
    /**
     * Shared by clearLog and append so that a truncate and an append never interleave their
     * writes.
     */
    private static final Object LOCK = new Object();

    private CompatDebugLog() {
    }

    /** Reads both debug gates on every call; logging stays off until the config is loaded. */
    public static boolean enabled() {
        try { return SpiceOfLifeBerryConfig.SERVER.enabled.get() && SpiceOfLifeBerryConfig.SERVER.compatDebugMode.get(); }
        catch (IllegalStateException notLoadedYet) { return false; }
    }

    public static Path logPath() {
        // Resolved again on every call, to <game dir>/logs/spice_of_life_berry_debug_latest.txt.
        return FMLPaths.GAMEDIR.get().resolve("logs").resolve("spice_of_life_berry_debug_latest.txt");
    }

    public static void clearLog() {
        synchronized (LOCK) {
            try {
                Path path = logPath();
                // Creates the logs folder if needed, so the first write does not fail on a fresh
                // game directory.
                Files.createDirectories(path.getParent());
                // TRUNCATE_EXISTING drops all earlier entries and leaves only a "manual-clear"
                // header; I/O errors are swallowed.
                Files.writeString(path, header("manual-clear"), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            } catch (IOException ignored) {
            }
        }
    }

    public static String readLogForClipboard() {
        try {
            Path path = logPath();
            if (!Files.exists(path)) return "SolBerry debug log does not exist yet.";
            String text = Files.readString(path, StandardCharsets.UTF_8);
            // The limit counts chars, not bytes: a 300,000-char log comes back as a marker line
            // plus chars 60,000 to 299,999.
            int maxChars = 240_000;
            if (text.length() <= maxChars) return text;
            return "[SolBerry debug log clipped to last " + maxChars + " chars]\n" + text.substring(text.length() - maxChars);
        } catch (IOException ex) {
            // Errors come back as text for the clipboard instead of being thrown.
            return "Failed to read SolBerry debug log: " + ex.getMessage();
        }
    }

    public static void log(ServerPlayer player, String event, String message) {
        // The gate is checked before the line is formatted and before the file is touched.
        if (!enabled()) return;
        append(line(player, event, message));
    }

    public static void log(Player player, String event, String message) {
        // Only server-side players are logged; any other Player is dropped without output.
        if (player instanceof ServerPlayer serverPlayer) {
            log(serverPlayer, event, message);
        }
    }

    public static void logFoodStarted(ServerPlayer player, ItemStack stack, double exactFood, int visibleFood) {
        // vanillaVisible reads the player's food level at call time, so it can be compared with
        // the visibleFood value passed in.
        log(player, "FOOD_START", "item=" + itemId(stack)
                + " exact=" + fmt(exactFood)
                + " visible=" + visibleFood
                + " vanillaVisible=" + player.getFoodData().getFoodLevel()
                + " effects=" + effects(player));
    }

    public static void logFoodFinished(ServerPlayer player, ItemStack stack, double exactFood, int visibleFood) {
        log(player, "FOOD_FINISH", "item=" + itemId(stack)
                + " exact=" + fmt(exactFood)
                + " visible=" + visibleFood
                + " vanillaVisible=" + player.getFoodData().getFoodLevel()
                + " effects=" + effects(player));
    }

    public static void logVanillaEat(Player player, int nutrition, float saturationModifier, double beforeExact, int visibleAfter, int accumulated, int calls) {
        log(player, "FOODDATA_EAT", "callNutrition=" + nutrition
                + " callSaturation=" + fmt(saturationModifier)
                + " beforeExact=" + fmt(beforeExact)
                + " visibleAfter=" + visibleAfter
                + " accumulatedNutrition=" + accumulated
                + " calls=" + calls);
    }

    public static void logExternalSetFoodLevel(Player player, int before, int after, double beforeExact, double targetExact, String policy) {
        log(player, "EXTERNAL_SET_FOOD", "visibleBefore=" + before
                + " visibleAfter=" + after
                + " delta=" + (after - before)
                + " beforeExact=" + fmt(beforeExact)
                + " targetExact=" + fmt(targetExact)
                + " policy=" + policy);
    }

    public static void logFoodAdjustment(ServerPlayer player, ItemStack stack, double before, double solberryRestore, double vanillaBase,
                                         int realTotal, int realFirst, int calls,
                                         double realBefore, boolean beforeMatched,
                                         double externalBonus, double target) {
        // A NaN realBefore is written as "none" instead of "NaN".
        log(player, "FINAL_EAT_ADJUST", "item=" + itemId(stack)
                + " before=" + fmt(before)
                + " solberryRestore=" + fmt(solberryRestore)
                + " vanillaBase=" + fmt(vanillaBase)
                + " realTotalNutrition=" + realTotal
                + " realFirstNutrition=" + realFirst
                + " eatCalls=" + calls
                + " realBefore=" + (Double.isNaN(realBefore) ? "none" : fmt(realBefore))
                + " beforeMatched=" + beforeMatched
                + " externalBonus=" + fmt(externalBonus)
                + " target=" + fmt(target));
    }

    public static String effects(ServerPlayer player) {
        if (player == null) return "[]";
        List<String> parts = new ArrayList<>();
        // Each effect becomes "id@level:duration" and the list prints as "[a, b]"; an amplifier of
        // 1 with 200 ticks left shows as "@2:200".
        for (MobEffectInstance instance : player.getActiveEffects()) {
            ResourceLocation effectId = BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value());
            // An effect with no registry key is written as "unknown" instead of failing the whole
            // entry.
            String id = effectId == null ? "unknown" : effectId.toString();
            parts.add(id + "@" + (instance.getAmplifier() + 1) + ":" + instance.getDuration());
        }
        return parts.toString();
    }

    public static String itemId(ItemStack stack) {
        // A null or empty stack gives "empty"; an item with no registry key gives "unknown".
        if (stack == null || stack.isEmpty()) return "empty";
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? "unknown" : id.toString();
    }

    private static void append(String line) {
        synchronized (LOCK) {
            try {
                Path path = logPath();
                Files.createDirectories(path.getParent());
                // The file is started fresh when it is missing or too big; the header reason is
                // "create" for a new file and "auto-truncate" for a reset.
                if (!Files.exists(path) || Files.size(path) > MAX_BYTES) {
                    Files.writeString(path, header(Files.exists(path) ? "auto-truncate" : "create"),
                            StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                }
                // Each entry ends with the platform line separator and is appended after any
                // header written above.
                Files.writeString(path, line + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
            } catch (IOException ignored) {
            }
        }
    }

    private static String line(ServerPlayer player, String event, String message) {
        // A tick of -1 marks a missing player or level; otherwise it is the world's total game
        // time.
        long tick = player == null || player.level() == null ? -1L : player.level().getGameTime();
        String name = player == null ? "unknown" : player.getGameProfile().getName();
        String uuid = player == null ? "unknown" : player.getUUID().toString();
        // Produces e.g. "[<time>] tick=1200 player=Name/<uuid> event=FOOD_START item=...".
        return "[" + TIME.format(LocalDateTime.now()) + "] tick=" + tick
                + " player=" + name + "/" + uuid
                + " event=" + event + " " + message;
    }

    private static String header(String reason) {
        return "# Spice of Life: Berry debug log\n"
                + "# reason=" + reason + " created=" + TIME.format(LocalDateTime.now()) + "\n";
    }

    private static String fmt(double value) {
        // Four decimals with a '.' separator in every locale, so 2.5 prints as "2.5000".
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
