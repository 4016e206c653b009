/*
 * Screen for choosing a set of food items from a scrollable icon grid. The food ids from
 * FoodDetectionManager are filtered by the search box, ranked and kept in cachedFoods, and the
 * grid shows that cache. Rendering, clicks, drags and wheel scrolling each recompute the same
 * geometry from margin(), CELL, TOP and FOOTER, so pixel positions and cache indices stay in step.
 * The selection is an insertion-ordered set seeded from the initial items. Saving passes a copy of
 * it to onSave and returns to the parent screen, while Cancel and closing return without calling
 * onSave.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.FoodDetectionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

public final class CategoryFoodPickerScreen extends Screen {
    /**
     * Side length in pixels of one square grid cell, which holds a 16-pixel item icon inset by 4.
     */
    private static final int CELL = 24;
    /**
     * Grid area starts 2 pixels below this y, under the title bar and the search box at y 26 to
     * 46.
     */
    private static final int TOP = 54;
    /**
     * Height kept free at the bottom for the footer buttons, which sit at height - 26.
     */
    private static final int FOOTER = 34;
    private final Screen parent;
    private final Consumer<List<ResourceLocation>> onSave;
    /**
     * Insertion order is kept, so the saved list follows the order items were picked, and
     * duplicates are impossible. Items hidden by the current filter stay selected.
     */
    private final LinkedHashSet<ResourceLocation> selected = new LinkedHashSet<>();
    private EditBox searchBox;
    private List<ResourceLocation> cachedFoods = List.of();
    /**
     * Index of the first visible row, clamped on every render so it cannot pass the last page.
     */
    private int scroll;
    /**
     * Reset and set again during each grid render, with -1 when the mouse is over no icon.
     */
    private int hoveredIndex = -1;
    /**
     * Anchor for shift-click ranges, as an index into cachedFoods; -1 means there is no anchor.
     */
    private int lastClickedIndex = -1;
    private boolean draggingScrollbar;
    private Component message = Component.empty();

    public CategoryFoodPickerScreen(
            Screen parent,
            List<ResourceLocation> initialItems,
            Consumer<List<ResourceLocation>> onSave) {
        // Uses the default food-picker title.
        this(parent, initialItems, onSave, Component.translatable("spice_of_life_berry.editor.category.food_picker.title"));
    }

    public CategoryFoodPickerScreen(
            Screen parent,
            List<ResourceLocation> initialItems,
            Consumer<List<ResourceLocation>> onSave,
            Component title) {
        // A null title falls back to the same default title.
        super(title == null ? Component.translatable("spice_of_life_berry.editor.category.food_picker.title") : title);
        this.parent = parent;
        this.onSave = onSave;
        // A null initial list simply starts with nothing selected.
        if (initialItems != null) {
            selected.addAll(initialItems);
        }
    }

    @Override
    protected void init() {
        // init can run again, for example after a resize, so old widgets are removed before new
        // ones are added.
        clearWidgets();
        int margin = margin();
        // The search box is at most 320 pixels wide and shrinks to fit between the margins on
        // narrow windows.
        int searchW = Math.min(320, width - margin * 2);
        searchBox = new EditBox(font, margin, 26, searchW, 20, Component.translatable("spice_of_life_berry.editor.search"));
        searchBox.setHint(Component.translatable("spice_of_life_berry.editor.food_picker.search_hint"));
        searchBox.setMaxLength(Short.MAX_VALUE);
        // Each edit jumps back to the top row, because the old scroll position belongs to the
        // previous result list.
        searchBox.setResponder(value -> {
            scroll = 0;
            rebuildCache();
        });
        addRenderableWidget(searchBox);

        int footerY = height - 26;
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.select_all"), b -> selectVisible())
                .bounds(margin, footerY, 82, 20).build());
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.clear_selection"), b -> clearSelection())
                .bounds(margin + 88, footerY, 82, 20).build());
        // Cancel goes through onClose, which leaves without calling onSave.
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.cancel"), b -> onClose())
                .bounds(width - margin - 162, footerY, 78, 20).build());
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.save_selection"), b -> saveSelection())
                .bounds(width - margin - 78, footerY, 78, 20).build());
        // Builds the first result list, which with an empty query holds every known food.
        rebuildCache();
    }

    private void rebuildCache() {
        // The query is trimmed and lower-cased once here, so matches and matchRank can compare it
        // against lower-cased text directly.
        String q = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        // The food list is loaded before it is read.
        FoodDetectionManager.ensureLoaded();
        List<Entry> entries = new ArrayList<>();
        for (String idText : FoodDetectionManager.allFoodIds()) {
            ResourceLocation id = ResourceLocation.tryParse(idText);
            // Ids that do not parse, and ids with no registered item, are dropped silently.
            if (id == null) {
                continue;
            }
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            String name = stack.getHoverName().getString();
            if (!matches(q, id, name, stack)) {
                continue;
            }
            entries.add(new Entry(id, matchRank(q, id, name)));
        }
        // Lower rank comes first, then id text. For query "apple", minecraft:apple ranks 0 because
        // its path equals the needle, and minecraft:golden_apple ranks 2 because it only contains
        // it.
        entries.sort(Comparator.comparingInt(Entry::rank)
                .thenComparing(e -> e.id().toString()));
        cachedFoods = entries.stream().map(Entry::id).toList();
        // Indices from the old list mean nothing in the new one, so the shift-click anchor is
        // cleared.
        lastClickedIndex = -1;
    }

    private boolean matches(String q, ResourceLocation id, String name, ItemStack stack) {
        if (q == null || q.isBlank()) {
            return true;
        }
        if (q.startsWith("@")) {
            String mod = q.substring(1).trim();
            return !mod.isEmpty() && id.getNamespace().toLowerCase(Locale.ROOT).contains(mod);
        }
        if (q.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.tryParse(q.substring(1).trim());
            return tagId != null && stack.is(TagKey.create(Registries.ITEM, tagId));
        }
        return (id + " " + name).toLowerCase(Locale.ROOT).contains(q);
    }

    private int matchRank(String q, ResourceLocation id, String name) {
        // With no query every entry gets the same rank, so the sort falls back to id order.
        if (q == null || q.isBlank()) {
            return 50;
        }
        String needle = q.startsWith("@") ? q.substring(1).trim() : q;
        String idText = id.toString().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        String ns = id.getNamespace().toLowerCase(Locale.ROOT);
        String lowerName = name.toLowerCase(Locale.ROOT);
        // For namespace queries, an exact namespace ranks 0, a namespace prefix ranks 1 and
        // anything else ranks 2.
        if (q.startsWith("@")) {
            if (ns.equals(needle)) {
                return 0;
            }
            if (ns.startsWith(needle)) {
                return 1;
            }
            return 2;
        }
        // For other queries, an exact full id, path or display name ranks 0, a prefix of any of
        // them ranks 1, and a plain substring hit ranks 2.
        if (idText.equals(needle) || path.equals(needle) || lowerName.equals(needle)) {
            return 0;
        }
        if (idText.startsWith(needle) || path.startsWith(needle) || lowerName.startsWith(needle)) {
            return 1;
        }
        return 2;
    }

    /**
     * Adds every entry that passes the current filter, including rows scrolled out of view, to the
     * selection.
     */
    private void selectVisible() {
        selected.addAll(cachedFoods);
        message = Component.empty();
    }

    private void clearSelection() {
        selected.clear();
        message = Component.empty();
    }

    /**
     * Passes an immutable copy, so later edits in this screen cannot change the list onSave
     * received.
     */
    private void saveSelection() {
        if (onSave != null) {
            onSave.accept(List.copyOf(selected));
        }
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SettingsUi.drawScreenBackground(graphics, width, height);
        // Widgets draw over the background, the grid after them, and the tooltip last so it sits
        // on top of the icons.
        super.render(graphics, mouseX, mouseY, partialTick);
        SettingsUi.drawTitleBar(graphics, font, title, width);
        int left = margin();
        int right = width - margin();
        int top = TOP + 2;
        int bottom = height - FOOTER;
        renderGrid(graphics, mouseX, mouseY, left, top, right, bottom);
        if (hoveredIndex >= 0 && hoveredIndex < cachedFoods.size()) {
            ResourceLocation id = cachedFoods.get(hoveredIndex);
            graphics.renderTooltip(font, stackFromId(id), mouseX, mouseY);
        }
    }

    private void renderGrid(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int right, int bottom) {
        // Both counts are at least 1, and totalRows rounds up. At width 400 the margin is 14, so
        // 372 / 24 gives 15 columns, and 100 foods need 7 rows.
        int cols = Math.max(1, (right - left) / CELL);
        int rows = Math.max(1, (bottom - top) / CELL);
        int totalRows = Math.max(1, (cachedFoods.size() + cols - 1) / cols);
        // Clamping here catches a window resize or a shrunken result list that would otherwise
        // leave scroll past the last page.
        scroll = clamp(scroll, 0, Math.max(0, totalRows - rows));
        hoveredIndex = -1;
        graphics.fill(left - 2, top - 2, right, bottom, 0x22101010);
        int start = scroll * cols;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int index = start + row * cols + col;
                if (index >= cachedFoods.size()) {
                    // Once the list runs out, each later row also stops at its first cell.
                    break;
                }
                ResourceLocation id = cachedFoods.get(index);
                int x = left + col * CELL + 4;
                int y = top + row * CELL + 4;
                // The 22-pixel highlight box reaches 3 pixels beyond each side of the 16-pixel
                // icon. The selected tint is drawn first, and the hover tint is layered over it.
                boolean hover = mouseX >= x - 3 && mouseX <= x + 19 && mouseY >= y - 3 && mouseY <= y + 19;
                boolean isSelected = selected.contains(id);
                if (isSelected) {
                    graphics.fill(x - 3, y - 3, x + 19, y + 19, 0x3344AA66);
                }
                if (hover) {
                    graphics.fill(x - 3, y - 3, x + 19, y + 19, 0x335C86C8);
                    hoveredIndex = index;
                }
                graphics.renderItem(stackFromId(id), x, y);
            }
        }
        drawScrollbar(graphics, totalRows, rows, right - 5, top, bottom);
        if (cachedFoods.isEmpty()) {
            graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.search.no_results"), left + 6, top + 6, 0xD0D0D0, false);
        }
    }

    private void drawScrollbar(GuiGraphics graphics, int totalRows, int visibleRows, int x, int top, int bottom) {
        // No scrollbar is drawn when every row fits on screen.
        if (totalRows <= visibleRows) {
            return;
        }
        graphics.fill(x, top, x + 3, bottom, 0x55333333);
        int h = bottom - top;
        // Thumb height matches the visible share of the rows, with a minimum of 10 pixels. For h
        // 200 with 8 of 20 rows it is 80, and at scroll 6 of maxScroll 12 it sits 60 pixels below
        // top.
        int thumbH = Math.max(10, (h * visibleRows) / Math.max(visibleRows, totalRows));
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbY = top + ((h - thumbH) * clamp(scroll, 0, maxScroll) / maxScroll);
        graphics.fill(x, thumbY, x + 3, thumbY + thumbH, 0xFF9A9A9A);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects or drags. Other buttons go to the widgets.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        int left = margin();
        int right = width - margin();
        int top = TOP + 2;
        int bottom = height - FOOTER;
        int cols = Math.max(1, (right - left) / CELL);
        int rows = Math.max(1, (bottom - top) / CELL);
        int totalRows = Math.max(1, (cachedFoods.size() + cols - 1) / cols);
        // The 7-pixel strip at the right edge takes the scrollbar drag only when there is
        // something to scroll.
        if (mouseX >= right - 7 && mouseX <= right && mouseY >= top && mouseY <= bottom && totalRows > rows) {
            draggingScrollbar = true;
            setScrollFromMouse(mouseY, top, bottom, rows, totalRows);
            return true;
        }
        int index = gridIndexAt(mouseX, mouseY, left, top, right, bottom, cols);
        // Empty cells past the end of the list fall through to the normal widget handling.
        if (index < 0 || index >= cachedFoods.size()) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        toggleSelection(index);
        return true;
    }

    /**
     * A plain click flips one item. Because add returns false when the id is already present, that
     * id is removed instead.
     */
    private void toggleSelection(int index) {
        ResourceLocation id = cachedFoods.get(index);
        // Shift-click toggles the whole range since the last click: clears it if fully selected, fills it otherwise
        if (Screen.hasShiftDown() && lastClickedIndex >= 0 && lastClickedIndex < cachedFoods.size()) {
            int from = Math.min(lastClickedIndex, index);
            int to = Math.max(lastClickedIndex, index);
            boolean allSelected = true;
            for (int i = from; i <= to; i++) {
                if (!selected.contains(cachedFoods.get(i))) {
                    allSelected = false;
                    break;
                }
            }
            for (int i = from; i <= to; i++) {
                ResourceLocation rangeId = cachedFoods.get(i);
                if (allSelected) {
                    selected.remove(rangeId);
                } else {
                    selected.add(rangeId);
                }
            }
        } else if (!selected.add(id)) {
            selected.remove(id);
        }
        // The anchor moves to this click even after a range, so the next shift-click extends from
        // here.
        lastClickedIndex = index;
        message = Component.empty();
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Geometry is not stored between events, so it is computed again exactly as render does
        // it.
        if (draggingScrollbar) {
            int left = margin();
            int right = width - margin();
            int top = TOP + 2;
            int bottom = height - FOOTER;
            int cols = Math.max(1, (right - left) / CELL);
            int rows = Math.max(1, (bottom - top) / CELL);
            int totalRows = Math.max(1, (cachedFoods.size() + cols - 1) / cols);
            setScrollFromMouse(mouseY, top, bottom, rows, totalRows);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends a scrollbar drag.
        draggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int left = margin();
        int right = width - margin();
        int top = TOP + 2;
        int bottom = height - FOOTER;
        int cols = Math.max(1, (right - left) / CELL);
        int rows = Math.max(1, (bottom - top) / CELL);
        int totalRows = Math.max(1, (cachedFoods.size() + cols - 1) / cols);
        // Only the sign of the wheel amount is used, so each wheel event moves exactly one row,
        // and scrolling up lowers scroll. The event is always reported as handled.
        scroll = clamp(scroll - (int) Math.signum(verticalAmount), 0, Math.max(0, totalRows - rows));
        return true;
    }

    /**
     * Returns -1 outside the grid or below the last visible row. The index can still lie past the
     * list end, which the caller checks. With 15 columns and scroll 2, a point 50 pixels right of
     * left and 30 below top is column 2, row 1, giving index 47.
     */
    private int gridIndexAt(double mouseX, double mouseY, int left, int top, int right, int bottom, int cols) {
        if (mouseX < left || mouseX > right || mouseY < top || mouseY > bottom) {
            return -1;
        }
        int localX = (int) mouseX - left;
        int localY = (int) mouseY - top;
        int col = localX / CELL;
        int row = localY / CELL;
        int withinX = localX % CELL;
        int withinY = localY % CELL;
        // Rejects the partial column at the right edge when the width is not a multiple of CELL.
        if (col < 0 || col >= cols || row >= Math.max(1, (bottom - top) / CELL) || withinX >= CELL || withinY >= CELL) {
            return -1;
        }
        return scroll * cols + row * cols + col;
    }

    /**
     * Maps the pointer's share of the grid height onto the scroll range. With top 56, bottom 266,
     * mouseY 161 and maxScroll 12, t is 0.5 and scroll becomes 6.
     */
    private void setScrollFromMouse(double mouseY, int top, int bottom, int visibleRows, int totalRows) {
        int maxScroll = Math.max(0, totalRows - visibleRows);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        double t = (mouseY - top) / Math.max(1.0, bottom - top);
        scroll = clamp((int) Math.round(t * maxScroll), 0, maxScroll);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter, keypad Enter or Tab in the focused search box toggles the first result. With no
        // results these keys keep their default behaviour, so Tab still moves focus.
        if (searchBox != null && searchBox.isFocused()
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_TAB)
                && !cachedFoods.isEmpty()) {
            toggleSelection(0);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Returns to the parent without calling onSave, so changes made here are discarded.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * A null or unregistered id is drawn as a barrier item.
     */
    private ItemStack stackFromId(ResourceLocation id) {
        if (id == null) {
            return new ItemStack(Items.BARRIER);
        }
        return new ItemStack(BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BARRIER));
    }

    private int margin() {
        // Narrow windows under 360 pixels get a tighter margin.
        return width < 360 ? 8 : 14;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Pairs an id with its match rank only for sorting in rebuildCache.
     */
    private record Entry(ResourceLocation id, int rank) {
    }
}
