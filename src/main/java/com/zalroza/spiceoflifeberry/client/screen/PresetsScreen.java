/*
 * Presets screen that lists built-in presets, each built in code as maps from config field names
 * to values, followed by custom presets decoded from codes in the client config's
 * importedPresetCodes list. Choosing a row updates selectedBuiltIn or selectedCustom and calls
 * init. Each frame the detail panel draws a title, a description, a five-axis radar chart scored
 * from current config merged with the selection's values, and a change list. Applying writes
 * values by reflection into the SERVER and CLIENT config fields, saves both specs and records
 * lastAppliedPresetId. Custom codes are compacted JSON, raw-deflated, Base64url-encoded and
 * prefixed.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodItemRules;
import com.zalroza.spiceoflifeberry.FoodRulesClientMirror;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerry;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Row indices run over the built-in list first and the custom list after it. A selectedCustom of
 * zero or more means a custom row is chosen; selectedBuiltIn is then reset to 0 and ignored by
 * selectedPreset, isSelectedIndex and the detail drawing.
 */
public final class PresetsScreen extends Screen {
    /**
     * GSON only turns config values into JSON trees in toJsonValue, so its pretty printing has no
     * effect on stored text. CODE_GSON writes the compact JSON that is deflated into codes, so
     * changing its settings changes the code text for a given root and therefore the id hashed
     * from that text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Gson CODE_GSON = new Gson();
    /**
     * The collapsed width fixes the left edge of the detail panel. The expanded width is only used
     * while the pointer hovers the list, which then grows over the panel.
     */
    private static final int LIST_W_COLLAPSED = 138;
    private static final int LIST_W_EXPANDED = 320;
    /**
     * Each list row takes 22 px: a 20 px body plus a 2 px gap, matching the ROW_H - 2 used for
     * fills, borders and hover tests.
     */
    private static final int ROW_H = 22;

    /**
     * Selection references stored in lastAppliedPresetId have the form "builtin:<preset id>" or
     * "custom:<imported id>"; selectPresetReference splits on these prefixes.
     */
    private static final String BUILTIN_PRESET_PREFIX = "builtin:";
    private static final String CUSTOM_PRESET_PREFIX = "custom:";
    private static final String DEFAULT_PRESET_REFERENCE = BUILTIN_PRESET_PREFIX + "normal_food_only";
    /**
     * Prefix written in front of every code that encodePresetRoot produces. reloadCustomPresets
     * and storedPresetId use a stored code with this prefix as-is when hashing its id.
     */
    private static final String CLIPBOARD_PRESET_PREFIX = "SBP1:";
    /**
     * Accepted and stripped by decodePresetRoot, but never written; such codes are re-encoded with
     * the current prefix before their id is hashed.
     */
    private static final String LEGACY_CLIPBOARD_PRESET_PREFIX = "SOLBERRY_PRESET_V1:";
    /**
     * Translation keys for the radar axes. Their order must match the stat order in
     * presetProfileStats, and the index sets each axis's angle in profileAngle, with index 0
     * pointing straight up.
     */
    private static final String[] PROFILE_AXIS_KEYS = {
            "spice_of_life_berry.config.presets.profile.hunger",
            "spice_of_life_berry.config.presets.profile.cravings",
            "spice_of_life_berry.config.presets.profile.supplies",
            "spice_of_life_berry.config.presets.profile.rewards",
            "spice_of_life_berry.config.presets.profile.healing"
    };

    private final Screen parent;
    private final List<PresetEntry> builtInPresets = new ArrayList<>();
    private final List<ImportedPreset> customPresets = new ArrayList<>();
    private int selectedBuiltIn = 0;
    /**
     * Index into customPresets, or -1 when a built-in preset is selected. reloadCustomPresets
     * clamps it into -1..size-1 after the list changes.
     */
    private int selectedCustom = -1;
    /**
     * Index of the first list row shown. init and mouseScrolled keep it within
     * 0..totalRows-visibleRows.
     */
    private int scroll = 0;
    /**
     * List expansion from 0.0 (collapsed) to 1.0 (expanded). updateListOpenAnimation eases it
     * toward the hover target every frame.
     */
    private double listOpenProgress = 0.0D;
    /**
     * Time of the previous animation step; 0 marks "not started", so the first frame uses a zero
     * time step instead of the full time since the epoch.
     */
    private long listOpenLastMs = 0L;
    private int changesScroll = 0;
    private int descriptionScroll = 0;
    /**
     * The displayed chart values and the start, target and start time of the current 360 ms blend.
     * They stay null until the first chart draw, when animatedProfileStats fills them all from the
     * first target.
     */
    private double[] displayedProfileStats;
    private double[] profileAnimationStartStats;
    private double[] profileAnimationTargetStats;
    /**
     * Rounded form of the current animation target, from profileSignature; a different signature
     * for a new target restarts the blend.
     */
    private String profileAnimationSignature = "";
    private long profileAnimationStartMs = 0L;
    /**
     * Message shown centered above the bottom buttons. Actions set it to report success or the
     * failure's exception class, and selectRow clears it.
     */
    private Component status = Component.empty();

    /**
     * The order of these calls matters. reloadCustomPresets clamps selectedBuiltIn against the
     * built-in list, so that list must exist first. selectInitialPreset resolves both "builtin:"
     * and "custom:" references, so both lists must be loaded before it runs.
     */
    public PresetsScreen(Screen parent) {
        super(Component.translatable("spice_of_life_berry.config.presets.title"));
        this.parent = parent;
        buildBuiltInPresets();
        reloadCustomPresets();
        selectInitialPreset();
    }

    @Override
    protected void init() {
        // init runs on opening, on resize and directly after every selection change, so existing
        // widgets are cleared first to avoid stacking duplicate buttons. Rebuilding is also what
        // refreshes the delete button's active state.
        clearWidgets();

        int visible = visibleRows();
        int total = totalRows();
        // The selected row is scrolled into view before clamping. For example, 20 rows with 8
        // visible allow scroll values 0..12.
        ensureSelectionVisible(visible);
        scroll = clamp(scroll, 0, Math.max(0, total - visible));
        // Both detail scroll offsets reset because the new selection's text may be shorter; the
        // draw methods also clamp them.
        changesScroll = 0;
        descriptionScroll = 0;

        addTopActionButtons();
        addBottomButtons();
    }

    private int listLeft() {
        return 20;
    }

    private int listTop() {
        return 42;
    }

    private int collapsedListWidth() {
        return LIST_W_COLLAPSED;
    }

    private int expandedListWidth() {
        // One third of the screen width, kept between the two constants. A width of 600 gives 200;
        // 300 gives 100, raised to 138; 1200 gives 400, capped at 320.
        return Math.min(LIST_W_EXPANDED, Math.max(LIST_W_COLLAPSED, width / 3));
    }

    private int currentListWidth() {
        // Linear blend between the two widths. With width 600 and progress 0.5 this is 138 + (200
        // - 138) * 0.5 = 169.
        return (int) Math.round(collapsedListWidth()
                + (expandedListWidth() - collapsedListWidth()) * clamp01(listOpenProgress));
    }

    private int rightX() {
        // Based on the collapsed width, so the detail panel stays put while the list expands over
        // it: 20 + 138 + 32 = 190.
        return listLeft() + collapsedListWidth() + 32;
    }

    private int panelRight() {
        // Never less than 420 px right of the panel's left edge (610 in total). On narrow windows
        // the panel therefore extends to 610 rather than shrinking.
        return Math.max(rightX() + 420, width - 20);
    }

    private boolean bottomButtonsSingleRow() {
        // At 700 px or more the bottom area is treated as one button row. bottomButtonsTopY then
        // reserves space above height - 26 instead of height - 50 for the detail panel and status
        // line.
        return panelRight() - rightX() >= 700;
    }

    private int bottomButtonsTopY() {
        return bottomButtonsSingleRow() ? height - 26 : height - 50;
    }

    private int detailBottomY() {
        // Floor of 150 keeps the detail area from collapsing on very short windows; the chart's Y
        // position is derived from this value.
        return Math.max(150, bottomButtonsTopY() - 12);
    }

    /**
     * Computes every detail-panel rectangle from the screen size and the translated axis label
     * widths. The mouse tests, the scroll limits and the drawing methods all call it, so they
     * agree without storing layout state. A panel at least 620 px wide counts as wide.
     */
    private DetailLayout detailLayout() {
        int x = rightX();
        int right = panelRight() - 4;
        int panelW = Math.max(220, right - x);
        boolean wide = panelW >= 620;

        // Wide panels use a fixed 38 px chart radius; otherwise panelW / 10, kept between 28 and
        // 34. Labels sit 24 px beyond the outer ring.
        int radius = wide ? 38 : Math.min(34, Math.max(28, panelW / 10));
        int labelRadius = radius + 24;
        int maxRightLabel = maxProfileLabelWidth(false);
        int maxLeftLabel = maxProfileLabelWidth(true);

        // Keep the radar graph close to the text, then protect its label width from the right panel edge.
        int chartX = right - labelRadius - maxRightLabel - 10;
        // The chart is kept at least half the panel (and at least 360 px) from the text edge. The
        // final min applies last, so when the two bounds conflict the cap against the right edge
        // wins.
        int minChartX = x + Math.max(360, panelW / 2);
        chartX = Math.max(minChartX, chartX);
        chartX = Math.min(chartX, right - labelRadius - 32);

        // Kept 118 px above the detail bottom but never above y = 140, so on short screens the
        // chart may sit lower than the detail bottom allows.
        int chartY = Math.min(detailBottomY() - 118, wide ? 178 : 176);
        chartY = Math.max(140, chartY);

        int changesLeft = x;
        int changesTop = 112;
        // The preferred change-list width is 36% (wide) or 42% of the panel, clamped to 260..420.
        // For a 786 px wide panel that is 283, so its right edge is x + 283.
        int desiredChangesRight = x + Math.max(260, Math.min(420, (int) Math.round(panelW * (wide ? 0.36D : 0.42D))));
        int profileSafeLeft = chartX - labelRadius - maxLeftLabel - 64;
        // The list stops short of the chart's left labels with 64 px to spare, but is never
        // narrower than 190 px, even if it then overlaps the chart.
        int changesRight = Math.max(changesLeft + 190, Math.min(desiredChangesRight, profileSafeLeft));
        int changesBottom = detailBottomY() - 4;

        // The description stops 18 px before the chart's left label ring; it is at least 260 px
        // wide and never passes the panel's right edge.
        int descriptionRight = Math.max(x + 260, Math.min(right, chartX - labelRadius - 18));
        int textW = Math.max(120, descriptionRight - x);
        return new DetailLayout(x, right, textW, wide, chartX, chartY, radius, changesLeft, changesTop, changesRight, changesBottom);
    }

    /**
     * Uses the same cosine thresholds as drawProfileLabels. With five axes the angles are -90,
     * -18, 54, 126 and 198 degrees, so axes 1 and 2 count as right-hand labels, 3 and 4 as
     * left-hand labels, and the top axis 0, which is centered, counts for neither.
     */
    private int maxProfileLabelWidth(boolean leftSide) {
        int max = 0;
        for (int i = 0; i < PROFILE_AXIS_KEYS.length; i++) {
            double c = Math.cos(profileAngle(i));
            if (leftSide && c < -0.25D || !leftSide && c > 0.25D) {
                max = Math.max(max, font.width(Component.translatable(PROFILE_AXIS_KEYS[i])));
            }
        }
        return max;
    }

    private int topActionY() {
        return 15;
    }

    private int topActionSize() {
        return 20;
    }

    private int topActionGap() {
        return 6;
    }

    /**
     * The four 20 px top buttons are laid out right to left from panelRight with 6 px gaps. For
     * panelRight 980: delete at 958, import at 932, export at 906, create at 880.
     */
    private int topDeleteX() {
        return panelRight() - topActionSize() - 2;
    }

    private int topImportX() {
        return topDeleteX() - topActionGap() - topActionSize();
    }

    private int topExportX() {
        return topImportX() - topActionGap() - topActionSize();
    }

    private int topCreateX() {
        return topExportX() - topActionGap() - topActionSize();
    }

    /**
     * The buttons get empty labels; drawTopActionButtons paints their backdrops and icons each
     * frame from the same position helpers, so both must stay in step. The delete button's active
     * flag and tooltip are fixed here, which is why every selection change calls init.
     */
    private void addTopActionButtons() {
        int y = topActionY();
        int size = topActionSize();

        Button createButton = EditorButton.editorBuilder(Component.empty(), b -> saveCurrentAsCustomPreset())
                .bounds(topCreateX(), y, size, size)
                .build();
        createButton.setTooltip(Tooltip.create(Component.translatable(
                "spice_of_life_berry.config.presets.create_custom.tooltip")));
        addRenderableWidget(createButton);

        Button exportButton = EditorButton.editorBuilder(Component.empty(), b -> openExportCurrentPreset())
                .bounds(topExportX(), y, size, size)
                .build();
        exportButton.setTooltip(Tooltip.create(Component.translatable(
                "spice_of_life_berry.config.presets.export.copy.tooltip")));
        addRenderableWidget(exportButton);

        Button importButton = EditorButton.editorBuilder(Component.empty(), b -> applyPresetFromClipboard())
                .bounds(topImportX(), y, size, size)
                .build();
        importButton.setTooltip(Tooltip.create(Component.translatable(
                "spice_of_life_berry.config.presets.open_folder.tooltip")));
        addRenderableWidget(importButton);

        Button deleteButton = EditorButton.editorBuilder(Component.empty(), b -> deleteSelectedCustomPreset())
                .bounds(topDeleteX(), y, size, size)
                .build();
        // Deleting only works on a custom row; deleteSelectedCustomPreset also checks this and
        // reports the same message.
        deleteButton.active = selectedCustom >= 0;
        deleteButton.setTooltip(Tooltip.create(Component.translatable(selectedCustom >= 0
                ? "spice_of_life_berry.config.presets.delete_custom.tooltip"
                : "spice_of_life_berry.config.presets.status.delete_requires_imported")));
        addRenderableWidget(deleteButton);
    }

    private void addBottomButtons() {
        // The back button sits at the bottom-left under the list, independent of the right-hand
        // button layout.
        int backY = height - 26;
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.back"), b -> onClose())
                .bounds(listLeft(), backY, 92, 20)
                .build());

        int x = rightX();
        int right = panelRight();
        int gap = 8;
        int available = Math.max(220, right - x);

        // Each ButtonSpec becomes one bottom button; a null tooltip means none is set.
        List<ButtonSpec> specs = new ArrayList<>();
        specs.add(new ButtonSpec(Component.translatable("spice_of_life_berry.config.presets.apply"), b -> applySelectedPreset(), null));

        int count = specs.size();
        int y = height - 26;
        // If every spec fits at 160 px or more, all go in one row at equal widths. With one spec
        // and 790 px available, the single button spans all 790 px.
        if (available >= 160 * count + gap * (count - 1)) {
            int buttonW = Math.max(120, (available - gap * (count - 1)) / count);
            for (int i = 0; i < count; i++) {
                addBottomButton(specs.get(i), x + i * (buttonW + gap), y, buttonW);
            }
        } else {
            // Otherwise specs fill two columns: the first pair at height - 50 and every later spec
            // at height - 26.
            int buttonW = Math.max(112, (available - gap) / 2);
            int row1 = height - 50;
            int row2 = height - 26;
            for (int i = 0; i < count; i++) {
                int col = i % 2;
                int row = i / 2;
                addBottomButton(specs.get(i), x + col * (buttonW + gap), row == 0 ? row1 : row2, buttonW);
            }
        }
    }

    private void addBottomButton(ButtonSpec spec, int x, int y, int w) {
        Button button = EditorButton.editorBuilder(spec.label(), spec.action())
                .bounds(x, y, w, 20)
                .build();
        if (spec.tooltip() != null) {
            button.setTooltip(Tooltip.create(spec.tooltip()));
        }
        addRenderableWidget(button);
    }

    /**
     * Removes the selected custom preset from the stored code list. Each code is matched by the id
     * it hashes to, so every stored copy sharing that id goes, and blank entries are dropped too.
     * A failed save is ignored, leaving the in-memory list updated. The selection is cleared
     * before reloading so the rebuilt delete button is inactive.
     */
    private void deleteSelectedCustomPreset() {
        ImportedPreset preset = selectedCustomPreset();
        if (preset == null) {
            status = Component.translatable("spice_of_life_berry.config.presets.status.delete_requires_imported");
            return;
        }

        ArrayList<String> codes = new ArrayList<>();
        for (String code : SpiceOfLifeBerryConfig.CLIENT.importedPresetCodes.get()) {
            if (code == null || code.isBlank()) {
                continue;
            }
            if (!storedPresetId(code).equals(preset.id())) {
                codes.add(code);
            }
        }

        SpiceOfLifeBerryConfig.CLIENT.importedPresetCodes.set(List.copyOf(codes));
        try {
            SpiceOfLifeBerryConfig.CLIENT_SPEC.save();
        } catch (Exception ignored) {
        }

        String deletedName = preset.name();
        selectedCustom = -1;
        reloadCustomPresets();
        init();
        status = Component.translatable("spice_of_life_berry.config.presets.status.deleted_custom", deletedName);
    }

    /**
     * Computes a stored code's id the same way reloadCustomPresets does.
     */
    private String storedPresetId(String code) {
        // A code with the current prefix is hashed exactly as stored, as in reloadCustomPresets.
        // Other codes are decoded and re-encoded so they hash like their canonical form, and codes
        // that fail to decode fall back to hashing the raw text.
        if (code.startsWith(CLIPBOARD_PRESET_PREFIX)) {
            return importedPresetId(code, null);
        }
        try {
            return importedPresetId(encodePresetRoot(decodePresetRoot(code)), null);
        } catch (Exception ex) {
            return importedPresetId(code, null);
        }
    }

    private int visibleRows() {
        // Height left below the list top, minus 64 px for the bottom buttons, in whole rows.
        // Height 480 gives 374 px, or 17 rows. Tiny heights still give one row.
        int available = Math.max(ROW_H, height - listTop() - 64);
        return Math.max(1, available / ROW_H);
    }

    private int totalRows() {
        return builtInPresets.size() + customPresets.size();
    }

    /**
     * List order defines the built-in row indices: five difficulties times three craving modes
     * (15), then four themed presets, then two hunger styles, 21 in all. "normal" comes first, so
     * index 0 is normal_food_only, the same preset as DEFAULT_PRESET_REFERENCE.
     */
    private void buildBuiltInPresets() {
        builtInPresets.clear();
        // Positional arguments: min and max cravings, passive and sleep factors, healing factor,
        // six nutrition stack sizes from the 1-2 tier to 15+, streak days, then the three
        // starvation-stage day counts.
        addDifficultySet("normal", 2, 3, 1.0D, 1.0D, 1.00D, 16, 12, 8, 4, 2, 1, 3, 1.0D, 2.0D, 3.0D);
        addDifficultySet("very_easy", 1, 1, 0.55D, 0.45D, 1.45D, 24, 16, 12, 6, 3, 2, 2, 2.0D, 3.0D, 4.0D);
        addDifficultySet("easy", 1, 2, 0.75D, 0.60D, 1.25D, 24, 16, 12, 6, 3, 2, 3, 2.0D, 3.0D, 4.0D);
        addDifficultySet("hard", 3, 4, 1.30D, 1.30D, 0.80D, 12, 8, 6, 3, 2, 1, 4, 0.75D, 1.5D, 2.5D);
        addDifficultySet("hardcore", 4, 5, 1.65D, 1.60D, 0.65D, 8, 6, 4, 2, 1, 1, 5, 0.50D, 1.0D, 2.0D);

        builtInPresets.add(thematic("minimal", 0, 0, 0.90D, 0.85D, "minimal", List.of("minecraft:bread", "minecraft:apple")));
        builtInPresets.add(thematic("cozy_farming", 1, 2, 0.70D, 0.55D, "cozy", List.of("berry", "apple", "bread", "carrot", "potato", "beetroot", "melon", "pumpkin")));
        builtInPresets.add(thematic("chefs_journey", 2, 4, 1.00D, 1.00D, "chef", List.of("stew", "soup", "pie", "cake", "burger", "sandwich", "meal", "dish", "plate", "salad", "pasta", "rice", "curry")));
        builtInPresets.add(thematic("survival_rations", 2, 3, 1.25D, 1.35D, "rations", List.of("bread", "dried", "jerky", "ration", "biscuit", "stew", "soup")));

        builtInPresets.add(hungerStyle("vanilla_exhaustion", "exhaustion_based", 0.0D, 0.0D, 1.0D, 6.0D, false, false, 0x7FA8D8));
        builtInPresets.add(hungerStyle("passive_exhaustion_blend", "time_and_exhaustion", 17.0D, 1.0D, 1.0D, 6.0D, true, true, 0xB7A05A));
    }

    /**
     * Produces three presets per difficulty, one for each craving mode, with id and translation
     * keys "<difficulty>_<mode>". Craving counts all come from max and the random count is
     * disabled, so previews show a single count. Each map is a LinkedHashMap so apply and preview
     * follow insertion order.
     */
    private void addDifficultySet(String difficulty, int min, int max, double passive, double sleep, double regen,
                                  int stack1To2, int stack3To4, int stack5To6, int stack7To10, int stack11To14, int stack15Plus, int streakDays,
                                  double starve1, double starve2, double starve3) {
        int baseColor = difficultyColor(difficulty);
        for (String mode : List.of("food_only", "category_only", "food_and_category")) {
            // Nudges the difficulty colour per mode so the three rows of one difficulty are
            // distinguishable; see modeAdjustedColor.
            int presetColor = modeAdjustedColor(baseColor, mode);
            // applyValues writes these keys in order. A key without a matching declared config
            // field makes getDeclaredField throw, which ends applySelectedPreset with earlier keys
            // already set in memory and no save.
            Map<String, Object> server = new LinkedHashMap<>();
            server.put("hungerDrainMode", "exhaustion_based");
            server.put("passiveExhaustionMultiplier", 0.0D);
            server.put("actionExhaustionMultiplier", difficultyActionExhaustionMultiplier(difficulty));
            server.put("cravingsAffectActionExhaustion", true);
            server.put("naturalRegenExhaustionPerHeal", 6.0D);
            server.put("randomDailyCravingCountEnabled", false);
            server.put("randomDailyCravingCountMin", max);
            server.put("randomDailyCravingCountMax", max);
            server.put("cravingFoodCount", max);
            server.put("cravingMode", mode);
            server.put("passiveFoodLossPerDay", 0.0D);
            // The sleep factor scales a base of 0.25, rounded to two places: very_easy's 0.45
            // gives 0.1125, stored as 0.11.
            server.put("baseSleepHungerLossPercent", roundTo(0.25D * sleep, 2));
            server.put("postEatingHealingAmountMultiplier", roundTo(regen, 2));
            server.put("postEatingHealingSpeedMultiplier", roundTo(regen, 2));
            server.put("enableFoodStackLimits", true);
            server.put("defaultUncategorizedFoodStackSize", 8);
            server.put("nutritionStack1To2", stack1To2);
            server.put("nutritionStack3To4", stack3To4);
            server.put("nutritionStack5To6", stack5To6);
            server.put("nutritionStack7To10", stack7To10);
            server.put("nutritionStack11To14", stack11To14);
            server.put("nutritionStack15Plus", stack15Plus);
            server.put("desiredFoodStreakRequiredDays", streakDays);
            server.put("cravingDifficultyProfile", difficultyCravingProfile(difficulty));
            server.put("ingredientCravingUnlocksEnabled", false);
            server.put("directFoodDiscoveryUnlocksEnabled", false);
            server.put("requireCookedCravingFood", true);
            server.put("excludeNegativeEffectCravingFoods", true);
            server.put("daysAtZeroHungerBeforeStarvation", starve1);
            server.put("starvationLevel2DaysAtZeroHunger", starve2);
            server.put("starvationLevel3DaysAtZeroHunger", starve3);
            server.put("starvationClearMode", "hunger_above_zero");
            server.put("deathHungerEnabled", true);
            server.put("respawnFoodLevel", difficultyRespawnFoodLevel(difficulty));
            server.put("respawnFoodAfterStarvationDeath", difficultyRespawnStarvationFoodLevel(difficulty));
            server.put("enableBoatRowingSlowdown", true);
            server.put("boatMinSpeedAtZeroHunger", difficultyBoatMinSpeedAtZeroHunger(difficulty));
            server.put("enableSwimmingSlowdown", true);
            server.put("swimmingMinSpeedAtZeroHunger", difficultySwimmingMinSpeedAtZeroHunger(difficulty));
            server.put("hungerPotionBrewingEnabled", true);
            server.put("nauseaPotionBrewingEnabled", true);

            // Every difficulty preset gets the same fixed HUD and inventory layout map.
            Map<String, Object> client = clientLayoutFor(max, mode);
            builtInPresets.add(new PresetEntry(
                    difficulty + "_" + mode,
                    "spice_of_life_berry.config.presets." + difficulty + "_" + mode,
                    "spice_of_life_berry.config.presets." + difficulty + "_" + mode + ".description",
                    server,
                    client,
                    List.of(),
                    presetColor
            ));
        }
    }

    /**
     * Themed presets draw cravings from a configured food pool instead of the whole food list.
     * "minimal" uses food_only cravings; the others use food_and_category. The needles are kept on
     * the entry as its food id hints.
     */
    private PresetEntry thematic(String id, int min, int max, double passive, double sleep, String filterName, List<String> idNeedles) {
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("hungerDrainMode", "exhaustion_based");
        server.put("passiveExhaustionMultiplier", 0.0D);
        server.put("actionExhaustionMultiplier", thematicActionExhaustionMultiplier(id));
        server.put("cravingsAffectActionExhaustion", true);
        server.put("naturalRegenExhaustionPerHeal", 6.0D);
        server.put("randomDailyCravingCountEnabled", false);
        server.put("randomDailyCravingCountMin", max);
        server.put("randomDailyCravingCountMax", max);
        server.put("cravingFoodCount", max);
        server.put("cravingMode", id.equals("minimal") ? "food_only" : "food_and_category");
        server.put("passiveFoodLossPerDay", 0.0D);
        server.put("baseSleepHungerLossPercent", roundTo(0.25D * sleep, 2));
        double healing = thematicHealingMultiplier(id);
        server.put("postEatingHealingAmountMultiplier", healing);
        server.put("postEatingHealingSpeedMultiplier", healing);
        server.put("enableFoodStackLimits", true);
        server.put("defaultUncategorizedFoodStackSize", 8);
        server.put("nutritionStack1To2", 16);
        server.put("nutritionStack3To4", 12);
        server.put("nutritionStack5To6", 8);
        server.put("nutritionStack7To10", 4);
        server.put("nutritionStack11To14", 2);
        server.put("nutritionStack15Plus", 1);
        server.put("foodPoolMode", "configured_list");
        // Scans the food registry once, when the screen is built, so the pool reflects foods
        // FoodDetectionManager knows at that moment.
        server.put("configuredFoodPool", thematicFoodPool(idNeedles));
        server.put("starvationClearMode", "hunger_above_zero");
        server.put("deathHungerEnabled", true);
        server.put("respawnFoodLevel", thematicRespawnFoodLevel(id));
        server.put("respawnFoodAfterStarvationDeath", Math.max(1, thematicRespawnFoodLevel(id) / 2));
        server.put("enableBoatRowingSlowdown", true);
        server.put("boatMinSpeedAtZeroHunger", thematicBoatMinSpeedAtZeroHunger(id));
        server.put("enableSwimmingSlowdown", true);
        server.put("swimmingMinSpeedAtZeroHunger", thematicSwimmingMinSpeedAtZeroHunger(id));
        server.put("hungerPotionBrewingEnabled", true);
        server.put("nauseaPotionBrewingEnabled", true);
        server.put("desiredFoodStreakRequiredDays", thematicStreakRequiredDays(id));
        server.put("cravingDifficultyProfile", switch (id) {
            case "minimal", "cozy_farming" -> "simple";
            case "chefs_journey" -> "hard";
            case "survival_rations" -> "medium";
            default -> "balanced";
        });
        server.put("ingredientCravingUnlocksEnabled", false);
        server.put("directFoodDiscoveryUnlocksEnabled", false);
        server.put("requireCookedCravingFood", true);
        server.put("excludeNegativeEffectCravingFoods", true);

        // "minimal" has zero cravings, but the client layout is given at least 1.
        Map<String, Object> client = clientLayoutFor(Math.max(1, max), id.equals("minimal") ? "food_only" : "food_and_category");
        return new PresetEntry(id,
                "spice_of_life_berry.config.presets." + id,
                "spice_of_life_berry.config.presets." + id + ".description",
                server,
                client,
                idNeedles,
                thematicColor(id));
    }

    /**
     * Hunger-style presets set only hunger, respawn and movement keys. Craving counts, stack
     * limits and other keys are absent, so applying them leaves those settings as they are, and
     * the preview and chart show current values for them.
     */
    private PresetEntry hungerStyle(String id, String drainMode, double passiveLoss, double passiveExhaustion,
                                    double actionExhaustion, double regenExhaustion, boolean damageHunger,
                                    boolean cravingsAffectActionExhaustion, int color) {
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("hungerDrainMode", drainMode);
        server.put("passiveFoodLossPerDay", passiveLoss);
        server.put("passiveExhaustionMultiplier", passiveExhaustion);
        server.put("actionExhaustionMultiplier", actionExhaustion);
        server.put("cravingsAffectActionExhaustion", cravingsAffectActionExhaustion);
        server.put("naturalRegenExhaustionPerHeal", regenExhaustion);
        server.put("damageHungerEnabled", damageHunger);
        server.put("starvationClearMode", "hunger_above_zero");
        server.put("deathHungerEnabled", true);
        // The vanilla_exhaustion id restores full food on every respawn, turns off both slowdowns
        // and uses 1.0 minimum speeds; the other style uses moderated values.
        server.put("respawnFoodLevel", "vanilla_exhaustion".equals(id) ? 20 : 10);
        server.put("respawnFoodAfterStarvationDeath", "vanilla_exhaustion".equals(id) ? 20 : 3);
        server.put("enableBoatRowingSlowdown", !"vanilla_exhaustion".equals(id));
        server.put("boatMinSpeedAtZeroHunger", "vanilla_exhaustion".equals(id) ? 1.0D : 0.70D);
        server.put("enableSwimmingSlowdown", !"vanilla_exhaustion".equals(id));
        server.put("swimmingMinSpeedAtZeroHunger", "vanilla_exhaustion".equals(id) ? 1.0D : 0.55D);
        server.put("hungerPotionBrewingEnabled", true);
        server.put("nauseaPotionBrewingEnabled", true);
        server.put("desiredFoodStreakRequiredDays", 3);
        server.put("cravingDifficultyProfile", "balanced");

        Map<String, Object> client = clientLayoutFor(3, "food_and_category");
        return new PresetEntry(id,
                "spice_of_life_berry.config.presets." + id,
                "spice_of_life_berry.config.presets." + id + ".description",
                server,
                client,
                List.of(),
                color);
    }

    /**
     * Per-difficulty lookups; "normal" and any unknown name fall to the default branch.
     */
    private double difficultyActionExhaustionMultiplier(String difficulty) {
        return switch (difficulty) {
            case "very_easy" -> 0.55D;
            case "easy" -> 0.75D;
            case "hard" -> 1.15D;
            case "hardcore" -> 1.30D;
            default -> 1.0D;
        };
    }

    private int difficultyRespawnFoodLevel(String difficulty) {
        return switch (difficulty) {
            case "very_easy" -> 18;
            case "easy" -> 14;
            case "hard" -> 8;
            case "hardcore" -> 5;
            default -> 10;
        };
    }

    private int difficultyRespawnStarvationFoodLevel(String difficulty) {
        return switch (difficulty) {
            case "very_easy" -> 10;
            case "easy" -> 7;
            case "hard" -> 2;
            case "hardcore" -> 1;
            default -> 4;
        };
    }

    private double difficultyBoatMinSpeedAtZeroHunger(String difficulty) {
        return switch (difficulty) {
            case "very_easy" -> 0.85D;
            case "easy" -> 0.78D;
            case "hard" -> 0.58D;
            case "hardcore" -> 0.45D;
            default -> 0.70D;
        };
    }

    private double difficultySwimmingMinSpeedAtZeroHunger(String difficulty) {
        return switch (difficulty) {
            case "very_easy" -> 0.82D;
            case "easy" -> 0.72D;
            case "hard" -> 0.45D;
            case "hardcore" -> 0.35D;
            default -> 0.55D;
        };
    }

    /**
     * Per-theme lookups; ids without a case get the middle default.
     */
    private int thematicRespawnFoodLevel(String id) {
        return switch (id) {
            case "minimal", "cozy_farming" -> 14;
            case "chefs_journey" -> 12;
            case "survival_rations" -> 8;
            default -> 10;
        };
    }

    private double thematicBoatMinSpeedAtZeroHunger(String id) {
        return switch (id) {
            case "minimal", "cozy_farming" -> 0.78D;
            case "survival_rations" -> 0.55D;
            default -> 0.70D;
        };
    }

    private double thematicSwimmingMinSpeedAtZeroHunger(String id) {
        return switch (id) {
            case "minimal", "cozy_farming" -> 0.72D;
            case "survival_rations" -> 0.45D;
            default -> 0.55D;
        };
    }

    private double thematicActionExhaustionMultiplier(String id) {
        return switch (id) {
            case "minimal", "cozy_farming" -> 0.75D;
            case "survival_rations" -> 1.15D;
            default -> 1.0D;
        };
    }

    private int thematicStreakRequiredDays(String id) {
        return switch (id) {
            case "cozy_farming" -> 2;
            case "survival_rations" -> 4;
            default -> 3;
        };
    }

    private double thematicHealingMultiplier(String id) {
        return switch (id) {
            case "minimal", "cozy_farming" -> 1.25D;
            case "survival_rations" -> 0.90D;
            default -> 1.0D;
        };
    }

    /**
     * A food id joins the pool if its lower-cased text contains any needle or if its item shows at
     * least 4 nutrition. Needles are substrings, so "potato" matches "minecraft:baked_potato", and
     * full ids like "minecraft:bread" work too.
     */
    private List<String> thematicFoodPool(List<String> idNeedles) {
        List<String> out = new ArrayList<>();
        try {
            for (String idText : FoodDetectionManager.allFoodIds()) {
                String lower = idText.toLowerCase(Locale.ROOT);
                boolean nameHit = idNeedles.stream().anyMatch(lower::contains);
                ResourceLocation id = ResourceLocation.tryParse(idText);
                // Ids that don't parse or aren't registered as items count as zero nutrition and
                // can only get in through a needle match.
                Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                double nutrition = item == null ? 0.0D : FoodItemRules.visibleNutritionDouble(new ItemStack(item));
                boolean nutritionHit = nutrition >= 4.0D;
                if (nameHit || nutritionHit) {
                    out.add(idText);
                }
            }
        } catch (Exception ignored) {
        }
        // An empty result falls back to three common vanilla foods, so the pool is never empty.
        if (out.isEmpty()) {
            out.addAll(List.of("minecraft:apple", "minecraft:bread", "minecraft:baked_potato"));
        }
        // Sorted alphabetically before the 80-entry cap, so the cap keeps the first 80 ids in that
        // order.
        out.sort(Comparator.naturalOrder());
        return out.stream().limit(80).toList();
    }


    /**
     * Returns the same fixed layout values whatever the arguments. A fresh LinkedHashMap per call
     * lets each preset own its map.
     */
    private Map<String, Object> clientLayoutFor(int maxCravings, String mode) {
        Map<String, Object> client = new LinkedHashMap<>();
        client.put("hudOffsetX", 6);
        client.put("hudOffsetY", -24);
        client.put("inventoryOffsetX", 0);
        client.put("inventoryOffsetY", -21);
        client.put("hudScale", 0.85D);
        client.put("inventoryScale", 0.85D);
        client.put("hudCloudSizeMultiplier", 1.0D);
        client.put("inventoryCloudSizeMultiplier", 1.0D);
        client.put("hudItemSizeMultiplier", 1.0D);
        client.put("inventoryItemSizeMultiplier", 1.0D);
        client.put("baseHudIconSize", 13);
        client.put("hudIconSizeReductionPerExtraItem", 3);
        client.put("minHudIconSize", 7);
        client.put("baseInventoryIconSize", 20);
        client.put("inventoryIconSizeReductionPerExtraItem", 1);
        client.put("minInventoryIconSize", 12);
        client.put("baseHudIconSpacing", 1);
        client.put("hudSpacingReductionWhenManyItems", 1);
        client.put("minHudIconSpacing", -2);
        client.put("baseInventoryIconSpacing", 2);
        client.put("inventorySpacingReductionWhenManyItems", 1);
        client.put("minInventoryIconSpacing", -2);
        client.put("hudIconSpacing", -2);
        client.put("inventoryIconSpacing", 0);
        client.put("hudRowSpacing", -3);
        client.put("inventoryRowSpacing", -3);
        client.put("hudItemsXOffset", -1);
        client.put("hudItemsYOffset", 1);
        client.put("inventoryItemsXOffset", -1);
        client.put("inventoryItemsYOffset", -1);
        client.put("hudCategoryOffsetX", -10);
        client.put("hudCategoryOffsetY", -1);
        client.put("hudCategoryIconOffsetX", -3);
        client.put("hudCategoryIconOffsetY", 5);
        client.put("inventoryCategoryOffsetX", -25);
        client.put("inventoryCategoryOffsetY", 4);
        client.put("inventoryCategoryIconOffsetX", -18);
        client.put("inventoryCategoryIconOffsetY", 10);
        client.put("categoryMiniCloudScale", 1.0D);
        client.put("categoryMiniCloudSizeMultiplier", 1.0D);
        client.put("categoryMiniIconSizeMultiplier", 0.75D);
        client.put("hudCategoryMiniCloudSizeMultiplier", 0.9198519888991677D);
        client.put("hudCategoryMiniIconSizeMultiplier", 0.6531544865864941D);
        client.put("inventoryCategoryMiniCloudSizeMultiplier", 1.2838575393154485D);
        client.put("inventoryCategoryMiniIconSizeMultiplier", 1.010481036077706D);
        client.put("inventoryStreakXOffset", 0);
        client.put("inventoryStreakYOffset", 0);
        client.put("inventoryStreakSpacing", 3);
        client.put("inventoryStreakScale", 0.7395189639222941D);
        return client;
    }

    /**
     * Rounds half up at the given number of decimals: roundTo(0.1125, 2) scales to 11.25, rounds
     * to 11 and returns 0.11. Negative decimals count as 0.
     */
    private double roundTo(double value, int decimals) {
        double scale = Math.pow(10.0D, Math.max(0, decimals));
        return Math.round(value * scale) / scale;
    }

    /**
     * Returns null while a custom row is selected, so callers must check selectedCustom or handle
     * null. The index is clamped in case it is stale.
     */
    private PresetEntry selectedPreset() {
        if (selectedCustom >= 0) {
            return null;
        }
        if (builtInPresets.isEmpty()) {
            return null;
        }
        return builtInPresets.get(clamp(selectedBuiltIn, 0, builtInPresets.size() - 1));
    }

    private ImportedPreset selectedCustomPreset() {
        if (selectedCustom >= 0 && selectedCustom < customPresets.size()) {
            return customPresets.get(selectedCustom);
        }
        return null;
    }

    private boolean hasImportedPresets() {
        return !customPresets.isEmpty();
    }

    /**
     * Drives the " *" title marker and is evaluated every frame. The target is the current config
     * overlaid with the selection's values. Only the target's keys are compared, so keys the
     * preset leaves out cannot differ. Any exception, such as a config read failure, yields false
     * and hides the marker.
     */
    private boolean selectedTargetDiffersFromCurrentSettings() {
        try {
            Map<String, Object> targetServer;
            Map<String, Object> targetClient;
            ImportedPreset custom = selectedCustomPreset();
            if (custom != null) {
                CustomPresetData data = readCustomPresetData(custom);
                targetServer = mergedConfigValues(SpiceOfLifeBerryConfig.SERVER, data.serverValues());
                targetClient = mergedConfigValues(SpiceOfLifeBerryConfig.CLIENT, data.clientValues());
            } else {
                PresetEntry preset = selectedPreset();
                if (preset == null) {
                    return false;
                }
                targetServer = mergedConfigValues(SpiceOfLifeBerryConfig.SERVER, preset.serverValues());
                targetClient = mergedConfigValues(SpiceOfLifeBerryConfig.CLIENT, preset.clientValues());
            }
            return mapsDiffer(currentConfigValues(SpiceOfLifeBerryConfig.SERVER), targetServer)
                    || mapsDiffer(currentConfigValues(SpiceOfLifeBerryConfig.CLIENT), targetClient);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only keys in right are checked. A key missing from left compares as null, whose string form
     * "null" differs from every value except the text "null". A null map differs from a non-null
     * one.
     */
    private boolean mapsDiffer(Map<String, Object> left, Map<String, Object> right) {
        if (left == null || right == null) {
            return left != right;
        }
        for (Map.Entry<String, Object> entry : right.entrySet()) {
            if (!valuesEqual(left.get(entry.getKey()), entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers compare within 1e-6 regardless of boxed type, so Integer 8 equals Double 8.0.
     * Everything else compares by string form, which matches enum names against stored strings and
     * lists by their "[a, b]" text.
     */
    private boolean valuesEqual(Object left, Object right) {
        if (left instanceof Number a && right instanceof Number b) {
            return Math.abs(a.doubleValue() - b.doubleValue()) < 0.000001D;
        }
        return String.valueOf(left).equals(String.valueOf(right));
    }

    /**
     * Tries the stored reference, then a built-in matching current settings, then the default. A
     * stored normal_food_and_category reference is swapped for the default before lookup, so that
     * preset is never preselected from storage.
     */
    private void selectInitialPreset() {
        String stored = SpiceOfLifeBerryConfig.CLIENT.lastAppliedPresetId.get();
        if ((BUILTIN_PRESET_PREFIX + "normal_food_and_category").equals(stored)) {
            stored = DEFAULT_PRESET_REFERENCE;
        }
        if (selectPresetReference(stored)) {
            return;
        }

        String inferred = inferMatchingBuiltInPresetReference();
        if (selectPresetReference(inferred)) {
            return;
        }

        selectPresetReference(DEFAULT_PRESET_REFERENCE);
    }

    /**
     * References must match an id exactly after the prefix. Custom ids are hashes of code text, so
     * a deleted or re-stored code no longer resolves and the caller falls back. A reference
     * without a known prefix returns false.
     */
    private boolean selectPresetReference(String reference) {
        if (reference == null || reference.isBlank()) {
            return false;
        }

        if (reference.startsWith(BUILTIN_PRESET_PREFIX)) {
            String id = reference.substring(BUILTIN_PRESET_PREFIX.length());
            for (int i = 0; i < builtInPresets.size(); i++) {
                if (builtInPresets.get(i).id().equals(id)) {
                    selectedBuiltIn = i;
                    selectedCustom = -1;
                    return true;
                }
            }
            return false;
        }

        if (reference.startsWith(CUSTOM_PRESET_PREFIX)) {
            String id = reference.substring(CUSTOM_PRESET_PREFIX.length());
            for (int i = 0; i < customPresets.size(); i++) {
                if (customPresets.get(i).id().equals(id)) {
                    selectedCustom = i;
                    selectedBuiltIn = 0;
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Returns the first built-in whose every server and client value equals the current config.
     * Difficulty presets differ in only a few keys, so list order decides ties. Without a match it
     * returns the default reference, never null.
     */
    private String inferMatchingBuiltInPresetReference() {
        Map<String, Object> server = currentConfigValues(SpiceOfLifeBerryConfig.SERVER);
        Map<String, Object> client = currentConfigValues(SpiceOfLifeBerryConfig.CLIENT);

        for (PresetEntry preset : builtInPresets) {
            if (valuesMatch(server, preset.serverValues()) && valuesMatch(client, preset.clientValues())) {
                return BUILTIN_PRESET_PREFIX + preset.id();
            }
        }

        return DEFAULT_PRESET_REFERENCE;
    }

    /**
     * Keys absent from the current config compare as null and count as a mismatch unless the
     * expected value is the text "null".
     */
    private boolean valuesMatch(Map<String, Object> currentValues, Map<String, Object> expectedValues) {
        for (Map.Entry<String, Object> entry : expectedValues.entrySet()) {
            Object current = currentValues.get(entry.getKey());
            if (!valueEquals(current, entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as valuesEqual but with the looser 1e-4 tolerance for numbers.
     */
    private boolean valueEquals(Object a, Object b) {
        if (a instanceof Number an && b instanceof Number bn) {
            return Math.abs(an.doubleValue() - bn.doubleValue()) < 0.0001D;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * Maps the selection to its row (customs come after built-ins) and scrolls the minimum amount.
     * With 8 visible rows, scroll 0 and row 10 selected, scroll becomes 3.
     */
    private void ensureSelectionVisible(int visible) {
        int selectedIndex = selectedCustom >= 0 ? builtInPresets.size() + selectedCustom : selectedBuiltIn;
        if (selectedIndex < 0) {
            return;
        }
        if (selectedIndex < scroll) {
            scroll = selectedIndex;
        }
        if (selectedIndex >= scroll + visible) {
            scroll = selectedIndex - visible + 1;
        }
    }

    /**
     * A null reference is stored as an empty string. Saving only the client spec is enough because
     * this field lives there; a failed save is ignored.
     */
    private void rememberAppliedPreset(String reference) {
        SpiceOfLifeBerryConfig.CLIENT.lastAppliedPresetId.set(reference == null ? "" : reference);
        try {
            SpiceOfLifeBerryConfig.CLIENT_SPEC.save();
        } catch (Exception ignored) {
        }
    }

    /**
     * A custom preset applies from its decoded JSON root, which also restores category and
     * dimension files and saves both specs. A built-in writes its server and client maps, records
     * the reference, then saves. Any exception leaves whatever was already set in memory and
     * reports the exception's class name in the status line.
     */
    private void applySelectedPreset() {
        try {
            ImportedPreset custom = selectedCustomPreset();
            if (custom != null) {
                applyCustomPreset(custom);
                rememberAppliedPreset(CUSTOM_PRESET_PREFIX + custom.id());
                status = Component.translatable("spice_of_life_berry.config.presets.status.applied_custom", custom.name());
                return;
            }
            PresetEntry preset = selectedPreset();
            if (preset == null) {
                return;
            }
            applyValues(SpiceOfLifeBerryConfig.SERVER, preset.serverValues());
            applyValues(SpiceOfLifeBerryConfig.CLIENT, preset.clientValues());
            rememberAppliedPreset(BUILTIN_PRESET_PREFIX + preset.id());
            saveSpecs();
            status = Component.translatable("spice_of_life_berry.config.presets.status.applied",
                    Component.translatable(preset.nameKey()));
        } catch (Exception ex) {
            status = Component.translatable("spice_of_life_berry.config.presets.status.error", ex.getClass().getSimpleName());
            SpiceOfLifeBerry.LOGGER.warn("Failed to apply SolBerry preset", ex);
        }
    }

    private void saveCurrentAsCustomPreset() {
        String name = defaultExportName();
        // The colour offered is the custom preset's, the built-in's, or a colour hashed from the
        // proposed name if no preset resolves.
        int color = selectedCustom >= 0 ? customPresetColor(selectedCustomPreset()) : (selectedPreset() == null ? fallbackColor(name) : selectedPreset().color());
        String description = defaultExportDescription();
        String changes = defaultExportChangesText();
        if (minecraft != null) {
            // The two metadata-screen openers differ only in the trailing flag: true here, false
            // in openExportCurrentPreset.
            minecraft.setScreen(new PresetExportMetadataScreen(this, name, description, changes, toHexColor(color), true));
        }
    }

    private void openExportCurrentPreset() {
        String name = defaultExportName();
        int color = selectedCustom >= 0 ? customPresetColor(selectedCustomPreset()) : (selectedPreset() == null ? fallbackColor(name) : selectedPreset().color());
        String description = defaultExportDescription();
        String changes = defaultExportChangesText();
        if (minecraft != null) {
            minecraft.setScreen(new PresetExportMetadataScreen(this, name, description, changes, toHexColor(color), false));
        }
    }

    /**
     * A custom selection reuses its name unchanged. A built-in's translated name, cut to 80
     * characters, gets the current time appended in yyyy-MM-dd HH:mm form; "Custom" stands in when
     * no name is available.
     */
    String defaultExportName() {
        if (selectedCustom >= 0) {
            return customPresetDisplayName(selectedCustomPreset());
        }
        PresetEntry preset = selectedPreset();
        String prefix = preset == null ? "Custom" : Component.translatable(preset.nameKey()).getString();
        prefix = sanitizeInlineText(prefix, 80);
        if (prefix.isBlank()) {
            prefix = "Custom";
        }
        return prefix + " " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /**
     * Uses the custom description or the built-in's translated one, and falls back to the generic
     * custom description when the result is blank.
     */
    String defaultExportDescription() {
        String text = "";
        if (selectedCustom >= 0) {
            text = readCustomPresetData(selectedCustomPreset()).description();
        } else {
            PresetEntry preset = selectedPreset();
            if (preset != null) {
                text = Component.translatable(preset.descriptionKey()).getString();
            }
        }
        text = sanitizeLongText(text, 110);
        return text.isBlank() ? defaultCustomDescription() : text;
    }

    /**
     * Keeps at most the first two non-blank summary lines, joined by "; ".
     * customChangesFromUserText splits on ';', so the joined text turns back into two separate
     * entries.
     */
    String defaultExportChangesText() {
        List<Component> lines;
        if (selectedCustom >= 0) {
            lines = customPresetSummaryLines(readCustomPresetData(selectedCustomPreset()));
        } else {
            PresetEntry preset = selectedPreset();
            lines = preset == null ? List.of() : previewLines(preset);
        }
        ArrayList<String> out = new ArrayList<>();
        for (Component line : lines) {
            String text = line == null ? "" : sanitizeLongText(line.getString(), 54);
            if (!text.isBlank()) {
                out.add(text);
            }
            // The size check comes after the add, so blank lines don't use up one of the two
            // slots.
            if (out.size() >= 2) {
                break;
            }
        }
        return String.join("; ", out);
    }

    /**
     * The code snapshots the live config and config folders, not the selected preset's stored
     * values; the selection only supplies default metadata. A blank name is replaced by
     * defaultExportName. Any colour other than six hex digits sets bad_color and returns false
     * before any encoding.
     */
    boolean exportCurrentPresetToClipboard(String name, String description, String changesText, String colorText) {
        try {
            String safeName = sanitizeInlineText(name, 0);
            if (safeName.isBlank()) {
                safeName = defaultExportName();
            }
            Integer parsedColor = parseColor(colorText);
            if (parsedColor == null) {
                status = Component.translatable("spice_of_life_berry.config.presets.status.bad_color");
                return false;
            }
            JsonObject root = customPresetRoot(safeName, description, parsedColor, customChangesFromUserText(changesText));
            String encoded = encodePresetRoot(root);
            copyToClipboard(encoded);
            status = Component.translatable("spice_of_life_berry.config.presets.status.saved_custom", safeName);
            return true;
        } catch (Exception ex) {
            status = Component.translatable("spice_of_life_berry.config.presets.status.error", ex.getClass().getSimpleName());
            SpiceOfLifeBerry.LOGGER.warn("Failed to copy SolBerry preset code", ex);
            return false;
        }
    }

    /**
     * Writes the same code as the clipboard export to a .txt file under
     * config/spice_of_life_berry/preset_exports, then asks the file explorer to highlight it. The
     * explorer's result is ignored, so it returns true whenever the file is written.
     */
    boolean exportCurrentPresetToTxt(String name, String description, String changesText, String colorText) {
        try {
            String safeName = sanitizeInlineText(name, 0);
            if (safeName.isBlank()) {
                safeName = defaultExportName();
            }
            Integer parsedColor = parseColor(colorText);
            if (parsedColor == null) {
                status = Component.translatable("spice_of_life_berry.config.presets.status.bad_color");
                return false;
            }
            JsonObject root = customPresetRoot(safeName, description, parsedColor, customChangesFromUserText(changesText));
            String encoded = encodePresetRoot(root);
            Path folder = FMLPaths.CONFIGDIR.get().resolve("spice_of_life_berry").resolve("preset_exports");
            Files.createDirectories(folder);
            // Runs of other characters become underscores and edge underscores are trimmed: "My
            // Preset!" becomes "My_Preset". A name with no usable characters falls back to
            // "solberry_preset".
            String fileBase = safeName.replaceAll("[^a-zA-Z0-9._-]+", "_").replaceAll("^_+|_+$", "");
            if (fileBase.isBlank()) {
                fileBase = "solberry_preset";
            }
            // The second-resolution timestamp keeps repeated exports of one name from overwriting
            // each other.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Path file = folder.resolve(fileBase + "_" + timestamp + ".txt");
            Files.writeString(file, encoded + System.lineSeparator(), StandardCharsets.UTF_8);
            openFileSelectedInSystemExplorer(file);
            status = Component.translatable("spice_of_life_berry.config.presets.status.saved_txt", file.getFileName().toString());
            return true;
        } catch (Exception ex) {
            status = Component.translatable("spice_of_life_berry.config.presets.status.error", ex.getClass().getSimpleName());
            SpiceOfLifeBerry.LOGGER.warn("Failed to export SolBerry preset as txt", ex);
            return false;
        }
    }

    /**
     * Builds the same snapshot code as the exports and adds it to the stored list unless a stored
     * code already hashes to the same id. Identical settings and metadata therefore count as a
     * duplicate. The code is copied to the clipboard either way. The list is then reloaded and the
     * new or existing entry selected.
     */
    boolean createCurrentPresetFromMetadata(String name, String description, String changesText, String colorText) {
        try {
            String safeName = sanitizeInlineText(name, 0);
            if (safeName.isBlank()) {
                safeName = defaultExportName();
            }
            Integer parsedColor = parseColor(colorText);
            if (parsedColor == null) {
                status = Component.translatable("spice_of_life_berry.config.presets.status.bad_color");
                return false;
            }
            JsonObject root = customPresetRoot(safeName, description, parsedColor, customChangesFromUserText(changesText));
            String encoded = encodePresetRoot(root);
            // The encoded text is never blank, so the id comes from it alone and the root argument
            // is not hashed.
            String id = importedPresetId(encoded, root);
            List<String> codes = new ArrayList<>();
            boolean duplicate = false;
            for (String value : SpiceOfLifeBerryConfig.CLIENT.importedPresetCodes.get()) {
                if (value == null || value.isBlank()) {
                    continue;
                }
                codes.add(value);
                if (storedPresetId(value).equals(id)) {
                    duplicate = true;
                }
            }
            if (!duplicate) {
                codes.add(encoded);
                SpiceOfLifeBerryConfig.CLIENT.importedPresetCodes.set(List.copyOf(codes));
                try {
                    SpiceOfLifeBerryConfig.CLIENT_SPEC.save();
                } catch (Exception ignored) {
                }
            }
            copyToClipboard(encoded);
            reloadCustomPresets();
            for (int i = 0; i < customPresets.size(); i++) {
                if (customPresets.get(i).id().equals(id)) {
                    selectedCustom = i;
                    selectedBuiltIn = 0;
                    ensureSelectionVisible(visibleRows());
                    break;
                }
            }
            // init rebuilds the buttons so the delete button becomes active for the new custom
            // selection.
            init();
            status = Component.translatable(duplicate ? "spice_of_life_berry.config.presets.status.create_duplicate" : "spice_of_life_berry.config.presets.status.created_custom", safeName);
            return true;
        } catch (Exception ex) {
            status = Component.translatable("spice_of_life_berry.config.presets.status.error", ex.getClass().getSimpleName());
            SpiceOfLifeBerry.LOGGER.warn("Failed to create SolBerry custom preset", ex);
            return false;
        }
    }

    /**
     * Line breaks and " | " separators become newlines, then the text splits on runs of newlines
     * or semicolons. Each piece is stripped and blanks are dropped, so "a; b | c" gives ["a", "b",
     * "c"].
     */
    private List<String> customChangesFromUserText(String text) {
        ArrayList<String> result = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return List.of();
        }
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n').replace(" | ", "\n");
        for (String line : normalized.split("[\n;]+", -1)) {
            addChangeText(result, line);
        }
        return List.copyOf(result);
    }

    /**
     * Never returns null, so callers can render the result directly.
     */
    Component currentPresetStatus() {
        return status == null ? Component.empty() : status;
    }

    private void updateSelectedCustomPreset() {
        saveCurrentAsCustomPreset();
    }

    /**
     * Builds the full (uncompacted) root. format, encoding and mod are dropped by
     * compactPresetRoot and re-added with the same constants by expandCompactPresetRootIfNeeded.
     * The colour is always "#RRGGBB", and blank change entries are left out.
     */
    private JsonObject customPresetRoot(String name, String description, int color, List<String> changes) {
        JsonObject root = new JsonObject();
        root.addProperty("format", 4);
        root.addProperty("encoding", "deflate+base64url+compact");
        root.addProperty("mod", "spice_of_life_berry");
        root.addProperty("name", sanitizeInlineText(name, 0));
        root.addProperty("description", description == null || description.isBlank() ? defaultCustomDescription() : sanitizeLongText(description, 0));
        root.addProperty("color", toHexColor(color));

        JsonArray changeArray = new JsonArray();
        if (changes != null) {
            for (String change : changes) {
                String clean = sanitizeLongText(change, 0);
                if (!clean.isBlank()) {
                    changeArray.add(clean);
                }
            }
        }
        root.add("changes", changeArray);

        root.add("server", snapshotConfig(SpiceOfLifeBerryConfig.SERVER));
        root.add("client", snapshotConfig(SpiceOfLifeBerryConfig.CLIENT));
        root.add("categories", snapshotFiles("categories"));
        root.add("dimensions", snapshotFiles("dimensions"));
        return root;
    }

    /**
     * Imports the clipboard code into the stored list and selects it without applying any values.
     * The pasted text is re-encoded into canonical form before storing, so a legacy or plain-JSON
     * paste and its canonical code share one id. Any decode or parse error ends in the
     * clipboard_invalid status.
     */
    private void applyPresetFromClipboard() {
        try {
            if (minecraft == null || minecraft.keyboardHandler == null) {
                status = Component.translatable("spice_of_life_berry.config.presets.status.clipboard_unavailable");
                return;
            }

            String raw = minecraft.keyboardHandler.getClipboard();
            if (raw == null || raw.strip().isEmpty()) {
                status = Component.translatable("spice_of_life_berry.config.presets.status.clipboard_empty");
                return;
            }

            JsonObject root = decodePresetRoot(raw);
            String encoded = encodePresetRoot(root);
            String id = importedPresetId(encoded, root);
            String name = importedPresetName(root, id);

            // Null and blank stored entries are dropped here, so they vanish from the config when
            // a new code is saved.
            List<String> codes = new ArrayList<>();
            for (String value : SpiceOfLifeBerryConfig.CLIENT.importedPresetCodes.get()) {
                if (value == null || value.isBlank()) {
                    continue;
                }
                codes.add(value);
            }

            boolean duplicate = false;
            for (String value : codes) {
                if (storedPresetId(value).equals(id)) {
                    duplicate = true;
                    break;
                }
            }

            // A duplicate is neither stored nor saved, but is still selected below so the user
            // lands on the existing entry.
            if (!duplicate) {
                codes.add(encoded);
                SpiceOfLifeBerryConfig.CLIENT.importedPresetCodes.set(List.copyOf(codes));
                try {
                    SpiceOfLifeBerryConfig.CLIENT_SPEC.save();
                } catch (Exception ignored) {
                }
            }

            reloadCustomPresets();
            for (int i = 0; i < customPresets.size(); i++) {
                if (customPresets.get(i).id().equals(id)) {
                    selectedCustom = i;
                    selectedBuiltIn = 0;
                    ensureSelectionVisible(visibleRows());
                    break;
                }
            }
            init();
            status = Component.translatable(duplicate ? "spice_of_life_berry.config.presets.status.import_duplicate" : "spice_of_life_berry.config.presets.status.imported", name);
        } catch (Exception ex) {
            status = Component.translatable("spice_of_life_berry.config.presets.status.clipboard_invalid");
            SpiceOfLifeBerry.LOGGER.warn("Failed to import SolBerry preset code from clipboard", ex);
        }
    }

    /**
     * Compacts the root, serialises it with CODE_GSON, raw-deflates the UTF-8 bytes (nowrap, so no
     * zlib header) at best compression, and Base64url-encodes without padding. The stream closes
     * at the end of the try block, flushing the final deflate block, before finally frees the
     * Deflater's native memory and before the bytes are read.
     */
    private String encodePresetRoot(JsonObject root) throws IOException {
        JsonObject compact = compactPresetRoot(root);
        byte[] plain = CODE_GSON.toJson(compact).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater)) {
            out.write(plain);
        } finally {
            deflater.end();
        }
        return CLIPBOARD_PRESET_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
    }

    /**
     * Accepts the current or legacy prefix or none. Text starting with '{' is parsed as JSON
     * directly; anything else is treated as Base64 of compressed or plain JSON. Either way compact
     * roots are expanded to full form, and failures throw IOException.
     */
    private JsonObject decodePresetRoot(String raw) throws IOException {
        String text = raw == null ? "" : raw.strip();
        if (text.startsWith(CLIPBOARD_PRESET_PREFIX)) {
            text = text.substring(CLIPBOARD_PRESET_PREFIX.length()).strip();
        } else if (text.startsWith(LEGACY_CLIPBOARD_PRESET_PREFIX)) {
            text = text.substring(LEGACY_CLIPBOARD_PRESET_PREFIX.length()).strip();
        }

        if (text.startsWith("{")) {
            JsonElement element = JsonParser.parseString(text);
            if (element == null || !element.isJsonObject()) {
                throw new IOException("Clipboard JSON is not an object");
            }
            return expandCompactPresetRootIfNeeded(element.getAsJsonObject());
        }

        // Whitespace anywhere is removed, so codes wrapped over several lines still decode.
        String body = text.replaceAll("\\s+", "");
        if (body.isBlank()) {
            throw new IOException("Empty SolBerry preset code");
        }

        byte[] encodedBytes = decodeBase64Flexible(body);
        String json = tryInflateUtf8(encodedBytes);
        JsonElement element = JsonParser.parseString(json);
        if (element == null || !element.isJsonObject()) {
            throw new IOException("Decoded SolBerry preset is not a JSON object");
        }
        JsonObject root = expandCompactPresetRootIfNeeded(element.getAsJsonObject());

        // A "mod" string naming anything else rejects the code. A missing or non-string "mod"
        // passes, and expanded compact roots always carry this mod's name.
        if (root.has("mod") && root.get("mod").isJsonPrimitive()) {
            String mod = root.get("mod").getAsString();
            if (!"spice_of_life_berry".equals(mod)) {
                throw new IOException("Preset code is for a different mod: " + mod);
            }
        }
        return root;
    }

    /**
     * Key map: v version, n name, d description, o colour without '#', h changes, s and c
     * positional server and client value arrays, g and w category and dimension file pairs. Empty
     * sections are left out entirely to shorten the code.
     */
    private JsonObject compactPresetRoot(JsonObject root) {
        JsonObject compact = new JsonObject();
        compact.addProperty("v", 2);
        addCompactString(compact, "n", root, "name", 0);
        addCompactString(compact, "d", root, "description", 0);

        String color = stringProperty(root, "color");
        if (!color.isBlank()) {
            compact.addProperty("o", color.startsWith("#") ? color.substring(1) : color);
        }

        if (root.has("changes") && root.get("changes").isJsonArray() && root.getAsJsonArray("changes").size() > 0) {
            compact.add("h", root.getAsJsonArray("changes"));
        }

        if (root.has("server") && root.get("server").isJsonObject()) {
            compact.add("s", compactConfigArray(SpiceOfLifeBerryConfig.SERVER, root.getAsJsonObject("server")));
        }
        if (root.has("client") && root.get("client").isJsonObject()) {
            compact.add("c", compactConfigArray(SpiceOfLifeBerryConfig.CLIENT, root.getAsJsonObject("client")));
        }

        JsonArray categories = compactFilesArray(root.get("categories"));
        if (categories.size() > 0) {
            compact.add("g", categories);
        }

        JsonArray dimensions = compactFilesArray(root.get("dimensions"));
        if (dimensions.size() > 0) {
            compact.add("w", dimensions);
        }

        return compact;
    }

    private void addCompactString(JsonObject compact, String compactKey, JsonObject root, String fullKey, int maxChars) {
        String value = sanitizeLongText(stringProperty(root, fullKey), maxChars);
        if (!value.isBlank()) {
            compact.addProperty(compactKey, value);
        }
    }

    private String stringProperty(JsonObject object, String key) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return "";
        }
        return object.get(key).getAsString();
    }

    /**
     * Position i holds the value for the i-th declared field of the config class after UI-state
     * fields are skipped, or null when the root lacks it. expandConfigArray walks the same list,
     * so adding, removing or reordering fields in the config classes shifts every later position
     * in codes made before the change.
     */
    private JsonArray compactConfigArray(Object config, JsonObject values) {
        JsonArray out = new JsonArray();
        for (Field field : config.getClass().getDeclaredFields()) {
            if (isPresetUiStateField(field.getName())) {
                continue;
            }

            JsonElement value = values == null ? null : values.get(field.getName());
            out.add(value == null ? JsonNull.INSTANCE : value);
        }
        trimTrailingNulls(out);
        return out;
    }

    /**
     * Removes only trailing nulls, stopping at the first real value: [1, null, 2, null, null]
     * becomes [1, null, 2]. Inner nulls must stay to hold positions.
     */
    private void trimTrailingNulls(JsonArray array) {
        for (int i = array.size() - 1; i >= 0; i--) {
            JsonElement value = array.get(i);
            if (value == null || value.isJsonNull()) {
                array.remove(i);
                continue;
            }
            break;
        }
    }

    /**
     * Turns {file, content} objects into two-element arrays. Entries that aren't objects or have a
     * blank name or content are skipped.
     */
    private JsonArray compactFilesArray(JsonElement filesElement) {
        JsonArray out = new JsonArray();
        if (filesElement == null || !filesElement.isJsonArray()) {
            return out;
        }

        for (JsonElement element : filesElement.getAsJsonArray()) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject object = element.getAsJsonObject();
            String file = stringProperty(object, "file");
            String content = stringProperty(object, "content");
            if (file.isBlank() || content.isBlank()) {
                continue;
            }

            JsonArray pair = new JsonArray();
            pair.add(file);
            pair.add(content);
            out.add(pair);
        }
        return out;
    }

    /**
     * A root is treated as compact if it has any of s, c, n or o; otherwise it is already full and
     * returned unchanged. Expansion rebuilds the full keys and runs names and descriptions through
     * the same sanitisers used when writing.
     */
    private JsonObject expandCompactPresetRootIfNeeded(JsonObject root) throws IOException {
        if (root == null) {
            throw new IOException("Missing preset root");
        }
        if (!root.has("s") && !root.has("c") && !root.has("n") && !root.has("o")) {
            return root;
        }

        JsonObject expanded = new JsonObject();
        expanded.addProperty("format", 4);
        expanded.addProperty("encoding", "deflate+base64url+compact");
        expanded.addProperty("mod", "spice_of_life_berry");

        String name = stringProperty(root, "n");
        if (!name.isBlank()) {
            expanded.addProperty("name", sanitizeInlineText(name, 0));
        }

        String description = stringProperty(root, "d");
        if (!description.isBlank()) {
            expanded.addProperty("description", sanitizeLongText(description, 0));
        }

        String color = stringProperty(root, "o");
        if (!color.isBlank()) {
            expanded.addProperty("color", color.startsWith("#") ? color : "#" + color);
        }

        if (root.has("h") && root.get("h").isJsonArray()) {
            expanded.add("changes", root.getAsJsonArray("h"));
        }

        if (root.has("s") && root.get("s").isJsonArray()) {
            expanded.add("server", expandConfigArray(SpiceOfLifeBerryConfig.SERVER, root.getAsJsonArray("s")));
        }
        if (root.has("c") && root.get("c").isJsonArray()) {
            expanded.add("client", expandConfigArray(SpiceOfLifeBerryConfig.CLIENT, root.getAsJsonArray("c")));
        }

        if (root.has("g")) {
            expanded.add("categories", expandFilesArray(root.get("g")));
        }
        if (root.has("w")) {
            expanded.add("dimensions", expandFilesArray(root.get("w")));
        }
        return expanded;
    }

    /**
     * Walks the declared fields in compactConfigArray's order, pairing each with the next array
     * slot. Null slots are skipped so those fields keep their current values on apply. Extra slots
     * past the last field are ignored.
     */
    private JsonObject expandConfigArray(Object config, JsonArray values) {
        JsonObject out = new JsonObject();
        if (values == null) {
            return out;
        }

        int index = 0;
        for (Field field : config.getClass().getDeclaredFields()) {
            if (isPresetUiStateField(field.getName())) {
                continue;
            }

            if (index >= values.size()) {
                break;
            }
            JsonElement value = values.get(index++);
            if (value != null && !value.isJsonNull()) {
                out.add(field.getName(), value);
            }
        }
        return out;
    }

    /**
     * Accepts both full file objects and [file, content] pairs. A pair whose entries aren't
     * primitives throws from getAsString and fails the whole decode.
     */
    private JsonArray expandFilesArray(JsonElement filesElement) {
        JsonArray out = new JsonArray();
        if (filesElement == null || !filesElement.isJsonArray()) {
            return out;
        }

        for (JsonElement element : filesElement.getAsJsonArray()) {
            if (element == null) {
                continue;
            }
            if (element.isJsonObject()) {
                out.add(element);
                continue;
            }
            if (!element.isJsonArray()) {
                continue;
            }

            JsonArray pair = element.getAsJsonArray();
            if (pair.size() < 2) {
                continue;
            }
            JsonObject object = new JsonObject();
            object.addProperty("file", pair.get(0).getAsString());
            object.addProperty("content", pair.get(1).getAsString());
            out.add(object);
        }
        return out;
    }

    /**
     * Pads to a multiple of four, so a 10-character body gets "==". The URL alphabet is tried
     * first, then the standard one; if both fail, one IOException carries both causes as
     * suppressed exceptions.
     */
    private byte[] decodeBase64Flexible(String body) throws IOException {
        String padded = body;
        int remainder = padded.length() % 4;
        if (remainder != 0) {
            padded = padded + "=".repeat(4 - remainder);
        }

        try {
            return Base64.getUrlDecoder().decode(padded);
        } catch (IllegalArgumentException first) {
            try {
                return Base64.getDecoder().decode(padded);
            } catch (IllegalArgumentException second) {
                IOException ex = new IOException("Invalid Base64 preset code");
                ex.addSuppressed(first);
                ex.addSuppressed(second);
                throw ex;
            }
        }
    }

    /**
     * Tries raw deflate first (what encodePresetRoot writes), then gzip, then the bytes as plain
     * UTF-8 JSON starting with '{'. The Inflater is ended in finally either way, and the final
     * error keeps earlier causes as suppressed exceptions.
     */
    private String tryInflateUtf8(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("Empty decoded preset data");
        }

        IOException rawError = null;
        Inflater inflater = new Inflater(true);
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data), inflater)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            rawError = ex;
        } finally {
            inflater.end();
        }

        // Not raw deflate: try gzip, then plain JSON.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException gzipError) {
            String plain = new String(data, StandardCharsets.UTF_8).strip();
            if (plain.startsWith("{")) {
                return plain;
            }
            IOException ex = new IOException("Decoded preset data is not deflate, gzip or JSON");
            if (rawError != null) {
                ex.addSuppressed(rawError);
            }
            ex.addSuppressed(gzipError);
            throw ex;
        }
    }

    /**
     * Throws instead of silently doing nothing, so the export methods' catch blocks report the
     * failure in the status line.
     */
    private void copyToClipboard(String text) throws IOException {
        if (minecraft == null || minecraft.keyboardHandler == null) {
            throw new IOException("Minecraft clipboard is unavailable");
        }
        minecraft.keyboardHandler.setClipboard(text == null ? "" : text);
    }

    private void applyCustomPreset(ImportedPreset preset) throws IOException {
        if (preset == null) {
            throw new IOException("Missing imported preset");
        }
        applyCustomPresetRoot(preset.root());
    }

    /**
     * Only sections present in the root are touched. Server and client values apply first;
     * category files are then written and FoodCategoryManager reloaded so the categories pick them
     * up; dimension files are written without a reload. Both specs are saved last.
     */
    private void applyCustomPresetRoot(JsonObject root) throws IOException {
        if (root == null) {
            throw new IOException("Missing preset root");
        }

        if (root.has("server") && root.get("server").isJsonObject()) {
            applyJsonValues(SpiceOfLifeBerryConfig.SERVER, root.getAsJsonObject("server"));
        }
        if (root.has("client") && root.get("client").isJsonObject()) {
            applyJsonValues(SpiceOfLifeBerryConfig.CLIENT, root.getAsJsonObject("client"));
        }
        if (root.has("categories") && root.get("categories").isJsonArray()) {
            restoreFiles("categories", root.getAsJsonArray("categories"));
            FoodCategoryManager.reload();
        }
        if (root.has("dimensions") && root.get("dimensions").isJsonArray()) {
            restoreFiles("dimensions", root.getAsJsonArray("dimensions"));
        }

        saveSpecs();
    }

    /**
     * These three fields hold the screen's own state. Leaving them out of snapshots, compact
     * arrays, comparisons and apply keeps a preset from overwriting the stored code list, the
     * last-applied reference or the intro flag.
     */
    private boolean isPresetUiStateField(String fieldName) {
        return "lastAppliedPresetId".equals(fieldName)
                || "presetsIntroSeen".equals(fieldName)
                || "importedPresetCodes".equals(fieldName);
    }

    /**
     * Reads each declared field by reflection and records only ConfigValue fields, using
     * toJsonValue for their current values. Fields that can't be read are skipped silently.
     */
    private JsonObject snapshotConfig(Object config) {
        JsonObject object = new JsonObject();
        for (Field field : config.getClass().getDeclaredFields()) {
            if (isPresetUiStateField(field.getName())) {
                continue;
            }
            try {
                Object value = field.get(config);
                if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
                    object.add(field.getName(), toJsonValue(configValue.get()));
                }
            } catch (Exception ignored) {
            }
        }
        return object;
    }

    /**
     * Same field walk as snapshotConfig, but into plain Java values for comparison and scoring:
     * enums become their names and lists become lists of strings.
     */
    private Map<String, Object> currentConfigValues(Object config) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field field : config.getClass().getDeclaredFields()) {
            if (isPresetUiStateField(field.getName())) {
                continue;
            }
            try {
                Object value = field.get(config);
                if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
                    values.put(field.getName(), normalizeConfigValue(configValue.get()));
                }
            } catch (Exception ignored) {
            }
        }
        return values;
    }

    private Object normalizeConfigValue(Object value) {
        if (value instanceof Enum<?> enumValue) {
            return enumValue.name();
        }
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return value;
    }

    /**
     * Preset values replace current ones key by key, and keys the preset lacks keep current
     * values, so charts and comparisons see a complete config.
     */
    private Map<String, Object> mergedConfigValues(Object config, Map<String, Object> overrides) {
        Map<String, Object> values = currentConfigValues(config);
        if (overrides != null) {
            values.putAll(overrides);
        }
        return values;
    }

    private Map<String, Object> jsonObjectToMap(JsonObject object) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (object == null) {
            return values;
        }

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (isPresetUiStateField(entry.getKey())) {
                continue;
            }
            values.put(entry.getKey(), jsonElementToPlainValue(entry.getValue()));
        }
        return values;
    }

    /**
     * Converts imported JSON to plain values for previews and comparisons: JSON null becomes "",
     * arrays keep only their primitive entries as strings, objects become their JSON text, and
     * primitives become Boolean, Number or String.
     */
    private Object jsonElementToPlainValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        if (element.isJsonArray()) {
            List<String> out = new ArrayList<>();
            for (JsonElement value : element.getAsJsonArray()) {
                if (value != null && value.isJsonPrimitive()) {
                    out.add(value.getAsString());
                }
            }
            return out;
        }
        if (!element.isJsonPrimitive()) {
            return element.toString();
        }

        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsNumber();
        }
        return primitive.getAsString();
    }

    /**
     * Captures each regular file in the named config subfolder, sorted by path, as name plus UTF-8
     * text. A missing folder gives an empty array, and unreadable files are skipped.
     */
    private JsonArray snapshotFiles(String childFolder) {
        JsonArray out = new JsonArray();
        Path dir = FMLPaths.CONFIGDIR.get().resolve("spice_of_life_berry").resolve(childFolder);
        if (!Files.isDirectory(dir)) {
            return out;
        }

        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(Files::isRegularFile)
                    .sorted()
                    .forEach(file -> {
                        try {
                            JsonObject entry = new JsonObject();
                            entry.addProperty("file", file.getFileName().toString());
                            entry.addProperty("content", Files.readString(file, StandardCharsets.UTF_8));
                            out.add(entry);
                        } catch (Exception ignored) {
                        }
                    });
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Creates the folder if needed and overwrites files named in the preset. Other files already
     * in the folder are left alone.
     */
    private void restoreFiles(String childFolder, JsonArray files) throws IOException {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("spice_of_life_berry").resolve(childFolder);
        Files.createDirectories(dir);
        for (JsonElement element : files) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            if (!object.has("file") || !object.has("content")) {
                continue;
            }
            String name = object.get("file").getAsString();
            // Names with a path separator or ".." are skipped, so every write stays inside the
            // target folder.
            if (name.contains("/") || name.contains("\\") || name.contains("..")) {
                continue;
            }
            Files.writeString(dir.resolve(name), object.get("content").getAsString(), StandardCharsets.UTF_8);
        }
    }

    private void applyValues(Object config, Map<String, Object> values) throws ReflectiveOperationException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setConfigField(config, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Unlike applyValues, each key is tried on its own: an unknown field, a non-config field or a
     * value that won't convert is skipped and the rest still apply. JSON values convert according
     * to the field's current value type.
     */
    private void applyJsonValues(Object config, JsonObject values) {
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            if (isPresetUiStateField(entry.getKey())) {
                continue;
            }
            try {
                Field field = config.getClass().getDeclaredField(entry.getKey());
                Object fieldValue = field.get(config);
                if (fieldValue instanceof ModConfigSpec.ConfigValue<?> configValue) {
                    Object current = configValue.get();
                    Object converted = fromJsonValue(entry.getValue(), current);
                    setConfigValue(configValue, converted);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Throws NoSuchFieldException for a name the config class doesn't declare; declared fields
     * that aren't ConfigValues are ignored.
     */
    private void setConfigField(Object config, String fieldName, Object rawValue) throws ReflectiveOperationException {
        Field field = config.getClass().getDeclaredField(fieldName);
        Object fieldValue = field.get(config);
        if (fieldValue instanceof ModConfigSpec.ConfigValue<?>) {
            ModConfigSpec.ConfigValue<?> configValue = (ModConfigSpec.ConfigValue<?>) fieldValue;
            Object current = configValue.get();
            Object converted = convertValue(rawValue, current);
            setConfigValue(configValue, converted);
        }
    }

    /**
     * The raw cast lets an already converted Object reach set on a wildcard-typed ConfigValue.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setConfigValue(ModConfigSpec.ConfigValue<?> configValue, Object value) {
        ((ModConfigSpec.ConfigValue) configValue).set(value);
    }

    /**
     * The target type comes from the current value. Numbers are narrowed, so 2.7 becomes 2 for an
     * Integer, and a non-number raw value throws ClassCastException. Enums need the exact constant
     * name. Lists are copied, and a single value becomes a one-element list.
     */
    private Object convertValue(Object rawValue, Object current) {
        if (current instanceof Integer) {
            return ((Number) rawValue).intValue();
        }
        if (current instanceof Long) {
            return ((Number) rawValue).longValue();
        }
        if (current instanceof Double) {
            return ((Number) rawValue).doubleValue();
        }
        if (current instanceof Boolean) {
            return rawValue instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(rawValue));
        }
        if (current instanceof String) {
            return String.valueOf(rawValue);
        }
        if (current instanceof Enum<?> enumValue) {
            return Enum.valueOf(enumValue.getDeclaringClass(), String.valueOf(rawValue));
        }
        if (current instanceof List<?>) {
            return rawValue instanceof List<?> list ? List.copyOf(list) : List.of(String.valueOf(rawValue));
        }
        return rawValue;
    }

    /**
     * JSON null keeps the current value. Scalars use Gson's getters, which throw on incompatible
     * elements. A list field gets the array's primitive entries as strings, or an empty list if
     * the element isn't an array. Unknown types keep the current value.
     */
    private Object fromJsonValue(JsonElement element, Object current) {
        if (element == null || element.isJsonNull()) {
            return current;
        }
        if (current instanceof Integer) {
            return element.getAsInt();
        }
        if (current instanceof Long) {
            return element.getAsLong();
        }
        if (current instanceof Double) {
            return element.getAsDouble();
        }
        if (current instanceof Boolean) {
            return element.getAsBoolean();
        }
        if (current instanceof String) {
            return element.getAsString();
        }
        if (current instanceof Enum<?> enumValue) {
            return Enum.valueOf(enumValue.getDeclaringClass(), element.getAsString());
        }
        if (current instanceof List<?>) {
            List<String> out = new ArrayList<>();
            if (element.isJsonArray()) {
                for (JsonElement value : element.getAsJsonArray()) {
                    if (value != null && value.isJsonPrimitive()) {
                        out.add(value.getAsString());
                    }
                }
            }
            return out;
        }
        return current;
    }

    /**
     * Numbers and booleans stay JSON primitives, enums become their names, lists become arrays of
     * strings, and anything else is stored as its string form.
     */
    private JsonElement toJsonValue(Object value) {
        if (value instanceof Number number) {
            return GSON.toJsonTree(number);
        }
        if (value instanceof Boolean bool) {
            return GSON.toJsonTree(bool);
        }
        if (value instanceof Enum<?> enumValue) {
            return GSON.toJsonTree(enumValue.name());
        }
        if (value instanceof List<?> list) {
            return GSON.toJsonTree(list.stream().map(String::valueOf).toList());
        }
        return GSON.toJsonTree(String.valueOf(value));
    }

    private JsonArray jsonArray(List<String> values) {
        JsonArray arr = new JsonArray();
        for (String value : values) {
            arr.add(value);
        }
        return arr;
    }

    /**
     * Each save is attempted on its own, so a failing server save doesn't stop the client save.
     * acceptLocalConfigSnapshot runs afterwards whatever the saves did.
     */
    private void saveSpecs() {
        try {
            SpiceOfLifeBerryConfig.SERVER_SPEC.save();
        } catch (Exception ignored) {
        }
        try {
            SpiceOfLifeBerryConfig.CLIENT_SPEC.save();
        } catch (Exception ignored) {
        }
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
    }

    /**
     * Rebuilds customPresets from the stored codes. Each code is decoded independently, and a
     * broken one is logged and skipped, so customPresets indices need not match positions in the
     * stored list. Decoded data is cached per preset so drawing doesn't re-parse it every frame.
     */
    private void reloadCustomPresets() {
        customPresets.clear();
        try {
            for (String code : SpiceOfLifeBerryConfig.CLIENT.importedPresetCodes.get()) {
                if (code == null || code.isBlank()) {
                    continue;
                }
                try {
                    JsonObject root = decodePresetRoot(code);
                    // Codes with the current prefix keep their stored text; others are re-encoded,
                    // which uses the current config field order.
                    String encoded = code.startsWith(CLIPBOARD_PRESET_PREFIX) ? code.strip() : encodePresetRoot(root);
                    String id = importedPresetId(encoded, root);
                    customPresets.add(new ImportedPreset(id, importedPresetName(root, id), root, encoded, customPresetData(root), importedPresetColor(root, id)));
                } catch (Exception ex) {
                    SpiceOfLifeBerry.LOGGER.warn("Skipping invalid imported SolBerry preset", ex);
                }
            }
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Failed to load imported SolBerry presets", ex);
        }
        // With 3 customs a stale index of 5 becomes 2; with none, the range -1..-1 forces -1.
        selectedCustom = clamp(selectedCustom, -1, customPresets.size() - 1);
        selectedBuiltIn = clamp(selectedBuiltIn, 0, Math.max(0, builtInPresets.size() - 1));
    }

    private void openPresetsFolder() {
        applyPresetFromClipboard();
    }

    /**
     * Only Windows is handled, where explorer.exe "/select,<path>" opens the folder with the file
     * highlighted; other systems return false. A missing file also returns false.
     */
    private boolean openFileSelectedInSystemExplorer(Path file) {
        try {
            Path normalized = file.toAbsolutePath().normalize();
            if (!Files.isRegularFile(normalized)) {
                return false;
            }

            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                return runWindowsExplorer("/select," + normalized.toString());
            }

            return false;
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Failed to open SolBerry custom preset in Explorer", ex);
            return false;
        }
    }

    /**
     * Creates the folder first so the explorer has something to open; as above, only Windows is
     * handled.
     */
    private boolean openFolderInSystemExplorer(Path folder) {
        try {
            Path normalized = folder.toAbsolutePath().normalize();
            Files.createDirectories(normalized);
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                return runWindowsExplorer(normalized.toString());
            }
            return false;
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Failed to open SolBerry presets folder in Explorer", ex);
            return false;
        }
    }

    /**
     * start() launches the process without waiting, so true means it was started, not that a
     * window appeared.
     */
    private boolean runWindowsExplorer(String argument) {
        try {
            new ProcessBuilder("explorer.exe", argument).start();
            return true;
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Failed to run Windows Explorer for SolBerry presets: {}", argument, ex);
            return false;
        }
    }

    /**
     * Absolute, normalised path to config/spice_of_life_berry/presets.
     */
    private Path presetsFolder() {
        return FMLPaths.CONFIGDIR.get().resolve("spice_of_life_berry").resolve("presets").toAbsolutePath().normalize();
    }

    /**
     * Only the sign of the wheel is used, so each notch moves one line or row, and scrolling up
     * lowers the offset. Description, change list and preset list are checked in that order, and
     * each consumes the event only when it can scroll; otherwise it falls through.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int delta = (int) Math.signum(verticalAmount);

        if (isMouseOverDescription(mouseX, mouseY)) {
            DetailLayout layout = detailLayout();
            int max = maxDescriptionScroll(layout);
            if (max > 0) {
                descriptionScroll = clamp(descriptionScroll - delta, 0, max);
                return true;
            }
        }

        if (isMouseOverChanges(mouseX, mouseY)) {
            DetailLayout layout = detailLayout();
            int max = maxChangesScroll(layout);
            if (max > 0) {
                changesScroll = clamp(changesScroll - delta, 0, max);
                return true;
            }
        }

        if (isMouseOverPresetList(mouseX, mouseY)) {
            int total = totalRows();
            int visible = visibleRows();
            if (total > visible) {
                scroll = clamp(scroll - delta, 0, Math.max(0, total - visible));
                return true;
            }
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // List rows take clicks from any mouse button before the widgets see them, and the test
        // uses the current, possibly expanded, list width.
        int row = presetRowAt(mouseX, mouseY);
        if (row >= 0) {
            selectRow(row);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The animation steps first so this frame's list width and hover tests use the updated
        // progress.
        updateListOpenAnimation(mouseX, mouseY);
        SettingsUi.drawScreenBackground(graphics, width, height);
        super.render(graphics, mouseX, mouseY, partialTick);

        drawTopActionButtons(graphics, mouseX, mouseY);

        // A failure while drawing details becomes the status message and a log warning instead of
        // an exception escaping render.
        try {
            drawSelectedPresetDetails(graphics);
        } catch (Exception ex) {
            status = Component.translatable("spice_of_life_berry.config.presets.status.error", ex.getClass().getSimpleName());
            SpiceOfLifeBerry.LOGGER.warn("Failed to render SolBerry preset details", ex);
        }

        if (status != null && !status.getString().isBlank()) {
            // The status line sits 14 px above the bottom button area but never above y = 30.
            graphics.drawCenteredString(font, status, width / 2, Math.max(30, bottomButtonsTopY() - 14), 0xFFFFD37A);
        }

        // The animated list must be drawn above the detail text/preview. Otherwise the preset names
        // remain hidden under the description and preview panel when the list expands.
        graphics.pose().pushPose();
        // The z offset puts the list in front of everything drawn earlier this frame; push and pop
        // keep it from leaking into later drawing.
        graphics.pose().translate(0.0F, 0.0F, 240.0F);
        drawPresetList(graphics, mouseX, mouseY);
        graphics.pose().popPose();
    }

    /**
     * Painted after super.render at the same rectangles the widgets use, so the custom backdrops
     * and icons sit over the buttons. Delete is greyed and shows no hover whenever no custom row
     * is selected, matching the widget's active flag.
     */
    private void drawTopActionButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        int y = topActionY();
        int size = topActionSize();
        int createX = topCreateX();
        int exportX = topExportX();
        int importX = topImportX();
        int deleteX = topDeleteX();
        boolean canDelete = selectedCustom >= 0;

        drawTopActionButtonBackdrop(graphics, createX, y, size, true, isInside(mouseX, mouseY, createX, y, size));
        drawTopActionButtonBackdrop(graphics, exportX, y, size, true, isInside(mouseX, mouseY, exportX, y, size));
        drawTopActionButtonBackdrop(graphics, importX, y, size, true, isInside(mouseX, mouseY, importX, y, size));
        drawTopActionButtonBackdrop(graphics, deleteX, y, size, canDelete, canDelete && isInside(mouseX, mouseY, deleteX, y, size));

        drawCenteredSymbolIcon(graphics, createX, y, size, "+", 0xFFECECEC);
        drawArrowBarIcon(graphics, exportX, y, size, true, 0xFFECECEC);
        drawArrowBarIcon(graphics, importX, y, size, false, 0xFFECECEC);
        drawTrashIcon(graphics, deleteX, y, size, canDelete ? 0xFFECECEC : 0xFF777777);
    }

    /**
     * Half-open bounds: a 20 px button at x = 100 covers mouse x 100..119.
     */
    private boolean isInside(int mouseX, int mouseY, int x, int y, int size) {
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
    }

    /**
     * Layers a 1 px dark frame, a body, an inner fill, then a top-left highlight and a
     * bottom-right shadow for a bevel. Hover only changes the colours of active buttons.
     */
    private void drawTopActionButtonBackdrop(GuiGraphics graphics, int x, int y, int size, boolean active, boolean hovered) {
        int bg = active ? (hovered ? 0xFF2E2A22 : 0xFF1C1C1C) : 0xFF141414;
        int inner = active ? (hovered ? 0xFF3A3324 : 0xFF262626) : 0xFF1B1B1B;
        int light = active ? (hovered ? 0xFFE2C56D : 0xFF8A8A8A) : 0xFF444444;
        int dark = active ? 0xFF050505 : 0xFF0A0A0A;
        graphics.fill(x, y, x + size, y + size, dark);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, bg);
        graphics.fill(x + 2, y + 2, x + size - 2, y + size - 2, inner);
        graphics.fill(x + 1, y + 1, x + size - 1, y + 2, light);
        graphics.fill(x + 1, y + 1, x + 2, y + size - 1, light);
        graphics.fill(x + 1, y + size - 2, x + size - 1, y + size - 1, 0xFF050505);
        graphics.fill(x + size - 2, y + 1, x + size - 1, y + size - 1, 0xFF050505);
    }

    private void drawCenteredSymbolIcon(GuiGraphics graphics, int x, int y, int size, String symbol, int color) {
        int textW = font.width(symbol);
        int textX = x + (size - textW) / 2;
        // The +1 nudges the glyph down a pixel inside the square.
        int textY = y + (size - font.lineHeight) / 2 + 1;
        graphics.drawString(font, symbol, textX, textY, color, false);
    }

    /**
     * Export draws an up arrow rising from a bar at the bottom; import draws a down arrow falling
     * from a bar at the top. The pixel offsets assume the 20 px button size.
     */
    private void drawArrowBarIcon(GuiGraphics graphics, int x, int y, int size, boolean up, int color) {
        int centerX = x + size / 2;
        int barW = 5;
        int barX = centerX - barW / 2;
        if (up) {
            int headY = y + 5;
            graphics.fill(barX, y + 14, barX + barW, y + 15, color);
            graphics.fill(centerX, y + 8, centerX + 1, y + 14, color);
            drawUpArrowHead(graphics, centerX, headY, color);
        } else {
            int headY = y + 14;
            graphics.fill(barX, y + 5, barX + barW, y + 6, color);
            graphics.fill(centerX, y + 6, centerX + 1, y + 12, color);
            drawDownArrowHead(graphics, centerX, headY, color);
        }
    }

    /**
     * Three rows of widths 1, 3 and 5 with the tip at y; drawDownArrowHead mirrors this with the
     * tip at its y.
     */
    private void drawUpArrowHead(GuiGraphics graphics, int centerX, int y, int color) {
        graphics.fill(centerX, y, centerX + 1, y + 1, color);
        graphics.fill(centerX - 1, y + 1, centerX + 2, y + 2, color);
        graphics.fill(centerX - 2, y + 2, centerX + 3, y + 3, color);
    }

    private void drawDownArrowHead(GuiGraphics graphics, int centerX, int y, int color) {
        graphics.fill(centerX - 2, y - 2, centerX + 3, y - 1, color);
        graphics.fill(centerX - 1, y - 1, centerX + 2, y, color);
        graphics.fill(centerX, y, centerX + 1, y + 1, color);
    }

    /**
     * Lid handle, wider lid, body, and a darker-looking base band, all inset from the 20 px
     * square.
     */
    private void drawTrashIcon(GuiGraphics graphics, int x, int y, int size, int color) {
        int left = x + 6;
        int right = x + size - 6;
        int top = y + 7;
        int bottom = y + size - 5;
        graphics.fill(left + 2, y + 4, right - 2, y + 6, color);
        graphics.fill(left - 1, top, right + 1, top + 2, color);
        graphics.fill(left, top + 2, right, bottom, color);
        graphics.fill(left + 2, bottom - 2, right - 2, bottom, color);
    }

    private void drawPencilBadge(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x + 2, y, x + 8, y + 2, color);
        graphics.fill(x + 1, y + 2, x + 7, y + 4, color);
        graphics.fill(x, y + 4, x + 6, y + 6, color);
        graphics.fill(x + 5, y + 6, x + 7, y + 8, 0xFFECECEC);
    }

    /**
     * Two overlapping 7 px outlined squares offset by 2 px on each axis.
     */
    private void drawImportedBadge(GuiGraphics graphics, int x, int y, int color) {
        graphics.fill(x, y + 2, x + 7, y + 9, 0xFF050505);
        SettingsUi.border(graphics, x, y + 2, x + 7, y + 9, color);
        graphics.fill(x + 2, y, x + 9, y + 7, 0xFF050505);
        SettingsUi.border(graphics, x + 2, y, x + 9, y + 7, color);
    }

    /**
     * Eases progress toward 1 while the pointer is near the collapsed list, else toward 0. The
     * time step is capped at 0.08 s so a stall doesn't jump the animation. At 16 ms and opening
     * speed 9, progress moves 14.4% of the remaining distance per frame, and within 0.005 of the
     * target it snaps.
     */
    private void updateListOpenAnimation(double mouseX, double mouseY) {
        long now = System.currentTimeMillis();
        if (listOpenLastMs == 0L) {
            listOpenLastMs = now;
        }
        double dt = Math.min(0.08D, Math.max(0.0D, (now - listOpenLastMs) / 1000.0D));
        listOpenLastMs = now;

        double target = isMouseOverPresetListExpandedZone(mouseX, mouseY) ? 1.0D : 0.0D;
        // The list opens slightly faster than it collapses.
        double speed = target > listOpenProgress ? 9.0D : 7.0D;
        listOpenProgress += (target - listOpenProgress) * Math.min(1.0D, dt * speed);
        if (Math.abs(target - listOpenProgress) < 0.005D) {
            listOpenProgress = target;
        }
    }

    /**
     * The hover zone follows the collapsed width plus margins, not the expanded one, so the list
     * stays open only while the pointer is within 8 px right of its collapsed edge.
     */
    private boolean isMouseOverPresetListExpandedZone(double mouseX, double mouseY) {
        int left = listLeft();
        int top = listTop();
        int bottom = top + visibleRows() * ROW_H;
        int visibleRight = left + collapsedListWidth();
        return mouseX >= left - 4 && mouseX <= visibleRight + 8 && mouseY >= top - 4 && mouseY <= bottom + 4;
    }

    /**
     * Uses the current animated width, so while the list is open its wider rows take clicks and
     * scrolling.
     */
    private boolean isMouseOverPresetList(double mouseX, double mouseY) {
        int left = listLeft();
        int top = listTop();
        return mouseX >= left && mouseX <= left + currentListWidth()
                && mouseY >= top && mouseY < top + visibleRows() * ROW_H;
    }

    private boolean isMouseOverChanges(double mouseX, double mouseY) {
        DetailLayout layout = detailLayout();
        return mouseX >= layout.changesLeft() && mouseX <= layout.changesRight()
                && mouseY >= layout.changesTop() && mouseY <= layout.changesBottom();
    }

    private boolean isMouseOverDescription(double mouseX, double mouseY) {
        DetailLayout layout = detailLayout();
        int x = layout.textX();
        int y = descriptionTopY();
        int bottom = descriptionBottomY(layout);
        return mouseX >= x && mouseX <= x + layout.textW() && mouseY >= y && mouseY <= bottom;
    }

    private int presetRowAt(double mouseX, double mouseY) {
        if (!isMouseOverPresetList(mouseX, mouseY)) {
            return -1;
        }
        // Example: list top 42, mouse y 90 and scroll 3 give row (90 - 42) / 22 = 2, or index 5.
        // Positions past the last preset return -1.
        int row = ((int) mouseY - listTop()) / ROW_H;
        int index = scroll + row;
        return index >= 0 && index < totalRows() ? index : -1;
    }

    /**
     * Indices below the built-in count select a built-in; higher ones map to a custom index. init
     * rebuilds the delete button to match.
     */
    private void selectRow(int index) {
        if (index < builtInPresets.size()) {
            selectedBuiltIn = index;
            selectedCustom = -1;
        } else {
            selectedCustom = index - builtInPresets.size();
            selectedBuiltIn = 0;
        }
        changesScroll = 0;
        descriptionScroll = 0;
        status = Component.empty();
        init();
    }

    private void drawPresetList(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = listLeft();
        int top = listTop();
        // This local width shadows the screen's width field within the method.
        int width = currentListWidth();
        int visible = visibleRows();
        int bottom = top + visible * ROW_H;
        graphics.drawString(font, Component.translatable("spice_of_life_berry.config.presets.list"), left, 26, 0xFFFFD37A);
        // The backdrop grows more opaque as the list expands.
        int frameAlpha = 0xAA + (int)Math.round(0x46 * clamp01(listOpenProgress));
        graphics.fill(left - 4, top - 4, left + width + 10, bottom + 3, (frameAlpha << 24));
        SettingsUi.border(graphics, left - 4, top - 4, left + width + 10, bottom + 3, listOpenProgress > 0.02D ? 0xFF5F5F5F : 0xFF1F1F1F);

        for (int row = 0; row < visible; row++) {
            int index = scroll + row;
            if (index >= totalRows()) {
                break;
            }
            int y = top + row * ROW_H;
            drawPresetRow(graphics, index, left, y, width, mouseX, mouseY);
        }

        SettingsUi.drawScrollbar(graphics, left + width + 5, top, bottom - 2, totalRows(), visible, scroll);
    }

    private void drawPresetRow(GuiGraphics graphics, int index, int left, int y, int width, int mouseX, int mouseY) {
        boolean selected = isSelectedIndex(index);
        // The bottom 2 px gap of each row is excluded from its hover area.
        boolean hovered = mouseX >= left && mouseX <= left + width && mouseY >= y && mouseY <= y + ROW_H - 2;
        int color = presetColor(index);
        int bg = presetRowBackground(color, selected, hovered);
        int border = selected ? softenColor(color, 0xFFE6E6E6, 0.50D) : (hovered ? 0xFFC8C8C8 : 0xFF7A7A7A);

        graphics.fill(left, y, left + width, y + ROW_H - 2, bg);
        graphics.fill(left + 1, y + 1, left + width - 1, y + 2, selected ? 0x60FFFFFF : 0x30FFFFFF);
        graphics.fill(left + 1, y + ROW_H - 4, left + width - 1, y + ROW_H - 3, 0x55000000);
        SettingsUi.border(graphics, left, y, left + width, y + ROW_H - 2, border);

        Component label = presetLabel(index);
        int textColor = selected ? 0xFFFFFFFF : 0xFFECECEC;
        String clipped = ellipsizeToWidth(label.getString(), Math.max(20, width - 14));
        graphics.drawCenteredString(font, Component.literal(clipped), left + width / 2, y + 6, textColor);
    }

    /**
     * Mixes a fraction of the preset colour into a dark grey, stronger when selected or hovered.
     * For 0xD8B45A unselected and unhovered, red is 46 + 216 * 28 / 255 = 69.
     */
    private int presetRowBackground(int color, boolean selected, boolean hovered) {
        int base = selected ? 0x42 : (hovered ? 0x3A : 0x2E);
        int mix = selected ? 0x46 : (hovered ? 0x2A : 0x1C);
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int rr = clamp(base + r * mix / 255, 0, 255);
        int gg = clamp(base + g * mix / 255, 0, 255);
        int bb = clamp(base + b * mix / 255, 0, 255);
        return (selected ? 0xF8000000 : 0xF0000000) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Blends toward the colour by strength and away from the fallback: 0.5 gives the channel-wise
     * average. The result is always opaque.
     */
    private int softenColor(int color, int fallback, double strength) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int fr = (fallback >> 16) & 0xFF;
        int fg = (fallback >> 8) & 0xFF;
        int fb = fallback & 0xFF;
        int rr = clamp((int) Math.round(fr * (1.0D - strength) + r * strength), 0, 255);
        int gg = clamp((int) Math.round(fg * (1.0D - strength) + g * strength), 0, 255);
        int bb = clamp((int) Math.round(fb * (1.0D - strength) + b * strength), 0, 255);
        return 0xFF000000 | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * A built-in row counts as selected only while no custom is selected, since selectedBuiltIn
     * stays 0 behind a custom selection.
     */
    private boolean isSelectedIndex(int index) {
        return (index < builtInPresets.size() && selectedCustom < 0 && selectedBuiltIn == index)
                || (index >= builtInPresets.size() && selectedCustom == index - builtInPresets.size());
    }

    private int presetColor(int index) {
        return index < builtInPresets.size()
                ? builtInPresets.get(index).color()
                : customPresetColor(customPresets.get(index - builtInPresets.size()));
    }

    private Component presetLabel(int index) {
        if (index < builtInPresets.size()) {
            return Component.translatable(builtInPresets.get(index).nameKey());
        }
        return Component.literal(customPresetDisplayName(customPresets.get(index - builtInPresets.size())));
    }

    /**
     * Custom presets show their literal description and summary; built-ins use translation keys.
     * The chart uses merged values, so keys a preset leaves out are scored from the current
     * config.
     */
    private void drawSelectedPresetDetails(GuiGraphics graphics) {
        DetailLayout layout = detailLayout();
        int titleY = 40;

        int color;
        String titleText;
        Component description;
        Map<String, Object> server;
        Map<String, Object> client;
        List<Component> changes;

        if (selectedCustom >= 0) {
            ImportedPreset custom = selectedCustomPreset();
            CustomPresetData data = readCustomPresetData(custom);
            color = customPresetColor(custom);
            titleText = customPresetDisplayName(custom);
            description = Component.literal(data.description());
            server = mergedConfigValues(SpiceOfLifeBerryConfig.SERVER, data.serverValues());
            client = mergedConfigValues(SpiceOfLifeBerryConfig.CLIENT, data.clientValues());
            changes = customPresetSummaryLines(data);
        } else {
            PresetEntry preset = selectedPreset();
            if (preset == null) {
                return;
            }
            color = preset.color();
            titleText = Component.translatable(preset.nameKey()).getString();
            description = Component.translatable(preset.descriptionKey());
            server = mergedConfigValues(SpiceOfLifeBerryConfig.SERVER, preset.serverValues());
            client = mergedConfigValues(SpiceOfLifeBerryConfig.CLIENT, preset.clientValues());
            changes = previewLines(preset);
        }

        drawPresetTitle(graphics, titleText, layout, titleY);

        drawDescriptionBlock(graphics, description, layout);

        drawPresetProfile(graphics, server, client, layout.chartX(), layout.chartY(), layout.chartRadius(), color);

        drawChangesBlock(graphics, changes, layout);
    }

    private void drawPresetTitle(GuiGraphics graphics, String titleText, DetailLayout layout, int y) {
        String title = sanitizeInlineText(titleText, 0);
        // Marks a preset whose apply would change current settings. The check reads every config
        // field by reflection, and it runs every frame.
        if (selectedTargetDiffersFromCurrentSettings()) {
            title = title + " *";
        }
        String clipped = ellipsizeToWidth(title, Math.max(40, layout.textW()));
        graphics.drawString(font, Component.literal(clipped), layout.textX(), y, 0xFFE9D9A8);
    }

    private int descriptionTopY() {
        return 60;
    }

    /**
     * At most 44 px (four 11 px lines) below the description top, less when the change list starts
     * higher.
     */
    private int descriptionBottomY(DetailLayout layout) {
        return Math.min(layout.changesTop() - 8, descriptionTopY() + 44);
    }

    /**
     * The offset is clamped on every draw, so text that got shorter can't leave it past the end.
     * The scissor stops 6 px early to leave room for the scrollbar.
     */
    private void drawDescriptionBlock(GuiGraphics graphics, Component text, DetailLayout layout) {
        int x = layout.textX();
        int y = descriptionTopY();
        int width = Math.max(60, layout.textW());
        int bottom = descriptionBottomY(layout);
        List<String> lines = wrappedTextLines(text == null ? "" : text.getString(), width);
        int lineH = 11;
        int visible = Math.max(1, (bottom - y) / lineH);
        int max = Math.max(0, lines.size() - visible);
        descriptionScroll = clamp(descriptionScroll, 0, max);

        graphics.enableScissor(x, y, x + width - 6, bottom);
        int yy = y;
        for (int i = descriptionScroll; i < lines.size() && i < descriptionScroll + visible; i++) {
            graphics.drawString(font, lines.get(i), x, yy, 0xFFC9B9A0, false);
            yy += lineH;
        }
        graphics.disableScissor();

        if (max > 0) {
            SettingsUi.drawScrollbar(graphics, x + width - 5, y, bottom, lines.size(), visible, descriptionScroll);
        }
    }

    /**
     * A header, then wrapped lines starting 14 px below it at 12 px spacing, indented 8 px and
     * clipped to the block. maxChangesScroll repeats this geometry to bound changesScroll.
     */
    private void drawChangesBlock(GuiGraphics graphics, List<Component> changes, DetailLayout layout) {
        int x = layout.changesLeft();
        int y = layout.changesTop();
        int width = Math.max(80, layout.changesRight() - layout.changesLeft());
        int bottom = layout.changesBottom();

        graphics.drawString(font, Component.translatable("spice_of_life_berry.config.presets.changes"), x, y, 0xFFFFD37A);
        List<String> wrapped = wrappedChangeStrings(changes, width - 12);
        int lineH = 12;
        int visible = Math.max(1, (bottom - (y + 14)) / lineH);
        int max = Math.max(0, wrapped.size() - visible);
        changesScroll = clamp(changesScroll, 0, max);

        int yy = y + 14;
        graphics.enableScissor(x, y + 14, x + width - 7, bottom);
        for (int i = changesScroll; i < wrapped.size() && i < changesScroll + visible; i++) {
            String line = wrapped.get(i);
            if (!line.isBlank()) {
                graphics.drawString(font, line, x + 8, yy, 0xCFE0FF);
            }
            yy += lineH;
        }
        graphics.disableScissor();

        if (max > 0) {
            SettingsUi.drawScrollbar(graphics, x + width - 5, y + 14, bottom, wrapped.size(), visible, changesScroll);
        }
    }

    /**
     * Each entry's lines are wrapped separately: the first gets a bullet prefix and continuations
     * a two-space indent. A blank line follows every entry, and trailing blanks are removed at the
     * end.
     */
    private List<String> wrappedChangeStrings(List<Component> lines, int width) {
        List<String> out = new ArrayList<>();
        int safeWidth = Math.max(48, width);
        for (Component line : lines) {
            String raw = line == null ? "" : line.getString();
            List<String> parts = splitCustomTextLines(raw);
            if (parts.isEmpty()) {
                parts = List.of("");
            }
            boolean firstPart = true;
            for (String part : parts) {
                splitPlainChangeLine(out, firstPart ? "• " : "  ", part, safeWidth);
                firstPart = false;
            }
            out.add("");
        }
        while (!out.isEmpty() && out.get(out.size() - 1).isBlank()) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    /**
     * Wraps one line, with later pieces indented two spaces. At least 16 px per piece is allowed
     * so a narrow width still makes progress. Empty text adds just the prefix with its trailing
     * space removed.
     */
    private void splitPlainChangeLine(List<String> out, String firstPrefix, String text, int width) {
        String remaining = text == null ? "" : text.strip();
        String prefix = firstPrefix == null ? "" : firstPrefix;
        boolean first = true;
        if (remaining.isEmpty()) {
            out.add(prefix.stripTrailing());
            return;
        }
        while (!remaining.isEmpty()) {
            String activePrefix = first ? prefix : "  ";
            int available = Math.max(16, width - font.width(activePrefix));
            String part = takeWrappedPart(remaining, available);
            out.add(activePrefix + part);
            remaining = remaining.substring(part.length()).stripLeading();
            first = false;
        }
    }

    /**
     * Takes the widest prefix that fits, then prefers a break after the last space or '/' when it
     * falls at 8 characters or later and in the second half. Example: "alpha beta gam" breaks to
     * "alpha beta". If nothing fits, one character is taken so callers' loops always advance.
     */
    private String takeWrappedPart(String text, int width) {
        String part = font.plainSubstrByWidth(text, width);
        if (part == null || part.isEmpty()) {
            return text.substring(0, Math.min(1, text.length()));
        }
        if (part.length() >= text.length()) {
            return part;
        }
        int lastSpace = Math.max(part.lastIndexOf(' '), part.lastIndexOf('/'));
        if (lastSpace >= Math.max(8, part.length() / 2)) {
            return part.substring(0, lastSpace + 1).stripTrailing();
        }
        return part.stripTrailing();
    }

    /**
     * Text that fits is returned unchanged; otherwise as much as fits next to "…" is kept,
     * trailing spaces dropped.
     */
    private String ellipsizeToWidth(String text, int width) {
        String safe = text == null ? "" : text;
        if (font.width(safe) <= width) {
            return safe;
        }
        String suffix = "…";
        int suffixW = font.width(suffix);
        String part = font.plainSubstrByWidth(safe, Math.max(1, width - suffixW));
        return (part == null ? "" : part.stripTrailing()) + suffix;
    }

    /**
     * Normalises line endings, turns tabs into spaces and drops blank lines, so the result never
     * contains empty entries.
     */
    private List<String> splitCustomTextLines(String text) {
        ArrayList<String> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        for (String part : normalized.split("\n", -1)) {
            String clean = part.replace('\t', ' ').strip();
            if (!clean.isBlank()) {
                out.add(clean);
            }
        }
        return out;
    }

    /**
     * Collapses all whitespace runs to single spaces. A positive maxChars cuts to maxChars - 1
     * characters plus "…", so 80 gives a result of 80 characters; 0 means no limit.
     */
    private String sanitizeInlineText(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        String clean = text.replace("\r", " ").replace("\n", " ").replace('\t', ' ').replaceAll("\\s+", " ").strip();
        if (maxChars > 0 && clean.length() > maxChars) {
            clean = clean.substring(0, Math.max(1, maxChars - 1)).stripTrailing() + "…";
        }
        return clean;
    }

    /**
     * Recomputes the change lines and repeats drawChangesBlock's 12 px line height, 14 px header
     * and width, so the scroll limit matches the drawn line count. Change one and the other must
     * change with it.
     */
    private int maxChangesScroll(DetailLayout layout) {
        List<Component> lines;
        if (selectedCustom >= 0) {
            lines = customPresetSummaryLines(readCustomPresetData(selectedCustomPreset()));
        } else {
            PresetEntry preset = selectedPreset();
            lines = preset == null ? List.of() : previewLines(preset);
        }
        int visible = Math.max(1, (layout.changesBottom() - (layout.changesTop() + 14)) / 12);
        return Math.max(0, wrappedChangeStrings(lines, Math.max(40, layout.changesRight() - layout.changesLeft() - 12)).size() - visible);
    }

    /**
     * Mirrors drawDescriptionBlock's 11 px lines and wrap width to find how far the description
     * can scroll.
     */
    private int maxDescriptionScroll(DetailLayout layout) {
        Component text;
        if (selectedCustom >= 0) {
            text = Component.literal(readCustomPresetData(selectedCustomPreset()).description());
        } else {
            PresetEntry preset = selectedPreset();
            text = preset == null ? Component.empty() : Component.translatable(preset.descriptionKey());
        }
        int visible = Math.max(1, (descriptionBottomY(layout) - descriptionTopY()) / 11);
        return Math.max(0, wrappedTextLines(text.getString(), Math.max(40, layout.textW())).size() - visible);
    }

    /**
     * Wraps each paragraph with the same word-break rule as the change list, 8 px narrower than
     * the given width. Empty text yields a single empty line so line counts stay at least 1.
     */
    private List<String> wrappedTextLines(String text, int width) {
        ArrayList<String> out = new ArrayList<>();
        for (String paragraph : splitCustomTextLines(text)) {
            if (paragraph.isBlank()) {
                out.add("");
                continue;
            }
            String remaining = paragraph.strip();
            while (!remaining.isEmpty()) {
                String part = takeWrappedPart(remaining, Math.max(32, width - 8));
                out.add(part);
                remaining = remaining.substring(Math.min(part.length(), remaining.length())).stripLeading();
            }
        }
        if (out.isEmpty()) {
            out.add("");
        }
        return out;
    }

    /**
     * Uses the font's own splitter and returns the y just below the last line, 11 px per line.
     */
    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            graphics.drawString(font, line, x, y, color);
            y += 11;
        }
        return y;
    }

    /**
     * Draws four grid pentagons at quarter steps of the radius, five spokes, then the animated
     * data outline in the preset colour forced opaque, with labels 24 px outside the outer ring.
     */
    private void drawPresetProfile(GuiGraphics graphics, Map<String, Object> server, Map<String, Object> client, int cx, int cy, int radius, int presetColor) {
        int[] gridColor = new int[] {0xFF353535, 0xFF474747, 0xFF595959, 0xFF6B6B6B};
        for (int level = 1; level <= 4; level++) {
            int r = Math.max(1, radius * level / 4);
            drawProfilePolygon(graphics, cx, cy, r, null, gridColor[level - 1], false);
        }
        drawProfileSpokes(graphics, cx, cy, radius, 0xFF6B6B6B);

        double[] target = presetProfileStats(server, client);
        double[] stats = animatedProfileStats(target);
        int dataColor = 0xFF000000 | (presetColor & 0xFFFFFF);
        drawProfilePolygon(graphics, cx, cy, radius, stats, dataColor, false);
        drawProfileLabels(graphics, cx, cy, radius + 24, stats);
    }

    /**
     * The first call snaps to the target. A new target restarts the blend from the values
     * currently shown, so a change mid-animation continues without a jump. The blend lasts 360 ms
     * with smoothstep easing: a linear t of 0.25 becomes 0.0625 * 2.5 = 0.156.
     */
    private double[] animatedProfileStats(double[] target) {
        String signature = profileSignature(target);
        long now = System.currentTimeMillis();
        if (displayedProfileStats == null) {
            displayedProfileStats = copyStats(target);
            profileAnimationStartStats = copyStats(target);
            profileAnimationTargetStats = copyStats(target);
            profileAnimationSignature = signature;
            profileAnimationStartMs = now;
            return copyStats(displayedProfileStats);
        }
        if (!signature.equals(profileAnimationSignature)) {
            profileAnimationStartStats = copyStats(displayedProfileStats);
            profileAnimationTargetStats = copyStats(target);
            profileAnimationSignature = signature;
            profileAnimationStartMs = now;
        }
        double t = clamp01((now - profileAnimationStartMs) / 360.0D);
        t = t * t * (3.0D - 2.0D * t);
        for (int i = 0; i < displayedProfileStats.length; i++) {
            displayedProfileStats[i] = profileAnimationStartStats[i] + (profileAnimationTargetStats[i] - profileAnimationStartStats[i]) * t;
        }
        return copyStats(displayedProfileStats);
    }

    private double[] copyStats(double[] source) {
        double[] out = new double[source.length];
        System.arraycopy(source, 0, out, 0, source.length);
        return out;
    }

    /**
     * Rounds each clamped stat to 1/10000 and joins with '|': [0.5, 0.123456] gives "5000|1235".
     * Tiny float noise therefore doesn't restart the animation.
     */
    private String profileSignature(double[] stats) {
        StringBuilder builder = new StringBuilder();
        for (double stat : stats) {
            if (builder.length() > 0) {
                builder.append('|');
            }
            builder.append(Math.round(clamp01(stat) * 10000.0D));
        }
        return builder.toString();
    }

    private void drawProfileSpokes(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int i = 0; i < PROFILE_AXIS_KEYS.length; i++) {
            double angle = profileAngle(i);
            int x = cx + (int) Math.round(Math.cos(angle) * radius);
            int y = cy + (int) Math.round(Math.sin(angle) * radius);
            drawLine(graphics, cx, cy, x, y, color);
        }
    }

    /**
     * Null stats draw a full regular pentagon, used for the grid. Stats are clamped to 0..1, and
     * each vertex sits on its spoke at that fraction of the radius.
     */
    private void drawProfilePolygon(GuiGraphics graphics, int cx, int cy, int radius, double[] stats, int color, boolean drawPoints) {
        int count = PROFILE_AXIS_KEYS.length;
        int[] xs = new int[count];
        int[] ys = new int[count];
        for (int i = 0; i < count; i++) {
            double value = stats == null ? 1.0D : clamp01(stats[i]);
            double angle = profileAngle(i);
            xs[i] = cx + (int) Math.round(Math.cos(angle) * radius * value);
            ys[i] = cy + (int) Math.round(Math.sin(angle) * radius * value);
        }
        for (int i = 0; i < count; i++) {
            int next = (i + 1) % count;
            drawLine(graphics, xs[i], ys[i], xs[next], ys[next], color);
        }
        if (drawPoints) {
            for (int i = 0; i < count; i++) {
                graphics.fill(xs[i] - 2, ys[i] - 2, xs[i] + 3, ys[i] + 3, color);
            }
        }
    }

    /**
     * Labels left of centre end at their anchor, labels right of it start there, and near-vertical
     * ones are centered; the thresholds must match maxProfileLabelWidth. The -4 roughly centres
     * the text on the anchor vertically.
     */
    private void drawProfileLabels(GuiGraphics graphics, int cx, int cy, int labelRadius, double[] stats) {
        for (int i = 0; i < PROFILE_AXIS_KEYS.length; i++) {
            double angle = profileAngle(i);
            Component label = Component.translatable(PROFILE_AXIS_KEYS[i]);
            int x = cx + (int) Math.round(Math.cos(angle) * labelRadius);
            int y = cy + (int) Math.round(Math.sin(angle) * labelRadius) - 4;
            int width = font.width(label);
            double c = Math.cos(angle);
            if (c < -0.25D) {
                x -= width;
            } else if (c <= 0.25D) {
                x -= width / 2;
            }
            graphics.drawString(font, label, x, y, 0xFFE9D9A8);
        }
    }

    /**
     * Index 0 points up (screen y grows downward) and later axes step clockwise by 360 / 5 = 72
     * degrees.
     */
    private double profileAngle(int index) {
        return -Math.PI / 2.0D + Math.PI * 2.0D * index / PROFILE_AXIS_KEYS.length;
    }

    /**
     * Integer Bresenham line drawing one pixel per fill, both endpoints included.
     */
    private void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        int x = x0;
        int y = y0;
        while (true) {
            graphics.fill(x, y, x + 1, y + 1, color);
            if (x == x1 && y == y1) {
                break;
            }
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /**
     * Array order must match PROFILE_AXIS_KEYS.
     */
    private double[] presetProfileStats(Map<String, Object> server, Map<String, Object> client) {
        return new double[] {
                statHunger(server),
                statCravings(server),
                statSupplies(server),
                statRewards(server),
                statHealing(server)
        };
    }

    /**
     * Sums weighted parts and clamps to 0..1. For a normal difficulty preset with no elytra keys
     * and damage hunger left at its default: 0.05 + 0.10 (exhaustion mode) + 0.11 (action 1.0) +
     * 0.05 (sleep 0.25) + 0.0225 (elytra default 2.5) + 0.04 ≈ 0.37.
     */
    private double statHunger(Map<String, Object> server) {
        String mode = str(server, "hungerDrainMode", "time_and_exhaustion");
        double passiveLoss = num(server, "passiveFoodLossPerDay", 17.0D);
        double passiveExhaustion = num(server, "passiveExhaustionMultiplier", 1.0D);
        double actionExhaustion = num(server, "actionExhaustionMultiplier", 1.0D);
        double sleepLoss = num(server, "baseSleepHungerLossPercent", 0.25D);
        double elytra = Math.max(num(server, "elytraMultiplier", 2.0D), num(server, "elytraFireworkMultiplier", 2.5D));

        double score = 0.05D;
        if ("time_based".equals(mode)) {
            score += 0.18D + clamp01(passiveLoss / 20.0D) * 0.42D;
        } else if ("time_and_exhaustion".equals(mode)) {
            score += 0.22D + clamp01(passiveLoss / 20.0D) * clamp01(passiveExhaustion / 2.0D) * 0.38D;
        } else if ("exhaustion_based".equals(mode)) {
            score += 0.10D;
        }
        score += clamp01(actionExhaustion / 2.0D) * 0.22D;
        score += clamp01(sleepLoss / 0.50D) * 0.10D;
        score += clamp01((elytra - 1.0D) / 4.0D) * 0.06D;
        if (bool(server, "damageHungerEnabled", true)) {
            score += 0.04D;
        }
        return clamp01(score);
    }

    /**
     * With the random count off, the fixed count is used. Example: 3 cravings in food_and_category
     * mode give 0.08 + 0.375 * 0.44 + 0.78 * 0.28 ≈ 0.46 before the optional eat-when-full and
     * streak bonuses.
     */
    private double statCravings(Map<String, Object> server) {
        int count = bool(server, "randomDailyCravingCountEnabled", false)
                ? (int) Math.round(num(server, "randomDailyCravingCountMax", 3.0D))
                : (int) Math.round(num(server, "cravingFoodCount", 2.0D));
        String mode = str(server, "cravingMode", "food_only");
        double modePressure = switch (mode) {
            case "category_only" -> 0.42D;
            case "food_and_category" -> 0.78D;
            default -> 0.62D;
        };
        double score = 0.08D + clamp01(count / 8.0D) * 0.44D + modePressure * 0.28D;
        if (bool(server, "allowEatingDesiredFoodWhenFull", true)) {
            score += 0.05D;
        }
        if (bool(server, "allowEatingDesiredCategoryWhenFull", false)) {
            score += 0.04D;
        }
        if (bool(server, "desiredFoodStreakEnabled", true)) {
            score += clamp01(num(server, "desiredFoodStreakRequiredDays", 5.0D) / 9.0D) * 0.10D;
        }
        return clamp01(score);
    }

    /**
     * Smaller stack limits raise the score: a limit of 1 adds pressure 1.0 and 64 adds 0. The
     * normal stacks 16, 12, 8, 4, 2, 1 and default 8 average about 0.90 pressure, giving 0.18 +
     * 0.90 * 0.64 ≈ 0.76 before the eat-time bonus. Disabled limits give a flat 0.10.
     */
    private double statSupplies(Map<String, Object> server) {
        if (!bool(server, "enableFoodStackLimits", true)) {
            return 0.10D;
        }
        double[] stacks = new double[] {
                num(server, "nutritionStack1To2", 16.0D),
                num(server, "nutritionStack3To4", 12.0D),
                num(server, "nutritionStack5To6", 8.0D),
                num(server, "nutritionStack7To10", 4.0D),
                num(server, "nutritionStack11To14", 2.0D),
                num(server, "nutritionStack15Plus", 1.0D),
                num(server, "defaultUncategorizedFoodStackSize", 8.0D)
        };
        double pressure = 0.0D;
        for (double stack : stacks) {
            pressure += 1.0D - clamp01((stack - 1.0D) / 63.0D);
        }
        pressure /= stacks.length;
        double eatTime = (num(server, "defaultCategoryEatTimeMultiplier", 1.2D) + num(server, "defaultUncategorizedEatTimeMultiplier", 1.2D)) / 2.0D;
        double score = 0.18D + pressure * 0.64D;
        if (bool(server, "enableFoodEatTimeMultipliers", true)) {
            score += clamp01((eatTime - 1.0D) / 2.0D) * 0.12D;
        }
        return clamp01(score);
    }

    /**
     * Averages the regen, category, streak and sleep rewards against fixed maxima. With every key
     * at its fallback this is 0.12 + 0.17 + 0.075 + 0.06 + 0.024 + 0.08 ≈ 0.53.
     */
    private double statRewards(Map<String, Object> server) {
        double desiredBonus = (num(server, "desiredRegenBonusForOneFood", 0.20D)
                + num(server, "desiredRegenBonusForTwoFoods", 0.30D)
                + num(server, "desiredRegenBonusForThreeFoods", 0.40D)) / 3.0D;
        double categoryBonus = (num(server, "categoryRegenBonus", 0.10D) + num(server, "strongCategoryRegenBonus", 0.20D)) / 2.0D;
        double streak = bool(server, "desiredFoodStreakEnabled", true)
                ? clamp01(num(server, "desiredFoodStreakRewardFreezeDays", 1.0D) / 3.0D)
                : 0.0D;
        double sleepReward = clamp01(num(server, "desiredFoodSleepHungerLossPercent", 15.0D) / 50.0D);
        double quotaReward = bool(server, "fullCravingsQuotaClearsStarvation", true) ? 0.08D : 0.0D;
        return clamp01(0.12D + clamp01(desiredBonus / 0.60D) * 0.34D + clamp01(categoryBonus / 0.40D) * 0.20D + streak * 0.18D + sleepReward * 0.08D + quotaReward);
    }

    /**
     * Healing multipliers count from 0.35 upward and cheaper natural regen adds a little. With
     * multipliers of 1.0 and the other keys at their fallbacks: 0.03 + 0.173 + 0.110 + 0.04 +
     * 0.0375 + 0.035 ≈ 0.43.
     */
    private double statHealing(Map<String, Object> server) {
        double score = 0.03D;
        if (bool(server, "postEatingRegenBoostEnabled", true)) {
            double amount = num(server, "postEatingHealingAmountMultiplier", 1.0D);
            double speed = num(server, "postEatingHealingSpeedMultiplier", 1.0D);
            double maxBonus = num(server, "postEatingRegenMaxBonus", 1.0D);
            score += clamp01((amount - 0.35D) / 1.65D) * 0.44D;
            score += clamp01((speed - 0.35D) / 1.65D) * 0.28D;
            score += clamp01(maxBonus / 2.0D) * 0.08D;
        }
        if (bool(server, "fullHungerHealingEnabled", true)) {
            double hearts = (num(server, "fullHungerHealingHearts1To2", 0.5D)
                    + num(server, "fullHungerHealingHearts3To4", 1.0D)
                    + num(server, "fullHungerHealingHearts5To6", 1.5D)
                    + num(server, "fullHungerHealingHearts7To10", 2.0D)
                    + num(server, "fullHungerHealingHearts11Plus", 2.5D)) / 5.0D;
            score += clamp01(hearts / 4.0D) * 0.10D;
        }
        double naturalCost = num(server, "naturalRegenExhaustionPerHeal", 6.0D);
        score += (1.0D - clamp01(naturalCost / 12.0D)) * 0.07D;
        return clamp01(score);
    }

    /**
     * Numbers are used directly and other values parsed from their string form; a missing or
     * unparseable value gives the fallback.
     */
    private double num(Map<String, Object> values, String key, double fallback) {
        Object value = values.get(key);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(String.valueOf(value));
            } catch (Exception ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Non-Boolean values go through Boolean.parseBoolean, so only "true" in any case counts as
     * true; "yes" is false.
     */
    private boolean bool(Map<String, Object> values, String key, boolean fallback) {
        Object value = values.get(key);
        if (value instanceof Boolean b) {
            return b;
        }
        if (value != null) {
            return Boolean.parseBoolean(String.valueOf(value));
        }
        return fallback;
    }

    private String str(Map<String, Object> values, String key, String fallback) {
        Object value = values.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * A null preset yields empty value maps and the generic description, so the drawing code needs
     * no null checks.
     */
    private CustomPresetData readCustomPresetData(ImportedPreset preset) {
        if (preset == null) {
            return new CustomPresetData(Map.of(), Map.of(), 0, 0, defaultCustomDescription(), List.of());
        }
        return preset.data();
    }

    /**
     * Builds the cached preview data once per reload. The file counts are the sizes of the
     * category and dimension arrays, and a missing description becomes the generic one.
     */
    private CustomPresetData customPresetData(JsonObject root) {
        if (root == null) {
            return new CustomPresetData(Map.of(), Map.of(), 0, 0, defaultCustomDescription(), List.of());
        }
        Map<String, Object> server = root.has("server") && root.get("server").isJsonObject() ? jsonObjectToMap(root.getAsJsonObject("server")) : Map.of();
        Map<String, Object> client = root.has("client") && root.get("client").isJsonObject() ? jsonObjectToMap(root.getAsJsonObject("client")) : Map.of();
        int categories = root.has("categories") && root.get("categories").isJsonArray() ? root.getAsJsonArray("categories").size() : 0;
        int dimensions = root.has("dimensions") && root.get("dimensions").isJsonArray() ? root.getAsJsonArray("dimensions").size() : 0;
        String description = root.has("description") && root.get("description").isJsonPrimitive()
                ? sanitizeLongText(root.get("description").getAsString(), 0)
                : defaultCustomDescription();
        return new CustomPresetData(server, client, categories, dimensions, description, readCustomChanges(root));
    }

    private String defaultCustomDescription() {
        return Component.translatable("spice_of_life_berry.config.presets.custom_description").getString();
    }

    /**
     * Takes either an array of strings or a single string; each may hold several lines, which
     * become separate entries.
     */
    private List<String> readCustomChanges(JsonObject root) {
        if (root == null || !root.has("changes")) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        JsonElement changes = root.get("changes");
        if (changes.isJsonArray()) {
            for (JsonElement element : changes.getAsJsonArray()) {
                if (element != null && element.isJsonPrimitive()) {
                    addChangeText(result, element.getAsString());
                }
            }
        } else if (changes.isJsonPrimitive()) {
            addChangeText(result, changes.getAsString());
        }
        return List.copyOf(result);
    }

    private void addChangeText(List<String> result, String value) {
        if (value == null) {
            return;
        }
        for (String line : splitCustomTextLines(value)) {
            String clean = sanitizeLongText(line, 0);
            if (!clean.isBlank()) {
                result.add(clean);
            }
        }
    }

    private String customPresetDisplayName(ImportedPreset preset) {
        return preset == null ? "custom" : preset.name();
    }


    /**
     * Falls back to the id, then to "Imported preset", when the root has no usable name.
     */
    private String importedPresetName(JsonObject root, String fallbackId) {
        String name = root != null && root.has("name") && root.get("name").isJsonPrimitive()
                ? sanitizeInlineText(root.get("name").getAsString(), 0)
                : "";
        if (!name.isBlank()) {
            return name;
        }
        return fallbackId == null || fallbackId.isBlank() ? "Imported preset" : fallbackId;
    }


    /**
     * A missing or malformed colour falls back to a colour hashed from the id, so each import
     * keeps a stable colour.
     */
    private int importedPresetColor(JsonObject root, String fallbackId) {
        if (root != null && root.has("color") && root.get("color").isJsonPrimitive()) {
            Integer parsed = parseColor(root.get("color").getAsString());
            if (parsed != null) {
                return parsed;
            }
        }
        return fallbackColor(fallbackId);
    }

    /**
     * Hashes the stripped code text with String.hashCode and writes it as unsigned base 36: a hash
     * of -1 gives "imported_1z141z3". The root is hashed only when the code is blank.
     */
    private String importedPresetId(String code, JsonObject root) {
        String source = code == null || code.isBlank() ? (root == null ? "" : CODE_GSON.toJson(root)) : code.strip();
        int hash = source.hashCode();
        return "imported_" + Integer.toUnsignedString(hash, 36);
    }

    /**
     * Removes NUL characters and trims the ends; inner line breaks are kept.
     */
    private String sanitizeLongText(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        return text.replace("\0", "").strip();
    }

    /**
     * Finds the first "key": "..." string in raw text with a regex that allows escaped characters,
     * then unescapes it by parsing it as a JSON string. If that fails it undoes the common escapes
     * by hand.
     */
    private String lenientJsonString(String raw, String key) {
        if (raw == null || raw.isBlank() || key == null || key.isBlank()) {
            return "";
        }
        Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(raw);
        if (!matcher.find()) {
            return "";
        }
        String escaped = matcher.group(1);
        try {
            return JsonParser.parseString("\"" + escaped.replace("\"", "\\\"") + "\"").getAsString();
        } catch (Exception ignored) {
            return escaped.replace("\\n", "\n").replace("\\r", "\n").replace("\\t", " ").replace("\\\"", "\"");
        }
    }

    /**
     * A single "changes" string wins. Otherwise quoted items inside a "changes" array are read,
     * with the size checked before each match against 64. If no item is quoted, the content is
     * split on commas and newlines and stops at 12 entries.
     */
    private List<String> lenientChanges(String raw) {
        ArrayList<String> result = new ArrayList<>();
        String single = lenientJsonString(raw, "changes");
        if (!single.isBlank()) {
            addChangeText(result, single);
        }
        if (!result.isEmpty() || raw == null) {
            return List.copyOf(result);
        }
        Matcher quotedArray = Pattern.compile("\"changes\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL).matcher(raw);
        if (quotedArray.find()) {
            String inner = quotedArray.group(1);
            Matcher quoted = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"").matcher(inner);
            boolean foundQuoted = false;
            while (quoted.find() && result.size() < 64) {
                foundQuoted = true;
                addChangeText(result, quoted.group(1));
            }
            if (!foundQuoted) {
                for (String part : inner.split("[,\n]")) {
                    addChangeText(result, part.replace("[", "").replace("]", ""));
                    if (result.size() >= 12) {
                        break;
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Changes written by the preset's author take precedence, skipping the default hint line, and
     * are not capped. Otherwise a summary is built from server values alone, with a "no main
     * changes" line if nothing applies, capped at 7 lines.
     */
    private List<Component> customPresetSummaryLines(CustomPresetData data) {
        List<Component> lines = new ArrayList<>();
        List<String> manualChanges = new ArrayList<>();
        for (String change : data.changes()) {
            if (change == null || change.isBlank() || isDefaultCustomChangesHint(change)) {
                continue;
            }
            manualChanges.add(change.strip());
        }
        if (!manualChanges.isEmpty()) {
            for (String change : manualChanges) {
                lines.add(Component.literal(change));
            }
            return lines;
        }
        lines.addAll(mainSummaryLines(data.serverValues(), Map.of(), false, "custom"));
        if (lines.isEmpty()) {
            lines.add(Component.translatable("spice_of_life_berry.config.presets.preview.no_main_changes"));
        }
        return trimMainSummary(lines, 7);
    }

    /**
     * Recognises the hint text by both phrases appearing, case-insensitively.
     */
    private boolean isDefaultCustomChangesHint(String value) {
        if (value == null) {
            return false;
        }
        String text = value.toLowerCase(Locale.ROOT);
        return text.contains("edit this list") && text.contains("json");
    }

    /**
     * Inserts a space before each upper-case letter that follows a lower-case one, turns
     * underscores into spaces and capitalises the first letter: "nutritionStack7To10" becomes
     * "Nutrition Stack7To10".
     */
    private String readableConfigKey(String key) {
        if (key == null || key.isBlank()) {
            return "Setting";
        }
        StringBuilder out = new StringBuilder();
        char[] chars = key.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(chars[i - 1])) {
                out.append(' ');
            }
            out.append(c);
        }
        String text = out.toString().replace('_', ' ').strip();
        if (text.isEmpty()) {
            return key;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private List<Component> previewLines(PresetEntry preset) {
        return mainSummaryLines(
                preset.serverValues(),
                preset.clientValues(),
                preset.serverValues().containsKey("configuredFoodPool"),
                preset.id()
        );
    }

    /**
     * Adds one line per known key the preset sets, in fixed order. Equal min and max craving
     * counts show as one number, otherwise as a range. The stack line shows the raw 1-2 and 7-10
     * tier limits.
     */
    private List<Component> mainSummaryLines(Map<String, Object> serverValues, Map<String, Object> clientValues, boolean includeTheme, String themeId) {
        List<Component> lines = new ArrayList<>();
        Object minCount = serverValues.get("randomDailyCravingCountMin");
        Object maxCount = serverValues.get("randomDailyCravingCountMax");
        if (minCount != null || maxCount != null) {
            if (String.valueOf(minCount).equals(String.valueOf(maxCount))) {
                lines.add(Component.translatable("spice_of_life_berry.config.presets.preview.cravings", displayValue(maxCount)));
            } else {
                lines.add(Component.translatable("spice_of_life_berry.config.presets.preview.cravings_range", displayValue(minCount), displayValue(maxCount)));
            }
        }
        if (serverValues.containsKey("cravingMode")) {
            lines.add(Component.translatable("spice_of_life_berry.config.presets.preview.mode", displayModeComponent(serverValues.get("cravingMode"))));
        }
        if (serverValues.containsKey("hungerDrainMode")) {
            lines.add(Component.translatable("spice_of_life_berry.config.presets.preview.hunger_style", displayDrainModeComponent(serverValues.get("hungerDrainMode"))));
        }
        if (serverValues.containsKey("passiveFoodLossPerDay")) {
            lines.add(Component.translatable("spice_of_life_berry.config.presets.preview.daily_hunger_loss", displayValue(serverValues.get("passiveFoodLossPerDay"))));
        }
        if (serverValues.containsKey("nutritionStack7To10")) {
            lines.add(Component.translatable("spice_of_life_berry.config.presets.preview.food_stacks", serverValues.get("nutritionStack1To2"), serverValues.get("nutritionStack7To10")));
        }
        if (serverValues.containsKey("postEatingHealingAmountMultiplier")) {
            lines.add(Component.translatable("spice_of_life_berry.config.presets.preview.healing", displayValue(serverValues.get("postEatingHealingAmountMultiplier"))));
        }
        if (serverValues.containsKey("daysAtZeroHungerBeforeStarvation")) {
            lines.add(Component.translatable("spice_of_life_berry.config.presets.preview.starvation_after", displayValue(serverValues.get("daysAtZeroHungerBeforeStarvation"))));
        }
        return trimMainSummary(lines, 7);
    }

    /**
     * Over the limit, keeps maxLines - 1 lines and adds "...": 9 lines with a limit of 7 become 6
     * plus "...".
     */
    private List<Component> trimMainSummary(List<Component> lines, int maxLines) {
        if (lines.size() <= maxLines) {
            return lines;
        }
        List<Component> out = new ArrayList<>(lines.subList(0, Math.max(1, maxLines - 1)));
        out.add(Component.literal("..."));
        return out;
    }

    /**
     * Matches case-insensitively; an unknown mode is shown as its raw text.
     */
    private Component displayDrainModeComponent(Object value) {
        String raw = String.valueOf(value);
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "time_based" -> Component.translatable("spice_of_life_berry.config.presets.value.hunger_style.time_based");
            case "exhaustion_based" -> Component.translatable("spice_of_life_berry.config.presets.value.hunger_style.exhaustion_based");
            case "time_and_exhaustion" -> Component.translatable("spice_of_life_berry.config.presets.value.hunger_style.time_and_exhaustion");
            default -> Component.literal(raw);
        };
    }

    private Component displayModeComponent(Object value) {
        String raw = String.valueOf(value);
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "food_only" -> Component.translatable("spice_of_life_berry.config.presets.value.craving_mode.food_only");
            case "category_only" -> Component.translatable("spice_of_life_berry.config.presets.value.craving_mode.category_only");
            case "food_and_category" -> Component.translatable("spice_of_life_berry.config.presets.value.craving_mode.food_and_category");
            default -> Component.literal(raw);
        };
    }

    /**
     * Unknown ids are shown with underscores turned into spaces.
     */
    private Component readableThemeComponent(String id) {
        return switch (id) {
            case "cozy_farming" -> Component.translatable("spice_of_life_berry.config.presets.value.theme.cozy_farming");
            case "chefs_journey" -> Component.translatable("spice_of_life_berry.config.presets.value.theme.chefs_journey");
            case "survival_rations" -> Component.translatable("spice_of_life_berry.config.presets.value.theme.survival_rations");
            case "minimal" -> Component.translatable("spice_of_life_berry.config.presets.value.theme.minimal");
            default -> Component.literal(id.replace('_', ' '));
        };
    }


    /**
     * Multiplies by 100 and formats with displayValue: 0.25 gives "25%".
     */
    private String displayPercent(Object value) {
        if (value instanceof Number number) {
            return displayValue(number.doubleValue() * 100.0D) + "%";
        }
        return String.valueOf(value);
    }

    private static String difficultyCravingProfile(String difficulty) {
        return switch (difficulty) {
            case "very_easy", "easy" -> "simple";
            case "hard" -> "hard";
            case "hardcore" -> "hardcore";
            default -> "balanced";
        };
    }

    private int difficultyColor(String difficulty) {
        return switch (difficulty) {
            case "very_easy" -> 0x76D672;
            case "easy" -> 0xA7D85F;
            case "normal" -> 0xD8B45A;
            case "hard" -> 0xD8894F;
            case "hardcore" -> 0xD45A5A;
            default -> fallbackColor(difficulty);
        };
    }

    /**
     * Adds small per-mode channel boosts, capped at 255. Normal's 0xD8B45A in food_only mode
     * becomes 0xEABC5A.
     */
    private int modeAdjustedColor(int baseColor, String mode) {
        int r = (baseColor >> 16) & 0xFF;
        int g = (baseColor >> 8) & 0xFF;
        int b = baseColor & 0xFF;
        if ("food_only".equals(mode)) {
            r = Math.min(255, r + 18);
            g = Math.min(255, g + 8);
        } else if ("category_only".equals(mode)) {
            g = Math.min(255, g + 18);
            b = Math.min(255, b + 14);
        } else if ("food_and_category".equals(mode)) {
            r = Math.min(255, r + 12);
            b = Math.min(255, b + 18);
        }
        return (r << 16) | (g << 8) | b;
    }

    private int thematicColor(String id) {
        return switch (id) {
            case "minimal" -> 0x9B9B9B;
            case "cozy_farming" -> 0x6FBE68;
            case "chefs_journey" -> 0xE0A15A;
            case "survival_rations" -> 0xB58A55;
            default -> fallbackColor(id);
        };
    }

    private int customPresetColor(ImportedPreset preset) {
        return preset == null ? 0x888888 : preset.color();
    }

    /**
     * Accepts exactly six hex digits with an optional '#' and surrounding spaces; "#abc" or
     * "12345G" return null.
     */
    private Integer parseColor(String raw) {
        if (raw == null) {
            return null;
        }
        String text = raw.trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        if (!text.matches("[0-9a-fA-F]{6}")) {
            return null;
        }
        try {
            return Integer.parseInt(text, 16);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Drops any alpha byte and writes upper case: 0xFFD8B45A gives "#D8B45A".
     */
    private String toHexColor(int color) {
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    /**
     * Each channel is 96 plus bits masked by 0x5F, so it stays within 96..191, never too dark or
     * too bright against the list. A null id or hash 0 gives 0x606060.
     */
    private int fallbackColor(String id) {
        int hash = id == null ? 0 : id.hashCode();
        int r = 96 + Math.abs(hash & 0x5F);
        int g = 96 + Math.abs((hash >> 7) & 0x5F);
        int b = 96 + Math.abs((hash >> 14) & 0x5F);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Cuts to maxChars including a "..." suffix: ("abcdef", 5) gives "ab...". Limits of 3 or less
     * cut without a suffix.
     */
    private String clip(String text, int maxChars) {
        if (text == null || maxChars <= 0) {
            return "";
        }
        if (text.length() <= maxChars) {
            return text;
        }
        if (maxChars <= 3) {
            return text.substring(0, Math.max(0, maxChars));
        }
        return text.substring(0, maxChars - 3) + "...";
    }

    /**
     * Whole numbers print without decimals; others use two decimals with trailing zeros removed,
     * so 1.0 gives "1" and 0.5 gives "0.5".
     */
    private String displayValue(Object value) {
        if (value instanceof Number number) {
            double d = number.doubleValue();
            if (Math.abs(d - Math.rint(d)) < 0.000001D) {
                return String.valueOf((long) Math.rint(d));
            }
            return String.format(Locale.ROOT, "%.2f", d).replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return String.valueOf(value);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * When min exceeds max the result is min, for example clamp(x, 0, -1) returns 0.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A built-in preset's values, translation keys and RGB colour without an alpha byte.
     */
    private record PresetEntry(String id, String nameKey, String descriptionKey, Map<String, Object> serverValues, Map<String, Object> clientValues, List<String> foodIdHints, int color) {
    }

    /**
     * code is the canonical text whose hash is id; data caches the parsed preview values so
     * drawing doesn't re-read the JSON.
     */
    private record ImportedPreset(String id, String name, JsonObject root, String code, CustomPresetData data, int color) {
    }

    private record ButtonSpec(Component label, Button.OnPress action, Component tooltip) {
    }

    /**
     * categoryFiles and dimensionFiles count the file entries in the preset's category and
     * dimension arrays.
     */
    private record CustomPresetData(Map<String, Object> serverValues, Map<String, Object> clientValues, int categoryFiles, int dimensionFiles, String description, List<String> changes) {
    }

    /**
     * textX is the panel's left edge, and panelRight holds panelRight() - 4. The chart and
     * change-list fields are absolute screen coordinates.
     */
    private record DetailLayout(int textX, int panelRight, int textW, boolean wide, int chartX, int chartY, int chartRadius, int changesLeft, int changesTop, int changesRight, int changesBottom) {
    }
}
