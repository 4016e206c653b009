/*
 * Edits the server config's dimension rule list and progression settings from one screen. A list
 * on the left shows each stored rule by its dimension, and a form on the right loads, builds and
 * writes pipe-separated rule strings back to the config, then saves the spec and reloads
 * DimensionRuleManager. init() rebuilds every widget from scratch, so actions that re-run it
 * (toggling rules, scrolling the form) first capture the typed text into a FormDraft and restore
 * it afterwards. Text boxes feed an autocomplete dropdown, and the mouse and key handlers give it
 * first claim on input, then the list, then the form.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.DimensionRuleManager;
import com.zalroza.spiceoflifeberry.FoodCategory;
import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Screen opened over a parent screen and returning to it on close; all editing state lives in
 * fields because init() discards and recreates every widget.
 */
public final class DimensionRulesEditorScreen extends Screen {
    /**
     * Height in pixels of one list row; visibleRows divides the list height by it, and clicks map
     * a y position to a row with it.
     */
    private static final int ROW_H = 18;
    /**
     * Vertical distance between stacked form controls, leaving 11 px above each 20 px control for
     * its label.
     */
    private static final int FIELD_STEP = 38;

    private final Screen parent;
    /**
     * Trimmed, non-blank rule strings mirroring the config list; loadEntries and saveRule replace
     * it wholesale rather than editing it in place.
     */
    private List<String> entries = new ArrayList<>();
    /**
     * Position and title of every EditBox made by field(), so drawFieldLabels can paint a label
     * above each one.
     */
    private final List<FieldInfo> fields = new ArrayList<>();
    private final List<StaticLabel> staticLabels = new ArrayList<>();
    /**
     * Every widget whose y includes the form offset; applyScrollableWidgetVisibility hides and
     * disables those outside the form band, while the Done button is kept out of this list so it
     * stays put.
     */
    private final List<AbstractWidget> scrollWidgets = new ArrayList<>();
    /**
     * Index into entries of the rule shown in the form, or -1 for a new draft that saveRule will
     * append unless its dimension already has a rule.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first visible list row.
     */
    private int scroll;
    private boolean draggingListScrollbar;
    /**
     * Pixel offset of the form; init subtracts it from every control's y.
     */
    private int formScroll;
    /**
     * Measured during init from the lowest control; maxFormScroll depends on it, so the clamp at
     * the start of init still uses the previous layout's height.
     */
    private int formContentHeight;

    private EditBox dimensionBox;
    private EditBox passiveBox;
    private EditBox categoryBox;
    private EditBox beforeBox;
    private EditBox afterBox;
    private Button forceFoodButton;
    /**
     * Kept as the text "true" or "false" because it is written straight into the rule entry.
     */
    private String forceFoodValue = "false";

    private EditBox globalBeforeBox;
    private EditBox globalAfterBox;
    private EditBox progressionAdvancementBox;
    private EditBox progressionBossesBox;
    private EditBox progressionMessageBox;
    private Button progressionModeButton;
    private Button progressionAnnounceButton;
    private SpiceOfLifeBerryConfig.ProgressionUnlockMode progressionModeValue = SpiceOfLifeBerryConfig.ProgressionUnlockMode.entity_kill;
    private boolean progressionAnnounceValue = true;

    private List<String> suggestions = List.of();
    private boolean suggestionsVisible;
    /**
     * Index into suggestions of the highlighted row, which Enter, Tab or a click applies.
     */
    private int selectedSuggestion;
    /**
     * Index of the first dropdown row shown; at most seven rows are visible at once.
     */
    private int suggestionScroll;
    private boolean draggingSuggestionScrollbar;
    /**
     * Subtracted from the mouse position when dragging the dropdown scrollbar; mouseClicked sets
     * it to 0 when a drag starts.
     */
    private int suggestionScrollbarGrabOffset;
    private Component message = Component.empty();
    /**
     * Wall-clock time in milliseconds after which render stops drawing the message.
     */
    private long messageUntilMs;

    public DimensionRulesEditorScreen(Screen parent) {
        super(Component.translatable("spice_of_life_berry.editor.dimensions.title"));
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is painted in render() through SettingsUi.
    }

    /**
     * Builds the whole layout; it runs on open and resize and again whenever the form scrolls or
     * the enabled toggle flips, so every step must tolerate repeated calls.
     */
    @Override
    protected void init() {
        // Clearing the tracking lists matters because init runs repeatedly; without it labels and
        // field records from the previous layout would be drawn twice.
        clearWidgets();
        fields.clear();
        staticLabels.clear();
        scrollWidgets.clear();
        loadEntries();
        // Uses the content height from the previous layout; the result is checked again once the
        // new height is known.
        formScroll = clamp(formScroll, 0, maxFormScroll());

        // The list takes a third of the width, held between 150 and 210 px: width 480 gives 160,
        // width 900 gives 210.
        int listW = Math.min(210, Math.max(150, width / 3));
        int rightX = listW + 18;
        int rightW = Math.max(150, width - rightX - 16);
        int gap = 18;
        // Two columns only when the right area is at least 720 px; e.g. width 1000 gives listW
        // 210, rightX 228, rightW 756, so ruleW 369, progressX 615 and progressW 369.
        boolean twoColumns = rightW >= 720;

        int ruleX = rightX;
        int ruleW = twoColumns ? Math.max(280, (rightW - gap) / 2) : rightW;
        int progressX = twoColumns ? ruleX + ruleW + gap : ruleX;
        int progressW = twoColumns ? Math.max(260, rightW - ruleW - gap) : rightW;

        // Form y in screen coordinates: virtual position 76 shifted up by the current scroll.
        int y = 76 - formScroll;
        Button enabled = addScrollableWidget(EditorButton.editorBuilder(
                Component.translatable(safeDimensionRulesEnabled() ? "spice_of_life_berry.editor.dimensions.enabled.on" : "spice_of_life_berry.editor.dimensions.enabled.off"),
                        b -> {
                            boolean next = !safeDimensionRulesEnabled();
                            SpiceOfLifeBerryConfig.SERVER.dimensionRulesEnabled.set(next);
                            try { SpiceOfLifeBerryConfig.SERVER_SPEC.save(); } catch (Exception ignored) {}
                            showMessage(Component.translatable(next ? "spice_of_life_berry.editor.dimensions.message.enabled" : "spice_of_life_berry.editor.dimensions.message.disabled"));
                            FormDraft draft = captureFormDraft();
                            init();
                            restoreFormDraft(draft);
                        })
                .bounds(ruleX, 44 - formScroll, Math.min(220, ruleW), 20).build());
        enabled.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.dimensions.enabled.description")));

        // Each field() call creates the box, records its label and leaves the caller to advance y
        // by FIELD_STEP.
        dimensionBox = field(ruleX, y, ruleW, "spice_of_life_berry.editor.dimensions.field.dimension", ""); y += FIELD_STEP;
        passiveBox = field(ruleX, y, ruleW, "spice_of_life_berry.editor.dimensions.field.passive", ""); y += FIELD_STEP;
        categoryBox = field(ruleX, y, ruleW, "spice_of_life_berry.editor.dimensions.field.category", ""); y += FIELD_STEP;
        // Buttons get no FieldInfo, so this label is added by hand at y - 11, the same spot
        // field() labels use.
        staticLabels.add(new StaticLabel(ruleX, y - 11, Component.translatable("spice_of_life_berry.editor.dimensions.field.force_food")));
        forceFoodButton = addScrollableWidget(EditorButton.editorBuilder(forceFoodLabel(), b -> cycleForceFood())
                .bounds(ruleX, y, Math.min(160, ruleW), 20).build());
        forceFoodButton.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.dimensions.field.force_food.description")));
        y += FIELD_STEP;
        beforeBox = field(ruleX, y, ruleW, "spice_of_life_berry.editor.dimensions.field.before", ""); y += FIELD_STEP;
        // Only 26 px follows the last box because the button row below has no label.
        afterBox = field(ruleX, y, ruleW, "spice_of_life_berry.editor.dimensions.field.after", ""); y += 26;

        // Three buttons share the rule width with two 6 px gaps, each clamped to 70..110 px; e.g.
        // ruleW 300 gives (300 - 12) / 3 = 96.
        int bw = Math.max(70, Math.min(110, (ruleW - 12) / 3));
        Button fresh = addScrollableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.dimensions.button.new"), b -> newRule())
                .bounds(ruleX, y, bw, 20).build());
        fresh.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.dimensions.button.new.tooltip")));
        Button save = addScrollableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.dimensions.button.save"), b -> saveRule())
                .bounds(ruleX + bw + 6, y, bw, 20).build());
        save.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.dimensions.button.save.tooltip")));
        Button delete = addScrollableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.dimensions.button.delete"), b -> deleteRule())
                .bounds(ruleX + (bw + 6) * 2, y, bw, 20).build());
        delete.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.dimensions.button.delete.tooltip")));
        // Adding formScroll back converts to the unscrolled coordinate, so the measured content
        // height does not change as the form scrolls.
        int ruleEndVirtual = y + 20 + formScroll;

        // With two columns progression starts at the same virtual top as the rule fields; stacked,
        // it starts 42 px below the rule buttons, room for its labels drawn at y - 18 and y - 11.
        int progressStartVirtual = twoColumns ? 76 : ruleEndVirtual + 42;
        int progressEndVirtual = initProgressionControls(progressX, progressStartVirtual - formScroll, progressW) + formScroll;
        // Content height runs from the form top to the lowest control plus a 12 px margin.
        formContentHeight = Math.max(ruleEndVirtual, progressEndVirtual) - formTop() + 12;
        // If the layout got shorter (say the window grew taller) the stored scroll can exceed the
        // new maximum; init runs once more with the clamped value so every widget is placed with
        // it, and that second pass matches the clamp and returns normally.
        int clamped = clamp(formScroll, 0, maxFormScroll());
        if (clamped != formScroll) {
            formScroll = clamped;
            init();
            return;
        }
        // Must follow the creation of every scrollable widget, since it only touches widgets
        // already in scrollWidgets.
        applyScrollableWidgetVisibility();

        // Added outside scrollWidgets, so it keeps its place at the bottom and is never hidden by
        // form scrolling.
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.done"), b -> onClose())
                .bounds((width - 100) / 2, height - 28, 100, 20).build());

        // New boxes start empty, so the selected rule is loaded back into them; when init is
        // called from the toggle or scroll handlers, restoreFormDraft afterwards overwrites these
        // values with the typed text.
        if (selectedIndex >= 0 && selectedIndex < entries.size()) loadEntryIntoFields(entries.get(selectedIndex));
        else updateForceFoodButton();
    }

    /**
     * Registers a widget both for rendering and input and for form-scroll visibility handling.
     */
    private <T extends AbstractWidget> T addScrollableWidget(T widget) {
        scrollWidgets.add(widget);
        return addRenderableWidget(widget);
    }

    private int formTop() {
        return 36;
    }

    private int formBottom() {
        return height - 68;
    }

    /**
     * Scroll range is content height minus the band height; e.g. height 300 gives a band from 36
     * to 232 (196 px), so 400 px of content allows 204 px of scroll. The max(1, …) keeps the band
     * positive on very short screens.
     */
    private int maxFormScroll() {
        return Math.max(0, formContentHeight - Math.max(1, formBottom() - formTop()));
    }

    /**
     * The form area starts 12 px right of the list and spans the same vertical band as the
     * scrollable controls.
     */
    private boolean isMouseOverForm(double mouseX, double mouseY) {
        int listW = Math.min(210, Math.max(150, width / 3));
        return mouseX > listW + 12 && mouseY >= formTop() && mouseY <= formBottom();
    }

    /**
     * A widget counts as visible when any part overlaps the band; active follows visible so hidden
     * controls ignore clicks and keys.
     */
    private void applyScrollableWidgetVisibility() {
        int top = formTop();
        int bottom = formBottom();
        for (AbstractWidget widget : scrollWidgets) {
            widget.visible = widget.getY() + widget.getHeight() > top && widget.getY() < bottom;
            widget.active = widget.visible;
        }
    }

    /**
     * Snapshots every input and toggle so a rebuild by init can be undone; a box that does not
     * exist yet contributes an empty string.
     */
    private FormDraft captureFormDraft() {
        return new FormDraft(
                dimensionBox == null ? "" : dimensionBox.getValue(),
                passiveBox == null ? "" : passiveBox.getValue(),
                categoryBox == null ? "" : categoryBox.getValue(),
                beforeBox == null ? "" : beforeBox.getValue(),
                afterBox == null ? "" : afterBox.getValue(),
                forceFoodValue,
                globalBeforeBox == null ? "" : globalBeforeBox.getValue(),
                globalAfterBox == null ? "" : globalAfterBox.getValue(),
                progressionAdvancementBox == null ? "" : progressionAdvancementBox.getValue(),
                progressionBossesBox == null ? "" : progressionBossesBox.getValue(),
                progressionMessageBox == null ? "" : progressionMessageBox.getValue(),
                progressionModeValue,
                progressionAnnounceValue
        );
    }

    /**
     * Puts a snapshot back into the rebuilt widgets; force food is normalized so anything but
     * "true" becomes "false", and a null mode falls back to entity_kill, then both toggle buttons
     * get their labels refreshed.
     */
    private void restoreFormDraft(FormDraft draft) {
        if (draft == null) return;
        if (dimensionBox != null) dimensionBox.setValue(draft.dimension());
        if (passiveBox != null) passiveBox.setValue(draft.passive());
        if (categoryBox != null) categoryBox.setValue(draft.category());
        if (beforeBox != null) beforeBox.setValue(draft.before());
        if (afterBox != null) afterBox.setValue(draft.after());
        forceFoodValue = normalizeForceFood(draft.forceFood());
        updateForceFoodButton();

        if (globalBeforeBox != null) globalBeforeBox.setValue(draft.globalBefore());
        if (globalAfterBox != null) globalAfterBox.setValue(draft.globalAfter());
        if (progressionAdvancementBox != null) progressionAdvancementBox.setValue(draft.advancement());
        if (progressionBossesBox != null) progressionBossesBox.setValue(draft.bosses());
        if (progressionMessageBox != null) progressionMessageBox.setValue(draft.message());
        progressionModeValue = draft.mode() == null ? SpiceOfLifeBerryConfig.ProgressionUnlockMode.entity_kill : draft.mode();
        progressionAnnounceValue = draft.announce();
        if (progressionModeButton != null) progressionModeButton.setMessage(progressionModeLabel());
        if (progressionAnnounceButton != null) progressionAnnounceButton.setMessage(progressionAnnounceLabel());
    }

    /**
     * Creates a labelled 20 px box whose hint and tooltip come from the translation key and its
     * ".description" variant, with a raised length limit so long id lists fit. The responder
     * rebuilds suggestions on every text change.
     */
    private EditBox field(int x, int y, int w, String labelKey, String value) {
        EditBox box = new EditBox(font, x, y, w, 20, Component.translatable(labelKey));
        box.setHint(Component.translatable(labelKey));
        box.setMaxLength(32767);
        box.setValue(value == null ? "" : value);
        box.setTooltip(Tooltip.create(Component.translatable(labelKey + ".description")));
        box.setResponder(v -> rebuildSuggestions());
        addScrollableWidget(box);
        fields.add(new FieldInfo(box, x, y, w, Component.translatable(labelKey), Component.translatable(labelKey + ".description")));
        return box;
    }

    /**
     * Lays out the progression column from the given screen y and returns the screen y of the save
     * button's bottom edge. The mode and announce values and every text box are read from the
     * config here, so each init resets unsaved progression edits unless a draft is restored
     * afterwards.
     */
    private int initProgressionControls(int x, int y, int w) {
        loadProgressionValues();
        staticLabels.add(new StaticLabel(x, y - 18, Component.translatable("spice_of_life_berry.config.category.progression")));
        staticLabels.add(new StaticLabel(x, y - 11, Component.translatable("spice_of_life_berry.config.option.progression_unlock_mode")));
        progressionModeButton = addScrollableWidget(EditorButton.editorBuilder(progressionModeLabel(), b -> cycleProgressionMode())
                .bounds(x, y, Math.min(190, w), 20).build());
        progressionModeButton.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.option.progression_unlock_mode.description")));
        y += FIELD_STEP;
        // The entity id list is shown comma-joined and split again by parseIdList on save.
        progressionAdvancementBox = field(x, y, w, "spice_of_life_berry.config.option.progression_advancement_id", safeString(SpiceOfLifeBerryConfig.SERVER.progressionAdvancementId.get())); y += FIELD_STEP;
        progressionBossesBox = field(x, y, w, "spice_of_life_berry.config.option.progression_entity_ids", String.join(", ", safeStringList(SpiceOfLifeBerryConfig.SERVER.progressionEntityIds.get()))); y += FIELD_STEP;
        globalBeforeBox = field(x, y, w, "spice_of_life_berry.config.option.end_before_progress_passive_hunger_multiplier", formatDouble(SpiceOfLifeBerryConfig.SERVER.endBeforeProgressPassiveHungerMultiplier.get())); y += FIELD_STEP;
        globalAfterBox = field(x, y, w, "spice_of_life_berry.config.option.post_dragon_passive_hunger_multiplier", formatDouble(SpiceOfLifeBerryConfig.SERVER.postDragonPassiveHungerMultiplier.get())); y += FIELD_STEP;
        staticLabels.add(new StaticLabel(x, y - 11, Component.translatable("spice_of_life_berry.config.option.announce_progression_unlock")));
        progressionAnnounceButton = addScrollableWidget(EditorButton.editorBuilder(progressionAnnounceLabel(), b -> cycleProgressionAnnounce())
                .bounds(x, y, Math.min(190, w), 20).build());
        progressionAnnounceButton.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.option.announce_progression_unlock.description")));
        y += FIELD_STEP;
        // Only 28 px follows the message box because the save button below has no label.
        progressionMessageBox = field(x, y, w, "spice_of_life_berry.config.option.progression_unlock_message", safeString(SpiceOfLifeBerryConfig.SERVER.progressionUnlockMessage.get())); y += 28;
        Button saveProgression = addScrollableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.save"), b -> saveProgressionSettings())
                .bounds(x, y, Math.min(130, w), 20).build());
        saveProgression.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.category.progression.description")));
        return y + 20;
    }

    /**
     * If reading the config throws, the mode falls back to entity_kill and announcing to true.
     */
    private void loadProgressionValues() {
        try { progressionModeValue = SpiceOfLifeBerryConfig.SERVER.progressionUnlockMode.get(); } catch (Exception ignored) { progressionModeValue = SpiceOfLifeBerryConfig.ProgressionUnlockMode.entity_kill; }
        try { progressionAnnounceValue = SpiceOfLifeBerryConfig.SERVER.announceProgressionUnlock.get(); } catch (Exception ignored) { progressionAnnounceValue = true; }
    }

    /**
     * The translation key is built from the enum constant's name.
     */
    private Component progressionModeLabel() {
        String name = progressionModeValue == null ? "entity_kill" : progressionModeValue.name();
        return Component.translatable("spice_of_life_berry.config.enum.progressionunlockmode." + name);
    }

    /**
     * Finds the current constant (index 0 when null or absent) and steps to the next with
     * wrap-around; with three constants, index 2 goes to 0.
     */
    private void cycleProgressionMode() {
        SpiceOfLifeBerryConfig.ProgressionUnlockMode[] values = SpiceOfLifeBerryConfig.ProgressionUnlockMode.values();
        int idx = 0;
        for (int i = 0; i < values.length; i++) if (values[i] == progressionModeValue) { idx = i; break; }
        progressionModeValue = values[(idx + 1) % values.length];
        if (progressionModeButton != null) progressionModeButton.setMessage(progressionModeLabel());
    }

    private Component progressionAnnounceLabel() {
        return Component.translatable(progressionAnnounceValue ? "spice_of_life_berry.editor.dimensions.force_food.on" : "spice_of_life_berry.editor.dimensions.force_food.off");
    }

    private void cycleProgressionAnnounce() {
        progressionAnnounceValue = !progressionAnnounceValue;
        if (progressionAnnounceButton != null) progressionAnnounceButton.setMessage(progressionAnnounceLabel());
    }

    /**
     * Both multipliers must be valid and non-blank here, unlike the rule fields where blank means
     * "omit". Values are set in order, so if a later set or the save throws, settings set before
     * it stay changed in memory and the invalid-number message is shown.
     */
    private void saveProgressionSettings() {
        String before = cleanNumber(globalBeforeBox == null ? "" : globalBeforeBox.getValue());
        String after = cleanNumber(globalAfterBox == null ? "" : globalAfterBox.getValue());
        if (before == null || after == null || before.isBlank() || after.isBlank()) { showMessage(Component.translatable("spice_of_life_berry.editor.dimensions.message.invalid_number")); return; }
        try {
            SpiceOfLifeBerryConfig.SERVER.progressionUnlockMode.set(progressionModeValue == null ? SpiceOfLifeBerryConfig.ProgressionUnlockMode.entity_kill : progressionModeValue);
            SpiceOfLifeBerryConfig.SERVER.progressionAdvancementId.set(safeString(progressionAdvancementBox == null ? "" : progressionAdvancementBox.getValue()).trim());
            SpiceOfLifeBerryConfig.SERVER.progressionEntityIds.set(parseIdList(progressionBossesBox == null ? "" : progressionBossesBox.getValue()));
            SpiceOfLifeBerryConfig.SERVER.endBeforeProgressPassiveHungerMultiplier.set(Double.parseDouble(before));
            SpiceOfLifeBerryConfig.SERVER.postDragonPassiveHungerMultiplier.set(Double.parseDouble(after));
            SpiceOfLifeBerryConfig.SERVER.announceProgressionUnlock.set(progressionAnnounceValue);
            SpiceOfLifeBerryConfig.SERVER.progressionUnlockMessage.set(safeString(progressionMessageBox == null ? "" : progressionMessageBox.getValue()));
            SpiceOfLifeBerryConfig.SERVER_SPEC.save();
            showMessage(Component.translatable("spice_of_life_berry.editor.dimensions.message.saved"));
        } catch (Exception ex) {
            showMessage(Component.translatable("spice_of_life_berry.editor.dimensions.message.invalid_number"));
        }
    }

    /**
     * Splits on commas, semicolons or newlines, trims each part and drops blanks; e.g. "a, b;;c"
     * becomes [a, b, c], and blank input gives an empty list.
     */
    private List<String> parseIdList(String raw) {
        ArrayList<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        for (String part : raw.split("[,;\n]")) {
            String v = part.trim();
            if (!v.isBlank()) out.add(v);
        }
        return out;
    }

    /**
     * Copies a config list keeping only non-null, non-blank values, each trimmed; null gives an
     * empty list.
     */
    private List<String> safeStringList(List<? extends String> values) {
        ArrayList<String> out = new ArrayList<>();
        if (values == null) return out;
        for (String value : values) if (value != null && !value.isBlank()) out.add(value.trim());
        return out;
    }

    private String safeString(String value) { return value == null ? "" : value; }

    /**
     * Whole numbers print without decimals and others round to three places with trailing zeros
     * and a bare dot removed: 2.0 gives "2", 1.25 gives "1.250" then "1.25", 0.1 gives "0.1".
     * Locale.ROOT keeps the decimal point a dot.
     */
    private String formatDouble(double value) {
        if (Math.rint(value) == value) return String.valueOf((int) value);
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Any case of "true" shows the on label; every other value, including null, shows off.
     */
    private Component forceFoodLabel() {
        return Component.translatable("spice_of_life_berry.editor.dimensions.force_food." + ("true".equalsIgnoreCase(forceFoodValue) ? "on" : "off"));
    }

    private void cycleForceFood() {
        forceFoodValue = "true".equalsIgnoreCase(forceFoodValue) ? "false" : "true";
        updateForceFoodButton();
    }

    private void updateForceFoodButton() {
        if (forceFoodButton != null) forceFoodButton.setMessage(forceFoodLabel());
    }

    /**
     * Re-reads the rule list from the config, trimming and dropping blank entries; a read failure
     * leaves the list empty. The selection is pulled back to the last rule, and scroll clamped so
     * the last page fills the list.
     */
    private void loadEntries() {
        try {
            entries = new ArrayList<>();
            for (String entry : SpiceOfLifeBerryConfig.SERVER.dimensionRuleEntries.get()) {
                if (entry != null && !entry.isBlank()) entries.add(entry.trim());
            }
        } catch (Exception ignored) {
            entries = new ArrayList<>();
        }
        if (selectedIndex >= entries.size()) selectedIndex = entries.isEmpty() ? -1 : entries.size() - 1;
        scroll = clamp(scroll, 0, Math.max(0, entries.size() - visibleRows()));
    }

    /**
     * The list spans from 36 to height - 36; e.g. height 300 gives 228 / 18 = 12 rows, and never
     * fewer than 1.
     */
    private int visibleRows() {
        int top = 36;
        int bottom = height - 36;
        return Math.max(1, (bottom - top) / ROW_H);
    }

    /**
     * Reads the enabled flag, treating a config read failure as enabled.
     */
    private boolean safeDimensionRulesEnabled() {
        try { return SpiceOfLifeBerryConfig.SERVER.dimensionRulesEnabled.get(); } catch (Exception ignored) { return true; }
    }

    /**
     * Clearing the selection makes the next save append, unless the chosen dimension already has a
     * rule, in which case saveRule replaces it.
     */
    private void newRule() {
        selectedIndex = -1;
        dimensionBox.setValue(nextDimensionDraft());
        passiveBox.setValue("1.0");
        categoryBox.setValue("");
        forceFoodValue = "false";
        updateForceFoodButton();
        beforeBox.setValue("");
        afterBox.setValue("");
        if (dimensionBox != null) setFocused(dimensionBox);
        showMessage(Component.translatable("spice_of_life_berry.editor.dimensions.message.new_draft"));
    }

    /**
     * Returns the first of the three vanilla dimensions that has no rule yet, or a placeholder id
     * once all three are taken.
     */
    private String nextDimensionDraft() {
        for (String candidate : List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end")) {
            boolean exists = false;
            for (String entry : entries) {
                if (dimensionOf(entry).equals(candidate)) { exists = true; break; }
            }
            if (!exists) return candidate;
        }
        return "minecraft:custom_dimension";
    }

    /**
     * Builds one entry from the form and merges it into the list. A blank dimension is filled from
     * the selected rule or the next free draft; an unparsable id or a number that cleanNumber
     * rejects stops the save with a message and leaves the list unchanged.
     */
    private void saveRule() {
        String dimension = dimensionBox.getValue().trim();
        if (dimension.isBlank()) {
            dimension = selectedIndex >= 0 && selectedIndex < entries.size() ? dimensionOf(entries.get(selectedIndex)) : nextDimensionDraft();
            dimensionBox.setValue(dimension);
        }
        ResourceLocation parsed = ResourceLocation.tryParse(dimension);
        if (parsed == null) { showMessage(Component.translatable("spice_of_life_berry.editor.dimensions.message.invalid_dimension")); return; }
        String passive = cleanNumber(passiveBox.getValue());
        String before = cleanNumber(beforeBox.getValue());
        String after = cleanNumber(afterBox.getValue());
        if (passive == null || before == null || after == null) { showMessage(Component.translatable("spice_of_life_berry.editor.dimensions.message.invalid_number")); return; }
        String force = "true".equalsIgnoreCase(forceFoodValue) ? "true" : "false";
        // The parsed id's string form is stored, so "the_end" is saved as "minecraft:the_end" and
        // matches existing entries written in full.
        String built = buildEntry(parsed.toString(), passive, categoryBox.getValue().trim(), force, before, after);
        List<String> next = new ArrayList<>();
        // The new entry takes the place of the first row that is either selected or has the same
        // dimension; later matches are dropped. E.g. [overworld, nether, end] with row 0 selected
        // and "minecraft:the_end" saved gives [end', nether] with selectedIndex 0.
        int replaceAt = selectedIndex;
        boolean replaced = false;
        for (int i = 0; i < entries.size(); i++) {
            String entry = entries.get(i);
            if (i == replaceAt || dimensionOf(entry).equals(parsed.toString())) {
                if (!replaced) { next.add(built); selectedIndex = next.size() - 1; replaced = true; }
            } else {
                next.add(entry);
            }
        }
        // No row matched, so the entry is appended and selected.
        if (!replaced) { next.add(built); selectedIndex = next.size() - 1; }
        entries = next;
        persistEntries();
        showMessage(Component.translatable("spice_of_life_berry.editor.dimensions.message.saved"));
    }

    /**
     * Produces "dimension|key=value…" in a fixed key order, omitting blank values; e.g.
     * ("minecraft:the_nether", "1.5", "", "false", "", "") gives
     * "minecraft:the_nether|passive=1.5|forceFoodFromCategory=false".
     */
    private String buildEntry(String dimension, String passive, String category, String force, String before, String after) {
        StringBuilder out = new StringBuilder(dimension);
        if (!passive.isBlank()) out.append("|passive=").append(passive);
        if (!category.isBlank()) out.append("|required=").append(category);
        if (!force.isBlank()) out.append("|forceFoodFromCategory=").append(force);
        if (!before.isBlank()) out.append("|preDragonPassive=").append(before);
        if (!after.isBlank()) out.append("|postDragonPassive=").append(after);
        return out.toString();
    }

    /**
     * Returns "" for blank input (the key is omitted), null for unparsable, infinite, NaN or
     * negative values, and otherwise the cleaned text unchanged: " 1,5 " gives "1.5", "1.50" stays
     * "1.50", "-1" gives null.
     */
    private String cleanNumber(String raw) {
        String v = raw == null ? "" : raw.trim().replace(',', '.');
        if (v.isBlank()) return "";
        try {
            double d = Double.parseDouble(v);
            if (!Double.isFinite(d) || d < 0.0D) return null;
            return v;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Does nothing without a selection. After removal the same index now points at the next rule,
     * or moves to the new last rule; an empty list resets the form through newRule, whose message
     * is then replaced by the deleted one.
     */
    private void deleteRule() {
        if (selectedIndex < 0 || selectedIndex >= entries.size()) return;
        entries.remove(selectedIndex);
        if (selectedIndex >= entries.size()) selectedIndex = entries.size() - 1;
        persistEntries();
        if (selectedIndex >= 0) loadEntryIntoFields(entries.get(selectedIndex));
        else newRule();
        showMessage(Component.translatable("spice_of_life_berry.editor.dimensions.message.deleted"));
    }

    /**
     * Writes a copy of the list to the config; save and reload failures are swallowed so the
     * screen keeps working, and scroll is re-clamped because the list may have shrunk.
     */
    private void persistEntries() {
        SpiceOfLifeBerryConfig.SERVER.dimensionRuleEntries.set(new ArrayList<>(entries));
        try { SpiceOfLifeBerryConfig.SERVER_SPEC.save(); } catch (Exception ignored) {}
        try { DimensionRuleManager.reload(); } catch (Exception ignored) {}
        scroll = clamp(scroll, 0, Math.max(0, entries.size() - visibleRows()));
    }

    /**
     * Each field also reads an alternate key name, so saving writes back only the first name of
     * each pair.
     */
    private void loadEntryIntoFields(String entry) {
        dimensionBox.setValue(dimensionOf(entry));
        passiveBox.setValue(valueOf(entry, "passive", "passiveHungerMultiplier"));
        categoryBox.setValue(valueOf(entry, "required", "preferred"));
        forceFoodValue = normalizeForceFood(valueOf(entry, "forceFoodFromCategory"));
        updateForceFoodButton();
        beforeBox.setValue(valueOf(entry, "preDragonPassive", "beforeProgressPassive"));
        afterBox.setValue(valueOf(entry, "postDragonPassive", "afterProgressPassive"));
    }

    private String normalizeForceFood(String raw) { return "true".equalsIgnoreCase(raw == null ? "" : raw.trim()) ? "true" : "false"; }
    /**
     * The dimension is the trimmed text before the first pipe; an entry without a pipe is all
     * dimension.
     */
    private String dimensionOf(String entry) { if (entry == null) return ""; String[] parts = entry.split("\\|", 2); return parts.length == 0 ? "" : parts[0].trim(); }

    /**
     * Scans the segments after the dimension, splitting each at its first '=' and matching keys
     * without regard to case; the first matching segment wins and segments without '=' are
     * skipped. E.g. "minecraft:the_end|Passive=2" with key "passive" gives "2"; no match gives "".
     */
    private String valueOf(String entry, String... keys) {
        if (entry == null) return "";
        String[] parts = entry.split("\\|");
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            if (kv.length == 2) for (String key : keys) if (kv[0].trim().equalsIgnoreCase(key)) return kv[1].trim();
        }
        return "";
    }

    /**
     * The message stays on screen for five seconds; null clears it.
     */
    private void showMessage(Component value) { message = value == null ? Component.empty() : value; messageUntilMs = System.currentTimeMillis() + 5000L; }

    /**
     * Returns the focused text box, or null when a button or nothing has focus.
     */
    private EditBox focusedInput() {
        if (dimensionBox != null && dimensionBox.isFocused()) return dimensionBox;
        if (categoryBox != null && categoryBox.isFocused()) return categoryBox;
        if (passiveBox != null && passiveBox.isFocused()) return passiveBox;
        if (beforeBox != null && beforeBox.isFocused()) return beforeBox;
        if (afterBox != null && afterBox.isFocused()) return afterBox;
        if (globalBeforeBox != null && globalBeforeBox.isFocused()) return globalBeforeBox;
        if (globalAfterBox != null && globalAfterBox.isFocused()) return globalAfterBox;
        if (progressionAdvancementBox != null && progressionAdvancementBox.isFocused()) return progressionAdvancementBox;
        if (progressionBossesBox != null && progressionBossesBox.isFocused()) return progressionBossesBox;
        if (progressionMessageBox != null && progressionMessageBox.isFocused()) return progressionMessageBox;
        return null;
    }

    /**
     * Fills the dropdown for the focused box: dimension ids (vanilla, the current level's and
     * existing rules'), food category ids, a fixed advancement or entity list, nothing for the
     * message box, and fixed multipliers for every numeric box. The LinkedHashSet drops
     * duplicates, then the query filters by substring.
     */
    private void rebuildSuggestions() {
        EditBox focused = focusedInput();
        if (focused == null) { suggestions = List.of(); suggestionsVisible = false; return; }
        String q = focused.getValue().trim().toLowerCase(Locale.ROOT);
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (focused == dimensionBox) {
            values.add("minecraft:overworld");
            values.add("minecraft:the_nether");
            values.add("minecraft:the_end");
            try {
                Minecraft mc = Minecraft.getInstance();
                if (mc != null && mc.level != null) values.add(mc.level.dimension().location().toString());
            } catch (Exception ignored) {}
            for (String entry : entries) values.add(dimensionOf(entry));
        } else if (focused == categoryBox) {
            for (FoodCategory category : FoodCategoryManager.all()) values.add(category.id());
        } else if (focused == progressionAdvancementBox) {
            values.add("minecraft:end/kill_dragon");
        } else if (focused == progressionBossesBox) {
            values.add("minecraft:ender_dragon");
            values.add("cataclysm:ender_guardian");
            values.add("bosses_of_mass_destruction:void_blossom");
        } else if (focused == progressionMessageBox) {
            suggestions = List.of(); suggestionsVisible = false; return;
        } else {
            values.add("0.5"); values.add("0.75"); values.add("1.0"); values.add("1.25"); values.add("1.5"); values.add("2.0"); values.add("3.0");
        }
        ArrayList<String> out = new ArrayList<>();
        for (String value : values) {
            if (value == null || value.isBlank()) continue;
            String lower = value.toLowerCase(Locale.ROOT);
            if (!q.isBlank() && !lower.contains(q)) continue;
            out.add(value);
        }
        // Sorts exact matches first, then prefix matches, then the rest, each group
        // alphabetically; e.g. query "1" on the multiplier list gives [1.0, 1.25, 1.5].
        out.sort(Comparator.comparingInt((String v) -> matchRank(q, v)).thenComparing(Comparator.naturalOrder()));
        suggestions = List.copyOf(out);
        // Shown only while the box that produced the list still has focus.
        suggestionsVisible = !suggestions.isEmpty() && focused.isFocused();
        // Keeps the highlight and scroll within the new list; scroll is tightened to size minus
        // visible rows when rendering.
        selectedSuggestion = Math.max(0, Math.min(selectedSuggestion, Math.max(0, suggestions.size() - 1)));
        suggestionScroll = Math.max(0, Math.min(suggestionScroll, Math.max(0, suggestions.size() - 1)));
    }

    /**
     * A blank query ranks every value 50, so order is purely alphabetical.
     */
    private int matchRank(String q, String value) {
        if (q == null || q.isBlank()) return 50;
        String v = value.toLowerCase(Locale.ROOT);
        if (v.equals(q)) return 0;
        if (v.startsWith(q)) return 1;
        return 2;
    }

    /**
     * Hit test against the dropdown rectangle sized for up to seven rows.
     */
    private boolean isMouseOverSuggestions(double mouseX, double mouseY) {
        EditBox focused = focusedInput();
        if (!suggestionsVisible || suggestions.isEmpty() || focused == null) return false;
        Rect r = suggestionRect(focused, Math.min(7, suggestions.size()));
        return mouseX >= r.x && mouseX <= r.x + r.w && mouseY >= r.y && mouseY <= r.y + r.h;
    }

    /**
     * The scrollbar strip exists only with more than seven suggestions and covers 8 px starting 7
     * px inside the dropdown's right edge.
     */
    private boolean isMouseOverSuggestionScrollbar(double mouseX, double mouseY) {
        EditBox focused = focusedInput();
        if (!suggestionsVisible || suggestions.isEmpty() || focused == null) return false;
        int visible = Math.min(7, suggestions.size());
        if (suggestions.size() <= visible) return false;
        Rect r = suggestionRect(focused, visible);
        int trackX = r.x + r.w - 7;
        int trackTop = r.y + 2;
        int trackBottom = r.y + r.h - 2;
        return mouseX >= trackX && mouseX <= trackX + 8 && mouseY >= trackTop && mouseY <= trackBottom;
    }

    /**
     * True when the pointer is over any text box that can show suggestions, so clicks on them do
     * not dismiss the dropdown.
     */
    private boolean isMouseOverSuggestionInput(double mouseX, double mouseY) {
        return (dimensionBox != null && dimensionBox.isMouseOver(mouseX, mouseY))
                || (categoryBox != null && categoryBox.isMouseOver(mouseX, mouseY))
                || (passiveBox != null && passiveBox.isMouseOver(mouseX, mouseY))
                || (beforeBox != null && beforeBox.isMouseOver(mouseX, mouseY))
                || (afterBox != null && afterBox.isMouseOver(mouseX, mouseY))
                || (globalBeforeBox != null && globalBeforeBox.isMouseOver(mouseX, mouseY))
                || (globalAfterBox != null && globalAfterBox.isMouseOver(mouseX, mouseY))
                || (progressionAdvancementBox != null && progressionAdvancementBox.isMouseOver(mouseX, mouseY))
                || (progressionBossesBox != null && progressionBossesBox.isMouseOver(mouseX, mouseY))
                || (progressionMessageBox != null && progressionMessageBox.isMouseOver(mouseX, mouseY));
    }

    private void clearSuggestions() {
        suggestions = List.of();
        suggestionsVisible = false;
        selectedSuggestion = 0;
        suggestionScroll = 0;
    }

    /**
     * Maps the pointer to scroll so the thumb centres on it. E.g. 10 suggestions: visible 7,
     * maxScroll 3, track 140, thumb 98, usable 42; a pointer 70 px below the track top gives t =
     * 21 / 42 = 0.5, scroll round(1.5) = 2. The highlight is then pulled into the visible window.
     */
    private void updateSuggestionScrollFromMouse(double mouseY) {
        EditBox focused = focusedInput();
        if (focused == null || suggestions.isEmpty()) return;
        int visible = Math.min(7, suggestions.size());
        int maxScroll = Math.max(0, suggestions.size() - visible);
        if (maxScroll <= 0) { suggestionScroll = 0; selectedSuggestion = 0; return; }
        Rect r = suggestionRect(focused, visible);
        int trackTop = r.y + 2;
        int trackBottom = r.y + r.h - 2;
        int trackH = Math.max(1, trackBottom - trackTop);
        int thumbH = Math.max(10, trackH * visible / Math.max(visible, suggestions.size()));
        int usable = Math.max(1, trackH - thumbH);
        double t = (mouseY - trackTop - thumbH / 2.0D - suggestionScrollbarGrabOffset) / usable;
        suggestionScroll = clamp((int) Math.round(t * maxScroll), 0, maxScroll);
        selectedSuggestion = clamp(selectedSuggestion, suggestionScroll, Math.min(suggestions.size() - 1, suggestionScroll + visible - 1));
    }

    /**
     * Writes the highlighted value into the focused box and moves the cursor to its end. setValue
     * fires the responder, which rebuilds and may re-show the list, so hiding comes after it.
     * Returns false when no dropdown is showing.
     */
    private boolean applySelectedSuggestion() {
        EditBox focused = focusedInput();
        if (!suggestionsVisible || suggestions.isEmpty() || focused == null) return false;
        int idx = Math.max(0, Math.min(selectedSuggestion, suggestions.size() - 1));
        String value = suggestions.get(idx);
        focused.setValue(value);
        focused.setCursorPosition(value.length());
        suggestionsVisible = false;
        return true;
    }

    /**
     * Clicks are handled in order: dropdown, dismissal, list scrollbar, list row, then the default
     * widget handling with focus cleanup.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOverSuggestions(mouseX, mouseY)) {
            EditBox focused = focusedInput();
            if (focused != null) {
                if (isMouseOverSuggestionScrollbar(mouseX, mouseY)) {
                    draggingSuggestionScrollbar = true;
                    suggestionScrollbarGrabOffset = 0;
                    updateSuggestionScrollFromMouse(mouseY);
                    return true;
                }
                Rect sr = suggestionRect(focused, Math.min(7, suggestions.size()));
                // Rows start 2 px below the rectangle top and are 20 px tall; a click 45 px down
                // gives 43 / 20 = row 2, plus the scroll offset.
                int idx = (((int) mouseY - sr.y - 2) / 20) + suggestionScroll;
                if (idx >= 0 && idx < suggestions.size()) {
                    selectedSuggestion = idx;
                    return applySelectedSuggestion();
                }
            }
            // Clicks inside the dropdown are consumed even when they miss a row, so they never
            // reach widgets underneath.
            return true;
        }
        // A left click anywhere other than a suggestion box closes the dropdown and drops focus
        // before the click is handled further.
        if (button == 0 && suggestionsVisible && !isMouseOverSuggestionInput(mouseX, mouseY)) {
            clearSuggestions();
            EditBox focused = focusedInput();
            if (focused != null) focused.setFocused(false);
            setFocused(null);
        }
        int listW = Math.min(210, Math.max(150, width / 3));
        int top = 36;
        int bottom = height - 36;
        // A 10 px strip at the list's right edge acts as a scrollbar only when the rules do not
        // all fit.
        if (mouseX >= listW - 10 && mouseX <= listW && mouseY >= top && mouseY <= bottom && entries.size() > visibleRows()) {
            draggingListScrollbar = true;
            scroll = scrollFromMouse(mouseY, top, bottom, entries.size(), visibleRows());
            return true;
        }
        if (mouseX >= 10 && mouseX <= listW && mouseY >= top && mouseY <= bottom) {
            int row = ((int) mouseY - top) / ROW_H;
            int idx = scroll + row;
            // row < visibleRows excludes the partial strip below the last full row.
            if (row < visibleRows() && idx >= 0 && idx < entries.size()) { selectedIndex = idx; loadEntryIntoFields(entries.get(idx)); return true; }
        }
        // Measured before the default handling changes focus; afterwards an outside click
        // unfocuses everything, while a click on a box rebuilds suggestions for the newly focused
        // box.
        boolean clickedOutsideSuggestionInputs = button == 0 && !isMouseOverSuggestionInput(mouseX, mouseY);
        boolean result = super.mouseClicked(mouseX, mouseY, button);
        if (clickedOutsideSuggestionInputs) {
            EditBox focused = focusedInput();
            if (focused != null) focused.setFocused(false);
            setFocused(null);
            clearSuggestions();
        } else {
            rebuildSuggestions();
        }
        return result;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Continues whichever scrollbar drag mouseClicked started.
        if (button == 0 && draggingSuggestionScrollbar) {
            updateSuggestionScrollFromMouse(mouseY);
            return true;
        }
        if (button == 0 && draggingListScrollbar) {
            int top = 36;
            int bottom = height - 36;
            scroll = scrollFromMouse(mouseY, top, bottom, entries.size(), visibleRows());
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing ends both drags; only the dropdown drag consumes the release.
        if (draggingSuggestionScrollbar) { draggingSuggestionScrollbar = false; return true; }
        draggingListScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel scrolls the dropdown first, then the list (selected by x alone), then the
        // form; signum makes each notch one step whatever the wheel reports.
        if (isMouseOverSuggestions(mouseX, mouseY)) {
            int visible = Math.min(7, suggestions.size());
            int max = Math.max(0, suggestions.size() - visible);
            suggestionScroll = clamp(suggestionScroll - (int) Math.signum(verticalAmount), 0, max);
            selectedSuggestion = clamp(selectedSuggestion, suggestionScroll, Math.min(suggestions.size() - 1, suggestionScroll + visible - 1));
            return true;
        }
        int listW = Math.min(210, Math.max(150, width / 3));
        if (mouseX >= 10 && mouseX <= listW) {
            scroll = clamp(scroll - (int) Math.signum(verticalAmount), 0, Math.max(0, entries.size() - visibleRows()));
            return true;
        }
        if (isMouseOverForm(mouseX, mouseY) && maxFormScroll() > 0) {
            FormDraft draft = captureFormDraft();
            // The form moves 24 px per notch, e.g. 30 becomes 54 scrolling down; widgets are
            // positioned at creation, so init rebuilds them and the draft restores the typed text.
            formScroll = clamp(formScroll - (int) Math.signum(verticalAmount) * 24, 0, maxFormScroll());
            init();
            restoreFormDraft(draft);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (suggestionsVisible && !suggestions.isEmpty()) {
            // Key code 264 moves the highlight down one and scrolls so it stays within the seven
            // visible rows; 265 moves it up; 258, 257 and 335 apply it.
            if (keyCode == 264) {
                selectedSuggestion = Math.min(suggestions.size() - 1, selectedSuggestion + 1);
                int visible = Math.min(7, suggestions.size());
                if (selectedSuggestion >= suggestionScroll + visible) suggestionScroll = selectedSuggestion - visible + 1;
                return true;
            }
            if (keyCode == 265) {
                selectedSuggestion = Math.max(0, selectedSuggestion - 1);
                if (selectedSuggestion < suggestionScroll) suggestionScroll = selectedSuggestion;
                return true;
            }
            if (keyCode == 258 || keyCode == 257 || keyCode == 335) return applySelectedSuggestion();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Runs after the default handling so the filter sees the text including the new character.
        boolean handled = super.charTyped(codePoint, modifiers);
        rebuildSuggestions();
        return handled;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Paint order matters: background, widgets, title, labels, list, form scrollbar, message,
        // and the dropdown last so it covers the rest.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        SettingsUi.drawScreenBackground(graphics, width, height);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        drawFieldLabels(graphics);
        drawList(graphics, mouseX, mouseY);
        drawFormScrollbar(graphics);
        // The message is drawn only while non-blank and before its deadline.
        if (!message.getString().isBlank() && System.currentTimeMillis() < messageUntilMs) {
            graphics.drawCenteredString(font, message, width / 2, height - 42, 0xFFDDA0);
        }
        renderSuggestions(graphics, mouseX, mouseY);
    }

    /**
     * Labels sit 11 px above their control and are drawn while their y is within the form band,
     * allowing 12 px above its top.
     */
    private void drawFieldLabels(GuiGraphics graphics) {
        int top = formTop();
        int bottom = formBottom();
        for (FieldInfo info : fields) {
            int labelY = info.y() - 11;
            if (labelY >= top - 12 && labelY <= bottom) {
                graphics.drawString(font, info.title(), info.x(), labelY, 0xFFFFFF, false);
            }
        }
        for (StaticLabel label : staticLabels) {
            if (label.y() >= top - 12 && label.y() <= bottom) {
                graphics.drawString(font, label.text(), label.x(), label.y(), 0xFFFFFF, false);
            }
        }
    }

    /**
     * Converts pixels to 12 px units for SettingsUi.drawScrollbar; e.g. a 196 px band gives 16
     * visible units, a max of 204 adds 17 for 33 in total, and formScroll 48 places the thumb at
     * unit 4.
     */
    private void drawFormScrollbar(GuiGraphics graphics) {
        int max = maxFormScroll();
        if (max <= 0) return;
        int x = width - 12;
        int top = formTop();
        int bottom = formBottom();
        int visibleUnits = Math.max(1, (bottom - top) / 12);
        int totalUnits = visibleUnits + Math.max(1, max / 12);
        SettingsUi.drawScrollbar(graphics, x, top, bottom, totalUnits, visibleUnits, Math.max(0, formScroll / 12));
    }

    /**
     * Scroll is re-clamped every frame in case the window height changed. Each row shows the
     * rule's dimension clipped to about (listW - 20) / 6 characters, e.g. 33 characters at listW
     * 210.
     */
    private void drawList(GuiGraphics graphics, int mouseX, int mouseY) {
        int listW = Math.min(210, Math.max(150, width / 3));
        int left = 10;
        int top = 36;
        int bottom = height - 36;
        graphics.fill(left, top, listW, bottom, 0xAA101010);
        border(graphics, left, top, listW, bottom, 0xFF777777);
        if (entries.isEmpty()) {
            graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.dimensions.empty"), left + 6, top + 6, 0xC8C8C8, false);
            return;
        }
        int visible = visibleRows();
        scroll = clamp(scroll, 0, Math.max(0, entries.size() - visible));
        for (int i = 0; i < visible; i++) {
            int idx = scroll + i;
            if (idx >= entries.size()) break;
            int y = top + i * ROW_H;
            boolean selected = idx == selectedIndex;
            boolean hover = mouseX >= left && mouseX <= listW && mouseY >= y && mouseY < y + ROW_H;
            if (selected || hover) graphics.fill(left + 1, y + 1, listW - 1, y + ROW_H - 1, selected ? 0xAA5C86C8 : 0x55333333);
            graphics.drawString(font, clip(dimensionOf(entries.get(idx)), Math.max(10, (listW - left - 10) / 6)), left + 5, y + 5, 0xFFFFFF, false);
        }
        if (entries.size() > visible) {
            int trackX = listW - 6;
            // Handle height is proportional to the visible share, e.g. 228 px, 12 visible and 24
            // rules gives 114 px; its position scales scroll over the maximum scroll.
            int handleH = Math.max(10, (bottom - top) * visible / entries.size());
            int handleY = top + (bottom - top - handleH) * scroll / Math.max(1, entries.size() - visible);
            graphics.fill(trackX, top + 2, trackX + 3, bottom - 2, 0x66222222);
            graphics.fill(trackX, handleY, trackX + 3, handleY + handleH, 0xFFAAAAAA);
        }
    }

    /**
     * Draws the dropdown pushed far forward in z with depth testing off so it appears over every
     * widget; the pose push/pop and re-enabling depth testing restore state for later rendering.
     */
    private void renderSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        EditBox focused = focusedInput();
        if (!suggestionsVisible || suggestions.isEmpty() || focused == null) return;
        int visible = Math.min(7, suggestions.size());
        Rect r = suggestionRect(focused, visible);
        int rowH = 20;
        int maxScroll = Math.max(0, suggestions.size() - visible);
        suggestionScroll = clamp(suggestionScroll, 0, maxScroll);

        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 700.0F);
        RenderSystem.disableDepthTest();
        graphics.fill(r.x, r.y, r.x + r.w, r.y + r.h, 0xF6101010);
        border(graphics, r.x, r.y, r.x + r.w, r.y + r.h, 0xFFFFFFFF);
        for (int i = 0; i < visible; i++) {
            int idx = i + suggestionScroll;
            if (idx >= suggestions.size()) break;
            int rowY = r.y + 2 + i * rowH;
            boolean selected = idx == selectedSuggestion;
            boolean hover = mouseX >= r.x && mouseX <= r.x + r.w && mouseY >= rowY && mouseY <= rowY + rowH;
            if (selected || hover) graphics.fill(r.x + 1, rowY - 1, r.x + r.w - 1, rowY + rowH - 1, selected ? 0xAA5C86C8 : 0x66333333);
            graphics.drawString(font, suggestions.get(idx), r.x + 6, rowY + 5, 0xFFFFFF, false);
        }
        if (suggestions.size() > visible) {
            int trackX = r.x + r.w - 5;
            int trackTop = r.y + 2;
            int trackBottom = r.y + r.h - 2;
            graphics.fill(trackX, trackTop, trackX + 3, trackBottom, 0x55333333);
            int trackH = Math.max(1, trackBottom - trackTop);
            int thumbH = Math.max(10, trackH * visible / Math.max(visible, suggestions.size()));
            // Thumb top moves from the track top at scroll 0 to the track bottom minus the thumb
            // at the maximum scroll.
            int thumbY = trackTop + (trackH - thumbH) * suggestionScroll / Math.max(1, maxScroll);
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFFB0B0B0);
        }
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }

    /**
     * At least 220 px wide but no wider than the screen minus 16 (never under 80), shifted left to
     * keep an 8 px margin; placed 2 px below the box, or above it if the bottom would pass height
     * - 30. Seven rows give h = 144.
     */
    private Rect suggestionRect(EditBox focused, int visibleRows) {
        int w = Math.max(focused.getWidth(), 220);
        w = Math.min(w, Math.max(80, width - 16));
        int x = focused.getX();
        if (x + w > width - 8) x = Math.max(8, width - 8 - w);
        int h = visibleRows * 20 + 4;
        int y = focused.getY() + focused.getHeight() + 2;
        if (y + h > height - 30) y = Math.max(30, focused.getY() - h - 2);
        return new Rect(x, y, w, h);
    }

    private String buildEntryPreview() {
        if (dimensionBox == null || dimensionBox.getValue().trim().isBlank()) return "";
        String passive = cleanNumber(passiveBox.getValue());
        String before = cleanNumber(beforeBox.getValue());
        String after = cleanNumber(afterBox.getValue());
        if (passive == null || before == null || after == null) return "";
        return buildEntry(dimensionBox.getValue().trim(), passive, categoryBox.getValue().trim(), forceFoodValue, before, after);
    }

    /**
     * E.g. maxChars 10 turns "minecraft:the_nether" into its first 9 characters plus an ellipsis.
     */
    private String clip(String text, int maxChars) {
        if (text == null) return "";
        if (text.length() <= maxChars) return text;
        return text.substring(0, Math.max(1, maxChars - 1)) + "…";
    }

    /**
     * Four 1 px strips drawn just inside the rectangle from (l, t) to (r, b).
     */
    private void border(GuiGraphics graphics, int l, int t, int r, int b, int color) {
        graphics.fill(l, t, r, t + 1, color);
        graphics.fill(l, b - 1, r, b, color);
        graphics.fill(l, t, l + 1, b, color);
        graphics.fill(r - 1, t, r, b, color);
    }

    /**
     * Maps the pointer proportionally onto the scroll range; e.g. top 36, bottom 264, 24 rules and
     * 12 visible: y 150 gives t = 0.5, scroll 6.
     */
    private int scrollFromMouse(double mouseY, int top, int bottom, int total, int visible) {
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll <= 0) return 0;
        double t = (mouseY - top) / (double) Math.max(1, bottom - top);
        return clamp((int) Math.round(t * maxScroll), 0, maxScroll);
    }

    /**
     * When min exceeds max the result is min.
     */
    private int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Returns to the screen that opened the editor instead of closing to the game.
     */
    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Label placement for a text box created by field().
     */
    private record FieldInfo(EditBox box, int x, int y, int w, Component title, Component description) {}
    private record StaticLabel(int x, int y, Component text) {}
    private record Rect(int x, int y, int w, int h) {}
    /**
     * Snapshot of every form input and toggle, taken before init rebuilds the widgets and restored
     * after.
     */
    private record FormDraft(
            String dimension,
            String passive,
            String category,
            String before,
            String after,
            String forceFood,
            String globalBefore,
            String globalAfter,
            String advancement,
            String bosses,
            String message,
            SpiceOfLifeBerryConfig.ProgressionUnlockMode mode,
            boolean announce
    ) {}
}
