/*
 * Shows the detected food items as a scrolling icon grid, with tabs for browsing food, editing
 * categories, setting per-item stack and eat-time overrides, and listing diagnostics. Text in the
 * search box drives two rebuilds: rebuildItemCache filters and ranks the detected food ids into
 * cachedItems, and rebuildSuggestions fills the popup under the box. Drawing, hover tooltips,
 * clicks, drags and wheel scrolling all index into cachedItems, and they recompute the same panel
 * and grid geometry from HEADER_H, FOOTER_H and the screen size. Category edits rebuild a
 * FoodCategory record and save it as JSON under the config directory. Override edits rewrite the
 * server config lists. Both then reload the category and detection managers, refresh the client
 * mirror and rebuild the cache.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.CategoryEditorSupport;
import com.zalroza.spiceoflifeberry.FoodCategory;
import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodItemRules;
import com.zalroza.spiceoflifeberry.FoodRulesClientMirror;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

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
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import org.lwjgl.glfw.GLFW;

/**
 * Editor screen for food items, food categories, stack and eat-time overrides, and diagnostics.
 */
public final class UnifiedFoodSettingsScreen extends Screen {
    /**
     * Height reserved above the content panel for the title, search box and tab rows. render,
     * mouseClicked, mouseDragged and mouseScrolled each derive the panel from this and FOOTER_H,
     * so drawing and hit testing stay aligned.
     */
    private static final int HEADER_H = 74;
    private static final int FOOTER_H = 50;
    /**
     * Height of one row in the category list. The same value maps a click's y offset back to a
     * category index, so drawing and clicking must share it.
     */
    private static final int ROW_H = 34;
    /**
     * The grid pitch is cell size plus GRID_GAP, so with the 1 px gap a row takes 25 px.
     * gridMetrics, renderItemGrid and foodGridIndexAt all rely on this pitch.
     */
    private static final int GRID_CELL_H = 24;
    private static final int GRID_GAP = 1;

    private static final int PANEL_BG = 0xA0101010;
    private static final int PANEL_BORDER = 0x80FFFFFF;
    private static final int ROW_HOVER = 0xFF202020;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    private Tab tab = Tab.FOOD;
    private Filter filter = Filter.ALL;
    private EditBox searchBox;

    /**
     * One scroll offset shared by the item grid on every grid tab and by the diagnostics line
     * list. For grids it counts rows, not items. It is reset to 0 on a tab switch, a filter change
     * and each search edit, and it is clamped again while rendering.
     */
    private int scroll;
    /**
     * First visible index into filteredCategories for the category list, kept apart from the grid
     * scroll.
     */
    private int categoryScroll;
    /**
     * Index into cachedItems of the grid cell under the mouse, or -1. render resets it each frame,
     * renderItemCell sets it, and renderRowTooltip reads it after the tab has drawn.
     */
    private int hoveredRow = -1;
    private int hoveredCategoryRow = -1;
    /**
     * Output of rebuildItemCache. Grid drawing, clicks, hover tooltips and bulk category actions
     * all use positions in this list, so any index held across a rebuild can point at a different
     * item.
     */
    private List<ItemInfo> cachedItems = List.of();
    private Component searchMessage = Component.empty();
    /**
     * Id of the chosen category, empty for none. selectedCategory looks it up again on each use,
     * so a category that disappears after a reload reads as no selection.
     */
    private String selectedCategoryId = "";
    /**
     * Primary food selection. It gets its own cell border, and the override actions fall back to
     * it when the search text does not name an item.
     */
    private String selectedFoodId = "";
    /**
     * Multi-selection of food ids. Insertion order matters: when the primary id is removed, the
     * first remaining id becomes primary.
     */
    private final LinkedHashSet<String> selectedFoodIds = new LinkedHashSet<>();
    /**
     * Anchor for shift-click range selection. The search responder resets it to -1 because
     * positions from the old cache no longer match.
     */
    private int lastClickedFoodIndex = -1;
    private Component editorMessage = Component.empty();

    private List<SearchSuggestion> suggestions = List.of();
    /**
     * Index into suggestions of the highlighted row. Arrow keys and the mouse wheel move it, and
     * applySelectedSuggestion reads it.
     */
    private int selectedSuggestion = 0;
    /**
     * First suggestion row shown in the popup. It is clamped to the visible window in
     * renderSuggestions.
     */
    private int suggestionScroll = 0;
    private boolean suggestionsVisible = false;
    /**
     * Drag flags are set when a mouse press lands on a scrollbar and cleared in mouseReleased.
     * mouseDragged checks the suggestion, category and item flags in that order.
     */
    private boolean draggingItemScrollbar;
    private boolean draggingCategoryScrollbar;
    private boolean draggingSuggestionScrollbar;

    public UnifiedFoodSettingsScreen(Screen parent) {
        super(Component.translatable("spice_of_life_berry.editor.title"));
        this.parent = parent;
    }


    @Override
    protected void init() {
        // init runs again from rebuildWidgetsKeepSearch. Without clearing first, every tab switch
        // would stack another copy of each button on the screen.
        this.clearWidgets();

        int margin = margin();
        int searchY = 22;
        // Below 900 px wide the box spans the inner width; from 900 px it is capped at 670.
        // Example: width 600 and margin 12 give min(576, 576) = 576, while width 1000 gives
        // min(976, 670) = 670.
        int searchW = Math.min(Math.max(260, this.width - margin * 2), this.width < 900 ? this.width - margin * 2 : 670);
        this.searchBox = new EditBox(this.font, margin, searchY, searchW, 20, Component.translatable("spice_of_life_berry.editor.search"));
        this.searchBox.setHint(Component.translatable("spice_of_life_berry.editor.search.hint.smart"));
        // Every text change resets scroll and the shift anchor, then rebuilds both the grid and
        // the suggestion list, so both follow the current query.
        this.searchBox.setResponder(s -> {
            this.scroll = 0;
            this.lastClickedFoodIndex = -1;
            this.rebuildItemCache();
            this.rebuildSuggestions();
        });
        this.addRenderableWidget(this.searchBox);

        int tabY = searchY + 26;
        int x = margin;
        int right = this.width - margin;
        // Each tab button is a fifth of the inner width after 16 px of gaps, kept within 92..230.
        // Example: width 600 and margin 12 give (600 - 24 - 16) / 5 = 112.
        int buttonW = Math.min(230, Math.max(92, (this.width - margin * 2 - 16) / 5));
        for (Tab t : mainTabs()) {
            // Wraps to a new 24 px row when the next button would pass the right margin. Each wrap
            // pushes later rows down into the header space.
            if (x + buttonW > right) { x = margin; tabY += 24; }
            Button b = EditorButton.editorBuilder(
                            t.title(), button -> {
                        this.tab = t;
                        this.scroll = 0;
                        // Going to the food tab drops the multi-selection made on another grid
                        // tab.
                        if (t == Tab.FOOD) {
                            this.selectedFoodIds.clear();
                            this.selectedFoodId = "";
                        }
                        this.rebuildItemCache();
                        // The footer buttons depend on the tab, so the whole widget set is
                        // rebuilt, keeping the search text.
                        this.rebuildWidgetsKeepSearch();
                    })
                    .bounds(x, tabY, buttonW, 20)
                    .build();
            b.setTooltip(Tooltip.create(t.tooltip()));
            addRenderableWidget(b);
            x += buttonW + 4;
        }

        if (this.tab == Tab.FOOD) {
            int filterW = Math.min(230, Math.max(150, buttonW));
            // The filter button is right-aligned on the row of the last tab, but never further
            // left than the margin. Like a tab, it wraps to a new row when the tabs leave no room.
            if (x + filterW > right) tabY += 24;
            int filterX = Math.max(margin, right - filterW);
            Button filterButton = EditorButton.editorBuilder(
                            filter.title(), button -> {
                        // Cycles ALL, VANILLA, MODDED, UNCATEGORIZED, CUSTOM and wraps back to
                        // ALL. The widgets are rebuilt because the button label shows the current
                        // filter.
                        this.filter = this.filter.next();
                        this.scroll = 0;
                        this.rebuildItemCache();
                        this.rebuildWidgetsKeepSearch();
                    })
                    .bounds(filterX, tabY, filterW, 20)
                    .build();
            filterButton.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.filter")));
            addRenderableWidget(filterButton);
        }

        // Footer buttons sit 25 px above the bottom edge, inside the FOOTER_H strip below the
        // content panel.
        int footerY = this.height - 25;
        Button done = EditorButton.editorBuilder(
                        Component.translatable("spice_of_life_berry.config.button.done"),
                        b -> onClose()).bounds(right - 70, footerY, 70, 20).build();
        done.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.done")));
        addRenderableWidget(done);
        Button reload = EditorButton.editorBuilder(
                        Component.translatable("spice_of_life_berry.editor.reload"),
                        b -> {
                            // Categories reload before detection, then the client mirror takes the
                            // local config snapshot, and finally the grid is rebuilt from the
                            // reloaded data.
                            FoodCategoryManager.reload();
                            FoodDetectionManager.reload();
                            FoodRulesClientMirror.acceptLocalConfigSnapshot();
                            this.rebuildItemCache();
                        }).bounds(margin, footerY, 90, 20).build();
        reload.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.reload")));
        addRenderableWidget(reload);

        if (this.tab == Tab.FOOD) {
            // The manual-food button is a quarter of the screen width, clamped to 98..132. The
            // edit and create buttons are placed just after it by repeating that width, with
            // create at +86 = 6 + 76 + 4.
            Button addManual = EditorButton.editorBuilder(
                            Component.translatable("spice_of_life_berry.editor.add_manual_food"),
                            b -> openAddManualFoodScreen())
                    .bounds(margin + 96, footerY, Math.min(132, Math.max(98, this.width / 4)), 20)
                    .build();
            addManual.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.add_manual_food")));
            addRenderableWidget(addManual);

            Button editFood = EditorButton.editorBuilder(
                            Component.translatable("spice_of_life_berry.editor.button.edit"),
                            b -> openSelectedFoodEditor())
                    .bounds(margin + 96 + Math.min(132, Math.max(98, this.width / 4)) + 6, footerY, 76, 20)
                    .build();
            editFood.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.edit_food")));
            addRenderableWidget(editFood);

            Button createFood = EditorButton.editorBuilder(
                            Component.translatable("spice_of_life_berry.editor.button.create"),
                            b -> { if (this.minecraft != null) this.minecraft.setScreen(new FoodEditScreen(this, this.searchBox == null ? "" : this.searchBox.getValue().trim())); })
                    .bounds(margin + 96 + Math.min(132, Math.max(98, this.width / 4)) + 86, footerY, 76, 20)
                    .build();
            createFood.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.editor.tooltip.create_food")));
            addRenderableWidget(createFood);
        }

        if (this.tab == Tab.CATEGORIES) {
            // Mutable x/y cursor shared by the addCategoryActionButton calls, so each call can
            // advance x or wrap to a new row above.
            int[] pos = {margin + 96, footerY};
            // Keeps 76 px at the right edge for the 70 px Done button plus a gap.
            int maxX = right - 76;
            int catButtonW = 82;
            addCategoryActionButton(pos, maxX, footerY, catButtonW, Component.translatable("spice_of_life_berry.editor.button.edit"),
                    Component.translatable("spice_of_life_berry.editor.tooltip.edit_category"), b -> openSelectedCategoryEditor());
            addCategoryActionButton(pos, maxX, footerY, catButtonW, Component.translatable("spice_of_life_berry.editor.category.create"),
                    Component.translatable("spice_of_life_berry.editor.tooltip.category.create"), b -> openCreateCategoryEditor());
            addCategoryActionButton(pos, maxX, footerY, 118, Component.translatable("spice_of_life_berry.editor.category.restore_defaults"),
                    Component.translatable("spice_of_life_berry.editor.tooltip.category.restore_defaults"), b -> restoreDefaultCategories());
        }

        if (this.tab == Tab.STACKS) {
            // Starts at the same x as the edit button on the food tab; the following buttons step
            // by 82 = 78 width + 4 gap.
            int startX = margin + 96 + Math.min(132, Math.max(98, this.width / 4)) + 6;
            addOverrideButton(startX, footerY, Component.translatable("spice_of_life_berry.editor.override.edit_item"),
                    Component.translatable("spice_of_life_berry.editor.tooltip.override.edit_item"), b -> openOverrideEditorFromSearch());
            addOverrideButton(startX + 82, footerY, Component.translatable("spice_of_life_berry.editor.override.set_stack"),
                    Component.translatable("spice_of_life_berry.editor.tooltip.override.set_stack"), b -> setStackOverrideFromSearch());
            addOverrideButton(startX + 164, footerY, Component.translatable("spice_of_life_berry.editor.override.remove"),
                    Component.translatable("spice_of_life_berry.editor.tooltip.override.remove"), b -> removeStackOverrideFromSearch());
        }

        if (this.tab == Tab.EATING_SPEED) {
            int startX = margin + 96 + Math.min(132, Math.max(98, this.width / 4)) + 6;
            addOverrideButton(startX, footerY, Component.translatable("spice_of_life_berry.editor.override.edit_item"),
                    Component.translatable("spice_of_life_berry.editor.tooltip.override.edit_item"), b -> openOverrideEditorFromSearch());
            addOverrideButton(startX + 82, footerY, Component.translatable("spice_of_life_berry.editor.override.set_eat_time"),
                    Component.translatable("spice_of_life_berry.editor.tooltip.override.set_eat_time"), b -> setEatingSpeedOverrideFromSearch());
            addOverrideButton(startX + 164, footerY, Component.translatable("spice_of_life_berry.editor.override.remove"),
                    Component.translatable("spice_of_life_berry.editor.tooltip.override.remove"), b -> removeEatingSpeedOverrideFromSearch());
        }

        // Rebuilding at the end makes the grid and popup match the tab and filter chosen before
        // this init.
        this.rebuildItemCache();
        this.rebuildSuggestions();
    }

    /**
     * Deletes the config JSON files for the twelve built-in category ids. deleteIfExists leaves
     * missing files alone, and categories with other ids keep their files. The managers are then
     * reloaded and the selection cleared. Any exception stops the loop and its message is shown,
     * so files already deleted stay deleted.
     */
    private void restoreDefaultCategories() {
        try {
            for (String id : List.of("watery", "grain", "heavy_meat", "fruits", "vegetables", "fish", "soups", "drinks", "sweets", "baked", "mushroom", "dairy")) {
                Files.deleteIfExists(categoryDir().resolve(id + ".json"));
            }
            FoodCategoryManager.reload();
            FoodDetectionManager.reload();
            FoodRulesClientMirror.acceptLocalConfigSnapshot();
            this.selectedCategoryId = "";
            this.setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.defaults_restored"));
            rebuildWidgetsKeepSearch();
        } catch (Exception ex) {
            this.setEditorMessage(Component.translatable("spice_of_life_berry.editor.error.exception", ex.getMessage()));
        }
    }

    /**
     * Places one footer button at the cursor. When it would pass maxX, the cursor moves to the
     * margin on a row 24 px higher. Rows above max(98, height - FOOTER_H - 24) are skipped.
     * Example: with height 240 the limit is 166 and footerY is 215. A first wrap lands at 191, a
     * second at 167, and a third at 143 is dropped.
     */
    private void addCategoryActionButton(int[] pos, int maxX, int footerY, int width, Component label, Component tooltip, Button.OnPress onPress) {
        if (pos[0] + width > maxX) {
            pos[0] = margin();
            pos[1] -= 24;
        }
        if (pos[1] < Math.max(98, this.height - FOOTER_H - 24)) return;
        Button button = EditorButton.editorBuilder(label, onPress).bounds(pos[0], pos[1], width, 20).build();
        button.setTooltip(Tooltip.create(tooltip));
        this.addRenderableWidget(button);
        pos[0] += width + 4;
    }

    /**
     * Skips a button that would end within 150 px of the right margin. Example: width 600 gives
     * right 588 and startX 12 + 96 + 132 + 6 = 246. Buttons at 246 and 328 fit, but the one at 410
     * ends at 488 > 438 and is not added.
     */
    private void addOverrideButton(int x, int y, Component label, Component tooltip, Button.OnPress onPress) {
        int right = this.width - margin();
        if (x + 78 > right - 150) return;
        Button button = EditorButton.editorBuilder(label, onPress).bounds(x, y, 78, 20).build();
        button.setTooltip(Tooltip.create(tooltip));
        this.addRenderableWidget(button);
    }

    /**
     * init creates a fresh, empty search box, so the old text is captured first, put back
     * afterwards, and the grid rebuilt to match it.
     */
    private void rebuildWidgetsKeepSearch() {
        String old = this.searchBox == null ? "" : this.searchBox.getValue();
        this.init();
        this.searchBox.setValue(old);
        this.rebuildItemCache();
    }

    private void openSelectedCategoryEditor() {
        Optional<FoodCategory> selected = this.selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        if (this.minecraft != null) this.minecraft.setScreen(new CategoryEditScreen(this, selected.get()));
    }

    private void openCreateCategoryEditor() {
        if (this.minecraft != null) this.minecraft.setScreen(new CategoryEditScreen(this, null));
    }

    /**
     * Opens the food editor for the primary selection, or for the trimmed search text when nothing
     * is selected. Leaves a message when neither gives an id.
     */
    private void openSelectedFoodEditor() {
        String id = this.selectedFoodId;
        if ((id == null || id.isBlank()) && this.searchBox != null) {
            id = this.searchBox.getValue().trim();
        }
        if (id == null || id.isBlank()) {
            this.setEditorMessage(Component.translatable("spice_of_life_berry.editor.food.select_first"));
            return;
        }
        if (this.minecraft != null) {
            this.minecraft.setScreen(new FoodEditScreen(this, id));
        }
    }

    /**
     * Search prefixes @ and # describe queries, not item ids, so such text is cleared before it
     * reaches addForcedFoodEntry. Each result is turned into a message that echoes the text used.
     */
    private void addManualFoodFromSearch() {
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        if (raw.startsWith("@") || raw.startsWith("#")) {
            raw = "";
        }
        FoodDetectionManager.AddResult result = FoodDetectionManager.addForcedFoodEntry(raw);
        Component message = switch (result) {
            case ADDED_AUTO_FOOD -> Component.translatable("spice_of_life_berry.editor.manual_food.added_auto", raw);
            case ADDED_MANUAL_FOOD -> Component.translatable("spice_of_life_berry.editor.manual_food.added_manual", raw);
            case INVALID_ID -> Component.translatable("spice_of_life_berry.editor.manual_food.invalid", raw);
            case NOT_FOUND -> Component.translatable("spice_of_life_berry.editor.manual_food.not_found", raw);
            case ALREADY_EXISTS -> Component.translatable("spice_of_life_berry.editor.manual_food.already_exists", raw);
        };
        this.setEditorMessage(message);
        this.rebuildItemCache();
    }

    private void openAddManualFoodScreen() {
        if (this.minecraft != null) {
            // The add screen calls onManualFoodAdded afterwards, so this screen reloads detection
            // and refreshes its lists.
            this.minecraft.setScreen(new AddManualFoodScreen(this, this::onManualFoodAdded));
        }
    }

    private void onManualFoodAdded() {
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
        this.rebuildSuggestions();
    }

    private void showNotYetSaved() {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before the widgets. The panel and the tab content are drawn
        // after super.render, so they cover the background and sit in the panel area between the
        // header and footer.
        SettingsUi.drawScreenBackground(graphics, this.width, this.height);
        super.render(graphics, mouseX, mouseY, partialTick);

        SettingsUi.drawTitleBar(graphics, this.font, this.title, this.width);
        int margin = margin();
        int left = margin;
        int top = HEADER_H;
        int right = this.width - margin;
        int bottom = this.height - FOOTER_H;
        SettingsUi.drawPanel(graphics, left, top, right, bottom);

        // Cleared before the tab draws. Tabs without an item grid leave it at -1, so no item
        // tooltip appears there.
        this.hoveredRow = -1;
        switch (this.tab) {
            case FOOD -> renderFoodTab(graphics, mouseX, mouseY, left, top, right, bottom);
            case CATEGORIES -> renderCategoriesTab(graphics, mouseX, mouseY, left, top, right, bottom);
            case STACKS -> renderStacksTab(graphics, mouseX, mouseY, left, top, right, bottom);
            case EATING_SPEED -> renderEatingSpeedTab(graphics, mouseX, mouseY, left, top, right, bottom);
            case DIAGNOSTICS -> renderDiagnosticsTab(graphics, mouseX, mouseY, left, top, right, bottom);
        }

        // The popup is drawn after the tab content so it covers the grid below the search box.
        renderSuggestions(graphics, mouseX, mouseY);

        // A grid cell under the popup still registers hover, so the item tooltip is held back
        // while the mouse is over the popup.
        if (this.hoveredRow >= 0 && !isMouseOverSuggestions(mouseX, mouseY)) {
            renderRowTooltip(graphics, mouseX, mouseY);
        }
    }

    /**
     * Lays out the popup under the search box with 3..9 rows of 22 px, depending on the room left.
     * Example: height 300 puts the popup at y 44, and (300 - 44 - 34) / 22 = 10 is capped to 9.
     * Height 150 gives (150 - 44 - 34) / 22 = 3. isMouseOverSuggestions, mouseClicked,
     * mouseDragged, mouseScrolled and keyPressed repeat this geometry, so a change here must be
     * made in each of them.
     */
    private void renderSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!this.suggestionsVisible || this.suggestions.isEmpty() || this.searchBox == null || !this.searchBox.isFocused()) return;

        int x = this.searchBox.getX();
        int y = this.searchBox.getY() + this.searchBox.getHeight() + 2;
        int rowH = 22;
        int maxVisible = Math.min(9, Math.max(3, (this.height - y - 34) / rowH));
        int visible = Math.min(maxVisible, this.suggestions.size());
        int w = Math.min(Math.max(this.searchBox.getWidth(), 240), this.width - x - margin());
        int maxScroll = Math.max(0, this.suggestions.size() - visible);
        this.suggestionScroll = clamp(this.suggestionScroll, 0, maxScroll);
        int bottom = y + visible * rowH + 4;

        graphics.pose().pushPose();
        // The z offset together with the disabled depth test lets the popup cover item icons
        // already drawn by the grid.
        graphics.pose().translate(0, 0, 700);
        RenderSystem.disableDepthTest();
        SettingsUi.drawPopupPanel(graphics, x, y, x + w, bottom);
        for (int i = 0; i < visible && i + this.suggestionScroll < this.suggestions.size(); i++) {
            int idx = i + this.suggestionScroll;
            SearchSuggestion sg = this.suggestions.get(idx);
            int rowY = y + 2 + i * rowH;
            boolean selected = idx == this.selectedSuggestion;
            boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY <= rowY + rowH;
            if (selected || hover) {
                graphics.fill(x + 2, rowY, x + w - 2, rowY + rowH, selected ? 0xAA5C86C8 : 0x66333333);
            }
            if (!sg.stack().isEmpty()) graphics.renderItem(sg.stack(), x + 5, rowY + 3);
            // Text is clipped by character count, assuming about 6 px per character of the popup
            // width minus the icon column.
            graphics.drawString(this.font, clip(sg.title().getString(), Math.max(16, (w - 34) / 6)), x + 25, rowY + 2, 0xFFFFFF, false);
            graphics.drawString(this.font, clip(sg.detail().getString(), Math.max(16, (w - 34) / 6)), x + 25, rowY + 12, 0xC0C0C0, false);
        }
        drawVerticalScrollbarAt(graphics, this.suggestions.size(), visible, this.suggestionScroll, x + w - 5, y + 2, bottom - 2);
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }

    /**
     * Returns false whenever the popup is not being drawn, so clicks and scrolls then reach the
     * grid beneath.
     */
    private boolean isMouseOverSuggestions(double mouseX, double mouseY) {
        if (!this.suggestionsVisible || this.suggestions.isEmpty() || this.searchBox == null || !this.searchBox.isFocused()) return false;
        int x = this.searchBox.getX();
        int y = this.searchBox.getY() + this.searchBox.getHeight() + 2;
        int rowH = 22;
        int maxVisible = Math.min(9, Math.max(3, (this.height - y - 34) / rowH));
        int visible = Math.min(maxVisible, this.suggestions.size());
        int w = Math.min(Math.max(this.searchBox.getWidth(), 240), this.width - x - margin());
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + visible * rowH + 4;
    }

    private boolean isMouseOverSearchBox(double mouseX, double mouseY) {
        return this.searchBox != null && this.searchBox.isMouseOver(mouseX, mouseY);
    }

    private void setEditorMessage(Component message) {
        // Stores empty instead of null, so the isBlank checks on editorMessage during layout
        // cannot fail.
        this.editorMessage = message == null ? Component.empty() : message;
    }

    /**
     * Looks the selected id up in the category manager on each call, so the result reflects the
     * latest reload.
     */
    private Optional<FoodCategory> selectedCategory() {
        if (this.selectedCategoryId == null || this.selectedCategoryId.isBlank()) return Optional.empty();
        for (FoodCategory category : FoodCategoryManager.all()) {
            if (category.id().equals(this.selectedCategoryId)) return Optional.of(category);
        }
        return Optional.empty();
    }

    /**
     * Writes the selected category unchanged to its JSON file. The managers reload and the cache
     * rebuilds even when the save fails, while the message shows the failure.
     */
    private void saveSelectedCategory() {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        CategoryEditorSupport.Result result = CategoryEditorSupport.saveCategory(categoryDir(), selected.get());
        setEditorMessage(result.ok() ? Component.translatable("spice_of_life_berry.editor.category.saved") : result.component());
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
    }

    /**
     * Adds the search text as an item id to the selected category. The text must pass
     * validateItemId, name a registered item and not already be listed. The new item is appended
     * at the end of the category's item list.
     */
    private void addSearchItemToSelectedCategory() {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        CategoryEditorSupport.Result validated = CategoryEditorSupport.validateItemId(raw);
        if (!validated.ok()) {
            setEditorMessage(validated.component());
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(validated.message());
        if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.manual_food.not_found", validated.message()));
            return;
        }
        FoodCategory category = selected.get();
        if (category.items().contains(id)) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.message.duplicate_food_in_category", id.toString()));
            return;
        }
        List<ResourceLocation> items = new ArrayList<>(category.items());
        items.add(id);
        // The record is rebuilt through its full constructor with only the item list replaced.
        // Every such copy in this class lists each field, so adding a field to FoodCategory means
        // updating each call.
        FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), List.copyOf(items), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        CategoryEditorSupport.Result result = CategoryEditorSupport.saveCategory(categoryDir(), changed);
        setEditorMessage(result.ok() ? Component.translatable("spice_of_life_berry.editor.category.item_added", id.toString(), category.id()) : result.component());
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
    }


    private void addAllFoundFoodsToSelectedCategory() {
        // Takes the ids currently in the grid, so the active filter and search decide what gets
        // added.
        List<String> ids = this.cachedItems.stream().map(ItemInfo::id).toList();
        bulkAddFoodsToSelectedCategory(ids, Component.translatable("spice_of_life_berry.editor.category.bulk_empty_found"));
    }

    private void addSelectedFoodsToSelectedCategory() {
        bulkAddFoodsToSelectedCategory(selectedFoodIdsForAction(), Component.translatable("spice_of_life_berry.editor.category.bulk_empty_selected"));
    }

    private void removeSelectedFoodsFromSelectedCategory() {
        bulkRemoveFoodsFromSelectedCategory(selectedFoodIdsForAction(), Component.translatable("spice_of_life_berry.editor.category.bulk_empty_selected"));
    }

    private List<String> selectedFoodIdsForAction() {
        // Returns a copy, so the bulk actions are unaffected by later changes to the selection.
        if (!this.selectedFoodIds.isEmpty()) return new ArrayList<>(this.selectedFoodIds);
        return List.of();
    }

    /**
     * Adds several ids at once. The LinkedHashSet keeps the existing order and rejects ids already
     * present. Unparseable, unregistered and duplicate ids count as skipped. Example: a category
     * holding apple, given apple, bread and "bad id", adds bread and skips two. Nothing is saved
     * when no id was added.
     */
    private void bulkAddFoodsToSelectedCategory(List<String> ids, Component emptyMessage) {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        if (ids == null || ids.isEmpty()) {
            setEditorMessage(emptyMessage);
            return;
        }

        FoodCategory category = selected.get();
        LinkedHashSet<ResourceLocation> items = new LinkedHashSet<>(category.items());
        int added = 0;
        int skipped = 0;
        for (String idText : ids) {
            ResourceLocation id = ResourceLocation.tryParse(cleanItemIdText(idText));
            if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
                skipped++;
            } else if (items.add(id)) {
                added++;
            } else {
                skipped++;
            }
        }
        if (added <= 0) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.bulk_no_new_items", category.id(), skipped));
            return;
        }

        FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), List.copyOf(items), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        CategoryEditorSupport.Result result = CategoryEditorSupport.saveCategory(categoryDir(), changed);
        setEditorMessage(result.ok() ? Component.translatable("spice_of_life_berry.editor.category.bulk_added", added, skipped, category.id()) : result.component());
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
    }

    /**
     * Removes several ids at once. Unlike adding, there is no registry check here, so entries for
     * items that are no longer registered can still be removed. Ids not in the category count as
     * skipped, and nothing is saved when none was removed.
     */
    private void bulkRemoveFoodsFromSelectedCategory(List<String> ids, Component emptyMessage) {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        if (ids == null || ids.isEmpty()) {
            setEditorMessage(emptyMessage);
            return;
        }

        FoodCategory category = selected.get();
        LinkedHashSet<ResourceLocation> items = new LinkedHashSet<>(category.items());
        int removed = 0;
        int skipped = 0;
        for (String idText : ids) {
            ResourceLocation id = ResourceLocation.tryParse(cleanItemIdText(idText));
            if (id == null) {
                skipped++;
            } else if (items.remove(id)) {
                removed++;
            } else {
                skipped++;
            }
        }
        if (removed <= 0) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.bulk_no_removed_items", category.id(), skipped));
            return;
        }

        FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), List.copyOf(items), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        CategoryEditorSupport.Result result = CategoryEditorSupport.saveCategory(categoryDir(), changed);
        setEditorMessage(result.ok() ? Component.translatable("spice_of_life_berry.editor.category.bulk_removed", removed, skipped, category.id()) : result.component());
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
    }

    /**
     * Adds the search text as a tag to the selected category. The validated text's first
     * character, the # prefix, is dropped before parsing. A tag already in the category is
     * reported and not added twice.
     */
    private void addSearchTagToSelectedCategory() {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        CategoryEditorSupport.Result validated = CategoryEditorSupport.validateTagId(raw);
        if (!validated.ok()) {
            setEditorMessage(validated.component());
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(validated.message().substring(1));
        if (id == null) {
            setEditorMessage(validated.component());
            return;
        }
        FoodCategory category = selected.get();
        if (category.tags().contains(id)) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.message.duplicate_tag_in_category", "#" + id));
            return;
        }
        List<ResourceLocation> tags = new ArrayList<>(category.tags());
        tags.add(id);
        FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), category.items(), List.copyOf(tags), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        CategoryEditorSupport.Result result = CategoryEditorSupport.saveCategory(categoryDir(), changed);
        setEditorMessage(result.ok() ? Component.translatable("spice_of_life_berry.editor.category.tag_added", "#" + id, category.id()) : result.component());
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
    }

    /**
     * Uses the search text as the category display name. Blank text and text starting with the
     * search prefixes @, # or ! are rejected.
     */
    private void setSelectedCategoryNameFromSearch() {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        if (raw.isBlank() || raw.startsWith("@") || raw.startsWith("#") || raw.startsWith("!")) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.name_empty"));
            return;
        }
        FoodCategory category = selected.get();
        FoodCategory changed = new FoodCategory(category.id(), category.enabled(), raw, category.description(), category.iconItem(), category.items(), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        saveChangedCategory(changed, Component.translatable("spice_of_life_berry.editor.category.name_changed", category.id()));
    }

    /**
     * Any text is accepted here, so a blank search box clears the description.
     */
    private void setSelectedCategoryDescriptionFromSearch() {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        FoodCategory category = selected.get();
        FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), raw, category.iconItem(), category.items(), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        saveChangedCategory(changed, Component.translatable("spice_of_life_berry.editor.category.description_changed", category.id()));
    }

    /**
     * Blank text leaves value null, which clears the category stack limit. Other text must parse
     * as an int and pass validateStackLimit.
     */
    private void setSelectedCategoryStackFromSearch() {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        Integer value = null;
        if (!raw.isBlank()) {
            try {
                value = Integer.parseInt(raw);
            } catch (NumberFormatException ex) {
                setEditorMessage(Component.translatable("spice_of_life_berry.editor.message.invalid_stack_limit"));
                return;
            }
            CategoryEditorSupport.Result validated = CategoryEditorSupport.validateStackLimit(value);
            if (!validated.ok()) {
                setEditorMessage(validated.component());
                return;
            }
        }
        FoodCategory category = selected.get();
        FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), category.items(), category.tags(), value, category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        saveChangedCategory(changed, Component.translatable("spice_of_life_berry.editor.category.stack_changed", category.id()));
    }

    private void setSelectedCategoryEatTimeFromSearch() {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        // A comma is turned into a dot, so "1,5" parses as 1.5. Blank text leaves the multiplier
        // null, which clears it.
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim().replace(',', '.');
        Double value = null;
        if (!raw.isBlank()) {
            try {
                value = Double.parseDouble(raw);
            } catch (NumberFormatException ex) {
                setEditorMessage(Component.translatable("spice_of_life_berry.editor.message.invalid_eat_time"));
                return;
            }
            CategoryEditorSupport.Result validated = CategoryEditorSupport.validateEatTime(value);
            if (!validated.ok()) {
                setEditorMessage(validated.component());
                return;
            }
        }
        FoodCategory category = selected.get();
        FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), category.items(), category.tags(), category.maxStackSize(), value, category.names(), category.descriptions(), category.matchRules(), category.color());
        saveChangedCategory(changed, Component.translatable("spice_of_life_berry.editor.category.eat_time_changed", category.id()));
    }

    /**
     * Removes one entry named by the search text. Text starting with # is treated as a tag,
     * anything else as an item id, with a leading ! stripped. The message echoes the raw text,
     * prefixes included.
     */
    private void removeSearchEntryFromSelectedCategory() {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        FoodCategory category = selected.get();
        if (raw.startsWith("#")) {
            CategoryEditorSupport.Result validated = CategoryEditorSupport.validateTagId(raw);
            if (!validated.ok()) { setEditorMessage(validated.component()); return; }
            ResourceLocation tag = ResourceLocation.tryParse(validated.message().substring(1));
            List<ResourceLocation> tags = new ArrayList<>(category.tags());
            if (!tags.remove(tag)) {
                setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.entry_not_found", raw));
                return;
            }
            FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), category.items(), List.copyOf(tags), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
            saveChangedCategory(changed, Component.translatable("spice_of_life_berry.editor.category.entry_removed", raw));
        } else {
            CategoryEditorSupport.Result validated = CategoryEditorSupport.validateItemId(raw.startsWith("!") ? raw.substring(1) : raw);
            if (!validated.ok()) { setEditorMessage(validated.component()); return; }
            ResourceLocation item = ResourceLocation.tryParse(validated.message());
            List<ResourceLocation> items = new ArrayList<>(category.items());
            if (!items.remove(item)) {
                setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.entry_not_found", raw));
                return;
            }
            FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), category.iconItem(), List.copyOf(items), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
            saveChangedCategory(changed, Component.translatable("spice_of_life_berry.editor.category.entry_removed", raw));
        }
    }

    /**
     * Shared tail of the category edits: save, report, reload both managers, refresh the mirror
     * and rebuild the grid. The reload runs whether or not the save succeeded.
     */
    private void saveChangedCategory(FoodCategory changed, Component success) {
        CategoryEditorSupport.Result result = CategoryEditorSupport.saveCategory(categoryDir(), changed);
        setEditorMessage(result.ok() ? success : result.component());
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
    }

    /**
     * Sets the category icon from the search text. A leading ! is stripped so an id picked from
     * the all-items suggestions works. The id must name a registered item.
     */
    private void setSelectedCategoryIconFromSearch() {
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.select_first"));
            return;
        }
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        if (raw.startsWith("!")) raw = raw.substring(1).trim();
        CategoryEditorSupport.Result validated = CategoryEditorSupport.validateItemId(raw);
        if (!validated.ok()) {
            setEditorMessage(validated.component());
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(validated.message());
        if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.manual_food.not_found", raw));
            return;
        }
        FoodCategory category = selected.get();
        FoodCategory changed = new FoodCategory(category.id(), category.enabled(), category.displayName(), category.description(), id.toString(), category.items(), category.tags(), category.maxStackSize(), category.eatTimeMultiplier(), category.names(), category.descriptions(), category.matchRules(), category.color());
        CategoryEditorSupport.Result result = CategoryEditorSupport.saveCategory(categoryDir(), changed);
        setEditorMessage(result.ok() ? Component.translatable("spice_of_life_berry.editor.category.icon_changed", id.toString(), category.id()) : result.component());
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
    }

    /**
     * Creates a category from the search text. @ and # text is refused, and the id must pass
     * validateCategoryId. When the id already exists, that category becomes selected and nothing
     * is written. A new category is enabled, named after its id, uses an apple icon, and has no
     * items, tags or limits.
     */
    private void createCategoryFromSearch() {
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        if (raw.startsWith("@") || raw.startsWith("#")) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.category.invalid_id"));
            return;
        }
        CategoryEditorSupport.Result idResult = CategoryEditorSupport.validateCategoryId(raw);
        if (!idResult.ok()) {
            setEditorMessage(idResult.component());
            return;
        }
        String id = idResult.message();
        for (FoodCategory existing : FoodCategoryManager.all()) {
            if (existing.id().equals(id)) {
                this.selectedCategoryId = id;
                setEditorMessage(Component.translatable("spice_of_life_berry.editor.message.duplicate_category"));
                return;
            }
        }
        FoodCategory created = new FoodCategory(id, true, id, "", "minecraft:apple", List.of(), List.of(), null, null);
        CategoryEditorSupport.Result result = CategoryEditorSupport.saveCategory(categoryDir(), created);
        setEditorMessage(result.ok() ? Component.translatable("spice_of_life_berry.editor.category.created", id) : result.component());
        if (result.ok()) this.selectedCategoryId = id;
        FoodCategoryManager.reload();
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
    }

    /**
     * Directory holding one JSON file per category, read by the category manager on reload.
     */
    private Path categoryDir() {
        return FMLPaths.CONFIGDIR.get().resolve("spice_of_life_berry").resolve("categories");
    }

    /**
     * Replaces the selection with every item in the current grid, and makes the first one primary.
     */
    private void selectVisibleFoods() {
        this.selectedFoodIds.clear();
        for (ItemInfo info : this.cachedItems) this.selectedFoodIds.add(info.id());
        if (!this.cachedItems.isEmpty()) this.selectedFoodId = this.cachedItems.get(0).id();
        setEditorMessage(Component.translatable("spice_of_life_berry.editor.food.selected_count", this.selectedFoodIds.size()));
    }

    private void clearFoodSelection() {
        this.selectedFoodIds.clear();
        this.selectedFoodId = "";
        setEditorMessage(Component.translatable("spice_of_life_berry.editor.food.selection_cleared"));
    }
    /**
     * Grid layout. left and top locate the first cell, right is where the scrollbar is drawn (at
     * right + 2), and rowsVisible is the number of whole rows that fit.
     */
    private record GridMetrics(int left, int top, int right, int bottom, int cellW, int cellH, int gap, int cols, int rowsVisible) {}
    private record RectArea(int left, int top, int right, int bottom) {}
    private record OverrideInput(String itemId, String value) {}

    private int gridCellWidth() { return this.width < 380 ? 24 : 25; }

    /**
     * Fits as many cells plus gaps as the usable width allows. Example: left 12, right 588 and
     * cellW 25 give usable width 568, so (568 + 1) / 26 = 21 columns. A 200 px height gives (200 +
     * 1) / 25 = 8 rows. The result is moved 3 px in on the left and 5 px on the right to leave
     * room for the scrollbar.
     */
    private GridMetrics gridMetrics(int left, int top, int right, int bottom) {
        int cellW = gridCellWidth();
        int usableW = Math.max(cellW, right - left - 8);
        int cols = Math.max(1, (usableW + GRID_GAP) / (cellW + GRID_GAP));
        while (cols > 1 && cols * cellW + (cols - 1) * GRID_GAP > usableW) cols--;
        int rowsVisible = Math.max(1, (Math.max(1, bottom - top) + GRID_GAP) / (GRID_CELL_H + GRID_GAP));
        return new GridMetrics(left + 3, top, right - 5, bottom, cellW, GRID_CELL_H, GRID_GAP, cols, rowsVisible);
    }

    private GridMetrics foodTabGridMetrics(int left, int top, int right, int bottom) {
        // Reserve only the vertical space actually used by optional labels.
        int gridTop = top + (this.searchMessage.getString().isBlank() ? 17 : 28);
        // The notice bar at the bottom takes 22 px only while a message is set.
        int noticeTop = this.editorMessage.getString().isBlank() ? bottom : bottom - 22;
        return gridMetrics(left, gridTop, right, noticeTop - 1);
    }

    private GridMetrics stacksTabGridMetrics(int left, int top, int right, int bottom) {
        // The grid starts below the override input hint that these tabs draw at top + 19.
        int gridTop = top + 34;
        int noticeTop = this.editorMessage.getString().isBlank() ? bottom : bottom - 22;
        // Matches the grid width drawn beside the info panel on the stack and eat-time tabs.
        return gridMetrics(left, gridTop, infoPanelSplit(left, right) - 8, noticeTop - 1);
    }

    /**
     * Where the info panel of the stack and eat-time tabs starts. The panel takes a third of the
     * width, within 190..280 px (200..300 px on the eat-time tab), but the grid always keeps at
     * least 240 px.
     */
    private int infoPanelSplit(int left, int right) {
        // Example: a 900 px span gives 300 px, so the stack tab uses 280 and the eat-time tab 300.
        // With left 12 and right 400 the third is 129, raised to 190, and the split becomes
        // max(252, 210) = 252, keeping the grid 240 px wide.
        int infoW = this.tab == Tab.EATING_SPEED ? Math.min(300, Math.max(200, (right - left) / 3)) : Math.min(280, Math.max(190, (right - left) / 3));
        return Math.max(left + 240, right - infoW);
    }

    /**
     * Grid geometry used for the categories tab by mouseDragged and mouseScrolled. It places the
     * grid to the right of the category list and below the preview box.
     */
    private GridMetrics categoriesTabGridMetrics(int left, int top, int right, int bottom) {
        RectArea listArea = categoryListArea(left, top, right, bottom);
        int previewTop = top + 22;
        int previewBottom = previewTop + 54;
        int gridLeft = listArea.right() + 6;
        int noticeTop = this.editorMessage.getString().isBlank() ? bottom - 2 : bottom - 24;
        // The grid starts below the preview box.
        return gridMetrics(gridLeft, previewBottom + 6, right, noticeTop - 4);
    }

    private RectArea categoryListArea(int left, int top, int right, int bottom) {
        // The list takes a third of the panel width, within 160..220 px.
        int listWidth = Math.min(220, Math.max(160, (right - left) / 3));
        int listTop = top + 22;
        int listBottom = bottom - 4;
        return new RectArea(left + 4, listTop, left + listWidth, listBottom);
    }

    /**
     * Number of rows needed for cachedItems, rounded up and at least 1 even when empty. Example:
     * 45 items in 21 columns give (45 + 20) / 21 = 3 rows.
     */
    private int gridTotalRows(GridMetrics metrics) {
        return Math.max(1, (this.cachedItems.size() + metrics.cols() - 1) / metrics.cols());
    }

    private void renderItemGrid(GuiGraphics graphics, int mouseX, int mouseY, GridMetrics metrics) {
        List<ItemInfo> items = this.cachedItems;
        int totalRows = gridTotalRows(metrics);
        // scroll counts rows. Clamping here pulls it back when the cache shrinks or the window is
        // resized.
        this.scroll = clamp(this.scroll, 0, Math.max(0, totalRows - metrics.rowsVisible()));
        int startIndex = this.scroll * metrics.cols();
        this.hoveredRow = -1;
        for (int row = 0; row < metrics.rowsVisible(); row++) {
            for (int col = 0; col < metrics.cols(); col++) {
                int index = startIndex + row * metrics.cols() + col;
                // Past the last item this row ends; later rows start even further along and end at
                // once.
                if (index >= items.size()) break;
                int x = metrics.left() + col * (metrics.cellW() + metrics.gap());
                int y = metrics.top() + row * (metrics.cellH() + metrics.gap());
                renderItemCell(graphics, items.get(index), index, x, y, mouseX, mouseY, metrics.cellW(), metrics.cellH());
            }
        }
        drawVerticalScrollbar(graphics, totalRows, metrics.rowsVisible(), metrics.right() + 2, metrics.top(), metrics.bottom());
        if (items.isEmpty()) graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.search.no_results"), metrics.left() + 4, metrics.top() + 4, 0xD0D0D0, false);
    }


    /**
     * Draws one grid cell. A hovered cell records its absolute cachedItems index in hoveredRow for
     * the tooltip.
     */
    private void renderItemCell(GuiGraphics graphics, ItemInfo info, int index, int x, int y, int mouseX, int mouseY, int cellW, int cellH) {
        boolean hover = mouseX >= x && mouseX <= x + cellW && mouseY >= y && mouseY <= y + cellH;
        boolean selected = this.selectedFoodIds.contains(info.id());
        boolean primary = info.id().equals(this.selectedFoodId);

        int bg = selected ? 0x3344AA66 : 0x22111111;
        graphics.fill(x, y, x + cellW, y + cellH, bg);
        // Border colour by priority: the primary item first, then other selected items, then the
        // plain border.
        border(graphics, x, y, x + cellW, y + cellH, primary ? 0xCC88CCFF : selected ? 0xAA66CC88 : 0x55333333);
        if (hover) {
            graphics.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, 0x22333333);
            this.hoveredRow = index;
        }

        int iconX = x + (cellW / 2) - 8;
        int iconY = y + (cellH / 2) - 8;
        graphics.renderItem(info.stack(), iconX, iconY);

        // Selection marker in the top-right corner of the cell.
        if (selected) {
            graphics.fill(x + cellW - 8, y + 3, x + cellW - 3, y + 8, 0xFF44AA66);
        }
    }

    /**
     * Shows the selected category's icon, name, item and tag counts, limits and description.
     * valueOrDefault shows a dash for an unset stack limit or multiplier.
     */
    private void renderCategoryPreview(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.fill(left, top, right, bottom, 0x33101010);
        border(graphics, left, top, right, bottom, 0x55333333);
        Optional<FoodCategory> selected = selectedCategory();
        if (selected.isEmpty()) {
            graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.category.preview.none"), left + 8, top + 8, 0xD0D0D0, false);
            return;
        }
        FoodCategory category = selected.get();
        graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.category.preview.title"), left + 8, top + 8, 0xFFFFFF, false);
        int contentY = top + 30;
        graphics.renderItem(stackFromId(category.iconItem()), left + 8, contentY - 2);
        graphics.drawString(this.font, clip(category.displayNameFor(null) + " (" + category.id() + ")", Math.max(24, (right - left - 42) / 6)), left + 32, contentY, 0xFFFFFF, false);
        String summary = Component.translatable("spice_of_life_berry.editor.category.preview.summary", category.items().size(), category.tags().size(), valueOrDefault(category.maxStackSize()), valueOrDefault(category.eatTimeMultiplier())).getString();
        graphics.drawString(this.font, clip(summary, Math.max(24, (right - left - 14) / 6)), left + 8, contentY + 22, 0xD0D0D0, false);
        String localizedDescription = category.descriptionFor(null);
        if (!localizedDescription.isBlank()) {
            graphics.drawString(this.font, clip(localizedDescription, Math.max(24, (right - left - 14) / 6)), left + 8, contentY + 36, 0xA0A0A0, false);
        }
    }

    /**
     * Shift-click adds every item from the anchor to the clicked cell, both ends included, and
     * never removes any. Example: anchor 3 and click 7 add positions 3..7. A plain click toggles
     * one item. If the primary id was toggled off, the first id left in insertion order becomes
     * primary.
     */
    private void handleFoodGridSelection(int index) {
        if (index < 0 || index >= this.cachedItems.size()) return;
        ItemInfo clicked = this.cachedItems.get(index);
        this.selectedFoodId = clicked.id();

        if (hasShiftDown() && this.lastClickedFoodIndex >= 0 && this.lastClickedFoodIndex < this.cachedItems.size()) {
            int from = Math.min(this.lastClickedFoodIndex, index);
            int to = Math.max(this.lastClickedFoodIndex, index);
            for (int i = from; i <= to && i < this.cachedItems.size(); i++) {
                this.selectedFoodIds.add(this.cachedItems.get(i).id());
            }
        } else {
            if (!this.selectedFoodIds.add(clicked.id())) {
                this.selectedFoodIds.remove(clicked.id());
            }
        }

        if (this.selectedFoodIds.isEmpty()) {
            this.selectedFoodId = "";
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.food.selection_cleared"));
        } else {
            if (!this.selectedFoodIds.contains(this.selectedFoodId)) {
                this.selectedFoodId = this.selectedFoodIds.iterator().next();
            }
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.food.selected_count", this.selectedFoodIds.size()));
        }
        this.lastClickedFoodIndex = index;
    }

    /**
     * Inverts the grid layout to find which cell a point is in. Gap pixels return -1. Example:
     * with a 26 px pitch, localX 51 gives column 1 with 25 px inside it, which equals cellW and so
     * falls in the gap.
     */
    private int foodGridIndexAt(double mouseX, double mouseY, GridMetrics metrics) {
        if (mouseX < metrics.left() || mouseX > metrics.right() || mouseY < metrics.top() || mouseY > metrics.bottom()) return -1;
        int localX = (int) mouseX - metrics.left();
        int localY = (int) mouseY - metrics.top();
        int col = localX / (metrics.cellW() + metrics.gap());
        int row = localY / (metrics.cellH() + metrics.gap());
        if (col < 0 || col >= metrics.cols() || row < 0 || row >= metrics.rowsVisible()) return -1;
        int withinX = localX % (metrics.cellW() + metrics.gap());
        int withinY = localY % (metrics.cellH() + metrics.gap());
        if (withinX >= metrics.cellW() || withinY >= metrics.cellH()) return -1;
        int index = scroll * metrics.cols() + row * metrics.cols() + col;
        return index >= 0 && index < this.cachedItems.size() ? index : -1;
    }

    /**
     * Builds the hover lines for a grid item. The categories are split back from the joined string
     * that rebuildItemCache stored. Only six tags are listed, with an ellipsis after them,
     * although matchingTags keeps up to eight.
     */
    private List<Component> buildItemTooltip(ItemInfo info) {
        List<Component> lines = new ArrayList<>();
        lines.add(info.stack().getHoverName().copy());
        lines.add(Component.literal(info.id()));
        lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.mod", prettyNamespace(info.modId())));
        lines.add(Component.empty());
        lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.hunger", FoodItemRules.formatNutrition(info.nutrition())));
        lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.eat_speed", formatTwo(info.eatSpeed())));
        lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.stack_limit", info.stackLimit()));
        lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.stack_rule", info.stackRule()));
        if (info.stackOverride()) lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.stack_override"));
        if (info.eatTimeOverride()) lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.eat_time_override"));
        // The dash is the placeholder rebuildItemCache stores for an item with no category.
        if (!info.categories().isBlank() && !"—".equals(info.categories())) {
            lines.add(Component.empty());
            lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.categories_title"));
            for (String cat : info.categories().split(", *")) if (!cat.isBlank()) lines.add(Component.literal("- " + cat));
        }
        if (!info.tags().isEmpty()) {
            lines.add(Component.empty());
            lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.tags_title"));
            int count = 0;
            for (String tag : info.tags()) {
                lines.add(Component.literal(tag));
                if (++count >= 6) break;
            }
            if (info.tags().size() > 6) lines.add(Component.literal("…"));
        }
        lines.add(Component.empty());
        lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.source", info.status()));
        if (info.manual()) lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.manual_status"));
        if (info.foodBlock()) lines.add(Component.translatable("spice_of_life_berry.editor.tooltip.food_block"));
        return lines;
    }

    /**
     * Turns a namespace into a title, splitting on _ and -. Example: "my_cool-mod" becomes "My
     * Cool Mod (my_cool-mod)". Empty pieces from doubled separators are skipped.
     */
    private String prettyNamespace(String namespace) {
        if (namespace == null || namespace.isBlank()) return "—";
        if ("minecraft".equals(namespace)) return "Minecraft";
        String[] parts = namespace.split("[_-]");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString() + " (" + namespace + ")";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale.
     */
    private String formatOne(double value) { return String.format(Locale.ROOT, "%.1f", value); }
    private String formatTwo(double value) { return String.format(Locale.ROOT, "%.2f", value); }

    /**
     * The categories and id arguments are not read; the value comes from FoodItemRules for the
     * stack.
     */
    private double eatTimeMultiplier(ItemStack stack, List<FoodCategory> categories, ResourceLocation id) {
        return FoodItemRules.resolvedEatTimeMultiplier(stack);
    }

    /**
     * Returns only the label for the rule that sets the stack limit; the limit itself comes from
     * stackLimit. Rules are checked in this order: a manual override, a placeable food block, a
     * category limit, a nutrition tier, then the default. Any category with maxStackSize set
     * outranks the nutrition tier.
     */
    private String resolveStackRule(ItemStack stack, double nutrition, List<FoodCategory> categories, ResourceLocation id) {
        if (hasItemOverride(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, id)) return Component.translatable("spice_of_life_berry.editor.stack_rule.manual").getString();
        if (FoodItemRules.isPlantableOrPlaceableFood(stack)) return Component.translatable("spice_of_life_berry.editor.stack_rule.food_block").getString();
        Integer nutritionLimit = nutritionStackLimit(nutrition);
        boolean hasCategoryLimit = categories.stream().anyMatch(cat -> cat.maxStackSize() != null);
        if (hasCategoryLimit) return Component.translatable("spice_of_life_berry.editor.stack_rule.category").getString();
        if (nutritionLimit != null) return Component.translatable("spice_of_life_berry.editor.stack_rule.nutrition", nutritionBand(nutrition), nutritionLimit).getString();
        return Component.translatable("spice_of_life_berry.editor.stack_rule.default").getString();
    }

    /**
     * Band labels that line up with the tiers in nutritionStackLimit. Example: nutrition 5.5 is at
     * most 6, so it falls in "5–6".
     */
    private String nutritionBand(double nutrition) {
        if (nutrition <= 2) return "1–2";
        if (nutrition <= 4) return "3–4";
        if (nutrition <= 6) return "5–6";
        if (nutrition <= 10) return "7–10";
        if (nutrition <= 14) return "11–14";
        return "15+";
    }

    /**
     * Zero or negative nutrition has no tier. Otherwise the configured value for the tier is used,
     * falling back to the listed default if reading the config throws. Example: nutrition 3 reads
     * nutritionStack3To4, or 12 on failure.
     */
    private Integer nutritionStackLimit(double nutrition) {
        if (nutrition <= 0) return null;
        if (nutrition <= 2) return safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack1To2.get(), 16);
        if (nutrition <= 4) return safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack3To4.get(), 12);
        if (nutrition <= 6) return safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack5To6.get(), 8);
        if (nutrition <= 10) return safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack7To10.get(), 4);
        if (nutrition <= 14) return safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack11To14.get(), 2);
        return safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack15Plus.get(), 1);
    }

    private List<String> matchingTags(ItemStack stack, List<ResourceLocation> knownTags) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (ResourceLocation tagId : knownTags) {
            if (stack.is(TagKey.create(Registries.ITEM, tagId))) out.add("#" + tagId);
            // Stops after eight matching tags to keep the tooltip data short.
            if (out.size() >= 8) break;
        }
        return new ArrayList<>(out);
    }

    /**
     * Override entries have the form "id=value". Matching on the id plus "=" keeps
     * "minecraft:apple" from matching a "minecraft:apple_pie=..." entry. Any exception while
     * reading counts as no override.
     */
    private boolean hasItemOverride(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> config, ResourceLocation id) {
        try {
            String prefix = id.toString() + "=";
            for (String entry : config.get()) if (entry.trim().startsWith(prefix)) return true;
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Returns the value of the first entry for the id, with a comma read as a dot. A value that
     * fails to parse throws inside the try and gives null.
     */
    private Double parseDoubleOverrideValue(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> config, String id) {
        try {
            String prefix = id + "=";
            for (String entry : config.get()) {
                if (!entry.trim().startsWith(prefix)) continue;
                return Double.parseDouble(entry.trim().substring(prefix.length()).replace(',', '.'));
            }
        } catch (Exception ignored) { }
        return null;
    }

    private void renderFoodTab(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int right, int bottom) {
        drawSectionTitle(graphics, Component.translatable("spice_of_life_berry.editor.tab.food"), left, top);
        if (!this.selectedFoodIds.isEmpty()) {
            // The selection count sits at the top right of the panel, on the same line as the
            // section title.
            graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.food.selected_count", this.selectedFoodIds.size()), right - 150, top + 7, 0xAADDAA, false);
        }
        if (!this.searchMessage.getString().isBlank()) {
            graphics.drawString(this.font, this.searchMessage, left + 8, top + 20, 0xFFDDA0, false);
        }
        GridMetrics metrics = foodTabGridMetrics(left, top, right, bottom);
        renderItemGrid(graphics, mouseX, mouseY, metrics);
        // The notice bar is drawn in the 22 px that foodTabGridMetrics keeps free when a message
        // is set.
        drawEditorNotice(graphics, left, bottom - 24, right);
    }

    private void renderCategoriesTab(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int right, int bottom) {
        drawSectionTitle(graphics, Component.translatable("spice_of_life_berry.editor.tab.categories"), left, top);
        RectArea listArea = categoryListArea(left, top, right, bottom);
        graphics.fill(listArea.left(), listArea.top(), listArea.right(), listArea.bottom(), 0xFF101010);
        border(graphics, listArea.left(), listArea.top(), listArea.right(), listArea.bottom(), 0xFF333333);
        List<FoodCategory> categories = filteredCategories();
        // Number of whole 34 px rows that fit in the list; the scroll is clamped to keep the last
        // page full.
        int visible = Math.max(1, (listArea.bottom() - listArea.top()) / ROW_H);
        categoryScroll = clamp(categoryScroll, 0, Math.max(0, categories.size() - visible));
        hoveredCategoryRow = -1;
        for (int i = 0; i < visible && i + categoryScroll < categories.size(); i++) {
            FoodCategory category = categories.get(i + categoryScroll);
            int y = listArea.top() + i * ROW_H;
            boolean hover = mouseX >= listArea.left() && mouseX <= listArea.right() && mouseY >= y && mouseY <= y + ROW_H - 2;
            boolean selected = category.id().equals(selectedCategoryId);
            int categoryColor = categoryColor(category);
            // A colour strip left of each row, forced fully opaque. A selected row gets a second
            // strip further left and a dark background.
            graphics.fill(listArea.left() - 8, y, listArea.left() - 5, y + ROW_H - 2, 0xFF000000 | (categoryColor & 0x00FFFFFF));
            if (selected) graphics.fill(listArea.left() - 12, y, listArea.left() - 10, y + ROW_H - 2, 0xFF000000 | (categoryColor & 0x00FFFFFF));
            if (selected) graphics.fill(listArea.left() + 1, y, listArea.right() - 1, y + ROW_H - 2, 0xFF1E2430);
            if (hover) {
                // Hover is drawn after, and over, the selected background.
                graphics.fill(listArea.left() + 1, y, listArea.right() - 1, y + ROW_H - 2, ROW_HOVER);
                hoveredCategoryRow = i + categoryScroll;
            }
            graphics.renderItem(stackFromId(category.iconItem()), listArea.left() + 7, y + 4);
            graphics.drawString(this.font, clip(category.displayNameFor(null), 28), listArea.left() + 29, y + 4, 0xFFFFFF, false);
            graphics.drawString(this.font, clip(category.id(), 28), listArea.left() + 29, y + 17, selected ? 0xD0D8FF : 0xB8B8B8, false);
        }
        drawVerticalScrollbarAt(graphics, categories.size(), visible, categoryScroll, listArea.right() - 4, listArea.top(), listArea.bottom());

        int previewLeft = listArea.right() + 8;
        int previewRight = right - 4;
        int previewTop = top + 22;
        int previewBottom = bottom - 34;
        renderCategoryPreview(graphics, previewLeft, previewTop, previewRight, previewBottom);
        drawEditorNotice(graphics, left, bottom - 34, right);
    }

    /**
     * Opens the food editor for the item named in the search text, or for the primary selection.
     * The helper has already shown a message when it returns blank.
     */
    private void openOverrideEditorFromSearch() {
        String id = overrideItemIdFromSearchOrSelection();
        if (id == null || id.isBlank()) return;
        if (this.minecraft != null) this.minecraft.setScreen(new FoodEditScreen(this, id));
    }

    private void setStackOverrideFromSearch() {
        OverrideInput input = parseOverrideInputFromSearch(true);
        if (input == null) return;
        setItemOverride(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, input.itemId(), input.value(), true);
    }

    private void setEatingSpeedOverrideFromSearch() {
        OverrideInput input = parseOverrideInputFromSearch(false);
        if (input == null) return;
        setItemOverride(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides, input.itemId(), input.value(), false);
    }

    private void removeStackOverrideFromSearch() {
        String id = overrideItemIdFromSearchOrSelection();
        if (id == null || id.isBlank()) return;
        removeItemOverride(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, id, Component.translatable("spice_of_life_berry.editor.override.stack_removed", id));
    }

    private void removeEatingSpeedOverrideFromSearch() {
        String id = overrideItemIdFromSearchOrSelection();
        if (id == null || id.isBlank()) return;
        removeItemOverride(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides, id, Component.translatable("spice_of_life_berry.editor.override.eat_time_removed", id));
    }

    /**
     * Reads an item id and a value from the search text in one of these forms: "id=value", "id
     * value" (the id must contain a colon), a bare number applied to the primary selection, or a
     * bare id. Example: "minecraft:bread=8" gives bread and "8". "12" with a selection gives that
     * item and "12". "minecraft:bread" alone reports a missing value. A comma in the value becomes
     * a dot.
     */
    private OverrideInput parseOverrideInputFromSearch(boolean stackOverride) {
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        String itemId = "";
        String value = "";

        int eq = raw.indexOf('=');
        if (eq >= 0) {
            itemId = raw.substring(0, eq).trim();
            value = raw.substring(eq + 1).trim();
        } else {
            String[] parts = raw.split("\\s+");
            if (parts.length >= 2 && parts[0].contains(":")) {
                itemId = parts[0].trim();
                value = parts[1].trim();
            } else if (this.selectedFoodId != null && !this.selectedFoodId.isBlank() && looksLikeOverrideValue(raw, stackOverride)) {
                itemId = this.selectedFoodId;
                value = raw;
            } else if (raw.contains(":")) {
                itemId = raw;
            }
        }

        itemId = cleanItemIdText(itemId);
        if (itemId.isBlank()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.override.input_hint"));
            return null;
        }

        CategoryEditorSupport.Result idResult = CategoryEditorSupport.validateItemId(itemId);
        if (!idResult.ok()) {
            setEditorMessage(idResult.component());
            return null;
        }

        ResourceLocation id = ResourceLocation.tryParse(idResult.message());
        if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.manual_food.not_found", idResult.message()));
            return null;
        }

        if (value.isBlank()) {
            setEditorMessage(Component.translatable(stackOverride
                    ? "spice_of_life_berry.editor.override.stack_value_missing"
                    : "spice_of_life_berry.editor.override.eat_time_value_missing"));
            return null;
        }

        return new OverrideInput(idResult.message(), value.replace(',', '.'));
    }

    /**
     * Finds the item an override action applies to. The first word is used when it contains a
     * colon, otherwise the primary selection. Returns an empty string after setting a message when
     * the id is invalid or unregistered. split always yields at least one element, so parts[0]
     * exists.
     */
    private String overrideItemIdFromSearchOrSelection() {
        String raw = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        String itemId = "";
        int eq = raw.indexOf('=');
        if (eq >= 0) {
            itemId = raw.substring(0, eq).trim();
        } else {
            String[] parts = raw.split("\\s+");
            if (parts.length >= 1 && parts[0].contains(":")) itemId = parts[0].trim();
            else if (this.selectedFoodId != null && !this.selectedFoodId.isBlank()) itemId = this.selectedFoodId;
        }
        itemId = cleanItemIdText(itemId);
        CategoryEditorSupport.Result idResult = CategoryEditorSupport.validateItemId(itemId);
        if (!idResult.ok()) {
            setEditorMessage(idResult.component());
            return "";
        }
        ResourceLocation id = ResourceLocation.tryParse(idResult.message());
        if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.manual_food.not_found", idResult.message()));
            return "";
        }
        return idResult.message();
    }

    private static String cleanItemIdText(String value) {
        String text = value == null ? "" : value.trim();
        // Drops a leading ! left over from the all-items search prefix.
        if (text.startsWith("!")) text = text.substring(1).trim();
        return text;
    }

    /**
     * Stack overrides need an integer, while eat-time overrides accept a decimal, with a comma
     * read as a dot.
     */
    private static boolean looksLikeOverrideValue(String raw, boolean stackOverride) {
        String text = raw == null ? "" : raw.trim().replace(',', '.');
        if (text.isBlank()) return false;
        try {
            if (stackOverride) Integer.parseInt(text);
            else Double.parseDouble(text);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Checks the value again, since a value split from "id=value" text has not been tested yet.
     * The list is then rebuilt without any entry for the id, and the new entry is appended. One
     * entry per id remains, and an edited entry moves to the end of the list.
     */
    private void setItemOverride(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> config, String itemId, String rawValue, boolean stackOverride) {
        String value = rawValue.trim().replace(',', '.');
        if (stackOverride) {
            try {
                int parsed = Integer.parseInt(value);
                CategoryEditorSupport.Result valid = CategoryEditorSupport.validateStackLimit(parsed);
                if (!valid.ok()) {
                    setEditorMessage(valid.component());
                    return;
                }
            } catch (NumberFormatException ex) {
                setEditorMessage(Component.translatable("spice_of_life_berry.editor.message.invalid_stack_limit"));
                return;
            }
        } else {
            try {
                double parsed = Double.parseDouble(value);
                CategoryEditorSupport.Result valid = CategoryEditorSupport.validateEatTime(parsed);
                if (!valid.ok()) {
                    setEditorMessage(valid.component());
                    return;
                }
            } catch (NumberFormatException ex) {
                setEditorMessage(Component.translatable("spice_of_life_berry.editor.message.invalid_eat_time"));
                return;
            }
        }
        List<String> values = new ArrayList<>();
        try {
            for (String entry : config.get()) {
                if (!entry.trim().startsWith(itemId + "=")) values.add(entry);
            }
        } catch (Exception ignored) { }
        values.add(itemId + "=" + value);
        // The new list is applied to the config value before saving, so the reload that follows
        // reads it.
        config.set(values);
        saveServerConfigAndReload();
        setEditorMessage(Component.translatable(stackOverride
                ? "spice_of_life_berry.editor.override.stack_saved"
                : "spice_of_life_berry.editor.override.eat_time_saved", itemId, value));
    }

    /**
     * Drops every entry for the id. When none existed, the config is left untouched and a
     * not-found message is shown.
     */
    private void removeItemOverride(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> config, String itemId, Component success) {
        boolean removed = false;
        List<String> values = new ArrayList<>();
        try {
            for (String entry : config.get()) {
                if (entry.trim().startsWith(itemId + "=")) { removed = true; continue; }
                values.add(entry);
            }
        } catch (Exception ignored) { }
        if (!removed) {
            setEditorMessage(Component.translatable("spice_of_life_berry.editor.override.not_found", itemId));
            return;
        }
        config.set(values);
        saveServerConfigAndReload();
        setEditorMessage(success);
    }

    private void saveServerConfigAndReload() {
        // A failed save is ignored, and the value already set in memory still drives the reload.
        // Categories are not reloaded because overrides do not touch them.
        try { SpiceOfLifeBerryConfig.SERVER_SPEC.save(); } catch (Exception ignored) { }
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        this.rebuildItemCache();
    }

    private void renderStacksTab(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int right, int bottom) {
        drawSectionTitle(graphics, Component.translatable("spice_of_life_berry.editor.tab.stacks"), left, top);
        graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.override.input_hint"), left + 8, top + 19, 0xD0D0D0, false);
        int noticeTop = this.editorMessage.getString().isBlank() ? bottom : bottom - 22;
        int split = infoPanelSplit(left, right);
        // This geometry has to match stacksTabGridMetrics, which mouseClicked uses to hit test the
        // same grid.
        GridMetrics metrics = gridMetrics(left, top + 34, split - 8, noticeTop - 1);
        renderItemGrid(graphics, mouseX, mouseY, metrics);
        renderInfoPanel(graphics, stackLines(), split, top + 34, right - 6, noticeTop - 1);
        drawEditorNotice(graphics, left, bottom - 24, right);
    }

    private void renderEatingSpeedTab(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int right, int bottom) {
        drawSectionTitle(graphics, Component.translatable("spice_of_life_berry.editor.tab.eating_speed"), left, top);
        graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.override.input_hint"), left + 8, top + 19, 0xD0D0D0, false);
        int noticeTop = this.editorMessage.getString().isBlank() ? bottom : bottom - 22;
        int split = infoPanelSplit(left, right);
        GridMetrics metrics = gridMetrics(left, top + 34, split - 8, noticeTop - 1);
        renderItemGrid(graphics, mouseX, mouseY, metrics);
        renderInfoPanel(graphics, eatingSpeedLines(), split, top + 34, right - 6, noticeTop - 1);
        drawEditorNotice(graphics, left, bottom - 24, right);
    }

    /**
     * Draws a framed list of lines and returns without drawing when the area is under 40 px wide
     * or 20 px tall. Lines beyond the height are dropped, and an ellipsis in the corner shows they
     * exist. Example: a 200 px high panel holds (200 - 12) / 12 = 15 lines.
     */
    private void renderInfoPanel(GuiGraphics graphics, List<Component> lines, int left, int top, int right, int bottom) {
        if (right <= left + 40 || bottom <= top + 20) return;
        graphics.fill(left, top, right, bottom, 0x66101010);
        border(graphics, left, top, right, bottom, 0x55FFFFFF);
        int y = top + 7;
        int rowH = 12;
        int maxLines = Math.max(1, (bottom - top - 12) / rowH);
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            graphics.drawString(this.font, clip(lines.get(i).getString(), Math.max(18, (right - left - 16) / 5)), left + 8, y, 0xD0D0D0, false);
            y += rowH;
        }
        if (lines.size() > maxLines) {
            graphics.drawString(this.font, Component.literal("…"), right - 14, bottom - 13, 0xA0A0A0, false);
        }
    }


    private int drawValueRow(GuiGraphics graphics, int left, int y, String label, int value) {
        return drawValueRow(graphics, left, y, label, String.valueOf(value));
    }

    /**
     * Returns the y for the next row, 13 px lower, so calls can be chained.
     */
    private int drawValueRow(GuiGraphics graphics, int left, int y, String label, String value) {
        graphics.drawString(this.font, label + ": " + value, left, y, 0xD0D0D0, false);
        return y + 13;
    }

    private void renderDiagnosticsTab(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int right, int bottom) {
        drawSectionTitle(graphics, Component.translatable("spice_of_life_berry.editor.tab.diagnostics"), left, top);
        // The diagnostics list shares the grid's scroll field, which is reset on tab switches.
        renderSimpleScrollableLines(graphics, diagnostics(), left, top + 22, right, bottom - 4, 0xD0D0D0);
    }

    private List<FoodCategory> filteredCategories() {
        // Matches the id, the display name or the description. Queries starting with @ or # match
        // every category, since matchesPlainSearch returns true for them.
        return FoodCategoryManager.all().stream().filter(cat -> matchesPlainSearch(cat.id())
                || matchesPlainSearch(cat.displayNameFor(null))
                || matchesPlainSearch(cat.descriptionFor(null))).toList();
    }

    private List<Component> stackLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.nutrition_table"));
        // The tier values repeat the fallbacks used in nutritionStackLimit, so the panel shows
        // what the limit calculation would use.
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.tier_1_to_2", safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack1To2.get(), 16)));
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.tier_3_to_4", safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack3To4.get(), 12)));
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.tier_5_to_6", safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack5To6.get(), 8)));
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.tier_7_to_10", safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack7To10.get(), 4)));
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.tier_11_to_14", safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack11To14.get(), 2)));
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.tier_15_plus", safeInt(() -> SpiceOfLifeBerryConfig.SERVER.nutritionStack15Plus.get(), 1)));
        lines.add(Component.literal(""));
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.food_block_note"));
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.item_override_priority"));
        lines.add(Component.literal(""));
        lines.add(Component.translatable("spice_of_life_berry.editor.stacks.overrides"));
        List<? extends String> overrides = safeList(() -> SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides.get());
        if (overrides.isEmpty()) lines.add(Component.translatable("spice_of_life_berry.editor.override.none"));
        for (String entry : overrides) lines.add(Component.literal(entry));
        return lines;
    }

    private List<Component> eatingSpeedLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("spice_of_life_berry.editor.eat.rule_title"));
        // The two default multipliers fall back to 1.2 when the config cannot be read.
        lines.add(Component.translatable("spice_of_life_berry.editor.eat.default_uncategorized_value",
                String.format(Locale.ROOT, "%.2fx", safeDouble(() -> SpiceOfLifeBerryConfig.SERVER.defaultUncategorizedEatTimeMultiplier.get(), 1.2D))));
        lines.add(Component.translatable("spice_of_life_berry.editor.eat.default_category_value",
                String.format(Locale.ROOT, "%.2fx", safeDouble(() -> SpiceOfLifeBerryConfig.SERVER.defaultCategoryEatTimeMultiplier.get(), 1.2D))));
        lines.add(Component.translatable("spice_of_life_berry.editor.eat.item_override_priority"));
        lines.add(Component.literal(""));
        lines.add(Component.translatable("spice_of_life_berry.editor.eat.overrides"));
        List<? extends String> overrides = safeList(() -> SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides.get());
        if (overrides.isEmpty()) lines.add(Component.translatable("spice_of_life_berry.editor.override.none"));
        for (String entry : overrides) lines.add(Component.literal(entry));
        return lines;
    }

    /**
     * Draws the slice of lines that fits and clamps the shared scroll to the last full page. Lines
     * are clipped at about 5 px per character.
     */
    private void renderSimpleScrollableLines(GuiGraphics graphics, List<Component> lines, int left, int top, int right, int bottom, int color) {
        int rowH = 12;
        int visible = Math.max(1, (bottom - top - 2) / rowH);
        int maxScroll = Math.max(0, lines.size() - visible);
        this.scroll = clamp(this.scroll, 0, maxScroll);
        int y = top;
        for (int i = 0; i < visible && i + this.scroll < lines.size(); i++) {
            graphics.drawString(this.font, clip(lines.get(i + this.scroll).getString(), Math.max(24, (right - left - 20) / 5)), left + 8, y, color, false);
            y += rowH;
        }
        drawVerticalScrollbar(graphics, lines.size(), visible, right - 8, top, bottom);
    }

    private void drawVerticalScrollbar(GuiGraphics graphics, int total, int visible, int x, int top, int bottom) {
        drawVerticalScrollbarAt(graphics, total, visible, this.scroll, x, top, bottom);
    }

    /**
     * The thumb height is proportional to the visible share, at least 10 px. Example: total 30,
     * visible 10 and a 100 px track give a 33 px thumb. Scroll 10 of a possible 20 puts it at top
     * + 67 * 10 / 20 = top + 33.
     */
    private void drawVerticalScrollbarAt(GuiGraphics graphics, int total, int visible, int scrollValue, int x, int top, int bottom) {
        if (total <= visible) return;
        int h = Math.max(8, bottom - top);
        graphics.fill(x, top, x + 3, bottom, 0x55202020);
        int thumbH = Math.max(10, h * visible / Math.max(visible, total));
        int maxScroll = Math.max(1, total - visible);
        int thumbY = top + (h - thumbH) * clamp(scrollValue, 0, maxScroll) / maxScroll;
        graphics.fill(x, thumbY, x + 3, thumbY + thumbH, 0xFF9A9A9A);
    }

    /**
     * Maps the absolute mouse y onto the track instead of applying a drag delta. Example: track
     * 100..200, total 30 and visible 10 with mouseY 150 give t 0.5 and scroll 10.
     */
    private int scrollFromMouse(double mouseY, int top, int bottom, int total, int visible) {
        int maxScroll = Math.max(0, total - visible);
        if (maxScroll <= 0) return 0;
        double t = (mouseY - top) / Math.max(1.0, bottom - top);
        return clamp((int) Math.round(t * maxScroll), 0, maxScroll);
    }

    /**
     * mouseScrolled handles the category and grid tabs before calling this, so only the
     * diagnostics count is used there.
     */
    private int scrollableCountForCurrentTab() {
        return switch (this.tab) {
            case FOOD -> this.cachedItems.size();
            case CATEGORIES -> this.cachedItems.size();
            case STACKS -> this.cachedItems.size();
            case EATING_SPEED -> this.cachedItems.size();
            case DIAGNOSTICS -> diagnostics().size();
        };
    }

    /**
     * Checks each category for a missing icon item, no items and no tags, duplicate items or tags,
     * and unregistered items, then both override lists, then the detection manager's own findings.
     * The list is rebuilt on each call, which happens every frame on the diagnostics tab.
     */
    private List<Component> diagnostics() {
        List<Component> out = new ArrayList<>();
        for (FoodCategory cat : FoodCategoryManager.all()) {
            ResourceLocation icon = ResourceLocation.tryParse(cat.iconItem());
            if (icon == null || BuiltInRegistries.ITEM.getOptional(icon).isEmpty()) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.icon_missing", cat.id(), cat.iconItem()));
            if (cat.items().isEmpty() && cat.tags().isEmpty()) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.category_empty", cat.id()));
            Set<ResourceLocation> seenItems = new HashSet<>();
            for (ResourceLocation item : cat.items()) {
                if (!seenItems.add(item)) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.category_duplicate_item", cat.id(), item.toString()));
                if (BuiltInRegistries.ITEM.getOptional(item).isEmpty()) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.item_missing", item.toString()));
            }
            Set<ResourceLocation> seenTags = new HashSet<>();
            for (ResourceLocation tag : cat.tags()) if (!seenTags.add(tag)) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.category_duplicate_tag", cat.id(), "#" + tag));
        }
        collectOverrideDiagnostics(out, SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, true);
        collectOverrideDiagnostics(out, SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides, false);
        out.addAll(FoodDetectionManager.diagnostics());
        if (out.isEmpty()) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.no_errors"));
        return out;
    }

    private void collectOverrideDiagnostics(List<Component> out, net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> config, boolean stackOverride) {
        Set<String> seen = new HashSet<>();
        for (String entry : safeList(() -> config.get())) {
            String text = entry == null ? "" : entry.trim();
            int eq = text.indexOf('=');
            // An '=' at position 0 means no id, no '=' at all gives -1, and an '=' as the last
            // character means an empty value. Example: "minecraft:bread=" is reported as badly
            // formatted.
            if (eq <= 0 || eq >= text.length() - 1) {
                out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.override_bad_format", text));
                continue;
            }
            String idText = text.substring(0, eq).trim();
            String value = text.substring(eq + 1).trim().replace(',', '.');
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.override_item_missing", idText));
            // Duplicates are found by the id text as written, so differently spaced forms of the
            // same id are counted apart.
            if (!seen.add(idText)) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.override_duplicate", idText));
            if (stackOverride) {
                try {
                    int parsed = Integer.parseInt(value);
                    if (!CategoryEditorSupport.validateStackLimit(parsed).ok()) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.override_bad_stack", text));
                } catch (NumberFormatException ex) { out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.override_bad_stack", text)); }
            } else {
                try {
                    double parsed = Double.parseDouble(value);
                    if (!CategoryEditorSupport.validateEatTime(parsed).ok()) out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.override_bad_eat_time", text));
                } catch (NumberFormatException ex) { out.add(Component.translatable("spice_of_life_berry.editor.diagnostic.override_bad_eat_time", text)); }
            }
        }
    }

    private void drawEditorNotice(GuiGraphics graphics, int left, int y, int right) {
        // Draws nothing while the message is blank, matching the layouts that reserve space only
        // when one is set.
        if (this.editorMessage.getString().isBlank()) return;
        graphics.fill(left + 4, y - 3, right - 4, y + 13, 0x55202020);
        graphics.drawString(this.font, this.editorMessage, left + 8, y, 0xFFDDA0, false);
    }

    private void renderRowTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (this.tab == Tab.DIAGNOSTICS) return;
        // Guards against a hover index left over from a cache that has since shrunk.
        if (this.hoveredRow < 0 || this.hoveredRow >= this.cachedItems.size()) return;
        ItemInfo info = this.cachedItems.get(this.hoveredRow);
        graphics.renderComponentTooltip(this.font, buildItemTooltip(info), mouseX, mouseY);
    }


    private void drawSectionTitle(GuiGraphics graphics, Component title, int left, int top) {
        graphics.drawString(this.font, title, left + 8, top + 7, 0xFFFFFF, false);
    }
    private void drawScrollRange(GuiGraphics graphics, int total, int visible, int left, int bottom) {
        // Shows a 1-based range. Example: scroll 0, visible 10 and total 30 pass 1, 10 and 30.
        if (total > visible) graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.scroll_range", this.scroll + 1, Math.min(total, this.scroll + visible), total), left + 8, bottom - 12, 0xA0A0A0, false);
    }
    /**
     * Draws a 1 px frame on the inner edge of the rectangle.
     */
    private void border(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.fill(left, top, right, top + 1, color);
        graphics.fill(left, bottom - 1, right, bottom, color);
        graphics.fill(left, top, left + 1, bottom, color);
        graphics.fill(right - 1, top, right, bottom, color);
    }

    /**
     * The first character picks the source: @ for mod namespaces, # for tags, ! for any registered
     * item (up to 80), the category list on the categories tab, otherwise detected foods. Results
     * are ordered by suggestionRank, then by value. suggestionScroll is only loosely clamped here;
     * renderSuggestions clamps it to the visible window.
     */
    private void rebuildSuggestions() {
        if (this.searchBox == null) { clearSuggestions(); return; }
        String raw = this.searchBox.getValue().trim();
        String q = raw.toLowerCase(Locale.ROOT);
        if (q.isEmpty()) { clearSuggestions(); return; }

        List<SearchSuggestion> out = new ArrayList<>();
        if (q.startsWith("@")) buildModSuggestions(out, q.substring(1));
        else if (q.startsWith("#")) buildTagSuggestions(out, q.substring(1));
        else if (q.startsWith("!")) buildAllItemSuggestions(out, q.substring(1), 80);
        else if (this.tab == Tab.CATEGORIES) buildCategorySuggestions(out, q);
        else buildFoodSuggestions(out, q, Integer.MAX_VALUE);

        out.sort(Comparator
                .comparingInt((SearchSuggestion sg) -> suggestionRank(q, sg.value(), sg.title().getString()))
                .thenComparing(SearchSuggestion::value));
        this.suggestions = List.copyOf(out);
        this.suggestionsVisible = !this.suggestions.isEmpty();
        this.selectedSuggestion = clamp(this.selectedSuggestion, 0, Math.max(0, this.suggestions.size() - 1));
        this.suggestionScroll = clamp(this.suggestionScroll, 0, Math.max(0, this.suggestions.size() - 1));
    }

    private int suggestionRank(String q, String value, String title) {
        if (q == null || q.isBlank()) return 50;
        String needle = q.startsWith("@") ? q.substring(1).trim() : q;
        String v = value == null ? "" : value.toLowerCase(Locale.ROOT);
        String t = title == null ? "" : title.toLowerCase(Locale.ROOT);
        String bare = v.startsWith("@") || v.startsWith("#") ? v.substring(1) : v;
        if (v.equals(q) || bare.equals(needle) || t.equals(needle)) return 0;
        if (v.startsWith(q) || bare.startsWith(needle) || t.startsWith(needle)) return 1;
        return 2;
    }

    private void clearSuggestions() { this.suggestions = List.of(); this.suggestionsVisible = false; this.selectedSuggestion = 0; this.suggestionScroll = 0; }

    /**
     * Lists each distinct namespace of the registered items that contains the typed text, in
     * sorted order.
     */
    private void buildModSuggestions(List<SearchSuggestion> out, String part) {
        String needle = part == null ? "" : part.trim().toLowerCase(Locale.ROOT);
        BuiltInRegistries.ITEM.keySet().stream()
                .map(ResourceLocation::getNamespace)
                .distinct()
                .sorted()
                .filter(ns -> needle.isEmpty() || ns.toLowerCase(Locale.ROOT).contains(needle))
                .forEach(ns -> out.add(new SearchSuggestion("@" + ns, Component.literal("@" + ns), Component.translatable("spice_of_life_berry.editor.suggestion.mod", ns), ItemStack.EMPTY)));
    }

    private void buildTagSuggestions(List<SearchSuggestion> out, String part) {
        for (ResourceLocation tag : knownTagSuggestions()) {
            String id = tag.toString();
            // part comes from the lowercased query, so only the tag id needs lowercasing. The
            // count is of detected foods in the tag, not of every item in it.
            if (!part.isEmpty() && !id.toLowerCase(Locale.ROOT).contains(part)) continue;
            int count = countItemsInTag(tag);
            out.add(new SearchSuggestion("#" + id, Component.literal("#" + id), Component.translatable("spice_of_life_berry.editor.suggestion.tag", count), ItemStack.EMPTY));
        }
    }

    private void buildCategorySuggestions(List<SearchSuggestion> out, String q) {
        for (FoodCategory cat : FoodCategoryManager.all()) {
            String hay = (cat.id() + " " + cat.displayNameFor(null) + " " + cat.descriptionFor(null)).toLowerCase(Locale.ROOT);
            if (!hay.contains(q)) continue;
            out.add(new SearchSuggestion(cat.id(), Component.literal(cat.displayNameFor(null)), Component.translatable("spice_of_life_berry.editor.suggestion.category", cat.id()), stackFromId(cat.iconItem())));
            // Stops at 30 category suggestions.
            if (out.size() >= 30) break;
        }
    }

    private void buildFoodSuggestions(List<SearchSuggestion> out, String q, int limit) {
        FoodDetectionManager.ensureLoaded();
        for (String idText : FoodDetectionManager.allFoodIds()) {
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) continue;
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) continue;
            ItemStack stack = new ItemStack(item);
            String name = stack.getHoverName().getString();
            if (!matchesNormalItemSearch(q, id, name)) continue;
            FoodProperties food = stack.get(DataComponents.FOOD);
            int nutrition = food == null ? 0 : food.nutrition();
            // Nutrition is read from the food component, with 0 when the stack has none.
            out.add(new SearchSuggestion(id.toString(), Component.literal(name), Component.translatable("spice_of_life_berry.editor.suggestion.food", id.toString(), nutrition), stack));
            if (out.size() >= limit) break;
        }
    }

    private void buildAllItemSuggestions(List<SearchSuggestion> out, String q, int limit) {
        String part = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        // Covers every registered item, sorted by id, not just detected foods, so the ! prefix can
        // pick any item, for example a category icon.
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet().stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList()) {
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) continue;
            ItemStack stack = new ItemStack(item);
            String name = stack.getHoverName().getString();
            if (!part.isEmpty() && !matchesNormalItemSearch(part, id, name)) continue;
            out.add(new SearchSuggestion(id.toString(), Component.literal(name), Component.translatable("spice_of_life_berry.editor.suggestion.icon_item", id.toString()), stack));
            if (out.size() >= limit) break;
        }
    }

    /**
     * Collects registry tags, configured detection tags and category tags that hold at least one
     * detected food, without repeats, sorted by id. Each check counts through the full food id
     * list, and rebuildItemCache calls this on every rebuild, so the cost grows with tags times
     * food ids.
     */
    private List<ResourceLocation> knownTagSuggestions() {
        List<ResourceLocation> out = new ArrayList<>();
        try {
            BuiltInRegistries.ITEM.getTagNames().forEach(tag -> {
                ResourceLocation id = tag.location();
                if (countItemsInTag(id) > 0 && !out.contains(id)) out.add(id);
            });
        } catch (Exception ignored) { }
        for (String tag : safeList(() -> SpiceOfLifeBerryConfig.SERVER.foodDetectionTags.get())) {
            ResourceLocation id = parseTagId(tag);
            if (id != null && isLoadedTag(id) && countItemsInTag(id) > 0 && !out.contains(id)) out.add(id);
        }
        for (FoodCategory category : FoodCategoryManager.all()) {
            for (ResourceLocation tag : category.tags()) {
                if (isLoadedTag(tag) && countItemsInTag(tag) > 0 && !out.contains(tag)) out.add(tag);
            }
        }
        out.sort(Comparator.comparing(ResourceLocation::toString));
        return out;
    }

    private ResourceLocation parseTagId(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.startsWith("#")) value = value.substring(1);
        // Strips one leading # and returns null for blank text.
        return value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    private boolean isLoadedTag(ResourceLocation tagId) {
        if (tagId == null) return false;
        try {
            return BuiltInRegistries.ITEM.getTagNames().anyMatch(tag -> tag.location().equals(tagId));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Counts detected food ids whose item is in the tag; unparseable or unregistered ids are
     * skipped.
     */
    private int countItemsInTag(ResourceLocation tagId) {
        TagKey<Item> tag = TagKey.create(Registries.ITEM, tagId);
        int count = 0;
        for (String idText : FoodDetectionManager.allFoodIds()) {
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) continue;
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item != null && new ItemStack(item).is(tag)) count++;
        }
        return count;
    }

    /**
     * Returns false when there is no visible popup, so the key or click has nothing to apply.
     * Otherwise it puts the value in the box with the cursor at the end and hides the popup.
     */
    private boolean applySelectedSuggestion() {
        if (!this.suggestionsVisible || this.suggestions.isEmpty() || this.searchBox == null) return false;
        SearchSuggestion sg = this.suggestions.get(clamp(this.selectedSuggestion, 0, this.suggestions.size() - 1));
        this.searchBox.setValue(sg.value());
        this.searchBox.setCursorPosition(sg.value().length());
        this.suggestionsVisible = false;
        this.scroll = 0;
        this.rebuildItemCache();
        return true;
    }

    /**
     * Builds the grid list from detected food ids. An id is dropped when it does not parse, is not
     * registered, fails the filter, or fails the search. Items with no visible nutrition are
     * dropped unless added manually. The rest get a snapshot of limit, overrides, eat speed,
     * source, tags and stack rule. The list is sorted by match rank, then id.
     */
    private void rebuildItemCache() {
        List<ItemInfo> out = new ArrayList<>();
        String q = this.searchBox == null ? "" : this.searchBox.getValue().trim();
        FoodDetectionManager.ensureLoaded();
        List<ResourceLocation> knownTags = knownTagSuggestions();
        for (String idText : FoodDetectionManager.allFoodIds()) {
            ResourceLocation id = ResourceLocation.tryParse(idText);
            if (id == null) continue;
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) continue;
            ItemStack stack = new ItemStack(item);
            if (!this.filter.accept(id, stack)) continue;
            String name = stack.getHoverName().getString();
            List<FoodCategory> cats = FoodCategoryManager.categoriesContaining(stack);
            // Joined category ids, or a dash when there are none; buildItemTooltip splits this
            // string again.
            String categories = cats.isEmpty() ? "—" : cats.stream().map(FoodCategory::id).collect(Collectors.joining(", "));
            if (!matchesSmartSearch(q, id, name, categories, stack)) continue;
            double nutrition = FoodItemRules.visibleNutritionDouble(stack);
            boolean manual = FoodDetectionManager.isManual(id.toString());
            if (nutrition <= 0.0D && !manual) continue;
            int limit = stackLimit(stack);
            boolean stackOverride = hasItemOverride(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, id);
            boolean eatTimeOverride = hasItemOverride(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides, id);
            double eatSpeed = eatTimeMultiplier(stack, cats, id);
            String status = FoodDetectionManager.sourceLabel(id.toString());
            List<String> tags = matchingTags(stack, knownTags);
            String stackRule = resolveStackRule(stack, nutrition, cats, id);
            out.add(new ItemInfo(stack, id.toString(), name, id.getNamespace(), nutrition, limit, eatSpeed, categories, tags, item instanceof BlockItem, status, manual, stackOverride, eatTimeOverride, stackRule));
        }
        String sortQuery = q.trim().toLowerCase(Locale.ROOT);
        out.sort(Comparator
                .comparingInt((ItemInfo info) -> itemMatchRank(sortQuery, ResourceLocation.tryParse(info.id()), info.name()))
                .thenComparing(ItemInfo::id));
        this.cachedItems = out;
        updateSearchMessage(q, out.isEmpty());
    }


    /**
     * For @ queries only the namespace is ranked. Otherwise an exact id, path or name ranks 0, and
     * a path or name prefix ranks 1, as does an id prefix when the query has a colon. Example:
     * "bread" against minecraft:bread matches the path exactly and ranks 0.
     */
    private int itemMatchRank(String q, ResourceLocation id, String name) {
        if (q == null || q.isBlank() || id == null) return 50;
        String needle = q.startsWith("@") ? q.substring(1).trim() : q;
        String idText = id.toString().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
        String lowerName = name.toLowerCase(Locale.ROOT);
        if (q.startsWith("@")) {
            if (namespace.equals(needle)) return 0;
            if (namespace.startsWith(needle)) return 1;
            return 2;
        }
        if (idText.equals(needle) || path.equals(needle) || lowerName.equals(needle)) return 0;
        if (path.startsWith(needle) || lowerName.startsWith(needle) || (needle.contains(":") && idText.startsWith(needle))) return 1;
        return 2;
    }

    /**
     * A query with a colon is matched against the full id. Other queries match the path or name as
     * substrings, or match the path with _ and - read as spaces. Example: "golden carrot" matches
     * the path golden_carrot.
     */
    private boolean matchesNormalItemSearch(String query, ResourceLocation id, String name) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return true;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        String itemName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (q.contains(":")) return id.toString().toLowerCase(Locale.ROOT).contains(q);
        String normalizedQ = q.replace('_', ' ').replace('-', ' ');
        String normalizedPath = path.replace('_', ' ').replace('-', ' ');
        return path.contains(q) || itemName.contains(q) || normalizedPath.contains(normalizedQ);
    }

    private boolean matchesSmartSearch(String query, ResourceLocation id, String name, String categories, ItemStack stack) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return true;
        // An @ with nothing after it matches no item, which leaves the grid empty until a
        // namespace is typed.
        if (q.startsWith("@")) {
            String wanted = q.substring(1).trim();
            return !wanted.isEmpty() && id.getNamespace().toLowerCase(Locale.ROOT).contains(wanted);
        }
        if (q.startsWith("#")) {
            // A # query is matched by exact tag membership, not by part of a tag name.
            ResourceLocation tagId = ResourceLocation.tryParse(q.substring(1));
            return tagId != null && stack.is(TagKey.create(Registries.ITEM, tagId));
        }
        if (q.contains(":")) return id.toString().toLowerCase(Locale.ROOT).contains(q) || name.toLowerCase(Locale.ROOT).contains(q);
        return matchesNormalItemSearch(q, id, name);
    }

    /**
     * Shows a hint only for @ or # queries with text after the prefix that found nothing.
     */
    private void updateSearchMessage(String query, boolean noResults) {
        String q = query.trim();
        if (q.startsWith("@") && noResults && q.length() > 1) this.searchMessage = Component.translatable("spice_of_life_berry.editor.search.mod_not_found", q);
        else if (q.startsWith("#") && noResults && q.length() > 1) this.searchMessage = Component.translatable("spice_of_life_berry.editor.search.tag_not_found", q);
        else this.searchMessage = Component.empty();
    }

    /**
     * Uses the rule limit when FoodItemRules gives one, otherwise the item's own limit, which is
     * also used if the lookup throws.
     */
    private int stackLimit(ItemStack stack) {
        try {
            OptionalInt limit = FoodItemRules.maxStackSize(stack);
            return limit.orElse(stack.getMaxStackSize());
        } catch (Exception ex) {
            return stack.getMaxStackSize();
        }
    }

    /**
     * Used for filtering categories. @ and # queries pass everything, since they are meant for
     * item and tag searches.
     */
    private boolean matchesPlainSearch(String value) {
        String q = this.searchBox == null ? "" : this.searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        if (q.startsWith("@") || q.startsWith("#")) return true;
        return q.isEmpty() || value.toLowerCase(Locale.ROOT).contains(q);
    }

    /**
     * Shows a barrier item when the id does not parse or is not registered, so a bad icon stays
     * visible in the list.
     */
    private ItemStack stackFromId(String idText) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) return new ItemStack(Items.BARRIER);
        return new ItemStack(BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BARRIER));
    }

    /**
     * A narrower margin on screens under 360 px wide.
     */
    private int margin() { return this.width < 360 ? 6 : 12; }

    /**
     * Handles the popup first: its scrollbar strip, then its rows. A click outside the search box
     * then closes the popup and lets the click continue. After that come the category list and the
     * item grids.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOverSuggestions(mouseX, mouseY)) {
            int sx = this.searchBox.getX();
            int sy = this.searchBox.getY() + this.searchBox.getHeight() + 2;
            int rowH = 22;
            int maxVisible = Math.min(9, Math.max(3, (this.height - sy - 34) / rowH));
            int visible = Math.min(maxVisible, this.suggestions.size());
            int sw = Math.min(Math.max(this.searchBox.getWidth(), 240), this.width - sx - margin());
            if (mouseX >= sx + sw - 8 && mouseX <= sx + sw && this.suggestions.size() > visible) {
                this.draggingSuggestionScrollbar = true;
                this.suggestionScroll = scrollFromMouse(mouseY, sy, sy + visible * rowH + 4, this.suggestions.size(), visible);
                return true;
            }
            // Rows start 4 px below the box: the 2 px popup offset plus the 2 px row inset used in
            // renderSuggestions.
            int y = this.searchBox.getY() + this.searchBox.getHeight() + 4;
            int idx = ((int) mouseY - y) / rowH + this.suggestionScroll;
            if (idx >= 0 && idx < this.suggestions.size()) { this.selectedSuggestion = idx; applySelectedSuggestion(); return true; }
        }
        // Removing focus keeps the box from reopening suggestions on the next typed key. The click
        // is not consumed, so it can still select something below.
        if (button == 0 && this.suggestionsVisible && !isMouseOverSearchBox(mouseX, mouseY)) { clearSuggestions(); if (this.searchBox != null) this.searchBox.setFocused(false); setFocused(null); }

        int margin = margin();
        int left = margin;
        int top = HEADER_H;
        int right = this.width - margin;
        int bottom = this.height - FOOTER_H;
        if (button == 0) {
            if (this.tab == Tab.CATEGORIES) {
                RectArea listArea = categoryListArea(left, top, right, bottom);
                // The last 8 px of the list act as the scrollbar strip. It only takes the click
                // when there is more to scroll.
                if (mouseX >= listArea.right() - 8 && mouseX <= listArea.right() && mouseY >= listArea.top() && mouseY <= listArea.bottom()) {
                    List<FoodCategory> categories = filteredCategories();
                    int visible = Math.max(1, (listArea.bottom() - listArea.top()) / ROW_H);
                    if (categories.size() > visible) {
                        this.draggingCategoryScrollbar = true;
                        this.categoryScroll = scrollFromMouse(mouseY, listArea.top(), listArea.bottom(), categories.size(), visible);
                        return true;
                    }
                }
                if (mouseX >= listArea.left() && mouseX <= listArea.right() && mouseY >= listArea.top() && mouseY <= listArea.bottom()) {
                    List<FoodCategory> categories = filteredCategories();
                    int index = ((int) mouseY - listArea.top()) / ROW_H + this.categoryScroll;
                    if (index >= 0 && index < categories.size()) { this.selectedCategoryId = categories.get(index).id(); setEditorMessage(Component.empty()); return true; }
                }
            } else if (this.tab == Tab.FOOD || this.tab == Tab.STACKS || this.tab == Tab.EATING_SPEED) {
                // The food tab and the override tabs have different grid geometry; both must match
                // what render draws.
                GridMetrics metrics = this.tab == Tab.FOOD ? foodTabGridMetrics(left, top, right, bottom) : stacksTabGridMetrics(left, top, right, bottom);
                int totalRows = gridTotalRows(metrics);
                if (mouseX >= metrics.right() && mouseX <= metrics.right() + 8 && mouseY >= metrics.top() && mouseY <= metrics.bottom() && totalRows > metrics.rowsVisible()) {
                    this.draggingItemScrollbar = true;
                    this.scroll = scrollFromMouse(mouseY, metrics.top(), metrics.bottom(), totalRows, metrics.rowsVisible());
                    return true;
                }
                int index = foodGridIndexAt(mouseX, mouseY, metrics);
                if (index >= 0) {
                    // On the food tab a click opens the editor at once. On the override tabs it
                    // changes the selection instead.
                    if (this.tab == Tab.FOOD) {
                        this.selectedFoodId = this.cachedItems.get(index).id();
                        if (this.minecraft != null) this.minecraft.setScreen(new FoodEditScreen(this, this.selectedFoodId));
                    } else {
                        handleFoodGridSelection(index);
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        int margin = margin();
        int left = margin;
        int top = HEADER_H;
        int right = this.width - margin;
        int bottom = this.height - FOOTER_H;
        if (this.draggingSuggestionScrollbar && this.searchBox != null) {
            int sy = this.searchBox.getY() + this.searchBox.getHeight() + 2;
            int rowH = 22;
            // The visible count here is not yet capped by the number of suggestions; the min in
            // the call below applies that cap.
            int visible = Math.min(9, Math.max(3, (this.height - sy - 34) / rowH));
            this.suggestionScroll = scrollFromMouse(mouseY, sy, sy + visible * rowH + 4, this.suggestions.size(), Math.min(visible, this.suggestions.size()));
            return true;
        }
        if (this.draggingCategoryScrollbar) {
            RectArea listArea = categoryListArea(left, top, right, bottom);
            int visible = Math.max(1, (listArea.bottom() - listArea.top()) / ROW_H);
            this.categoryScroll = scrollFromMouse(mouseY, listArea.top(), listArea.bottom(), filteredCategories().size(), visible);
            return true;
        }
        if (this.draggingItemScrollbar) {
            // Picks the grid geometry of the active tab so the drag maps onto the same track that
            // was pressed.
            GridMetrics metrics = this.tab == Tab.CATEGORIES ? categoriesTabGridMetrics(left, top, right, bottom) : this.tab == Tab.FOOD ? foodTabGridMetrics(left, top, right, bottom) : stacksTabGridMetrics(left, top, right, bottom);
            int totalRows = gridTotalRows(metrics);
            this.scroll = scrollFromMouse(mouseY, metrics.top(), metrics.bottom(), totalRows, metrics.rowsVisible());
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Every drag ends on any button release, whichever scrollbar was held.
        this.draggingItemScrollbar = false;
        this.draggingCategoryScrollbar = false;
        this.draggingSuggestionScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Each wheel event moves one row or line in the direction of its sign, whatever its size. On
     * the categories tab the wheel scrolls the list when over it, and the shared grid scroll
     * elsewhere.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isMouseOverSuggestions(mouseX, mouseY)) {
            int y = this.searchBox.getY() + this.searchBox.getHeight() + 2;
            int rowH = 22;
            int visible = Math.min(9, Math.max(3, (this.height - y - 34) / rowH));
            int max = Math.max(0, this.suggestions.size() - visible);
            this.suggestionScroll = clamp(this.suggestionScroll - (int) Math.signum(verticalAmount), 0, max);
            // Pulls the highlighted suggestion back inside the visible window so keyboard moves
            // start from a row on screen.
            this.selectedSuggestion = clamp(this.selectedSuggestion, this.suggestionScroll, Math.min(Math.max(0, this.suggestions.size() - 1), this.suggestionScroll + visible - 1));
            return true;
        }
        int margin = margin();
        int left = margin;
        int top = HEADER_H;
        int right = this.width - margin;
        int bottom = this.height - FOOTER_H;
        if (this.tab == Tab.CATEGORIES) {
            RectArea listArea = categoryListArea(left, top, right, bottom);
            if (mouseX >= listArea.left() && mouseX <= listArea.right() && mouseY >= listArea.top() && mouseY <= listArea.bottom()) {
                int visible = Math.max(1, (listArea.bottom() - listArea.top()) / ROW_H);
                int max = Math.max(0, filteredCategories().size() - visible);
                this.categoryScroll = clamp(this.categoryScroll - (int) Math.signum(verticalAmount), 0, max);
                return true;
            }
            GridMetrics metrics = categoriesTabGridMetrics(left, top, right, bottom);
            int totalRows = gridTotalRows(metrics);
            this.scroll = clamp(this.scroll - (int) Math.signum(verticalAmount), 0, Math.max(0, totalRows - metrics.rowsVisible()));
            return true;
        }
        if (this.tab == Tab.FOOD || this.tab == Tab.STACKS || this.tab == Tab.EATING_SPEED) {
            GridMetrics metrics = this.tab == Tab.FOOD ? foodTabGridMetrics(left, top, right, bottom) : stacksTabGridMetrics(left, top, right, bottom);
            int totalRows = gridTotalRows(metrics);
            this.scroll = clamp(this.scroll - (int) Math.signum(verticalAmount), 0, Math.max(0, totalRows - metrics.rowsVisible()));
            return true;
        }
        int rowH = 12;
        // An estimate of the diagnostics lines that fit; renderSimpleScrollableLines clamps the
        // scroll exactly on the next frame.
        int visible = Math.max(1, (this.height - FOOTER_H - 96 - 8) / rowH);
        int max = Math.max(0, scrollableCountForCurrentTab() - visible);
        this.scroll = clamp(this.scroll - (int) Math.signum(verticalAmount), 0, max);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.searchBox != null && this.searchBox.isFocused() && this.suggestionsVisible && !this.suggestions.isEmpty()) {
            if (keyCode == GLFW.GLFW_KEY_DOWN) {
                int y = this.searchBox.getY() + this.searchBox.getHeight() + 2; int visible = Math.min(9, Math.max(3, (this.height - y - 34) / 22));
                this.selectedSuggestion = clamp(this.selectedSuggestion + 1, 0, this.suggestions.size() - 1);
                // Scrolls one row when the highlight moves past the bottom of the window.
                if (this.selectedSuggestion >= this.suggestionScroll + visible) this.suggestionScroll++;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_UP) {
                this.selectedSuggestion = clamp(this.selectedSuggestion - 1, 0, this.suggestions.size() - 1);
                if (this.selectedSuggestion < this.suggestionScroll) this.suggestionScroll = this.selectedSuggestion;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_TAB || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) return applySelectedSuggestion();
            // Escape hides the popup and is consumed, so the screen stays open.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { this.suggestionsVisible = false; return true; }
        }
        // On the categories tab Ctrl+A selects every item in the current grid as the source for
        // bulk adding.
        if (hasControlDown() && keyCode == GLFW.GLFW_KEY_A && this.tab == Tab.CATEGORIES) {
            selectVisibleFoods();
            return true;
        }
        // Escape clears a food selection first; the next Escape goes to the default handling.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && !this.selectedFoodIds.isEmpty()) {
            clearFoodSelection();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) { boolean handled = super.charTyped(codePoint, modifiers); this.rebuildSuggestions(); return handled; }

    @Override
    public void onClose() { if (this.minecraft != null) this.minecraft.setScreen(parent); }

    /**
     * When min is greater than max the result is min. Example: clamp(5, 0, -1) gives 0.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * A valid custom hex colour wins. Otherwise the twelve built-in ids have fixed colours, and
     * any other id gets a colour derived from its hash.
     */
    private static int categoryColor(FoodCategory category) {
        if (category == null) return 0xFF888888;
        Integer custom = parseHexColor(category.color());
        if (custom != null) return 0xFF000000 | (custom & 0x00FFFFFF);
        return categoryColor(category.id());
    }

    private static int categoryColor(String id) {
        if (id == null) return 0xFF888888;
        return switch (id) {
            case "watery" -> 0xFF5FA8E8;
            case "grain" -> 0xFFD8B45A;
            case "heavy_meat" -> 0xFFC45A4A;
            case "fruits" -> 0xFFE66A7A;
            case "vegetables" -> 0xFF5EBB5B;
            case "fish" -> 0xFF5AAFC8;
            case "soups" -> 0xFFD18A48;
            case "drinks" -> 0xFF7EC8D4;
            case "sweets" -> 0xFFE49AD6;
            case "baked" -> 0xFFC98F53;
            case "mushroom" -> 0xFF9B7A58;
            case "dairy" -> 0xFFE8E2C0;
            default -> fallbackCategoryColor(id);
        };
    }

    /**
     * Accepts exactly six hex digits with an optional leading #, so alpha and short forms give
     * null. Example: "#ff8800" gives 0xFF8800.
     */
    private static Integer parseHexColor(String color) {
        if (color == null || color.isBlank()) return null;
        String text = color.trim();
        if (text.startsWith("#")) text = text.substring(1);
        if (!text.matches("[0-9a-fA-F]{6}")) return null;
        try {
            return Integer.parseInt(text, 16);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Each channel is 96 plus a 6-bit slice of the hash, which keeps it in 96..159 so the strip is
     * neither too dark nor too bright. Example: hash 0 gives grey 96, 96, 96.
     */
    private static int fallbackCategoryColor(String id) {
        int hash = id == null ? 0 : id.hashCode();
        int r = 96 + Math.abs(hash & 0x3F);
        int g = 96 + Math.abs((hash >> 6) & 0x3F);
        int b = 96 + Math.abs((hash >> 12) & 0x3F);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
    /**
     * Keeps the result at most max characters, ending in an ellipsis. Example: clip("abcdef", 4)
     * gives "abc…".
     */
    private static String clip(String s, int max) { return s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "…"; }
    private static String valueOrDefault(Object value) { return value == null ? "—" : String.valueOf(value); }
    /**
     * Returns the fallback when reading the config throws.
     */
    private static int safeInt(IntGetter getter, int fallback) { try { return getter.get(); } catch (Exception ignored) { return fallback; } }
    private static double safeDouble(DoubleGetter getter, double fallback) { try { return getter.get(); } catch (Exception ignored) { return fallback; } }
    private static String safeString(StringGetter getter, String fallback) { try { return getter.get(); } catch (Exception ignored) { return fallback; } }
    private static List<? extends String> safeList(ListGetter getter) { try { return getter.get(); } catch (Exception ignored) { return List.of(); } }
    /**
     * Small getter interfaces so the safe helpers can take lambdas that read config values.
     */
    private interface IntGetter { int get(); }
    private interface DoubleGetter { double get(); }
    private interface StringGetter { String get(); }
    private interface ListGetter { List<? extends String> get(); }

    private static Tab[] mainTabs() {
        // Every tab gets a button in init; the tab bar is laid out for all five.
        return Tab.values();
    }

    /**
     * Each key forms the tab's title and tooltip translation keys.
     */
    private enum Tab {
        FOOD("food"),
        CATEGORIES("categories"),
        STACKS("stacks"),
        EATING_SPEED("eating_speed"),
        DIAGNOSTICS("diagnostics");
        private final String key;
        Tab(String key) { this.key = key; }
        Component title() { return Component.translatable("spice_of_life_berry.editor.tab." + key); }
        Component tooltip() { return Component.translatable("spice_of_life_berry.editor.tooltip.tab." + key); }
    }

    private enum Filter {
        ALL("all"),
        VANILLA("vanilla"),
        MODDED("modded"),
        UNCATEGORIZED("uncategorized"),
        CUSTOM("custom");
        private final String key;
        Filter(String key) { this.key = key; }
        Component title() { return Component.translatable("spice_of_life_berry.editor.filter." + key); }
        /**
         * Moves to the next constant and wraps from the last to the first.
         */
        Filter next() { return values()[(ordinal() + 1) % values().length]; }
        boolean accept(ResourceLocation id, ItemStack stack) {
            return switch (this) {
                case ALL -> true;
                case VANILLA -> "minecraft".equals(id.getNamespace());
                case MODDED -> !"minecraft".equals(id.getNamespace());
                case UNCATEGORIZED -> FoodCategoryManager.categoriesContaining(stack).isEmpty();
                // CUSTOM shows items with a stack or eat-time override, or added by hand.
                case CUSTOM -> hasOverride(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, id)
                        || hasOverride(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides, id)
                        || FoodDetectionManager.isManual(id.toString());
            };
        }
        /**
         * Static so the enum can check overrides without a screen instance; it matches entries the
         * same way as hasItemOverride.
         */
        private static boolean hasOverride(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> value, ResourceLocation id) {
            try {
                String prefix = id.toString() + "=";
                for (String s : value.get()) if (s.trim().startsWith(prefix)) return true;
            } catch (Exception ignored) { }
            return false;
        }
    }

    /**
     * value is the exact text put into the search box when the suggestion is applied.
     */
    private record SearchSuggestion(String value, Component title, Component detail, ItemStack stack) { }

    /**
     * Data for one grid cell and its tooltip, taken when the cache was built; config changes show
     * only after the next rebuild.
     */
    private record ItemInfo(ItemStack stack, String id, String name, String modId, double nutrition, int stackLimit, double eatSpeed, String categories, List<String> tags, boolean foodBlock, String status, boolean manual, boolean stackOverride, boolean eatTimeOverride, String stackRule) { }
}
