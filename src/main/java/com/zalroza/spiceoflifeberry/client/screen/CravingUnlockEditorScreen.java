/*
 * Provides a tabbed settings screen that edits the server config's craving unlock options and
 * writes every change straight back to the server config file. The automatic tab shows one toggle
 * button per boolean option and a button that opens a food picker for the blacklist. The item tab
 * edits rules in a list-and-form layout, with autocomplete popups under its two text boxes. The
 * advancement and quest tabs hand rule editing to picker screens. Each change updates the config
 * value, saves it and calls init(), which clears and rebuilds every widget from the config, so
 * labels and lists always show stored values. Status text survives that rebuild, so save and error
 * messages stay visible.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FtbQuestsCompat;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

/**
 * Editor screen for automatic craving unlock settings and item, advancement and FTB quest unlock rules.
 */
public final class CravingUnlockEditorScreen extends Screen {
    /**
     * Pixel height of one rule row in the left list; the suggestion popup uses its own 24-pixel
     * rows.
     */
    private static final int ROW_HEIGHT = 20;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    private UnlockTab tab = UnlockTab.AUTOMATIC;
    /**
     * Working copy of the current tab's rules, each stored as "trigger=food|food|...", reloaded
     * from config by loadRules and written back by writeRules.
     */
    private List<String> rules = new ArrayList<>();
    /**
     * Index into rules of the rule loaded in the form, or -1 when the form holds a new draft.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first rule row shown in the list, kept within 0..rules.size()-visibleRows().
     */
    private int scroll;
    private EditBox triggerBox;
    private EditBox foodsBox;
    /**
     * All candidate entries for the trigger box; foodCatalog is the subset whose ids
     * FoodDetectionManager reports as known foods.
     */
    private List<UnlockRulePickerScreen.Entry> triggerCatalog = List.of();
    private List<UnlockRulePickerScreen.Entry> triggerSuggestions = List.of();
    private List<UnlockRulePickerScreen.Entry> foodCatalog = List.of();
    private List<UnlockRulePickerScreen.Entry> foodSuggestions = List.of();
    /**
     * Index of the first visible row of whichever suggestion popup is open; one value serves both
     * popups and is reset whenever either list is rebuilt or applied.
     */
    private int suggestionScroll;
    /**
     * Set while a suggestion is being written into a box so the box responders do not rebuild the
     * suggestion list from the accepted value.
     */
    private boolean applyingSuggestion;
    /**
     * Message drawn above the Done button; init() leaves it alone, so a message set just before a
     * rebuild stays on screen.
     */
    private Component status = Component.empty();
    private int statusColor = 0xFFFF8080;

    public CravingUnlockEditorScreen(Screen parent) {
        super(Component.translatable("spice_of_life_berry.editor.unlocks.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init() runs again after every edit, so it starts by dropping all widgets and clearing
        // the boxes and catalogs, which the responders and mouse handlers check for null.
        clearWidgets();
        triggerBox = null;
        foodsBox = null;
        triggerCatalog = List.of();
        triggerSuggestions = List.of();
        foodCatalog = List.of();
        foodSuggestions = List.of();
        suggestionScroll = 0;
        int margin = 16;
        int gap = 6;
        // Four tabs share the width between 16-pixel margins and three 6-pixel gaps, clamped to
        // 82..128 pixels; at width 480 this gives (480-32-18)/4 = 107, a total of 446 and a start
        // x of max(16, 17) = 17.
        int tabW = Math.max(82, Math.min(128, (this.width - margin * 2 - gap * 3) / 4));
        int tabsTotal = tabW * 4 + gap * 3;
        int tabX = Math.max(margin, (this.width - tabsTotal) / 2);
        for (UnlockTab value : UnlockTab.values()) {
            UnlockTab selected = value;
            Button b = EditorButton.editorBuilder(Component.translatable(value.titleKey), button -> switchTab(selected))
                    .bounds(tabX + value.ordinal() * (tabW + gap), 30, tabW, 20)
                    .build();
            // The button for the current tab is disabled so it reads as selected, and switchTab
            // ignores a repeat press anyway.
            b.active = tab != value;
            b.setTooltip(Tooltip.create(Component.translatable(value.titleKey + ".tooltip")));
            this.addRenderableWidget(b);
        }
        if (tab == UnlockTab.AUTOMATIC) initAutomatic();
        else initRuleEditor();
        this.addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.done"), button -> onClose())
                .bounds((this.width - 110) / 2, this.height - 28, 110, 20)
                .build());
    }

    private void initAutomatic() {
        // Centres a column at most 620 pixels wide; at width 480, w = 456, x = 12, each half cw =
        // (456-8)/2 = 224 and the right column starts at 12+224+8 = 244.
        int x = Math.max(12, (this.width - Math.min(620, this.width - 24)) / 2);
        int w = Math.min(620, this.width - 24);
        int gap = 8;
        int cw = Math.max(100, (w - gap) / 2);
        int right = x + cw + gap;
        int y = 66;
        addToggle(x, y, cw, "spice_of_life_berry.editor.unlocks.automatic.ingredients", SpiceOfLifeBerryConfig.SERVER.ingredientCravingUnlocksEnabled.get(),
                v -> SpiceOfLifeBerryConfig.SERVER.ingredientCravingUnlocksEnabled.set(v));
        addToggle(right, y, cw, "spice_of_life_berry.editor.unlocks.automatic.direct_food", SpiceOfLifeBerryConfig.SERVER.directFoodDiscoveryUnlocksEnabled.get(),
                v -> SpiceOfLifeBerryConfig.SERVER.directFoodDiscoveryUnlocksEnabled.set(v));
        y += 30;
        addToggle(x, y, cw, "spice_of_life_berry.editor.unlocks.automatic.mob_drops", SpiceOfLifeBerryConfig.SERVER.mobDropIngredientUnlocksEnabled.get(),
                v -> SpiceOfLifeBerryConfig.SERVER.mobDropIngredientUnlocksEnabled.set(v));
        addToggle(right, y, cw, "spice_of_life_berry.editor.unlocks.automatic.cooked", SpiceOfLifeBerryConfig.SERVER.requireCookedCravingFood.get(),
                v -> SpiceOfLifeBerryConfig.SERVER.requireCookedCravingFood.set(v));
        y += 30;
        addToggle(x, y, cw, "spice_of_life_berry.editor.unlocks.automatic.negative", SpiceOfLifeBerryConfig.SERVER.excludeNegativeEffectCravingFoods.get(),
                v -> SpiceOfLifeBerryConfig.SERVER.excludeNegativeEffectCravingFoods.set(v));
        // The button label shows how many entries the blacklist holds; init() rebuilds it after
        // the picker saves, so the count stays current.
        int disabledCount = SpiceOfLifeBerryConfig.SERVER.foodPoolBlacklist.get().size();
        Button disabledFoods = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.unlocks.disabled_foods.button", disabledCount), button -> openDisabledCravingsEditor())
                .bounds(right, y, cw, 20)
                .build();
        disabledFoods.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.unlocks.disabled_foods.description")));
        this.addRenderableWidget(disabledFoods);
    }

    private void openDisabledCravingsEditor() {
        // Config entries that fail ResourceLocation.tryParse are dropped here, so saving from the
        // picker also removes them from the stored list.
        List<ResourceLocation> current = new ArrayList<>();
        for (String value : SpiceOfLifeBerryConfig.SERVER.foodPoolBlacklist.get()) {
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id != null) current.add(id);
        }
        if (this.minecraft == null) return;
        // The picker's callback replaces the whole blacklist with the chosen ids, saves, and
        // re-runs init() to refresh the count on the button.
        this.minecraft.setScreen(new CategoryFoodPickerScreen(this, current, selected -> {
            SpiceOfLifeBerryConfig.SERVER.foodPoolBlacklist.set(selected.stream().map(ResourceLocation::toString).toList());
            saveServerConfig();
            this.init();
        }, Component.translatable("spice_of_life_berry.editor.unlocks.disabled_foods.title")));
    }

    /**
     * Builds a two-state button whose label is the option name plus its current state; current is
     * captured at build time, so pressing writes its negation, saves, and rebuilds the screen to
     * show the new state.
     */
    private void addToggle(int x, int y, int w, String baseKey, boolean current, BoolSetter setter) {
        Component state = Component.translatable(current ? "spice_of_life_berry.editor.unlocks.enabled" : "spice_of_life_berry.editor.unlocks.disabled");
        Component label = Component.translatable(baseKey).copy().append(": ").append(state);
        Button b = EditorButton.editorBuilder(label, button -> {
            setter.set(!current);
            saveServerConfig();
            this.init();
        }).bounds(x, y, w, 20).build();
        b.setTooltip(Tooltip.create(Component.translatable(baseKey + ".description")));
        this.addRenderableWidget(b);
    }

    private void initRuleEditor() {
        // Rules are reloaded from config each rebuild, so the list always mirrors what was last
        // stored.
        loadRules();
        int margin = 16;
        int top = 72;
        int bottom = this.height - 58;
        // Left list width is half the screen minus 28, clamped to 190..330; the same formula is
        // repeated in renderRuleEditor, mouseClicked and mouseScrolled and must stay in step with
        // them.
        int listW = Math.min(330, Math.max(190, this.width / 2 - 28));
        int listX = margin;
        int rightX = listX + listW + 18;
        int rightW = Math.max(180, this.width - rightX - margin);

        // Every tab except automatic has an on/off toggle for its whole rule set; when present it
        // pushes the form down by 34 pixels.
        if (tab.hasEnableToggle) {
            boolean enabled = isTabEnabled(tab);
            Button toggle = EditorButton.editorBuilder(Component.translatable(enabled
                            ? "spice_of_life_berry.editor.unlocks.enabled"
                            : "spice_of_life_berry.editor.unlocks.disabled"), b -> {
                        setTabEnabled(tab, !enabled);
                        saveServerConfig();
                        this.init();
                    })
                    .bounds(rightX, top, Math.min(160, rightW), 20)
                    .build();
            this.addRenderableWidget(toggle);
            top += 34;
        }

        // The quest tab reports whether the ftbquests mod is loaded, but only when no other
        // message is set, so a save or error message is not replaced on rebuild.
        if (tab == UnlockTab.FTB_QUEST && (status == null || status.getString().isBlank())) {
            boolean loaded = ModList.get().isLoaded("ftbquests");
            status = Component.translatable(loaded ? "spice_of_life_berry.editor.unlocks.ftb.loaded" : "spice_of_life_berry.editor.unlocks.ftb.missing");
            statusColor = loaded ? 0xFF80FF80 : 0xFFFFC060;
        }

        // Advancement and quest rules are edited through the picker screens instead of the text form.
        if (tab.hasSourcePicker()) {
            Button browse = EditorButton.editorBuilder(Component.translatable(tab.pickerTitleKey()), button -> openSourcePicker())
                    .bounds(rightX, top + 26, rightW, 24)
                    .build();
            browse.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.unlocks.source.pick.tooltip")));
            this.addRenderableWidget(browse);
            // With no text form, only the scroll position needs clamping before returning.
            clampScroll(bottom - listTop());
            return;
        }

        int pickerW = tab.hasSourcePicker() ? Math.min(108, Math.max(82, rightW / 3)) : 0;
        int triggerW = rightW - (pickerW > 0 ? pickerW + 6 : 0);
        // Only the item tab reaches this point, so the trigger box takes an item id and its
        // catalog is every registered item.
        triggerBox = new EditBox(this.font, rightX, top + 26, triggerW, 20,
                Component.translatable(tab.triggerKey));
        triggerBox.setMaxLength(512);
        triggerBox.setHint(Component.translatable(tab.triggerHintKey));
        triggerCatalog = sourceEntries(tab);
        // The food catalog narrows the item catalog to ids the food detection code treats as
        // foods, feeding the autocomplete of the foods box.
        foodCatalog = triggerCatalog.stream().filter(entry -> FoodDetectionManager.isKnownFoodId(entry.id())).toList();
        // Each keystroke in either box re-ranks its popup through the responder.
        triggerBox.setResponder(value -> rebuildTriggerSuggestions());
        this.addRenderableWidget(triggerBox);

        if (pickerW > 0) {
            Button browse = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.unlocks.source.pick"), button -> openSourcePicker())
                    .bounds(rightX + triggerW + 6, top + 26, pickerW, 20)
                    .build();
            browse.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.unlocks.source.pick.tooltip")));
            this.addRenderableWidget(browse);
        }
        foodsBox = new EditBox(this.font, rightX, top + 78, rightW, 20,
                Component.translatable("spice_of_life_berry.editor.unlocks.foods"));
        foodsBox.setMaxLength(4096);
        foodsBox.setHint(Component.translatable("spice_of_life_berry.editor.unlocks.foods.hint"));
        foodsBox.setResponder(value -> rebuildFoodSuggestions());
        this.addRenderableWidget(foodsBox);

        int buttonY = top + 116;
        // Three action buttons share the form width with 6-pixel gaps, each clamped to 66..100
        // pixels.
        int buttonW = Math.max(66, Math.min(100, (rightW - 12) / 3));
        Button create = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.unlocks.new"), button -> clearDraft())
                .bounds(rightX, buttonY, buttonW, 20)
                .build();
        create.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.unlocks.new.tooltip")));
        this.addRenderableWidget(create);
        Button save = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.unlocks.save"), button -> saveRule())
                .bounds(rightX + buttonW + 6, buttonY, buttonW, 20)
                .build();
        save.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.unlocks.save.tooltip")));
        this.addRenderableWidget(save);
        Button delete = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.unlocks.delete"), button -> deleteRule())
                .bounds(rightX + (buttonW + 6) * 2, buttonY, buttonW, 20)
                .build();
        // Delete only works while a stored rule is loaded in the form.
        delete.active = selectedIndex >= 0 && selectedIndex < rules.size();
        delete.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.unlocks.delete.tooltip")));
        this.addRenderableWidget(delete);
        clampScroll(bottom - listTop());
        // After rebuilding the boxes, the selected rule is loaded into them again so a rebuild
        // does not wipe the form.
        if (selectedIndex >= 0 && selectedIndex < rules.size()) loadSelectedRule();
    }

    private void openSourcePicker() {
        if (this.minecraft == null) return;
        // Reloads from config first so the picker starts from the stored rules rather than a stale
        // working copy.
        loadRules();
        List<UnlockRulePickerScreen.Entry> entries = sourceEntries(tab);
        String titleKey;
        String searchKey;
        String emptyKey;
        if (tab == UnlockTab.ADVANCEMENT) {
            titleKey = "spice_of_life_berry.editor.unlocks.advancement.picker.title";
            searchKey = "spice_of_life_berry.editor.unlocks.advancement.picker.search";
            emptyKey = "spice_of_life_berry.editor.unlocks.advancement.picker.empty";
        } else if (tab == UnlockTab.FTB_QUEST) {
            titleKey = "spice_of_life_berry.editor.unlocks.ftb.picker.title";
            searchKey = "spice_of_life_berry.editor.unlocks.ftb.picker.search";
            emptyKey = "spice_of_life_berry.editor.unlocks.ftb.picker.empty";
        } else return;
        // The picker gets the full rule list and returns an edited one, which replaces rules,
        // clears the selection and is written back.
        this.minecraft.setScreen(new UnlockRulePickerScreen(this,
                Component.translatable(titleKey), Component.translatable(searchKey), Component.translatable(emptyKey),
                entries, rules, updated -> {
                    rules = new ArrayList<>(updated);
                    selectedIndex = -1;
                    writeRules();
                }));
    }

    private List<UnlockRulePickerScreen.Entry> sourceEntries(UnlockTab value) {
        // Builds the candidate list per tab: advancements from their picker, quests from the FTB
        // compat layer with a book icon, and one entry per registered item using its display name;
        // the automatic tab has no sources.
        return switch (value) {
            case ADVANCEMENT -> AdvancementUnlockPickerScreen.entries();
            case FTB_QUEST -> FtbQuestsCompat.clientQuestEntries().stream()
                    .map(entry -> new UnlockRulePickerScreen.Entry(entry.code(), entry.name(), entry.description(),
                            new ItemStack(Items.WRITABLE_BOOK), 0xFF55AA55))
                    .toList();
            case ITEM -> BuiltInRegistries.ITEM.entrySet().stream()
                    .map(entry -> new UnlockRulePickerScreen.Entry(entry.getKey().location().toString(),
                            new ItemStack(entry.getValue()).getHoverName().getString(), "",
                            new ItemStack(entry.getValue()), 0xFF8A8A8A))
                    .toList();
            case AUTOMATIC -> List.of();
        };
    }

    private void rebuildTriggerSuggestions() {
        // Skipped while a suggestion is being applied and on tabs where the box was never built.
        if (applyingSuggestion || triggerBox == null) return;
        suggestionScroll = 0;
        String query = triggerBox.getValue().trim().toLowerCase(Locale.ROOT);
        // An empty or whitespace query closes the popup instead of listing the whole catalog.
        if (query.isBlank()) {
            triggerSuggestions = List.of();
            return;
        }
        triggerSuggestions = rankedSuggestions(triggerCatalog, query);
    }

    private void rebuildFoodSuggestions() {
        if (applyingSuggestion || foodsBox == null) return;
        suggestionScroll = 0;
        // Only the text after the last separator is matched, so earlier foods in the box do not
        // affect suggestions.
        String query = currentFoodToken(foodsBox.getValue());
        foodSuggestions = query.isBlank() ? List.of() : rankedSuggestions(foodCatalog, query);
    }

    /**
     * Keeps entries whose normalised id followed by name contains the normalised query, then sorts
     * them by suggestionRank; the sort is stable, so equal ranks keep catalog order.
     */
    private List<UnlockRulePickerScreen.Entry> rankedSuggestions(List<UnlockRulePickerScreen.Entry> catalog, String rawQuery) {
        String query = normalizedSuggestionText(rawQuery);
        if (query.isBlank()) return List.of();
        return catalog.stream()
                .filter(entry -> normalizedSuggestionText(entry.id() + entry.name()).contains(query))
                .sorted(Comparator.comparingInt(entry -> suggestionRank(entry, query)))
                .toList();
    }

    /**
     * Ranks id prefix matches first, name prefix second, id substring third and the rest last; for
     * query "apple" an entry with id "minecraft:apple" and name "Apple" scores 1, because its
     * normalised id "minecraftapple" does not start with the query but its name does.
     */
    private int suggestionRank(UnlockRulePickerScreen.Entry entry, String query) {
        String id = normalizedSuggestionText(entry.id());
        String name = normalizedSuggestionText(entry.name());
        if (id.startsWith(query)) return 0;
        if (name.startsWith(query)) return 1;
        return id.contains(query) ? 2 : 3;
    }

    private String normalizedSuggestionText(String value) {
        // Lowercases and removes every run of non-letter, non-digit characters, so
        // "minecraft:golden_apple" becomes "minecraftgoldenapple" and the query "golden apple"
        // matches it as "goldenapple"; null becomes "".
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    private String currentFoodToken(String value) {
        // Finds the last comma, bar, semicolon or space; for "minecraft:bread, minecraft:app" the
        // space at index 15 wins, giving the token "minecraft:app", and with no separator split is
        // -1, so the whole trimmed text is returned.
        int split = Math.max(Math.max(value.lastIndexOf(','), value.lastIndexOf('|')),
                Math.max(value.lastIndexOf(';'), value.lastIndexOf(' ')));
        return value.substring(split + 1).trim();
    }

    private void applyTriggerSuggestion(UnlockRulePickerScreen.Entry entry) {
        // The flag stops the responder fired by setValue from rebuilding the list, so the popup
        // closes instead of re-ranking on the accepted id.
        applyingSuggestion = true;
        triggerBox.setValue(entry.id());
        triggerBox.setCursorPosition(entry.id().length());
        applyingSuggestion = false;
        triggerSuggestions = List.of();
        suggestionScroll = 0;
    }

    private void applyFoodSuggestion(UnlockRulePickerScreen.Entry entry) {
        String value = foodsBox.getValue();
        // Uses the same separator search as currentFoodToken so only the token being typed is
        // replaced.
        int split = Math.max(Math.max(value.lastIndexOf(','), value.lastIndexOf('|')),
                Math.max(value.lastIndexOf(';'), value.lastIndexOf(' ')));
        String prefix = value.substring(0, split + 1);
        // Keeps a space after the previous separator; "minecraft:bread,app" becomes
        // "minecraft:bread, " plus the chosen id, while text with no separator has a blank prefix
        // and is replaced whole.
        if (!prefix.isBlank() && !prefix.endsWith(" ")) prefix += " ";
        applyingSuggestion = true;
        foodsBox.setValue(prefix + entry.id());
        foodsBox.setCursorPosition(foodsBox.getValue().length());
        applyingSuggestion = false;
        foodSuggestions = List.of();
        suggestionScroll = 0;
    }

    /**
     * The automatic tab has no master toggle, so it reports enabled and setTabEnabled ignores it.
     */
    private boolean isTabEnabled(UnlockTab value) {
        return switch (value) {
            case ITEM -> SpiceOfLifeBerryConfig.SERVER.itemCravingUnlocksEnabled.get();
            case ADVANCEMENT -> SpiceOfLifeBerryConfig.SERVER.advancementCravingUnlocksEnabled.get();
            case FTB_QUEST -> SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlocksEnabled.get();
            case AUTOMATIC -> true;
        };
    }

    private void setTabEnabled(UnlockTab value, boolean enabled) {
        switch (value) {
            case ITEM -> SpiceOfLifeBerryConfig.SERVER.itemCravingUnlocksEnabled.set(enabled);
            case ADVANCEMENT -> SpiceOfLifeBerryConfig.SERVER.advancementCravingUnlocksEnabled.set(enabled);
            case FTB_QUEST -> SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlocksEnabled.set(enabled);
            default -> {
            }
        }
    }

    /**
     * Leaving a tab drops the selection, the scroll position and any status message before
     * rebuilding for the new tab.
     */
    private void switchTab(UnlockTab next) {
        if (tab == next) return;
        tab = next;
        selectedIndex = -1;
        scroll = 0;
        status = Component.empty();
        init();
    }

    private void loadRules() {
        // Picks the config list backing the current tab; the automatic tab has no rules.
        List<? extends String> raw = switch (tab) {
            case ITEM -> SpiceOfLifeBerryConfig.SERVER.itemCravingUnlockRules.get();
            case ADVANCEMENT -> SpiceOfLifeBerryConfig.SERVER.advancementCravingUnlockRules.get();
            case FTB_QUEST -> SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlockRules.get();
            case AUTOMATIC -> List.of();
        };
        rules = new ArrayList<>();
        for (String value : raw) {
            // Null and blank entries are skipped and others trimmed, so indexes into rules can
            // differ from indexes in the stored list.
            if (value != null && !value.isBlank()) rules.add(value.trim());
        }
        // A selection past the end of the reloaded list is cleared so later get calls stay in
        // range.
        if (selectedIndex >= rules.size()) selectedIndex = -1;
    }

    private void writeRules() {
        // An immutable snapshot is stored, so later edits to rules do not reach the config value
        // until the next write.
        List<String> saved = List.copyOf(rules);
        switch (tab) {
            case ITEM -> SpiceOfLifeBerryConfig.SERVER.itemCravingUnlockRules.set(saved);
            case ADVANCEMENT -> SpiceOfLifeBerryConfig.SERVER.advancementCravingUnlockRules.set(saved);
            case FTB_QUEST -> SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlockRules.set(saved);
            default -> {
                // The automatic tab has no rule list and returns without saving.
                return;
            }
        }
        saveServerConfig();
    }

    private void clearDraft() {
        selectedIndex = -1;
        // init() rebuilds the boxes anyway; with selectedIndex at -1 it does not refill them, so
        // the form comes back empty.
        if (triggerBox != null) triggerBox.setValue("");
        if (foodsBox != null) foodsBox.setValue("");
        status = Component.empty();
        init();
    }

    private void loadSelectedRule() {
        if (selectedIndex < 0 || selectedIndex >= rules.size() || triggerBox == null || foodsBox == null) return;
        // Splits at the first "=" only; the foods part has its bars shown as commas, which
        // saveRule's separator pattern accepts.
        String[] split = rules.get(selectedIndex).split("=", 2);
        triggerBox.setValue(split.length > 0 ? split[0].trim() : "");
        foodsBox.setValue(split.length > 1 ? split[1].replace('|', ',') : "");
    }

    private void saveRule() {
        String trigger = triggerBox == null ? "" : triggerBox.getValue().trim();
        String foodText = foodsBox == null ? "" : foodsBox.getValue();
        // Validation stops at the first problem and shows it without changing any rule.
        Component error = validateTrigger(trigger);
        if (error != null) {
            showError(error);
            return;
        }
        // Food tokens are split on bars, commas, semicolons and whitespace, lowercased, and
        // deduplicated in input order; for "minecraft:bread, Minecraft:Apple|minecraft:bread" the
        // set is bread then apple.
        LinkedHashSet<String> foods = new LinkedHashSet<>();
        for (String value : foodText.split("[|,;\\s]+")) {
            String food = value.trim().toLowerCase(Locale.ROOT);
            if (food.isBlank()) continue;
            ResourceLocation id = ResourceLocation.tryParse(food);
            // Any token that is not a registered item id rejects the whole save and names that
            // token.
            if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
                showError(Component.translatable("spice_of_life_berry.editor.unlocks.error.food", food));
                return;
            }
            foods.add(id.toString());
        }
        if (foods.isEmpty()) {
            showError(Component.translatable("spice_of_life_berry.editor.unlocks.error.no_foods"));
            return;
        }
        // For non-quest tabs validateTrigger has already rejected an id that fails to parse, so
        // the parsed id is rewritten in its canonical form.
        String canonicalTrigger = tab == UnlockTab.FTB_QUEST
                ? trigger
                : ResourceLocation.tryParse(trigger).toString();
        // With trigger "minecraft:carrot" the example above encodes as
        // "minecraft:carrot=minecraft:bread|minecraft:apple".
        String encoded = canonicalTrigger + "=" + String.join("|", foods);
        // Saving overwrites the loaded rule, or appends a new one and selects it so a second save
        // edits it rather than adding a duplicate.
        if (selectedIndex >= 0 && selectedIndex < rules.size()) rules.set(selectedIndex, encoded);
        else {
            rules.add(encoded);
            selectedIndex = rules.size() - 1;
        }
        writeRules();
        showSuccess(Component.translatable("spice_of_life_berry.editor.unlocks.saved"));
        init();
    }

    /**
     * Returns null when the trigger is usable: quest triggers need only be non-blank, other tabs
     * need a parseable id, and the item tab also needs a registered item.
     */
    private Component validateTrigger(String trigger) {
        if (trigger.isBlank()) return Component.translatable("spice_of_life_berry.editor.unlocks.error.trigger");
        if (tab == UnlockTab.FTB_QUEST) return null;
        ResourceLocation id = ResourceLocation.tryParse(trigger);
        if (id == null) {
            return Component.translatable("spice_of_life_berry.editor.unlocks.error.trigger_id", trigger);
        }
        if (tab == UnlockTab.ITEM && BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
            return Component.translatable("spice_of_life_berry.editor.unlocks.error.item", trigger);
        }
        return null;
    }

    private void deleteRule() {
        if (selectedIndex < 0 || selectedIndex >= rules.size()) return;
        // The selection is cleared after removal since the index now points at a different rule or
        // past the end.
        rules.remove(selectedIndex);
        selectedIndex = -1;
        writeRules();
        showSuccess(Component.translatable("spice_of_life_berry.editor.unlocks.deleted"));
        init();
    }

    /**
     * A failed save is reported in the status line instead of propagating, so the config value
     * keeps the change in memory even when the file write fails.
     */
    private void saveServerConfig() {
        try {
            SpiceOfLifeBerryConfig.SERVER_SPEC.save();
        } catch (Exception error) {
            showError(Component.translatable("spice_of_life_berry.editor.unlocks.error.save"));
        }
    }

    private void showError(Component message) {
        status = message;
        statusColor = 0xFFFF8080;
    }

    private void showSuccess(Component message) {
        status = message;
        statusColor = 0xFF80FF80;
    }

    /**
     * The list area is fixed between y 72 and 58 pixels above the bottom, independent of the
     * form's toggle offset.
     */
    private int listTop() {
        return 72;
    }

    private int listBottom() {
        return this.height - 58;
    }

    private int visibleRows() {
        // At least one row always counts as visible; at height 240 this gives (182-72)/20 = 5
        // rows.
        return Math.max(1, (listBottom() - listTop()) / ROW_HEIGHT);
    }

    private void clampScroll(int ignored) {
        // Keeps scroll so the last page is full; with 8 rules and 5 visible rows the range is
        // 0..3.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rules.size() - visibleRows()));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No default background; render draws its own overlay.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // Draws the screen's own translucent overlay in place of the default background.
        graphics.fill(0, 0, this.width, this.height, 0xB0101010);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 10, 0xFFFFD37A);
        if (tab == UnlockTab.AUTOMATIC) renderAutomaticLabels(graphics);
        else renderRuleEditor(graphics, mouseX, mouseY);
        // Widgets are drawn after the tab content, and the status line and suggestion popup after
        // the widgets so they sit on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (status != null && !status.getString().isBlank()) {
            graphics.drawCenteredString(this.font, status, this.width / 2, this.height - 43, statusColor);
        }
        renderTriggerSuggestions(graphics, mouseX, mouseY);
    }

    private void renderTriggerSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        // The trigger box's list is shown when it has focus, else the foods box's list, else
        // nothing.
        List<UnlockRulePickerScreen.Entry> suggestions = triggerBox != null && triggerBox.isFocused()
                ? triggerSuggestions
                : foodsBox != null && foodsBox.isFocused() ? foodSuggestions : List.of();
        if (suggestions.isEmpty()) return;
        SuggestionPopup popup = suggestionPopup(suggestions);
        if (popup == null) return;
        int rowHeight = 24;
        int maxScroll = Math.max(0, suggestions.size() - popup.rows());
        // The shared scroll is clamped here because the list may have shrunk since it was set.
        suggestionScroll = Mth.clamp(suggestionScroll, 0, maxScroll);
        int bottom = popup.y() + popup.rows() * rowHeight;
        // Draw the popup above all widgets.
        graphics.flush();
        // The z offset and disabled depth test keep the popup over item icons and widgets already
        // drawn.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 700.0F);
        RenderSystem.disableDepthTest();
        graphics.fill(popup.x(), popup.y(), popup.x() + popup.width(), bottom, 0xFF101010);
        SettingsUi.border(graphics, popup.x(), popup.y(), popup.x() + popup.width(), bottom, 0xFFB0B0B0);
        for (int i = 0; i < popup.rows(); i++) {
            UnlockRulePickerScreen.Entry entry = suggestions.get(i + suggestionScroll);
            int y = popup.y() + i * rowHeight;
            boolean hovered = mouseX >= popup.x() && mouseX < popup.x() + popup.width()
                    && mouseY >= y && mouseY < y + rowHeight;
            if (hovered) graphics.fill(popup.x() + 1, y + 1, popup.x() + popup.width() - 1, y + rowHeight - 1, 0xFF3A3A3A);
            if (!entry.icon().isEmpty()) graphics.renderItem(entry.icon(), popup.x() + 3, y + 3);
            String label = entry.name().isBlank() ? entry.id() : entry.name();
            graphics.drawString(this.font, this.font.plainSubstrByWidth(label, popup.width() - 30), popup.x() + 23, y + 3,
                    0xFFFFFFFF);
            graphics.drawString(this.font, this.font.plainSubstrByWidth(entry.id(), popup.width() - 30), popup.x() + 23, y + 14,
                    0xFF888888);
        }
        if (maxScroll > 0) {
            int trackX = popup.x() + popup.width() - 5;
            // The scrollbar track spans the popup height less 4 pixels; with 8 rows and 20
            // suggestions the track is 188, the thumb max(10, 188*8/20) = 75, and at scroll 6 of
            // 12 the thumb sits (188-75)*6/12 = 56 pixels down the track.
            int trackH = Math.max(1, bottom - popup.y() - 4);
            int thumbH = Math.max(10, trackH * popup.rows() / suggestions.size());
            int thumbY = popup.y() + 2 + (trackH - thumbH) * suggestionScroll / maxScroll;
            graphics.fill(trackX, popup.y() + 2, trackX + 3, bottom - 2, 0xFF333333);
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFFB0B0B0);
        }
        // Flushes the popup's batch before depth testing is restored and the pose popped, so the
        // popup is drawn with those settings.
        graphics.flush();
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }

    /**
     * Places the popup 2 pixels under the focused box, at least 120 pixels wide but shrunk to end
     * 8 pixels before the screen edge (no narrower than 80); rows are 24 pixels, at most 8 and
     * limited by the space above the bottom 34 pixels, so a box ending at y 144 on a 240-high
     * screen gets (240-34-146)/24 = 2 rows; returns null when no box is focused or the list is
     * empty.
     */
    private SuggestionPopup suggestionPopup(List<UnlockRulePickerScreen.Entry> suggestions) {
        EditBox focused = triggerBox != null && triggerBox.isFocused() ? triggerBox
                : foodsBox != null && foodsBox.isFocused() ? foodsBox : null;
        if (focused == null || suggestions.isEmpty()) return null;
        int x = focused.getX();
        int popupWidth = Math.max(120, focused.getWidth());
        if (x + popupWidth > this.width - 8) popupWidth = Math.max(80, this.width - x - 8);
        int y = focused.getY() + focused.getHeight() + 2;
        int availableRows = Math.max(1, (this.height - 34 - y) / 24);
        int rows = Math.min(suggestions.size(), Math.min(8, availableRows));
        return new SuggestionPopup(x, y, popupWidth, Math.max(1, rows));
    }

    private void renderAutomaticLabels(GuiGraphics graphics) {
        // Uses the same column as initAutomatic so the note lines up under the toggles.
        int x = Math.max(12, (this.width - Math.min(620, this.width - 24)) / 2);
        int w = Math.min(620, this.width - 24);
        drawWrapped(graphics, Component.translatable("spice_of_life_berry.editor.unlocks.automatic.note"), x, 164, w, 0xFFE9D9A8, 4);
    }

    private void renderRuleEditor(GuiGraphics graphics, int mouseX, int mouseY) {
        int margin = 16;
        int listW = Math.min(330, Math.max(190, this.width / 2 - 28));
        int listX = margin;
        int top = listTop();
        int bottom = listBottom();
        graphics.fill(listX, top, listX + listW, bottom, 0xCC090909);
        SettingsUi.border(graphics, listX, top, listX + listW, bottom, 0xFF888888);
        int rows = visibleRows();
        for (int row = 0; row < rows; row++) {
            int index = scroll + row;
            // Rows past the end of the list are left empty.
            if (index >= rules.size()) break;
            int y = top + row * ROW_HEIGHT;
            boolean hovered = mouseX >= listX + 2 && mouseX < listX + listW - 2
                    && mouseY >= y && mouseY < y + ROW_HEIGHT;
            if (index == selectedIndex) graphics.fill(listX + 2, y + 1, listX + listW - 2, y + ROW_HEIGHT - 1, 0xAA6B5620);
            else if (hovered) graphics.fill(listX + 2, y + 1, listX + listW - 2, y + ROW_HEIGHT - 1, 0x55444444);
            String text = ruleSummary(rules.get(index));
            graphics.drawString(this.font, this.font.plainSubstrByWidth(text, listW - 10), listX + 5, y + 6, 0xFFFFFFFF);
            // Source-picker tabs show an "x" in the last column, which turns highlighted when the
            // pointer is over that 22-pixel strip.
            if (tab.hasSourcePicker()) {
                graphics.drawString(this.font, "x", listX + listW - 13, y + 6,
                        hovered && mouseX >= listX + listW - 22 ? 0xFFFF7777 : 0xFF999999);
            }
        }
        if (rules.isEmpty()) graphics.drawCenteredString(this.font, Component.translatable("spice_of_life_berry.editor.unlocks.empty"), listX + listW / 2, top + 18, 0xFFAAAAAA);

        int rightX = listX + listW + 18;
        // Must match the 34-pixel shift applied in initRuleEditor so labels sit above their boxes.
        int formTop = top + (tab.hasEnableToggle ? 34 : 0);
        int rightW = Math.max(80, this.width - rightX - 16);
        if (tab.hasSourcePicker()) {
            graphics.drawString(this.font, Component.translatable(tab.pickerTitleKey()), rightX, formTop + 8, 0xFFE9D9A8);
            drawWrapped(graphics, Component.translatable(tab.helpKey), rightX, formTop + 62, rightW, 0xFFB8B8B8, 5);
            drawWrapped(graphics, Component.translatable("spice_of_life_berry.editor.unlocks.source.pick.tooltip"), rightX,
                    formTop + 122, rightW, 0xFF888888, 4);
            return;
        }
        graphics.drawString(this.font, Component.translatable(tab.triggerKey), rightX, formTop + 10, 0xFFE9D9A8);
        graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.unlocks.foods"), rightX, formTop + 62, 0xFFE9D9A8);
        // The format note starts below however many help lines were drawn, at 10 pixels per line
        // plus 4.
        int helpLines = drawWrapped(graphics, Component.translatable(tab.helpKey), rightX, formTop + 150, rightW, 0xFFB8B8B8, 3);
        drawWrapped(graphics, Component.translatable("spice_of_life_berry.editor.unlocks.format"), rightX,
                formTop + 150 + helpLines * 10 + 4, rightW, 0xFF888888, 3);
    }

    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color, int maxLines) {
        int drawn = 0;
        for (FormattedCharSequence line : this.font.split(text, Math.max(40, maxWidth))) {
            if (drawn >= maxLines) break;
            graphics.drawString(this.font, line, x, y + drawn * 10, color);
            drawn++;
        }
        return drawn;
    }

    private String ruleSummary(String raw) {
        String[] split = raw.split("=", 2);
        // Counts food ids after the first "=", splitting on bars or commas; "x=a|b,c" gives 3, and
        // a rule with nothing after "=" gives 0.
        int count = split.length >= 2 && !split[1].isBlank() ? split[1].split("[|,]").length : 0;
        return split[0].trim() + " - " + Component.translatable("spice_of_life_berry.editor.unlocks.picker.food_count", count).getString();
    }

    private void editSourceRule(int index) {
        if (this.minecraft == null || index < 0 || index >= rules.size()) return;
        String[] split = rules.get(index).split("=", 2);
        String trigger = split[0].trim();
        List<ResourceLocation> current = new ArrayList<>();
        if (split.length > 1) {
            // Unparseable food ids are dropped, so they vanish from the rule if the picker result
            // is saved.
            for (String value : split[1].split("[|,]")) {
                ResourceLocation id = ResourceLocation.tryParse(value.trim());
                if (id != null) current.add(id);
            }
        }
        this.minecraft.setScreen(new CategoryFoodPickerScreen(this, current, selected -> {
            // An empty selection deletes the whole rule; otherwise the trigger is kept and the
            // foods are rewritten with bars.
            if (selected.isEmpty()) rules.remove(index);
            else rules.set(index, trigger + "=" + String.join("|",
                    selected.stream().map(ResourceLocation::toString).toList()));
            selectedIndex = -1;
            writeRules();
            this.init();
        }, Component.translatable("spice_of_life_berry.editor.unlocks.unlockable_recipes.title")));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks inside an open suggestion popup are handled first so they do not reach the list
        // or widgets beneath it.
        List<UnlockRulePickerScreen.Entry> activeSuggestions = triggerBox != null && triggerBox.isFocused()
                ? triggerSuggestions
                : foodsBox != null && foodsBox.isFocused() ? foodSuggestions : List.of();
        SuggestionPopup popup = suggestionPopup(activeSuggestions);
        if (button == 0 && popup != null && mouseX >= popup.x() && mouseX < popup.x() + popup.width()
                && mouseY >= popup.y() && mouseY < popup.y() + popup.rows() * 24) {
            int maxScroll = Math.max(0, activeSuggestions.size() - popup.rows());
            // A click in the 8-pixel strip at the popup's right edge jumps the scroll in
            // proportion to height: with 8 rows, a click 96 pixels down gives (96-2)/188 = 0.5 of
            // a maxScroll of 12, so scroll 6.
            if (maxScroll > 0 && mouseX >= popup.x() + popup.width() - 8) {
                double position = (mouseY - popup.y() - 2.0) / Math.max(1.0, popup.rows() * 24.0 - 4.0);
                suggestionScroll = Mth.clamp((int) Math.round(position * maxScroll), 0, maxScroll);
                return true;
            }
            // Otherwise the clicked row plus the scroll picks the entry; with scroll 3, a click 50
            // pixels down is row 2, index 5.
            int index = suggestionScroll + ((int) mouseY - popup.y()) / 24;
            index = Mth.clamp(index, 0, activeSuggestions.size() - 1);
            if (triggerBox != null && triggerBox.isFocused()) applyTriggerSuggestion(activeSuggestions.get(index));
            else applyFoodSuggestion(activeSuggestions.get(index));
            return true;
        }
        if (tab != UnlockTab.AUTOMATIC && (button == 0 || button == 1)) {
            int listW = Math.min(330, Math.max(190, this.width / 2 - 28));
            int listX = 16;
            // The list's bounds repeat the layout from initRuleEditor and renderRuleEditor.
            if (mouseX >= listX && mouseX < listX + listW && mouseY >= listTop() && mouseY < listBottom()) {
                int row = ((int) mouseY - listTop()) / ROW_HEIGHT;
                int index = scroll + row;
                // Clicks in the blank space below the last rule fall through to the widgets.
                if (row < visibleRows() && index >= 0 && index < rules.size()) {
                    if (tab.hasSourcePicker()) {
                        // Right click or the "x" column removes the rule; left click edits its foods.
                        if (button == 1 || mouseX >= listX + listW - 22) {
                            rules.remove(index);
                            writeRules();
                            this.init();
                        } else editSourceRule(index);
                        return true;
                    }
                    // On the item tab a click selects the rule; init() then rebuilds the form and
                    // reloads the selected rule into the new boxes.
                    selectedIndex = index;
                    loadSelectedRule();
                    this.init();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        List<UnlockRulePickerScreen.Entry> activeSuggestions = triggerBox != null && triggerBox.isFocused()
                ? triggerSuggestions
                : foodsBox != null && foodsBox.isFocused() ? foodSuggestions : List.of();
        SuggestionPopup popup = suggestionPopup(activeSuggestions);
        if (popup != null && mouseX >= popup.x() && mouseX < popup.x() + popup.width()
                && mouseY >= popup.y() && mouseY < popup.y() + popup.rows() * 24) {
            // Over the popup one wheel notch moves three suggestions; over the list it moves one
            // rule.
            suggestionScroll = Mth.clamp(suggestionScroll - (int) Math.signum(verticalAmount) * 3, 0,
                    Math.max(0, activeSuggestions.size() - popup.rows()));
            return true;
        }
        if (tab != UnlockTab.AUTOMATIC) {
            int listW = Math.min(330, Math.max(190, this.width / 2 - 28));
            if (mouseX >= 16 && mouseX < 16 + listW && mouseY >= listTop() && mouseY < listBottom()) {
                scroll = Mth.clamp(scroll - (int) Math.signum(verticalAmount), 0,
                        Math.max(0, rules.size() - visibleRows()));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        List<UnlockRulePickerScreen.Entry> activeSuggestions = triggerBox != null && triggerBox.isFocused()
                ? triggerSuggestions
                : foodsBox != null && foodsBox.isFocused() ? foodSuggestions : List.of();
        // Tab, Enter and keypad Enter accept the top visible suggestion.
        if (!activeSuggestions.isEmpty() && (keyCode == 258 || keyCode == 257 || keyCode == 335)) {
            // The top visible suggestion is the one at the current popup scroll.
            int index = Mth.clamp(suggestionScroll, 0, activeSuggestions.size() - 1);
            if (triggerBox != null && triggerBox.isFocused()) applyTriggerSuggestion(activeSuggestions.get(index));
            else applyFoodSuggestion(activeSuggestions.get(index));
            return true;
        }
        // Keys other than these, or any key with no open list, go to the focused widget as usual.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Tabs of the unlock editor with their translation keys.
     */
    private enum UnlockTab {
        /**
         * The automatic tab has no trigger, hint or help text because it never builds the rule
         * form, and it is the only tab without a master toggle.
         */
        AUTOMATIC("spice_of_life_berry.editor.unlocks.tab.automatic", "", "", "", false),
        ITEM("spice_of_life_berry.editor.unlocks.tab.item", "spice_of_life_berry.editor.unlocks.trigger.item", "spice_of_life_berry.editor.unlocks.trigger.item.hint", "spice_of_life_berry.editor.unlocks.help.item", true),
        ADVANCEMENT("spice_of_life_berry.editor.unlocks.tab.advancement", "spice_of_life_berry.editor.unlocks.trigger.advancement", "spice_of_life_berry.editor.unlocks.trigger.advancement.hint", "spice_of_life_berry.editor.unlocks.help.advancement", true),
        FTB_QUEST("spice_of_life_berry.editor.unlocks.tab.ftb", "spice_of_life_berry.editor.unlocks.trigger.ftb", "spice_of_life_berry.editor.unlocks.trigger.ftb.hint", "spice_of_life_berry.editor.unlocks.help.ftb", true);

        private final String titleKey;
        private final String triggerKey;
        private final String triggerHintKey;
        private final String helpKey;
        private final boolean hasEnableToggle;

        UnlockTab(String titleKey, String triggerKey, String triggerHintKey, String helpKey, boolean hasEnableToggle) {
            this.titleKey = titleKey;
            this.triggerKey = triggerKey;
            this.triggerHintKey = triggerHintKey;
            this.helpKey = helpKey;
            this.hasEnableToggle = hasEnableToggle;
        }

        /**
         * Tabs whose rules are edited only through picker screens rather than the text form.
         */
        private boolean hasSourcePicker() {
            return this == ADVANCEMENT || this == FTB_QUEST;
        }

        /**
         * Returns the quest title for any tab other than advancement; callers use it only on tabs
         * where hasSourcePicker is true.
         */
        private String pickerTitleKey() {
            return this == ADVANCEMENT
                    ? "spice_of_life_berry.editor.unlocks.advancement.picker.title"
                    : "spice_of_life_berry.editor.unlocks.ftb.picker.title";
        }
    }

    /**
     * Callback that stores a toggled boolean setting.
     */
    @FunctionalInterface
    private interface BoolSetter {
        void set(boolean value);
    }

    /**
     * Position and size in pixels of the open suggestion popup, with rows being the number of
     * 24-pixel entries shown at once; render, click and scroll handling all rebuild it from
     * suggestionPopup so they agree on its bounds.
     */
    private record SuggestionPopup(int x, int y, int width, int rows) {
    }
}
