/*
 * Edits one food category as a draft, using text fields for its id, localized name and
 * description, icon, colour, stack limit and eat-time multiplier, plus one entry editor at a time
 * for foods, tags or match rules, whose entries appear in a scrollable panel below. The draft is
 * an immutable FoodCategory in `category` that is replaced on every edit. syncDraftFromFields
 * copies the field text into it before each widget rebuild or child screen, because init()
 * recreates the fields from the draft. A focused field can open a ranked suggestion popup built
 * from the item registry, loaded tags and fixed examples. Saving validates the fields, writes the
 * category through CategoryEditorSupport, removes the old file on a rename and reloads the
 * category, detection and client-mirror state. Deleting rewrites the category as disabled under
 * its original id.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.CategoryEditorSupport;
import com.zalroza.spiceoflifeberry.CategoryMatchRule;
import com.zalroza.spiceoflifeberry.FoodCategory;
import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodRulesClientMirror;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerry;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Fields hold the draft, the editor mode and the scroll and selection state, which all survive
 * init(). The widgets are rebuilt on every init() call and are only valid until the next one.
 */
public final class CategoryEditScreen extends Screen {
    private final Screen parent;
    /**
     * Captured once in the constructor. save() compares against it to detect a rename and to find
     * the old file to delete, and deleteConfirmed() writes under it even if the id box was edited.
     * For a new category it is the blank placeholder id.
     */
    private final String originalId;
    /**
     * True only when an existing category was passed in. It enables the Delete button, and it lets
     * save() delete the old file after a rename.
     */
    private final boolean editMode;

    private EditBox idBox;
    private EditBox nameBox;
    private EditBox descriptionBox;
    private EditBox iconBox;
    private EditBox colorBox;
    private EditBox stackBox;
    private EditBox eatTimeBox;
    /**
     * This box and the rule inputs below are null whenever the current mode or rule sub-mode does
     * not show them. Every reader checks for null rather than assuming the widget exists.
     */
    private EditBox tagBox;
    private EditBox ruleBox;
    private EditBox ruleValueBox;
    private EditBox ruleExtraBox;
    private net.minecraft.client.gui.components.Button ruleTypeButton;
    private net.minecraft.client.gui.components.Button ruleEnabledButton;

    /**
     * When true, the rule row is one free-text box taking a whole rule line. When false, it is a
     * constructor made of a type cycle button, an on/off toggle and value and extra boxes, which
     * buildRuleFromConstructor assembles into a line.
     */
    private boolean advancedRuleMode;
    /**
     * Used only by the basic rule constructor. When false, the built line gets a leading "!" and
     * the added rule is forced to disabled.
     */
    private boolean ruleEnabled = true;

    private enum EditorMode { FOOD, TAG, RULE }

    private EditorMode editorMode = EditorMode.FOOD;
    /**
     * Index into RULE_TYPES. cycleRuleType wraps it and currentRuleType clamps it on read, so an
     * out-of-range value cannot throw.
     */
    private int ruleTypeIndex;
    /**
     * Exact text of the panel row last clicked, as produced by tagLines. It is compared with
     * equals for highlighting and used as the fallback target of removeEntry. An empty string
     * means nothing is selected.
     */
    private String selectedEntryLine = "";

    /**
     * The order here is the order the type button cycles through. Each string is both the rule
     * prefix written before "=" and the suffix of the translation keys for labels and hints. Only
     * "mod_returns_item" uses the extra box.
     */
    private static final String[] RULE_TYPES = new String[] {
            "returns_item",
            "mod_returns_item",
            "use_animation",
            "use_sound_contains",
            "path_contains",
            "id_contains",
            "mod",
            "item",
            "tag"
    };

    /**
     * Working copy. Every edit builds a new FoodCategory from this one with a single part changed,
     * instead of mutating it.
     */
    private FoodCategory category;
    /**
     * Snapshot taken at construction. buildUnsavedChangeLines diffs against it.
     */
    private final FoodCategory originalCategory;

    private Component message = Component.empty();
    /**
     * Wall-clock deadline in milliseconds after which render stops drawing the message.
     */
    private long messageUntilMs;
    /**
     * Set by any field responder and by each entry add or remove. Cleared only after a successful
     * save or delete. onClose uses it to decide whether to ask about unsaved changes.
     */
    private boolean dirty;

    /**
     * Immutable, sorted suggestions for the focused field. selectedSuggestion is an absolute index
     * into it, and suggestionScroll is the index of the first row shown.
     */
    private List<InputSuggestion> suggestions = List.of();
    private boolean suggestionsVisible;
    private int selectedSuggestion;
    private int suggestionScroll;

    private boolean draggingSuggestionScrollbar;
    /**
     * Pointer offset within the thumb at press time. It is always reset to 0 when a drag starts,
     * so the thumb centre follows the pointer.
     */
    private int suggestionScrollbarGrabOffset;

    /**
     * Index of the first visible row in the entries panel. renderTagPanel clamps it every frame,
     * so a list that shrinks never leaves a blank view.
     */
    private int tagListScroll;
    private boolean draggingTagScrollbar;
    private int tagScrollbarGrabOffset;

    /**
     * Both values are recomputed by every init(). The numbers here only apply before the first
     * layout.
     */
    private int entriesPanelTop = 250;
    private int categoryDividerY = 78;

    /**
     * Positions of the three mode buttons, kept so render can paint tab backgrounds under them.
     * renderModeTabBackground skips the zero-size rectangles used before init.
     */
    private Rect foodModeRect = new Rect(0, 0, 0, 0);
    private Rect tagModeRect = new Rect(0, 0, 0, 0);
    private Rect ruleModeRect = new Rect(0, 0, 0, 0);

    /**
     * A null category means "create". The draft becomes a blank, enabled placeholder with an apple
     * icon and empty lists, and the title key is chosen the same way.
     */
    public CategoryEditScreen(Screen parent, FoodCategory category) {
        super(Component.translatable(category == null ? "spice_of_life_berry.editor.category.create_title" : "spice_of_life_berry.editor.category.edit_title"));
        this.parent = parent;
        this.category = category == null
                ? new FoodCategory("", true, "", "", "minecraft:apple", List.of(), List.of(), null, null)
                : category;
        this.originalCategory = this.category;
        this.originalId = this.category.id();
        this.editMode = category != null;
    }

    /**
     * Called by the screen system on open and resize, and called again directly on every mode
     * switch. It clears all widgets and lays out four rows: identity, options, mode tabs and the
     * mode-specific controls, then the footer. Widths scale with the screen within fixed bounds.
     */
    @Override
    protected void init() {
        clearWidgets();
        // The margin follows width/36 within 10 to 18. A width of 854 gives 23, clamped to 18.
        int margin = Math.max(10, Math.min(18, this.width / 36));
        int gap = 8;
        int footer = this.height - 26;
        // Never narrower than 220, even on tiny screens. With width 854 and margin 18 this is 818.
        int fullW = Math.max(220, this.width - margin * 2);
        int y = 28;

        // Row 1: identity and icon.
        int idW = clamp(fullW / 5, 100, 190);
        int nameW = clamp(fullW / 4, 120, 240);
        int pickW = 92;
        // The icon box takes whatever the fixed and scaled widths leave. With fullW 818: idW =
        // clamp(163,100,190) = 163, nameW = clamp(204,120,240) = 204, and iconW = 818 - 163 - 204
        // - 92 - 24 = 335.
        int iconW = Math.max(130, fullW - idW - nameW - pickW - gap * 3);
        this.idBox = field(margin, y, idW, "spice_of_life_berry.editor.category.field.id", category.id());
        // Name and description boxes show only the entry for the current locale. Other locales
        // stay in the names and descriptions maps untouched.
        String locale = FoodCategory.currentLocaleKey();
        this.nameBox = field(margin + idW + gap, y, nameW, "spice_of_life_berry.editor.category.field.name", category.displayNameFor(locale));
        this.iconBox = field(margin + idW + gap + nameW + gap, y, iconW, "spice_of_life_berry.editor.category.field.icon", category.iconItem());
        // The pick button is right-aligned at margin + fullW - pickW, whatever width the icon box
        // got.
        var pickIcon = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.pick_icon"), b -> openIconPicker())
                .bounds(margin + fullW - pickW, y, pickW, 20)
                .build();
        pickIcon.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.category.pick_icon")));
        addRenderableWidget(pickIcon);
        y += 24;

        // Row 2: category options.
        int stackW = 92;
        int eatW = 112;
        int colorW = 92;
        // With fullW 818 the description takes 818 - 92 - 112 - 92 - 24 = 498 pixels. The stack,
        // eat-time and colour boxes follow at fixed widths.
        int descriptionW = Math.max(150, fullW - stackW - eatW - colorW - gap * 3);
        this.descriptionBox = field(margin, y, descriptionW, "spice_of_life_berry.editor.category.field.description", category.descriptionFor(locale));
        // A null stack limit or eat-time multiplier is shown as an empty box. save() and
        // syncDraftFromFields read an empty box back as null.
        this.stackBox = field(margin + descriptionW + gap, y, stackW, "spice_of_life_berry.editor.category.field.stack", category.maxStackSize() == null ? "" : String.valueOf(category.maxStackSize()));
        this.eatTimeBox = field(margin + descriptionW + gap + stackW + gap, y, eatW, "spice_of_life_berry.editor.category.field.eat_time", category.eatTimeMultiplier() == null ? "" : String.valueOf(category.eatTimeMultiplier()));
        this.colorBox = field(margin + descriptionW + gap + stackW + gap + eatW + gap, y, colorW, "spice_of_life_berry.editor.category.field.color", category.color() == null ? "" : category.color());
        colorBox.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.category.color")));
        y += 28;

        // The divider is drawn by renderModeAndSectionChrome 8 pixels above the mode tab row.
        categoryDividerY = y - 8;

        // Each tab is a third of the row within 80 to 130. With fullW 818, (818 - 16) / 3 = 267,
        // clamped to 130.
        int modeW = Math.max(80, Math.min(130, (fullW - gap * 2) / 3));
        this.foodModeRect = new Rect(margin, y, modeW, 20);
        this.tagModeRect = new Rect(margin + modeW + gap, y, modeW, 20);
        this.ruleModeRect = new Rect(margin + (modeW + gap) * 2, y, modeW, 20);
        addRenderableWidget(modeButton(EditorMode.FOOD, foodModeRect.x(), foodModeRect.y(), foodModeRect.w()));
        addRenderableWidget(modeButton(EditorMode.TAG, tagModeRect.x(), tagModeRect.y(), tagModeRect.w()));
        addRenderableWidget(modeButton(EditorMode.RULE, ruleModeRect.x(), ruleModeRect.y(), ruleModeRect.w()));
        y += 28;

        // Clearing the mode-specific references first means focusedInput and the hover checks skip
        // widgets that this layout no longer shows.
        this.tagBox = null;
        this.ruleBox = null;
        this.ruleValueBox = null;
        this.ruleExtraBox = null;
        this.ruleTypeButton = null;
        this.ruleEnabledButton = null;
        int modeTop = y;
        if (editorMode == EditorMode.FOOD) {
            // Food mode has no text input. Foods are chosen in a picker screen and removed through
            // the panel selection.
            int chooseFoodW = Math.min(180, Math.max(126, fullW / 3));
            int removeFoodW = Math.min(160, Math.max(118, fullW / 4));
            var chooseFood = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.choose_food"), b -> openFoodPicker()).bounds(margin, y, chooseFoodW, 20).build();
            chooseFood.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.category.choose_food")));
            addRenderableWidget(chooseFood);
            addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.remove_food"), b -> removeEntry()).bounds(margin + chooseFoodW + gap, y, removeFoodW, 20).build());
            y += 26;
        } else if (editorMode == EditorMode.TAG) {
            int addTagW = 118;
            int removeW = 118;
            int tagW = Math.max(150, fullW - addTagW - removeW - gap * 2);
            // The tag box starts empty after every init. Clicking a tag row in the panel fills it.
            this.tagBox = field(margin, y, tagW, "spice_of_life_berry.editor.category.field.tag", "");
            addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.add_tag"), b -> addTag()).bounds(margin + tagW + gap, y, addTagW, 20).build());
            addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.remove_entry"), b -> removeEntry()).bounds(margin + tagW + gap + addTagW + gap, y, removeW, 20).build());
            y += 28;
        } else {
            int ruleButtonW = Math.min(190, Math.max(128, fullW / 4));
            if (advancedRuleMode) {
                int addRuleW = 118;
                int removeW = 118;
                int basicModeW = 118;
                int ruleW = Math.max(180, fullW - addRuleW - removeW - basicModeW - gap * 3);
                this.ruleBox = field(margin, y, ruleW, "spice_of_life_berry.editor.category.field.rule", "");
                this.ruleBox.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.category.rule")));
                addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.add_rule"), b -> addRule()).bounds(margin + ruleW + gap, y, addRuleW, 20).build());
                addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.remove_entry"), b -> removeEntry()).bounds(margin + ruleW + gap + addRuleW + gap, y, removeW, 20).build());
                // The draft is synced before the flag flips because init() rebuilds the identity
                // and option fields from the draft, and unsynced typing would be lost. Rule text
                // in this box is not kept.
                addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.rule_mode.basic"), b -> { syncDraftFromFields(); advancedRuleMode = false; init(); }).bounds(margin + fullW - basicModeW, y, basicModeW, 20).build());
                y += 26;
            } else {
                int enabledW = 84;
                int advancedW = 118;
                this.ruleTypeButton = EditorButton.editorBuilder(ruleTypeLabel(), b -> cycleRuleType())
                        .bounds(margin, y, ruleButtonW, 20)
                        .build();
                this.ruleTypeButton.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.category.rule_type.tooltip")));
                addRenderableWidget(this.ruleTypeButton);

                this.ruleEnabledButton = EditorButton.editorBuilder(ruleEnabledLabel(), b -> cycleRuleEnabled())
                        .bounds(margin + ruleButtonW + gap, y, enabledW, 20)
                        .build();
                this.ruleEnabledButton.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.category.rule_enabled.tooltip")));
                addRenderableWidget(this.ruleEnabledButton);

                // Same sync-then-rebuild step as the basic toggle, in the other direction.
                addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.rule_mode.advanced"), b -> { syncDraftFromFields(); advancedRuleMode = true; init(); }).bounds(margin + ruleButtonW + gap + enabledW + gap, y, advancedW, 20).build());
                y += 24;

                int addRuleW = 118;
                int removeW = 118;
                // The value and extra boxes split what the two buttons leave. With fullW 818:
                // fieldArea = 818 - 118 - 118 - 24 = 558, valueW = 279 - 4 = 275, extraW = 558 -
                // 275 - 8 = 275.
                int fieldArea = Math.max(170, fullW - addRuleW - removeW - gap * 3);
                int valueW = Math.max(130, fieldArea / 2 - gap / 2);
                int extraW = Math.max(120, fieldArea - valueW - gap);
                this.ruleValueBox = field(margin, y, valueW, "spice_of_life_berry.editor.category.field.rule_value", "");
                this.ruleExtraBox = field(margin + valueW + gap, y, extraW, "spice_of_life_berry.editor.category.field.rule_extra", "");
                addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.add_rule"), b -> addRule()).bounds(margin + valueW + gap + extraW + gap, y, addRuleW, 20).build());
                addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.category.remove_entry"), b -> removeEntry()).bounds(margin + valueW + gap + extraW + gap + addRuleW + gap, y, removeW, 20).build());
                // Run after the boxes exist so the hints and the extra box's active state match
                // the type kept in ruleTypeIndex across rebuilds.
                updateRuleConstructorHints();
                y += 26;
            }
        }

        // The panel starts 6 pixels below the last control row, but never above 126 and never
        // lower than 160 pixels over the footer (floor 112). For example, food mode ends at y =
        // 134 and height 480 puts the footer at 454, so the panel top is min(max(126,140),
        // max(112,294)) = 140.
        entriesPanelTop = Math.min(Math.max(126, y + 6), Math.max(112, footer - 160));

        int footerButtonW = 84;
        int footerX = margin;
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.save"), b -> save())
                .bounds(footerX, footer, footerButtonW, 20)
                .build());
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.cancel"), b -> closeWithoutSaving())
                .bounds(footerX + footerButtonW + 8, footer, footerButtonW, 20)
                .build());
        Button delete = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.delete"), b -> delete())
                .bounds(footerX + (footerButtonW + 8) * 2, footer, footerButtonW, 20)
                .build();
        // Delete is shown but inactive when creating a category, because there is nothing on disk
        // to disable.
        delete.active = editMode;
        delete.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.delete_category")));
        addRenderableWidget(delete);
        // Done goes through onClose, which asks about unsaved changes. Cancel leaves directly.
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.done"), b -> onClose())
                .bounds(this.width - margin - footerButtonW, footer, footerButtonW, 20)
                .build());
    }

    /**
     * The tooltip key is built from the lower-case enum name, e.g. "...mode.tag.tooltip".
     */
    private Button modeButton(EditorMode mode, int x, int y, int w) {
        Button b = EditorButton.editorBuilder(modeLabel(mode), button -> setEditorMode(mode))
                .bounds(x, y, w, 20)
                .build();
        b.active = true;
        b.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.category.mode." + mode.name().toLowerCase(Locale.ROOT) + ".tooltip")));
        return b;
    }

    /**
     * The active mode gets a "● " prefix. Labels are fixed when the button is built, so the marker
     * only moves because setEditorMode calls init().
     */
    private Component modeLabel(EditorMode mode) {
        Component base = Component.translatable("spice_of_life_berry.editor.category.mode." + mode.name().toLowerCase(Locale.ROOT));
        return mode == editorMode ? Component.literal("● ").append(base) : base;
    }

    /**
     * Switching to the current mode or to null does nothing. Otherwise the draft is synced first,
     * and the row selection, suggestions and panel scroll are reset because they refer to the old
     * mode's list.
     */
    private void setEditorMode(EditorMode mode) {
        if (mode == null || mode == editorMode) return;
        syncDraftFromFields();
        editorMode = mode;
        selectedEntryLine = "";
        suggestions = List.of();
        suggestionsVisible = false;
        tagListScroll = 0;
        init();
    }

    /**
     * Creates and registers a 20-pixel-high box whose hint is its own label. The value is set
     * before the responder is attached, so filling the box from the draft does not mark the screen
     * dirty. Later changes set dirty and rebuild the suggestions.
     */
    private EditBox field(int x, int y, int w, String labelKey, String value) {
        EditBox box = new EditBox(this.font, x, y, w, 20, Component.translatable(labelKey));
        box.setHint(Component.translatable(labelKey));
        box.setMaxLength(32767);
        box.setValue(value == null ? "" : value);
        box.setResponder(v -> {
            dirty = true;
            rebuildSuggestions();
        });
        addRenderableWidget(box);
        return box;
    }

    /**
     * A null value clears the message. Each call restarts the 5-second display window.
     */
    private void showMessage(Component value) {
        message = value == null ? Component.empty() : value;
        messageUntilMs = System.currentTimeMillis() + 5000L;
    }

    /**
     * Rebuilds the popup for whichever field has focus. Only the icon, tag, rule value/extra and
     * free rule boxes produce entries, so other fields end with an empty, hidden list. The query
     * is trimmed and lower-cased, and results sort by matchRank and then by text. The selection
     * and scroll are clamped to the new size, and the scroll is tightened further to size minus
     * visible rows in renderSuggestions.
     */
    private void rebuildSuggestions() {
        EditBox focused = focusedInput();
        if (focused == null) {
            suggestions = List.of();
            suggestionsVisible = false;
            selectedSuggestion = 0;
            suggestionScroll = 0;
            return;
        }
        String q = focused.getValue().trim().toLowerCase(Locale.ROOT);
        List<InputSuggestion> out = new ArrayList<>();

        if (focused == iconBox) {
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
                Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                if (item == null) continue;
                ItemStack stack = new ItemStack(item);
                String name = stack.getHoverName().getString();
                String hay = (id + " " + name).toLowerCase(Locale.ROOT);
                // An item passes when its id plus hover name contains the query, or when the query
                // starts with "@" and the rest is in the namespace. For example, "@farm" keeps
                // every item whose namespace contains "farm".
                if (!q.isBlank() && !hay.contains(q) && !(q.startsWith("@") && id.getNamespace().toLowerCase(Locale.ROOT).contains(q.substring(1)))) continue;
                out.add(new InputSuggestion(id.toString(), matchRank(q, id.toString(), name), stack));
            }
        } else if (focused == tagBox) {
            for (ResourceLocation tag : knownTagSuggestions()) {
                String value = "#" + tag;
                String lower = value.toLowerCase(Locale.ROOT);
                // The query is compared with a "#" in front even when typed without one. Since "#"
                // only begins each value, "c:fo" matches "#c:foods", but "foods" alone only
                // matches tags whose id begins with "foods".
                if (q.isBlank() || lower.contains(q.startsWith("#") ? q : "#" + q)) out.add(new InputSuggestion(value, matchRank(q, value, value), ItemStack.EMPTY));
            }
        } else if (focused == ruleValueBox || focused == ruleExtraBox) {
            // The candidates depend on the current rule type and on which of the two boxes has
            // focus. Here they are filtered by a plain substring match.
            for (String value : knownBuilderValueSuggestions(focused, q)) {
                String lower = value.toLowerCase(Locale.ROOT);
                if (q.isBlank() || lower.contains(q)) out.add(new InputSuggestion(value, matchRank(q, value, value), ItemStack.EMPTY));
            }
        } else if (focused == ruleBox) {
            for (String value : knownRuleSuggestions(q)) {
                String lower = value.toLowerCase(Locale.ROOT);
                if (q.isBlank() || lower.contains(q)) out.add(new InputSuggestion(value, matchRank(q, value, value), ItemStack.EMPTY));
            }
        }

        // Ties on rank fall back to alphabetical order of the value, so equally ranked entries
        // keep a stable order between rebuilds.
        out.sort(Comparator.comparingInt(InputSuggestion::rank).thenComparing(InputSuggestion::value));
        suggestions = List.copyOf(out);
        // Shown only if there is something to show and the field still reports focus.
        suggestionsVisible = !suggestions.isEmpty() && focused.isFocused();
        selectedSuggestion = Math.max(0, Math.min(selectedSuggestion, Math.max(0, suggestions.size() - 1)));
        suggestionScroll = Math.max(0, Math.min(suggestionScroll, Math.max(0, suggestions.size() - 1)));
    }

    /**
     * Checks the boxes in a fixed order and returns the first focused one, or null. Mode-specific
     * boxes are null outside their mode and are skipped.
     */
    private EditBox focusedInput() {
        if (idBox != null && idBox.isFocused()) return idBox;
        if (nameBox != null && nameBox.isFocused()) return nameBox;
        if (descriptionBox != null && descriptionBox.isFocused()) return descriptionBox;
        if (iconBox != null && iconBox.isFocused()) return iconBox;
        if (colorBox != null && colorBox.isFocused()) return colorBox;
        if (stackBox != null && stackBox.isFocused()) return stackBox;
        if (eatTimeBox != null && eatTimeBox.isFocused()) return eatTimeBox;
        if (tagBox != null && tagBox.isFocused()) return tagBox;
        if (ruleValueBox != null && ruleValueBox.isFocused()) return ruleValueBox;
        if (ruleExtraBox != null && ruleExtraBox.isFocused()) return ruleExtraBox;
        if (ruleBox != null && ruleBox.isFocused()) return ruleBox;
        return null;
    }

    /**
     * Lower numbers sort first. A blank query gives every entry 50, so order comes from the text
     * alone. Otherwise one leading "@" or "#" is stripped, an exact id or name match gives 0, a
     * prefix gives 1, and anything else 2. For example, query "apple" ranks "minecraft:apple" 0
     * through its name "Apple", and "minecraft:app" ranks it 1.
     */
    private int matchRank(String q, String id, String name) {
        if (q == null || q.isBlank()) return 50;
        String needle = q.startsWith("@") || q.startsWith("#") ? q.substring(1).trim() : q;
        String lowerId = id.toLowerCase(Locale.ROOT);
        String lowerName = name.toLowerCase(Locale.ROOT);
        if (lowerId.equals(needle) || lowerName.equals(needle)) return 0;
        if (lowerId.startsWith(needle) || lowerName.startsWith(needle)) return 1;
        return 2;
    }

    /**
     * Builds the union of loaded item tags that contain at least one food, the food-detection tags
     * from the server config, and the tags already used by any category. The latter two must also
     * be loaded and contain food. The LinkedHashSet removes duplicates, the result is sorted by
     * its string form, and each food check walks the whole item registry.
     */
    private List<ResourceLocation> knownTagSuggestions() {
        LinkedHashSet<ResourceLocation> out = new LinkedHashSet<>();
        try {
            BuiltInRegistries.ITEM.getTagNames().forEach(tag -> {
                ResourceLocation id = tag.location();
                if (tagHasMatchingFood(id)) {
                    out.add(id);
                }
            });
        } catch (Exception ignored) {}
        addKnownFoodTagSuggestionsFromConfig(out);
        for (FoodCategory cat : FoodCategoryManager.all()) {
            for (ResourceLocation tag : cat.tags()) {
                if (isLoadedTag(tag) && tagHasMatchingFood(tag)) out.add(tag);
            }
        }
        List<ResourceLocation> sorted = new ArrayList<>(out);
        sorted.sort(Comparator.comparing(ResourceLocation::toString));
        return sorted;
    }

    /**
     * Config entries may carry a "#" prefix. Blank or unparsable entries are skipped, and a
     * failure reading the config leaves `out` as it was.
     */
    private void addKnownFoodTagSuggestionsFromConfig(LinkedHashSet<ResourceLocation> out) {
        try {
            for (String raw : SpiceOfLifeBerryConfig.SERVER.foodDetectionTags.get()) {
                ResourceLocation id = parseTagId(raw);
                if (id != null && isLoadedTag(id) && tagHasMatchingFood(id)) out.add(id);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Trims, removes one leading "#", and returns null for blank text or when
     * ResourceLocation.tryParse rejects it. For example, "#c:foods" becomes c:foods.
     */
    private ResourceLocation parseTagId(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.startsWith("#")) value = value.substring(1);
        return value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    /**
     * True once the registry lists at least one item tag name. addTag uses it to tell "tags not
     * loaded yet" apart from "this tag does not exist".
     */
    private boolean itemTagsReady() {
        try {
            return BuiltInRegistries.ITEM.getTagNames().findAny().isPresent();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Linear search over the registry's tag names. Null or an exception counts as not loaded.
     */
    private boolean isLoadedTag(ResourceLocation tagId) {
        if (tagId == null) return false;
        try {
            return BuiltInRegistries.ITEM.getTagNames().anyMatch(tag -> tag.location().equals(tagId));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True as soon as one item in the tag is food, meaning it has the FOOD data component or its
     * id is in FoodDetectionManager.allFoodIds(). Null, an empty tag or any exception during the
     * scan gives false.
     */
    private boolean tagHasMatchingFood(ResourceLocation tagId) {
        if (tagId == null) return false;
        TagKey<Item> key = TagKey.create(Registries.ITEM, tagId);
        try {
            List<String> detectedFoods = FoodDetectionManager.allFoodIds();
            for (Item item : BuiltInRegistries.ITEM) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                if (id == null) continue;
                ItemStack stack = new ItemStack(item);
                if (stack.is(key) && (stack.get(DataComponents.FOOD) != null || detectedFoods.contains(id.toString()))) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Clamps the index so an out-of-range value reads the first or last type instead of throwing.
     */
    private String currentRuleType() {
        return RULE_TYPES[Math.max(0, Math.min(ruleTypeIndex, RULE_TYPES.length - 1))];
    }

    private Component ruleTypeLabel() {
        return Component.translatable("spice_of_life_berry.editor.category.rule_type." + currentRuleType());
    }

    private Component ruleEnabledLabel() {
        return Component.translatable(ruleEnabled ? "spice_of_life_berry.common.on" : "spice_of_life_berry.common.off");
    }

    /**
     * Wraps from the last type, "tag", back to "returns_item". The label, hints and suggestions
     * are refreshed because the value suggestions depend on the type.
     */
    private void cycleRuleType() {
        ruleTypeIndex = (ruleTypeIndex + 1) % RULE_TYPES.length;
        if (ruleTypeButton != null) ruleTypeButton.setMessage(ruleTypeLabel());
        updateRuleConstructorHints();
        rebuildSuggestions();
    }

    /**
     * Flips the toggle and relabels the button if it exists. The flag is kept even while the
     * button is not shown.
     */
    private void cycleRuleEnabled() {
        ruleEnabled = !ruleEnabled;
        if (ruleEnabledButton != null) ruleEnabledButton.setMessage(ruleEnabledLabel());
    }

    /**
     * Sets the value box hint from the type's key. The extra box is active only for
     * "mod_returns_item". For any other type its text is cleared, so a leftover item id is not
     * carried over.
     */
    private void updateRuleConstructorHints() {
        String type = currentRuleType();
        if (ruleValueBox != null) {
            ruleValueBox.setHint(Component.translatable("spice_of_life_berry.editor.category.field.rule_value." + type));
        }
        if (ruleExtraBox != null) {
            boolean usesExtra = type.equals("mod_returns_item");
            ruleExtraBox.active = usesExtra;
            ruleExtraBox.setHint(Component.translatable(usesExtra
                    ? "spice_of_life_berry.editor.category.field.rule_extra.mod_returns_item"
                    : "spice_of_life_berry.editor.category.field.rule_extra.unused"));
            if (!usesExtra && !ruleExtraBox.getValue().isEmpty()) ruleExtraBox.setValue("");
        }
    }

    private List<String> knownBuilderValueSuggestions(EditBox focused, String query) {
        String type = currentRuleType();
        List<String> out = new ArrayList<>();
        if ((focused == ruleValueBox && (type.equals("item") || type.equals("returns_item")))
                || (focused == ruleExtraBox && type.equals("mod_returns_item"))) {
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) out.add(id.toString());
        } else if (focused == ruleValueBox && type.equals("tag")) {
            for (ResourceLocation tag : knownTagSuggestions()) out.add("#" + tag);
        } else if (focused == ruleValueBox && (type.equals("mod") || type.equals("mod_returns_item"))) {
            LinkedHashSet<String> mods = new LinkedHashSet<>();
            // Namespaces are collected in a LinkedHashSet, so each mod appears once however many
            // items it registers.
            for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) mods.add("@" + id.getNamespace());
            out.addAll(mods);
        } else if (focused == ruleValueBox && type.equals("use_animation")) {
            out.add("DRINK");
            out.add("EAT");
        } else if (focused == ruleValueBox && type.equals("use_sound_contains")) {
            out.add("drink");
            out.add("eat");
        } else if (focused == ruleValueBox && (type.equals("path_contains") || type.equals("id_contains"))) {
            out.add("soup");
            out.add("stew");
            out.add("drink");
            out.add("juice");
            out.add("tea");
            out.add("coffee");
            out.add("bottle");
            out.add("water");
        }
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        out.sort(Comparator.comparingInt((String v) -> matchRank(q, v, v)).thenComparing(Comparator.naturalOrder()));
        return out.size() > 250 ? out.subList(0, 250) : out;
    }

    /**
     * Starts with fixed example lines, then a "tag=#..." line per known food tag. Then, per
     * registered item, it adds an "item=" line, all of them when the query is blank, and a
     * "returns_item=" line only when a non-blank query matches it. Sorting by rank happens before
     * the cut to 250.
     */
    private List<String> knownRuleSuggestions(String query) {
        List<String> out = new ArrayList<>();
        out.add("returns_item=minecraft:glass_bottle");
        out.add("returns_item=minecraft:bowl");
        out.add("use_animation=DRINK");
        out.add("use_sound_contains=drink");
        out.add("path_contains=soup");
        out.add("path_contains=stew");
        out.add("mod=@modid");
        out.add("mod_returns_item=@modid->minecraft:bowl");
        out.add("mod_returns_item=@modid->minecraft:glass_bottle");
        for (ResourceLocation tag : knownTagSuggestions()) out.add("tag=#" + tag);
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            String text = "item=" + id;
            if (query == null || query.isBlank() || text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) out.add(text);
            String returns = "returns_item=" + id;
            if (query != null && !query.isBlank() && returns.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) out.add(returns);
        }
        out.sort(Comparator.comparingInt((String v) -> matchRank(query == null ? "" : query, v, v)).thenComparing(Comparator.naturalOrder()));
        return out.size() > 250 ? out.subList(0, 250) : out;
    }

    /**
     * Writes the chosen suggestion into the focused box with the caret at the end, hides the popup
     * and syncs the draft. The index is clamped in case the list shrank. It returns false,
     * consuming nothing, when no popup is showing or no field has focus.
     */
    private boolean applySelectedSuggestion() {
        EditBox focused = focusedInput();
        if (!suggestionsVisible || suggestions.isEmpty() || focused == null) return false;
        InputSuggestion sg = suggestions.get(Math.max(0, Math.min(selectedSuggestion, suggestions.size() - 1)));
        focused.setValue(sg.value());
        focused.setCursorPosition(sg.value().length());
        suggestionsVisible = false;
        syncDraftFromFields();
        return true;
    }

    /**
     * The hit area uses the same rectangle as drawing: up to 9 rows of 22 pixels plus 4 pixels of
     * padding.
     */
    private boolean isMouseOverSuggestions(double mouseX, double mouseY) {
        EditBox focused = focusedInput();
        if (!suggestionsVisible || suggestions.isEmpty() || focused == null) return false;
        int visible = Math.min(9, suggestions.size());
        Rect rect = suggestionRect(focused, visible);
        return mouseX >= rect.x() && mouseX <= rect.x() + rect.w() && mouseY >= rect.y() && mouseY <= rect.y() + visible * 22 + 4;
    }

    /**
     * Only exists when there are more than 9 suggestions. The grab zone is 8 pixels wide starting
     * 7 pixels in from the popup's right edge, and spans the row area.
     */
    private boolean isMouseOverSuggestionScrollbar(double mouseX, double mouseY) {
        EditBox focused = focusedInput();
        if (!suggestionsVisible || suggestions.isEmpty() || focused == null) return false;
        int visible = Math.min(9, suggestions.size());
        if (suggestions.size() <= visible) return false;
        Rect sr = suggestionRect(focused, visible);
        int rowH = 22;
        int trackX = sr.x() + sr.w() - 7;
        int trackTop = sr.y() + 2;
        int trackBottom = sr.y() + visible * rowH + 2;
        return mouseX >= trackX && mouseX <= trackX + 8 && mouseY >= trackTop && mouseY <= trackBottom;
    }

    /**
     * True when the pointer is over any text field currently on screen. Clicks outside all of them
     * close the popup.
     */
    private boolean isMouseOverSuggestionInput(double mouseX, double mouseY) {
        return (idBox != null && idBox.isMouseOver(mouseX, mouseY))
                || (nameBox != null && nameBox.isMouseOver(mouseX, mouseY))
                || (descriptionBox != null && descriptionBox.isMouseOver(mouseX, mouseY))
                || (iconBox != null && iconBox.isMouseOver(mouseX, mouseY))
                || (colorBox != null && colorBox.isMouseOver(mouseX, mouseY))
                || (stackBox != null && stackBox.isMouseOver(mouseX, mouseY))
                || (eatTimeBox != null && eatTimeBox.isMouseOver(mouseX, mouseY))
                || (tagBox != null && tagBox.isMouseOver(mouseX, mouseY))
                || (ruleValueBox != null && ruleValueBox.isMouseOver(mouseX, mouseY))
                || (ruleExtraBox != null && ruleExtraBox.isMouseOver(mouseX, mouseY))
                || (ruleBox != null && ruleBox.isMouseOver(mouseX, mouseY));
    }

    private void clearSuggestions() {
        suggestions = List.of();
        suggestionsVisible = false;
        selectedSuggestion = 0;
        suggestionScroll = 0;
    }

    /**
     * Maps the pointer's y onto the scroll range so the thumb centre follows it. For example, with
     * 20 suggestions: visible 9, maxScroll 11, track 198, thumb 89, usable 109. A pointer 100
     * pixels down the track gives t = (100 - 44.5) / 109 ≈ 0.51, and round(0.51 × 11) = 6. The
     * selection is then pulled into rows 6 to 14.
     */
    private void updateSuggestionScrollFromMouse(double mouseY) {
        EditBox focused = focusedInput();
        if (focused == null || suggestions.isEmpty()) return;
        int visible = Math.min(9, suggestions.size());
        int maxScroll = Math.max(0, suggestions.size() - visible);
        // With 9 or fewer suggestions there is nothing to scroll, so both indices reset to the
        // top.
        if (maxScroll <= 0) { suggestionScroll = 0; selectedSuggestion = 0; return; }
        Rect sr = suggestionRect(focused, visible);
        int rowH = 22;
        int trackTop = sr.y() + 2;
        int trackBottom = sr.y() + visible * rowH + 2;
        int trackH = Math.max(1, trackBottom - trackTop);
        int thumbH = Math.max(10, trackH * visible / Math.max(visible, suggestions.size()));
        int usable = Math.max(1, trackH - thumbH);
        double t = (mouseY - trackTop - thumbH / 2.0 - suggestionScrollbarGrabOffset) / usable;
        suggestionScroll = Math.max(0, Math.min(maxScroll, (int) Math.round(t * maxScroll)));
        selectedSuggestion = Math.max(suggestionScroll, Math.min(selectedSuggestion, Math.min(suggestions.size() - 1, suggestionScroll + visible - 1)));
    }

    /**
     * Draws the popup over everything else. The pose is pushed forward by 700 on z and depth
     * testing is turned off, so item icons and widgets drawn earlier cannot show through. Rows
     * show an item icon when the suggestion has a stack, and the text shifts right to leave room
     * for it.
     */
    private void renderSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        EditBox focused = focusedInput();
        if (!suggestionsVisible || suggestions.isEmpty() || focused == null) return;
        int rowH = 22;
        int visible = Math.min(9, suggestions.size());
        Rect sr = suggestionRect(focused, visible);
        int x = sr.x(), y = sr.y(), w = sr.w();
        int maxScroll = Math.max(0, suggestions.size() - visible);
        // Clamped here to size minus visible rows, which is tighter than the size-minus-one clamp
        // in rebuildSuggestions, so the last page is always full.
        suggestionScroll = Math.max(0, Math.min(suggestionScroll, maxScroll));
        graphics.pose().pushPose();
        graphics.pose().translate(0.0f, 0.0f, 700.0f);
        RenderSystem.disableDepthTest();
        graphics.fill(x, y, x + w, y + visible * rowH + 4, 0xF6101010);
        border(graphics, x, y, x + w, y + visible * rowH + 4, 0xFFFFFFFF);
        for (int i = 0; i < visible; i++) {
            int idx = i + suggestionScroll;
            if (idx >= suggestions.size()) break;
            InputSuggestion sg = suggestions.get(idx);
            int rowY = y + i * rowH + 2;
            boolean selected = idx == selectedSuggestion;
            boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY <= rowY + rowH;
            // The selected row takes priority over the hover tint. Both span the row minus a
            // 1-pixel inset on each side.
            if (selected || hover) graphics.fill(x + 1, rowY - 1, x + w - 1, rowY + rowH - 1, selected ? 0xAA5C86C8 : 0x66333333);
            if (!sg.stack().isEmpty()) graphics.renderItem(sg.stack(), x + 3, rowY + 1);
            graphics.drawString(font, sg.value(), x + (sg.stack().isEmpty() ? 8 : 24), rowY + 5, 0xFFFFFF, false);
        }
        if (suggestions.size() > visible) {
            int trackX = x + w - 5;
            int trackTop = y + 2;
            int trackBottom = y + visible * rowH + 2;
            int h = Math.max(1, trackBottom - trackTop);
            graphics.fill(trackX, trackTop, trackX + 3, trackBottom, 0x55333333);
            int thumbH = Math.max(10, h * visible / Math.max(visible, suggestions.size()));
            int max = Math.max(1, suggestions.size() - visible);
            // The thumb offset is proportional to the scroll. With track 198, thumb 89, scroll 6
            // and max 11 it sits 109 × 6 / 11 = 59 pixels down.
            int thumbY = trackTop + (h - thumbH) * Math.max(0, Math.min(suggestionScroll, max)) / max;
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFFB0B0B0);
        }
        // Restores depth testing and pops the pose so later drawing is not affected.
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }

    /**
     * Copies field text into a new draft without rejecting anything. It does nothing before the
     * first init. A blank id keeps the old id, and a blank icon falls back to the previous icon or
     * the apple. Unparsable stack or eat-time text keeps the previous value, while an empty box
     * clears it to null. A comma decimal is accepted, e.g. "1,5" → 1.5. The enabled flag, items,
     * tags and rules carry over unchanged.
     */
    private void syncDraftFromFields() {
        if (idBox == null) return;
        String id = idBox.getValue().trim();
        if (id.isBlank()) id = category.id();
        String locale = FoodCategory.currentLocaleKey();
        String name = nameBox == null ? category.displayNameFor(locale) : nameBox.getValue().trim();
        String description = descriptionBox == null ? category.descriptionFor(locale) : descriptionBox.getValue().trim();
        String icon = iconBox == null ? category.iconItem() : iconBox.getValue().trim();
        if (icon.isBlank()) icon = category.iconItem().isBlank() ? "minecraft:apple" : category.iconItem();
        Integer stack = category.maxStackSize();
        if (stackBox != null && !stackBox.getValue().trim().isEmpty()) {
            try { stack = Integer.parseInt(stackBox.getValue().trim()); } catch (NumberFormatException ignored) {}
        } else if (stackBox != null) {
            stack = null;
        }
        Double eat = category.eatTimeMultiplier();
        if (eatTimeBox != null && !eatTimeBox.getValue().trim().isEmpty()) {
            try { eat = Double.parseDouble(eatTimeBox.getValue().trim().replace(',', '.')); } catch (NumberFormatException ignored) {}
        } else if (eatTimeBox != null) {
            eat = null;
        }
        String color = colorBox == null ? category.color() : colorBox.getValue().trim();
        CategoryEditorSupport.Result colorResult = CategoryEditorSupport.validateColor(color);
        // An accepted colour takes the normalized text returned in the result's message, where
        // blank means no colour. A rejected colour keeps the draft's previous one instead of
        // failing.
        color = colorResult.ok() ? (colorResult.message().isBlank() ? null : colorResult.message()) : category.color();
        Map<String, String> names = new LinkedHashMap<>(category.names());
        Map<String, String> descriptions = new LinkedHashMap<>(category.descriptions());
        // A blank name is not written to the locale map, but the display name falls back to the
        // id. The description is always written, even when blank.
        if (!name.isBlank()) names.put(locale, name);
        descriptions.put(locale, description);
        category = new FoodCategory(id, category.enabled(), name.isBlank() ? id : name, description, icon, category.items(), category.tags(), stack, eat, names, descriptions, category.matchRules(), color);
    }

    /**
     * Syncs first so typed values are in the draft, since init() rebuilds every field from it when
     * this screen is shown again. The picker starts from the box text, or from the draft icon when
     * the box is absent.
     */
    private void openIconPicker() {
        syncDraftFromFields();
        if (minecraft != null) {
            minecraft.setScreen(new ItemIconPickerScreen(this, iconBox == null ? category.iconItem() : iconBox.getValue(), this::setIconFromPicker));
        }
    }

    /**
     * Callback from the icon picker. A null id empties the box, and the following sync then falls
     * back to the previous icon.
     */
    private void setIconFromPicker(String itemId) {
        if (iconBox == null) return;
        iconBox.setValue(itemId == null ? "" : itemId);
        syncDraftFromFields();
        dirty = true;
        showMessage(Component.translatable("spice_of_life_berry.editor.category.icon_selected", itemId));
    }

    /**
     * The picker receives the current item list and reports the full new selection back through
     * setFoodsFromPicker.
     */
    private void openFoodPicker() {
        syncDraftFromFields();
        if (minecraft != null) {
            minecraft.setScreen(new CategoryFoodPickerScreen(this, category.items(), this::setFoodsFromPicker));
        }
    }

    /**
     * Replaces the food list wholesale with an immutable copy of the picker's result, rather than
     * merging, and reports how many foods are now in it.
     */
    private void setFoodsFromPicker(List<ResourceLocation> items) {
        syncDraftFromFields();
        category = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), List.copyOf(items), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        dirty = true;
        showMessage(Component.translatable("spice_of_life_berry.editor.category.food_selection_saved", items.size()));
    }

    /**
     * Runs the checks in order: the id parses (the "#" is optional), item tags are loaded at all,
     * the tag exists, it holds at least one food, and it is not already in the category. The first
     * failing check shows its message and stops. The tag box keeps its text afterwards.
     */
    private void addTag() {
        String raw = tagBox == null ? "" : tagBox.getValue().trim();
        if (raw.startsWith("#")) raw = raw.substring(1);
        ResourceLocation id = ResourceLocation.tryParse(raw);
        if (id == null) {
            showMessage(Component.translatable("spice_of_life_berry.editor.message.invalid_tag_id"));
            return;
        }
        if (!itemTagsReady()) {
            showMessage(Component.translatable("spice_of_life_berry.editor.category.tag_check_wait"));
            return;
        }
        if (!isLoadedTag(id)) {
            showMessage(Component.translatable("spice_of_life_berry.editor.category.tag_not_found", "#" + id));
            return;
        }
        if (!tagHasMatchingFood(id)) {
            showMessage(Component.translatable("spice_of_life_berry.editor.category.tag_no_food", "#" + id));
            return;
        }
        List<ResourceLocation> tags = new ArrayList<>(category.tags());
        if (tags.contains(id)) {
            showMessage(Component.translatable("spice_of_life_berry.editor.message.duplicate_tag_in_category", "#" + id));
            return;
        }
        tags.add(id);
        category = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), category.items(), List.copyOf(tags), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        dirty = true;
        showMessage(Component.translatable("spice_of_life_berry.editor.category.tag_added", "#" + id, category.id()));
    }

    /**
     * Takes the line from the free-text box in advanced mode or from the constructor in basic
     * mode. The validator returns the normalized line in its message, and that line is parsed with
     * the current rule count plus one (3 when two rules exist). Adding fails on any parse
     * exception or on a case-insensitive duplicate editor line. The new rule becomes the selected
     * row.
     */
    private void addRule() {
        String raw = advancedRuleMode ? (ruleBox == null ? "" : ruleBox.getValue().trim()) : buildRuleFromConstructor();
        CategoryEditorSupport.Result validated = CategoryEditorSupport.validateMatchRule(raw);
        if (!validated.ok()) {
            showMessage(validated.component());
            return;
        }
        List<CategoryMatchRule> rules = new ArrayList<>(category.matchRules());
        CategoryMatchRule rule;
        try {
            rule = CategoryMatchRule.fromEditorLine(validated.message(), rules.size() + 1);
        } catch (Exception ex) {
            showMessage(Component.translatable("spice_of_life_berry.editor.error.exception", ex.getMessage()));
            return;
        }
        // In basic mode with the toggle off, the parsed rule is copied with enabled forced to
        // false and every other field kept.
        if (!advancedRuleMode && !ruleEnabled) {
            rule = new CategoryMatchRule(rule.id(), false, rule.type(), rule.value(), rule.modId(), rule.itemId(), rule.tagId(), rule.descriptions());
        }
        for (CategoryMatchRule existing : rules) {
            if (existing != null && existing.toEditorLine().equalsIgnoreCase(rule.toEditorLine())) {
                showMessage(Component.translatable("spice_of_life_berry.editor.category.rule_duplicate", rule.toEditorLine()));
                return;
            }
        }
        rules.add(rule);
        category = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), category.items(), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), List.copyOf(rules), category.color());
        dirty = true;
        selectedEntryLine = rule.toEditorLine();
        showMessage(Component.translatable("spice_of_life_berry.editor.category.rule_added", rule.toEditorLine()));
    }

    private String buildRuleFromConstructor() {
        String type = currentRuleType();
        String value = ruleValueBox == null ? "" : ruleValueBox.getValue().trim();
        String extra = ruleExtraBox == null ? "" : ruleExtraBox.getValue().trim();
        String prefix = ruleEnabled ? "" : "!";
        if (type.equals("mod_returns_item")) {
            return prefix + "mod_returns_item=" + (value.isBlank() ? "@modid" : value) + "->" + extra;
        }
        return prefix + type + "=" + value;
    }

    /**
     * Fills the basic constructor from a panel line, setting the type index, the toggle and
     * whichever of the rule's id fields matches the type. A blank line, or one that
     * CategoryMatchRule.fromEditorLine rejects, leaves the constructor unchanged. A type missing
     * from RULE_TYPES keeps the current type index.
     */
    private void loadRuleIntoConstructor(String line) {
        if (line == null || line.isBlank()) return;
        try {
            CategoryMatchRule rule = CategoryMatchRule.fromEditorLine(line, 1);
            String type = CategoryMatchRule.normalizeType(rule.type());
            for (int i = 0; i < RULE_TYPES.length; i++) {
                if (RULE_TYPES[i].equals(type)) ruleTypeIndex = i;
            }
            ruleEnabled = rule.enabled();
            if (ruleTypeButton != null) ruleTypeButton.setMessage(ruleTypeLabel());
            if (ruleEnabledButton != null) ruleEnabledButton.setMessage(ruleEnabledLabel());
            updateRuleConstructorHints();
            if (ruleValueBox != null) {
                // Mod ids are shown with a leading "@", the same form the constructor and
                // suggestions use. An empty mod id leaves the value box blank for this type but
                // falls back to the raw value for "mod".
                if (type.equals("mod_returns_item")) ruleValueBox.setValue(rule.modId().isBlank() ? "" : "@" + rule.modId());
                else if (type.equals("mod")) ruleValueBox.setValue(rule.modId().isBlank() ? rule.value() : "@" + rule.modId());
                else if (type.equals("tag")) ruleValueBox.setValue(rule.tagId().isBlank() ? rule.value() : rule.tagId());
                else if (type.equals("item") || type.equals("returns_item")) ruleValueBox.setValue(rule.itemId().isBlank() ? rule.value() : rule.itemId());
                else ruleValueBox.setValue(rule.value());
            }
            if (ruleExtraBox != null) ruleExtraBox.setValue(type.equals("mod_returns_item") ? rule.itemId() : "");
        } catch (Exception ignored) {}
    }

    /**
     * Food mode removes only the selected panel row, dropping its first occurrence from the item
     * list. The tag and rule branches below try the tag box or selected tag first, then the rule
     * text. If neither yields anything, an "entry empty" message is shown.
     */
    private void removeEntry() {
        if (editorMode == EditorMode.FOOD) {
            String itemRaw = selectedEntryLine == null ? "" : selectedEntryLine.trim();
            ResourceLocation id = ResourceLocation.tryParse(itemRaw);
            if (id == null) {
                showMessage(Component.translatable("spice_of_life_berry.editor.category.select_food_to_remove"));
                return;
            }
            List<ResourceLocation> items = new ArrayList<>(category.items());
            if (!items.remove(id)) {
                showMessage(Component.translatable("spice_of_life_berry.editor.category.entry_not_found", itemRaw));
                return;
            }
            category = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), List.copyOf(items), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
            dirty = true;
            selectedEntryLine = "";
            showMessage(Component.translatable("spice_of_life_berry.editor.category.entry_removed", itemRaw));
            return;
        }

        String tagRaw = tagBox == null ? "" : tagBox.getValue().trim();
        // In tag mode an empty tag box falls back to the selected "#"-prefixed panel row. Outside
        // tag mode the tag box is null, so this branch is skipped.
        if ((tagRaw == null || tagRaw.isEmpty()) && editorMode == EditorMode.TAG && selectedEntryLine != null && selectedEntryLine.startsWith("#")) tagRaw = selectedEntryLine;
        if (!tagRaw.isEmpty()) {
            CategoryEditorSupport.Result result = CategoryEditorSupport.validateTagId(tagRaw);
            if (!result.ok()) {
                showMessage(result.component());
                return;
            }
            // The validated tag text carries a "#" prefix, which is cut off before parsing.
            ResourceLocation id = ResourceLocation.tryParse(result.message().substring(1));
            List<ResourceLocation> tags = new ArrayList<>(category.tags());
            if (!tags.remove(id)) {
                showMessage(Component.translatable("spice_of_life_berry.editor.category.entry_not_found", tagRaw));
                return;
            }
            category = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), category.items(), List.copyOf(tags), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
            dirty = true;
            showMessage(Component.translatable("spice_of_life_berry.editor.category.entry_removed", tagRaw));
            return;
        }

        String ruleRaw = ruleBox == null ? "" : ruleBox.getValue().trim();
        // The free rule box only exists in advanced rule mode. Outside rule mode this clears the
        // text so the rule branch is skipped.
        if (editorMode != EditorMode.RULE) ruleRaw = "";
        // In basic mode the constructor's line is used only if it forms a valid rule. Otherwise
        // the selected row below is the fallback.
        if (ruleRaw.isEmpty() && editorMode == EditorMode.RULE && !advancedRuleMode) {
            String built = buildRuleFromConstructor();
            if (CategoryMatchRule.isValidEditorRule(built)) ruleRaw = built;
        }
        if (ruleRaw.isEmpty() && editorMode == EditorMode.RULE && selectedEntryLine != null && !selectedEntryLine.isBlank() && !selectedEntryLine.startsWith("#")) ruleRaw = selectedEntryLine;
        if (!ruleRaw.isEmpty()) {
            String finalRuleRaw = ruleRaw;
            List<CategoryMatchRule> rules = new ArrayList<>(category.matchRules());
            // Matching is case-insensitive on the editor line, and removeIf drops every rule that
            // matches, not just the first.
            boolean removed = rules.removeIf(rule -> rule != null && rule.toEditorLine().equalsIgnoreCase(finalRuleRaw));
            if (!removed) {
                showMessage(Component.translatable("spice_of_life_berry.editor.category.entry_not_found", ruleRaw));
                return;
            }
            category = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), category.items(), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), List.copyOf(rules), category.color());
            dirty = true;
            showMessage(Component.translatable("spice_of_life_berry.editor.category.entry_removed", ruleRaw));
            return;
        }

        showMessage(Component.translatable("spice_of_life_berry.editor.category.entry_empty"));
    }

    /**
     * The panel always starts 24 pixels from the left, independent of the layout margin. Its top
     * is clamped between 112 and 44 pixels above the footer, and its height is at least 40. For
     * example, with height 480 and entriesPanelTop 140: y = 140, h = 454 - 140 - 6 = 308.
     */
    private Rect tagPanelRect() {
        int left = 24;
        int w = Math.max(80, this.width - left * 2);
        int footer = this.height - 26;
        int y = Math.max(112, Math.min(entriesPanelTop, footer - 44));
        int h = Math.max(40, footer - y - 6);
        return new Rect(left, y, w, h);
    }

    /**
     * Produces the panel rows for the current mode: item ids, "#"-prefixed tags, or rule editor
     * lines with null rules skipped. selectedEntryLine and removeEntry compare against exactly
     * these strings.
     */
    private List<String> tagLines() {
        List<String> lines = new ArrayList<>();
        if (editorMode == EditorMode.FOOD) {
            for (ResourceLocation item : category.items()) lines.add(item.toString());
        } else if (editorMode == EditorMode.TAG) {
            for (ResourceLocation tag : category.tags()) lines.add("#" + tag);
        } else {
            for (CategoryMatchRule rule : category.matchRules()) if (rule != null) lines.add(rule.toEditorLine());
        }
        return lines;
    }

    private boolean isMouseOverTagPanel(double mouseX, double mouseY) {
        Rect r = tagPanelRect();
        return mouseX >= r.x() && mouseX <= r.x() + r.w() && mouseY >= r.y() && mouseY <= r.y() + r.h();
    }

    /**
     * Drawn before the widgets, so the divider and tab frames sit under the buttons. The margin
     * formula must match init() for the divider to line up.
     */
    private void renderModeAndSectionChrome(GuiGraphics graphics) {
        int margin = Math.max(10, Math.min(18, this.width / 36));
        int right = this.width - margin;
        graphics.fill(margin, categoryDividerY, right, categoryDividerY + 1, 0x88FFFFFF);
        graphics.fill(margin, categoryDividerY + 1, right, categoryDividerY + 2, 0x44202020);
        renderModeTabBackground(graphics, foodModeRect, editorMode == EditorMode.FOOD);
        renderModeTabBackground(graphics, tagModeRect, editorMode == EditorMode.TAG);
        renderModeTabBackground(graphics, ruleModeRect, editorMode == EditorMode.RULE);
    }

    /**
     * Paints a frame 2 pixels outside the button. The selected tab also gets a 2-pixel accent
     * strip under it.
     */
    private void renderModeTabBackground(GuiGraphics graphics, Rect rect, boolean selected) {
        if (rect.w() <= 0 || rect.h() <= 0) return;
        int fill = selected ? 0x774F6F9F : 0x33202020;
        int border = selected ? 0xFFFFD37A : 0x66888888;
        graphics.fill(rect.x() - 2, rect.y() - 2, rect.x() + rect.w() + 2, rect.y() + rect.h() + 2, fill);
        border(graphics, rect.x() - 2, rect.y() - 2, rect.x() + rect.w() + 2, rect.y() + rect.h() + 2, border);
        if (selected) graphics.fill(rect.x(), rect.y() + rect.h() + 2, rect.x() + rect.w(), rect.y() + rect.h() + 4, 0xFFFFD37A);
    }

    /**
     * Draws the mode-coloured header, then as many 20-pixel rows as fit below it, with the
     * selected row outlined, the hovered row tinted and odd rows striped. An empty list shows a
     * per-mode placeholder instead. The scrollbar appears only when there are more lines than
     * rows.
     */
    private void renderTagPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        Rect r = tagPanelRect();
        List<String> lines = tagLines();
        graphics.fill(r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), 0xAA101010);
        border(graphics, r.x(), r.y(), r.x() + r.w(), r.y() + r.h(), 0xAAFFFFFF);
        int headerH = 20;
        int headerColor = switch (editorMode) {
            case FOOD -> 0x663B5D8F;
            case TAG -> 0x665A7F45;
            case RULE -> 0x66744F8F;
        };
        graphics.fill(r.x() + 1, r.y() + 1, r.x() + r.w() - 1, r.y() + headerH, headerColor);
        graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.category.entries." + editorMode.name().toLowerCase(Locale.ROOT)), r.x() + 8, r.y() + 6, 0xFFFFD37A, false);
        graphics.fill(r.x() + 1, r.y() + headerH, r.x() + r.w() - 1, r.y() + headerH + 1, 0x66FFFFFF);
        int rowH = 20;
        int contentTop = r.y() + headerH + 5;
        // The rows that fit after the 20-pixel header and 10 pixels of padding, never fewer than
        // one. For example, h = 308 gives (308 - 30) / 20 = 13 rows. isMouseOverTagScrollbar,
        // mouseClicked, mouseScrolled and mouseDragged repeat this formula.
        int visible = Math.max(1, (r.h() - headerH - 10) / rowH);
        int maxScroll = Math.max(0, lines.size() - visible);
        tagListScroll = Math.max(0, Math.min(tagListScroll, maxScroll));
        if (lines.isEmpty()) {
            Component empty = switch (editorMode) {
                case FOOD -> Component.translatable("spice_of_life_berry.editor.category.no_food");
                case TAG -> Component.translatable("spice_of_life_berry.editor.category.no_tags");
                case RULE -> Component.translatable("spice_of_life_berry.editor.category.no_rules");
            };
            graphics.drawString(font, empty, r.x() + 8, contentTop, 0xA0A0A0, false);
            return;
        }
        for (int i = 0; i < visible; i++) {
            int idx = i + tagListScroll;
            if (idx >= lines.size()) break;
            int rowY = contentTop + i * rowH;
            String text = lines.get(idx);
            boolean hover = mouseX >= r.x() && mouseX <= r.x() + r.w() - 6 && mouseY >= rowY - 1 && mouseY <= rowY + rowH - 1;
            boolean selected = text.equals(selectedEntryLine);
            if (selected) {
                graphics.fill(r.x() + 2, rowY - 1, r.x() + r.w() - 6, rowY + rowH - 1, 0xAA5C86C8);
                border(graphics, r.x() + 2, rowY - 1, r.x() + r.w() - 6, rowY + rowH - 1, 0xFFFFD37A);
            } else if (hover) {
                graphics.fill(r.x() + 2, rowY - 1, r.x() + r.w() - 6, rowY + rowH - 1, 0x553B5D8F);
            } else if ((idx & 1) == 1) {
                graphics.fill(r.x() + 2, rowY - 1, r.x() + r.w() - 6, rowY + rowH - 1, 0x22000000);
            }
            renderEntryLine(graphics, text, r.x() + 8, rowY + 2, r.w() - 22, selected);
        }
        if (lines.size() > visible) renderTagScrollbar(graphics, r, visible, maxScroll);
    }

    /**
     * In food mode it draws the item icon and hover name in half the width and the id in the rest,
     * falling back to the raw text when the id is unknown. Tag lines are drawn as they are. Rule
     * lines split at the first "=", with the type in a third of the width and the remainder to its
     * right. For example, "!path_contains=soup" shows "!path_contains" and "soup".
     */
    private void renderEntryLine(GuiGraphics graphics, String text, int x, int y, int maxWidth, boolean selected) {
        int mainColor = selected ? 0xFFFFD37A : 0xFFFFFF;
        int subColor = selected ? 0xFFE8C88A : 0xA0A0A0;
        if (editorMode == EditorMode.FOOD) {
            ResourceLocation id = ResourceLocation.tryParse(text);
            ItemStack stack = ItemStack.EMPTY;
            String name = text;
            if (id != null) {
                Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                if (item != null) {
                    stack = new ItemStack(item);
                    name = stack.getHoverName().getString();
                }
            }
            if (!stack.isEmpty()) graphics.renderItem(stack, x, y - 1);
            int textX = x + (stack.isEmpty() ? 0 : 20);
            int nameWidth = Math.max(40, maxWidth / 2);
            graphics.drawString(font, font.plainSubstrByWidth(name, nameWidth), textX, y + 2, mainColor, false);
            if (id != null) graphics.drawString(font, font.plainSubstrByWidth(id.toString(), Math.max(40, maxWidth - nameWidth - 24)), textX + nameWidth + 8, y + 2, subColor, false);
            return;
        }
        if (editorMode == EditorMode.TAG) {
            graphics.drawString(font, font.plainSubstrByWidth(text, maxWidth), x, y + 2, mainColor, false);
            return;
        }
        String type = text;
        int eq = text.indexOf('=');
        // Requiring eq > 0 means a line starting with "=" is drawn whole as the type column.
        if (eq > 0) type = text.substring(0, eq);
        graphics.drawString(font, font.plainSubstrByWidth(type, Math.max(40, maxWidth / 3)), x, y + 2, mainColor, false);
        if (eq > 0) graphics.drawString(font, font.plainSubstrByWidth(text.substring(eq + 1), Math.max(40, maxWidth - (maxWidth / 3) - 12)), x + (maxWidth / 3) + 8, y + 2, subColor, false);
    }

    /**
     * The track runs from 3 pixels below the header to 3 pixels above the panel bottom. The thumb
     * height is proportional to the visible share. For example, a 282-pixel track with 13 of 30
     * lines gives a 122-pixel thumb, and at the last scroll (17) the thumb sits 160 pixels down.
     */
    private void renderTagScrollbar(GuiGraphics graphics, Rect r, int visible, int maxScroll) {
        int trackX = r.x() + r.w() - 5;
        int trackTop = r.y() + 23;
        int trackBottom = r.y() + r.h() - 3;
        graphics.fill(trackX, trackTop, trackX + 3, trackBottom, 0x55333333);
        int trackH = Math.max(1, trackBottom - trackTop);
        int thumbH = Math.max(10, trackH * visible / Math.max(visible, tagLines().size()));
        int thumbY = trackTop + (trackH - thumbH) * tagListScroll / Math.max(1, maxScroll);
        graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFFB0B0B0);
    }

    /**
     * Uses the panel's row formula, so the hit zone exists exactly when renderTagPanel draws a
     * scrollbar. The zone is 8 pixels wide starting 7 pixels in from the right edge.
     */
    private boolean isMouseOverTagScrollbar(double mouseX, double mouseY) {
        Rect r = tagPanelRect();
        List<String> lines = tagLines();
        int visible = Math.max(1, (r.h() - 20 - 10) / 20);
        if (lines.size() <= visible) return false;
        int trackX = r.x() + r.w() - 7;
        int trackTop = r.y() + 23;
        int trackBottom = r.y() + r.h() - 3;
        return mouseX >= trackX && mouseX <= trackX + 8 && mouseY >= trackTop && mouseY <= trackBottom;
    }

    /**
     * Validates the fields directly instead of the draft. Unlike syncDraftFromFields, which keeps
     * old values, unparsable or out-of-range numbers stop the save with a message. Items, tags and
     * rules come from the draft. A blank icon becomes the apple, a blank name becomes the id, and
     * the saved category is always enabled.
     */
    private void save() {
        var idResult = CategoryEditorSupport.validateCategoryId(idBox.getValue());
        if (!idResult.ok()) { showMessage(idResult.component()); return; }
        String newId = idResult.message();
        // A new category has originalId equal to the blank placeholder id, so any id that already
        // exists in the manager is refused. Keeping the same id while editing is allowed.
        if (!newId.equals(originalId) && FoodCategoryManager.get(newId).isPresent()) {
            showMessage(Component.translatable("spice_of_life_berry.editor.message.duplicate_category"));
            return;
        }

        Integer stack = null;
        if (!stackBox.getValue().trim().isEmpty()) {
            try { stack = Integer.parseInt(stackBox.getValue().trim()); }
            catch (NumberFormatException ex) { showMessage(Component.translatable("spice_of_life_berry.editor.message.invalid_stack_limit")); return; }
            var stackResult = CategoryEditorSupport.validateStackLimit(stack);
            if (!stackResult.ok()) { showMessage(stackResult.component()); return; }
        }

        Double eat = null;
        if (!eatTimeBox.getValue().trim().isEmpty()) {
            try { eat = Double.parseDouble(eatTimeBox.getValue().trim().replace(',', '.')); }
            catch (NumberFormatException ex) { showMessage(Component.translatable("spice_of_life_berry.editor.message.invalid_eat_time")); return; }
            var eatResult = CategoryEditorSupport.validateEatTime(eat);
            if (!eatResult.ok()) { showMessage(eatResult.component()); return; }
        }

        String icon = iconBox.getValue().trim().isEmpty() ? "minecraft:apple" : iconBox.getValue().trim();
        var iconResult = CategoryEditorSupport.validateItemId(icon);
        if (!iconResult.ok()) { showMessage(iconResult.component()); return; }
        var colorResult = CategoryEditorSupport.validateColor(colorBox == null ? "" : colorBox.getValue());
        if (!colorResult.ok()) { showMessage(colorResult.component()); return; }
        // A blank normalized colour is stored as null, meaning no colour.
        String color = colorResult.message().isBlank() ? null : colorResult.message();

        String locale = FoodCategory.currentLocaleKey();
        String localizedName = nameBox.getValue().trim();
        String localizedDescription = descriptionBox.getValue().trim();
        if (localizedName.isBlank()) localizedName = newId;
        Map<String, String> names = new LinkedHashMap<>(category.names());
        Map<String, String> descriptions = new LinkedHashMap<>(category.descriptions());
        names.put(locale, localizedName);
        descriptions.put(locale, localizedDescription);
        FoodCategory changed = new FoodCategory(newId, true, localizedName, localizedDescription, iconResult.message(), category.items(), category.tags(), stack, eat, names, descriptions, category.matchRules(), color);

        var saved = CategoryEditorSupport.saveCategory(categoryDir(), changed);
        if (!saved.ok()) { showMessage(saved.component()); return; }
        // After a successful write under a new id, the old "<originalId>.json" is removed. Failing
        // to remove it is only logged, so the save still counts as done.
        if (editMode && !newId.equals(originalId)) {
            try {
                Files.deleteIfExists(categoryDir().resolve(originalId + ".json"));
            } catch (Exception ex) {
                SpiceOfLifeBerry.LOGGER.warn("Could not remove old category file '{}'.", originalId, ex);
            }
        }
        // Reloads categories first, then detection, then refreshes the client mirror from the
        // local config.
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        dirty = false;
        showMessage(Component.translatable("spice_of_life_berry.editor.category.saved"));
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Syncs the draft so deleteConfirmed writes the current contents, then asks for confirmation.
     * On confirm this screen is shown again before deleteConfirmed runs. That way its own switch
     * to the parent comes last, and an error message lands on this screen.
     */
    private void delete() {
        if (!editMode) return;
        syncDraftFromFields();
        if (minecraft != null) {
            minecraft.setScreen(new ConfirmActionScreen(
                    this,
                    Component.translatable("spice_of_life_berry.editor.category.delete_title"),
                    Component.translatable("spice_of_life_berry.editor.category.confirm_delete", originalId),
                    Component.translatable("spice_of_life_berry.editor.button.delete"),
                    () -> {
                        if (minecraft != null) minecraft.setScreen(this);
                        deleteConfirmed();
                    }
            ));
        }
    }

    /**
     * Does not remove the file. It writes the draft under originalId with enabled set to false,
     * even if the id box was changed. A failed write or exception shows a message and leaves this
     * screen open. Otherwise the same reloads as save() run.
     */
    private void deleteConfirmed() {
        try {
            FoodCategory disabled = new FoodCategory(originalId, false, category.displayName(), category.description(), category.iconItem(), category.items(), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
            var saved = CategoryEditorSupport.saveCategory(categoryDir(), disabled);
            if (!saved.ok()) { showMessage(saved.component()); return; }
        } catch (Exception ex) { showMessage(Component.translatable("spice_of_life_berry.editor.error.exception", ex.getMessage())); return; }
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        dirty = false;
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Leaves without touching files or the draft check. The unsaved-changes screen also uses it
     * for its discard option.
     */
    private void closeWithoutSaving() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Handles left clicks in priority order: inside the suggestion popup, then closing the popup
     * when the click lands outside every text field, then the entries panel, then the default
     * widget handling. Popup and panel clicks are consumed even when they miss a row.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOverSuggestions(mouseX, mouseY)) {
            EditBox focused = focusedInput();
            if (focused == null) return true;
            if (isMouseOverSuggestionScrollbar(mouseX, mouseY)) {
                draggingSuggestionScrollbar = true;
                suggestionScrollbarGrabOffset = 0;
                updateSuggestionScrollFromMouse(mouseY);
                return true;
            }
            int rowH = 22;
            int visible = Math.min(9, suggestions.size());
            Rect sr = suggestionRect(focused, visible);
            // The row comes from the pointer's offset below the popup top divided by 22, plus the
            // scroll. For example, 50 pixels down with scroll 4 picks index 2 + 4 = 6.
            int idx = ((int) mouseY - sr.y()) / rowH + suggestionScroll;
            if (idx >= 0 && idx < suggestions.size()) {
                selectedSuggestion = idx;
                return applySelectedSuggestion();
            }
            return true;
        }
        // Closes the popup and drops focus, but does not return, so a click on the panel or a
        // button in the same press still gets handled.
        if (button == 0 && suggestionsVisible && !isMouseOverSuggestionInput(mouseX, mouseY)) {
            clearSuggestions();
            EditBox focused = focusedInput();
            if (focused != null) focused.setFocused(false);
            setFocused(null);
        }
        if (button == 0 && isMouseOverTagPanel(mouseX, mouseY)) {
            if (isMouseOverTagScrollbar(mouseX, mouseY)) {
                draggingTagScrollbar = true;
                tagScrollbarGrabOffset = 0;
                return true;
            }
            Rect r = tagPanelRect();
            List<String> lines = tagLines();
            int rowH = 20;
            int contentTop = r.y() + 20 + 5;
            int row = ((int) mouseY - contentTop) / rowH;
            // Clicks above the first row or below the last row that fits map to -1, which is
            // consumed without changing the selection.
            int idx = (int) mouseY < contentTop || row >= Math.max(1, (r.h() - 20 - 10) / rowH) ? -1 : row + tagListScroll;
            if (idx >= 0 && idx < lines.size()) {
                String line = lines.get(idx);
                selectedEntryLine = line;
                // The selected row is loaded into the current editor: the tag box, the free rule
                // box in advanced mode, or the constructor in basic mode. Food mode only records
                // the selection.
                if (editorMode == EditorMode.TAG && line.startsWith("#") && tagBox != null) {
                    tagBox.setValue(line);
                    tagBox.setCursorPosition(line.length());
                } else if (editorMode == EditorMode.RULE && advancedRuleMode && ruleBox != null) {
                    ruleBox.setValue(line);
                    ruleBox.setCursorPosition(line.length());
                } else if (editorMode == EditorMode.RULE) {
                    loadRuleIntoConstructor(line);
                }
                rebuildSuggestions();
                return true;
            }
            return true;
        }
        // Both values are captured before super.mouseClicked, because that call can move focus.
        boolean clickedOutsideSuggestionInputs = button == 0 && !isMouseOverSuggestionInput(mouseX, mouseY);
        EditBox beforeFocus = focusedInput();
        boolean result = super.mouseClicked(mouseX, mouseY, button);
        if (clickedOutsideSuggestionInputs) {
            EditBox focused = focusedInput();
            if (focused != null) focused.setFocused(false);
            setFocused(null);
            clearSuggestions();
            return result;
        }
        EditBox afterFocus = focusedInput();
        // Focus moving to another field restarts its suggestions at the top.
        if (afterFocus != beforeFocus) {
            selectedSuggestion = 0;
            suggestionScroll = 0;
        }
        rebuildSuggestions();
        return result;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The entries panel takes scrolling unless the suggestion list covers the pointer. Each
        // notch moves exactly one row, whatever its magnitude.
        if (!isMouseOverSuggestions(mouseX, mouseY) && isMouseOverTagPanel(mouseX, mouseY)) {
            Rect r = tagPanelRect();
            int visible = Math.max(1, (r.h() - 20 - 10) / 20);
            int max = Math.max(0, tagLines().size() - visible);
            // Only the sign is used, and a positive amount moves toward the top. The result is
            // clamped to the range 0 to lines minus visible rows.
            tagListScroll = Math.max(0, Math.min(max, tagListScroll - (int) Math.signum(verticalAmount)));
            return true;
        }
        if (!isMouseOverSuggestions(mouseX, mouseY)) return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        int visible = Math.min(9, suggestions.size());
        int max = Math.max(0, suggestions.size() - visible);
        suggestionScroll = Math.max(0, Math.min(max, suggestionScroll - (int) Math.signum(verticalAmount)));
        // After scrolling, the selection is pulled back into the visible window so Enter never
        // picks a hidden row.
        selectedSuggestion = Math.max(suggestionScroll, Math.min(selectedSuggestion, Math.min(suggestions.size() - 1, suggestionScroll + visible - 1)));
        return true;
    }

    /**
     * Once a scrollbar drag has started it keeps tracking the pointer's y even when the pointer
     * leaves the track, until mouseReleased ends it.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingSuggestionScrollbar) {
            updateSuggestionScrollFromMouse(mouseY);
            return true;
        }
        if (draggingTagScrollbar) {
            Rect r = tagPanelRect();
            List<String> lines = tagLines();
            int visible = Math.max(1, (r.h() - 20 - 10) / 20);
            int maxScroll = Math.max(0, lines.size() - visible);
            int trackTop = r.y() + 23;
            int trackBottom = r.y() + r.h() - 3;
            int trackH = Math.max(1, trackBottom - trackTop);
            // Uses the same track and thumb geometry as renderTagScrollbar, so the thumb centre
            // stays under the pointer. With track 282, thumb 122 and maxScroll 17, a pointer 141
            // pixels down gives t = (141 - 61) / 160 = 0.5, which becomes scroll round(8.5) = 9.
            int thumbH = Math.max(10, trackH * visible / Math.max(visible, lines.size()));
            int usable = Math.max(1, trackH - thumbH);
            double t = (mouseY - trackTop - thumbH / 2.0 - tagScrollbarGrabOffset) / usable;
            tagListScroll = Math.max(0, Math.min(maxScroll, (int) Math.round(t * maxScroll)));
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing ends whichever drag is active and consumes the event, so the widgets
        // underneath do not see a stray release.
        if (draggingSuggestionScrollbar) { draggingSuggestionScrollbar = false; return true; }
        if (draggingTagScrollbar) { draggingTagScrollbar = false; return true; }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * While the popup is showing, Up and Down move the selection and scroll it into view, and any
     * of the three listed codes applies it. Everything else falls through to the default handling.
     * For example, with 9 visible rows, scroll 0 and selection 8, pressing Down selects 9 and sets
     * the scroll to 1.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (suggestionsVisible && !suggestions.isEmpty()) {
            if (keyCode == 264) { // Down
                selectedSuggestion = Math.min(suggestions.size() - 1, selectedSuggestion + 1);
                int visible = Math.min(9, suggestions.size());
                if (selectedSuggestion >= suggestionScroll + visible) suggestionScroll = selectedSuggestion - visible + 1;
                return true;
            }
            if (keyCode == 265) { // Up
                selectedSuggestion = Math.max(0, selectedSuggestion - 1);
                if (selectedSuggestion < suggestionScroll) suggestionScroll = selectedSuggestion;
                return true;
            }
            if (keyCode == 258 || keyCode == 257 || keyCode == 335) return applySelectedSuggestion();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The default handling runs first so the typed character is already in the box when
     * suggestions are rebuilt.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        boolean handled = super.charTyped(codePoint, modifiers);
        rebuildSuggestions();
        return handled;
    }

    /**
     * With no changes it returns to the parent right away. With changes it syncs the draft and
     * shows a diff. The save option switches back to this screen before calling save(), so
     * validation messages show here and a successful save then moves on to the parent. The discard
     * option leaves without saving.
     */
    @Override
    public void onClose() {
        if (!dirty || minecraft == null) {
            if (minecraft != null) minecraft.setScreen(parent);
            return;
        }
        syncDraftFromFields();
        minecraft.setScreen(new UnsavedChangesScreen(
                this,
                Component.translatable("spice_of_life_berry.editor.unsaved.message"),
                buildUnsavedChangeLines(),
                () -> {
                    if (minecraft != null) minecraft.setScreen(this);
                    save();
                },
                this::closeWithoutSaving
        ));
    }

    /**
     * Compares the synced draft with the snapshot for each field, and for the food, tag and rule
     * lists. If typing ended back at the original values, so no line differs, it still returns one
     * simple entry naming the category, using the original id when the draft id is blank.
     */
    private List<UnsavedChangesScreen.ChangeLine> buildUnsavedChangeLines() {
        List<UnsavedChangesScreen.ChangeLine> out = new ArrayList<>();
        Component section = Component.translatable("spice_of_life_berry.editor.category.title");
        String locale = FoodCategory.currentLocaleKey();
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.field.id"), originalCategory.id(), category.id());
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.field.name"), originalCategory.displayNameFor(locale), category.displayNameFor(locale));
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.field.description"), originalCategory.descriptionFor(locale), category.descriptionFor(locale));
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.field.icon"), originalCategory.iconItem(), category.iconItem());
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.field.color"), valueOrDash(originalCategory.color()), valueOrDash(category.color()));
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.field.stack"), valueOrDash(originalCategory.maxStackSize()), valueOrDash(category.maxStackSize()));
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.field.eat_time"), valueOrDash(originalCategory.eatTimeMultiplier()), valueOrDash(category.eatTimeMultiplier()));
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.mode.food"), summarizeIds(originalCategory.items()), summarizeIds(category.items()));
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.mode.tag"), summarizeIds(originalCategory.tags()), summarizeIds(category.tags()));
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.category.mode.rule"), summarizeRules(originalCategory.matchRules()), summarizeRules(category.matchRules()));
        if (out.isEmpty()) out.addAll(UnsavedChangesScreen.simpleList(section, Component.literal(category.id().isBlank() ? originalId : category.id())));
        return out;
    }

    /**
     * Null and blank values both become "—" and the others are trimmed. A line is added only when
     * these cleaned forms differ, so whitespace-only edits produce nothing.
     */
    private void addChange(List<UnsavedChangesScreen.ChangeLine> out, Component section, Component name, String oldValue, String newValue) {
        String oldClean = oldValue == null || oldValue.isBlank() ? "—" : oldValue.trim();
        String newClean = newValue == null || newValue.isBlank() ? "—" : newValue.trim();
        if (!oldClean.equals(newClean)) out.add(UnsavedChangesScreen.ChangeLine.of(section, name, oldClean, newClean));
    }

    private String valueOrDash(Object value) {
        return value == null ? "—" : String.valueOf(value);
    }

    /**
     * Lists of up to 4 ids are shown in full. Longer lists collapse to their size, so a five-item
     * change reads "5".
     */
    private String summarizeIds(List<ResourceLocation> ids) {
        if (ids == null || ids.isEmpty()) return "—";
        return ids.size() <= 4 ? ids.toString() : String.valueOf(ids.size());
    }

    /**
     * Same as summarizeIds but with a limit of 3, relying on CategoryMatchRule's toString for
     * short lists.
     */
    private String summarizeRules(List<CategoryMatchRule> rules) {
        if (rules == null || rules.isEmpty()) return "—";
        return rules.size() <= 3 ? rules.toString() : String.valueOf(rules.size());
    }

    /**
     * Resolves "spice_of_life_berry/categories" under the loader's config directory. save() and
     * delete write here, and a renamed category's old file "<id>.json" is deleted from here.
     */
    private Path categoryDir() {
        return FMLPaths.CONFIGDIR.get().resolve("spice_of_life_berry").resolve("categories");
    }

    /**
     * Draw order sets the layering: background, then tab chrome under the widgets, then widgets,
     * title bar and entries panel. The timed message sits 14 pixels above the panel (no higher
     * than y = 28), and the popup is drawn last so it covers everything.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SettingsUi.drawScreenBackground(graphics, this.width, this.height);
        renderModeAndSectionChrome(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        SettingsUi.drawTitleBar(graphics, this.font, this.title, this.width);
        renderTagPanel(graphics, mouseX, mouseY);
        int left = 24;
        if (!message.getString().isBlank() && System.currentTimeMillis() <= messageUntilMs) {
            graphics.drawString(font, message, left, Math.max(28, entriesPanelTop - 14), 0xFFDDA0, false);
        }
        renderSuggestions(graphics, mouseX, mouseY);
    }

    /**
     * The popup is at least 260 pixels wide but never wider than the screen minus 16. It is
     * shifted left to keep 8 pixels clear of the right edge, and flipped above the field when it
     * would reach within 30 pixels of the bottom. For example, a 160-wide field at x = 700 on an
     * 854-wide screen gives width 260, and since 960 > 846 the popup moves to x = 586.
     */
    private Rect suggestionRect(EditBox focused, int visibleRows) {
        int w = Math.max(focused.getWidth(), 260);
        w = Math.min(w, Math.max(80, this.width - 16));
        int x = focused.getX();
        if (x + w > this.width - 8) x = Math.max(8, this.width - 8 - w);
        int y = focused.getY() + focused.getHeight() + 2;
        int h = visibleRows * 22 + 4;
        if (y + h > this.height - 30) y = Math.max(30, focused.getY() - h - 2);
        return new Rect(x, y, w, h);
    }

    private record Rect(int x, int y, int w, int h) {}
    /**
     * Bounds a value to the range min to max, with min winning if the two cross. For example,
     * clamp(90, 100, 190) = 100.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * The stack is ItemStack.EMPTY for text-only suggestions, which tells renderSuggestions to
     * skip the icon and shift the text left.
     */
    private record InputSuggestion(String value, int rank, ItemStack stack) {}
    /**
     * Joins the values with ", ". Results longer than 72 characters are cut to 71 plus an
     * ellipsis, and an empty list gives "—".
     */
    private String clipList(List<String> values) {
        if (values.isEmpty()) return "—";
        String joined = String.join(", ", values);
        return joined.length() > 72 ? joined.substring(0, 71) + "…" : joined;
    }
    /**
     * Draws a 1-pixel outline inside the rectangle from (x1,y1) up to but not including (x2,y2),
     * using four fills that overlap at the corners.
     */
    private static void border(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.fill(x1, y1, x2, y1 + 1, color);
        graphics.fill(x1, y2 - 1, x2, y2, color);
        graphics.fill(x1, y1, x1 + 1, y2, color);
        graphics.fill(x2 - 1, y1, x2, y2, color);
    }
}
