/*
 * Builds an in-game editor for the mod's client or server config values, reading the option fields
 * of the config object by reflection and snapshotting their starting values. init() rebuilds every
 * widget, showing either the category list or the option rows of the selected category or direct
 * section, and render() then draws labels, descriptions, search highlights, the suggestion popup
 * and tooltips above those widgets. Text typed into an option EditBox is tracked through
 * boxOptions and is validated and written into its ConfigValue on Enter, on a click elsewhere, on
 * scrolling, on navigation or on close. Toggles, enum cycles and resets write at once. On close,
 * any difference from the snapshot opens UnsavedChangesScreen, whose callbacks either save the
 * spec or restore the snapshot.
 */
package com.zalroza.spiceoflifeberry.client.screen;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalroza.spiceoflifeberry.FoodCategory;
import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodRulesClientMirror;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * In-game client browser for Spice Of Life Berry config values.
 *
 * <p>Shows either a category list or the options of one section. Option rows share one renderer,
 * with separator rows marking where advanced settings begin.</p>
 *
 * Searchable config editor screen for one config type or section.
 *
 * Edits the values of one config type. It keeps a snapshot of the starting values to count changes
 * and to restore them.
 */
public final class SpiceOfLifeBerryConfigValuesScreen extends Screen {
	/**
	 * One editable option: fieldName is the public field on the config object, categoryKey is the
	 * translation key of the table holding it, optionKey is its own translation key, and value is
	 * null as built by buildOptions and the reflected ConfigValue after buildExistingOptions.
	 */
	private record OptionEntry(String fieldName, String categoryKey, String optionKey, Object value) {
		/**
		 * Records are immutable, so attaching the reflected ConfigValue produces a new entry with
		 * the same keys.
		 */
		OptionEntry withValue(Object newValue) {
			return new OptionEntry(fieldName, categoryKey, optionKey, newValue);
		}
	}

	/**
	 * A row of the option list, either an option or a separator whose option is null;
	 * initOptionWidgets and renderOptions index the same row list with the same scroll, so a
	 * separator still takes up one row slot in both.
	 */
	private record DisplayRow(OptionEntry option, boolean separator) {
		static DisplayRow option(OptionEntry option) {
			return new DisplayRow(option, false);
		}

		static DisplayRow separatorRow() {
			return new DisplayRow(null, true);
		}
	}
    /**
     * Vertical pitch of category rows; initCategoryWidgets, renderCategories, mouseClicked and
     * mouseScrolled all derive row positions from it, so a click lands on the row that was drawn.
     */
    private static final int ROW_H = 40;
    /**
     * Vertical pitch of option rows, shared by initOptionWidgets, renderOptions and mouseScrolled
     * so that controls and labels line up.
     */
    private static final int OPTION_ROW_H = 44;
    /**
     * Each particle texture frame is shown this long, so a three-frame particle loops every 360
     * ms.
     */
    private static final int PARTICLE_PREVIEW_FRAME_MS = 120;
    /**
     * A search highlight lasts 2700 ms in total; with the full-opacity span below, it fades out
     * over the last 700 ms.
     */
    private static final long SEARCH_HIGHLIGHT_DURATION_MS = 2700L;
    private static final long SEARCH_HIGHLIGHT_FULL_MS = 2000L;
	/**
	 * Screen that is shown again when this one closes or its changes are saved or discarded.
	 */
	private final Screen parent;
	private final ModConfig.Type type;
	/**
	 * SpiceOfLifeBerryConfig.CLIENT or SERVER, chosen by type; its public fields are read by
	 * reflection.
	 */
	private final Object configObject;
	/**
	 * Spec matching configObject; saveSpec writes it.
	 */
	private final ModConfigSpec spec;
	/**
	 * Every option that exists on configObject as a ConfigValue, minus the editor-only ones,
	 * regardless of scope; the snapshot, change count and unsaved-change list all walk this list.
	 */
	private final List<OptionEntry> allOptions;
	/**
	 * Category keys of in-scope, non-hidden options, in the order they first appear in allOptions.
	 */
	private final List<String> categories;
	/**
	 * Scope limits; when field names are given they take precedence and the category keys are
	 * ignored by optionInScope.
	 */
	private final java.util.List<String> scopeCategoryKeys;
	private final java.util.List<String> scopeFieldNames;
	/**
	 * True when either scope list is non-empty; such a screen skips the category list and shows
	 * all in-scope options at once.
	 */
	private final boolean directSection;
	private final boolean advancedMode;
	private final String sectionTitleKey;
	private final String sectionDescriptionKey;
	/**
	 * Null while the category list is shown; a direct section uses a fixed sentinel so render,
	 * keyPressed and mouseClicked treat it as option mode.
	 */
	private String selectedCategory = null;
	/**
	 * Index of the first visible row, shared by the category and option views and reset to 0 when
	 * switching between them.
	 */
	private int scroll = 0;
	/**
	 * Message drawn centred above the Done button whenever its text is not blank.
	 */
	private Component status = Component.empty();
	/**
	 * Cleared at the start of each render and filled by renderOptions when the cursor is over a
	 * label.
	 */
	private List<Component> hoveredTooltip = List.of();

	/**
	 * Maps each option EditBox created by addControl to its option; LinkedHashMap keeps display
	 * order so applyVisibleTextOptions walks boxes top to bottom.
	 */
	private final Map<EditBox, OptionEntry> boxOptions = new LinkedHashMap<>();
	/**
	 * Set by an EditBox responder when its text leaves the initial value and cleared after a
	 * successful apply or a restore.
	 */
	private boolean hasPendingTextChanges = false;
	/**
	 * Number of options whose value differs from originalValues, recomputed by markConfigChanged.
	 */
	private int pendingChangedCount = 0;
	/**
	 * The option EditBox holding focus, tracked by mouseClicked; the suggestion popup belongs to
	 * this box.
	 */
	private EditBox focusedBox = null;
	/**
	 * Recreated by every init, so listeners must not keep a reference across rebuilds.
	 */
	private EditBox searchBox = null;
	private String searchQuery = "";
	/**
	 * Completion candidates for focusedBox, with the keyboard-selected index and the first shown
	 * row.
	 */
	private List<String> suggestions = List.of();
	private int suggestionIndex = 0;
	private int suggestionScroll = 0;
	/**
	 * Keyed by the trimmed particle id text; failed lookups store an empty list, so each id's JSON
	 * is read at most once per screen instance.
	 */
	private final Map<String, List<ResourceLocation>> particleTextureCache = new HashMap<>();
	/**
	 * Field name to the value captured when the screen opened or was last saved; lists are copied
	 * so later edits do not alter the snapshot.
	 */
	private final Map<String, Object> originalValues = new LinkedHashMap<>();
	/**
	 * True only while initSearchWidgets writes the stored query back into a new search box; the
	 * responder returns early while it is set.
	 */
	private boolean rebuildingSearchWidgets = false;
	/**
	 * Option key to highlight and the time the highlight started; an empty key means no highlight.
	 */
	private String highlightedOptionKey = "";
	private long highlightedOptionStartMs = 0L;
	/**
	 * Set by withInitialSearchHighlight and consumed by the first initOptionWidgets that has a
	 * matching option.
	 */
	private boolean highlightFirstSearchResultOnInit = false;
	private static final long SEARCH_HIGHLIGHT_SOLID_MS = 2000L;
	private static final long SEARCH_HIGHLIGHT_FADE_MS = 700L;

	/**
	 * Opens the whole CLIENT or SERVER config with no scope limits, picking title and description
	 * keys by type.
	 */
	public SpiceOfLifeBerryConfigValuesScreen(Screen parent, ModConfig.Type type) {
		this(parent, type,
				type == ModConfig.Type.CLIENT
						? "spice_of_life_berry.config.values.title.client"
						: "spice_of_life_berry.config.values.title.server",
				type == ModConfig.Type.CLIENT
						? "spice_of_life_berry.config.values.title.client.description"
						: "spice_of_life_berry.config.values.title.server.description",
				java.util.List.of(), java.util.List.of(), false);
	}

	/**
	 * Scope lists must be set before allOptions and categories are built, because optionInScope
	 * reads them; the snapshot is taken last, once allOptions exists.
	 */
	public SpiceOfLifeBerryConfigValuesScreen(Screen parent, ModConfig.Type type, String sectionTitleKey,
			String sectionDescriptionKey, java.util.List<String> categoryKeys, java.util.List<String> fieldNames,
			boolean advancedMode) {
		super(Component.translatable(sectionTitleKey));
		this.parent = parent;
		this.type = type;
		this.configObject = type == ModConfig.Type.CLIENT
				? SpiceOfLifeBerryConfig.CLIENT
				: SpiceOfLifeBerryConfig.SERVER;
		this.spec = type == ModConfig.Type.CLIENT
				? SpiceOfLifeBerryConfig.CLIENT_SPEC
				: SpiceOfLifeBerryConfig.SERVER_SPEC;
		// List.copyOf keeps the scope fixed even if the caller changes its list later; a null list
		// counts as no limit.
		this.scopeCategoryKeys = categoryKeys == null ? java.util.List.of() : java.util.List.copyOf(categoryKeys);
		this.scopeFieldNames = fieldNames == null ? java.util.List.of() : java.util.List.copyOf(fieldNames);
		this.directSection = !this.scopeCategoryKeys.isEmpty() || !this.scopeFieldNames.isEmpty();
		this.advancedMode = advancedMode;
		this.sectionTitleKey = sectionTitleKey;
		this.sectionDescriptionKey = sectionDescriptionKey;
		// Reads the current ConfigValue objects from the chosen config.
		this.allOptions = buildExistingOptions(configObject);
		this.categories = new ArrayList<>();
		// Collects each category key once, keeping the order of allOptions.
		for (OptionEntry option : allOptions) {
			if (optionInScope(option) && optionAllowedInMode(option) && !categories.contains(option.categoryKey())) {
				categories.add(option.categoryKey());
			}
		}
		// The sentinel is never a real category key; direct sections filter by scope instead of by
		// category.
		if (this.directSection) selectedCategory = "__direct_section__";
		// Changes are counted from the values present at this moment.
		captureOriginalValues();
	}

	/**
	 * Returns this for chaining; a null or blank query leaves the flag false, so no option is
	 * highlighted.
	 */
	public SpiceOfLifeBerryConfigValuesScreen withInitialSearchHighlight(String query) {
		this.searchQuery = query == null ? "" : query;
		this.highlightFirstSearchResultOnInit = !searchQuery.isBlank();
		return this;
	}

	/**
	 * Every widget is recreated from scratch and EditBox text is reloaded from the stored config
	 * values, so callers apply visible text first or unapplied typing is lost.
	 */
	@Override
	protected void init() {
		clearWidgets();
		initSearchWidgets();
		// A direct section always goes straight to the option rows.
		if (!directSection && selectedCategory == null) initCategoryWidgets();
		else initOptionWidgets();
		// The Done button goes through onClose, which checks for invalid text and unsaved changes.
		addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.done"), b -> onClose())
				.bounds((width - 120) / 2, height - 26, 120, 20).build());
	}

	/**
	 * Lays out the search row: with width 400 the margin is 22, available is 356, both buttons fit
	 * (356 >= 288 when a query is set), buttonsW is 162 and the box width is 356 - 168 = 188.
	 */
	private void initSearchWidgets() {
		int left = screenMargin();
		int right = width - screenMargin();
		int available = Math.max(80, right - left);
		int gap = 6;
		int applyW = 78;
		int clearW = 78;
		boolean needClear = searchQuery != null && !searchQuery.isBlank();
		// The Apply button needs room for a 120 px box, a gap and the button; Clear additionally
		// needs a second gap and its own width, and appears only when a query is set.
		boolean showApply = available >= 120 + gap + applyW;
		boolean showClear = needClear && available >= 120 + gap + applyW + gap + clearW;
		int buttonsW = showApply ? applyW : 0;
		if (showClear) buttonsW += gap + clearW;
		int w = Math.min(300, Math.max(80, available - (buttonsW > 0 ? buttonsW + gap : 0)));
		searchBox = new EditBox(font, left, 28, w, 20, Component.translatable("spice_of_life_berry.config.search.hint"));
		// The query is limited to 120 characters.
		searchBox.setMaxLength(120);
		rebuildingSearchWidgets = true;
		searchBox.setValue(searchQuery);
		rebuildingSearchWidgets = false;
		// The equality check stops a callback that carries the same text from running a full
		// rebuild.
		searchBox.setResponder(v -> {
			if (rebuildingSearchWidgets) return;
			String next = v == null ? "" : v;
			if (java.util.Objects.equals(searchQuery, next)) return;
			searchQuery = next;
			onSearchChanged();
		});
		addRenderableWidget(searchBox);
		int buttonX = left + w + gap;
		if (showApply) {
			// Applies typed option values before rebuilding so they are not lost, then returns to
			// the top of the list.
			addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.apply_search"), b -> {
				applyVisibleTextOptions();
				scroll = 0;
				init();
			}).bounds(buttonX, 28, applyW, 20).build());
			buttonX += applyW + gap;
		}
		if (showClear) {
			// Clears the query and rebuilds; the new search box starts empty and this button
			// disappears because needClear becomes false.
			addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.clear_search"), b -> {
				searchQuery = "";
				scroll = 0;
				init();
			}).bounds(buttonX, 28, clearW, 20).build());
		}
	}

	/**
	 * width / 18 kept between 8 and 28, e.g. width 320 gives 17 and width 854 gives 28.
	 */
	private int screenMargin() {
		return Math.max(8, Math.min(28, width / 18));
	}

	/**
	 * Narrow rows (under 300 px) give controls half the width within 88..170; wider rows leave 230
	 * px for labels within 170..320, e.g. 400 gives 170, 500 gives 270 and 700 gives 320.
	 */
	private int optionControlAreaW(int left, int right) {
		int total = Math.max(80, right - left);
		if (total < 300) return Math.max(88, Math.min(170, total / 2));
		return Math.min(320, Math.max(170, total - 230));
	}

	/**
	 * Controls are right-aligned with a 10 px margin but never start closer than 54 px to the left
	 * edge.
	 */
	private int optionControlX(int left, int right, int controlAreaW) {
		return Math.max(left + 54, right - controlAreaW - 10);
	}

	/**
	 * Label space ends 12 px before the controls and is never negative.
	 */
	private int optionLabelWidth(int left, int controlX) {
		return Math.max(0, controlX - left - 12);
	}

	/**
	 * Descriptions need at least 110 px of label width and a screen at least 220 px tall.
	 */
	private boolean canDrawDescription(int labelWidth) {
		return labelWidth >= 110 && height >= 220;
	}

	/**
	 * Applies visible text before init replaces the boxes, drops any old highlight, then puts
	 * focus back in the new search box with the cursor at the end so typing can continue.
	 */
	private void onSearchChanged() {
		applyVisibleTextOptions();
		scroll = 0;
		highlightedOptionKey = "";
		highlightedOptionStartMs = 0L;
		init();
		if (searchBox != null) {
			setFocused(searchBox);
			searchBox.setFocused(true);
			searchBox.setCursorPosition(searchBox.getValue().length());
		}
	}

	/**
	 * Used by both the Open button and a click on a category row; with an active search, the first
	 * matching option of the opened category gets the timed highlight.
	 */
	private void openCategoryFromSearch(String key) {
		applyVisibleTextOptions();
		selectedCategory = key;
		scroll = 0;
		highlightedOptionKey = "";
		highlightedOptionStartMs = 0L;
		if (searchQuery != null && !searchQuery.isBlank()) {
			List<OptionEntry> matches = optionsForSelectedCategory();
			if (!matches.isEmpty()) {
				highlightedOptionKey = matches.get(0).optionKey();
				highlightedOptionStartMs = System.currentTimeMillis();
			}
		}
		init();
	}

	/**
	 * Creates only the Open buttons; labels are drawn by renderCategories with the same geometry.
	 * With height 240 there are (240 - 78 - 40) / 40 = 3 visible rows.
	 */
	private void initCategoryWidgets() {
		int left = screenMargin();
		int right = width - screenMargin();
		int top = 78;
		List<String> shownCategories = visibleCategories();
		int visible = Math.max(1, (height - top - 40) / ROW_H);
		// Keeps scroll within the list even after a search shrank it.
		scroll = clamp(scroll, 0, Math.max(0, shownCategories.size() - visible));
		int buttonW = Math.min(140, Math.max(72, (right - left) / 3));
		// Below 180 px content width the button is left out; clicking the row still opens it
		// through mouseClicked.
		boolean showOpenButton = (right - left) >= 180;
		for (int i = 0; i < visible && i + scroll < shownCategories.size(); i++) {
			String key = shownCategories.get(i + scroll);
			int y = top + i * ROW_H;
			if (showOpenButton) {
				addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.open_section"), b -> openCategoryFromSearch(key))
						.bounds(right - buttonW, y + 9, buttonW, 20).build());
			}
		}
	}

	/**
	 * clearWidgets already removed the old boxes, so their map entries, the focus and the popup
	 * are dropped too.
	 */
	private void initOptionWidgets() {
		boxOptions.clear();
		focusedBox = null;
		suggestions = List.of();
		List<OptionEntry> options = optionsForSelectedCategory();
		List<DisplayRow> rows = displayRowsForSelectedCategory();
		// The pending highlight is consumed only when the filtered list is non-empty, so it waits
		// for a rebuild that has matches.
		if (highlightFirstSearchResultOnInit && searchQuery != null && !searchQuery.isBlank() && !options.isEmpty()) {
			highlightedOptionKey = options.get(0).optionKey();
			highlightedOptionStartMs = System.currentTimeMillis();
			highlightFirstSearchResultOnInit = false;
		}
		int left = screenMargin();
		int right = width - screenMargin();
		int top = 76;
		// Rows are 44 px apart, matching OPTION_ROW_H. Height 240 gives 2 visible rows.
		int visible = Math.max(1, (height - top - 42) / OPTION_ROW_H);
		// Rows include the separator, so the scroll range counts it.
		scroll = clamp(scroll, 0, Math.max(0, rows.size() - visible));
		int headerAvailable = Math.max(80, right - left);
		// Back button width is half the header width within 72..110, e.g. 356 gives 110 and 160
		// gives 80.
		int backW = Math.min(110, Math.max(72, headerAvailable / 2));
		addRenderableWidget(Button.builder(Component.translatable(directSection
				? "spice_of_life_berry.config.button.back"
				: "spice_of_life_berry.config.button.back_to_sections"), b -> {
			// Applies typed values before leaving; a direct section closes the screen, otherwise
			// the category list returns.
			applyVisibleTextOptions();
			if (directSection) onClose();
			else {
				selectedCategory = null;
				scroll = 0;
				init();
			}
		}).bounds(left, 52, backW, 20).build());
		// The reset button is added only when at least 96 px remain after the back button and a 6
		// px gap.
		if (headerAvailable >= backW + 6 + 96) {
			int resetW = Math.min(112, headerAvailable - backW - 6);
			addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.reset_section"), b -> resetCurrentCategory())
					.bounds(left + backW + 6, 52, resetW, 20).build());
		}
		int controlAreaW = optionControlAreaW(left, right);
		int controlX = optionControlX(left, right, controlAreaW);
		// A separator skips control creation but keeps its slot, so y still matches the row drawn
		// by renderOptions.
		for (int i = 0; i < visible && i + scroll < rows.size(); i++) {
			DisplayRow row = rows.get(i + scroll);
			if (row.separator()) continue;
			OptionEntry option = row.option();
			int y = top + i * OPTION_ROW_H;
			// Controls sit 5 px below the row top, leaving room for the label line.
			addControl(option, controlX, y + 5, controlAreaW);
		}
	}

	private boolean hasHiddenAdvancedOptionsForCurrentSection() {
		for (OptionEntry option : allOptions) {
			if (optionInScope(option)
					&& !isAlwaysHiddenOption(option.fieldName())
					&& (directSection || option.categoryKey().equals(selectedCategory))
					&& (isAdvancedOnlyOption(option.fieldName()) || "spice_of_life_berry.config.category.advanced_icon_layout".equals(option.categoryKey()))) {
				return true;
			}
		}
		return false;
	}

	private void openAdvancedVersion() {
		applyVisibleTextOptions();
		List<String> nextCategories = directSection ? scopeCategoryKeys : List.of(selectedCategory);
		SpiceOfLifeBerryConfigValuesScreen screen = new SpiceOfLifeBerryConfigValuesScreen(parent, type,
				sectionTitleKey, sectionDescriptionKey, nextCategories, scopeFieldNames, true);
		if (searchQuery != null && !searchQuery.isBlank()) screen.withInitialSearchHighlight(searchQuery);
		if (minecraft != null) minecraft.setScreen(screen);
	}

	/**
	 * Chooses a control by ConfigValue kind; BooleanValue and EnumValue are tested before the
	 * generic EditBox path because both are ConfigValues too. A 54 px reset button is added when w
	 * is at least 146.
	 */
	private void addControl(OptionEntry option, int x, int y, int w) {
		Object value = option.value();
		int gap = 6;
		boolean showReset = w >= 146;
		int resetW = showReset ? 54 : 0;
		int resetGap = showReset ? gap : 0;

		if (value instanceof ModConfigSpec.BooleanValue boolValue) {
			// Toggle width stays within 44..66 and is right-aligned before the reset button, e.g.
			// w 170 gives width 66 at x + 44.
			int controlW = Math.min(66, Math.max(44, w - resetW - resetGap));
			int controlX = x + Math.max(0, w - resetW - resetGap - controlW);
			addRenderableWidget(Button.builder(Component.translatable(boolValue.get()
					? "spice_of_life_berry.config.value.on" : "spice_of_life_berry.config.value.off"), b -> {
				// Writes straight into the in-memory ConfigValue; markConfigChanged recounts
				// changes and init redraws the on/off label.
				boolValue.set(!boolValue.get());
				markConfigChanged();
				init();
			}).bounds(controlX, y, controlW, 20).build());
			if (showReset) addResetButton(option, x + w - resetW, y, resetW);
			return;
		}
		if (value instanceof ModConfigSpec.EnumValue<?> enumValue) {
			int controlW = Math.max(60, w - resetW - resetGap);
			// The enum button fills the space left of the reset button and shows its translated
			// name.
			addRenderableWidget(Button.builder(enumDisplay(enumValue.get(), controlW), b -> {
				cycleEnum(enumValue);
				markConfigChanged();
				init();
			}).bounds(x, y, controlW, 20).build());
			if (showReset) addResetButton(option, x + controlW + gap, y, resetW);
			return;
		}

		// Play and stop buttons appear only for sound id fields with at least 210 px of control
		// width.
		boolean soundId = isSoundIdOption(option) && w >= 210;
		int playW = soundId ? 24 : 0;
		int stopW = soundId ? 24 : 0;
		int soundControlsW = soundId ? playW + gap + stopW : 0;
		// Room for the box after reset and sound buttons, e.g. w 320 with both gives 320 - 60 - 60
		// = 200.
		int editMax = Math.max(54, w - resetW - resetGap - (soundId ? soundControlsW + gap : 0));
		int editW = preferredEditWidth(option, value, editMax);
		int editX = x + Math.max(0, w - resetW - resetGap - (soundId ? soundControlsW + gap : 0) - editW);
		EditBox box = new EditBox(font, editX, y, editW, 20, Component.translatable(option.optionKey()));
		// Allows long comma-separated lists to fit in one box.
		box.setMaxLength(32767);
		box.setValue(valueText(value));
		// initialValue is captured once, so the responder flags any text that differs from what
		// the box was built with.
		String initialValue = box.getValue();
		// Only sets the pending flag; the value is written later by an apply, and suggestions are
		// rebuilt on every change.
		box.setResponder(v -> {
			if (!v.equals(initialValue)) hasPendingTextChanges = true;
			rebuildSuggestionsForFocusedBox();
		});
		boxOptions.put(box, option);
		addRenderableWidget(box);
		if (soundId) {
			int playX = editX + editW + gap;
			// Plays whatever is typed in the box, not the stored value.
			Button play = Button.builder(Component.literal("▶"), b -> playSoundText(box.getValue(), option))
					.bounds(playX, y, playW, 20).build();
			play.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.tooltip.play_sound")));
			addRenderableWidget(play);
			Button stop = Button.builder(Component.literal("■"), b -> stopAllSounds())
					.bounds(playX + playW + gap, y, stopW, 20).build();
			stop.setTooltip(Tooltip.create(Component.translatable("spice_of_life_berry.config.tooltip.stop_sounds")));
			addRenderableWidget(stop);
		}
		if (showReset) addResetButton(option, x + w - resetW, y, resetW);
	}

	/**
	 * Numeric values get at most 74 px; other values get 200 px when the field name contains a
	 * listed word or the value is a ConfigValue, otherwise 120, always kept between minW and maxW.
	 * Callers pass at least 54, so e.g. maxW 150 gives 150.
	 */
	private int preferredEditWidth(OptionEntry option, Object value, int maxW) {
		String field = option.fieldName().toLowerCase(Locale.ROOT);
		if (isNumericValue(value)) return Math.min(maxW, 74);
		int minW = Math.min(82, Math.max(32, maxW));
		int wanted = 120;
		if (field.contains("tag") || field.contains("item") || field.contains("category")
				|| field.contains("dimension") || field.contains("sound") || field.contains("particle")
				|| field.contains("override") || value instanceof ModConfigSpec.ConfigValue<?>) {
			wanted = 200;
		}
		return Math.max(minW, Math.min(maxW, wanted));
	}

	/**
	 * IntValue and DoubleValue count by type; any other ConfigValue counts by the runtime type of
	 * its current value, and a failing get() counts as non-numeric. Numeric boxes get no
	 * suggestions.
	 */
	private boolean isNumericValue(Object value) {
		if (value instanceof ModConfigSpec.IntValue || value instanceof ModConfigSpec.DoubleValue) return true;
		if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
			try {
				Object current = configValue.get();
				return current instanceof Integer || current instanceof Double || current instanceof Float || current instanceof Long;
			} catch (Exception ignored) {
				return false;
			}
		}
		return false;
	}

	/**
	 * On success the change count is refreshed and init reloads the box with the default; on
	 * failure only the status changes.
	 */
	private void addResetButton(OptionEntry option, int x, int y, int w) {
		addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.reset"), b -> {
			if (resetOption(option)) {
				markConfigChanged();
				status = Component.translatable("spice_of_life_berry.config.value.reset");
				init();
			} else {
				status = Component.translatable("spice_of_life_berry.config.value.reset_failed");
			}
		}).bounds(x, y, w, 20).build());
	}

	/**
	 * Field name contains "sound" but not enabled, volume or pitch, and the current value is a
	 * String, so desiredFoodSoundVolume is excluded.
	 */
	private boolean isSoundIdOption(OptionEntry option) {
		String field = option.fieldName().toLowerCase(Locale.ROOT);
		return field.contains("sound") && !field.contains("enabled") && !field.contains("volume") && !field.contains("pitch")
				&& option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
				&& safeConfigValue(configValue) instanceof String;
	}

	/**
	 * Same pattern for particles; names containing "particlesfor" are excluded as well.
	 */
	private boolean isParticleIdOption(OptionEntry option) {
		String field = option.fieldName().toLowerCase(Locale.ROOT);
		return field.contains("particle") && !field.contains("enabled") && !field.contains("radius") && !field.contains("particlesfor")
				&& option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
				&& safeConfigValue(configValue) instanceof String;
	}

	/**
	 * Any field containing "advancement" whose current value is a String.
	 */
	private boolean isAdvancementIdOption(OptionEntry option) {
		String field = option.fieldName().toLowerCase(Locale.ROOT);
		return field.contains("advancement") && option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
				&& safeConfigValue(configValue) instanceof String;
	}

	/**
	 * Returns null when get() throws, which makes the callers' instanceof String checks fail.
	 */
	private Object safeConfigValue(ModConfigSpec.ConfigValue<?> configValue) {
		try {
			return configValue.get();
		} catch (Exception ignored) {
			return null;
		}
	}

	private void playConfiguredSound(OptionEntry option) {
		playSoundText(valueText(option.value()), option);
	}

	/**
	 * A blank text falls back to a built-in id and an unparseable text only sets the status; an id
	 * not in the registry is still played through an event created on the fly, and the status then
	 * reports it as unknown.
	 */
	private void playSoundText(String rawText, OptionEntry option) {
		String raw = rawText == null ? "" : rawText.trim();
		ResourceLocation id = ResourceLocation.tryParse(raw.isBlank() ? "minecraft:block.wool.place" : raw);
		if (id == null) {
			status = Component.translatable("spice_of_life_berry.config.value.unknown_sound", raw);
			return;
		}
		SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(id)
				.orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
		// Preview volume and pitch come from the client config according to the field name.
		float volume = previewSoundVolume(option);
		float pitch = previewSoundPitch(option);
		if (minecraft != null) {
			minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
		}
		if (BuiltInRegistries.SOUND_EVENT.getOptional(id).isEmpty()) {
			status = Component.translatable("spice_of_life_berry.config.value.unknown_sound", id.toString());
		}
	}

	private void stopAllSounds() {
		if (minecraft != null) minecraft.getSoundManager().stop();
	}

    /**
     * A name containing "final" is tested first, so a name with both "final" and "checkmark" uses
     * the final checkmark volume; results are clamped to 0..2 and 0.7 is used if reading fails.
     */
    private float previewSoundVolume(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        try {
            if (field.contains("final")) {
                return (float) Math.max(0.0D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkSoundVolume.get()));
            }
            if (field.contains("checkmark")) {
                return (float) Math.max(0.0D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundVolume.get()));
            }
            return (float) Math.max(0.0D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.desiredFoodSoundVolume.get()));
        } catch (Exception ignored) {
            return 0.7F;
        }
    }

    /**
     * Checkmark and final sounds share one pitch setting; pitch is clamped to 0.25..2 and 1.0 is
     * used if reading fails.
     */
    private float previewSoundPitch(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        try {
            if (field.contains("checkmark") || field.contains("final")) {
                return (float) Math.max(0.25D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundPitch.get()));
            }
            return (float) Math.max(0.25D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.desiredFoodSoundPitch.get()));
        } catch (Exception ignored) {
            return 1.0F;
        }
    }

    /**
     * Enum keys use the lower-cased simple class name and the constant name as declared, e.g. a
     * constant FAST of enum Mode gives "spice_of_life_berry.config.enum.mode.FAST"; other values
     * are clipped to controlW / 6 characters, at least 8.
     */
    private Component enumDisplay(Object value, int controlW) {
        if (value instanceof Enum<?> e) {
            String key = "spice_of_life_berry.config.enum." + e.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT) + "." + e.name();
            return Component.translatable(key);
        }
        return Component.literal(clip(String.valueOf(value), Math.max(8, controlW / 6)));
    }

    /**
     * Moves to the next constant by declaration order and wraps, e.g. with three constants index 2
     * goes to 0; a non-enum or constant-less value is left unchanged.
     */
    private void cycleEnum(ModConfigSpec.EnumValue enumValue) {
        Object current = enumValue.get();
        if (!(current instanceof Enum<?> e)) return;
        Object[] constants = e.getDeclaringClass().getEnumConstants();
        if (constants == null || constants.length == 0) return;
        int index = 0;
        for (int i = 0; i < constants.length; i++) if (constants[i] == current) index = i;
        enumValue.set(constants[(index + 1) % constants.length]);
    }

    /**
     * Parses by value kind. Blank text resets to the default when one is found; otherwise blank
     * falls through and fails numeric parsing or stores an empty string. Commas in decimals become
     * dots, so "1,5" is 1.5; list text splits on commas and newlines with empty parts dropped, so
     * "a, ,b" becomes [a, b].
     */
    private boolean applyValue(OptionEntry option, String raw) {
        Object value = option.value();
        String text = raw == null ? "" : raw.trim();

        try {
            if (text.isBlank() && value instanceof ModConfigSpec.ConfigValue<?> configValue) {
                Object def = defaultValue(configValue);
                if (def != null) {
                    ((ModConfigSpec.ConfigValue) configValue).set(def);
                    return true;
                }
            }
            // IntValue and DoubleValue are tested before the generic ConfigValue branch because
            // they are ConfigValues too.
            if (value instanceof ModConfigSpec.IntValue intValue) {
                intValue.set(Integer.parseInt(text));
            } else if (value instanceof ModConfigSpec.DoubleValue doubleValue) {
                doubleValue.set(Double.parseDouble(text.replace(',', '.')));
            } else if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
                Object current = configValue.get();
                if (current instanceof List<?>) {
                    List<String> list = new ArrayList<>();
                    for (String part : text.split("[,\n]")) {
                        String item = part.trim();
                        if (!item.isEmpty()) list.add(item);
                    }
                    ((ModConfigSpec.ConfigValue) configValue).set(list);
                } else if (current instanceof Integer) {
                    ((ModConfigSpec.ConfigValue) configValue).set(Integer.parseInt(text));
                } else if (current instanceof Double) {
                    ((ModConfigSpec.ConfigValue) configValue).set(Double.parseDouble(text.replace(',', '.')));
                } else {
                    ((ModConfigSpec.ConfigValue) configValue).set(text);
                }
            }
            return true;
        } catch (Exception ex) {
            // Any parse or set exception leaves the status as invalid and reports failure to the
            // caller.
            status = Component.translatable("spice_of_life_berry.config.value.invalid");
            return false;
        }
    }

    /**
     * Null means acceptable; blank text passes because applying it resets to the default, and only
     * String and List values are checked.
     */
    private Component validateOptionInput(OptionEntry option, String raw) {
        Object value = option.value();
        if (!(value instanceof ModConfigSpec.ConfigValue<?> configValue)) return null;
        Object current = safeConfigValue(configValue);
        String text = raw == null ? "" : raw.trim();
        if (text.isBlank()) return null;

        if (current instanceof List<?>) {
            return validateListOptionInput(option, text);
        }
        if (current instanceof String) {
            return validateSingleStringOptionInput(option, text);
        }
        return null;
    }

    /**
     * The first matching name test decides, so a field containing both "sound" and "entity" is
     * checked as a sound; names matching none are accepted.
     */
    private Component validateSingleStringOptionInput(OptionEntry option, String text) {
        if (isSoundIdOption(option)) {
            return validateRegistryValue(text, BuiltInRegistries.SOUND_EVENT, "spice_of_life_berry.config.value.unknown_sound");
        }
        if (isParticleIdOption(option)) {
            return validateRegistryValue(text, BuiltInRegistries.PARTICLE_TYPE, "spice_of_life_berry.config.value.unknown_particle");
        }
        if (isAdvancementIdOption(option)) {
            return validateAdvancementId(text);
        }
        if (isEntityIdOption(option)) {
            return validateRegistryValue(text, BuiltInRegistries.ENTITY_TYPE, "spice_of_life_berry.config.value.unknown_entity");
        }
        if (isCategoryIdOption(option)) {
            return validateCategoryId(text);
        }
        if (isDimensionIdOption(option)) {
            return validateResourceSyntax(text);
        }
        return null;
    }

    /**
     * The field name picks one validator for every entry and the first failing entry's message is
     * returned; entries of fields matching no test are accepted as they are.
     */
    private Component validateListOptionInput(OptionEntry option, String text) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        List<String> entries = splitListInput(text);

        for (String entry : entries) {
            Component error = null;
            if (field.contains("fooddetectiontags")) {
                error = validateItemTagId(stripEntryValue(entry));
            } else if (field.contains("forcedfooditems")
                    || field.contains("configuredfoodpool")
                    || field.contains("foodpoolwhitelist")
                    || field.contains("foodpoolblacklist")) {
                error = validateItemId(stripEntryValue(entry));
            } else if (field.contains("foodnutritionoverrides")
                    || field.contains("plantablefoodoverrides")
                    || field.contains("nbtsensitivefoodrules")) {
                error = validateItemOrTagKey(entry);
            } else if (field.contains("foodstacksizeoverrides")
                    || field.contains("foodeattimeoverrides")) {
                error = validateItemKey(entry);
            } else if (field.contains("progressionentityids")) {
                error = validateRegistryValue(stripEntryValue(entry), BuiltInRegistries.ENTITY_TYPE, "spice_of_life_berry.config.value.unknown_entity");
            } else if (field.contains("dimensionruleentries")) {
                error = validateDimensionRuleEntry(entry);
            } else if (field.contains("damagetype")) {
                error = validateResourceSyntax(stripEntryValue(entry));
            } else if (field.contains("advancedhudiconsizeoverrides")
                    || field.contains("advancedinventoryiconsizeoverrides")
                    || field.contains("advancedhudiconspacingoverrides")
                    || field.contains("advancedinventoryiconspacingoverrides")) {
                error = validateCountOverride(entry);
            }

            if (error != null) return error;
        }
        return null;
    }

    /**
     * Splits the same way as applyValue, so validation sees exactly the entries that will be
     * stored, e.g. "a,\nb" gives [a, b].
     */
    private List<String> splitListInput(String text) {
        List<String> out = new ArrayList<>();
        for (String part : text.split("[,\n]")) {
            String entry = part.trim();
            if (!entry.isEmpty()) out.add(entry);
        }
        return out;
    }

    /**
     * Keeps the part before the first '=', e.g. "minecraft:apple=4" gives "minecraft:apple"; text
     * without '=' is returned trimmed.
     */
    private String stripEntryValue(String entry) {
        String value = entry == null ? "" : entry.trim();
        int eq = value.indexOf('=');
        if (eq >= 0) value = value.substring(0, eq).trim();
        return value;
    }

    private Component validateItemKey(String entry) {
        return validateItemId(stripEntryValue(entry));
    }

    /**
     * A leading '#' sends the key to the tag check, anything else to the item check.
     */
    private Component validateItemOrTagKey(String entry) {
        String key = stripEntryValue(entry);
        if (key.startsWith("#")) return validateItemTagId(key);
        return validateItemId(key);
    }

    /**
     * Needs "count=value" with two integers and a count of 1..8: "3=12" passes, "9=12" and "3=x"
     * fail, and "3" fails for lacking '='.
     */
    private Component validateCountOverride(String entry) {
        String value = entry == null ? "" : entry.trim();
        String[] parts = value.split("=", 2);
        if (parts.length != 2) {
            return Component.translatable("spice_of_life_berry.config.value.invalid_override", value);
        }
        try {
            int count = Integer.parseInt(parts[0].trim());
            Integer.parseInt(parts[1].trim());
            if (count < 1 || count > 8) {
                return Component.translatable("spice_of_life_berry.config.value.invalid_override", value);
            }
        } catch (NumberFormatException ex) {
            return Component.translatable("spice_of_life_berry.config.value.invalid_override", value);
        }
        return null;
    }

    /**
     * The first '|' segment is checked for id syntax only; later "key=value" segments without '='
     * are skipped and only required and preferred values are checked against known categories. An
     * entry made only of '|' characters splits into no parts.
     */
    private Component validateDimensionRuleEntry(String entry) {
        String[] parts = entry.split("\\|");
        if (parts.length == 0) {
            return Component.translatable("spice_of_life_berry.config.value.invalid_registry_entry", entry);
        }
        Component dimension = validateResourceSyntax(parts[0].trim());
        if (dimension != null) return dimension;
        for (int i = 1; i < parts.length; i++) {
            String[] kv = parts[i].split("=", 2);
            if (kv.length != 2) continue;
            String key = kv[0].trim().toLowerCase(Locale.ROOT);
            String value = kv[1].trim();
            if (("required".equals(key) || "preferred".equals(key)) && !value.isBlank()) {
                Component category = validateCategoryId(value);
                if (category != null) return category;
            }
        }
        return null;
    }

    /**
     * Besides syntax, the id must appear in advancementSuggestions, which holds only three fixed
     * ids when no connection data is available.
     */
    private Component validateAdvancementId(String text) {
        Component syntax = validateResourceSyntax(text);
        if (syntax != null) return syntax;
        List<String> known = advancementSuggestions();
        if (!known.contains(text)) {
            return Component.translatable("spice_of_life_berry.config.value.unknown_advancement", text);
        }
        return null;
    }

    /**
     * A '#' prefix is rejected as a tag where an item is expected; otherwise the id must parse and
     * exist in the item registry.
     */
    private Component validateItemId(String text) {
        String value = text == null ? "" : text.trim();
        if (value.startsWith("#")) return Component.translatable("spice_of_life_berry.config.value.expected_item", value);
        Component syntax = validateResourceSyntax(value);
        if (syntax != null) return syntax;
        ResourceLocation id = ResourceLocation.tryParse(value);
        return id != null && BuiltInRegistries.ITEM.getOptional(id).isPresent()
                ? null
                : Component.translatable("spice_of_life_berry.config.value.unknown_item", value);
    }

    /**
     * A leading '#' is dropped, so "#minecraft:logs" is looked up as "minecraft:logs" among the
     * item registry's tag names.
     */
    private Component validateItemTagId(String text) {
        String value = text == null ? "" : text.trim();
        if (value.startsWith("#")) value = value.substring(1).trim();
        Component syntax = validateResourceSyntax(value);
        if (syntax != null) return syntax;
        return itemTagSuggestions().contains(value)
                ? null
                : Component.translatable("spice_of_life_berry.config.value.unknown_tag", value);
    }

    /**
     * Blank passes; any other text must equal a loaded category id, so if loading fails every
     * non-blank value is rejected.
     */
    private Component validateCategoryId(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isBlank()) return null;
        return categorySuggestions().contains(value)
                ? null
                : Component.translatable("spice_of_life_berry.config.value.unknown_category", value);
    }

    /**
     * Syntax errors take priority over the registry lookup and its message.
     */
    private <T> Component validateRegistryValue(String text, Registry<T> registry, String translationKey) {
        Component syntax = validateResourceSyntax(text);
        if (syntax != null) return syntax;
        ResourceLocation id = ResourceLocation.tryParse(text);
        return id != null && registry.getOptional(id).isPresent()
                ? null
                : Component.translatable(translationKey, text);
    }

    /**
     * Blank passes; text that ResourceLocation.tryParse rejects, such as one with uppercase
     * letters, yields the invalid-id message.
     */
    private Component validateResourceSyntax(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isBlank()) return null;
        ResourceLocation id = ResourceLocation.tryParse(value);
        return id == null
                ? Component.translatable("spice_of_life_berry.config.value.invalid_resource_id", value)
                : null;
    }

    /**
     * Name-based detection like the sound and particle checks, limited to String values.
     */
    private boolean isEntityIdOption(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        return field.contains("entity")
                && option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
                && safeConfigValue(configValue) instanceof String;
    }

    /**
     * Names containing "count" are excluded, so category counters keep plain text handling.
     */
    private boolean isCategoryIdOption(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        return field.contains("category")
                && !field.contains("count")
                && option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
                && safeConfigValue(configValue) instanceof String;
    }

    private boolean isDimensionIdOption(OptionEntry option) {
        String field = option.fieldName().toLowerCase(Locale.ROOT);
        return field.contains("dimension")
                && option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
                && safeConfigValue(configValue) instanceof String;
    }

    private Component registryWarning(OptionEntry option, String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isBlank()) return null;
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id == null) return null;
        if (isSoundIdOption(option) && BuiltInRegistries.SOUND_EVENT.getOptional(id).isEmpty()) {
            return Component.translatable("spice_of_life_berry.config.value.unknown_sound", text);
        }
        if (isParticleIdOption(option) && BuiltInRegistries.PARTICLE_TYPE.getOptional(id).isEmpty()) {
            return Component.translatable("spice_of_life_berry.config.value.unknown_particle", text);
        }
        if (isAdvancementIdOption(option) && !advancementSuggestions().contains(text)) {
            return Component.translatable("spice_of_life_berry.config.value.unknown_advancement", text);
        }
        return null;
    }

    /**
     * Lists are joined with ", ", which applyValue's split reverses, so [a, b] shows as "a, b" and
     * parses back to [a, b]; anything else or a failing get() gives an empty string.
     */
    private String valueText(Object value) {
        try {
            if (!(value instanceof ModConfigSpec.ConfigValue<?> configValue)) return "";
            Object current = configValue.get();
            if (current instanceof List<?> list) {
                return String.join(", ", list.stream().map(String::valueOf).toList());
            }
            return String.valueOf(current);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Used by the Enter handling; returns false when no option box has focus.
     */
    private boolean applyFocusedTextOption() {
        if (focusedBox == null) return false;
        OptionEntry option = boxOptions.get(focusedBox);
        if (option == null) return false;
        return applyTextOption(focusedBox, option, true);
    }

    /**
     * Validation runs first, so invalid text stays in the box with the message in status; text
     * equal to the shown value is skipped, and singleField decides whether per-field status
     * messages are written.
     */
    private boolean applyTextOption(EditBox box, OptionEntry option, boolean singleField) {
        String raw = box.getValue();
        Component validation = validateOptionInput(option, raw);
        if (validation != null) {
            status = validation;
            return false;
        }

        String old = valueText(option.value());
        // The comparison is on text, so "a,b" against a shown "a, b" counts as a change and is
        // re-parsed to the same list.
        if (raw.equals(old)) {
            if (singleField) status = Component.translatable("spice_of_life_berry.config.value.no_change");
            return true;
        }

        if (applyValue(option, raw)) {
            markConfigChanged();
            refreshRuntimeAfterConfigChange();
            hasPendingTextChanges = false;
            if (singleField) {
                status = Component.translatable("spice_of_life_berry.config.value.applied_enter", Component.translatable(option.optionKey()));
            }
            return true;
        }
        return false;
    }

    private void refreshRuntimeAfterConfigChange() {
        // Server-side lists are parsed into caches; reload them so changed values take effect right away.
        if (type == ModConfig.Type.SERVER) {
            // Each reload has its own try, so one failure does not skip the others.
            try { FoodCategoryManager.reload(); } catch (Exception ignored) {}
            try { FoodDetectionManager.reload(); } catch (Exception ignored) {}
            try { FoodRulesClientMirror.acceptLocalConfigSnapshot(); } catch (Exception ignored) {}
        }
    }

    /**
     * Applies every box whose text differs from its stored value; invalid boxes are skipped and
     * the last message is kept while valid ones still apply. The false result lets scrolling and
     * closing stop so init does not throw the invalid text away.
     */
    private boolean applyVisibleTextOptions() {
        boolean any = false;
        Component warning = null;
        for (Map.Entry<EditBox, OptionEntry> entry : List.copyOf(boxOptions.entrySet())) {
            EditBox box = entry.getKey();
            OptionEntry option = entry.getValue();
            String raw = box.getValue();
            String old = valueText(option.value());
            if (raw.equals(old)) continue;
            Component validation = validateOptionInput(option, raw);
            if (validation != null) {
                warning = validation;
                continue;
            }
            if (applyValue(option, raw)) any = true;
        }
        if (any) {
            markConfigChanged();
            refreshRuntimeAfterConfigChange();
            // markConfigChanged has just written the count, but a warning from a skipped box
            // replaces it so the user sees why a value was not taken.
            status = warning != null ? warning : Component.translatable("spice_of_life_berry.config.value.changed_many", pendingChangedCount);
            hasPendingTextChanges = false;
        } else if (warning != null) {
            status = warning;
        }
        return warning == null;
    }

    /**
     * Resets all in-scope options of the section regardless of the search filter; |= runs
     * resetOption for each option instead of stopping at the first success.
     */
    private void resetCurrentCategory() {
        boolean any = false;
        for (OptionEntry option : allOptionsForSelectedCategory()) {
            any |= resetOption(option);
        }
        if (any) {
            markConfigChanged();
            status = Component.translatable("spice_of_life_berry.config.value.reset_section");
            init();
        } else {
            status = Component.translatable("spice_of_life_berry.config.value.reset_failed");
        }
    }

    /**
     * The default comes from defaultValue by reflection; a missing default or a failing set
     * reports false.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean resetOption(OptionEntry option) {
        Object value = option.value();
        if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
            Object def = defaultValue(configValue);
            if (def == null) return false;
            try {
                ((ModConfigSpec.ConfigValue) configValue).set(def);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Tries the public no-argument methods getDefault, then defaultValue, and returns the first
     * that succeeds; if both fail, null disables reset and blank-to-default.
     */
    private Object defaultValue(Object configValue) {
        for (String methodName : List.of("getDefault", "defaultValue")) {
            try {
                Method method = configValue.getClass().getMethod(methodName);
                return method.invoke(configValue);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Also called after a save, which makes the saved values the new baseline and sets the count
     * to zero.
     */
    private void captureOriginalValues() {
        originalValues.clear();
        for (OptionEntry option : allOptions) {
            originalValues.put(option.fieldName(), copyCurrentValue(option.value()));
        }
        pendingChangedCount = 0;
    }

    /**
     * Copies the current value of a ConfigValue; a failing get() records null.
     */
    private Object copyCurrentValue(Object value) {
        if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
            try {
                return copyValue(configValue.get());
            } catch (Exception ignored) {
                return null;
            }
        }
        return copyValue(value);
    }

    /**
     * Lists get a shallow copy; other values are returned as they are.
     */
    private Object copyValue(Object value) {
        if (value instanceof List<?> list) return new ArrayList<>(list);
        return value;
    }

    /**
     * Compares every option in allOptions, not only the visible scope, using Objects.equals, so
     * lists compare element by element.
     */
    private int computeChangedCount() {
        int count = 0;
        for (OptionEntry option : allOptions) {
            Object oldValue = originalValues.get(option.fieldName());
            Object current = copyCurrentValue(option.value());
            if (!Objects.equals(oldValue, current)) count++;
        }
        return count;
    }

    /**
     * Also clears the status when the count returns to zero, e.g. after toggling a value back.
     */
    private void markConfigChanged() {
        pendingChangedCount = computeChangedCount();
        if (pendingChangedCount > 0) {
            status = Component.translatable("spice_of_life_berry.config.value.changed_many", pendingChangedCount);
        } else {
            status = Component.empty();
        }
    }

    /**
     * Writes copies of the snapshot back into the ConfigValues; options without a snapshot entry
     * are skipped and per-option failures are ignored.
     */
    private void restoreOriginalValues() {
        for (OptionEntry option : allOptions) {
            if (!(option.value() instanceof ModConfigSpec.ConfigValue<?> configValue)) continue;
            if (!originalValues.containsKey(option.fieldName())) continue;
            try {
                ((ModConfigSpec.ConfigValue) configValue).set(copyValue(originalValues.get(option.fieldName())));
            } catch (Exception ignored) {
            }
        }
        pendingChangedCount = 0;
        hasPendingTextChanges = false;
    }

    private void saveSpec() {
        // A failing save is swallowed, and the reload below still runs for server configs.
        try { spec.save(); } catch (Exception ignored) { }

        // Server config changes reload the food rules right away and refresh the client mirror.
        if (type == ModConfig.Type.SERVER) {
            try { FoodCategoryManager.reload(); } catch (Exception ignored) { }
            try { FoodDetectionManager.reload(); } catch (Exception ignored) { }
            FoodRulesClientMirror.acceptLocalConfigSnapshot();
        }
    }

    /**
     * Uses the same comparison as computeChangedCount, so the number of lines matches
     * pendingChangedCount.
     */
    private List<UnsavedChangesScreen.ChangeLine> buildUnsavedChangeLines() {
        List<UnsavedChangesScreen.ChangeLine> out = new ArrayList<>();
        for (OptionEntry e : allOptions) {
            Object oldValue = originalValues.get(e.fieldName());
            Object current = copyCurrentValue(e.value());
            if (!Objects.equals(oldValue, current)) {
                out.add(new UnsavedChangesScreen.ChangeLine(
                        Component.translatable(e.categoryKey()),
                        Component.translatable(e.optionKey()),
                        Component.literal(formatChangeValue(oldValue)),
                        Component.literal(formatChangeValue(current))
                ));
            }
        }
        return out;
    }

    /**
     * Booleans show the translated on/off text and lists are joined with ", ".
     */
    private String formatChangeValue(Object value) {
        if (value instanceof List<?> list) {
            return String.join(", ", list.stream().map(String::valueOf).toList());
        }
        if (value instanceof Boolean b) {
            return Component.translatable(b ? "spice_of_life_berry.config.value.on" : "spice_of_life_berry.config.value.off").getString();
        }
        return String.valueOf(value);
    }

    /**
     * Keeps options that are in scope, not always hidden, in the selected category (or any
     * category for a direct section), and matching the search.
     */
    private List<OptionEntry> optionsForSelectedCategory() {
        List<OptionEntry> out = new ArrayList<>();
        for (OptionEntry e : allOptions) {
            if (!optionInScope(e)) continue;
            if (!optionAllowedInMode(e)) continue;
            boolean selected = directSection || e.categoryKey().equals(selectedCategory);
            if (!selected) continue;
            if (!matchesSearch(e)) continue;
            out.add(e);
        }
        return out;
    }

    /**
     * Same filter without the search, so a section reset also covers options hidden by the query.
     */
    private List<OptionEntry> allOptionsForSelectedCategory() {
        List<OptionEntry> out = new ArrayList<>();
        for (OptionEntry e : allOptions) {
            if (optionInScope(e) && optionAllowedInMode(e) && (directSection || e.categoryKey().equals(selectedCategory))) out.add(e);
        }
        return out;
    }

    /**
     * Lists the matching options of the selected category, with the advanced ones placed
     * after a separator row.
     */
    private List<DisplayRow> displayRowsForSelectedCategory() {
        List<OptionEntry> main = new ArrayList<>();
        List<OptionEntry> advanced = new ArrayList<>();
        for (OptionEntry e : optionsForSelectedCategory()) {
            if (isAdvancedDisplayOption(e)) advanced.add(e);
            else main.add(e);
        }

        List<DisplayRow> rows = new ArrayList<>();
        for (OptionEntry e : main) rows.add(DisplayRow.option(e));

        if (!advanced.isEmpty()) {
            // The separator is added only when both groups have options, so a section holding only
            // advanced options shows none.
            if (!rows.isEmpty()) rows.add(DisplayRow.separatorRow());
            for (OptionEntry e : advanced) rows.add(DisplayRow.option(e));
        }

        return rows;
    }

    /**
     * An option is advanced when it sits in the advanced icon layout category or its field name
     * passes isAdvancedOnlyOption.
     */
    private boolean isAdvancedDisplayOption(OptionEntry option) {
        if (option == null) return false;
        return "spice_of_life_berry.config.category.advanced_icon_layout".equals(option.categoryKey()) || isAdvancedOnlyOption(option.fieldName());
    }

    /**
     * With a query, a category is kept when its own key or title matches or when any allowed
     * option in it matches; without one, the categories list itself is returned.
     */
    private List<String> visibleCategories() {
        if (searchQuery == null || searchQuery.isBlank()) return categories;
        List<String> out = new ArrayList<>();
        for (String key : categories) {
            if (matchesSearch(key, Component.translatable(key).getString())) {
                out.add(key);
                continue;
            }
            for (OptionEntry e : allOptions) {
                if (!optionInScope(e) || !optionAllowedInMode(e)) continue;
                if (e.categoryKey().equals(key) && matchesSearch(e)) {
                    out.add(key);
                    break;
                }
            }
        }
        return out;
    }

    private boolean optionInScope(OptionEntry option) {
        return optionInScope(option, scopeCategoryKeys, scopeFieldNames);
    }

    /** True when the currently loaded config has at least one option visible for the requested section. */
    public static boolean sectionHasVisibleOptions(ModConfig.Type type, List<String> categoryKeys, List<String> fieldNames) {
        // A null type is reported as having options.
        if (type == null) return true;
        Object configObject = type == ModConfig.Type.CLIENT ? SpiceOfLifeBerryConfig.CLIENT : SpiceOfLifeBerryConfig.SERVER;
        List<String> categories = categoryKeys == null ? List.of() : categoryKeys;
        List<String> fields = fieldNames == null ? List.of() : fieldNames;
        // Builds the options from the current config on each call and stops at the first visible
        // one.
        for (OptionEntry option : buildExistingOptions(configObject)) {
            if (optionInScope(option, categories, fields) && optionAllowedInMode(option)) return true;
        }
        return false;
    }

    /**
     * Field names win when given: fields [a] with categories [c] keeps only field a; with both
     * lists empty every option is in scope.
     */
    private static boolean optionInScope(OptionEntry option, List<String> categoryKeys, List<String> fieldNames) {
        if (option == null) return false;
        List<String> categories = categoryKeys == null ? List.of() : categoryKeys;
        List<String> fields = fieldNames == null ? List.of() : fieldNames;
        if (!fields.isEmpty()) return fields.contains(option.fieldName());
        if (!categories.isEmpty()) return categories.contains(option.categoryKey());
        return true;
    }

    /**
     * Options that are always hidden never appear in the Settings list.
     */
    private static boolean optionAllowedInMode(OptionEntry option) {
        if (option == null) return false;
        String field = option.fieldName();
        // The result does not depend on any mode; only the always-hidden list is checked.
        return !isAlwaysHiddenOption(field);
    }

    /**
     * A null name counts as hidden; matching is exact and case-sensitive.
     */
    private static boolean isAlwaysHiddenOption(String field) {
        return field == null || List.of(
                "hudIconSizeOne", "hudIconSizeTwo", "hudIconSizeThree", "hudIconSizeFour",
                "inventoryIconSizeOne", "inventoryIconSizeTwo", "inventoryIconSizeThree", "inventoryIconSizeFour",
                "hudIconSizeFiveSix", "hudIconSizeSevenEight", "hudIconSizeFiveOrSix", "hudIconSizeSevenOrEight",
                "inventoryIconSizeFiveSix", "inventoryIconSizeSevenEight", "inventoryIconSizeFiveOrSix", "inventoryIconSizeSevenOrEight",
                "dimensionRulesEnabled", "dimensionRuleEntries",
                "postDragonPassiveHungerMultiplier", "endBeforeProgressPassiveHungerMultiplier",
                "progressionUnlockMode", "progressionAdvancementId", "progressionEntityIds", "announceProgressionUnlock", "progressionUnlockMessage",
                "netherForceCategory", "netherForcedCategoryId", "netherForceFoodFromCategory",
                "forcedFoodItems", "foodPoolWhitelist", "foodPoolBlacklist", "foodNutritionOverrides", "foodStackSizeOverrides", "foodEatTimeOverrides", "nbtSensitiveFoodRules",
                "desiredFoodParticleStyle", "desiredFoodSoundStyle",
                "lastAppliedPresetId", "presetsIntroSeen"
        ).contains(field);
    }

    private boolean isAdvancedOnlyOption(String field) {
        if (field == null) return false;
        // Fields prefixed "advanced" always count as advanced.
        if (field.startsWith("advanced")) return true;

        // The lower-cased copy is used only by the word tests below; the exact list compares the
        // original names.
        String f = field.toLowerCase(Locale.ROOT);
        // Options that always stay in the main list.
        if (List.of(
                "enabled", "enableHudCloud", "enableInventoryCloud", "enableHudItems", "enableInventoryItems", "cloudOpacity",
                "enableFractionalHunger", "plantableFoodUsesFractionalNutrition", "plantableFoodOverrides",
                "hungerDrainMode", "removeVanillaSaturation", "passiveFoodLossPerDay", "passiveExhaustionMultiplier", "actionExhaustionMultiplier",
                "cravingsAffectActionExhaustion", "naturalRegenExhaustionPerHeal",
                "beginnerGraceDays", "damageHungerEnabled", "elytraMultiplier", "elytraFireworkMultiplier",
                "enableBoatRowingSlowdown", "boatMinSpeedAtZeroHunger", "enableSwimmingSlowdown", "swimmingMinSpeedAtZeroHunger",
                "boatSlowdownAffectsAcceleration", "boatSlowdownAffectsMaxSpeed", "boatSlowdownOnIce",
                "minRegenMultiplierAtZeroHunger", "maxRegenMultiplierAtFullHunger", "disableNaturalRegenAtZeroHunger",
                "postEatingRegenBoostEnabled",
                "baseSleepHungerLossPercent", "minHungerAfterGoodSleep", "enableSleepDebt",
                "deathHungerEnabled", "respawnFoodLevel", "fullHungerHealingEnabled",
                "cravingMode", "cravingRefreshMode", "cravingFoodCount", "randomDailyCravingCountEnabled",
                "foodPoolMode", "configuredFoodPool",
                "ingredientCravingUnlocksEnabled", "directFoodDiscoveryUnlocksEnabled", "mobDropIngredientUnlocksEnabled", "itemCravingUnlocksEnabled",
                "requireCookedCravingFood", "excludeNegativeEffectCravingFoods", "cravingDifficultyProfile",
                "streakCustomRewardsEnabled",
                "enableFoodStackLimits", "defaultUncategorizedFoodStackSize", "enableFoodEatTimeMultipliers",
                "hungerEffectReworkEnabled", "hungerPotionBrewingEnabled", "nauseaPotionBrewingEnabled", "hungerPotionWitchThrowsEnabled",
                "enableStarvation", "starvationClearMode", "clearStarvationOnDeath",
                "appleSkinCompatibilityEnabled", "appleSkinShowSolBerryNutrition", "appleSkinHideSaturation",
                "enableSolBerryFoodTooltip", "requireShiftForFoodTooltip",
                "hudScale", "inventoryScale", "hudOffsetX", "hudOffsetY", "inventoryOffsetX", "inventoryOffsetY",
                "enableCategoryMiniCloud", "showCategoryMiniCloudBackground",
                "hudAnimationsEnabled", "hudIdleAnimationEnabled", "hudIconDisappearAnimationEnabled", "hudSmoothRelayoutEnabled",
                "desiredFoodParticlesEnabled", "desiredFoodSoundsEnabled",
                "checkmarkAnimationVisualEnabled", "finalCheckmarkEnabled", "checkmarkAnimationSoundEnabled"
        ).contains(field)) return false;

        // Naming heuristic: field names with tuning-style words count as advanced.
        if (f.contains("override") || f.contains("rules") || f.contains("entries") || f.contains("whitelist") || f.contains("blacklist")) return true;
        if (f.contains("multiplier") || f.contains("percent") || f.contains("threshold") || f.contains("amplifier")) return true;
        if (f.contains("duration") || f.contains("interval") || f.contains("seconds") || f.contains("ticks") || f.contains("delay")) return true;
        // These are substring tests, so names like minHungerAfterGoodSleep match and stay in the
        // main list only because the exact list above returns false first.
        if (f.contains("min") || f.contains("max") || f.contains("minimum") || f.contains("maximum")) return true;
        if (f.contains("sound") || f.contains("particle") || f.contains("pitch") || f.contains("volume") || f.contains("radius")) return true;
        if (f.contains("offset") || f.contains("spacing") || f.contains("size") || f.contains("opacity") || f.contains("scale")) return true;
        // Any digit in the name makes it advanced.
        if (f.contains("level1") || f.contains("level2") || f.contains("level3") || f.matches(".*\\d.*")) return true;
        return false;
    }

    /**
     * Matching through the category key or title shows every option of a category whose name
     * matches the query.
     */
    private boolean matchesSearch(OptionEntry option) {
        if (searchQuery == null || searchQuery.isBlank()) return true;
        return matchesSearch(option.optionKey(), Component.translatable(option.optionKey()).getString(), option.fieldName())
                || matchesSearch(option.categoryKey(), Component.translatable(option.categoryKey()).getString());
    }

    /**
     * Case-insensitive substring search with a trimmed query, e.g. "Regen" matches the field
     * naturalRegenExhaustionPerHeal.
     */
    private boolean matchesSearch(String key, String title, String... extraNames) {
        String q = searchQuery == null ? "" : searchQuery.toLowerCase(Locale.ROOT).trim();
        if (q.isBlank()) return true;
        if (key != null && key.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (title != null && title.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (extraNames != null) {
            for (String name : extraNames) {
                if (name != null && name.toLowerCase(Locale.ROOT).contains(q)) return true;
            }
        }
        return false;
    }

    /**
     * Draw order matters: background, panels, widgets, then text lifted by 80 in Z so labels sit
     * above widgets, then the popup and tooltip last.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        SettingsUi.drawScreenBackground(g, width, height);
        drawContentBackdrops(g);
        super.render(g, mouseX, mouseY, partialTick);

        g.pose().pushPose(); g.pose().translate(0, 0, 80);

        SettingsUi.drawTitleBar(g, font, title, width);

        // Cleared each frame so a tooltip disappears as soon as the cursor leaves a label.
        hoveredTooltip = List.of();

        if (selectedCategory == null) renderCategories(g, mouseX, mouseY);
        else renderOptions(g, mouseX, mouseY, partialTick);

        if (!status.getString().isBlank()) g.drawCenteredString(font, status, width / 2, height - 42, 0xFFFFD37A);

        g.pose().popPose();

        // Suggestions and tooltips draw above the widgets.
        renderSuggestions(g, mouseX, mouseY);
        // The tooltip is suppressed over widgets and over the popup so it does not cover them.
        if (!hoveredTooltip.isEmpty() && !isMouseOverSuggestions(mouseX, mouseY) && !isMouseOverInteractive(mouseX, mouseY)) g.renderComponentTooltip(font, hoveredTooltip, mouseX, mouseY);
    }

    /**
     * The panel is inset a fixed 20 px rather than by screenMargin; option and category views use
     * different viewport tops.
     */
    private void drawContentBackdrops(GuiGraphics g) {
        int left = 20;
        int right = width - 20;
        int top = 60;
        int bottom = height - 34;
        SettingsUi.drawPanel(g, left, top, right, bottom);

        if (selectedCategory != null) drawOptionRowBackdrops(g, left + 8, right - 8, 76, bottom);
        else drawCategoryRowBackdrops(g, left + 8, right - 8, 78, bottom);
    }

    private void drawOptionRowBackdrops(GuiGraphics g, int left, int right, int viewportTop, int viewportBottom) {
    }

    private void drawCategoryRowBackdrops(GuiGraphics g, int left, int right, int viewportTop, int viewportBottom) {
    }

    /**
     * Renders the autocomplete popup for the focused EditBox when it has suggestions.
     */
    private void renderSuggestions(GuiGraphics g, int mouseX, int mouseY) {
        if (focusedBox == null || suggestions.isEmpty()) return;
        OptionEntry option = boxOptions.get(focusedBox);
        boolean soundList = option != null && isSoundIdOption(option);
        boolean particleList = option != null && isParticleIdOption(option);

        int rowH = 20;
        int visible = visibleSuggestionRows(rowH);
        // Keeps the popup scroll valid after the list shrank.
        suggestionScroll = clamp(suggestionScroll, 0, Math.max(0, suggestions.size() - visible));

        // Sound and particle popups are wider to leave room for their icons.
        int x = suggestionX(soundList || particleList);
        int y = suggestionY(visible, rowH);
        int w = suggestionWidth(soundList || particleList);

        g.pose().pushPose();
        // High Z keeps the dropdown above the widgets.
        g.pose().translate(0, 0, 500);
        SettingsUi.drawPopupPanel(g, x, y, x + w, y + visible * rowH + 4);

        for (int i = 0; i < visible; i++) {
            int idx = suggestionScroll + i;
            if (idx >= suggestions.size()) break;
            int rowY = y + 2 + i * rowH;
            String suggestion = suggestions.get(idx);
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= rowY - 1 && mouseY <= rowY + rowH - 1;
            // The keyboard-selected row and the hovered row share the same fill.
            if (idx == suggestionIndex || hovered) {
                g.fill(x + 1, rowY - 1, x + w - 1, rowY + rowH - 1, 0x55335588);
            }

            int textX = x + 6;
            // Sound rows get a 16 px play icon; a click in that strip is handled by mouseClicked
            // as a preview instead of an insert.
            if (soundList) {
                g.fill(x + 4, rowY + 1, x + 20, rowY + 17, 0xFF5A3D35);
                border(g, x + 4, rowY + 1, x + 20, rowY + 17, 0xCCFFFFFF);
                g.drawCenteredString(font, Component.literal("\u25b6"), x + 12, rowY + 5, 0xFFFFFF);
                textX = x + 4 + 21;
            } else if (particleList) {
                // Each particle suggestion shows its own preview next to the text.
                drawParticlePreview(g, suggestion, x + 5, rowY + 2, 0.0F);
                textX = x + 5 + 20;
            }
            g.drawString(font, suggestion, textX, rowY + 5, 0xFFFFFF, false);
        }

        if (suggestions.size() > visible) {
            drawSuggestionScrollbar(g, suggestions.size(), visible, x + w - 5, y + 2, y + visible * rowH + 2);
        }
        g.pose().popPose();
    }

    /**
     * Recomputes the popup geometry exactly as renderSuggestions does; the two must stay in step
     * for hover and click checks.
     */
    private boolean isMouseOverSuggestions(double mouseX, double mouseY) {
        if (focusedBox == null || suggestions.isEmpty()) return false;
        int rowH = 20;
        int visible = visibleSuggestionRows(rowH);
        OptionEntry option = boxOptions.get(focusedBox);
        boolean wide = option != null && (isSoundIdOption(option) || isParticleIdOption(option));
        int x = suggestionX(wide);
        int y = suggestionY(visible, rowH);
        int w = suggestionWidth(wide);
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + visible * rowH + 4;
    }

    /**
     * True when the cursor is over the search box or any option EditBox.
     */
    private boolean isMouseOverAnyTextInput(double mouseX, double mouseY) {
        if (searchBox != null && searchBox.isMouseOver(mouseX, mouseY)) return true;
        for (EditBox box : boxOptions.keySet()) {
            if (box.isMouseOver(mouseX, mouseY)) return true;
        }
        return false;
    }

    private void clearSuggestions() {
        suggestions = List.of();
        suggestionIndex = 0;
        suggestionScroll = 0;
    }

    /**
     * At least three rows fit by space and never more than there are suggestions, e.g. height 240
     * allows nine rows and four suggestions show four.
     */
    private int visibleSuggestionRows(int rowH) {
        if (focusedBox == null || suggestions.isEmpty()) return 0;
        int maxBySpace = Math.max(3, (height - 60) / Math.max(1, rowH));
        return Math.min(maxBySpace, suggestions.size());
    }

    /**
     * The popup opens below the box and flips above it when it would pass height - 30, never above
     * y 30; e.g. box at y 200, height 20, screen 240 and five rows gives y 96.
     */
    private int suggestionY(int visible, int rowH) {
        int y = focusedBox.getY() + focusedBox.getHeight() + 2;
        if (y + visible * rowH + 4 > height - 30) y = Math.max(30, focusedBox.getY() - visible * rowH - 4);
        return y;
    }

    /**
     * At least the box width, 330 or 260 px otherwise, capped at the screen width minus 16, e.g.
     * width 300 gives 284.
     */
    private int suggestionWidth(boolean wide) {
        if (focusedBox == null) return 0;
        int wanted = Math.max(focusedBox.getWidth(), wide ? 330 : 260);
        return Math.min(wanted, Math.max(80, width - 16));
    }

    /**
     * Shifts the popup left to keep an 8 px right margin.
     */
    private int suggestionX(boolean wide) {
        if (focusedBox == null) return 0;
        int w = suggestionWidth(wide);
        int x = focusedBox.getX();
        if (x + w > width - 8) x = Math.max(8, width - 8 - w);
        return x;
    }

    /**
     * Four 1 px fills along the inside edges of the rectangle.
     */
    private void border(GuiGraphics g, int l, int t, int r, int b, int color) {
        g.fill(l, t, r, t + 1, color); g.fill(l, b - 1, r, b, color); g.fill(l, t, l + 1, b, color); g.fill(r - 1, t, r, b, color);
    }

    /**
     * Uses the same row geometry as initCategoryWidgets so labels line up with their Open buttons.
     */
    private void renderCategories(GuiGraphics g, int mouseX, int mouseY) {
        int left = screenMargin(), right = width - screenMargin(), top = 78;
        List<String> shownCategories = visibleCategories();
        int visible = Math.max(1, (height - top - 40) / ROW_H);
        int buttonW = Math.min(140, Math.max(72, (right - left) / 3));
        boolean showOpenButton = (right - left) >= 180;
        // Label space leaves room for the Open button and a 14 px gap when the button is shown.
        int labelWidth = Math.max(40, (right - left) - (showOpenButton ? buttonW + 14 : 0));
        for (int i = 0; i < visible && i + scroll < shownCategories.size(); i++) {
            String key = shownCategories.get(i + scroll);
            int y = top + i * ROW_H;

            g.drawString(font, Component.literal(clipToWidth(Component.translatable(key).getString(), labelWidth)), left, y + 4, 0xFFFFFF, false);

            if (canDrawDescription(labelWidth)) {
                // Descriptions are clipped to roughly one character per 6 px of label width, at
                // least 24.
                g.drawString(font, clip(description(key), Math.max(24, labelWidth / 6)), left, y + 18, 0xB8B8B8, false);
            }
        }
        drawScrollbar(g, shownCategories.size(), visible, right - 4, top, height - 36);
    }

    private void renderOptions(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        String titleKey = directSection ? sectionTitleKey : selectedCategory;
        List<DisplayRow> rows = displayRowsForSelectedCategory();
        int left = screenMargin(), right = width - screenMargin(), top = 76;
        int visible = Math.max(1, (height - top - 42) / OPTION_ROW_H);
        int controlAreaW = optionControlAreaW(left, right);
        int controlX = optionControlX(left, right, controlAreaW);
        int labelWidth = optionLabelWidth(left, controlX);
        for (int i = 0; i < visible && i + scroll < rows.size(); i++) {
            DisplayRow row = rows.get(i + scroll);
            int y = top + i * OPTION_ROW_H;

            if (row.separator()) {
                // The separator is drawn only when the next row is an option inside the visible
                // slots and the content is at least 160 px wide.
                boolean hasVisibleAdvancedOptionBelow = (i + 1) < visible
                        && (i + scroll + 1) < rows.size()
                        && !rows.get(i + scroll + 1).separator();
                if (hasVisibleAdvancedOptionBelow && (right - left) >= 160) {
                    drawAdvancedSeparator(g, left, right - 8, y + 10);
                }
                continue;
            }

            OptionEntry option = row.option();
            // The highlight box spans the row from 4 px left of the label to 8 px before the right
            // edge.
            drawSearchResultHighlight(g, option, left - 4, y - 4, right - 8, y + OPTION_ROW_H - 5);

            String title = Component.translatable(option.optionKey()).getString();
            String desc = description(option.optionKey(), title);
            if (labelWidth >= 42) {
                g.drawString(font, Component.literal(clipToWidth(title, labelWidth)), left, y + 3, 0xFFFFFF, false);
                if (canDrawDescription(labelWidth)) {
                    drawWrappedText(g, desc, left, y + 16, labelWidth, 2, 0xB8B8B8);
                }
            }
            // Uses the same width math as addControl to find the edit box, then draws the preview
            // 28 px to its left from the live box text.
            if (isParticleIdOption(option) && (controlX - left) >= 34 && controlAreaW >= 160) {
                int resetW = controlAreaW >= 146 ? 54 : 0;
                int resetGap = resetW > 0 ? 6 : 0;
                int previewEditW = Math.max(54, controlAreaW - resetW - resetGap);
                int editW = preferredEditWidth(option, option.value(), previewEditW);
                int editX = controlX + Math.max(0, previewEditW - editW);
                drawParticlePreview(g, currentTextForOption(option), editX - 28, y + 6, partialTick);
            }
            // The tooltip area covers the label column only; the lower part shows the description
            // and the top line shows the title.
            if (labelWidth >= 42 && mouseX >= left && mouseX <= left + labelWidth && mouseY >= y && mouseY <= y + OPTION_ROW_H - 2
                    && !isMouseOverInteractive(mouseX, mouseY) && !isMouseOverSuggestions(mouseX, mouseY)) {
                if (mouseY >= y + 15 && canDrawDescription(labelWidth)) {
                    if (!desc.isBlank()) hoveredTooltip = tooltipLines(desc, 300); else hoveredTooltip = tooltipLines(title, 260);
                } else {
                    hoveredTooltip = tooltipLines(title, 260);
                }
            }
        }
        drawScrollbar(g, rows.size(), visible, right - 4, top, height - 36);
    }


    /**
     * Lines run from each edge to 8 px short of the centred text; the max and min keep them from
     * inverting when the text is wider than the space.
     */
    private void drawAdvancedSeparator(GuiGraphics g, int left, int right, int y) {
        Component text = Component.translatable("spice_of_life_berry.config.separator.advanced_settings");
        int textW = font.width(text);
        int mid = (left + right) / 2;
        int lineY = y + 4;
        g.fill(left, lineY, Math.max(left, mid - textW / 2 - 8), lineY + 1, 0xFF777777);
        g.fill(Math.min(right, mid + textW / 2 + 8), lineY, right, lineY + 1, 0xFF777777);
        g.drawCenteredString(font, text, mid, y, 0xFFE6D7B7);
    }

    /**
     * Fully visible for 2000 ms, then fading, e.g. at 2350 ms the scale is 0.5, border alpha 105
     * and fill alpha 21. After the duration the key is cleared so later frames skip, and a
     * negative elapsed time draws nothing.
     */
    private void drawSearchResultHighlight(GuiGraphics g, OptionEntry option, int left, int top, int right, int bottom) {
        if (option == null || highlightedOptionKey == null || highlightedOptionKey.isBlank()) return;
        if (!highlightedOptionKey.equals(option.optionKey())) return;

        long elapsed = System.currentTimeMillis() - highlightedOptionStartMs;
        if (elapsed < 0L) return;
        if (elapsed >= SEARCH_HIGHLIGHT_DURATION_MS) {
            highlightedOptionKey = "";
            highlightedOptionStartMs = 0L;
            return;
        }

        double alphaScale = elapsed <= SEARCH_HIGHLIGHT_FULL_MS
                ? 1.0
                : 1.0 - ((elapsed - SEARCH_HIGHLIGHT_FULL_MS) / (double) (SEARCH_HIGHLIGHT_DURATION_MS - SEARCH_HIGHLIGHT_FULL_MS));
        int alpha = Math.max(0, Math.min(210, (int) Math.round(210.0 * alphaScale)));
        int borderColor = (alpha << 24) | 0xFFD37A;
        int fillColor = (Math.max(0, alpha / 5) << 24) | 0xFFD37A;
        g.fill(left, top, right, bottom, fillColor);
        SettingsUi.border(g, left, top, right, bottom, borderColor);
    }

    /**
     * Matches boxes by identity so the preview follows unapplied typing; an option without a box
     * falls back to its stored value.
     */
    private String currentTextForOption(OptionEntry option) {
        for (Map.Entry<EditBox, OptionEntry> entry : boxOptions.entrySet()) {
            if (entry.getValue() == option) return entry.getKey().getValue();
        }
        return valueText(option.value());
    }

    private void drawParticlePreview(GuiGraphics g, OptionEntry option, int x, int y, float partialTick) {
        drawParticlePreview(g, currentTextForOption(option), x, y, partialTick);
    }

    /**
     * Draws an 18 px frame and a 14 px texture frame; without a texture it pulses a square of 4 to
     * 7 px over a 700 ms cycle.
     */
    private void drawParticlePreview(GuiGraphics g, String particleId, int x, int y, float partialTick) {
        g.fill(x - 1, y - 1, x + 17, y + 17, 0x88202020);
        border(g, x - 1, y - 1, x + 17, y + 17, 0x99FFFFFF);
        ResourceLocation texture = particlePreviewTexture(particleId);
        if (texture != null) {
            g.blit(texture, x + 1, y + 1, 0.0F, 0.0F, 14, 14, 14, 14);
            return;
        }

        int color = particleFallbackColor(particleId);
        long t = System.currentTimeMillis();
        float pulse = 0.5F + 0.5F * (float) Math.sin((t % 700L) / 700.0 * Math.PI * 2.0);
        int size = 4 + (int) (pulse * 3.0F);
        int cx = x + 8;
        int cy = y + 8;
        g.fill(cx - size / 2, cy - size / 2, cx + size / 2 + 1, cy + size / 2 + 1, color);
    }

    /**
     * Derives each channel from a hash byte, giving 100..227 per channel, so an id keeps the same
     * colour every frame.
     */
    private int particleFallbackColor(String id) {
        int hash = id == null ? 0 : id.hashCode();
        int r = 100 + Math.abs(hash & 0x7F);
        int gg = 100 + Math.abs((hash >> 8) & 0x7F);
        int b = 100 + Math.abs((hash >> 16) & 0x7F);
        return 0xFF000000 | (r << 16) | (gg << 8) | b;
    }



    /**
     * Picks the frame from the clock, so each texture shows for 120 ms in turn.
     */
    private ResourceLocation particlePreviewTexture(String particleIdText) {
        String particleId = particleIdText == null ? "" : particleIdText.trim();
        if (particleId.isBlank() || minecraft == null) return null;

        List<ResourceLocation> textures = particleTextureCache.computeIfAbsent(particleId, this::loadParticlePreviewTextures);
        if (textures.isEmpty()) return null;

        int frame = (int) ((System.currentTimeMillis() / PARTICLE_PREVIEW_FRAME_MS) % textures.size());
        return textures.get(frame);
    }

    /**
     * Reads Minecraft particle JSON at runtime and resolves its texture frames to blit paths.
     *
     * <p>Custom or modded particles without resolvable textures simply fall back to colored preview
     * squares instead of failing the config UI.</p>
     */
    private List<ResourceLocation> loadParticlePreviewTextures(String particleIdText) {
        ResourceLocation particleId = ResourceLocation.tryParse(particleIdText);
        if (particleId == null || minecraft == null) return List.of();

        // "minecraft:flame" is looked up as "minecraft:particles/flame.json", and a texture entry
        // "minecraft:flame" becomes "minecraft:textures/particle/flame.png".
        ResourceLocation jsonId = ResourceLocation.fromNamespaceAndPath(
                particleId.getNamespace(),
                "particles/" + particleId.getPath() + ".json");

        try {
            Optional<Resource> resource = minecraft.getResourceManager().getResource(jsonId);
            if (resource.isEmpty()) return List.of();

            try (Reader reader = resource.get().openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray arr = root.getAsJsonArray("textures");
                if (arr == null || arr.size() == 0) return List.of();

                List<ResourceLocation> out = new ArrayList<>();
                for (JsonElement element : arr) {
                    // Non-string entries and unparseable ids are skipped, not treated as errors.
                    if (element == null || !element.isJsonPrimitive()) continue;
                    String raw = element.getAsString();
                    ResourceLocation textureId = ResourceLocation.tryParse(raw);
                    if (textureId == null) continue;
                    out.add(ResourceLocation.fromNamespaceAndPath(
                            textureId.getNamespace(),
                            "textures/particle/" + textureId.getPath() + ".png"));
                }
                return out;
            }
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * Wraps to at least 40 px with 10 px line spacing; all lines are returned but only maxLines
     * are drawn.
     */
    private List<FormattedCharSequence> drawWrappedText(GuiGraphics g, String text, int x, int y, int width, int maxLines, int color) {
        if (text == null || text.isBlank() || maxLines <= 0) return List.of();

        List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.max(40, width));
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            g.drawString(font, lines.get(i), x, y + i * 10, color, false);
        }
        return lines;
    }

    /**
     * Splits on any newline style; blank paragraphs become empty spacer lines except at the start,
     * and long text wraps at maxWidth (at least 80), breaking at the last space after character
     * 16.
     */
    private List<Component> tooltipLines(String text, int maxWidth) {
        if (text == null || text.isBlank()) return List.of();

        List<Component> out = new ArrayList<>();
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        for (String paragraph : normalized.split("\n", -1)) {
            if (paragraph.isBlank()) {
                if (!out.isEmpty()) out.add(Component.literal(""));
                continue;
            }

            String remaining = paragraph.trim();
            while (!remaining.isEmpty()) {
                String part = font.plainSubstrByWidth(remaining, Math.max(80, maxWidth));
                if (part.isBlank() || part.length() >= remaining.length()) {
                    out.add(Component.literal(remaining));
                    break;
                }
                int cut = part.lastIndexOf(' ');
                if (cut > 16) part = part.substring(0, cut);
                out.add(Component.literal(part.trim()));
                remaining = remaining.substring(Math.min(part.length(), remaining.length())).trim();
            }
        }
        // Text that produced no lines is returned as a single line.
        return out.isEmpty() ? List.of(Component.literal(text)) : out;
    }

    /**
     * Reserves the ellipsis width before cutting, so the result still fits in width.
     */
    private String clipToWidth(String text, int width) {
        if (text == null) return "";
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(8, width - font.width("…"))) + "…";
    }

    /**
     * Counts any widget, buttons as well as boxes.
     */
    private boolean isMouseOverInteractive(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && widget.isMouseOver(mouseX, mouseY)) return true;
        }
        return false;
    }

    /**
     * Tries the ".description" key, then ".tooltip"; a translation that returns its own key is
     * treated as missing.
     */
    private static String description(String key) { return description(key, ""); }
    private static String description(String key, String visibleTitle) {
        String descKey = key + ".description";
        String text = Component.translatable(descKey).getString();
        if (!text.equals(descKey)) return cleanDescriptionText(text, visibleTitle);

        String tooltipKey = key + ".tooltip";
        text = Component.translatable(tooltipKey).getString();
        return text.equals(tooltipKey) ? "" : cleanDescriptionText(text, visibleTitle);
    }

    /**
     * Returns "" for descriptions that only restate the title: equal after normalising, equal to
     * one of the English title templates, or starting with one of the quoted English or Russian
     * template prefixes. E.g. title "Hud Scale" with "Sets “Hud Scale”" normalises to "sets hud
     * scale" and is dropped.
     */
    private static String cleanDescriptionText(String text, String visibleTitle) {
        if (text == null) return "";
        String trimmed = text.trim();
        if (trimmed.isBlank()) return "";

        String normalizedText = normalizeDescriptionText(trimmed);
        String normalizedTitle = normalizeDescriptionText(visibleTitle);

        if (!normalizedTitle.isBlank() && normalizedText.equals(normalizedTitle)) return "";

        if (!normalizedTitle.isBlank()) {
            String title = visibleTitle == null ? "" : visibleTitle.trim();
            List<String> exactEnglish = List.of(
                    "sets " + title,
                    "turns " + title + " on or off",
                    "toggles " + title + " rule",
                    "toggles the " + title + " rule",
                    "size used by " + title,
                    "sound used for " + title,
                    "particle used for " + title
            );
            for (String candidate : exactEnglish) {
                if (normalizedText.equals(normalizeDescriptionText(candidate))) return "";
            }
        }

        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (startsWithAny(lower, List.of(
                "sets “", "sets \"",
                "turns “", "turns \"",
                "toggles “", "toggles \"",
                "toggles the “", "toggles the \"",
                "interface visual setting for “", "interface visual setting for \"",
                "size used by “", "size used by \"",
                "spacing used by “", "spacing used by \"",
                "multiplier or strength value for “", "multiplier or strength value for \"",
                "timing value for “", "timing value for \"",
                "sound used for “", "sound used for \"",
                "particle used for “", "particle used for \"",
                "craving or category rule for “", "craving or category rule for \"",
                "food detection rule for “", "food detection rule for \"",
                "sleep rule for “", "sleep rule for \"",
                "eating speed rule for “", "eating speed rule for \"",
                "opacity for “", "opacity for \"",
                "включает или отключает правило «",
                "настраивает параметр «",
                "визуальная настройка интерфейса: «",
                "размер элемента или группы элементов для настройки «",
                "расстояние между элементами для настройки «",
                "множитель или сила влияния для настройки «",
                "время работы настройки «",
                "звук, который используется для события «",
                "партикл, который используется для события «",
                "правило хотелок или категорий: «",
                "правило определения еды: «",
                "правило сна: «",
                "скорость поедания для настройки «",
                "прозрачность элемента «"
        ))) {
            return "";
        }

        return trimmed;
    }

    private static boolean startsWithAny(String text, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (text.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Lower-cases, turns quote marks into spaces and collapses each run of non-letters and
     * non-digits into one space, e.g. "Sets “HUD” scale!" becomes "sets hud scale".
     */
    private static String normalizeDescriptionText(String text) {
        if (text == null) return "";
        return text.toLowerCase(Locale.ROOT)
                .replace('“', ' ')
                .replace('”', ' ')
                .replace('«', ' ')
                .replace('»', ' ')
                .replace('"', ' ')
                .replace('’', '\'')
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }
    /**
     * Nothing is drawn when all rows fit.
     */
    private void drawScrollbar(GuiGraphics g, int total, int visible, int x, int y, int bottom) {
        if (total <= visible) return;
        SettingsUi.drawScrollbar(g, x, y, bottom, total, visible, scroll);
    }

    private void drawSuggestionScrollbar(GuiGraphics g, int total, int visible, int x, int y, int bottom) {
        if (total <= visible) return;
        SettingsUi.drawScrollbar(g, x, y, bottom, total, visible, suggestionScroll);
    }

    /**
     * Scrolls the popup when the cursor is over it; otherwise applies typed values first and
     * refuses to scroll if any are invalid, since init would replace their boxes. Each notch moves
     * one row.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        if (isMouseOverSuggestions(mouseX, mouseY)) {
            int rowH = 20;
            int visible = visibleSuggestionRows(rowH);
            suggestionScroll = clamp(suggestionScroll - (int) Math.signum(amountY), 0, Math.max(0, suggestions.size() - visible));
            return true;
        }
        int visible = selectedCategory == null ? Math.max(1, (height - 78 - 40) / ROW_H) : Math.max(1, (height - 76 - 42) / OPTION_ROW_H);
        int total = selectedCategory == null ? visibleCategories().size() : displayRowsForSelectedCategory().size();
        if (!applyVisibleTextOptions()) return true;
        scroll = clamp(scroll - (int) Math.signum(amountY), 0, Math.max(0, total - visible));
        init();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (focusedBox != null && !suggestions.isEmpty()) {
            // With suggestions open, code 264 steps the selection down and scrolls to keep it
            // visible, 265 steps it up, 258 inserts it, and 257 or 335 inserts it and applies the
            // box.
            if (keyCode == 264) { suggestionIndex = clamp(suggestionIndex + 1, 0, suggestions.size() - 1); if (suggestionIndex >= suggestionScroll + visibleSuggestionRows(20)) suggestionScroll++; return true; }
            if (keyCode == 265) { suggestionIndex = clamp(suggestionIndex - 1, 0, suggestions.size() - 1); if (suggestionIndex < suggestionScroll) suggestionScroll = suggestionIndex; return true; }
            if (keyCode == 258) { applySuggestion(); return true; }
            if (keyCode == 257 || keyCode == 335) { applySuggestion(); applyFocusedTextOption(); return true; }
        }
        // Without suggestions, 257 or 335 applies the focused box.
        if ((keyCode == 257 || keyCode == 335) && focusedBox != null) { applyFocusedTextOption(); return true; }
        // In option view, code 256 returns to the category list (or closes a direct section)
        // instead of leaving the screen.
        if (keyCode == 256 && selectedCategory != null) {
            if (directSection) onClose();
            else { selectedCategory = null; scroll = 0; focusedBox = null; clearSuggestions(); init(); }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * In the category list a click outside widgets maps to a row, e.g. mouseY 130 gives row 1 and
     * opens scroll + 1. A click on the popup previews or inserts; a click elsewhere first applies
     * the previously focused box and keeps focus there if its text is invalid.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && selectedCategory == null && !isMouseOverInteractive(mouseX, mouseY)) {
            int top = 78;
            int row = (int) ((mouseY - top) / ROW_H);
            List<String> shownCategories = visibleCategories();
            if (mouseY >= top && row < Math.max(1, (height - top - 40) / ROW_H)) {
                int idx = scroll + row;
                if (idx >= 0 && idx < shownCategories.size()) { openCategoryFromSearch(shownCategories.get(idx)); return true; }
            }
        }
        if (button == 0 && isMouseOverSuggestions(mouseX, mouseY)) {
            int rowH = 20;
            int visible = visibleSuggestionRows(rowH);
            int y = suggestionY(visible, rowH);
            // e.g. popup y 96 and mouseY 140 give (140 - 98) / 20 = 2 rows below suggestionScroll.
            int idx = (int) ((mouseY - y - 2.0) / rowH) + suggestionScroll;
            if (idx >= 0 && idx < suggestions.size()) {
                suggestionIndex = idx;
                OptionEntry option = boxOptions.get(focusedBox);
                String suggestion = suggestions.get(idx);
                int localX = (int) mouseX - suggestionX(option != null && (isSoundIdOption(option) || isParticleIdOption(option)));
                if (option != null && isSoundIdOption(option) && localX >= 4 && localX <= 22) { playSoundText(suggestion, option); return true; }
                applySuggestion(suggestion);
                return true;
            }
            // A click on the popup's padding is consumed so it does not reach widgets beneath.
            return true;
        }
        EditBox previousFocused = focusedBox;
        boolean clickedOutsideSuggestionInputs = button == 0 && !isMouseOverAnyTextInput(mouseX, mouseY);
        if (button == 0 && previousFocused != null && !previousFocused.isMouseOver(mouseX, mouseY)) {
            OptionEntry previousOption = boxOptions.get(previousFocused);
            if (previousOption != null && !applyTextOption(previousFocused, previousOption, true)) {
                previousFocused.setFocused(true);
                this.setFocused(previousFocused);
                focusedBox = previousFocused;
                rebuildSuggestionsForFocusedBox();
                return true;
            }
        }
        boolean result = super.mouseClicked(mouseX, mouseY, button);
        focusedBox = null;
        // Focus is read back from the widgets after super handles the click.
        for (EditBox box : boxOptions.keySet()) if (box.isFocused()) { focusedBox = box; break; }
        // Clicking outside every text input drops focus and closes the popup.
        if (clickedOutsideSuggestionInputs) {
            if (focusedBox != null) focusedBox.setFocused(false);
            this.setFocused(null);
            focusedBox = null;
            clearSuggestions();
            return result;
        }
        // A newly focused box starts its suggestions at the top.
        if (focusedBox != previousFocused) {
            suggestionIndex = 0;
            suggestionScroll = 0;
        }
        rebuildSuggestionsForFocusedBox();
        return result;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Rebuilds after super has inserted the character so the query includes it.
        boolean result = super.charTyped(codePoint, modifiers);
        rebuildSuggestionsForFocusedBox();
        return result;
    }

    private void rebuildSuggestionsForFocusedBox() {
        if (focusedBox == null) { suggestions = List.of(); suggestionIndex = 0; suggestionScroll = 0; return; }
        OptionEntry option = boxOptions.get(focusedBox);
        // Numeric options never get suggestions.
        if (option == null || isNumericValue(option.value())) { suggestions = List.of(); suggestionIndex = 0; suggestionScroll = 0; return; }
        suggestions = buildSuggestions(option, focusedBox.getValue());
        suggestionIndex = clamp(suggestionIndex, 0, Math.max(0, suggestions.size() - 1));
        suggestionScroll = clamp(suggestionScroll, 0, Math.max(0, suggestions.size() - visibleSuggestionRows(20)));
    }

    private void applySuggestion() {
        if (focusedBox == null || suggestions.isEmpty()) return;
        String suggestion = suggestions.get(clamp(suggestionIndex, 0, suggestions.size() - 1));
        applySuggestion(suggestion);
    }

    /**
     * Replaces only the last comma or newline segment, e.g. "minecraft:apple, minecraft:br" with
     * "minecraft:bread" becomes "minecraft:apple, minecraft:bread"; the popup stays closed until
     * the text changes again.
     */
    private void applySuggestion(String suggestion) {
        if (focusedBox == null || suggestion == null || suggestion.isBlank()) return;
        String text = focusedBox.getValue();
        int comma = Math.max(text.lastIndexOf(','), text.lastIndexOf('\n'));
        String prefix = comma >= 0 ? text.substring(0, comma + 1) + " " : "";
        focusedBox.setValue(prefix + suggestion);
        focusedBox.setCursorPosition(focusedBox.getValue().length());
        suggestions = List.of();
    }

    /**
     * Suggests only for String and List values. The query is the last list segment; a '#' prefix
     * or "tag" in the name picks item tags, '@' picks namespaces, then the first matching name
     * test picks the source.
     */
    private List<String> buildSuggestions(OptionEntry option, String raw) {
        Object configValue = option.value();
        if (!(configValue instanceof ModConfigSpec.ConfigValue<?> config)) return List.of();
        Object current = config.get();
        if (!(current instanceof String) && !(current instanceof List<?>)) return List.of();
        String key = option.fieldName().toLowerCase(Locale.ROOT);
        String q = raw == null ? "" : raw.trim();
        int comma = Math.max(q.lastIndexOf(','), q.lastIndexOf('\n'));
        if (comma >= 0) q = q.substring(comma + 1).trim();
        List<String> values = new ArrayList<>();
        boolean wantsTags = key.contains("tag") || q.startsWith("#");
        boolean wantsMods = q.startsWith("@");
        boolean wantsItems = key.contains("forcedfooditems") || key.contains("foodnutritionoverrides") || key.contains("foodstacksizeoverrides") || key.contains("foodeattimeoverrides") || key.endsWith("items");
        if (wantsTags) values.addAll(itemTagSuggestions());
        else if (wantsMods) values.addAll(modSuggestions());
        else if (key.contains("advancement")) values.addAll(advancementSuggestions());
        else if (key.contains("dimension")) values.addAll(dimensionSuggestions());
        else if (key.contains("sound")) values.addAll(registryKeys(net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.keySet()));
        else if (key.contains("particle")) values.addAll(registryKeys(net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.keySet()));
        else if (key.contains("category") && ! key.contains("count")) values.addAll(categorySuggestions());
        else if (key.contains("entity")) values.addAll(registryKeys(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.keySet()));
        else if (wantsItems) values.addAll(registryKeys(net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet()));
        else return List.of();
        return rankSuggestions(values, q);
    }

    /**
     * Removes duplicates, keeps values containing the query (or the query without its '#' or '@'),
     * then sorts by rank and alphabetically.
     */
    private List<String> rankSuggestions(List<String> values, String q) {
        String needle = q.toLowerCase(Locale.ROOT);
        return values.stream()
                .distinct()
                .filter(v -> needle.isBlank() || v.toLowerCase(Locale.ROOT).contains(needle) || ((needle.startsWith("#") || needle.startsWith("@")) && v.toLowerCase(Locale.ROOT).contains(needle.substring(1))))
                .sorted(Comparator.comparingInt((String v) -> rank(v, needle)).thenComparing(Comparator.naturalOrder()))
                .toList();
    }

    /**
     * 0 for an exact match, 1 for a prefix match, 2 otherwise; comparisons use the whole id, so
     * "bread" ranks minecraft:bread as 2 while "minecraft:br" ranks it as 1.
     */
    private int rank(String value, String q) {
        if (q == null || q.isBlank()) return 2;
        String v = value.toLowerCase(Locale.ROOT);
        String n = (q.startsWith("#") || q.startsWith("@")) ? q.substring(1) : q;
        if (v.equals(n) || v.equals("#" + n)) return 0;
        if (v.startsWith(n) || v.startsWith("#" + n)) return 1;
        return 2;
    }

    /**
     * Tag ids are listed without '#'; rank accepts both forms.
     */
    private List<String> itemTagSuggestions() {
        List<String> out = new ArrayList<>();
        try {
            for (net.minecraft.tags.TagKey<Item> tag : net.minecraft.core.registries.BuiltInRegistries.ITEM.getTagNames().toList()) out.add(tag.location().toString());
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Distinct item namespaces in sorted order.
     */
    private List<String> modSuggestions() {
        List<String> out = new ArrayList<>();
        for (net.minecraft.resources.ResourceLocation id : net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet())
            if (!out.contains(id.getNamespace())) out.add(id.getNamespace());
        out.sort(String::compareTo);
        return out;
    }

    /**
     * Reads advancement ids from the client connection by reflection; when nothing is found, three
     * fixed ids are returned.
     */
    private List<String> advancementSuggestions() {
        List<String> out = new ArrayList<>();
        try {
            var mc = Minecraft.getInstance();
            Object connection = mc == null ? null : mc.getConnection();
            if (connection != null) {
                Object advancements = connection.getClass().getMethod("getAdvancements").invoke(connection);
                Object all = advancements.getClass().getMethod("getAllAdvancements").invoke(advancements);
                if (all instanceof Iterable<?> iterable) {
                    for (Object holder : iterable) {
                        try {
                            Object id = holder.getClass().getMethod("id").invoke(holder);
                            if (id != null) out.add(id.toString());
                        } catch (ReflectiveOperationException ignored) {}
                    }
                }
            }
        } catch (Exception ignored) {}
        if (out.isEmpty()) { out.add("minecraft:story/mine_stone"); out.add("minecraft:nether/root"); out.add("minecraft:end/kill_dragon"); }
        return out;
    }

    private List<String> dimensionSuggestions() {
        return List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
    }

    /**
     * Loads the food categories if needed; a failure yields an empty list.
     */
    private List<String> categorySuggestions() {
        List<String> out = new ArrayList<>();
        try {
            FoodCategoryManager.ensureLoaded();
            for (FoodCategory category : FoodCategoryManager.all()) out.add(category.id());
        } catch (Exception ignored) {}
        return out;
    }

    private List<String> registryKeys(Iterable<net.minecraft.resources.ResourceLocation> ids) {
        List<String> out = new ArrayList<>();
        for (net.minecraft.resources.ResourceLocation id : ids) out.add(id.toString());
        return out;
    }

    /**
     * Invalid typed text keeps the screen open. Changes open UnsavedChangesScreen: saving writes
     * the spec, makes the new values the baseline and returns to parent, while discarding restores
     * the snapshot first.
     */
    @Override
    public void onClose() {
        if (!applyVisibleTextOptions()) return;
        markConfigChanged();
        if (pendingChangedCount > 0 && minecraft != null) {
            int count = pendingChangedCount;
            minecraft.setScreen(new UnsavedChangesScreen(
                    this,
                    Component.translatable("spice_of_life_berry.config.unsaved.message", count),
                    buildUnsavedChangeLines(),
                    () -> { saveSpec(); captureOriginalValues(); if (minecraft != null) minecraft.setScreen(parent); },
                    () -> { restoreOriginalValues(); if (minecraft != null) minecraft.setScreen(parent); }
            ));
            return;
        }
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Collects raw keys, field names and translated titles of options matching either list; unlike
     * optionInScope, a category or field match alone is enough. Options of both configs are
     * included, hidden ones too.
     */
    public static List<String> searchTokensFor(List<String> categoryKeys, List<String> fieldNames) {
        List<String> tokens = new ArrayList<>();
        List<String> categories = categoryKeys == null ? List.of() : categoryKeys;
        List<String> fields = fieldNames == null ? List.of() : fieldNames;
        for (OptionEntry option : buildOptions()) {
            boolean categoryMatches = !categories.isEmpty() && categories.contains(option.categoryKey());
            boolean fieldMatches = !fields.isEmpty() && fields.contains(option.fieldName());
            if (!categoryMatches && !fieldMatches) {
                continue;
            }

            tokens.add(option.fieldName());
            tokens.add(option.categoryKey());
            tokens.add(option.optionKey());
            tokens.add(Component.translatable(option.categoryKey()).getString());
            tokens.add(Component.translatable(option.optionKey()).getString());
        }
        return tokens;
    }

    /**
     * Keeps only fields present on configObject that hold a ConfigValue; a name listed twice keeps
     * its first position in the map but takes the keys of its last entry.
     */
    private static List<OptionEntry> buildExistingOptions(Object configObject) {
        Map<String, OptionEntry> out = new LinkedHashMap<>();
        for (OptionEntry option : buildOptions()) {
            if (isEditorOnlyFoodOption(option.fieldName())) {
                continue;
            }
            try {
                Field field = configObject.getClass().getField(option.fieldName());
                Object value = field.get(configObject);
                if (value instanceof ModConfigSpec.ConfigValue<?>) {
                    out.put(option.fieldName(), option.withValue(value));
                }
            } catch (ReflectiveOperationException ignored) {
                // The config object has no such public field; skip the option.
            }
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Options listed here are left out of this screen entirely; names are matched exactly.
     */
    private static boolean isEditorOnlyFoodOption(String fieldName) {
        return fieldName != null && List.of(
                "foodDetectionTags",
                "forcedFoodItems",
                "manualFoodItemsCanBeEaten",
                "foodNutritionOverrides",
                "foodStackSizeOverrides",
                "foodEatTimeOverrides",
                "nbtSensitiveFoodRules",
                "dimensionRulesEnabled",
                "dimensionRuleEntries",
                "netherForceCategory",
                "netherForcedCategoryId",
                "netherForceFoodFromCategory",
                "hudOffsetX",
                "hudOffsetY",
                "inventoryOffsetX",
                "inventoryOffsetY",
                "hudScale",
                "inventoryScale",
                "hudCloudSizeMultiplier",
                "inventoryCloudSizeMultiplier",
                "hudItemSizeMultiplier",
                "inventoryItemSizeMultiplier",
                "baseHudIconSize",
                "hudIconSizeReductionPerExtraItem",
                "minHudIconSize",
                "baseInventoryIconSize",
                "inventoryIconSizeReductionPerExtraItem",
                "minInventoryIconSize",
                "baseHudIconSpacing",
                "hudSpacingReductionWhenManyItems",
                "minHudIconSpacing",
                "baseInventoryIconSpacing",
                "inventorySpacingReductionWhenManyItems",
                "minInventoryIconSpacing",
                "advancedHudIconSizeOverrides",
                "advancedInventoryIconSizeOverrides",
                "advancedHudIconSpacingOverrides",
                "advancedInventoryIconSpacingOverrides",
                "hudIconSpacing",
                "inventoryIconSpacing",
                "hudRowSpacing",
                "inventoryRowSpacing",
                "hudItemsXOffset",
                "hudItemsYOffset",
                "inventoryItemsXOffset",
                "inventoryItemsYOffset",
                "inventoryStreakXOffset",
                "inventoryStreakYOffset",
                "inventoryStreakScale",
                "inventoryStreakSpacing",
                "hudCategoryOffsetX",
                "hudCategoryOffsetY",
                "hudCategoryIconOffsetX",
                "hudCategoryIconOffsetY",
                "inventoryCategoryOffsetX",
                "inventoryCategoryOffsetY",
                "inventoryCategoryIconOffsetX",
                "inventoryCategoryIconOffsetY",
                "categoryMiniCloudScale",
                "categoryMiniCloudSizeMultiplier",
                "categoryMiniIconSizeMultiplier",
                "hudCategoryMiniCloudSizeMultiplier",
                "hudCategoryMiniIconSizeMultiplier",
                "inventoryCategoryMiniCloudSizeMultiplier",
                "inventoryCategoryMiniIconSizeMultiplier",
                "categoryMiniCloudOpacity",
                "hudIconSizeOne",
                "hudIconSizeTwo",
                "hudIconSizeThree",
                "hudIconSizeFour",
                "hudIconSizeFiveSix",
                "hudIconSizeSevenEight",
                "hudIconSizeFiveOrSix",
                "hudIconSizeSevenOrEight",
                "inventoryIconSizeOne",
                "inventoryIconSizeTwo",
                "inventoryIconSizeThree",
                "inventoryIconSizeFour",
                "inventoryIconSizeFiveSix",
                "inventoryIconSizeSevenEight",
                "inventoryIconSizeFiveOrSix",
                "inventoryIconSizeSevenOrEight"
        ).contains(fieldName);
    }

    /**
     * One entry per public ConfigValue field of SERVER and CLIENT, in field order. The keys are the
     * ones the config sets with translation(...): the value's own key, and the key of the table it
     * sits in, so a value in a nested table such as post_eating_regeneration gets that table's key.
     */
    private static List<OptionEntry> buildOptions() {
        List<OptionEntry> out = new ArrayList<>();
        for (Object configObject : List.of(SpiceOfLifeBerryConfig.SERVER, SpiceOfLifeBerryConfig.CLIENT)) {
            ModConfigSpec spec = configObject == SpiceOfLifeBerryConfig.CLIENT ? SpiceOfLifeBerryConfig.CLIENT_SPEC : SpiceOfLifeBerryConfig.SERVER_SPEC;
            for (Field field : configObject.getClass().getFields()) {
                try {
                    // Public fields that do not hold a ConfigValue are skipped.
                    if (!(field.get(configObject) instanceof ModConfigSpec.ConfigValue<?> value)) continue;
                    List<String> path = value.getPath();
                    // The category key comes from the value's path minus its last element, e.g.
                    // path [a, b, c] uses the level key of [a, b].
                    add(out, field.getName(), spec.getLevelTranslationKey(path.subList(0, path.size() - 1)), value.getSpec().getTranslationKey());
                } catch (ReflectiveOperationException ignored) {
                }
            }
        }
        return out;
    }

    private static void add(List<OptionEntry> out, String fieldName, String categoryKey, String optionKey) {
        // The value stays null until buildExistingOptions attaches the ConfigValue.
        out.add(new OptionEntry(fieldName, categoryKey, optionKey, null));
    }

    /**
     * When min exceeds max, min wins, e.g. clamp(5, 0, -1) gives 0; callers pass max(0, ...) so
     * ranges stay valid.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Shortens the string to at most max characters, ending it with an ellipsis when cut.
    private static String clip(String s, int max) {
        // e.g. "abcdef" with max 4 gives "abc…".
        return s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "…";
    }
}
