/*
 * Shows a searchable, scrollable grid of every registered item so the user can choose one as an
 * icon, then hands the chosen id string to onPick and returns to the parent screen. init builds
 * the search box and footer buttons and fills cachedItems through rebuildCache, which filters the
 * registry with matches and orders it with matchRank. render lays out the grid from cachedItems
 * and scroll and records hoveredIndex, which mouseClicked then reads, so a click acts on the cell
 * hovered in the last frame. Done and Cancel both go through onClose, which returns to the parent
 * without calling onPick.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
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

public final class ItemIconPickerScreen extends Screen {
    /**
     * Side of one grid cell in pixels; the 16px item is drawn 4px in from the cell corner.
     */
    private static final int CELL = 24;
    private static final int TOP = 54;
    private static final int FOOTER = 34;
    private final Screen parent;
    private final Consumer<String> onPick;
    private final String currentId;
    private EditBox searchBox;
    private List<ResourceLocation> cachedItems = List.of();
    /**
     * Index of the first visible grid row, not a pixel offset; render clamps it every frame.
     */
    private int scroll;
    /**
     * -1 means no cell is under the cursor; only render sets it and only for cells it actually
     * drew.
     */
    private int hoveredIndex = -1;
    private boolean draggingScrollbar;

    public ItemIconPickerScreen(Screen parent, String currentId, Consumer<String> onPick) {
        super(Component.translatable("spice_of_life_berry.editor.icon_picker.title"));
        this.parent = parent;
        // Normalised so the equals check in render needs no null guard.
        this.currentId = currentId == null ? "" : currentId;
        this.onPick = onPick;
    }

    @Override
    protected void init() {
        // Keeps a repeated init from stacking a second copy of the widgets.
        clearWidgets();

        int margin = margin();
        int searchW = Math.min(300, width - margin * 2);
        searchBox = new EditBox(font, margin, 26, searchW, 20, Component.translatable("spice_of_life_berry.editor.search"));
        searchBox.setHint(Component.translatable("spice_of_life_berry.editor.icon_picker.search_hint"));
        // Every edit jumps back to the first row, since the old row may lie past the end of the
        // new, shorter list.
        searchBox.setResponder(value -> {
            scroll = 0;
            rebuildCache();
        });
        addRenderableWidget(searchBox);

        int footerY = height - 26;
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.done"), b -> onClose())
                .bounds(width - margin - 78, footerY, 78, 20)
                .build());
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.cancel"), b -> onClose())
                .bounds(width - margin - 162, footerY, 78, 20)
                .build());

        // Runs after searchBox is assigned so the query is read from the new box.
        rebuildCache();
    }

    private void rebuildCache() {
        // Guards against being called before init has created the box.
        String q = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        List<Entry> entries = new ArrayList<>();

        for (ResourceLocation id : BuiltInRegistries.ITEM.keySet()) {
            Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            if (item == null) {
                continue;
            }
            ItemStack stack = new ItemStack(item);
            String name = stack.getHoverName().getString();

            if (!matches(q, id, name)) {
                continue;
            }
            entries.add(new Entry(id, matchRank(q, id, name)));
        }

        // Rank comes first, then the id text, so equal-ranked items appear alphabetically by id.
        // For "stone", minecraft:stone ranks 0 (path equals), minecraft:stone_bricks ranks 1 (path
        // prefix) and minecraft:cobblestone ranks 2 (contains only).
        entries.sort(Comparator.comparingInt(Entry::rank).thenComparing(e -> e.id().toString()));
        cachedItems = entries.stream().map(Entry::id).toList();
    }


    private int matchRank(String q, ResourceLocation id, String name) {
        if (q == null || q.isBlank()) {
            // With no query every item gets the same rank, so the list is in plain id order.
            return 50;
        }
        // A "#" query is left as is, so ids never equal or start with it and tag results sort by
        // id unless a display name begins with the query.
        String needle = q.startsWith("@") ? q.substring(1).trim() : q;

        String idText = id.toString().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        String namespace = id.getNamespace().toLowerCase(Locale.ROOT);
        String lowerName = name.toLowerCase(Locale.ROOT);

        // Mirrors matches, which accepts any namespace containing the text; exact namespace first,
        // then prefix, then the rest.
        if (q.startsWith("@")) {
            if (namespace.equals(needle)) {
                return 0;
            }
            if (namespace.startsWith(needle)) {
                return 1;
            }
            return 2;
        }

        if (idText.equals(needle) || path.equals(needle) || lowerName.equals(needle)) {
            return 0;
        }
        if (idText.startsWith(needle) || path.startsWith(needle) || lowerName.startsWith(needle)) {
            return 1;
        }
        return 2;
    }

    // "@mod" filters by namespace, "#tag" by item tag, anything else by id or display name.
    private boolean matches(String q, ResourceLocation id, String name) {
        if (q == null || q.isBlank()) {
            return true;
        }
        if (q.startsWith("@")) {
            String mod = q.substring(1).trim();
            // A bare "@" leaves an empty mod string and matches nothing.
            return !mod.isEmpty() && id.getNamespace().toLowerCase(Locale.ROOT).contains(mod);
        }
        if (q.startsWith("#")) {
            // An unparsable tag gives null and so an empty result list.
            ResourceLocation tagId = ResourceLocation.tryParse(q.substring(1).trim());
            return tagId != null && new ItemStack(BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BARRIER))
                    .is(TagKey.create(Registries.ITEM, tagId));
        }
        // Joining id and name lets one contains check cover both; "oak_log" matches
        // "minecraft:oak_log Oak Log".
        return (id.toString() + " " + name).toLowerCase(Locale.ROOT).contains(q);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background is drawn before super.render so the widgets appear on top of it.
        SettingsUi.drawScreenBackground(graphics, width, height);
        super.render(graphics, mouseX, mouseY, partialTick);

        SettingsUi.drawTitleBar(graphics, font, title, width);
        graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.icon_picker.help"), margin(), 48, 0xD0D0D0, false);

        int left = margin();
        int right = width - margin();
        int top = TOP + 8;
        int bottom = height - FOOTER;
        // Both counts are at least 1 so the ceiling division below never divides by zero. At width
        // 400 the margin is 14, so 372/24 gives 15 columns; 100 items then need 7 rows.
        int cols = Math.max(1, (right - left) / CELL);
        int rows = Math.max(1, (bottom - top) / CELL);
        int totalRows = Math.max(1, (cachedItems.size() + cols - 1) / cols);
        // Re-clamped here because the list or window may have shrunk since scroll was last set.
        scroll = clamp(scroll, 0, Math.max(0, totalRows - rows));
        hoveredIndex = -1;

        graphics.fill(left - 2, top - 2, right, bottom, 0x22101010);
        int start = scroll * cols;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int index = start + row * cols + col;
                if (index >= cachedItems.size()) {
                    // Only ends the current row; later rows start past the end too and stop at
                    // once.
                    break;
                }
                ResourceLocation id = cachedItems.get(index);
                ItemStack stack = stackFromId(id);
                int x = left + col * CELL + 4;
                int y = top + row * CELL + 4;

                // The hit box is 22px square, 3px around the 16px item, matching the highlight
                // fills.
                boolean hover = mouseX >= x - 3 && mouseX <= x + 19 && mouseY >= y - 3 && mouseY <= y + 19;
                boolean current = id.toString().equals(currentId);
                // The current pick is tinted first so the hover tint is drawn over it.
                if (current) {
                    graphics.fill(x - 3, y - 3, x + 19, y + 19, 0x335C86C8);
                }
                if (hover) {
                    graphics.fill(x - 3, y - 3, x + 19, y + 19, 0x3344AA66);
                    hoveredIndex = index;
                }
                graphics.renderItem(stack, x, y);
            }
        }

        drawScrollbar(graphics, totalRows, rows, right - 5, top, bottom);

        if (cachedItems.isEmpty()) {
            graphics.drawString(font, Component.translatable("spice_of_life_berry.editor.search.no_results"), left + 6, top + 6, 0xD0D0D0, false);
        }

        if (hoveredIndex >= 0 && hoveredIndex < cachedItems.size()) {
            ResourceLocation id = cachedItems.get(hoveredIndex);
            graphics.renderTooltip(font, stackFromId(id), mouseX, mouseY);
            graphics.drawString(font, id.toString(), left, height - 38, 0xFFDDA0, false);
        }
    }

    private void drawScrollbar(GuiGraphics graphics, int totalRows, int visibleRows, int x, int top, int bottom) {
        if (totalRows <= visibleRows) {
            return;
        }
        graphics.fill(x, top, x + 3, bottom, 0x55333333);
        int h = bottom - top;
        // Thumb size is proportional to the visible share, at least 10px. A 300px track showing 10
        // of 40 rows gives a 75px thumb; at scroll 15 of 30 it sits 112px below top.
        int thumbH = Math.max(10, h * visibleRows / Math.max(visibleRows, totalRows));
        int maxScroll = Math.max(1, totalRows - visibleRows);
        int thumbY = top + (h - thumbH) * clamp(scroll, 0, maxScroll) / maxScroll;
        graphics.fill(x, thumbY, x + 3, thumbY + thumbH, 0xFF9A9A9A);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int left = margin();
            int right = width - margin();
            int top = TOP + 8;
            int bottom = height - FOOTER;
            int cols = Math.max(1, (right - left) / CELL);
            int rows = Math.max(1, (bottom - top) / CELL);
            int totalRows = Math.max(1, (cachedItems.size() + cols - 1) / cols);

            // The hit zone is 7px wide, wider than the 3px bar drawn at right - 5, so it is easier
            // to grab; it only exists when rows overflow.
            if (mouseX >= right - 7 && mouseX <= right && mouseY >= top && mouseY <= bottom && totalRows > rows) {
                draggingScrollbar = true;
                setScrollFromMouse(mouseY, top, bottom, rows, totalRows);
                return true;
            }
            // Uses hoveredIndex from the last render, so the click follows what was highlighted.
            if (hoveredIndex >= 0 && hoveredIndex < cachedItems.size()) {
                onPick.accept(cachedItems.get(hoveredIndex).toString());
                if (minecraft != null) {
                    minecraft.setScreen(parent);
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Set only by a press on the scrollbar and cleared by any button release.
        if (draggingScrollbar) {
            int left = margin();
            int right = width - margin();
            int top = TOP + 8;
            int bottom = height - FOOTER;
            int cols = Math.max(1, (right - left) / CELL);
            int rows = Math.max(1, (bottom - top) / CELL);
            int totalRows = Math.max(1, (cachedItems.size() + cols - 1) / cols);
            setScrollFromMouse(mouseY, top, bottom, rows, totalRows);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        draggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void setScrollFromMouse(double mouseY, int top, int bottom, int visibleRows, int totalRows) {
        int maxScroll = Math.max(0, totalRows - visibleRows);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        // The pointer position as a fraction of the track: with top 62, bottom 366 and mouseY 214,
        // t is 0.5, so 30 scrollable rows give scroll 15. Dragging outside the track is caught by
        // the clamp.
        double t = (mouseY - top) / Math.max(1.0, bottom - top);
        scroll = clamp((int) Math.round(t * maxScroll), 0, maxScroll);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int left = margin();
        int right = width - margin();
        int top = TOP + 8;
        int bottom = height - FOOTER;
        int cols = Math.max(1, (right - left) / CELL);
        int rows = Math.max(1, (bottom - top) / CELL);
        int totalRows = Math.max(1, (cachedItems.size() + cols - 1) / cols);
        // signum moves exactly one row per event whatever the wheel magnitude; wheel up is
        // positive and so scrolls toward the top. The event is always consumed.
        scroll = clamp(scroll - (int) Math.signum(verticalAmount), 0, Math.max(0, totalRows - rows));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Tab or Enter in the focused search box picks the top-ranked result; with no results the
        // key falls through to default handling.
        if (searchBox != null && searchBox.isFocused() && (keyCode == GLFW.GLFW_KEY_TAB || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            if (!cachedItems.isEmpty()) {
                onPick.accept(cachedItems.get(0).toString());
                if (minecraft != null) {
                    minecraft.setScreen(parent);
                }
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * An id that is null or not registered is drawn as a barrier item.
     */
    private ItemStack stackFromId(ResourceLocation id) {
        if (id == null) {
            return new ItemStack(Items.BARRIER);
        }
        return new ItemStack(BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BARRIER));
    }

    private int margin() {
        // Narrow windows get a smaller margin so more columns fit.
        return width < 360 ? 8 : 14;
    }


    private static int clamp(int value, int min, int max) {
        // If min exceeds max, min wins; every caller passes 0 as min and a max of at least 0.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Pairs an id with its rank only for sorting; rebuildCache then keeps just the ids.
     */
    private record Entry(ResourceLocation id, int rank) {
    }
}
