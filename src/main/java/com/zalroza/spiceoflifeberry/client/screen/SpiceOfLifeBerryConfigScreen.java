/*
 * Shows a configuration hub that lays out config sections in three scrollable columns (client,
 * server, editors). The constructor fills `sections` once. Each `init()` rebuilds every widget
 * from the current search query and the per-column scroll offsets. The search, scroll, click and
 * drag handlers change that state and then call `init()` again, so widget layout always follows
 * the stored fields. A section button either runs its own action, which opens an editor screen, or
 * opens `SpiceOfLifeBerryConfigValuesScreen` for that section's config type and category keys.
 * Every child screen gets this hub as its parent.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

/**
 * Main in-game config hub with categorized navigation and nested
 * category screens.
 */
public final class SpiceOfLifeBerryConfigScreen extends Screen {
    /**
     * Layout in GUI pixels: columns start 72px down, each has an 18px header, then rows of 20px
     * buttons 6px apart, and 34px are left at the bottom for the Done and debug buttons.
     */
    private static final int COLUMN_TOP = 72;
    private static final int COLUMN_HEADER_H = 18;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_GAP = 6;
    private static final int COLUMN_BOTTOM_PAD = 34;

    private final Screen parent;
    private final ModContainer modContainer;
    private EditBox searchBox;
    /**
     * Kept apart from the edit box because `init()` replaces the box on every rebuild, and this
     * string carries the query across rebuilds.
     */
    private String searchQuery = "";

    private final List<HubSection> sections = new ArrayList<>();
    /**
     * Index of the first visible section in each column; `addColumn` clamps it on every rebuild.
     */
    private int clientScroll = 0;
    private int serverScroll = 0;
    private int editorsScroll = 0;
    /**
     * An empty string means no scrollbar drag is in progress; otherwise it holds the group whose
     * scrollbar is being dragged, until the mouse is released.
     */
    private String draggingScrollbarGroup = "";
    /**
     * Guards the search responder while `init()` puts the saved query back into the new box, so
     * that `setValue` does not restart `init()` and reset the scrolls.
     */
    private boolean rebuildingSearchWidgets = false;
    /**
     * Kept so `render` can draw the first-time highlight around the button's current bounds.
     */
    private Button presetsButton;

    /** Builds the hub without a mod container. */
    public SpiceOfLifeBerryConfigScreen(Screen parent) {
        this(parent, null);
    }

    /** Builds the hub for the given mod container. */
    public SpiceOfLifeBerryConfigScreen(Screen parent, ModContainer modContainer) {
        super(Component.translatable("spice_of_life_berry.config.title.main"));
        this.parent = parent;
        this.modContainer = modContainer;
        // Sections are built once per hub instance; action lambdas capture `this`, so editors
        // return to this same hub.
        buildSections();
    }

    /** The screen to return to when this hub closes. */
    Screen parentScreen() {
        return parent;
    }

    private void buildSections() {
        // Clearing first keeps a repeated call from duplicating entries; the order of the adds
        // below sets the top-to-bottom order in each column.
        sections.clear();
        // =====================================================================
        // MOD MENU SECTIONS
        // =====================================================================

        addCombinedCategorySection(
                "client",
                ModConfig.Type.CLIENT,
                "spice_of_life_berry.config.section.visuals_and_size",
                false,
                "spice_of_life_berry.config.category.visuals",
                "spice_of_life_berry.config.category.cloud_size",
                "spice_of_life_berry.config.category.hud_cloud_anchor"
        );
        // A single-category section uses its key as both the title and its only category, with the
        // description key formed as key + ".description".
        addCategorySection("client", ModConfig.Type.CLIENT, "spice_of_life_berry.config.category.category_mini_cloud", false);
        addCombinedCategorySection(
                "client",
                ModConfig.Type.CLIENT,
                "spice_of_life_berry.config.section.cloud_item_animations",
                false,
                "spice_of_life_berry.config.category.hud_animations",
                "spice_of_life_berry.config.category.animations",
                "spice_of_life_berry.config.category.eating_icon_animation"
        );
        addCombinedCategorySection(
                "client",
                ModConfig.Type.CLIENT,
                "spice_of_life_berry.config.section.craving_feedback",
                false,
                "spice_of_life_berry.config.category.craving_particles",
                "spice_of_life_berry.config.category.craving_sounds"
        );
        addCombinedCategorySection(
                "client",
                ModConfig.Type.CLIENT,
                "spice_of_life_berry.config.section.checkmark_feedback",
                false,
                "spice_of_life_berry.config.category.checkmark_animation_visual",
                "spice_of_life_berry.config.category.final_checkmark",
                "spice_of_life_berry.config.category.checkmark_animation_sound"
        );
        addCombinedCategorySection(
                "client",
                ModConfig.Type.CLIENT,
                "spice_of_life_berry.config.section.tooltip_and_appleskin",
                false,
                "spice_of_life_berry.config.category.compat_appleskin",
                "spice_of_life_berry.config.category.solberry_tooltip"
        );

        addCombinedCategorySection(
                "server",
                ModConfig.Type.SERVER,
                "spice_of_life_berry.config.section.hunger_core",
                false,
                "spice_of_life_berry.config.category.general",
                "spice_of_life_berry.config.category.hunger",
                "spice_of_life_berry.config.category.fractional_hunger"
        );
        addCombinedCategorySection(
                "server",
                ModConfig.Type.SERVER,
                "spice_of_life_berry.config.section.extra_hunger_sources",
                false,
                "spice_of_life_berry.config.category.damage_hunger",
                "spice_of_life_berry.config.category.elytra",
                "spice_of_life_berry.config.category.transport"
        );
        addCombinedCategorySection(
                "server",
                ModConfig.Type.SERVER,
                "spice_of_life_berry.config.section.healing_and_regeneration",
                false,
                "spice_of_life_berry.config.category.regeneration",
                "spice_of_life_berry.config.category.post_eating_regeneration",
                "spice_of_life_berry.config.category.full_hunger_healing"
        );
        addCombinedCategorySection(
                "server",
                ModConfig.Type.SERVER,
                "spice_of_life_berry.config.section.sleep_and_death",
                false,
                "spice_of_life_berry.config.category.sleep",
                "spice_of_life_berry.config.category.death_hunger"
        );
        addCombinedCategorySection(
                "server",
                ModConfig.Type.SERVER,
                "spice_of_life_berry.config.section.cravings_and_streak",
                false,
                "spice_of_life_berry.config.category.cravings",
                "spice_of_life_berry.config.category.craving_streak"
        );
        addCombinedCategorySection(
                "server",
                ModConfig.Type.SERVER,
                "spice_of_life_berry.config.section.food_stacks_and_eating",
                false,
                "spice_of_life_berry.config.category.food_stack_limits",
                "spice_of_life_berry.config.category.food_eat_time"
        );
        addCombinedCategorySection(
                "server",
                ModConfig.Type.SERVER,
                "spice_of_life_berry.config.section.effects_and_starvation",
                false,
                "spice_of_life_berry.config.category.hunger_effect_rework",
                "spice_of_life_berry.config.category.nausea_effect",
                "spice_of_life_berry.config.category.starvation"
        );
        addCombinedCategorySection(
                "server",
                ModConfig.Type.SERVER,
                "spice_of_life_berry.config.section.detection_and_compat",
                false,
                "spice_of_life_berry.config.category.food_detection",
                "spice_of_life_berry.config.category.compat_farmersdelight"
        );

        // Action sections carry no config type or categories; `filtered` still passes them to
        // `sectionHasVisibleOptions` with a null type and empty lists, so whether they show
        // depends on that check.
        sections.add(HubSection.action(
                "editors",
                "spice_of_life_berry.config.section.editor_streak",
                "spice_of_life_berry.config.section.editor_streak.description",
                () -> open(new StreakEditorScreen(this))
        ));
        sections.add(HubSection.action(
                "editors",
                "spice_of_life_berry.config.section.editor_craving_unlocks",
                "spice_of_life_berry.config.section.editor_craving_unlocks.description",
                () -> open(new CravingUnlockEditorScreen(this))
        ));
        sections.add(HubSection.action(
                "editors",
                "spice_of_life_berry.config.section.editor_food_categories",
                "spice_of_life_berry.config.section.editor_food_categories.description",
                () -> open(new UnifiedFoodSettingsScreen(this))
        ));
        sections.add(HubSection.action(
                "editors",
                "spice_of_life_berry.config.section.editor_dimensions",
                "spice_of_life_berry.config.section.editor_dimensions.description",
                () -> open(new DimensionRulesEditorScreen(this))
        ));
        sections.add(HubSection.action(
                "editors",
                "spice_of_life_berry.config.section.editor_layout",
                "spice_of_life_berry.config.section.editor_layout.description",
                () -> open(new CloudLayoutEditorScreen(this))
        ));

    }

    private void addCategorySection(String group, ModConfig.Type type, String titleKey, boolean advanced) {
        // Both helpers leave `fieldNames` empty, so these sections are defined only by their
        // category keys.
        sections.add(HubSection.values(group, titleKey, titleKey + ".description", type, List.of(titleKey), List.of(), advanced));
    }

    private void addCombinedCategorySection(String group, ModConfig.Type type, String sectionKey, boolean advanced, String... categoryKeys) {
        sections.add(HubSection.values(group, sectionKey, sectionKey + ".description", type, List.of(categoryKeys), List.of(), advanced));
    }

    @Override
    protected void init() {
        // `init()` is called again by every handler, so old widgets must go first or buttons would
        // stack up.
        clearWidgets();

        int topButtonW = 116;
        int searchControlsW = 156;
        int searchAreaLeft = 132;
        // Worked example at width 854: the right limit is 854-16-116-8=714, the box width is
        // min(300, max(120, 582-156))=300, and the centered x is (854-456)/2=199; since
        // 199+456=655 fits under 714, it stays centered.
        int searchAreaRight = Math.max(searchAreaLeft + 120, this.width - 16 - topButtonW - 8);
        int searchW = Math.min(300, Math.max(120, (searchAreaRight - searchAreaLeft) - searchControlsW));
        int totalSearchW = searchW + searchControlsW;
        int searchX = Math.max(searchAreaLeft, (this.width - totalSearchW) / 2);
        if (searchX + totalSearchW > searchAreaRight) {
            searchX = Math.max(searchAreaLeft, searchAreaRight - totalSearchW);
        }
        searchBox = new EditBox(this.font, searchX, 34, searchW, BUTTON_H, Component.translatable("spice_of_life_berry.config.search.hint"));
        searchBox.setMaxLength(120);
        // The flag is raised only around `setValue`, so the responder added below ignores this one
        // programmatic change.
        rebuildingSearchWidgets = true;
        searchBox.setValue(searchQuery);
        rebuildingSearchWidgets = false;
        // Every keystroke stores the query, sends all columns back to the top and rebuilds. The
        // rebuild makes a new edit box, so focus and the cursor at the end are moved onto that new
        // box.
        searchBox.setResponder(v -> {
            if (rebuildingSearchWidgets) return;
            searchQuery = v == null ? "" : v;
            editorsScroll = 0;
            serverScroll = 0;
            clientScroll = 0;
            init();
            if (searchBox != null) {
                this.setFocused(searchBox);
                searchBox.setFocused(true);
                searchBox.setCursorPosition(searchBox.getValue().length());
            }
        });
        this.addRenderableWidget(searchBox);
        // The query is already live through the responder; Apply only clamps the scrolls and
        // rebuilds.
        this.addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.apply_search"), b -> { clampAllScrolls(); init(); })
                .bounds(searchX + searchW + 6, 34, 76, BUTTON_H).build());
        this.addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.clear_search"), b -> {
            // The new box then starts empty, because `init()` copies this cleared query into it.
            searchQuery = "";
            editorsScroll = 0;
            serverScroll = 0;
            clientScroll = 0;
            init();
        }).bounds(searchX + searchW + 86, 34, 70, BUTTON_H).build());

        // Until the presets intro is marked seen, the button gets a star prefix and a hint
        // tooltip, and `render` draws a flashing frame and arrow around it.
        boolean highlightPresets = !SpiceOfLifeBerryConfig.CLIENT.presetsIntroSeen.get();
        Component presetsLabel = highlightPresets
                ? Component.literal("★ ").append(Component.translatable("spice_of_life_berry.config.section.presets"))
                : Component.translatable("spice_of_life_berry.config.section.presets");
        presetsButton = Button.builder(presetsLabel, b -> {
                    // Marked seen before opening, so the hub shows the plain label when the
                    // presets screen returns to it.
                    markPresetsIntroSeen();
                    open(new PresetsScreen(this));
                })
                .bounds(16, 34, 104, BUTTON_H)
                .build();
        if (highlightPresets) {
            presetsButton.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.presets.first_time_hint")));
        }
        this.addRenderableWidget(presetsButton);
        // Right-aligned with a 16px margin, but never left of x=16 on narrow screens.
        this.addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.reset.button"), b -> open(new FullSettingsResetScreen(this)))
                .bounds(Math.max(16, this.width - 16 - 116), 34, 116, BUTTON_H).build());

        ColumnLayout layout = columnLayout();
        addColumn("client", layout.x0(), COLUMN_TOP, layout.colW(), "spice_of_life_berry.config.group.client");
        addColumn("server", layout.x1(), COLUMN_TOP, layout.colW(), "spice_of_life_berry.config.group.server");
        addColumn("editors", layout.x2(), COLUMN_TOP, layout.colW(), "spice_of_life_berry.config.group.editors");

        // Done is 120px wide and centered; the debug button is 58x18 and sits 6px above the bottom
        // edge and 16px from the right.
        int doneX = (this.width - 120) / 2;
        // Done sits centered on the bottom row; the compact debug log button sits at the bottom right.
        int bottomY = this.height - 26;
        int debugW = 58;
        int debugH = 18;
        int debugX = Math.max(16, this.width - 16 - debugW);
        int debugY = this.height - 6 - debugH;
        this.addRenderableWidget(Button.builder(
                        Component.translatable("spice_of_life_berry.config.section.compat_debug_log"),
                        b -> open(new CompatDebugLogScreen(this)))
                .bounds(debugX, debugY, debugW, debugH)
                .tooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.section.compat_debug_log.description")))
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.done"), b -> onClose())
                .bounds(doneX, bottomY, 120, BUTTON_H).build());
    }

    /**
     * Columns are the same width, a third of the space left after margins and two 10px gaps,
     * clamped to 135..200. At width 480 that is colW=137, x0=24, x1=171, x2=318; at 854 it is
     * colW=200, x0=117.
     */
    private ColumnLayout columnLayout() {
        int gap = 10;
        int colW = Math.max(135, Math.min(200, (this.width - 48 - gap * 2) / 3));
        int totalW = colW * 3 + gap * 2;
        int x0 = (this.width - totalW) / 2;
        return new ColumnLayout(x0, x0 + colW + gap, x0 + (colW + gap) * 2, colW);
    }

    /** How many button rows fit between the column top and the bottom margin. */
    private int visibleRows() {
        // At height 240: 240-72-18-34=116 pixels, and 116/26 gives 4 rows; at least one row is
        // always reported, even on very short screens.
        int available = Math.max(0, this.height - COLUMN_TOP - COLUMN_HEADER_H - COLUMN_BOTTOM_PAD);
        return Math.max(1, available / (BUTTON_H + BUTTON_GAP));
    }

    private void addColumn(String group, int x, int y, int w, String titleKey) {
        List<HubSection> shown = filtered(group);
        int visible = visibleRows();
        // The maximum scroll is the shown count minus the visible rows, so 7 sections with 4 rows
        // allow offsets 0..3. The clamped value is written back so rendering and dragging use the
        // same offset.
        int scroll = clamp(scrollFor(group), 0, Math.max(0, shown.size() - visible));
        setScrollFor(group, scroll);

        // Buttons start 2px below the 18px header band.
        int contentY = y + COLUMN_HEADER_H + 2;
        // Stop at the end of the list when fewer sections remain than rows fit.
        for (int i = 0; i < visible && (i + scroll) < shown.size(); i++) {
            HubSection section = shown.get(i + scroll);
            int buttonY = contentY + i * (BUTTON_H + BUTTON_GAP);
            // The lambda captures this loop's section, so each button opens its own entry.
            Button button = Button.builder(Component.translatable(section.titleKey), b -> openSection(section))
                    .bounds(x, buttonY, w, BUTTON_H)
                    .build();
            button.setTooltip(Tooltip.create(Component.translatable(section.descriptionKey)));
            this.addRenderableWidget(button);
        }
    }

    /**
     * Recomputed on every call, including from `render`, so the result always follows the current
     * query and option visibility; the order of `sections` is kept.
     */
    private List<HubSection> filtered(String group) {
        List<HubSection> out = new ArrayList<>();
        for (HubSection section : sections) {
            if (!section.group.equals(group)) continue;
            if (!SpiceOfLifeBerryConfigValuesScreen.sectionHasVisibleOptions(section.type, section.categoryKeys, section.fieldNames)) continue;
            if (!matchesSearch(section)) continue;
            out.add(section);
        }
        return out;
    }

    private int scrollFor(String group) {
        // An unknown group reads as 0, and `setScrollFor` ignores it.
        return switch (group) {
            case "client" -> clientScroll;
            case "server" -> serverScroll;
            case "editors" -> editorsScroll;
            default -> 0;
        };
    }

    private void setScrollFor(String group, int value) {
        switch (group) {
            case "client" -> clientScroll = value;
            case "server" -> serverScroll = value;
            case "editors" -> editorsScroll = value;
            default -> {}
        }
    }

    /**
     * Used by Apply, which does not reset offsets, so each one is pulled back into range for the
     * current filtered size.
     */
    private void clampAllScrolls() {
        int visible = visibleRows();
        for (String group : List.of("client", "server", "editors")) {
            setScrollFor(group, clamp(scrollFor(group), 0, Math.max(0, filtered(group).size() - visible)));
        }
    }

    private boolean matchesSearch(HubSection section) {
        // The query is trimmed and lower-cased once with `Locale.ROOT`; a blank query matches
        // every section.
        String q = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        if (q.isBlank()) return true;
        // Matching is a substring test against the raw group id, the translated title, each
        // category key both raw and translated, field names, and extra tokens from the values
        // screen, so "sound" matches a section through "...craving_sounds".
        if (matchesText(q, section.group, Component.translatable(section.titleKey).getString())) return true;
        for (String categoryKey : section.categoryKeys) {
            if (matchesText(q, categoryKey, Component.translatable(categoryKey).getString())) return true;
        }
        for (String fieldName : section.fieldNames) {
            if (matchesText(q, fieldName)) return true;
        }
        for (String token : SpiceOfLifeBerryConfigValuesScreen.searchTokensFor(section.categoryKeys, section.fieldNames)) {
            if (matchesText(q, token)) return true;
        }
        return false;
    }

    /**
     * The caller must pass `q` already lower-cased, because only the texts are lower-cased here;
     * null texts are skipped.
     */
    private boolean matchesText(String q, String... texts) {
        if (q == null || q.isBlank()) return true;
        for (String text : texts) {
            if (text != null && text.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    private void openSection(HubSection section) {
        // Action sections only run their Runnable and never build a values screen.
        if (section.action != null) {
            section.action.run();
            return;
        }
        SpiceOfLifeBerryConfigValuesScreen screen = new SpiceOfLifeBerryConfigValuesScreen(
                this,
                section.type,
                section.titleKey,
                section.descriptionKey,
                section.categoryKeys,
                section.fieldNames,
                section.advanced
        );
        // The raw query is passed on so the values screen can highlight matching options; with no
        // query, no highlight is set.
        if (searchQuery != null && !searchQuery.isBlank()) {
            screen.withInitialSearchHighlight(searchQuery);
        }
        open(screen);
    }

    private void markPresetsIntroSeen() {
        // Returns early so the config is saved only on the first click.
        if (SpiceOfLifeBerryConfig.CLIENT.presetsIntroSeen.get()) return;
        SpiceOfLifeBerryConfig.CLIENT.presetsIntroSeen.set(true);
        try {
            // If saving fails, the in-memory flag is still true, so the highlight stays off for
            // this session.
            SpiceOfLifeBerryConfig.CLIENT_SPEC.save();
        } catch (Exception ignored) {
            // Persisting is best-effort.
        }
    }

    private void open(Screen screen) {
        // `minecraft` is null until the screen has been initialised by the client, so opening
        // before that does nothing.
        if (minecraft != null) minecraft.setScreen(screen);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background and panels go first, then the widgets via `super.render`, then the highlight
        // on top of them.
        SettingsUi.drawScreenBackground(graphics, this.width, this.height);
        ColumnLayout layout = columnLayout();
        drawColumnBackdrops(graphics, layout);
        super.render(graphics, mouseX, mouseY, partialTick);
        drawPresetsFirstTimeHighlight(graphics);
        // Title, headers, search outlines and scrollbars are drawn at z=100 so they cover the
        // widgets; push and pop restore the pose for later drawing.
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 100.0F);
        SettingsUi.drawTitleBar(graphics, this.font, this.title, this.width);
        drawColumn(graphics, "client", layout.x0(), COLUMN_TOP, layout.colW(), "spice_of_life_berry.config.group.client");
        drawColumn(graphics, "server", layout.x1(), COLUMN_TOP, layout.colW(), "spice_of_life_berry.config.group.server");
        drawColumn(graphics, "editors", layout.x2(), COLUMN_TOP, layout.colW(), "spice_of_life_berry.config.group.editors");
        graphics.pose().popPose();
    }

    private void drawPresetsFirstTimeHighlight(GuiGraphics graphics) {
        // Drawn only while the intro is unseen, so it disappears as soon as `markPresetsIntroSeen`
        // sets the flag.
        if (presetsButton == null || SpiceOfLifeBerryConfig.CLIENT.presetsIntroSeen.get()) return;
        // The colour flips between two yellows every 350ms, depending on whether the tick count is
        // even or odd.
        long tick = System.currentTimeMillis() / 350L;
        int color = (tick % 2L == 0L) ? 0xFFFFD86A : 0xFFFFF1A8;
        // The frame is 2px thick and sits 3px outside the button on every side.
        int x0 = presetsButton.getX() - 3;
        int y0 = presetsButton.getY() - 3;
        int x1 = presetsButton.getX() + presetsButton.getWidth() + 3;
        int y1 = presetsButton.getY() + presetsButton.getHeight() + 3;

        graphics.fill(x0, y0, x1, y0 + 2, color);
        graphics.fill(x0, y1 - 2, x1, y1, color);
        graphics.fill(x0, y0, x0 + 2, y1, color);
        graphics.fill(x1 - 2, y0, x1, y1, color);

        int arrowX = presetsButton.getX() + presetsButton.getWidth() / 2;
        // The arrow moves down 0, 1, then 2px in steps of 180ms.
        int bob = (int) ((System.currentTimeMillis() / 180L) % 3L);
        int tipY = presetsButton.getY() + presetsButton.getHeight() + 4 + bob;
        int tailY = tipY + 18;
        // A 3px-wide shaft runs from 6px below the tip to 18px below it, under a 7-row triangle
        // that widens downward, so the arrow points up at the button.
        graphics.fill(arrowX - 1, tipY + 6, arrowX + 2, tailY, color);
        for (int row = 0; row < 7; row++) {
            graphics.fill(arrowX - row, tipY + row, arrowX + row + 1, tipY + row + 1, color);
        }
    }

    private void drawColumnBackdrops(GuiGraphics graphics, ColumnLayout layout) {
        // Each panel reaches 8px past its column on both sides, from 8px above the column top to
        // 6px below the bottom padding line.
        int top = COLUMN_TOP - 8;
        int bottom = this.height - COLUMN_BOTTOM_PAD + 6;
        SettingsUi.drawPanel(graphics, layout.x0() - 8, top, layout.x0() + layout.colW() + 8, bottom);
        SettingsUi.drawPanel(graphics, layout.x1() - 8, top, layout.x1() + layout.colW() + 8, bottom);
        SettingsUi.drawPanel(graphics, layout.x2() - 8, top, layout.x2() + layout.colW() + 8, bottom);
    }

    private void drawColumn(GuiGraphics graphics, String group, int x, int y, int w, String key) {
        // Client is blue, server orange, and anything else, meaning editors, green.
        int accent = switch (group) {
            case "client" -> 0x7FB8FF;
            case "server" -> 0xF2A65A;
            default -> 0xA6D672;
        };
        SettingsUi.drawSectionHeader(graphics, this.font, Component.translatable(key), x - 2, y - 4, x + w + 2, accent);
        drawSearchHighlights(graphics, group, x, y, w);
        drawScrollbar(graphics, group, x + w + 4, y + COLUMN_HEADER_H + 2, this.height - COLUMN_BOTTOM_PAD);
    }

    private void drawSearchHighlights(GuiGraphics graphics, String group, int x, int y, int w) {
        // With a non-blank query every shown section is a match, so every visible button gets a
        // 2px outline.
        if (searchQuery == null || searchQuery.trim().isBlank()) return;
        List<HubSection> shown = filtered(group);
        int visible = visibleRows();
        // Uses the same clamp and row slice as `addColumn`, so the outlines line up with the
        // buttons that were built.
        int scroll = clamp(scrollFor(group), 0, Math.max(0, shown.size() - visible));
        int contentY = y + COLUMN_HEADER_H + 2;
        for (int i = 0; i < visible && (i + scroll) < shown.size(); i++) {
            int by = contentY + i * (BUTTON_H + BUTTON_GAP);
            graphics.fill(x - 2, by - 2, x + w + 2, by, 0xFFFFD060);
            graphics.fill(x - 2, by + BUTTON_H, x + w + 2, by + BUTTON_H + 2, 0xFFFFD060);
            graphics.fill(x - 2, by, x, by + BUTTON_H, 0xFFFFD060);
            graphics.fill(x + w, by, x + w + 2, by + BUTTON_H, 0xFFFFD060);
        }
    }

    private void drawScrollbar(GuiGraphics graphics, String group, int x, int top, int bottom) {
        List<HubSection> shown = filtered(group);
        int visible = visibleRows();
        // The track runs from just below the header down to the bottom padding line, 4px to the
        // right of the column.
        SettingsUi.drawScrollbar(graphics, x, top, bottom, shown.size(), visible, scrollFor(group));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel acts only over a column's hit area; elsewhere it goes to the default screen
        // handling.
        String group = groupAt(mouseX, mouseY);
        if (!group.isBlank()) {
            int visible = visibleRows();
            int max = Math.max(0, filtered(group).size() - visible);
            // Wheel up (positive) scrolls toward the start of the list.
            setScrollFor(group, clamp(scrollFor(group) - (int) Math.signum(verticalAmount), 0, max));
            init();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // A left click in a scrollbar strip starts a drag and jumps straight to that position;
            // other clicks, such as on buttons, go to the default handling.
            String group = scrollbarGroupAt(mouseX, mouseY);
            if (!group.isBlank()) {
                draggingScrollbarGroup = group;
                updateScrollFromMouse(group, mouseY);
                init();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && !draggingScrollbarGroup.isBlank()) {
            updateScrollFromMouse(draggingScrollbarGroup, mouseY);
            init();
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared for any mouse button, so a drag never outlives a release.
        draggingScrollbarGroup = "";
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void updateScrollFromMouse(String group, double mouseY) {
        int top = COLUMN_TOP + COLUMN_HEADER_H + 2;
        int bottom = this.height - COLUMN_BOTTOM_PAD;
        int max = Math.max(0, filtered(group).size() - visibleRows());
        // With nothing to scroll, the offset is pinned to 0 and the mouse position is ignored.
        if (max <= 0) {
            setScrollFor(group, 0);
            return;
        }
        // Maps the mouse Y linearly over the track. At height 240 the track is 92..206 with max 3,
        // so mouseY 149 gives t=0.5 and round(1.5)=2. Values outside the track are clamped, and
        // `Math.max(1.0, ...)` avoids dividing by zero.
        double t = (mouseY - top) / Math.max(1.0, (bottom - top));
        setScrollFor(group, clamp((int) Math.round(t * max), 0, max));
    }

    private String groupAt(double mouseX, double mouseY) {
        // The hit area for each column runs from 4px left of it to 10px right of it, so it
        // includes the scrollbar strip.
        if (mouseY < COLUMN_TOP || mouseY > this.height - COLUMN_BOTTOM_PAD) return "";
        ColumnLayout layout = columnLayout();
        if (mouseX >= layout.x0() - 4 && mouseX <= layout.x0() + layout.colW() + 10) return "client";
        if (mouseX >= layout.x1() - 4 && mouseX <= layout.x1() + layout.colW() + 10) return "server";
        if (mouseX >= layout.x2() - 4 && mouseX <= layout.x2() + layout.colW() + 10) return "editors";
        return "";
    }

    private String scrollbarGroupAt(double mouseX, double mouseY) {
        // Clicks on the column header never start a drag.
        if (mouseY < COLUMN_TOP + COLUMN_HEADER_H || mouseY > this.height - COLUMN_BOTTOM_PAD) return "";
        ColumnLayout layout = columnLayout();
        // The strip runs from the column's right edge to 10px beyond it, which covers the track
        // drawn 4px out.
        if (mouseX >= layout.x0() + layout.colW() && mouseX <= layout.x0() + layout.colW() + 10) return "client";
        if (mouseX >= layout.x1() + layout.colW() && mouseX <= layout.x1() + layout.colW() + 10) return "server";
        if (mouseX >= layout.x2() + layout.colW() && mouseX <= layout.x2() + layout.colW() + 10) return "editors";
        return "";
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private static int clamp(int value, int min, int max) {
        // If `max` were below `min` this would return `min`; callers here always pass a
        // non-negative `max` with `min` 0.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The left x of each of the three columns and their shared width.
     */
    private record ColumnLayout(int x0, int x1, int x2, int colW) {
    }

    /**
     * Either a values section, with a type and category keys and a null action, or an action
     * section, with a null type and empty lists; `openSection` tells them apart by whether the
     * action is null.
     */
    private record HubSection(String group,
                              String titleKey,
                              String descriptionKey,
                              ModConfig.Type type,
                              List<String> categoryKeys,
                              List<String> fieldNames,
                              boolean advanced,
                              Runnable action) {
        static HubSection values(String group,
                                 String titleKey,
                                 String descriptionKey,
                                 ModConfig.Type type,
                                 List<String> categoryKeys,
                                 List<String> fieldNames,
                                 boolean advanced) {
            return new HubSection(group, titleKey, descriptionKey, type, categoryKeys, fieldNames, advanced, null);
        }

        static HubSection action(String group, String titleKey, String descriptionKey, Runnable action) {
            return new HubSection(group, titleKey, descriptionKey, null, List.of(), List.of(), false, action);
        }
    }

}
