/*
 * Lets the user attach food ids to unlock triggers and reports the result as "trigger=food|food"
 * rule strings. The constructor merges the supplied entries with the trigger ids found in the
 * incoming rules and parses those rules into foodsByTrigger. Each food edit or removal re-encodes
 * the whole map and passes it to onRulesChanged straight away. When any entry has a non-blank
 * rootId, the screen shows root tabs and a pannable, zoomable tree; otherwise it shows a
 * scrollable grid of cards. Rendering and click hit-testing use the same geometry helpers
 * (treeOrigin, the scale and unscale transforms, the card pitch), so a layout change must be made
 * in both places.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Searchable grid (or tree, when entries have root ids) of unlock triggers. Clicking an entry opens
 * a food picker; unlocks are written as "trigger=food|food" rules.
 */
public final class UnlockRulePickerScreen extends Screen {
    /**
     * Grid cards are 42 px tall with a 6 px gap, so one grid row takes 48 px; visibleRows, render
     * and mouseClicked all rely on this pitch.
     */
    private static final int CARD_HEIGHT = 42;
    private static final int CARD_GAP = 6;
    /**
     * The tab strip covers y 58 to 84. In tree mode, top() is 88 so the tree panel starts just
     * below the strip; in grid mode the panel starts at 58.
     */
    private static final int TAB_Y = 58;
    private static final int TAB_SIZE = 26;
    private static final int TAB_GAP = 3;
    /**
     * The arrow buttons are 18 px wide, but an overflowing strip reserves 22 px on each side (44
     * in total) so the buttons and tabs do not touch.
     */
    private static final int TAB_NAV_WIDTH = 18;
    /**
     * Each wheel notch changes the zoom by one 0.10 step, clamped to the range 0.20 to 1.60.
     */
    private static final float MIN_TREE_ZOOM = 0.20F;
    private static final float MAX_TREE_ZOOM = 1.60F;
    private static final float TREE_ZOOM_STEP = 0.10F;

    /** @param id trigger id, used as the rule key */
    public record Entry(String id, String name, String description, ItemStack icon, int frameColor,
                        String parentId, String rootId, float treeX, float treeY) {
        /**
         * Has no icon, a grey frame and no root, so an entry built this way only appears in the
         * grid layout; mergeEntries uses it for rule triggers that have no supplied entry.
         */
        public Entry(String id, String name, String description) {
            this(id, name, description, ItemStack.EMPTY, 0xFF8A8A8A, null, null, 0.0F, 0.0F);
        }

        public Entry(String id, String name, String description, ItemStack icon, int frameColor) {
            this(id, name, description, icon, frameColor, null, null, 0.0F, 0.0F);
        }
    }

    private final Screen parent;
    private final Component searchHint;
    private final Component emptyMessage;
    private final Consumer<List<String>> onRulesChanged;
    private final List<Entry> allEntries;
    private final List<String> treeRoots;
    private final boolean treeMode;
    /**
     * Insertion-ordered, so writeRules emits rules in the order they were read, with new triggers
     * appended. Values are immutable, and a trigger whose list would become empty is removed
     * instead of being stored empty.
     */
    private final LinkedHashMap<String, List<ResourceLocation>> foodsByTrigger = new LinkedHashMap<>();
    /**
     * Holds the grid's filtered entries; maxScroll and the grid click test index into it.
     */
    private List<Entry> visibleEntries = List.of();
    private EditBox searchBox;
    /**
     * Counts whole grid rows, not pixels.
     */
    private int scroll;
    /**
     * Pan offsets are in unscaled tree pixels and are added to the tree origin; selecting a tab
     * resets them to zero but leaves the zoom unchanged.
     */
    private int treePanX;
    private int treePanY;
    /**
     * Index into treeRoots of the leftmost visible tab.
     */
    private int treeTabScroll;
    private float treeZoom = 1.0F;
    private boolean treeDragging;
    private String selectedRoot;

    /**
     * allEntries must be built before treeRoots, because the roots are collected from it in its
     * sorted order; treeMode is fixed for the life of the screen.
     */
    public UnlockRulePickerScreen(Screen parent, Component title, Component searchHint, Component emptyMessage,
                                  List<Entry> entries, List<String> rules,
                                  Consumer<List<String>> onRulesChanged) {
        super(title);
        this.parent = parent;
        this.searchHint = searchHint;
        this.emptyMessage = emptyMessage;
        this.onRulesChanged = onRulesChanged;
        this.allEntries = mergeEntries(entries, rules);
        this.treeRoots = allEntries.stream()
                .map(Entry::rootId)
                .filter(id -> id != null && !id.isBlank())
                .distinct()
                .toList();
        this.treeMode = !treeRoots.isEmpty();
        this.selectedRoot = treeRoots.isEmpty() ? null : treeRoots.get(0);
        readRules(rules);
    }

    @Override
    protected void init() {
        // Clearing first stops a re-init, such as after a window resize, from stacking duplicate
        // widgets.
        clearWidgets();
        int margin = margin();
        searchBox = new EditBox(font, margin, 30, Math.max(100, width - margin * 2), 20,
                Component.translatable("spice_of_life_berry.editor.search"));
        searchBox.setHint(searchHint);
        // Every keystroke refilters the entries and, in tree mode, may switch the selected tab.
        searchBox.setResponder(value -> rebuildVisible());
        addRenderableWidget(searchBox);

        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.done"),
                        b -> onClose())
                .bounds((width - 110) / 2, height - 28, 110, 20).build());
        // Runs after each init so that scroll is clamped against the new row count and size.
        rebuildVisible();
    }

    /**
     * Parses rules into the map. For example, "t = a:b | c:d,c:d" gives key "t" with [a:b, c:d],
     * because the set drops repeats. Rules with no "=", a blank key or no parseable food are
     * skipped. A repeated key replaces the earlier list but keeps its original position.
     */
    private void readRules(List<String> rules) {
        if (rules == null) return;
        for (String raw : rules) {
            if (raw == null || raw.isBlank()) continue;
            String[] split = raw.split("=", 2);
            if (split.length != 2 || split[0].isBlank()) continue;
            LinkedHashSet<ResourceLocation> foods = new LinkedHashSet<>();
            // A leading separator produces an empty first token, which the isBlank check drops; a
            // token that ResourceLocation.tryParse rejects yields null and is skipped.
            for (String value : split[1].split("[|,;\\s]+")) {
                ResourceLocation id = value.isBlank() ? null : ResourceLocation.tryParse(value.trim());
                if (id != null) foods.add(id);
            }
            if (!foods.isEmpty()) {
                foodsByTrigger.put(split[0].trim(), List.copyOf(foods));
            }
        }
    }

    /**
     * Deduplicates entries by id, so a later entry with the same id replaces an earlier one. It
     * then adds a placeholder for each rule key not already present and sorts case-insensitively
     * by name, breaking ties by id.
     */
    private static List<Entry> mergeEntries(List<Entry> entries, List<String> rules) {
        LinkedHashMap<String, Entry> merged = new LinkedHashMap<>();
        if (entries != null) {
            for (Entry entry : entries) {
                if (entry != null && entry.id() != null && !entry.id().isBlank()) {
                    merged.put(entry.id(), entry);
                }
            }
        }
        if (rules != null) {
            for (String raw : rules) {
                if (raw == null || raw.isBlank()) continue;
                String id = raw.split("=", 2)[0].trim();
                if (!id.isBlank()) {
                    merged.putIfAbsent(id, new Entry(id, id, ""));
                }
            }
        }
        List<Entry> result = new ArrayList<>(merged.values());
        result.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER).thenComparing(Entry::id));
        return List.copyOf(result);
    }

    /**
     * The grid filter compares normalized strings. Because normalization removes spaces and
     * punctuation, the query "Iron Ingot" matches any entry whose id, name and description
     * together contain "ironingot".
     */
    private void rebuildVisible() {
        String query = normalizedSearch(searchBox == null ? "" : searchBox.getValue());
        List<Entry> result = new ArrayList<>();
        for (Entry entry : allEntries) {
            String haystack = normalizedSearch(entry.id() + " " + entry.name() + " " + entry.description());
            if (!query.isBlank() && !haystack.contains(query)) continue;
            result.add(entry);
        }
        visibleEntries = List.copyOf(result);
        // Only while a query is typed, the tree jumps to the root of the first match in sorted
        // order and scrolls that tab into view; clearing the search leaves the current tab
        // selected.
        if (treeMode && !query.isBlank() && !visibleEntries.isEmpty() && visibleEntries.get(0).rootId() != null) {
            selectedRoot = visibleEntries.get(0).rootId();
            ensureSelectedRootTabVisible();
        }
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the user's locale; "Golden_Apple!" becomes
     * "goldenapple".
     */
    private static String normalizedSearch(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /**
     * Opens the food picker with the current list. Its callback either removes the trigger (on an
     * empty selection) or stores a copy, then writes the rules at once, so no save is needed when
     * this screen closes.
     */
    private void editEntry(Entry entry) {
        if (minecraft == null) return;
        minecraft.setScreen(new CategoryFoodPickerScreen(this,
                foodsByTrigger.getOrDefault(entry.id(), List.of()),
                selected -> {
                    if (selected.isEmpty()) {
                        foodsByTrigger.remove(entry.id());
                    } else {
                        foodsByTrigger.put(entry.id(), List.copyOf(selected));
                    }
                    writeRules();
                },
                Component.translatable("spice_of_life_berry.editor.unlocks.unlockable_recipes.title")));
    }

    /**
     * Encodes each trigger as "key=ns:a|ns:b" using ResourceLocation.toString and passes an
     * immutable copy of the whole rule list to the callback.
     */
    private void writeRules() {
        List<String> encoded = new ArrayList<>();
        for (Map.Entry<String, List<ResourceLocation>> entry : foodsByTrigger.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            encoded.add(entry.getKey() + "=" + String.join("|",
                    entry.getValue().stream().map(ResourceLocation::toString).toList()));
        }
        if (onRulesChanged != null) {
            onRulesChanged.accept(List.copyOf(encoded));
        }
    }

    /**
     * 10 px margins below 460 px of screen width, 18 px otherwise; the tree and tab hit tests use
     * the same value as the renderer.
     */
    private int margin() {
        return width < 460 ? 10 : 18;
    }

    private int top() {
        return treeMode ? 88 : 58;
    }

    /**
     * Leaves room for the Done button, which sits at height - 28.
     */
    private int bottom() {
        return height - 36;
    }

    private int columns() {
        return width >= 520 ? 2 : 1;
    }

    /**
     * Adding one gap before dividing counts the last row without a trailing gap. Example: with a
     * height of 300 in grid mode, (264 - 58 + 6) / 48 = 4 rows, which need 186 of the 206
     * available px.
     */
    private int visibleRows() {
        return Math.max(1, (bottom() - top() + CARD_GAP) / (CARD_HEIGHT + CARD_GAP));
    }

    /**
     * Total rows are the entry count divided by columns, rounded up. Example: 9 entries in 2
     * columns make 5 rows, so with 4 visible rows the scroll can reach 1.
     */
    private int maxScroll() {
        return Math.max(0, (visibleEntries.size() + columns() - 1) / columns() - visibleRows());
    }

    /**
     * Measures all tabs side by side; for example, 10 roots need 10 × 26 + 9 × 3 = 287 px.
     */
    private boolean rootTabsOverflow() {
        int fullWidth = treeRoots.size() * TAB_SIZE + Math.max(0, treeRoots.size() - 1) * TAB_GAP;
        return fullWidth > width - margin() * 2;
    }

    /**
     * Removes the arrow reserve when the tabs overflow, then adds one gap before dividing.
     * Example: with width 300, the available space is 280 - 44 = 236, and (236 + 3) / 29 gives 8
     * tabs.
     */
    private int rootTabCapacity() {
        int available = width - margin() * 2 - (rootTabsOverflow() ? 44 : 0);
        return Math.max(1, (available + TAB_GAP) / (TAB_SIZE + TAB_GAP));
    }

    private int maxRootTabScroll() {
        return Math.max(0, treeRoots.size() - rootTabCapacity());
    }

    private int rootTabStripLeft() {
        return margin() + (rootTabsOverflow() ? 22 : 0);
    }

    private int rootTabStripRight() {
        return width - margin() - (rootTabsOverflow() ? 22 : 0);
    }

    /**
     * Centers only the tabs actually drawn, so near the end of the list, where fewer than the
     * capacity remain, the shorter run stays centered in the strip.
     */
    private int rootTabsStartX() {
        int count = Math.min(rootTabCapacity(), treeRoots.size() - treeTabScroll);
        int tabsWidth = count * TAB_SIZE + Math.max(0, count - 1) * TAB_GAP;
        return (rootTabStripLeft() + rootTabStripRight() - tabsWidth) / 2;
    }

    /**
     * Scrolls by the smallest amount that brings the tab into view. Example: with capacity 8,
     * scroll 0 and the selected index 10, the scroll becomes 3, showing tabs 3 to 10.
     */
    private void ensureSelectedRootTabVisible() {
        int selected = treeRoots.indexOf(selectedRoot);
        if (selected < 0) return;
        int capacity = rootTabCapacity();
        if (selected < treeTabScroll) treeTabScroll = selected;
        if (selected >= treeTabScroll + capacity) treeTabScroll = selected - capacity + 1;
        treeTabScroll = Mth.clamp(treeTabScroll, 0, maxRootTabScroll());
    }

    /**
     * Draws the background, then the widgets, then the title bar and the panel. When there are no
     * entries at all, the empty message replaces both layouts. Tree mode returns before the
     * no-results check, because its search dims nodes instead of hiding them.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SettingsUi.drawScreenBackground(graphics, width, height);
        super.render(graphics, mouseX, mouseY, partialTick);
        SettingsUi.drawTitleBar(graphics, font, title, width);

        int left = margin();
        int right = width - left;
        graphics.fill(left, top(), right, bottom(), 0xCC090909);
        SettingsUi.border(graphics, left, top(), right, bottom(), 0xFF777777);

        if (allEntries.isEmpty()) {
            graphics.drawCenteredString(font, emptyMessage, width / 2, top() + 14, 0xFFAAAAAA);
            return;
        }

        if (treeMode) {
            renderTree(graphics, mouseX, mouseY, left, right);
            return;
        }

        if (visibleEntries.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("spice_of_life_berry.editor.unlocks.picker.no_results"),
                    width / 2, top() + 14, 0xFFAAAAAA);
            return;
        }

        int columns = columns();
        // Splits the panel width among the columns after removing the gaps between them.
        int cardWidth = (right - left - CARD_GAP * (columns - 1)) / columns;
        for (int row = 0; row < visibleRows(); row++) {
            for (int column = 0; column < columns; column++) {
                // scroll shifts by whole rows, so the first visible card is entry scroll ×
                // columns.
                int index = (scroll + row) * columns + column;
                // Ends only the current row; later rows also break at once because their indices
                // are larger still.
                if (index >= visibleEntries.size()) break;
                Entry entry = visibleEntries.get(index);
                int x = left + column * (cardWidth + CARD_GAP);
                int y = top() + row * (CARD_HEIGHT + CARD_GAP);
                boolean hovered = mouseX >= x && mouseX < x + cardWidth
                        && mouseY >= y && mouseY < y + CARD_HEIGHT;
                int foodCount = foodsByTrigger.getOrDefault(entry.id(), List.of()).size();
                // A card with foods stays green even when hovered, so only its white border shows
                // hover.
                graphics.fill(x, y, x + cardWidth, y + CARD_HEIGHT,
                        foodCount > 0 ? 0xFF243A28 : (hovered ? 0xFF343434 : 0xFF202020));
                SettingsUi.border(graphics, x, y, x + cardWidth, y + CARD_HEIGHT,
                        hovered ? 0xFFFFFFFF : entry.frameColor());
                // A 24 px icon slot with the 16 px item inset 4 px inside it.
                graphics.fill(x + 4, y + 5, x + 28, y + 29, 0xFF101010);
                SettingsUi.border(graphics, x + 4, y + 5, x + 28, y + 29, entry.frameColor());
                if (!entry.icon().isEmpty()) {
                    graphics.renderItem(entry.icon(), x + 8, y + 9);
                }
                String count = Component.translatable(
                        "spice_of_life_berry.editor.unlocks.picker.food_count", foodCount).getString();
                int countWidth = font.width(count);
                // A blank name falls back to the id. The title is given the width left after the
                // count text plus 6 px, with a minimum of 30 px.
                String name = entry.name().isBlank() ? entry.id() : entry.name();
                int titleX = x + 34;
                int textRight = x + cardWidth - 5;
                graphics.drawString(font, font.plainSubstrByWidth(name,
                                Math.max(30, textRight - titleX - countWidth - 6)),
                        titleX, y + 5, 0xFFFFFFFF);
                graphics.drawString(font, count,
                        textRight - countWidth, y + 5, foodCount > 0 ? 0xFF8DDB91 : 0xFF999999);
                String description = entry.description().isBlank() ? entry.id() : entry.description();
                graphics.drawString(font, font.plainSubstrByWidth(description, Math.max(30, textRight - titleX)),
                        titleX, y + 17, 0xFFB8B8B8);
                graphics.drawString(font, font.plainSubstrByWidth(entry.id(), Math.max(30, cardWidth - 10)),
                        x + 5, y + 31, 0xFF777777);
            }
        }
    }

    /**
     * Clamps the tab scroll first, since a resize can change the capacity. byId serves both the
     * parent lookups and the tab icons.
     */
    private void renderTree(GuiGraphics graphics, int mouseX, int mouseY, int left, int right) {
        treeTabScroll = Mth.clamp(treeTabScroll, 0, maxRootTabScroll());
        Map<String, Entry> byId = new LinkedHashMap<>();
        for (Entry entry : allEntries) byId.put(entry.id(), entry);
        int firstTab = treeTabScroll;
        int lastTab = Math.min(treeRoots.size(), firstTab + rootTabCapacity());
        int tabX = rootTabsStartX();
        Entry hoveredTab = null;
        String hoveredTabRoot = null;
        // Clips the tabs to the strip between the arrow reserves.
        graphics.enableScissor(rootTabStripLeft(), TAB_Y, rootTabStripRight(), TAB_Y + TAB_SIZE);
        for (int i = firstTab; i < lastTab; i++) {
            String rootId = treeRoots.get(i);
            Entry root = byId.get(rootId);
            // A tab's icon comes from the entry whose id equals the root id, or otherwise from the
            // first entry under that root; a root matching neither is drawn as a blank tab that
            // shows no tooltip.
            if (root == null) {
                root = allEntries.stream()
                        .filter(candidate -> rootId.equals(candidate.rootId()))
                        .findFirst()
                        .orElse(null);
            }
            int x = tabX + (i - firstTab) * (TAB_SIZE + TAB_GAP);
            boolean selected = rootId.equals(selectedRoot);
            graphics.fill(x, TAB_Y, x + TAB_SIZE, TAB_Y + TAB_SIZE, selected ? 0xFF4A4A4A : 0xFF202020);
            SettingsUi.border(graphics, x, TAB_Y, x + TAB_SIZE, TAB_Y + TAB_SIZE,
                    selected ? 0xFFFFFFFF : 0xFF777777);
            if (root != null && !root.icon().isEmpty()) {
                graphics.renderItem(root.icon(), x + 5, TAB_Y + 5);
            }
            if (root != null && mouseX >= x && mouseX < x + TAB_SIZE
                    && mouseY >= TAB_Y && mouseY < TAB_Y + TAB_SIZE) {
                hoveredTab = root;
                hoveredTabRoot = rootId;
            }
        }
        graphics.disableScissor();
        // The arrows sit at the panel edges inside the reserved 22 px; they are greyed at the
        // scroll limits.
        if (rootTabsOverflow()) {
            renderTabNav(graphics, left, "<", treeTabScroll > 0);
            renderTabNav(graphics, right - TAB_NAV_WIDTH, ">", treeTabScroll < maxRootTabScroll());
        }

        String query = normalizedSearch(searchBox == null ? "" : searchBox.getValue());
        // Every node of the selected root is drawn; the search only darkens non-matching nodes.
        List<Entry> tree = allEntries.stream()
                .filter(candidate -> selectedRoot != null && selectedRoot.equals(candidate.rootId()))
                .toList();
        int[] origin = treeOrigin(left, right, tree);
        int originX = origin[0];
        int originY = origin[1];
        // Converting the mouse into unscaled tree space lets hover tests use the same 26 px
        // rectangles that drawing uses before scaling.
        double treeMouseX = unscaledTreeX(mouseX);
        double treeMouseY = unscaledTreeY(mouseY);

        graphics.enableScissor(left + 1, top() + 1, right, bottom());
        // Translating to the panel center, scaling, and translating back maps a point p to center
        // + (p - center) × zoom, the same formula scaledTreeX and scaledTreeY use.
        graphics.pose().pushPose();
        graphics.pose().translate(treeCenterX(), treeCenterY(), 0.0F);
        graphics.pose().scale(treeZoom, treeZoom, 1.0F);
        graphics.pose().translate(-treeCenterX(), -treeCenterY(), 0.0F);
        // Draws an elbow connector from parent center to child center (+13 is half of 26):
        // horizontal to the midpoint x, vertical, then horizontal. Parents outside the selected
        // root are skipped.
        for (Entry entry : tree) {
            if (entry.parentId() == null) continue;
            Entry parentEntry = byId.get(entry.parentId());
            if (parentEntry == null || !selectedRoot.equals(parentEntry.rootId())) continue;
            int x1 = originX + Math.round(parentEntry.treeX() * 30.0F) + 13;
            int y1 = originY + Math.round(parentEntry.treeY() * 28.0F) + 13;
            int x2 = originX + Math.round(entry.treeX() * 30.0F) + 13;
            int y2 = originY + Math.round(entry.treeY() * 28.0F) + 13;
            int middle = (x1 + x2) / 2;
            graphics.hLine(Math.min(x1, middle), Math.max(x1, middle), y1, 0xFF606060);
            graphics.vLine(middle, Math.min(y1, y2), Math.max(y1, y2), 0xFF606060);
            graphics.hLine(Math.min(middle, x2), Math.max(middle, x2), y2, 0xFF606060);
        }
        Entry hovered = null;
        for (Entry entry : tree) {
            // Culling compares the scaled rectangle with the panel, so off-screen nodes cost
            // neither a draw nor a hover.
            int x = originX + Math.round(entry.treeX() * 30.0F);
            int y = originY + Math.round(entry.treeY() * 28.0F);
            int scaledX = scaledTreeX(x);
            int scaledY = scaledTreeY(y);
            int scaledSize = Math.max(1, Math.round(26.0F * treeZoom));
            if (scaledX + scaledSize < left || scaledX > right
                    || scaledY + scaledSize < top() || scaledY > bottom()) continue;
            boolean matches = query.isBlank()
                    || normalizedSearch(entry.id() + entry.name() + entry.description()).contains(query);
            // Also requires the real mouse to be inside the panel, so nodes clipped by the scissor
            // cannot be hovered.
            boolean over = mouseX >= left && mouseX < right && mouseY >= top() && mouseY < bottom()
                    && treeMouseX >= x && treeMouseX < x + 26
                    && treeMouseY >= y && treeMouseY < y + 26;
            int foodCount = foodsByTrigger.getOrDefault(entry.id(), List.of()).size();
            graphics.fill(x, y, x + 26, y + 26, matches ? 0xFF202020 : 0xFF111111);
            SettingsUi.border(graphics, x, y, x + 26, y + 26,
                    over ? 0xFFFFFFFF : foodCount > 0 ? 0xFF55DD66 : entry.frameColor());
            if (!entry.icon().isEmpty()) {
                graphics.renderItem(entry.icon(), x + 5, y + 5);
            }
            // The bottom-right badge shows the food count capped at 9. The top-right red "x" marks
            // the area that treeDeleteAt accepts (x + 17 to x + 26, y to y + 10).
            if (foodCount > 0) {
                graphics.fill(x + 18, y + 18, x + 25, y + 25, 0xFF245C2A);
                graphics.drawCenteredString(font, Integer.toString(Math.min(9, foodCount)), x + 21, y + 18, 0xFFFFFFFF);
                graphics.fill(x + 18, y + 1, x + 25, y + 9, 0xFF7A2525);
                graphics.drawCenteredString(font, "x", x + 21, y + 1, 0xFFFFFFFF);
            }
            if (over) hovered = entry;
        }
        graphics.pose().popPose();
        graphics.disableScissor();
        // Drawn after popPose, so tooltips are not scaled; a node tooltip takes priority over a
        // tab tooltip.
        if (hovered != null) {
            renderTreeTooltip(graphics, hovered, mouseX, mouseY);
        } else if (hoveredTab != null) {
            renderTabTooltip(graphics, hoveredTab.name() == null || hoveredTab.name().isBlank()
                    ? hoveredTabRoot : hoveredTab.name(), mouseX, mouseY);
        }
    }

    /**
     * width / 2 is also the panel's horizontal center, because the margins are equal on both
     * sides.
     */
    private int treeCenterX() {
        return width / 2;
    }

    private int treeCenterY() {
        return (top() + bottom()) / 2;
    }

    /**
     * Inverts the zoom transform. Example: with center 200 and zoom 0.5, screen x 250 maps to tree
     * x 300.
     */
    private double unscaledTreeX(double screenX) {
        return treeCenterX() + (screenX - treeCenterX()) / treeZoom;
    }

    private double unscaledTreeY(double screenY) {
        return treeCenterY() + (screenY - treeCenterY()) / treeZoom;
    }

    private int scaledTreeX(int treeX) {
        return treeCenterX() + Math.round((treeX - treeCenterX()) * treeZoom);
    }

    private int scaledTreeY(int treeY) {
        return treeCenterY() + Math.round((treeY - treeCenterY()) * treeZoom);
    }

    private void renderTabNav(GuiGraphics graphics, int x, String label, boolean enabled) {
        graphics.fill(x, TAB_Y, x + TAB_NAV_WIDTH, TAB_Y + TAB_SIZE,
                enabled ? 0xFF303030 : 0xFF171717);
        SettingsUi.border(graphics, x, TAB_Y, x + TAB_NAV_WIDTH, TAB_Y + TAB_SIZE,
                enabled ? 0xFFAAAAAA : 0xFF555555);
        graphics.drawCenteredString(font, label, x + TAB_NAV_WIDTH / 2, TAB_Y + 9,
                enabled ? 0xFFFFFFFF : 0xFF666666);
    }

    /**
     * Centers the bounding box of the tree's nodes in the panel, then adds the pan. Example: treeX
     * from 0 to 4 gives (0 + 4) × 15 + 13 = 73, which puts the leftmost and rightmost node centers
     * at 60 px either side of the panel center. An empty tree puts the origin at the panel center
     * plus the pan.
     */
    private int[] treeOrigin(int left, int right, List<Entry> tree) {
        if (tree.isEmpty()) {
            return new int[]{(left + right) / 2 + treePanX, (top() + bottom()) / 2 + treePanY};
        }
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (Entry entry : tree) {
            minX = Math.min(minX, entry.treeX());
            maxX = Math.max(maxX, entry.treeX());
            minY = Math.min(minY, entry.treeY());
            maxY = Math.max(maxY, entry.treeY());
        }
        int treeCenterX = Math.round((minX + maxX) * 15.0F) + 13;
        int treeCenterY = Math.round((minY + maxY) * 14.0F) + 13;
        return new int[]{(left + right) / 2 - treeCenterX + treePanX,
                (top() + bottom()) / 2 - treeCenterY + treePanY};
    }

    /**
     * The width is a third of the screen, clamped to 150 to 250 px, and the description wraps to
     * at most 4 lines. The height is 29 + 10 px per line, so 2 lines give 49. The box is kept
     * inside the screen's right edge and within the panel vertically.
     */
    private void renderTreeTooltip(GuiGraphics graphics, Entry entry, int mouseX, int mouseY) {
        int tooltipW = Math.min(250, Math.max(150, width / 3));
        List<FormattedCharSequence> description = font.split(
                Component.literal(entry.description().isBlank() ? entry.id() : entry.description()),
                tooltipW - 12);
        int tooltipH = 29 + Math.min(4, description.size()) * 10;
        int x = Math.min(mouseX + 12, width - tooltipW - 4);
        int y = Mth.clamp(mouseY + 12, top() + 4, Math.max(top() + 4, bottom() - tooltipH - 4));
        // Flushing, lifting to z 400 and disabling the depth test make the box draw over the item
        // icons; the second flush draws it before the depth test is restored.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 400.0F);
        RenderSystem.disableDepthTest();
        graphics.fill(x, y, x + tooltipW, y + tooltipH, 0xF0100010);
        SettingsUi.border(graphics, x, y, x + tooltipW, y + tooltipH, entry.frameColor());
        graphics.drawString(font, font.plainSubstrByWidth(entry.name(), tooltipW - 12), x + 6, y + 5, 0xFFFFFFFF);
        int foodCount = foodsByTrigger.getOrDefault(entry.id(), List.of()).size();
        graphics.drawString(font, Component.translatable(
                        "spice_of_life_berry.editor.unlocks.picker.food_count", foodCount),
                x + 6, y + 16, 0xFF8DDB91);
        for (int i = 0; i < description.size() && i < 4; i++) {
            graphics.drawString(font, description.get(i), x + 6, y + 28 + i * 10, 0xFFB8B8B8);
        }
        graphics.flush();
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }

    /**
     * The label falls back to the selected root id. The box is placed at y 88, or higher when the
     * panel is shorter, so it sits just under the tab strip.
     */
    private void renderTabTooltip(GuiGraphics graphics, String text, int mouseX, int mouseY) {
        String label = text == null || text.isBlank() ? selectedRoot : text;
        int tooltipW = Math.min(width - 8, font.width(label) + 12);
        int x = Mth.clamp(mouseX + 8, 4, Math.max(4, width - tooltipW - 4));
        int y = Math.min(88, bottom() - 18);
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 400.0F);
        RenderSystem.disableDepthTest();
        graphics.fill(x, y, x + tooltipW, y + 16, 0xF0100010);
        SettingsUi.border(graphics, x, y, x + tooltipW, y + 16, 0xFF888888);
        graphics.drawString(font, font.plainSubstrByWidth(label, tooltipW - 10),
                x + 5, y + 4, 0xFFFFFFFF);
        graphics.flush();
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }

    /**
     * Rejects points outside the panel first, since those nodes are clipped. It then repeats
     * renderTree's geometry with margin() as the edges (the renderer's left and right) and returns
     * the first node hit in sort order.
     */
    private Entry treeEntryAt(double mouseX, double mouseY) {
        if (mouseX < margin() || mouseX >= width - margin()
                || mouseY < top() || mouseY >= bottom()) {
            return null;
        }
        mouseX = unscaledTreeX(mouseX);
        mouseY = unscaledTreeY(mouseY);
        List<Entry> tree = allEntries.stream()
                .filter(candidate -> Objects.equals(selectedRoot, candidate.rootId()))
                .toList();
        int[] origin = treeOrigin(margin(), width - margin(), tree);
        int originX = origin[0];
        int originY = origin[1];
        for (Entry entry : tree) {
            if (!Objects.equals(selectedRoot, entry.rootId())) continue;
            int x = originX + Math.round(entry.treeX() * 30.0F);
            int y = originY + Math.round(entry.treeY() * 28.0F);
            if (mouseX >= x && mouseX < x + 26 && mouseY >= y && mouseY < y + 26) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Tests the top-right 9 × 10 px "x" area of the node in unscaled tree space.
     */
    private boolean treeDeleteAt(Entry entry, double mouseX, double mouseY) {
        mouseX = unscaledTreeX(mouseX);
        mouseY = unscaledTreeY(mouseY);
        List<Entry> tree = allEntries.stream()
                .filter(candidate -> Objects.equals(selectedRoot, candidate.rootId()))
                .toList();
        int[] origin = treeOrigin(margin(), width - margin(), tree);
        int x = origin[0] + Math.round(entry.treeX() * 30.0F);
        int y = origin[1] + Math.round(entry.treeY() * 28.0F);
        return mouseX >= x + 17 && mouseX < x + 26 && mouseY >= y && mouseY < y + 10;
    }

    /**
     * In tree mode, left and right clicks are handled in this order: the tab strip row (arrows,
     * then tabs, then any other point in the strip, which is swallowed), then nodes, then starting
     * a pan. A right click on a node, or a left click on the "x" of a node that has foods, clears
     * that node's foods; any other node click opens the picker. Every left click inside the tree
     * panel returns before the grid test below.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (treeMode && (button == 0 || button == 1)) {
            if (mouseY >= TAB_Y && mouseY < TAB_Y + TAB_SIZE) {
                if (rootTabsOverflow() && mouseX >= margin() && mouseX < margin() + TAB_NAV_WIDTH) {
                    treeTabScroll = Math.max(0, treeTabScroll - 1);
                    return true;
                }
                if (rootTabsOverflow() && mouseX >= width - margin() - TAB_NAV_WIDTH
                        && mouseX < width - margin()) {
                    treeTabScroll = Math.min(maxRootTabScroll(), treeTabScroll + 1);
                    return true;
                }
                int firstTab = treeTabScroll;
                int lastTab = Math.min(treeRoots.size(), firstTab + rootTabCapacity());
                int tabX = rootTabsStartX();
                for (int index = firstTab; index < lastTab; index++) {
                    int x = tabX + (index - firstTab) * (TAB_SIZE + TAB_GAP);
                    if (mouseX >= x && mouseX < x + TAB_SIZE) {
                        selectedRoot = treeRoots.get(index);
                        treePanX = 0;
                        treePanY = 0;
                        return true;
                    }
                }
                if (mouseX >= rootTabStripLeft() && mouseX < rootTabStripRight()) return true;
            }
            Entry entry = treeEntryAt(mouseX, mouseY);
            if (entry != null) {
                if (button == 1 || (button == 0 && foodsByTrigger.containsKey(entry.id())
                        && treeDeleteAt(entry, mouseX, mouseY))) {
                    // Rules are rewritten only when a list was actually removed.
                    if (foodsByTrigger.remove(entry.id()) != null) {
                        writeRules();
                    }
                } else {
                    editEntry(entry);
                }
                return true;
            }
            if (button == 0 && mouseY >= top() && mouseY < bottom()) {
                treeDragging = true;
                return true;
            }
        }
        if (button != 0 || mouseX < margin() || mouseX >= width - margin()
                || mouseY < top() || mouseY >= bottom()) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Grid hit test in panel coordinates. A remainder of 42 to 47 within a 48 px row, or
        // within the card pitch horizontally, is a gap. Example: localY 100 gives row 2 at offset
        // 4, a hit.
        int columns = columns();
        int cardWidth = (width - margin() * 2 - CARD_GAP * (columns - 1)) / columns;
        int localY = (int) mouseY - top();
        int localX = (int) mouseX - margin();
        if (localY % (CARD_HEIGHT + CARD_GAP) >= CARD_HEIGHT
                || localX % (cardWidth + CARD_GAP) >= cardWidth
                || localY / (CARD_HEIGHT + CARD_GAP) >= visibleRows()) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        int row = localY / (CARD_HEIGHT + CARD_GAP);
        // The clamp catches the leftover pixels at the right edge that integer division of the
        // card width leaves past the last column.
        int column = Math.min(columns - 1, localX / (cardWidth + CARD_GAP));
        int index = (scroll + row) * columns + column;
        if (index >= 0 && index < visibleEntries.size()) {
            editEntry(visibleEntries.get(index));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Pan is stored in unscaled space, so the drag is divided by the zoom. At zoom 0.5, a 10
        // px drag moves the pan by 20, and the content follows the cursor.
        if (treeMode && treeDragging && button == 0) {
            treePanX += (int) Math.round(dragX / treeZoom);
            treePanY += (int) Math.round(dragY / treeZoom);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a pan.
        treeDragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // A wheel over the tab strip scrolls the tabs (wheel up moves left); over the tree panel
        // it zooms; anywhere else it scrolls the grid by one row.
        if (treeMode && mouseY >= TAB_Y && mouseY < TAB_Y + TAB_SIZE
                && maxRootTabScroll() > 0) {
            treeTabScroll = Mth.clamp(treeTabScroll - (int) Math.signum(deltaY), 0, maxRootTabScroll());
            return true;
        }
        if (treeMode && mouseY >= top() && mouseY < bottom()) {
            float oldZoom = treeZoom;
            float newZoom = Mth.clamp(treeZoom + (float) Math.signum(deltaY) * TREE_ZOOM_STEP,
                    MIN_TREE_ZOOM, MAX_TREE_ZOOM);
            // Example: when zooming from 1.0 to 1.1 with the cursor 100 px right of center, the
            // pan changes by 100 × (1/1.1 - 1) ≈ -9.
            if (newZoom != oldZoom) {
                // keep the point under the cursor fixed while zooming
                treePanX += (int) Math.round((mouseX - treeCenterX())
                        * (1.0F / newZoom - 1.0F / oldZoom));
                treePanY += (int) Math.round((mouseY - treeCenterY())
                        * (1.0F / newZoom - 1.0F / oldZoom));
                treeZoom = newZoom;
            }
            return true;
        }
        scroll = Mth.clamp(scroll - (int) Math.signum(deltaY), 0, maxScroll());
        return true;
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
