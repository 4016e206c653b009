/*
 * Previews the HUD craving cloud over the live world and lets the player drag four boxes: the
 * cloud, its block of item icons, a small category cloud and its icon. A left-button drag changes
 * a box's offsets and a right-button drag changes its size multiplier. Offsets are kept in this
 * screen's fields, loaded from the client config in init and copied back into the config on every
 * render, while size multipliers are set on the config directly. Each edit sets savePending, and
 * the config file is written only when a drag ends, on reset, on a mode switch, on close or on
 * removal. The overlay rectangles are recomputed from the fields and config for every frame and
 * every click, so hit tests use the same geometry that is drawn.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.SpiceOfLifeBerry;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import com.zalroza.spiceoflifeberry.client.SpiceOfLifeBerryClient;
import com.zalroza.spiceoflifeberry.client.SpiceOfLifeBerryClientState;
import com.zalroza.spiceoflifeberry.net.CravingSyncPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public final class CloudLayoutEditorScreen extends Screen {
    private static final int BORDER_DRAG_THICKNESS = 5;

    /**
     * Which box the current press is moving or resizing. NONE means no drag is active, and
     * mouseClicked starts no new drag until it is back to NONE.
     */
    private enum DragTarget { NONE, CLOUD, ITEMS, CATEGORY_CLOUD, CATEGORY_ICON }

    private final Screen parent;
    private DragTarget dragging = DragTarget.NONE;
    /**
     * Set by every edit and by the rewrites in loadPreviewFromConfig. saveIfNeeded clears it
     * before saving and sets it again if the save throws.
     */
    private boolean savePending = false;
    /**
     * Working copy of the eight offset config values. The cloud offsets are added to the screen
     * anchor, and the item, category-cloud and category-icon offsets are added on top of the cloud
     * offsets, so moving the cloud carries the other three boxes with it.
     */
    private int hudOffsetX, hudOffsetY, hudItemsXOffset, hudItemsYOffset, hudCategoryOffsetX, hudCategoryOffsetY, hudCategoryIconOffsetX, hudCategoryIconOffsetY;
    /**
     * True when the drag began with the right button. mouseDragged then changes the target's size
     * multiplier instead of its offsets.
     */
    private boolean resizing = false;
    /**
     * Multiplier of the dragged box at press time. Resizes are measured from this value, not added
     * up event by event.
     */
    private double resizeStartValue;
    private double dragStartMouseX, dragStartMouseY;
    /**
     * Offsets captured at press time. A drag sets each offset to its start value plus the total
     * mouse movement, so rounding cannot pile up over many drag events. The primary pair holds the
     * targeted box's own offsets.
     */
    private int dragStartPrimaryX, dragStartPrimaryY, dragStartItemsX, dragStartItemsY, dragStartCategoryX, dragStartCategoryY, dragStartCategoryIconX, dragStartCategoryIconY;

    public CloudLayoutEditorScreen(Screen parent) {
        super(Component.translatable("spice_of_life_berry.layout_editor.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again whenever the window is resized. render copies the fields into the config
        // every frame, so reloading from config here keeps the current layout instead of
        // discarding edits.
        clearWidgets();
        loadPreviewFromConfig();

        int top = 24;
        int left = 20;
        int buttonW = 92;


        Button mode = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.layout_editor.mode_inventory_short"), b -> switchToInventoryMode())
                .bounds(left, top, buttonW, 20)
                .build();
        mode.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.layout_editor.mode_inventory")));
        addRenderableWidget(mode);

        // The reset and done buttons line up against an edge 430 pixels in from the right, never
        // left of x 320. Example: width 960 gives 530, which puts reset at x 332 and done at x
        // 430.
        int controlsRight = Math.max(320, this.width - 430);
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.layout_editor.reset"), b -> resetHud())
                .bounds(controlsRight - 198, top, 92, 20)
                .build());
        addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.done"), b -> onClose())
                .bounds(controlsRight - 100, top, 82, 20)
                .build());
    }

    /**
     * Copies the eight offsets from the config, then rewrites a few exact combinations to current
     * values. A rewrite only marks savePending, so it reaches the file at the next save point.
     */
    private void loadPreviewFromConfig() {
        hudOffsetX = SpiceOfLifeBerryConfig.CLIENT.hudOffsetX.get();
        hudOffsetY = SpiceOfLifeBerryConfig.CLIENT.hudOffsetY.get();
        hudItemsXOffset = SpiceOfLifeBerryConfig.CLIENT.hudItemsXOffset.get();
        hudItemsYOffset = SpiceOfLifeBerryConfig.CLIENT.hudItemsYOffset.get();
        hudCategoryOffsetX = SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetX.get();
        hudCategoryOffsetY = SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetY.get();
        hudCategoryIconOffsetX = SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetX.get();
        hudCategoryIconOffsetY = SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetY.get();
        migrateOldHudItemOffsetsToRelative();
        migrateOldRightCategoryDefaults();
    }

    /**
     * Replaces any of four exact item-offset pairs with (-1, 1). Every other pair is left as it
     * is.
     */
    private void migrateOldHudItemOffsetsToRelative() {
        if (hudItemsXOffset == 6 && hudItemsYOffset == -29) {
            hudItemsXOffset = -1;
            hudItemsYOffset = 1;
            savePending = true;
        } else if (hudItemsXOffset == 6 && hudItemsYOffset == -24) {
            hudItemsXOffset = -1;
            hudItemsYOffset = 1;
            savePending = true;
        } else if (hudItemsXOffset == 26 && hudItemsYOffset == -29) {
            hudItemsXOffset = -1;
            hudItemsYOffset = 1;
            savePending = true;
        } else if (hudItemsXOffset == 0 && hudItemsYOffset == -5) {
            hudItemsXOffset = -1;
            hudItemsYOffset = 1;
            savePending = true;
        }
    }


    /**
     * Sets the category cloud to (-10, -1) and its icon to (-3, 5) only when all four values match
     * one of the listed combinations. && binds tighter than ||, so each line is one complete
     * combination.
     */
    private void migrateOldRightCategoryDefaults() {
        if (hudCategoryOffsetX == 60 && hudCategoryOffsetY == -24 && hudCategoryIconOffsetX == 66 && hudCategoryIconOffsetY == -18
                || hudCategoryOffsetX == -26 && hudCategoryOffsetY == -24 && hudCategoryIconOffsetX == -22 && hudCategoryIconOffsetY == -18
                || hudCategoryOffsetX == -20 && (hudCategoryOffsetY == -24 || hudCategoryOffsetY == -27) && hudCategoryIconOffsetX == 6 && hudCategoryIconOffsetY == 5
                || hudCategoryOffsetX == -10 && hudCategoryOffsetY == -27 && hudCategoryIconOffsetX == -3 && hudCategoryIconOffsetY == -22) {
            hudCategoryOffsetX = -10;
            hudCategoryOffsetY = -1;
            hudCategoryIconOffsetX = -3;
            hudCategoryIconOffsetY = 5;
            savePending = true;
        }
    }

    /**
     * Ends any drag first so that pending edits are saved before the screen changes. The switch
     * only happens while a player exists.
     */
    private void switchToInventoryMode() {
        finishDragging();
        if (minecraft != null && minecraft.player != null) {
            minecraft.setScreen(new InventoryCloudLayoutEditorScreen(parent));
        }
    }

    /**
     * Restores all eight offsets and all four size multipliers, writes the offsets into the config
     * and forces a save. Any exception is logged and the screen stays open with whatever values
     * were already assigned.
     */
    private void resetHud() {
        finishDragging();
        try {
            hudOffsetX = 6;
            hudOffsetY = -24;
            hudItemsXOffset = -1;
            hudItemsYOffset = 1;
            hudCategoryOffsetX = -10;
            hudCategoryOffsetY = -1;
            hudCategoryIconOffsetX = -3;
            hudCategoryIconOffsetY = 5;

            // Size multipliers have no field copy in this screen and are set on the config
            // directly.
            SpiceOfLifeBerryConfig.CLIENT.hudCloudSizeMultiplier.set(1.0D);
            SpiceOfLifeBerryConfig.CLIENT.hudItemSizeMultiplier.set(1.0D);


            SpiceOfLifeBerryConfig.CLIENT.hudCategoryMiniCloudSizeMultiplier.set(0.9198519888991677D);
            SpiceOfLifeBerryConfig.CLIENT.hudCategoryMiniIconSizeMultiplier.set(0.6531544865864941D);
            writePreviewToConfig();
            savePending = true;
            saveIfNeeded();
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not reset Spice of Life Berry HUD layout values.", ex);
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The editor renders on top of the live game world; keep the background transparent so the cloud is visible.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The fields go into the config before drawing, so anything that reads the config during
        // this frame sees the preview offsets.
        writePreviewToConfig();
        SpiceOfLifeBerryClient.renderHudCloudForLayoutEditor(guiGraphics, hudOffsetX, hudOffsetY, hudItemsXOffset, hudItemsYOffset);
        // The overlay borders are drawn before super.render, so the buttons appear on top of them.
        renderLayoutOverlay(guiGraphics);

        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // The title and hint are raised to z 200 with depth testing off, so they are drawn over
        // the preview cloud and items.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0F, 0.0F, 200.0F);
        RenderSystem.disableDepthTest();
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFF);
        SettingsUi.drawControlHint(guiGraphics, this.font, Component.translatable("spice_of_life_berry.layout_editor.resize_hint"), this.width, 52);
        RenderSystem.enableDepthTest();
        guiGraphics.pose().popPose();
    }

    /**
     * Recomputes all four rectangles from the current fields and config and highlights the one
     * being dragged.
     */
    private void renderLayoutOverlay(GuiGraphics guiGraphics) {
        Rect cloud = cloudRect();
        Rect items = itemRect(cloud);
        Rect category = categoryCloudRect(cloud);
        Rect categoryIcon = categoryIconRect(cloud);
        drawBorder(guiGraphics, cloud, dragging == DragTarget.CLOUD);
        drawBorder(guiGraphics, items, dragging == DragTarget.ITEMS);
        if (category != null) drawBorder(guiGraphics, category, dragging == DragTarget.CATEGORY_CLOUD);
        if (categoryIcon != null) drawBorder(guiGraphics, categoryIcon, dragging == DragTarget.CATEGORY_ICON);
    }

    private Component valuesLine() {
        return Component.translatable(
                "spice_of_life_berry.layout_editor.values",
                hudOffsetX,
                hudOffsetY,
                hudItemsXOffset,
                hudItemsYOffset,
                hudCategoryOffsetX,
                hudCategoryOffsetY
        );
    }

    /**
     * The box is centred where the cloud sits at multiplier 1 (the base 54x19 size times hudScale)
     * but sized with the multiplier, so resizing grows or shrinks it around a fixed centre.
     * Example: hudScale 1 and multiplier 2 give a 108x38 box centred 27 right and 9 down from the
     * anchor plus the offsets. The box is never smaller than 24x14.
     */
    private Rect cloudRect() {
        Minecraft mc = Minecraft.getInstance();
        double scale = SpiceOfLifeBerryConfig.CLIENT.hudScale.get();
        int cloudW = scaledDimension(54, SpiceOfLifeBerryConfig.CLIENT.hudCloudSizeMultiplier.get());
        int cloudH = scaledDimension(19, SpiceOfLifeBerryConfig.CLIENT.hudCloudSizeMultiplier.get());
        int baseW = (int) Math.ceil(54.0D * scale);
        int baseH = (int) Math.ceil(19.0D * scale);
        int w = Math.max(24, (int) Math.ceil(cloudW * scale));
        int h = Math.max(14, (int) Math.ceil(cloudH * scale));
        int centerX = this.width / 2 + 50 + hudOffsetX + baseW / 2;
        int centerY = hudCloudBaseY(mc, this.height, baseH) + hudOffsetY + baseH / 2;
        return centeredRect(centerX, centerY, w, h);
    }

    /**
     * Starts 34 pixels above the bottom of the screen. Only when the cloud is anchored to the
     * hotbar, vanilla bars are respected and a player exists does it move up by the extra offset,
     * with negative config values counting as 0. It moves once for an air supply below maximum and
     * once more when riding a living entity with positive max health, each only if its option is
     * on. Example: height 240, extra 10, both conditions true gives 240 - 34 - 10 - 10 = 186.
     */
    private static int hudCloudBaseY(Minecraft mc, int guiHeight, int scaledH) {
        int y = guiHeight - 34;
        try {
            if (!SpiceOfLifeBerryConfig.CLIENT.anchorHudCloudToHotbar.get()) return y;
            if (!SpiceOfLifeBerryConfig.CLIENT.respectVanillaHudBars.get() || mc == null || mc.player == null) return y;
            int extra = Math.max(0, SpiceOfLifeBerryConfig.CLIENT.extraYOffsetWhenBarsVisible.get());
            boolean airVisible = SpiceOfLifeBerryConfig.CLIENT.moveAboveAirBar.get() && mc.player.getAirSupply() < mc.player.getMaxAirSupply();
            boolean mountVisible = SpiceOfLifeBerryConfig.CLIENT.moveAboveMountBar.get()
                    && mc.player.getVehicle() instanceof LivingEntity vehicle
                    && vehicle.getMaxHealth() > 0.0F;
            if (airVisible) y -= extra;
            if (mountVisible) y -= extra;
        } catch (IllegalStateException ignored) {
            // Fall back to the position computed so far.
        }
        return y;
    }

    /**
     * The multiplier is floored at 0.05 and the result at 8 pixels. Example: base 54 at multiplier
     * 0.1 rounds to 5, which is raised to 8.
     */
    private static int scaledDimension(int base, double multiplier) {
        return Math.max(8, (int) Math.round(base * Math.max(0.05, multiplier)));
    }

    /**
     * Lays out the icons in the unscaled 54x19 cloud space at origin 0,0, then scales that box by
     * hudScale and places it from the anchor plus the cloud offsets. The cloud size multiplier is
     * not applied here, so resizing the cloud does not move the items box.
     */
    private Rect itemRect(Rect cloud) {
        double scale = Math.max(0.05, SpiceOfLifeBerryConfig.CLIENT.hudScale.get());
        int cloudW = 54;
        int cloudH = 19;
        int count = hudEditorEntryCount();
        int iconSize = scaledIconSize(hudIconSizeFor(count), SpiceOfLifeBerryConfig.CLIENT.hudItemSizeMultiplier.get());
        int spacing = hudIconSpacingFor(count);
        Rect local = layoutLocalBounds(count, 0, 0, cloudW, cloudH, iconSize, spacing, SpiceOfLifeBerryConfig.CLIENT.hudRowSpacing.get(), hudItemsXOffset, hudItemsYOffset, true);
        return new Rect(
                hudAnchorX() + hudOffsetX + (int) Math.round(local.x * scale),
                hudAnchorY() + hudOffsetY + (int) Math.round(local.y * scale),
                Math.max(1, (int) Math.round(local.w * scale)),
                Math.max(1, (int) Math.round(local.h * scale))
        );
    }

    /**
     * Centred on a fixed 24x24 base square placed at the anchor plus the cloud and category
     * offsets. Only the drawn size comes from the client's scaled width and height, so resizing
     * keeps the centre in place.
     */
    private Rect categoryCloudRect(Rect cloud) {
        int w = SpiceOfLifeBerryClient.hudCategoryMiniCloudScaledW();
        int h = SpiceOfLifeBerryClient.hudCategoryMiniCloudScaledH();
        int baseW = 24;
        int baseH = 24;
        int centerX = hudAnchorX() + hudOffsetX + hudCategoryOffsetX + baseW / 2;
        int centerY = hudAnchorY() + hudOffsetY + hudCategoryOffsetY + baseH / 2;
        return centeredRect(centerX, centerY, w, h);
    }

    /**
     * Same scheme as the category cloud, but around a 12-pixel base square and producing a square
     * box.
     */
    private Rect categoryIconRect(Rect cloud) {
        int icon = SpiceOfLifeBerryClient.hudCategoryMiniIconSize();
        int baseIcon = 12;
        int centerX = hudAnchorX() + hudOffsetX + hudCategoryIconOffsetX + baseIcon / 2;
        int centerY = hudAnchorY() + hudOffsetY + hudCategoryIconOffsetY + baseIcon / 2;
        return centeredRect(centerX, centerY, icon, icon);
    }

    /**
     * Integer halving shifts odd sizes toward the top left. Example: centre 10 with width 5 gives
     * x 8 and a right edge at 13. The size is clamped to at least 1 only after the position is
     * computed.
     */
    private static Rect centeredRect(int centerX, int centerY, int w, int h) {
        return new Rect(centerX - w / 2, centerY - h / 2, Math.max(1, w), Math.max(1, h));
    }

    private int hudAnchorX() {
        return this.width / 2 + 50;
    }

    /**
     * Uses the same base Y as the cloud, so all four boxes share the cloud's upward shift for
     * visible bars.
     */
    private int hudAnchorY() {
        return hudCloudBaseY(Minecraft.getInstance(), this.height, 0);
    }

    private Rect itemIconHitRect(Rect items) {
        return items.inflate(2, 2);
    }

    /**
     * The cloud can be grabbed from a wide margin: 30 pixels out on the left, right and top, but
     * only 18 below, because the height grows by 48 rather than 60.
     */
    private Rect cloudHitRect(Rect cloud) {
        return new Rect(cloud.x - 30, cloud.y - 30, cloud.w + 60, cloud.h + 48);
    }

    /**
     * Counts the synced entries that are not categories and clamps the result to 1..8, so an empty
     * list still yields a box for one icon.
     */
    private int hudEditorEntryCount() {
        int count = 0;
        for (CravingSyncPayload.Entry entry : SpiceOfLifeBerryClientState.allEntries()) {
            if (!entry.category()) count++;
        }
        return Math.max(1, Math.min(8, count));
    }

    /**
     * Same rule as scaledDimension, but with a floor of 1 pixel instead of 8.
     */
    private static int scaledIconSize(int base, double multiplier) {
        return Math.max(1, (int) Math.round(base * Math.max(0.05, multiplier)));
    }

    /**
     * An override rule for this count wins, clamped to 1..64. Otherwise the base size shrinks by
     * the per-item reduction for each item past the first and is held between the configured
     * minimum and 64. Example: base 16, reduction 2 and five items give 16 - 8 = 8.
     */
    private static int hudIconSizeFor(int count) {
        int c = Math.max(1, Math.min(8, count));
        Integer advanced = advancedIntForCount(SpiceOfLifeBerryConfig.CLIENT.advancedHudIconSizeOverrides.get(), c, 1, 64);
        if (advanced != null) {
            return advanced;
        }

        return clamp(
                SpiceOfLifeBerryConfig.CLIENT.baseHudIconSize.get() - (c - 1) * SpiceOfLifeBerryConfig.CLIENT.hudIconSizeReductionPerExtraItem.get(),
                SpiceOfLifeBerryConfig.CLIENT.minHudIconSize.get(),
                64
        );
    }

    /**
     * The per-item reduction starts only with the fourth item, while three and four items take a
     * fixed extra 2 and 4 off. With base 4 and reduction 1, four items give -1. The configured
     * minimum is the lower bound, never below -8.
     */
    private static int hudIconSpacingFor(int count) {
        int c = Math.max(1, Math.min(8, count));
        Integer advanced = advancedIntForCount(SpiceOfLifeBerryConfig.CLIENT.advancedHudIconSpacingOverrides.get(), c, -8, 64);
        if (advanced != null) return advanced;

        int spacing = SpiceOfLifeBerryConfig.CLIENT.baseHudIconSpacing.get() - Math.max(0, c - 3) * SpiceOfLifeBerryConfig.CLIENT.hudSpacingReductionWhenManyItems.get();
        if (c == 3) spacing -= 2;
        if (c == 4) spacing -= 4;
        return clamp(spacing, Math.max(SpiceOfLifeBerryConfig.CLIENT.minHudIconSpacing.get(), -8), 64);
    }

    /**
     * Rules are strings such as "3=10". The first rule whose trimmed text starts with the count
     * plus "=" decides, and the "=" stops "1=" from matching a "10=" rule. If the rest does not
     * parse, null is returned at once and later rules for that count are not tried. A null list or
     * no match also gives null, and the callers then fall back to computed values.
     */
    private static Integer advancedIntForCount(List<? extends String> rules, int count, int min, int max) {
        if (rules == null) return null;
        String prefix = count + "=";
        for (String raw : rules) {
            if (raw == null) continue;
            String s = raw.trim();
            if (!s.startsWith(prefix)) continue;
            try {
                return clamp(Integer.parseInt(s.substring(prefix.length()).trim()), min, max);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private static Rect layoutLocalBounds(int count, int x, int y, int w, int h, int requestedSize, int requestedGap, int requestedRowGap, int itemXOffset, int itemYOffset) {
        return layoutLocalBounds(count, x, y, w, h, requestedSize, requestedGap, requestedRowGap, itemXOffset, itemYOffset, false);
    }

    /**
     * Computes only the bounding box of the icon grid. Up to four icons form one row; more are
     * split into four above and the rest below. Each row is centred horizontally in the w x h
     * area, the block is centred vertically, and the item offsets shift the result. Gaps are
     * clamped so that each icon still advances at least one pixel. In HUD mode, a two-row layout
     * pushes the rows one pixel further apart each.
     */
    private static Rect layoutLocalBounds(int count, int x, int y, int w, int h, int requestedSize, int requestedGap, int requestedRowGap, int itemXOffset, int itemYOffset, boolean hudLayout) {
        count = Math.max(1, Math.min(8, count));
        int size = Math.max(1, requestedSize);
        int gap = clamp(requestedGap, -Math.max(0, size - 1), 512);
        int rowGap = clamp(requestedRowGap, -Math.max(0, size - 1), 512);
        int rows = count <= 4 ? 1 : 2;
        int firstRow = rows == 1 ? count : 4;
        int secondRow = rows == 1 ? 0 : count - 4;
        int totalH = rows * size + Math.max(0, rows - 1) * rowGap;
        int startY = y + (h - totalH) / 2 + itemYOffset;

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int[] rowCounts = secondRow > 0 ? new int[]{firstRow, secondRow} : new int[]{firstRow};
        // Example with zero offsets in HUD mode: six icons of size 8, gap 2 and row gap 1 in a
        // 54x19 area. The rows hold 4 and 2 icons, totalH is 17 and startY is 1. The row widths
        // are 38 and 18, starting at x 8 and 18. The rows land at y 0 and 11, so the box spans x 8
        // to 46 and y 0 to 19.
        for (int row = 0; row < rowCounts.length; row++) {
            int rowCount = rowCounts[row];
            int totalW = rowCount * size + Math.max(0, rowCount - 1) * gap;
            int rowX = x + (w - totalW) / 2 + itemXOffset;
            int rowY = startY + row * (size + rowGap);
            if (hudLayout && rowCounts.length == 2) rowY += row == 0 ? -1 : 1;
            minX = Math.min(minX, rowX);
            minY = Math.min(minY, rowY);
            maxX = Math.max(maxX, rowX + totalW);
            maxY = Math.max(maxY, rowY + size);
        }
        if (minX == Integer.MAX_VALUE) {
            return new Rect(x + w / 2 - 4, y + h / 2 - 4, 8, 8);
        }
        return new Rect(minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Draws a one-pixel line just inside the rectangle and a one-pixel shadow ring just outside
     * it. The selected box uses an opaque line and a different shadow colour.
     */
    private void drawBorder(GuiGraphics guiGraphics, Rect r, boolean selected) {
        int color = selected ? 0xFFFFFFFF : 0xCCFFFFFF;
        int shadow = selected ? 0xAAFFE680 : 0x88202020;

        guiGraphics.fill(r.x - 1, r.y - 1, r.x + r.w + 1, r.y, shadow);
        guiGraphics.fill(r.x - 1, r.y + r.h, r.x + r.w + 1, r.y + r.h + 1, shadow);
        guiGraphics.fill(r.x - 1, r.y - 1, r.x, r.y + r.h + 1, shadow);
        guiGraphics.fill(r.x + r.w, r.y - 1, r.x + r.w + 1, r.y + r.h + 1, shadow);

        guiGraphics.fill(r.x, r.y, r.x + r.w, r.y + 1, color);
        guiGraphics.fill(r.x, r.y + r.h - 1, r.x + r.w, r.y + r.h, color);
        guiGraphics.fill(r.x, r.y, r.x + 1, r.y + r.h, color);
        guiGraphics.fill(r.x + r.w - 1, r.y, r.x + r.w, r.y + r.h, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Buttons get the click first. Only the left button (move) and right button (resize) start
        // a drag, and only when none is active.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if ((button != 0 && button != 1) || dragging != DragTarget.NONE) return false;

        Rect cloud = cloudRect();
        Rect items = itemRect(cloud);
        Rect category = categoryCloudRect(cloud);
        Rect categoryIcon = categoryIconRect(cloud);
        int mx = (int) Math.round(mouseX);
        int my = (int) Math.round(mouseY);
        // Targets are tested in a fixed order: category icon, category cloud, items, then the
        // cloud's wide margin. Where boxes overlap the earlier one wins, so the cloud only catches
        // clicks the other three miss.
        if (categoryIcon != null && categoryIcon.inflate(3, 3).contains(mx, my)) {
            beginDragging(DragTarget.CATEGORY_ICON, mouseX, mouseY, button == 1);
            return true;
        }
        if (category != null && category.inflate(2, 2).contains(mx, my)) {
            beginDragging(DragTarget.CATEGORY_CLOUD, mouseX, mouseY, button == 1);
            return true;
        }
        // The items box is grown by 2 and then by 1 more, which is 3 pixels on each side in total.
        if (itemIconHitRect(items).inflate(1, 1).contains(mx, my)) {
            beginDragging(DragTarget.ITEMS, mouseX, mouseY, button == 1);
            return true;
        }
        if (cloudHitRect(cloud).contains(mx, my)) {
            beginDragging(DragTarget.CLOUD, mouseX, mouseY, button == 1);
            return true;
        }
        return false;
    }

    private void beginDragging(DragTarget target, double mouseX, double mouseY) {
        beginDragging(target, mouseX, mouseY, false);
    }

    /**
     * Captures every offset, not only the target's, because a category-cloud drag also moves the
     * icon from the icon's own start position. The primary pair and resizeStartValue are then set
     * for the specific target.
     */
    private void beginDragging(DragTarget target, double mouseX, double mouseY, boolean resize) {
        dragging = target;
        resizing = resize;
        dragStartMouseX = mouseX;
        dragStartMouseY = mouseY;
        dragStartItemsX = hudItemsXOffset;
        dragStartItemsY = hudItemsYOffset;
        dragStartCategoryX = hudCategoryOffsetX;
        dragStartCategoryY = hudCategoryOffsetY;
        dragStartCategoryIconX = hudCategoryIconOffsetX;
        dragStartCategoryIconY = hudCategoryIconOffsetY;
        if (target == DragTarget.CLOUD) {
            dragStartPrimaryX = hudOffsetX;
            dragStartPrimaryY = hudOffsetY;
            resizeStartValue = SpiceOfLifeBerryConfig.CLIENT.hudCloudSizeMultiplier.get();
        } else if (target == DragTarget.ITEMS) {
            dragStartPrimaryX = hudItemsXOffset;
            dragStartPrimaryY = hudItemsYOffset;
            resizeStartValue = SpiceOfLifeBerryConfig.CLIENT.hudItemSizeMultiplier.get();
        } else if (target == DragTarget.CATEGORY_CLOUD) {
            dragStartPrimaryX = hudCategoryOffsetX;
            dragStartPrimaryY = hudCategoryOffsetY;
            resizeStartValue = SpiceOfLifeBerryConfig.CLIENT.hudCategoryMiniCloudSizeMultiplier.get();
        } else if (target == DragTarget.CATEGORY_ICON) {
            dragStartPrimaryX = hudCategoryIconOffsetX;
            dragStartPrimaryY = hudCategoryIconOffsetY;
            resizeStartValue = SpiceOfLifeBerryConfig.CLIENT.hudCategoryMiniIconSizeMultiplier.get();
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags made with other buttons, or with no active target, get the default handling.
        // Whether a drag moves or resizes was fixed by resizing at press time.
        if ((button != 0 && button != 1) || dragging == DragTarget.NONE) return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        if (resizing) {
            applyResize(mouseX, mouseY);
        } else {
            applyDrag(mouseX, mouseY);
        }
        return true;
    }

    /**
     * Each offset becomes its start value plus the rounded total mouse movement since the press.
     * Category offsets are also written into the config at once, while cloud and item offsets
     * reach it on the next render. On an exception the drag stops and savePending is left
     * unchanged.
     */
    private void applyDrag(double mouseX, double mouseY) {
        try {
            int dx = (int) Math.round(mouseX - dragStartMouseX);
            int dy = (int) Math.round(mouseY - dragStartMouseY);
            if (dragging == DragTarget.CLOUD) {
                hudOffsetX = dragStartPrimaryX + dx;
                hudOffsetY = dragStartPrimaryY + dy;
            } else if (dragging == DragTarget.ITEMS) {
                hudItemsXOffset = dragStartPrimaryX + dx;
                hudItemsYOffset = dragStartPrimaryY + dy;
            } else if (dragging == DragTarget.CATEGORY_CLOUD) {
                // The category icon moves together with its cloud.
                hudCategoryOffsetX = dragStartPrimaryX + dx;
                hudCategoryOffsetY = dragStartPrimaryY + dy;
                hudCategoryIconOffsetX = dragStartCategoryIconX + dx;
                hudCategoryIconOffsetY = dragStartCategoryIconY + dy;
                SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetX.set(hudCategoryOffsetX);
                SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetY.set(hudCategoryOffsetY);
                SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetX.set(hudCategoryIconOffsetX);
                SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetY.set(hudCategoryIconOffsetY);
            } else if (dragging == DragTarget.CATEGORY_ICON) {
                hudCategoryIconOffsetX = dragStartPrimaryX + dx;
                hudCategoryIconOffsetY = dragStartPrimaryY + dy;
                SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetX.set(hudCategoryIconOffsetX);
                SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetY.set(hudCategoryIconOffsetY);
            }
            savePending = true;
        } catch (Exception ex) {
            dragging = DragTarget.NONE;
            SpiceOfLifeBerry.LOGGER.warn("Could not update Spice of Life Berry HUD layout values.", ex);
        }
    }

    /**
     * Dragging up grows the box: each pixel upward adds 0.01 to the multiplier, with a floor of
     * 0.05 and no ceiling. Example: start 1.0 and 30 pixels up gives 1.3, while 200 pixels down
     * gives 0.05. Horizontal movement is ignored.
     */
    private void applyResize(double mouseX, double mouseY) {
        double dy = mouseY - dragStartMouseY;
        double value = Math.max(0.05D, resizeStartValue - dy * 0.01D);
        try {
            if (dragging == DragTarget.CLOUD) {
                SpiceOfLifeBerryConfig.CLIENT.hudCloudSizeMultiplier.set(value);
            } else if (dragging == DragTarget.ITEMS) {
                SpiceOfLifeBerryConfig.CLIENT.hudItemSizeMultiplier.set(value);
            } else if (dragging == DragTarget.CATEGORY_CLOUD) {
                SpiceOfLifeBerryConfig.CLIENT.hudCategoryMiniCloudSizeMultiplier.set(value);
            } else if (dragging == DragTarget.CATEGORY_ICON) {
                SpiceOfLifeBerryConfig.CLIENT.hudCategoryMiniIconSizeMultiplier.set(value);
            }
            savePending = true;
        } catch (Exception ex) {
            dragging = DragTarget.NONE;
            resizing = false;
            SpiceOfLifeBerry.LOGGER.warn("Could not resize Spice of Life Berry HUD layout value.", ex);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key switches to the inventory-mode editor. Every other key keeps the
        // default handling.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            switchToInventoryMode();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends an active drag and saves. The release is then consumed and does
        // not reach the widgets.
        if (dragging != DragTarget.NONE) {
            finishDragging();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Also called with no drag in progress, from reset, mode switch, close and removal. In that
     * case it only saves if something is pending.
     */
    private void finishDragging() {
        dragging = DragTarget.NONE;
        resizing = false;
        saveIfNeeded();
    }

    private void writePreviewToConfig() {
        SpiceOfLifeBerryConfig.CLIENT.hudOffsetX.set(hudOffsetX);
        SpiceOfLifeBerryConfig.CLIENT.hudOffsetY.set(hudOffsetY);
        SpiceOfLifeBerryConfig.CLIENT.hudItemsXOffset.set(hudItemsXOffset);
        SpiceOfLifeBerryConfig.CLIENT.hudItemsYOffset.set(hudItemsYOffset);
        SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetX.set(hudCategoryOffsetX);
        SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetY.set(hudCategoryOffsetY);
        SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetX.set(hudCategoryIconOffsetX);
        SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetY.set(hudCategoryIconOffsetY);
    }

    private void saveIfNeeded() {
        if (!savePending) return;
        savePending = false;
        /*
         * A failed save only logs a warning: the in-memory values stay active and the
         * save is retried on the next call.
         */
        try {
            // The offsets are copied into the config again right before saving, so the file gets
            // the latest field values even if no render ran after the last edit.
            writePreviewToConfig();
            SpiceOfLifeBerryConfig.CLIENT_SPEC.save();
        } catch (Throwable ex) {
            savePending = true;
            SpiceOfLifeBerry.LOGGER.warn("Could not save Spice of Life Berry client layout config. The current in-memory layout will stay active for this session.", ex);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game is not paused, so the world behind the transparent background keeps updating
        // while the layout is edited.
        return false;
    }

    @Override
    public void removed() {
        // Covers screen changes that bypass onClose. After onClose this call finds savePending
        // already cleared, so it does not save a second time.
        finishDragging();

        super.removed();
    }

    @Override
    public void onClose() {
        finishDragging();
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    private static boolean isOnBorder(Rect r, int px, int py, int thickness) {
        if (!r.contains(px, py)) return false;
        return px - r.x <= thickness
                || r.x + r.w - px <= thickness
                || py - r.y <= thickness
                || r.y + r.h - py <= thickness;
    }

    /**
     * contains is inclusive on all four edges, so a box w wide accepts w + 1 columns. Example: x
     * 10 and w 5 match 10 through 15. inflate grows each side by dx and dy, so the width grows by
     * 2 * dx.
     */
    private record Rect(int x, int y, int w, int h) {
        boolean contains(int px, int py) {
            return px >= x && px <= x + w && py >= y && py <= y + h;
        }

        Rect inflate(int dx, int dy) {
            return new Rect(x - dx, y - dy, w + dx * 2, h + dy * 2);
        }

        Rect shrink(int dx, int dy) {
            return new Rect(x + dx, y + dy, Math.max(1, w - dx * 2), Math.max(1, h - dy * 2));
        }
    }
}
