/*
 * Turns the player inventory screen into a live layout editor for the inventory cloud overlay and
 * its parts: the cloud, the item icons, the streak, and the category mini cloud and icon. Offsets
 * are loaded from config into fields in init and pushed back into config every frame before the
 * shared client renderer draws the preview. Size multipliers are never held in fields and are read
 * and written straight in config. A press in mouseClicked picks a target and records start state
 * in beginDragging; mouseDragged then moves it with the left button or resizes it with the right.
 * Pending changes reach disk through saveIfNeeded on release, reset, mode switch, close or
 * removal.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.SpiceOfLifeBerry;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import com.zalroza.spiceoflifeberry.client.SpiceOfLifeBerryClient;
import com.zalroza.spiceoflifeberry.client.SpiceOfLifeBerryClientState;
import com.zalroza.spiceoflifeberry.net.CravingSyncPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

/**
 * Inherits the inventory screen's geometry, so getGuiLeft and getGuiTop give the same anchor the
 * preview is placed against; slotClicked is emptied so the real slots stay untouched.
 */
public final class InventoryCloudLayoutEditorScreen extends InventoryScreen {
    private static final int BORDER_DRAG_THICKNESS = 5;

    // Offset of the independent layout base relative to the top of the player preview.
    private static final int INVENTORY_LAYOUT_BASE_OFFSET_X = 0;
    /**
     * Used only in independentLayoutBaseRect, which places the streak; the cloud rect instead adds
     * the user-editable inventoryOffsetX and inventoryOffsetY.
     */
    private static final int INVENTORY_LAYOUT_BASE_OFFSET_Y = -20;

    /**
     * Screen that onClose returns to; also handed on when switching to the HUD editor, so Done
     * there leads back to the same place.
     */
    private final Screen parent;
    /**
     * Kept apart from the widget list so clickTopButtons can test these before any drag hit-test,
     * and renderTopButtonsOverlay can draw them above the preview.
     */
    private final List<Button> topButtons = new ArrayList<>();

    /**
     * NONE when idle; any other value means a press started a move or resize that lasts until
     * finishDragging runs.
     */
    private DragTarget dragging = DragTarget.NONE;
    /**
     * Set by the migrations, drags, resizes and reset; cleared only when saveIfNeeded tries a
     * save, and set again if that save throws.
     */
    private boolean savePending = false;
    /**
     * Cloud and category offsets are added to positions unscaled, while item and streak offsets
     * are multiplied by inventoryScale before they are added.
     */
    private int inventoryOffsetX;
    private int inventoryOffsetY;
    private int inventoryItemsXOffset;
    private int inventoryItemsYOffset;
    private int inventoryStreakXOffset;
    private int inventoryStreakYOffset;
    private int inventoryCategoryOffsetX;
    private int inventoryCategoryOffsetY;
    private int inventoryCategoryIconOffsetX;
    private int inventoryCategoryIconOffsetY;
    /**
     * True when the drag began with the right button; mouseDragged then routes to applyResize
     * instead of applyDrag.
     */
    private boolean resizing = false;
    /**
     * Config multiplier at press time; applyResize derives the new size from it and the total
     * mouse travel, so repeated drag events do not compound.
     */
    private double resizeStartValue;

    /**
     * Mouse position at press; drags use the total distance from here instead of per-event deltas,
     * so rounding does not accumulate.
     */
    private double dragStartMouseX;
    private double dragStartMouseY;
    /**
     * Start offset of whichever target is being dragged; only set for the five targets other than
     * NONE.
     */
    private int dragStartPrimaryX;
    private int dragStartPrimaryY;
    private int dragStartItemsX;
    private int dragStartItemsY;
    private int dragStartStreakX;
    private int dragStartStreakY;
    private int dragStartCategoryX;
    private int dragStartCategoryY;
    /**
     * Needed because a category cloud drag also moves the category icon by the same distance.
     */
    private int dragStartCategoryIconX;
    private int dragStartCategoryIconY;

    /**
     * Builds the inventory screen around the current client player; the parent is kept for onClose
     * and the mode button.
     */
    public InventoryCloudLayoutEditorScreen(Screen parent) {
        super(Minecraft.getInstance().player);
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Because render copies the fields into config every frame, reloading them here when init
        // runs again, such as after a window resize, keeps the current edits.
        super.init();
        loadPreviewFromConfig();
        // Emptied first so repeated init calls do not leave stale buttons in the list that
        // clickTopButtons and renderTopButtonsOverlay walk.
        this.topButtons.clear();

        // Ends any drag, saving pending changes, before swapping to the HUD editor.
        Button mode = EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.layout_editor.mode_hud_short"), btn -> {
            finishDragging();
            if (this.minecraft != null) {
                this.minecraft.setScreen(new CloudLayoutEditorScreen(this.parent));
            }
        }).bounds(20, 24, 92, 20).build();
        mode.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.layout_editor.mode_hud")));
        addTopButton(mode);

        // Right edge for the reset and Done buttons, never below 320: a width of 854 gives 424,
        // putting reset at x 226 to 318 and Done at 324 to 406; a width of 600 gives 320, so reset
        // spans 122 to 214 and Done 220 to 302, clear of the mode button at 20 to 112.
        int controlsRight = Math.max(320, this.width - 430);
        addTopButton(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.layout_editor.reset"), btn -> resetInventory())
                .bounds(controlsRight - 198, 24, 92, 20).build());
        addTopButton(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.done"), btn -> onClose())
                .bounds(controlsRight - 100, 24, 82, 20).build());

    }

    /**
     * Reads the ten offsets, then runs the category migration before the item migration; either
     * one only changes fields and sets savePending, leaving the write to render and saveIfNeeded.
     */
    private void loadPreviewFromConfig() {
        this.inventoryOffsetX = SpiceOfLifeBerryConfig.CLIENT.inventoryOffsetX.get();
        this.inventoryOffsetY = SpiceOfLifeBerryConfig.CLIENT.inventoryOffsetY.get();
        this.inventoryItemsXOffset = SpiceOfLifeBerryConfig.CLIENT.inventoryItemsXOffset.get();
        this.inventoryItemsYOffset = SpiceOfLifeBerryConfig.CLIENT.inventoryItemsYOffset.get();
        this.inventoryStreakXOffset = SpiceOfLifeBerryConfig.CLIENT.inventoryStreakXOffset.get();
        this.inventoryStreakYOffset = SpiceOfLifeBerryConfig.CLIENT.inventoryStreakYOffset.get();
        this.inventoryCategoryOffsetX = SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetX.get();
        this.inventoryCategoryOffsetY = SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetY.get();
        this.inventoryCategoryIconOffsetX = SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetX.get();
        this.inventoryCategoryIconOffsetY = SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetY.get();
        migrateOldRightCategoryDefaults();
        migrateOldInventoryItemOffsetsToPresetDefaults();
    }

    /**
     * Setting savePending makes the converted pair reach disk on the next saveIfNeeded.
     */
    private void migrateOldInventoryItemOffsetsToPresetDefaults() {
        // Migrate the exact old item offset default 0,-2 to -1,-1; any other values are left alone.
        if (this.inventoryItemsXOffset == 0 && this.inventoryItemsYOffset == -2) {
            this.inventoryItemsXOffset = -1;
            this.inventoryItemsYOffset = -1;
            this.savePending = true;
        }
    }

    /**
     * Only the three exact four-value combinations match; a partial match, such as cloud -30,0
     * with icon 0,6, is kept. The replacement values are the same ones resetInventory uses.
     */
    private void migrateOldRightCategoryDefaults() {
        // Convert known old category placements to the current default values.
        if ((this.inventoryCategoryOffsetX == 92 && this.inventoryCategoryOffsetY == 0 && this.inventoryCategoryIconOffsetX == 98 && this.inventoryCategoryIconOffsetY == 6) ||
                (this.inventoryCategoryOffsetX == -30 && this.inventoryCategoryOffsetY == 0 && this.inventoryCategoryIconOffsetX == -26 && this.inventoryCategoryIconOffsetY == 6) ||
                (this.inventoryCategoryOffsetX == -30 && this.inventoryCategoryOffsetY == 0 && this.inventoryCategoryIconOffsetX == 6 && this.inventoryCategoryIconOffsetY == 6)) {
            this.inventoryCategoryOffsetX = -25;
            this.inventoryCategoryOffsetY = 4;
            this.inventoryCategoryIconOffsetX = -18;
            this.inventoryCategoryIconOffsetY = 10;
            this.savePending = true;
        }
    }

    /**
     * Registering as a renderable widget makes super.render draw the button, but clicks reach it
     * only through clickTopButtons, since mouseClicked never calls super.
     */
    private void addTopButton(Button button) {
        topButtons.add(button);
        this.addRenderableWidget(button);
    }


    /**
     * Ends any drag first so a running drag does not overwrite the reset values. A config setter
     * that throws is logged, and fields set before it keep their new values.
     */
    private void resetInventory() {
        finishDragging();
        try {
            this.inventoryOffsetX = 0;
            this.inventoryOffsetY = -21;
            this.inventoryItemsXOffset = -1;
            this.inventoryItemsYOffset = -1;
            this.inventoryStreakXOffset = 0;
            this.inventoryStreakYOffset = 0;
            this.inventoryCategoryOffsetX = -25;
            this.inventoryCategoryOffsetY = 4;
            this.inventoryCategoryIconOffsetX = -18;
            this.inventoryCategoryIconOffsetY = 10;

            // Multipliers have no field copies in this screen, so they are reset directly in
            // config.
            SpiceOfLifeBerryConfig.CLIENT.inventoryCloudSizeMultiplier.set(1.0D);
            SpiceOfLifeBerryConfig.CLIENT.inventoryItemSizeMultiplier.set(1.0D);
            SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryMiniCloudSizeMultiplier.set(1.2838575393154485D);
            SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryMiniIconSizeMultiplier.set(1.010481036077706D);
            SpiceOfLifeBerryConfig.CLIENT.inventoryStreakScale.set(0.7395189639222941D);
            // Pushes the reset offsets into config; saveIfNeeded writes them again and then saves
            // the spec.
            writePreviewToConfig();
            this.savePending = true;
            saveIfNeeded();
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.warn("Could not reset Spice of Life Berry inventory layout values.", ex);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The inventory screen draws first, including the top buttons as normal widgets; they are
        // drawn again later above everything.
        super.render(graphics, mouseX, mouseY, partialTick);

        // Runs every frame, so the in-memory config mirrors the editor fields while the screen is
        // open, even when nothing has been saved yet.
        writePreviewToConfig();
        SpiceOfLifeBerryClient.renderInventoryCloudForLayoutEditor(graphics, this, mouseX, mouseY, inventoryOffsetX, inventoryOffsetY, inventoryItemsXOffset, inventoryItemsYOffset, inventoryStreakXOffset, inventoryStreakYOffset);

        // Draw the editor helpers above the preview; the top buttons are drawn last, above everything.
        graphics.pose().pushPose();
        // The z shift puts the borders, title and hint in front of the preview drawn just before.
        graphics.pose().translate(0.0F, 0.0F, 650.0F);
        renderLayoutOverlay(graphics);
        graphics.drawCenteredString(this.font, Component.translatable("spice_of_life_berry.layout_editor.title"), this.width / 2, 8, 0xFFFFFF);
        SettingsUi.drawControlHint(graphics, this.font, Component.translatable("spice_of_life_berry.layout_editor.resize_hint"), this.width, 52);
        graphics.pose().popPose();

        // Called after popPose, so its own z shift starts from the base pose and not from 650.
        renderTopButtonsOverlay(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws each top button on a dark backing 3 pixels larger on every side, at z 30000 with the
     * depth test off, so nothing from the preview can cover it. The depth test is turned back on
     * afterwards.
     */
    public void renderTopButtonsOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 30000.0F);
        RenderSystem.disableDepthTest();
        for (Button button : topButtons) {
            graphics.fill(button.getX() - 3, button.getY() - 3, button.getX() + button.getWidth() + 3, button.getY() + button.getHeight() + 3, 0xE0000000);
            button.render(graphics, mouseX, mouseY, partialTick);
        }
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }


    /**
     * Recomputes all five rectangles from the current fields and config every frame; the rectangle
     * being dragged gets the selected style.
     */
    private void renderLayoutOverlay(GuiGraphics graphics) {
        Rect cloud = cloudRect();
        Rect items = itemRect(cloud);
        Rect streak = streakRect(cloud);
        Rect category = categoryCloudRect(cloud);
        Rect categoryIcon = categoryIconRect(cloud);

        drawBorder(graphics, cloud, dragging == DragTarget.CLOUD);
        drawBorder(graphics, items, dragging == DragTarget.ITEMS);
        drawBorder(graphics, streak, dragging == DragTarget.STREAK);
        if (category != null) drawBorder(graphics, category, dragging == DragTarget.CATEGORY_CLOUD);
        if (categoryIcon != null) drawBorder(graphics, categoryIcon, dragging == DragTarget.CATEGORY_ICON);
    }

    private Component valuesLine() {
        return Component.translatable("spice_of_life_berry.layout_editor.values_inventory",
                inventoryOffsetX, inventoryOffsetY,
                inventoryItemsXOffset, inventoryItemsYOffset,
                inventoryStreakXOffset, inventoryStreakYOffset,
                inventoryCategoryOffsetX, inventoryCategoryOffsetY);
    }

    /**
     * Width comes from 80 and height from the layout height, each times the cloud size multiplier
     * and then inventoryScale. With scale 1, layout height 42 and multiplier 1: w 80, h 42, x =
     * guiLeft + 11 + offsetX, y = guiTop - 23 + offsetY. With multiplier 1.5, h becomes 63 and y
     * moves up a further 10, so the cloud grows about equally above and below the base height.
     */
    private Rect cloudRect() {
        // The 0.05 floor keeps a zero or negative scale from collapsing every rectangle; w and h
        // also keep minimums of 24 and 14.
        double scale = Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.inventoryScale.get().doubleValue());
        int layoutH = inventoryLayoutHeight();
        int cloudW = scaledDimension(80, SpiceOfLifeBerryConfig.CLIENT.inventoryCloudSizeMultiplier.get());
        int cloudH = scaledDimension(layoutH, SpiceOfLifeBerryConfig.CLIENT.inventoryCloudSizeMultiplier.get());
        int w = Math.max(24, (int) Math.ceil(cloudW * scale));
        int h = Math.max(14, (int) Math.ceil(cloudH * scale));
        int baseH = Math.max(1, (int) Math.ceil(layoutH * scale));
        int playerPreviewCenterX = this.getGuiLeft() + 51;
        int playerPreviewTopY = this.getGuiTop() + 19;

        int x = playerPreviewCenterX - w / 2 + inventoryOffsetX;
        int y = playerPreviewTopY - baseH + inventoryOffsetY - (h - baseH) / 2;
        return new Rect(x, y, w, h);
    }

    /**
     * Lays the icons out in an unscaled 80 by layout-height box, then scales that local box by
     * inventoryScale and adds it to the cloud's top-left. Example with 3 icons of size 16, spacing
     * 2, layout height 42 and offsets -1,-1: layoutLocalBounds gives (13, 12, 52, 16), which at
     * scale 1 is shifted by the cloud origin.
     */
    private Rect itemRect(Rect cloud) {
        double scale = Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.inventoryScale.get().doubleValue());
        int cloudW = 80;
        int cloudH = inventoryLayoutHeight();
        int count = inventoryEditorEntryCount();
        int iconSize = scaledIconSize(inventoryIconSizeFor(count), SpiceOfLifeBerryConfig.CLIENT.inventoryItemSizeMultiplier.get());
        int spacing = inventoryIconSpacingFor(count);
        Rect local = layoutLocalBounds(count, 0, 0, cloudW, cloudH, iconSize, spacing, SpiceOfLifeBerryConfig.CLIENT.inventoryRowSpacing.get(), inventoryItemsXOffset, inventoryItemsYOffset);

        // Local coordinates are relative to the preview cloud and scaled with the inventory scale.
        return new Rect(
                cloud.x() + (int) Math.round(local.x() * scale),
                cloud.y() + (int) Math.round(local.y() * scale),
                Math.max(1, (int) Math.round(local.w() * scale)),
                Math.max(1, (int) Math.round(local.h() * scale))
        );
    }


    /**
     * Positioned from independentLayoutBaseRect, which ignores inventoryOffsetX and
     * inventoryOffsetY, so dragging the cloud leaves this rectangle in place. With scale 1, streak
     * scale 1, layout height 42 and zero offsets: base is at (guiLeft + 11, guiTop - 43), the
     * centre at (guiLeft + 51, guiTop - 9), and the result is (guiLeft + 33, guiTop - 15, 36, 12).
     */
    private Rect streakRect(Rect cloud) {
        double scale = Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.inventoryScale.get().doubleValue());
        double streakScale = Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.inventoryStreakScale.get().doubleValue());
        int rest = SpiceOfLifeBerryClientState.restDaysRemaining();
        boolean restActive = rest > 0;
        boolean showStreak = SpiceOfLifeBerryClientState.streakRequired() > 1 || restActive;
        // Same three-way height choice as inventoryLayoutHeight.
        int layoutH = restActive ? 30 : (showStreak ? 42 : 29);

        Rect base = independentLayoutBaseRect(layoutH);
        int w = Math.max(1, (int) Math.round(36.0D * scale * streakScale));
        int h = Math.max(1, (int) Math.round(12.0D * scale * streakScale));
        int centerX = base.x() + (int) Math.round((40.0D + inventoryStreakXOffset) * scale);
        int centerY = base.y() + (int) Math.round(((layoutH - 13 + inventoryStreakYOffset) + 5.0D) * scale);
        return new Rect(centerX - w / 2, centerY - h / 2, w, h);
    }

    /**
     * Subtracting half of (w - 24) keeps the centre fixed relative to a 24-pixel box while the
     * size changes, and the y term also centres the box within the scaled layout height when it is
     * taller. With w = h = 30 and scaled height 42: x = cloud.x + offsetX - 3, y = cloud.y + 6 +
     * offsetY - 3.
     */
    private Rect categoryCloudRect(Rect cloud) {
        double scale = Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.inventoryScale.get().doubleValue());
        int independentScaledH = Math.max(1, (int) Math.ceil(inventoryLayoutHeight() * scale));
        int w = SpiceOfLifeBerryClient.inventoryCategoryMiniCloudScaledW();
        int h = SpiceOfLifeBerryClient.inventoryCategoryMiniCloudScaledH();
        int x = cloud.x() + inventoryCategoryOffsetX - (w - 24) / 2;
        int y = cloud.y() + (Math.max(0, independentScaledH - h) / 2) + inventoryCategoryOffsetY - (h - 24) / 2;
        return new Rect(x, y, w, h);
    }

    /**
     * Same centring as the category cloud but around a 12-pixel box: a 16-pixel icon shifts 2
     * pixels up and left.
     */
    private Rect categoryIconRect(Rect cloud) {
        int icon = SpiceOfLifeBerryClient.inventoryCategoryMiniIconSize();
        int x = cloud.x() + inventoryCategoryIconOffsetX - (icon - 12) / 2;
        int y = cloud.y() + inventoryCategoryIconOffsetY - (icon - 12) / 2;
        return new Rect(x, y, icon, icon);
    }

    private static Rect centeredRect(int centerX, int centerY, int w, int h) {
        return new Rect(centerX - w / 2, centerY - h / 2, Math.max(1, w), Math.max(1, h));
    }


    /**
     * 30 when rest days remain, else 42 when more than one streak step is required, else 29; the
     * rest check comes first, so it wins even though it also makes showStreak true.
     */
    private int inventoryLayoutHeight() {
        int rest = SpiceOfLifeBerryClientState.restDaysRemaining();
        boolean restActive = rest > 0;
        boolean showStreak = SpiceOfLifeBerryClientState.streakRequired() > 1 || restActive;
        return restActive ? 30 : (showStreak ? 42 : 29);
    }

    /**
     * An 80-wide box scaled by inventoryScale, centred on the preview's centre x, with its bottom
     * at the preview top shifted by the base offsets.
     */
    private Rect independentLayoutBaseRect(int layoutH) {
        double scale = Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.inventoryScale.get().doubleValue());
        int playerPreviewCenterX = this.getGuiLeft() + 51;
        int playerPreviewTopY = this.getGuiTop() + 19;
        int w = Math.max(1, (int) Math.ceil(80.0D * scale));
        int h = Math.max(1, (int) Math.ceil(layoutH * scale));
        return new Rect(playerPreviewCenterX - w / 2 + INVENTORY_LAYOUT_BASE_OFFSET_X,
                playerPreviewTopY - h + INVENTORY_LAYOUT_BASE_OFFSET_Y,
                w,
                h);
    }

    /**
     * Adds 2 pixels on each side; mouseClicked inflates by 1 more, for a 3-pixel margin in total.
     */
    private Rect itemIconHitRect(Rect items) {
        return items.inflate(2, 2);
    }

    /**
     * Extends 30 pixels left, right and above the cloud but only 18 below it, since the height
     * grows by 48 while y moves up by 30.
     */
    private Rect cloudHitRect(Rect cloud) {
        return new Rect(cloud.x() - 30, cloud.y() - 30, cloud.w() + 60, cloud.h() + 48);
    }

    /**
     * Counts non-category entries and clamps the result to 1 through 8, so an empty list still
     * lays out one icon slot.
     */
    private int inventoryEditorEntryCount() {
        int count = 0;
        for (CravingSyncPayload.Entry entry : SpiceOfLifeBerryClientState.allEntries()) {
            if (!entry.category()) count++;
        }
        return Math.max(1, Math.min(8, count));
    }

    /**
     * The result never drops below 8 pixels: a base of 80 at the 0.05 multiplier floor gives 4,
     * which becomes 8.
     */
    private static int scaledDimension(int base, double multiplier) {
        return Math.max(8, (int) Math.round(base * Math.max(0.05D, multiplier)));
    }

    private static int scaledIconSize(int base, double multiplier) {
        return Math.max(1, (int) Math.round(base * Math.max(0.05D, multiplier)));
    }

    /**
     * An override rule for this count wins, clamped to 1 through 64. Otherwise each item past the
     * first subtracts the reduction: base 16, reduction 1, minimum 8 and 5 items gives 12; the
     * result is clamped to the configured minimum and 64.
     */
    private static int inventoryIconSizeFor(int count) {
        int c = Math.max(1, Math.min(8, count));

        Integer advanced = advancedIntForCount(SpiceOfLifeBerryConfig.CLIENT.advancedInventoryIconSizeOverrides.get(), c, 1, 64);
        if (advanced != null) return advanced;

        return clamp(SpiceOfLifeBerryConfig.CLIENT.baseInventoryIconSize.get() - (c - 1) * SpiceOfLifeBerryConfig.CLIENT.inventoryIconSizeReductionPerExtraItem.get(), SpiceOfLifeBerryConfig.CLIENT.minInventoryIconSize.get(), 64);
    }

    /**
     * The reduction only starts after three items: base 4, reduction 1 and 5 items gives 2 before
     * clamping to the minimum and 64. Overrides may go as low as -8, letting icons overlap.
     */
    private static int inventoryIconSpacingFor(int count) {
        int c = Math.max(1, Math.min(8, count));

        Integer advanced = advancedIntForCount(SpiceOfLifeBerryConfig.CLIENT.advancedInventoryIconSpacingOverrides.get(), c, -8, 64);
        if (advanced != null) return advanced;

        return clamp(SpiceOfLifeBerryConfig.CLIENT.baseInventoryIconSpacing.get() - Math.max(0, c - 3) * SpiceOfLifeBerryConfig.CLIENT.inventorySpacingReductionWhenManyItems.get(), SpiceOfLifeBerryConfig.CLIENT.minInventoryIconSpacing.get(), 64);
    }

    /**
     * Rules look like "5=14", and the first entry starting with "count=" decides. A value that
     * fails to parse returns null at once, falling back to the formula without checking later
     * entries. Spaces are trimmed around the whole rule and after "=", but "5 =14" does not match.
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

    /**
     * Places up to 4 icons in the first row and the rest in a second, centres each row
     * horizontally and the rows vertically, then returns the union of the row bounds. Gaps are
     * clamped to no less than 1 - size, so overlapping icons still advance by at least one pixel.
     * Example with 6 icons of size 16, gap 2, row gap 2, an 80 by 42 box and zero offsets: rows at
     * (5, 4, 70, 16) and (23, 22, 34, 16) give (5, 4, 70, 34).
     */
    private static Rect layoutLocalBounds(int count, int x, int y, int w, int h, int requestedSize, int requestedGap, int requestedRowGap, int itemXOffset, int itemYOffset) {
        count = Math.max(1, Math.min(8, count));

        int size = Math.max(1, requestedSize);
        int gap = clamp(requestedGap, -Math.max(0, size - 1), 512);
        int rowGap = clamp(requestedRowGap, -Math.max(0, size - 1), 512);

        int rows = count <= 4 ? 1 : 2;
        int firstRow = rows == 1 ? count : 4;
        int secondRow = rows == 1 ? 0 : (count - 4);

        int totalH = rows * size + Math.max(0, rows - 1) * rowGap;
        int startY = y + (h - totalH) / 2 + itemYOffset;

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        int[] rowCounts = secondRow > 0 ? new int[] { firstRow, secondRow } : new int[] { firstRow };
        for (int row = 0; row < rowCounts.length; row++) {
            int rowCount = rowCounts[row];
            int totalW = rowCount * size + Math.max(0, rowCount - 1) * gap;
            int rowX = x + (w - totalW) / 2 + itemXOffset;
            int rowY = startY + row * (size + rowGap);

            minX = Math.min(minX, rowX);
            minY = Math.min(minY, rowY);
            maxX = Math.max(maxX, rowX + totalW);
            maxY = Math.max(maxY, rowY + size);
        }

        if (minX == Integer.MAX_VALUE) return new Rect(x + w / 2 - 4, y + h / 2 - 4, 8, 8);
        return new Rect(minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY));
    }

    /**
     * If min exceeds max, min is returned.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Draws a one-pixel line just inside the rectangle's edge with a one-pixel shadow just outside
     * it; the selected target uses a brighter line and a different shadow colour.
     */
    private void drawBorder(GuiGraphics graphics, Rect r, boolean selected) {
        int color = selected ? 0xFFFFFFFF : 0xCCFFFFFF;
        int shadow = selected ? 0xAAFFE680 : 0x88202020;
        graphics.fill(r.x() - 1, r.y() - 1, r.x() + r.w() + 1, r.y(), shadow);
        graphics.fill(r.x() - 1, r.y() + r.h(), r.x() + r.w() + 1, r.y() + r.h() + 1, shadow);
        graphics.fill(r.x() - 1, r.y() - 1, r.x(), r.y() + r.h() + 1, shadow);
        graphics.fill(r.x() + r.w(), r.y() - 1, r.x() + r.w() + 1, r.y() + r.h() + 1, shadow);
        graphics.fill(r.x(), r.y(), r.x() + r.w(), r.y() + 1, color);
        graphics.fill(r.x(), r.y() + r.h() - 1, r.x() + r.w(), r.y() + r.h(), color);
        graphics.fill(r.x(), r.y(), r.x() + 1, r.y() + r.h(), color);
        graphics.fill(r.x() + r.w() - 1, r.y(), r.x() + r.w(), r.y() + r.h(), color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Top buttons get the first chance at a left click. Every other path returns true without
        // calling super, so inventory slots and widgets never see the click.
        if (button == 0 && clickTopButtons(mouseX, mouseY, button)) return true;
        if (button != 0 && button != 1) return true;
        // A second press while a drag is running is ignored, so the first drag keeps its start
        // state.
        if (dragging != DragTarget.NONE) return true;
        Rect cloud = cloudRect();
        Rect items = itemRect(cloud);
        Rect streak = streakRect(cloud);
        Rect category = categoryCloudRect(cloud);
        Rect categoryIcon = categoryIconRect(cloud);
        // Rounded to integers for Rect.contains, which includes both edges, so a rectangle of
        // width w covers w + 1 pixels.
        int mx = (int) Math.round(mouseX);
        int my = (int) Math.round(mouseY);
        // Hit order runs from the smallest parts to the largest; the cloud's hit rectangle reaches
        // 30 pixels out and would otherwise capture presses on the parts near it.
        if (streak.inflate(1, 1).contains(mx, my)) {
            beginDragging(DragTarget.STREAK, mouseX, mouseY, button == 1);
            return true;
        }
        if (categoryIcon != null && categoryIcon.inflate(3, 3).contains(mx, my)) {
            beginDragging(DragTarget.CATEGORY_ICON, mouseX, mouseY, button == 1);
            return true;
        }
        if (category != null && category.inflate(2, 2).contains(mx, my)) {
            beginDragging(DragTarget.CATEGORY_CLOUD, mouseX, mouseY, button == 1);
            return true;
        }

        if (itemIconHitRect(items).inflate(1, 1).contains(mx, my)) {
            beginDragging(DragTarget.ITEMS, mouseX, mouseY, button == 1);
            return true;
        }
        if (cloudHitRect(cloud).contains(mx, my)) {
            beginDragging(DragTarget.CLOUD, mouseX, mouseY, button == 1);
            return true;
        }
        return true;
    }

    /**
     * Uses an inclusive bounds check and hands the click to the first active button containing the
     * point, returning that button's own result.
     */
    private boolean clickTopButtons(double mouseX, double mouseY, int button) {
        for (Button topButton : topButtons) {
            if (!topButton.active) continue;
            if (mouseX < topButton.getX() || mouseX > topButton.getX() + topButton.getWidth() || mouseY < topButton.getY() || mouseY > topButton.getY() + topButton.getHeight()) continue;
            return topButton.mouseClicked(mouseX, mouseY, button);
        }
        return false;
    }


    private void beginDragging(DragTarget target, double mouseX, double mouseY) {
        beginDragging(target, mouseX, mouseY, false);
    }

    /**
     * Snapshots every offset, then the chosen target's own offset and its current config
     * multiplier, so applyDrag and applyResize can work from these fixed starting values.
     */
    private void beginDragging(DragTarget target, double mouseX, double mouseY, boolean resize) {
        dragging = target;
        resizing = resize;
        dragStartMouseX = mouseX;
        dragStartMouseY = mouseY;
        dragStartItemsX = inventoryItemsXOffset;
        dragStartItemsY = inventoryItemsYOffset;
        dragStartStreakX = inventoryStreakXOffset;
        dragStartStreakY = inventoryStreakYOffset;
        dragStartCategoryX = inventoryCategoryOffsetX;
        dragStartCategoryY = inventoryCategoryOffsetY;
        dragStartCategoryIconX = inventoryCategoryIconOffsetX;
        dragStartCategoryIconY = inventoryCategoryIconOffsetY;
        if (target == DragTarget.CLOUD) {
            dragStartPrimaryX = inventoryOffsetX;
            dragStartPrimaryY = inventoryOffsetY;
            resizeStartValue = SpiceOfLifeBerryConfig.CLIENT.inventoryCloudSizeMultiplier.get();
        } else if (target == DragTarget.STREAK) {
            dragStartPrimaryX = inventoryStreakXOffset;
            dragStartPrimaryY = inventoryStreakYOffset;
            resizeStartValue = SpiceOfLifeBerryConfig.CLIENT.inventoryStreakScale.get();
        } else if (target == DragTarget.ITEMS) {
            dragStartPrimaryX = inventoryItemsXOffset;
            dragStartPrimaryY = inventoryItemsYOffset;
            resizeStartValue = SpiceOfLifeBerryConfig.CLIENT.inventoryItemSizeMultiplier.get();
        } else if (target == DragTarget.CATEGORY_CLOUD) {
            dragStartPrimaryX = inventoryCategoryOffsetX;
            dragStartPrimaryY = inventoryCategoryOffsetY;
            resizeStartValue = SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryMiniCloudSizeMultiplier.get();
        } else if (target == DragTarget.CATEGORY_ICON) {
            dragStartPrimaryX = inventoryCategoryIconOffsetX;
            dragStartPrimaryY = inventoryCategoryIconOffsetY;
            resizeStartValue = SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryMiniIconSizeMultiplier.get();
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Returns true in every case, so the inventory screen's own drag handling never runs.
        if ((button != 0 && button != 1) || dragging == DragTarget.NONE) {
            return true;
        }

        if (resizing) {
            applyResize(mouseX, mouseY);
        } else {
            applyDrag(mouseX, mouseY);
        }

        return true;
    }

    /**
     * Example: start offset 0,-21, press at (100, 50), mouse now at (112, 44) gives dx 12, dy -6
     * and offset 12,-27. Category offsets are also set in config right away; the others reach
     * config through render's writePreviewToConfig.
     */
    private void applyDrag(double mouseX, double mouseY) {
        try {
            int dx = (int) Math.round(mouseX - dragStartMouseX);
            int dy = (int) Math.round(mouseY - dragStartMouseY);
            if (dragging == DragTarget.CLOUD) {
                inventoryOffsetX = dragStartPrimaryX + dx;
                inventoryOffsetY = dragStartPrimaryY + dy;
            } else if (dragging == DragTarget.STREAK) {
                inventoryStreakXOffset = dragStartPrimaryX + dx;
                inventoryStreakYOffset = dragStartPrimaryY + dy;
            } else if (dragging == DragTarget.ITEMS) {
                inventoryItemsXOffset = dragStartPrimaryX + dx;
                inventoryItemsYOffset = dragStartPrimaryY + dy;
            } else if (dragging == DragTarget.CATEGORY_CLOUD) {
                // Dragging the category cloud moves its icon along with it, both from their drag start positions.
                inventoryCategoryOffsetX = dragStartPrimaryX + dx;
                inventoryCategoryOffsetY = dragStartPrimaryY + dy;
                inventoryCategoryIconOffsetX = dragStartCategoryIconX + dx;
                inventoryCategoryIconOffsetY = dragStartCategoryIconY + dy;
                SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetX.set(inventoryCategoryOffsetX);
                SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetY.set(inventoryCategoryOffsetY);
                SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetX.set(inventoryCategoryIconOffsetX);
                SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetY.set(inventoryCategoryIconOffsetY);
            } else if (dragging == DragTarget.CATEGORY_ICON) {
                inventoryCategoryIconOffsetX = dragStartPrimaryX + dx;
                inventoryCategoryIconOffsetY = dragStartPrimaryY + dy;
                SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetX.set(inventoryCategoryIconOffsetX);
                SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetY.set(inventoryCategoryIconOffsetY);
            }
            savePending = true;
        } catch (Exception ex) {
            // A failing config setter stops the drag instead of repeating the error on every mouse
            // move.
            dragging = DragTarget.NONE;
            SpiceOfLifeBerry.LOGGER.warn("Could not update Spice of Life Berry inventory layout values.", ex);
        }
    }

    private void applyResize(double mouseX, double mouseY) {
        // Vertical mouse movement resizes: up = larger, down = smaller.
        double dy = mouseY - dragStartMouseY;
        // Each pixel moved changes the multiplier by 0.01: starting at 1.0, 50 pixels down gives
        // 0.5, and 95 or more pixels down reaches the 0.05 floor. Horizontal movement has no
        // effect.
        double value = Math.max(0.05D, resizeStartValue - dy * 0.01D);

        try {
            if (dragging == DragTarget.CLOUD) {
                SpiceOfLifeBerryConfig.CLIENT.inventoryCloudSizeMultiplier.set(value);
            } else if (dragging == DragTarget.ITEMS) {
                SpiceOfLifeBerryConfig.CLIENT.inventoryItemSizeMultiplier.set(value);
            } else if (dragging == DragTarget.STREAK) {
                SpiceOfLifeBerryConfig.CLIENT.inventoryStreakScale.set(value);
            } else if (dragging == DragTarget.CATEGORY_CLOUD) {
                SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryMiniCloudSizeMultiplier.set(value);
            } else if (dragging == DragTarget.CATEGORY_ICON) {
                SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryMiniIconSizeMultiplier.set(value);
            }
            savePending = true;
        } catch (Exception ex) {
            dragging = DragTarget.NONE;
            resizing = false;
            SpiceOfLifeBerry.LOGGER.warn("Could not resize Spice of Life Berry inventory layout value.", ex);
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button ends the drag and saves.
        finishDragging();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scroll input is consumed so the preview underneath never receives it.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // All keys are swallowed; only Escape and the inventory key close the editor.
        if (minecraft != null && (keyCode == 256 || minecraft.options.keyInventory.matches(keyCode, scanCode))) {
            onClose();
            return true;
        }
        return true;
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        // Do not allow this preview screen to pick up, swap, shift-move, throw, or otherwise affect real inventory slots.
    }

    /**
     * Called on release, mode switch, reset, close and removal; once a save has been tried, later
     * calls do nothing more, since saveIfNeeded returns early when nothing is pending.
     */
    private void finishDragging() {
        dragging = DragTarget.NONE;
        resizing = false;
        saveIfNeeded();
    }

    /**
     * Writes only the ten offsets; size multipliers are set in config as they change.
     */
    private void writePreviewToConfig() {
        SpiceOfLifeBerryConfig.CLIENT.inventoryOffsetX.set(inventoryOffsetX);
        SpiceOfLifeBerryConfig.CLIENT.inventoryOffsetY.set(inventoryOffsetY);
        SpiceOfLifeBerryConfig.CLIENT.inventoryItemsXOffset.set(inventoryItemsXOffset);
        SpiceOfLifeBerryConfig.CLIENT.inventoryItemsYOffset.set(inventoryItemsYOffset);
        SpiceOfLifeBerryConfig.CLIENT.inventoryStreakXOffset.set(inventoryStreakXOffset);
        SpiceOfLifeBerryConfig.CLIENT.inventoryStreakYOffset.set(inventoryStreakYOffset);
        SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetX.set(inventoryCategoryOffsetX);
        SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetY.set(inventoryCategoryOffsetY);
        SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetX.set(inventoryCategoryIconOffsetX);
        SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetY.set(inventoryCategoryIconOffsetY);
    }

    private void saveIfNeeded() {
        if (!savePending) return;
        // Cleared before the attempt and set again on failure, so a failed save is retried by the
        // next call.
        savePending = false;

        try {
            writePreviewToConfig();
            SpiceOfLifeBerryConfig.CLIENT_SPEC.save();
        } catch (Throwable ex) {
            // Keep the in-memory layout active and retry the save on the next editor change or close.
            savePending = true;
            SpiceOfLifeBerry.LOGGER.warn("Could not save Spice of Life Berry client layout config. The current in-memory layout will stay active for this session.", ex);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the editor in single player.
        return false;
    }

    @Override
    public void removed() {
        // Covers the screen being replaced by any route, so pending changes are still saved.
        finishDragging();
        super.removed();
    }

    @Override
    public void onClose() {
        // Returns to the parent rather than to the game; the removed call that follows finds
        // nothing pending and saves nothing more.
        finishDragging();
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    /**
     * The part being dragged; NONE means no drag is running.
     */
    private enum DragTarget {
        NONE,
        CLOUD,
        ITEMS,
        STREAK,
        CATEGORY_CLOUD,
        CATEGORY_ICON
    }

    /**
     * Screen-space rectangle in GUI pixels; contains includes all four edges, and inflate grows
     * each side by dx or dy.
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

    private static boolean isOnBorder(Rect r, int px, int py, int thickness) {
        if (!r.contains(px, py)) return false;
        return px - r.x() <= thickness
                || r.x() + r.w() - px <= thickness
                || py - r.y() <= thickness
                || r.y() + r.h() - py <= thickness;
    }
}
