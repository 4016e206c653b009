/*
 * Lists item registry entries in a scrollable icon grid filtered by the search box, lets the user
 * select some, and passes the chosen ids to FoodDetectionManager as forced food entries.
 * rebuildCache recomputes the sorted id list whenever the query changes and after each add.
 * Rendering, clicking, dragging and wheel scrolling each recompute the same grid geometry from the
 * screen size, so hit-testing lines up with what was drawn. Selection is an ordered set of ids
 * plus an anchor index for shift-click ranges, and a dropdown under the focused search box shows
 * the first results. The Add button reports counts in the status message and runs the onChanged
 * callback; Cancel returns to the parent screen.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodItemRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Screen for forcing items into the food list. A search starting with "!" also lists
 * registry items that do not look like food; "@mod" filters by namespace and "#tag" by item tag.
 */
public final class AddManualFoodScreen extends Screen {
    /**
     * Side length in pixels of one grid slot; drawing, hit-testing and scroll math all divide by
     * it.
     */
    private static final int CELL = 24;
    private static final int TOP = 50;
    private static final int FOOTER = 62;

    private final Screen parent;
    private final Runnable onChanged;

    private EditBox searchBox;
    /**
     * Ids matching the current query in sorted order; grid, suggestion and anchor indices all
     * point into this list.
     */
    private List<ResourceLocation> cachedItems = List.of();
    /**
     * Scroll offset counted in whole grid rows, not pixels; renderGrid clamps it every frame.
     */
    private int scroll;
    /**
     * Recomputed by renderGrid on every frame; -1 means the pointer is over no item.
     */
    private int hoveredIndex = -1;
    /**
     * Single-id view of the selection, kept in step with selectedIds and used by addSelected only
     * when the set is empty.
     */
    private ResourceLocation selectedId;
    /**
     * Insertion order is kept, so items are added in the order they were clicked and repeated
     * clicks never duplicate an id.
     */
    private final LinkedHashSet<ResourceLocation> selectedIds = new LinkedHashSet<>();
    /**
     * Anchor for shift-click ranges; -1 means no anchor.
     */
    private int lastClickedIndex = -1;
    private Component message = Component.empty();
    /**
     * Set by a press on the scrollbar strip and cleared on any release, so drags only scroll after
     * starting there.
     */
    private boolean draggingScrollbar;

    public AddManualFoodScreen(Screen parent, Runnable onChanged) {
        super(Component.translatable("spice_of_life_berry.editor.add_item.title"));
        this.parent = parent;
        this.onChanged = onChanged;
    }

    @Override
    protected void init() {
        // init can run again, for example when the window is resized, so old widgets are cleared
        // first to avoid stacking duplicates.
        clearWidgets();
        int margin = margin();
        int searchW = Math.min(320, width - margin * 2);

        searchBox = new EditBox(font, margin, 26, searchW, 20, Component.translatable("spice_of_life_berry.editor.search"));
        searchBox.setHint(Component.translatable("spice_of_life_berry.editor.add_item.search_hint"));
        // Raised limit so long ids or tag queries are not cut off.
        searchBox.setMaxLength(32767);
        // Each edit returns to the first row, because the old offset may point past the end of the
        // new result list.
        searchBox.setResponder(value -> { scroll = 0; rebuildCache(); });
        addRenderableWidget(searchBox);

        int footerY = footerY();
        // Both buttons are 78 wide and right-aligned; 162 is two widths plus a 6 pixel gap, so
        // Cancel sits just left of Add.
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.cancel"), b -> onClose())
                .bounds(width - margin - 162, footerY, 78, 20).build());
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.add"), b -> addSelected())
                .bounds(width - margin - 78, footerY, 78, 20).build());

        rebuildCache();
    }

    private void rebuildCache() {
        String rawSearch = searchBox == null ? "" : searchBox.getValue();
        // The "!" prefix is read from the raw text here because cleanSearchQuery strips it.
        boolean forceAllItems = rawSearch != null && rawSearch.trim().startsWith("!");
        String q = cleanSearchQuery(rawSearch);
        // Make sure detection data is loaded before checking known food ids.
        FoodDetectionManager.ensureLoaded();

        List<Entry> entries = new ArrayList<>();
        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) continue;
            ItemStack stack = new ItemStack(item);
            // An item counts as food if it has a food component with visible nutrition above zero,
            // or if the detection data already knows its id.
            boolean looksLikeFood = (stack.get(DataComponents.FOOD) != null && FoodItemRules.visibleNutrition(stack) > 0)
                    || FoodDetectionManager.isKnownFoodId(id.toString());
            // Without the "!" prefix, items that do not look like food are never listed.
            if (!forceAllItems && !looksLikeFood) continue;
            String name = stack.getHoverName().getString();
            if (!matches(q, id, name, stack)) continue;
            // Non-food items get 20 added to their rank, so they always sort after food: food
            // ranks are 0 to 2 (50 for a blank query), non-food 20 to 22 (70).
            entries.add(new Entry(id, looksLikeFood ? matchRank(q, id, name) : matchRank(q, id, name) + 20));
        }
        // Equal ranks are ordered by full id string, which keeps the grid order stable between
        // rebuilds.
        entries.sort(Comparator.comparingInt(Entry::rank).thenComparing(e -> e.id().toString()));
        cachedItems = entries.stream().map(Entry::id).toList();
        // The anchor index referred to the old list, so it is dropped; selectedIds keeps its ids
        // across searches.
        lastClickedIndex = -1;
    }

    private boolean matches(String q, ResourceLocation id, String name, ItemStack stack) {
        q = cleanSearchQuery(q);
        // An empty or blank query matches every item.
        if (q == null || q.isBlank()) return true;
        if (q.startsWith("@")) {
            String mod = q.substring(1).trim();
            // "@" matches on namespace substring, so "@farm" matches any namespace containing
            // "farm"; a bare "@" matches nothing.
            return !mod.isEmpty() && id.getNamespace().toLowerCase(Locale.ROOT).contains(mod);
        }
        if (q.startsWith("#")) {
            // The text after "#" is parsed as a tag id; "#logs" parses to the minecraft namespace,
            // and text that cannot be parsed matches nothing.
            ResourceLocation tagId = ResourceLocation.tryParse(q.substring(1).trim());
            return tagId != null && stack.is(TagKey.create(Registries.ITEM, tagId));
        }
        // A query containing a colon is checked against the full id or the display name, so
        // "minecraft:app" finds minecraft:apple.
        if (q.contains(":")) return id.toString().toLowerCase(Locale.ROOT).contains(q) || name.toLowerCase(Locale.ROOT).contains(q);
        // Otherwise the path and the display name are joined with a space; the namespace is left
        // out, so a query matching only the namespace does not match.
        String text = (id.getPath() + " " + name).toLowerCase(Locale.ROOT);
        return text.contains(q);
    }

    /**
     * Ranks one matching item: 0 for an exact match, 1 for a prefix, 2 for any other match, 50 for
     * a blank query. For "apple", minecraft:apple gets 0, apple_pie 1 and golden_apple 2. A "#tag"
     * query keeps its "#" in the needle, so tag results mostly fall to rank 2 and sort by id.
     */
    private int matchRank(String q, ResourceLocation id, String name) {
        q = cleanSearchQuery(q);
        if (q == null || q.isBlank()) return 50;
        String needle = q.startsWith("@") ? q.substring(1).trim() : q;
        String idText = id.toString().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        String ns = id.getNamespace().toLowerCase(Locale.ROOT);
        String lowerName = name.toLowerCase(Locale.ROOT);
        if (q.startsWith("@")) {
            if (ns.equals(needle)) return 0;
            if (ns.startsWith(needle)) return 1;
            return 2;
        }
        if (idText.equals(needle) || path.equals(needle) || lowerName.equals(needle)) return 0;
        // The full id is only compared as a prefix when the needle has a colon, so
        // "minecraft:golden" ranks golden items 1.
        if (path.startsWith(needle) || lowerName.startsWith(needle) || (needle.contains(":") && idText.startsWith(needle))) return 1;
        return 2;
    }

    private String cleanSearchQuery(String raw) {
        // A null query becomes empty; the text is trimmed and lowercased, and then one leading "!"
        // and the spaces after it are removed.
        String q = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        if (q.startsWith("!")) q = q.substring(1).trim();
        return q;
    }

    private void addSelected() {
        LinkedHashSet<ResourceLocation> idsToAdd = new LinkedHashSet<>();
        // What to add is chosen in order: the selected set, then the single selected id, then the
        // search text read as an item id.
        if (!selectedIds.isEmpty()) idsToAdd.addAll(selectedIds);
        else if (selectedId != null) idsToAdd.add(selectedId);
        if (idsToAdd.isEmpty()) {
            String typed = cleanSearchQuery(searchBox == null ? "" : searchBox.getValue());
            // Typing "apple" with nothing selected parses to minecraft:apple and adds it if that
            // item is registered.
            ResourceLocation typedId = ResourceLocation.tryParse(typed);
            if (typedId != null && BuiltInRegistries.ITEM.getOptional(typedId).isPresent()) idsToAdd.add(typedId);
        }
        if (idsToAdd.isEmpty()) {
            message = Component.translatable("spice_of_life_berry.editor.add_item.select_first");
            return;
        }

        // added counts accepted ids, manual counts the accepted ids whose item has no food
        // component, and skipped counts unregistered ids and every other result.
        int added = 0;
        int skipped = 0;
        int manual = 0;
        for (ResourceLocation idToAdd : idsToAdd) {
            Item item = BuiltInRegistries.ITEM.getOptional(idToAdd).orElse(null);
            if (item == null) { skipped++; continue; }
            ItemStack stack = new ItemStack(item);
            boolean autoFood = stack.get(DataComponents.FOOD) != null;
            FoodDetectionManager.AddResult result = FoodDetectionManager.addForcedFoodEntry(idToAdd.toString());
            if (result == FoodDetectionManager.AddResult.ADDED_AUTO_FOOD || result == FoodDetectionManager.AddResult.ADDED_MANUAL_FOOD) {
                added++;
                if (!autoFood) manual++;
            } else skipped++;
        }
        // The selection is emptied after an add, so pressing Add a second time adds nothing until
        // something new is chosen.
        selectedIds.clear();
        selectedId = null;
        message = Component.translatable("spice_of_life_berry.editor.add_item.added_many", added, manual, skipped);
        if (onChanged != null) onChanged.run();
        // The list is rebuilt so food detection and ranks are recomputed after the add.
        rebuildCache();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SettingsUi.drawScreenBackground(graphics, width, height);
        // Widgets draw after the background; the grid, status text and suggestion dropdown draw
        // over them, and the tooltip comes last so nothing covers it.
        super.render(graphics, mouseX, mouseY, partialTick);
        SettingsUi.drawTitleBar(graphics, font, title, width);

        int left = margin();
        int right = width - margin();
        // This top edge must match the value used in mouseClicked, mouseDragged and mouseScrolled,
        // or clicks would hit the wrong slots.
        int top = 52;
        int selectedY = selectedStatusY();
        int messageY = messageStatusY();
        int bottom = gridBottom(top);

        renderGrid(graphics, mouseX, mouseY, left, top, right, bottom);
        graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.food.selected_count", selectedIds.size()), left, selectedY, 0xAADDAA, false);
        // The message starts after the selected-count text, at least 92 pixels in, or at that
        // text's width plus 14 when it is wider.
        int messageX = left + Math.max(92, font.width(Component.translatable("spice_of_life_berry.editor.food.selected_count", selectedIds.size())) + 14);
        if (!message.getString().isBlank()) graphics.drawString(font, trimToWidth(message, Math.max(40, right - messageX)), messageX, messageY, 0xFFDDA0, false);
        renderSuggestions(graphics, mouseX, mouseY);

        // hoveredIndex was just set by renderGrid, so the tooltip follows the slot drawn under the
        // pointer this frame.
        if (hoveredIndex >= 0 && hoveredIndex < cachedItems.size()) {
            ResourceLocation id = cachedItems.get(hoveredIndex);
            graphics.renderTooltip(font, stackFromId(id), mouseX, mouseY);
        }
    }

    private void renderGrid(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int right, int bottom) {
        // Example: width 400 gives margin 14 and a 372 pixel span, which fits 15 columns; 100
        // items then need ceil(100/15) = 7 rows.
        int cols = Math.max(1, (right - left) / CELL);
        int rows = Math.max(1, (bottom - top) / CELL);
        int totalRows = Math.max(1, (cachedItems.size() + cols - 1) / cols);
        // Clamping here keeps scroll valid after the list shrinks or the window is resized.
        scroll = clamp(scroll, 0, Math.max(0, totalRows - rows));
        hoveredIndex = -1;
        graphics.fill(left - 2, top - 2, right, bottom, 0x22101010);
        int start = scroll * cols;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int index = start + row * cols + col;
                if (index >= cachedItems.size()) break;
                ResourceLocation id = cachedItems.get(index);
                // Icons are 16 pixels, inset 4 into each slot; the 22 pixel highlight runs from 3
                // before to 19 after the icon origin.
                int x = left + col * CELL + 4;
                int y = top + row * CELL + 4;
                boolean hover = mouseX >= x - 3 && mouseX <= x + 19 && mouseY >= y - 3 && mouseY <= y + 19;
                boolean selected = selectedIds.contains(id);
                if (selected) graphics.fill(x - 3, y - 3, x + 19, y + 19, 0x335C86C8);
                // The hover tint is drawn after the selection tint, so a hovered selected slot
                // shows both.
                if (hover) { graphics.fill(x - 3, y - 3, x + 19, y + 19, 0x3344AA66); hoveredIndex = index; }
                graphics.renderItem(stackFromId(id), x, y);
            }
        }
        drawScrollbar(graphics, totalRows, rows, right - 5, top, bottom);
        if (cachedItems.isEmpty()) graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.search.no_results"), left + 6, top + 6, 0xD0D0D0, false);
    }

    private void drawScrollbar(GuiGraphics graphics, int totalRows, int visibleRows, int x, int top, int bottom) {
        if (totalRows <= visibleRows) return;
        graphics.fill(x, top, x + 3, bottom, 0x55333333);
        int h = bottom - top;
        // Thumb height is in proportion to the visible rows, at least 10 pixels. With a 200 pixel
        // track, 8 visible and 20 total rows, the thumb is 80 tall, and at scroll 6 of a 12
        // maximum it sits 60 pixels down.
        int thumbH = Math.max(10, h * visibleRows / Math.max(visibleRows, totalRows));
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbY = top + (h - thumbH) * clamp(scroll, 0, maxScroll) / maxScroll;
        graphics.fill(x, thumbY, x + 3, thumbY + thumbH, 0xFF9A9A9A);
    }

    private void hideSuggestions() {
        // Clearing focus on both the box and the screen makes renderSuggestions and
        // suggestionIndexAt return early, which hides the dropdown.
        if (searchBox != null) searchBox.setFocused(false);
        setFocused(null);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects or scrolls; other buttons go to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        int left = margin(), right = width - margin();
        int top = 52;
        int bottom = gridBottom(top);
        int cols = Math.max(1, (right - left) / CELL);
        int rows = Math.max(1, (bottom - top) / CELL);
        int totalRows = Math.max(1, (cachedItems.size() + cols - 1) / cols);
        int suggestionIndex = suggestionIndexAt(mouseX, mouseY);
        // The dropdown is tested first because it is drawn over the grid and must capture clicks
        // that land on it.
        if (suggestionIndex >= 0) { toggleSelection(suggestionIndex); return true; }
        // The scrollbar strip is the rightmost 7 pixels of the grid and only reacts when there are
        // more rows than fit.
        if (mouseX >= right - 7 && mouseX <= right && mouseY >= top && mouseY <= bottom && totalRows > rows) { draggingScrollbar = true; setScrollFromMouse(mouseY, top, bottom, rows, totalRows); return true; }
        // A click away from the focused search box closes the dropdown and then falls through to
        // the grid test.
        if (searchBox != null && searchBox.isFocused() && !searchBox.isMouseOver(mouseX, mouseY)) hideSuggestions();
        int index = gridIndexAt(mouseX, mouseY, left, top, right, bottom, cols);
        // gridIndexAt can return an index past the end of the list in the last row, so the size
        // check is needed here.
        if (index >= 0 && index < cachedItems.size()) { toggleSelection(index); return true; }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void toggleSelection(int index) {
        if (index < 0 || index >= cachedItems.size()) return;
        ResourceLocation id = cachedItems.get(index);
        // Shift-click with a valid anchor acts on the whole range: if every item from anchor to
        // click is selected the range is cleared, otherwise all of it is selected. Anchor 3 and
        // click 7 affects items 3 to 7.
        if (Screen.hasShiftDown() && lastClickedIndex >= 0 && lastClickedIndex < cachedItems.size()) {
            int from = Math.min(lastClickedIndex, index), to = Math.max(lastClickedIndex, index);
            boolean allSelected = true;
            for (int i = from; i <= to; i++) if (!selectedIds.contains(cachedItems.get(i))) { allSelected = false; break; }
            for (int i = from; i <= to; i++) {
                ResourceLocation rangeId = cachedItems.get(i);
                if (allSelected) selectedIds.remove(rangeId); else selectedIds.add(rangeId);
            }
        } else if (selectedIds.contains(id)) {
            selectedIds.remove(id);
            // Unselecting the anchor item clears the anchor so a later shift-click does not range
            // from an unselected item.
            if (lastClickedIndex == index) lastClickedIndex = -1;
        } else { selectedIds.add(id); lastClickedIndex = index; }
        // selectedId becomes the clicked id if it is still selected, otherwise the earliest
        // remaining selection.
        selectedId = selectedIds.isEmpty() ? null : (selectedIds.contains(id) ? id : selectedIds.iterator().next());
        // After any shift-click the clicked index becomes the new anchor, so ranges can be
        // chained.
        if (Screen.hasShiftDown()) lastClickedIndex = index;
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        // Selecting an item without a food component shows a warning that it will be added as a
        // manual food; any other click clears the message.
        if (selectedIds.contains(id) && item != null && new ItemStack(item).get(DataComponents.FOOD) == null) message = Component.translatable("spice_of_life_berry.editor.add_item.manual_warning", id.toString());
        else message = Component.empty();
    }

    private void renderSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        if (searchBox == null || !searchBox.isFocused()) return;
        String q = cleanSearchQuery(searchBox.getValue());
        // The dropdown lists the first entries of cachedItems, so suggestion row i and grid index
        // i are the same item.
        if (q.isBlank() || cachedItems.isEmpty()) return;
        int x = searchBox.getX();
        int y = searchBox.getY() + searchBox.getHeight() + 2;
        int w = Math.min(Math.max(searchBox.getWidth(), 260), width - x - margin());
        // Rows are 22 pixels; the count is the space above the footer divided by 22, at least 8
        // but never more than the number of results.
        int visible = Math.min(Math.max(8, (height - y - FOOTER - 8) / 22), cachedItems.size());
        // Moving 600 units forward in depth draws the dropdown above the item icons in the grid.
        graphics.pose().pushPose(); graphics.pose().translate(0.0F, 0.0F, 600.0F);
        graphics.fill(x, y, x + w, y + visible * 22 + 4, 0xF0101010);
        for (int i = 0; i < visible; i++) {
            ResourceLocation id = cachedItems.get(i);
            int rowY = y + 2 + i * 22;
            boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY <= rowY + 20;
            if (hover) graphics.fill(x + 1, rowY, x + w - 1, rowY + 20, 0x553B5D8F);
            graphics.renderItem(stackFromId(id), x + 4, rowY + 2);
            graphics.drawString(font, id.toString(), x + 24, rowY + 6, 0xFFFFFF, false);
        }
        border(graphics, x, y, x + w, y + visible * 22 + 4, 0xAAFFFFFF);
        graphics.pose().popPose();
    }

    /**
     * Repeats renderSuggestions' geometry exactly; both must change together or clicks will select
     * a row other than the one drawn.
     */
    private int suggestionIndexAt(double mouseX, double mouseY) {
        if (searchBox == null || !searchBox.isFocused()) return -1;
        String q = cleanSearchQuery(searchBox.getValue());
        if (q.isBlank() || cachedItems.isEmpty()) return -1;
        int x = searchBox.getX();
        int y = searchBox.getY() + searchBox.getHeight() + 2;
        int w = Math.min(Math.max(searchBox.getWidth(), 260), width - x - margin());
        int visible = Math.min(Math.max(8, (height - y - FOOTER - 8) / 22), cachedItems.size());
        if (mouseX < x || mouseX > x + w || mouseY < y || mouseY > y + visible * 22 + 4) return -1;
        // Rows start 2 pixels below the dropdown's top edge, matching the drawing offset.
        int idx = ((int)mouseY - y - 2) / 22;
        return idx >= 0 && idx < visible ? idx : -1;
    }

    private Component trimToWidth(Component component, int maxWidth) {
        String text = component == null ? "" : component.getString();
        // Text that already fits is returned unchanged, and null becomes an empty component.
        if (text.isBlank() || font.width(text) <= maxWidth) return component == null ? Component.empty() : component;
        // Keeps as much plain text as fits after room is reserved for "...", so styling is lost
        // when trimming.
        return Component.literal(font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...");
    }

    /**
     * Draws four 1 pixel edges on the inside of the rectangle from l,t to r,b.
     */
    private void border(GuiGraphics g, int l, int t, int r, int b, int c) { g.fill(l,t,r,t+1,c); g.fill(l,b-1,r,b,c); g.fill(l,t,l+1,b,c); g.fill(r-1,t,r,b,c); }

    /**
     * While dragging, the grid geometry is recomputed and the pointer height sets the scroll row
     * directly.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { if (draggingScrollbar) { int left = margin(), right = width - margin(); int top = 52, bottom = gridBottom(top); int cols = Math.max(1, (right - left) / CELL); int rows = Math.max(1, (bottom - top) / CELL); int totalRows = Math.max(1, (cachedItems.size() + cols - 1) / cols); setScrollFromMouse(mouseY, top, bottom, rows, totalRows); return true; } return super.mouseDragged(mouseX, mouseY, button, dragX, dragY); }
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) { draggingScrollbar = false; return super.mouseReleased(mouseX, mouseY, button); }
    /**
     * Each wheel event moves exactly one row, because only the sign of the amount is used; the
     * event is always consumed.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { int left = margin(), right = width - margin(); int top = 52, bottom = gridBottom(top); int cols = Math.max(1, (right - left) / CELL); int rows = Math.max(1, (bottom - top) / CELL); int totalRows = Math.max(1, (cachedItems.size() + cols - 1) / cols); scroll = clamp(scroll - (int)Math.signum(verticalAmount), 0, Math.max(0, totalRows - rows)); return true; }
    /**
     * Turns pointer coordinates into a list index, adding scroll times columns; the caller must
     * check the result against the list size.
     */
    private int gridIndexAt(double mouseX, double mouseY, int left, int top, int right, int bottom, int cols) { if (mouseX < left || mouseX > right || mouseY < top || mouseY > bottom) return -1; int localX = (int)mouseX - left; int localY = (int)mouseY - top; int col = localX / CELL; int row = localY / CELL; int withinX = localX % CELL; int withinY = localY % CELL; if (col < 0 || col >= cols || row >= Math.max(1, (bottom - top) / CELL) || withinX >= CELL || withinY >= CELL) return -1; return scroll * cols + row * cols + col; }
    /**
     * Maps the pointer's fraction of the track to a row. A 200 pixel track, pointer 50 pixels down
     * and a maximum of 12 gives round(0.25 × 12) = 3.
     */
    private void setScrollFromMouse(double mouseY, int top, int bottom, int visibleRows, int totalRows) { int maxScroll = Math.max(0, totalRows - visibleRows); if (maxScroll <= 0) { scroll = 0; return; } double t = (mouseY - top) / Math.max(1.0, (bottom - top)); scroll = clamp((int)Math.round(t * maxScroll), 0, maxScroll); }
    /**
     * While the search box is focused and there are results, any of three key codes toggles the
     * first result, the same item as the top suggestion.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { if (searchBox != null && searchBox.isFocused() && (keyCode == 258 || keyCode == 257 || keyCode == 335) && !cachedItems.isEmpty()) { toggleSelection(0); return true; } return super.keyPressed(keyCode, scanCode, modifiers); }
    /**
     * Closing goes back to the parent screen instead of leaving the menus.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    /**
     * Null or unregistered ids render as a barrier item, so drawing never fails on a stale id.
     */
    private ItemStack stackFromId(ResourceLocation id) { if (id == null) return new ItemStack(Items.BARRIER); return new ItemStack(BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BARRIER)); }
    private int footerY() { return height - 26; }
    private int selectedStatusY() { return footerY() - 18; }
    /**
     * Layout is stacked up from the bottom: at height 240 the footer is at 214, the selected count
     * at 196, the message at 184 and the grid ends at 174.
     */
    private int messageStatusY() { return selectedStatusY() - 12; }
    /**
     * The grid is always at least one cell tall, even on a very short screen.
     */
    private int gridBottom(int top) { return Math.max(top + CELL, messageStatusY() - 10); }
    private int margin() { return width < 360 ? 8 : 14; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Pairs an id with its rank only for sorting in rebuildCache; only ids are kept afterwards.
     */
    private record Entry(ResourceLocation id, int rank) {}
}
