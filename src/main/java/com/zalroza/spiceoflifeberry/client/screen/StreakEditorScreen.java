/*
 * Full-screen editor for the streak settings of the server config, split into three tabs: a rules
 * tab with toggles and two day-count fields, and two reward tabs that edit lists of
 * attribute-bonus or effect strings. Every change is written straight into
 * SpiceOfLifeBerryConfig.SERVER, the spec is saved, and init() rebuilds all widgets from the
 * config. Between rebuilds only the screen's own fields (tab, page, selectedIndex, status) carry
 * state. The id and operation boxes feed a filtered suggestion popup. render, mouseClicked,
 * mouseScrolled and keyPressed share it through the suggestions, suggestionBox, suggestionScroll
 * and suggestionSelection fields.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class StreakEditorScreen extends Screen {
    /**
     * Operation names offered as suggestions in the operation box; validate also accepts the
     * aliases addition, multiply_base and multiply_total.
     */
    private static final List<String> OPERATIONS = List.of("add_value", "add_multiplied_base", "add_multiplied_total");
    /**
     * Screen shown again by onClose.
     */
    private final Screen parent;
    /**
     * Survives init() rebuilds; only switchTab changes it.
     */
    private Tab tab = Tab.RULES;
    /**
     * The boxes are recreated by each init() and stay null while their tab is not shown, so code
     * that reads them checks for null or runs only on the matching tab.
     */
    private EditBox requiredBox;
    private EditBox restBox;
    private EditBox idBox;
    private EditBox valueBox;
    private EditBox operationBox;
    /**
     * Index into rewardEntries() of the entry loaded into the form; -1 means saving creates or
     * merges a new entry. It is reset on tab change, page change, save and remove.
     */
    private int selectedIndex = -1;
    /**
     * Page of the reward list, clamped to the current page count in initRewardEditor.
     */
    private int page;
    /**
     * Message drawn above the Done button; showError and showSuccess set it together with
     * statusColor.
     */
    private Component status = Component.empty();
    private int statusColor = 0xFF80FF80;
    /**
     * Sorted registry ids for the current reward tab, used as the suggestion source of idBox.
     */
    private List<String> idCatalog = List.of();
    /**
     * Filtered and ranked candidates for suggestionBox; an empty list hides the popup.
     */
    private List<String> suggestions = List.of();
    private EditBox suggestionBox;
    /**
     * suggestionScroll is the index of the first visible popup row, and suggestionSelection is the
     * index in suggestions highlighted for keyboard use.
     */
    private int suggestionScroll;
    private int suggestionSelection;
    /**
     * Set while applySuggestion writes a box, so the responder fired by setValue does not rebuild
     * the list it just cleared.
     */
    private boolean applyingSuggestion;

    public StreakEditorScreen(Screen parent) {
        super(Component.translatable("spice_of_life_berry.editor.streak.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init() runs on first open and on every rebuild, so old widgets, box references and
        // suggestion state are dropped first; otherwise the popup could stay attached to a box
        // that is no longer on screen.
        clearWidgets();
        operationBox = null;
        valueBox = null;
        idBox = null;
        restBox = null;
        requiredBox = null;
        idCatalog = suggestions = List.of();
        suggestionBox = null;
        suggestionSelection = 0;
        suggestionScroll = 0;
        // Tab width is a third of the usable width clamped to 92..160, and the three tabs are
        // centred with two 6px gaps. For example, width 400 gives tabW (400-44)/3 = 118 and tabX
        // (400-354-12)/2 = 17.
        int tabW = Math.max(92, Math.min(160, (width - 44) / 3));
        int tabX = (width - tabW * 3 - 12) / 2;
        for (Tab value : Tab.values()) {
            Button button = EditorButton.editorBuilder(Component.translatable(value.key), b -> switchTab(value))
                    .bounds(tabX + value.ordinal() * (tabW + 6), 30, tabW, 20)
                    .build();
            // The button of the current tab is disabled, which marks it as selected and avoids a
            // rebuild that would change nothing.
            button.active = tab != value;
            button.setTooltip(Tooltip.create(Component.translatable(value.key + ".tooltip")));
            addRenderableWidget(button);
        }
        if (tab == Tab.RULES) initRules(); else initRewardEditor();
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.done"), b -> onClose())
                .bounds((width - 110) / 2, height - 28, 110, 20).build());
    }

    private int listX() {
        return 16;
    }

    private int listW() {
        // The list takes about half the width, clamped to 190..330. At width 854 it is 330, so
        // rightX is 16+330+18 = 364 and rightW is 854-364-16 = 474.
        return Math.min(330, Math.max(190, width / 2 - 28));
    }

    private int rightX() {
        return listX() + listW() + 18;
    }

    private int rightW() {
        return Math.max(180, width - rightX() - 16);
    }

    private int panelTop() {
        return 72;
    }

    private int panelBottom() {
        // Leaves room below the panel for the status line and the Done button.
        return height - 58;
    }

    /**
     * Selection, page and status all refer to the previous tab's list, so they are cleared before
     * the rebuild.
     */
    private void switchTab(Tab next) {
        tab = next;
        selectedIndex = -1;
        page = 0;
        status = Component.empty();
        init();
    }

    /**
     * Lays out a full-width master toggle, two rows of half-width toggle pairs, then the two day
     * fields with a save button under them.
     */
    private void initRules() {
        int x = rightX();
        int w = rightW();
        int half = (w - 6) / 2;
        int y = panelTop();
        addToggle(x, y, w, "spice_of_life_berry.editor.streak.enabled", SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakEnabled.get(),
                value -> SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakEnabled.set(value));
        y += 30;
        addToggle(x, y, half, "spice_of_life_berry.editor.streak.custom_rewards", SpiceOfLifeBerryConfig.SERVER.streakCustomRewardsEnabled.get(),
                value -> SpiceOfLifeBerryConfig.SERVER.streakCustomRewardsEnabled.set(value));
        addToggle(x + half + 6, y, half, "spice_of_life_berry.editor.streak.category_counts", SpiceOfLifeBerryConfig.SERVER.categoryCountsForStreak.get(),
                value -> SpiceOfLifeBerryConfig.SERVER.categoryCountsForStreak.set(value));
        y += 30;
        addToggle(x, y, half, "spice_of_life_berry.editor.streak.freeze_hunger", SpiceOfLifeBerryConfig.SERVER.streakFreezeAffectsPassiveHunger.get(),
                value -> SpiceOfLifeBerryConfig.SERVER.streakFreezeAffectsPassiveHunger.set(value));
        addToggle(x + half + 6, y, half, "spice_of_life_berry.editor.streak.freeze_elytra", SpiceOfLifeBerryConfig.SERVER.streakFreezeAffectsElytra.get(),
                value -> SpiceOfLifeBerryConfig.SERVER.streakFreezeAffectsElytra.set(value));
        // Works out to panelTop()+118, the same row that renderRules uses for the field labels;
        // change both together.
        int fieldY = y + 58;
        requiredBox = numericBox(x, fieldY, half, SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakRequiredDays.get(),
                "spice_of_life_berry.editor.streak.required_days.hint");
        restBox = numericBox(x + half + 6, fieldY, half, SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakRewardFreezeDays.get(),
                "spice_of_life_berry.editor.streak.rest_days.hint");
        Button save = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.streak.save_timing"), b -> saveTiming())
                .bounds(x, fieldY + 34, w, 20).build();
        save.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.streak.save_timing.tooltip")));
        addRenderableWidget(save);
    }

    private EditBox numericBox(int x, int y, int w, int value, String hint) {
        EditBox box = new EditBox(font, x, y, w, 20, Component.translatable(hint));
        // Two characters are enough for the largest accepted value, 30.
        box.setMaxLength(2);
        box.setValue(Integer.toString(value));
        box.setHint(Component.translatable(hint));
        addRenderableWidget(box);
        return box;
    }

    /**
     * The label shows the value captured at build time. A click writes its negation, saves and
     * rebuilds, so the next button captures and shows the new value.
     */
    private void addToggle(int x, int y, int w, String key, boolean current, BoolSetter setter) {
        Component state = Component.translatable(current ? "spice_of_life_berry.editor.unlocks.enabled" : "spice_of_life_berry.editor.unlocks.disabled");
        Button button = EditorButton.editorBuilder(Component.translatable(key).copy().append(": ").append(state), b -> {
            setter.set(!current);
            saveConfig();
            init();
        }).bounds(x, y, w, 20).build();
        button.setTooltip(Tooltip.create(Component.translatable(key + ".tooltip")));
        addRenderableWidget(button);
    }

    private void saveTiming() {
        // Both fields are parsed before either is written, so one bad field leaves both config
        // values unchanged. Required days must be 1..30 and rest days 0..30, so "0" is rejected
        // for the first and accepted for the second.
        Integer required = parseInt(requiredBox, 1, 30);
        Integer rest = parseInt(restBox, 0, 30);
        if (required == null || rest == null) {
            showError("spice_of_life_berry.editor.streak.error.number");
            return;
        }
        SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakRequiredDays.set(required);
        SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakRewardFreezeDays.set(rest);
        saveConfig();
        showSuccess("spice_of_life_berry.editor.streak.saved");
        init();
    }

    /**
     * Returns null for text that is not an integer or is out of range; trim lets " 7 " parse as 7.
     */
    private Integer parseInt(EditBox box, int min, int max) {
        try {
            int value = Integer.parseInt(box.getValue().trim());
            return value >= min && value <= max ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Shows the current entries as a paged list of selectable buttons on the left and a form on
     * the right that loads, saves, creates or removes entries.
     */
    private void initRewardEditor() {
        List<String> entries = rewardEntries();
        int top = panelTop();
        int bottom = panelBottom();
        // Counts the 22px rows that fit after reserving 30px for the paging buttons, with a
        // minimum of two. At height 480 that is (422-72-30)/22 = 14 rows, and 30 entries give
        // (30+13)/14 = 3 pages.
        int rows = Math.max(2, (bottom - top - 30) / 22);
        int pages = Math.max(1, (entries.size() + rows - 1) / rows);
        // Clamped because a removal can shrink the page count, for example when the only entry on
        // the last page is deleted.
        page = Math.max(0, Math.min(page, pages - 1));
        int start = page * rows;
        for (int row = 0; row < rows && start + row < entries.size(); row++) {
            // Captured per row so each button's lambda selects its own entry.
            int index = start + row;
            String entry = entries.get(index);
            // Labels are cut to 48 characters; the tooltip carries the full entry.
            Button item = EditorButton.editorBuilder(Component.literal(shorten(entry, 48)), b -> {
                selectedIndex = index;
                init();
            }).bounds(listX() + 4, top + 4 + row * 22, listW() - 8, 20).build();
            item.active = selectedIndex != index;
            item.setTooltip(Tooltip.create(Component.literal(entry)));
            addRenderableWidget(item);
        }
        Button prev = EditorButton.editorBuilder(Component.literal("<"), b -> {
            page--;
            selectedIndex = -1;
            init();
        }).bounds(listX() + 4, bottom - 24, 32, 20).build();
        prev.active = page > 0;
        addRenderableWidget(prev);
        Button next = EditorButton.editorBuilder(Component.literal(">"), b -> {
            page++;
            selectedIndex = -1;
            init();
        }).bounds(listX() + listW() - 36, bottom - 24, 32, 20).build();
        next.active = page + 1 < pages;
        addRenderableWidget(next);

        int x = rightX();
        int w = rightW();
        // The same config value as the custom-rewards toggle on the rules tab.
        addToggle(x, top, w, "spice_of_life_berry.editor.streak.custom_rewards", SpiceOfLifeBerryConfig.SERVER.streakCustomRewardsEnabled.get(),
                value -> SpiceOfLifeBerryConfig.SERVER.streakCustomRewardsEnabled.set(value));
        int formY = top + 58;
        idBox = new EditBox(font, x, formY, w, 20, Component.translatable("spice_of_life_berry.editor.streak.field.id"));
        idBox.setMaxLength(256);
        idBox.setHint(Component.translatable(tab == Tab.ATTRIBUTES ? "spice_of_life_berry.editor.streak.field.attribute_id.hint" : "spice_of_life_berry.editor.streak.field.effect_id.hint"));
        // Registry keys are turned into strings of the form namespace:path and sorted, so
        // suggestions keep alphabetical order within each rank.
        idCatalog = (tab == Tab.ATTRIBUTES ? BuiltInRegistries.ATTRIBUTE.keySet() : BuiltInRegistries.MOB_EFFECT.keySet()).stream().map(Object::toString).sorted().toList();
        // Each edit of the id text recomputes the suggestion list.
        idBox.setResponder(value -> rebuildSuggestions(idBox, idCatalog));
        addRenderableWidget(idBox);
        valueBox = new EditBox(font, x, formY + 52, w, 20, Component.translatable("spice_of_life_berry.editor.streak.field.value"));
        valueBox.setMaxLength(32);
        valueBox.setHint(Component.translatable(tab == Tab.ATTRIBUTES ? "spice_of_life_berry.editor.streak.field.amount.hint" : "spice_of_life_berry.editor.streak.field.amplifier.hint"));
        addRenderableWidget(valueBox);
        // Only attribute entries carry an operation, so the box exists only on that tab.
        if (tab == Tab.ATTRIBUTES) {
            operationBox = new EditBox(font, x, formY + 104, w, 20, Component.translatable("spice_of_life_berry.editor.streak.field.operation"));
            operationBox.setMaxLength(64);
            operationBox.setHint(Component.translatable("spice_of_life_berry.editor.streak.field.operation.hint"));
            operationBox.setResponder(value -> rebuildSuggestions(operationBox, OPERATIONS));
            addRenderableWidget(operationBox);
        }
        // Runs after all boxes exist, because loadSelected writes into them. Their responders also
        // fire, but the popup stays hidden until a box has focus.
        if (selectedIndex >= 0 && selectedIndex < entries.size()) loadSelected(entries.get(selectedIndex));
        // The button row sits lower on the attributes tab to clear the extra operation box.
        int buttonY = formY + (tab == Tab.ATTRIBUTES ? 140 : 88);
        // Three buttons share the width with two 6px gaps, each at least 64 wide.
        int bw = Math.max(64, (w - 12) / 3);
        Button create = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.streak.new"), b -> {
            selectedIndex = -1;
            status = Component.empty();
            init();
        }).bounds(x, buttonY, bw, 20).build();
        create.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.streak.new.tooltip")));
        addRenderableWidget(create);
        Button save = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.streak.save"), b -> saveReward())
                .bounds(x + bw + 6, buttonY, bw, 20).build();
        save.setTooltip(Tooltip.create(Component.translatable(tab.helpKey)));
        addRenderableWidget(save);
        Button delete = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.streak.remove"), b -> removeReward())
                .bounds(x + (bw + 6) * 2, buttonY, bw, 20).build();
        // Remove is enabled only when the selection points at an existing entry.
        delete.active = selectedIndex >= 0 && selectedIndex < entries.size();
        delete.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.streak.remove.tooltip")));
        addRenderableWidget(delete);
    }

    /**
     * Entries have the form id=amplifier for effects and id=amount:operation for attributes.
     * Splitting at the first '=' keeps the colon of the id in the first part, so
     * "minecraft:armor=2.0:add_value" loads id "minecraft:armor", value "2.0" and operation
     * "add_value". A missing operation loads as add_value, and an entry without '=' leaves the
     * form empty.
     */
    private void loadSelected(String entry) {
        String[] assignment = entry.split("=", 2);
        if (assignment.length != 2) return;
        idBox.setValue(assignment[0].trim());
        if (tab == Tab.EFFECTS) {
            valueBox.setValue(assignment[1].trim());
        } else {
            String[] value = assignment[1].split(":", 2);
            valueBox.setValue(value[0].trim());
            operationBox.setValue(value.length > 1 ? value[1].trim() : "add_value");
        }
    }

    /**
     * Builds a raw entry from the boxes and validates it. It then replaces the selected entry, or
     * else replaces the first entry with the same id, or else appends the new one.
     */
    private void saveReward() {
        String id = idBox == null ? "" : idBox.getValue().trim();
        String value = valueBox == null ? "" : valueBox.getValue().trim();
        // operationBox is read only on the attributes tab, where initRewardEditor always creates
        // it.
        String raw = tab == Tab.ATTRIBUTES ? id + "=" + value + ":" + operationBox.getValue().trim() : id + "=" + value;
        String normalized = validate(raw);
        if (normalized == null) {
            showError(tab == Tab.ATTRIBUTES ? "spice_of_life_berry.editor.streak.error.attribute" : "spice_of_life_berry.editor.streak.error.effect");
            return;
        }
        List<String> entries = new ArrayList<>(rewardEntries());
        if (selectedIndex >= 0 && selectedIndex < entries.size()) {
            entries.set(selectedIndex, normalized);
        } else {
            // The prefix keeps the '=' so that "minecraft:speed=" does not match an entry such as
            // "minecraft:speed_x=1".
            String prefix = normalized.substring(0, normalized.indexOf('=') + 1);
            int existing = -1;
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).startsWith(prefix)) {
                    existing = i;
                    break;
                }
            }
            // A new entry for an id already in the list overwrites that entry instead of adding a
            // second one.
            if (existing >= 0) entries.set(existing, normalized); else entries.add(normalized);
        }
        writeRewards(entries);
        // Clearing the selection puts the form back into new-entry mode after the rebuild.
        selectedIndex = -1;
        saveConfig();
        showSuccess("spice_of_life_berry.editor.streak.saved");
        init();
    }

    /**
     * Returns the normalized entry or null. The id must be non-blank, contain ':' and is
     * lowercased. For effects the amplifier must be an integer 0..255, so "Minecraft:Speed= 1"
     * becomes "minecraft:speed=1" and "1.5" is rejected. For attributes the amount and operation
     * are normalized, so "minecraft:armor=1,5:ADD_VALUE" becomes "minecraft:armor=1.5:add_value".
     */
    private String validate(String raw) {
        String[] assignment = raw.trim().split("=", 2);
        if (assignment.length != 2 || assignment[0].isBlank() || !assignment[0].contains(":")) return null;
        String id = assignment[0].trim().toLowerCase(Locale.ROOT);
        if (tab == Tab.EFFECTS) {
            try {
                int n = Integer.parseInt(assignment[1].trim());
                return n >= 0 && n <= 255 ? id + "=" + n : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        String[] value = assignment[1].split(":", 2);
        if (value.length != 2) return null;
        try {
            // The comma is replaced so "1,5" parses as 1.5. Double.parseDouble accepts "NaN" and
            // "Infinity", which the isFinite check then rejects. The amount is written back
            // through Double's string form, so "2" is stored as "2.0".
            double amount = Double.parseDouble(value[0].trim().replace(',', '.'));
            String operation = value[1].trim().toLowerCase(Locale.ROOT);
            if (!Double.isFinite(amount) || !List.of("add_value", "addition", "add_multiplied_base", "multiply_base", "add_multiplied_total", "multiply_total").contains(operation)) return null;
            return id + "=" + amount + ":" + operation;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void removeReward() {
        // rewardEntries returns an immutable snapshot, so it is copied into a mutable list before
        // removing by index.
        List<String> entries = new ArrayList<>(rewardEntries());
        if (selectedIndex < 0 || selectedIndex >= entries.size()) return;
        entries.remove(selectedIndex);
        writeRewards(entries);
        selectedIndex = -1;
        saveConfig();
        showSuccess("spice_of_life_berry.editor.streak.removed");
        init();
    }

    /**
     * List.copyOf gives an immutable snapshot of the config list for the current reward tab;
     * callers that edit it copy it first.
     */
    private List<String> rewardEntries() {
        return tab == Tab.ATTRIBUTES ? List.copyOf(SpiceOfLifeBerryConfig.SERVER.streakAttributeBonuses.get()) : List.copyOf(SpiceOfLifeBerryConfig.SERVER.streakPotionEffects.get());
    }

    private void writeRewards(List<String> entries) {
        // Stores an immutable copy, so later changes to the caller's list do not reach the config.
        if (tab == Tab.ATTRIBUTES) SpiceOfLifeBerryConfig.SERVER.streakAttributeBonuses.set(List.copyOf(entries));
        else SpiceOfLifeBerryConfig.SERVER.streakPotionEffects.set(List.copyOf(entries));
    }

    /**
     * Any exception from saving the spec is caught and shown as an error status instead of
     * escaping the button callback.
     */
    private void saveConfig() {
        try {
            SpiceOfLifeBerryConfig.SERVER_SPEC.save();
        } catch (Exception ignored) {
            showError("spice_of_life_berry.editor.streak.error.save");
        }
    }

    private void showError(String key) {
        status = Component.translatable(key);
        statusColor = 0xFFFF8080;
    }

    private void showSuccess(String key) {
        status = Component.translatable(key);
        statusColor = 0xFF80FF80;
    }

    /**
     * Keeps max-3 characters plus "...", so a shortened result is exactly max long. A 60-character
     * entry with max 48 shows 45 characters and the dots.
     */
    private String shorten(String value, int max) {
        return value.length() <= max ? value : value.substring(0, max - 3) + "...";
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xB0101010);
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFD37A);
        if (tab == Tab.RULES) renderRules(graphics); else renderRewardEditor(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
        // Blank status components are skipped, which hides the line after a tab switch or a
        // rebuild that clears it.
        if (status != null && !status.getString().isBlank()) graphics.drawCenteredString(font, status, width / 2, height - 43, statusColor);
        renderFieldTooltip(graphics, mouseX, mouseY);
        renderSuggestions(graphics, mouseX, mouseY);
    }

    /**
     * The summary values are read from the config on every frame, so they reflect a save at once.
     */
    private void renderRules(GuiGraphics graphics) {
        drawPanel(graphics);
        int x = listX() + 10;
        int y = panelTop() + 16;
        graphics.drawCenteredString(font, Component.translatable("spice_of_life_berry.editor.streak.summary"), listX() + listW() / 2, y, 0xFFD8B45A);
        summary(graphics, x, y + 28, "spice_of_life_berry.editor.streak.summary.enabled", state(SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakEnabled.get()));
        summary(graphics, x, y + 50, "spice_of_life_berry.editor.streak.required_days", Integer.toString(SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakRequiredDays.get()));
        summary(graphics, x, y + 72, "spice_of_life_berry.editor.streak.rest_days", Integer.toString(SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakRewardFreezeDays.get()));
        summary(graphics, x, y + 94, "spice_of_life_berry.editor.streak.tab.attributes", Integer.toString(SpiceOfLifeBerryConfig.SERVER.streakAttributeBonuses.get().size()));
        summary(graphics, x, y + 116, "spice_of_life_berry.editor.streak.tab.effects", Integer.toString(SpiceOfLifeBerryConfig.SERVER.streakPotionEffects.get().size()));
        int right = rightX();
        int half = (rightW() - 6) / 2;
        int fieldY = panelTop() + 118;
        // Labels sit 13px above the day fields, whose row initRules places at panelTop()+118.
        graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.streak.required_days"), right, fieldY - 13, 0xFFD8B45A, false);
        graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.streak.rest_days"), right + half + 6, fieldY - 13, 0xFFD8B45A, false);
    }

    private void renderRewardEditor(GuiGraphics graphics) {
        drawPanel(graphics);
        List<String> entries = rewardEntries();
        if (entries.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("spice_of_life_berry.editor.streak.empty"), listX() + listW() / 2, panelTop() + 28, 0xFF999999);
        }
        int x = rightX();
        int formY = panelTop() + 58;
        // These label offsets track the boxes built in initRewardEditor: the id box at formY, the
        // value box at formY+52 with its label at +38, and the operation box at formY+104 with its
        // label at +90.
        graphics.drawString(font, Component.translatable(tab == Tab.ATTRIBUTES ? "spice_of_life_berry.editor.streak.field.attribute_id" : "spice_of_life_berry.editor.streak.field.effect_id"), x, formY - 14, 0xFFD8B45A, false);
        graphics.drawString(font, Component.translatable(tab == Tab.ATTRIBUTES ? "spice_of_life_berry.editor.streak.field.amount" : "spice_of_life_berry.editor.streak.field.amplifier"), x, formY + 38, 0xFFD8B45A, false);
        if (tab == Tab.ATTRIBUTES) graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.streak.field.operation"), x, formY + 90, 0xFFD8B45A, false);
    }

    private void renderFieldTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (tab == Tab.RULES) {
            // Boxes are checked in order and checking stops at the first tooltip drawn, so at most
            // one field tooltip shows.
            if (renderFieldTooltip(graphics, mouseX, mouseY, requiredBox, "spice_of_life_berry.editor.streak.required_days.tooltip")) return;
            renderFieldTooltip(graphics, mouseX, mouseY, restBox, "spice_of_life_berry.editor.streak.rest_days.tooltip");
            return;
        }
        if (renderFieldTooltip(graphics, mouseX, mouseY, idBox, tab == Tab.ATTRIBUTES
                ? "spice_of_life_berry.editor.streak.field.attribute_id.tooltip"
                : "spice_of_life_berry.editor.streak.field.effect_id.tooltip")) return;
        if (renderFieldTooltip(graphics, mouseX, mouseY, valueBox, tab == Tab.ATTRIBUTES
                ? "spice_of_life_berry.editor.streak.field.amount.tooltip"
                : "spice_of_life_berry.editor.streak.field.amplifier.tooltip")) return;
        if (tab == Tab.ATTRIBUTES) {
            renderFieldTooltip(graphics, mouseX, mouseY, operationBox, "spice_of_life_berry.editor.streak.field.operation.tooltip");
        }
    }

    // Hover area covers the box and its label above it; focused boxes show no tooltip.
    private boolean renderFieldTooltip(GuiGraphics graphics, int mouseX, int mouseY, EditBox box, String key) {
        // For a box at y 130 the hover band runs from 114 up to, but not including, 150.
        if (box == null || box.isFocused() || mouseX < box.getX() || mouseX >= box.getX() + box.getWidth() || mouseY < box.getY() - 16 || mouseY >= box.getY() + 20) return false;
        graphics.renderTooltip(font, Component.translatable(key), mouseX, mouseY);
        return true;
    }

    /**
     * Keeps catalog values that contain the query case-insensitively, then sorts by rank.
     * Stream.sorted is stable for ordered streams, so within a rank the alphabetical catalog order
     * stays. A blank query keeps the whole catalog.
     */
    private void rebuildSuggestions(EditBox box, List<String> catalog) {
        // A null box or an active applySuggestion leaves the current state untouched.
        if (applyingSuggestion || box == null) return;
        suggestionBox = box;
        suggestionSelection = 0;
        suggestionScroll = 0;
        String query = box.getValue().trim().toLowerCase(Locale.ROOT);
        suggestions = catalog.stream()
                .filter(value -> query.isBlank() || value.toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparingInt(value -> suggestionRank(value, query)))
                .toList();
    }

    /**
     * Rank 0 is for values whose full id or path after the colon starts with the query, and rank 1
     * for other substring matches. For query "speed", "minecraft:speed" ranks 0 and
     * "minecraft:move_speed" ranks 1.
     */
    private int suggestionRank(String value, String query) {
        if (query.isBlank()) return 0;
        String lower = value.toLowerCase(Locale.ROOT);
        // Without a colon, indexOf gives -1 and the +1 makes the path the whole string.
        String path = lower.substring(Math.min(lower.length(), lower.indexOf(':') + 1));
        return lower.startsWith(query) || path.startsWith(query) ? 0 : 1;
    }

    /**
     * After a click, the popup follows whichever box now has focus. The value box has no
     * suggestions, so focusing it or anything else clears them.
     */
    private void refreshFocusedSuggestions() {
        if (idBox != null && idBox.isFocused()) rebuildSuggestions(idBox, idCatalog);
        else if (operationBox != null && operationBox.isFocused()) rebuildSuggestions(operationBox, OPERATIONS);
        else {
            suggestionBox = null;
            suggestions = List.of();
        }
    }

    /**
     * Writes the choice, puts the cursor at its end, and clears the list so the popup closes until
     * the next edit.
     */
    private void applySuggestion(String value) {
        if (suggestionBox == null) return;
        applyingSuggestion = true;
        suggestionBox.setValue(value);
        suggestionBox.setCursorPosition(value.length());
        applyingSuggestion = false;
        suggestions = List.of();
    }

    // Opens below the focused box when at least two rows fit there, otherwise above it.
    private SuggestionPopup suggestionPopup() {
        if (suggestionBox == null || !suggestionBox.isFocused() || suggestions.isEmpty()) return null;
        int rowHeight = 20;
        int x = suggestionBox.getX();
        int w = Math.min(suggestionBox.getWidth(), Math.max(140, width - x - 8));
        int belowY = suggestionBox.getY() + suggestionBox.getHeight() + 2;
        // Keeps 34px free at the bottom. At height 480, a 20px box at y 130 gives belowY 152 and
        // (480-34-152)/20 = 14 free rows below.
        int belowRows = Math.max(0, (height - 34 - belowY) / rowHeight);
        int rows = Math.min(8, suggestions.size());
        // The popup shows at most 8 rows. With a single suggestion, one free row below is enough.
        if (belowRows >= Math.min(2, rows)) return new SuggestionPopup(x, belowY, w, Math.min(rows, belowRows));
        // Above the box, rows are limited to the space down from y 8, with at least one row.
        rows = Math.min(rows, Math.max(1, (suggestionBox.getY() - 8) / rowHeight));
        return new SuggestionPopup(x, suggestionBox.getY() - rows * rowHeight - 2, w, rows);
    }

    private void renderSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        SuggestionPopup popup = suggestionPopup();
        if (popup == null) return;
        // Scroll and selection are clamped each frame because the list may have shrunk since they
        // were set, which also keeps suggestionScroll+row inside the list.
        int maxScroll = Math.max(0, suggestions.size() - popup.rows());
        suggestionScroll = Mth.clamp(suggestionScroll, 0, maxScroll);
        suggestionSelection = Mth.clamp(suggestionSelection, 0, suggestions.size() - 1);
        int bottom = popup.y() + popup.rows() * 20;
        // The batch is flushed and drawing moves to z 700 with depth testing off, so the popup
        // covers widgets drawn earlier; both are undone in reverse order at the end.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 700.0F);
        RenderSystem.disableDepthTest();
        graphics.fill(popup.x(), popup.y(), popup.x() + popup.width(), bottom, 0xFF101010);
        SettingsUi.border(graphics, popup.x(), popup.y(), popup.x() + popup.width(), bottom, 0xFFB0B0B0);
        for (int row = 0; row < popup.rows(); row++) {
            int index = suggestionScroll + row;
            String value = suggestions.get(index);
            int y = popup.y() + row * 20;
            boolean hovered = mouseX >= popup.x() && mouseX < popup.x() + popup.width() && mouseY >= y && mouseY < y + 20;
            if (hovered || index == suggestionSelection) graphics.fill(popup.x() + 1, y + 1, popup.x() + popup.width() - 1, y + 19, hovered ? 0xFF3A3A3A : 0xFF2B2B2B);
            graphics.drawString(font, font.plainSubstrByWidth(value, popup.width() - 12), popup.x() + 5, y + 6, 0xFFFFFFFF, false);
        }
        if (maxScroll > 0) {
            int trackX = popup.x() + popup.width() - 5;
            int trackH = Math.max(1, bottom - popup.y() - 4);
            // The thumb height follows the visible share of the list. With 8 rows the track is
            // 156px; 20 suggestions give a 62px thumb, and at scroll 6 of 12 it starts 47px below
            // the track top.
            int thumbH = Math.max(8, trackH * popup.rows() / suggestions.size());
            int thumbY = popup.y() + 2 + (trackH - thumbH) * suggestionScroll / maxScroll;
            graphics.fill(trackX, popup.y() + 2, trackX + 3, bottom - 2, 0xFF333333);
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFFB0B0B0);
        }
        graphics.flush();
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks inside the popup are taken before the widgets see them, so a row lying over
        // a button does not press the button.
        SuggestionPopup popup = suggestionPopup();
        if (button == 0 && popup != null && mouseX >= popup.x() && mouseX < popup.x() + popup.width() && mouseY >= popup.y() && mouseY < popup.y() + popup.rows() * 20) {
            // The row comes from the click offset in 20px steps plus the scroll; the clamp keeps
            // the index inside the list.
            int index = suggestionScroll + ((int) mouseY - popup.y()) / 20;
            applySuggestion(suggestions.get(Mth.clamp(index, 0, suggestions.size() - 1)));
            return true;
        }
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // Runs after super.mouseClicked so that focus changes made by the click are already
        // applied.
        refreshFocusedSuggestions();
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        SuggestionPopup popup = suggestionPopup();
        if (popup != null && mouseX >= popup.x() && mouseX < popup.x() + popup.width() && mouseY >= popup.y() && mouseY < popup.y() + popup.rows() * 20) {
            // Each scroll event moves one row according to its sign, whatever the amount. The
            // selection is then pulled inside the visible rows.
            suggestionScroll = Mth.clamp(suggestionScroll - (int) Math.signum(verticalAmount), 0, Math.max(0, suggestions.size() - popup.rows()));
            suggestionSelection = Mth.clamp(suggestionSelection, suggestionScroll, Math.min(suggestions.size() - 1, suggestionScroll + popup.rows() - 1));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys are intercepted only while the popup is visible; otherwise they reach the focused
        // box through super.keyPressed.
        if (suggestionPopup() != null) {
            // Down/up arrows move the selection; tab, enter and keypad enter accept it.
            if (keyCode == 264 || keyCode == 265) {
                suggestionSelection = Mth.clamp(suggestionSelection + (keyCode == 264 ? 1 : -1), 0, suggestions.size() - 1);
                SuggestionPopup popup = suggestionPopup();
                // Scrolls just enough to keep the newly selected row visible.
                if (suggestionSelection < suggestionScroll) suggestionScroll = suggestionSelection;
                else if (popup != null && suggestionSelection >= suggestionScroll + popup.rows()) suggestionScroll = suggestionSelection - popup.rows() + 1;
                return true;
            }
            if (keyCode == 258 || keyCode == 257 || keyCode == 335) {
                applySuggestion(suggestions.get(suggestionSelection));
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Fills the left panel translucently and outlines it with four 1px strips.
     */
    private void drawPanel(GuiGraphics graphics) {
        int x = listX();
        int y = panelTop();
        int w = listW();
        int h = panelBottom() - panelTop();
        graphics.fill(x, y, x + w, y + h, 0xB8000000);
        graphics.fill(x, y, x + w, y + 1, 0xFF909090);
        graphics.fill(x, y + h - 1, x + w, y + h, 0xFF909090);
        graphics.fill(x, y, x + 1, y + h, 0xFF909090);
        graphics.fill(x + w - 1, y, x + w, y + h, 0xFF909090);
    }

    private void summary(GuiGraphics graphics, int x, int y, String key, String value) {
        graphics.drawString(font, Component.translatable(key).copy().append(": ").append(value), x, y, 0xFFD8D8D8, false);
    }

    /**
     * Resolves the label to a plain string because summary appends its value as text.
     */
    private String state(boolean value) {
        return Component.translatable(value ? "spice_of_life_berry.editor.unlocks.enabled" : "spice_of_life_berry.editor.unlocks.disabled").getString();
    }

    @Override
    public void onClose() {
        // Returns to the screen passed to the constructor.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @FunctionalInterface
    private interface BoolSetter {
        void set(boolean value);
    }

    /**
     * key labels the tab button, and key + ".tooltip" gives its tooltip; helpKey is read only on
     * the reward tabs, as the save button's tooltip.
     */
    private enum Tab {
        RULES("spice_of_life_berry.editor.streak.tab.overview", ""),
        ATTRIBUTES("spice_of_life_berry.editor.streak.tab.attributes", "spice_of_life_berry.editor.streak.attribute.help"),
        EFFECTS("spice_of_life_berry.editor.streak.tab.effects", "spice_of_life_berry.editor.streak.effect.help");

        final String key;
        final String helpKey;

        Tab(String key, String helpKey) {
            this.key = key;
            this.helpKey = helpKey;
        }
    }

    /**
     * Popup geometry in screen pixels with 20px rows, recomputed from the focused box whenever it
     * is needed.
     */
    private record SuggestionPopup(int x, int y, int width, int rows) {}
}
