package com.zalroza.spiceoflifeberry.client.screen;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class SpiceOfLifeBerryConfigValuesScreen extends Screen {
	/**
	 * Entries are immutable. withValue returns a copy.
	 */
	private record OptionEntry(String fieldName, String categoryKey, String optionKey, Object value) {
		OptionEntry withValue(Object newValue) {
			return new OptionEntry(fieldName, categoryKey, optionKey, newValue);
		}
	}

	/**
	 * Separator rows carry a null option.
	 */
	private record DisplayRow(OptionEntry option, boolean separator) {
		static DisplayRow option(OptionEntry option) {
			return new DisplayRow(option, false);
		}

		static DisplayRow separatorRow() {
			return new DisplayRow(null, true);
		}
	}
	private static final int ROW_H = 44;
	private final Screen parent;
	private final ModConfig.Type type;
	private final Object configObject;
	private final ModConfigSpec spec;
	private final List<OptionEntry> allOptions;
	private final List<String> categories;
	private final java.util.List<String> scopeCategoryKeys;
	private final java.util.List<String> scopeFieldNames;
	private final boolean directSection;
	private final boolean advancedMode;
	private final String sectionTitleKey;
	private final String sectionDescriptionKey;
	private String selectedCategory = null;
	private int scroll = 0;
	private Component status = Component.empty();
	private List<Component> hoveredTooltip = List.of();

	private final Map<EditBox, OptionEntry> boxOptions = new LinkedHashMap<>();
	private boolean hasPendingTextChanges = false;
	private int pendingChangedCount = 0;
	private EditBox focusedBox = null;
	private EditBox searchBox = null;
	private String searchQuery = "";
	private List<String> suggestions = List.of();
	private int suggestionIndex = 0;
	private int suggestionScroll = 0;
	private final Map<String, List<ResourceLocation>> particleTextureCache = new HashMap<>();
	private final Map<String, Object> originalValues = new LinkedHashMap<>();
	private boolean rebuildingSearchWidgets = false;
	private String highlightedOptionKey = "";
	private long highlightedOptionStartMs = 0L;
	private boolean highlightFirstSearchResultOnInit = false;
	private static final long SEARCH_HIGHLIGHT_SOLID_MS = 2000L;
	private static final long SEARCH_HIGHLIGHT_FADE_MS = 700L;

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
		this.scopeCategoryKeys = categoryKeys == null ? java.util.List.of() : java.util.List.copyOf(categoryKeys);
		this.scopeFieldNames = fieldNames == null ? java.util.List.of() : java.util.List.copyOf(fieldNames);
		// A scope given by either list turns this into a single-section screen with no category
		// list.
		this.directSection = !this.scopeCategoryKeys.isEmpty() || !this.scopeFieldNames.isEmpty();
		this.advancedMode = advancedMode;
		this.sectionTitleKey = sectionTitleKey;
		this.sectionDescriptionKey = sectionDescriptionKey;
		this.allOptions = buildExistingOptions(configObject);
		this.categories = new ArrayList<>();
		for (OptionEntry option : allOptions) {
			// Categories keep first-appearance order from allOptions, with no duplicates.
			if (optionInScope(option) && optionAllowedInMode(option) && !categories.contains(option.categoryKey())) {
				categories.add(option.categoryKey());
			}
		}
		// A non-null placeholder sends init straight to the option list. It is not a real category
		// key.
		if (this.directSection) selectedCategory = "__direct_section__";
		captureOriginalValues();
	}

	public SpiceOfLifeBerryConfigValuesScreen withInitialSearchHighlight(String query) {
		this.searchQuery = query == null ? "" : query;
		// A blank query turns the highlight off.
		this.highlightFirstSearchResultOnInit = !searchQuery.isBlank();
		return this;
	}

	@Override
	protected void init() {
		// Init runs again on every rebuild, so old widgets must be dropped first or they would
		// stack up.
		clearWidgets();
		initSearchWidgets();
		if (!directSection && selectedCategory == null) initCategoryWidgets();
		else initOptionWidgets();
		addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.done"), b -> onClose())
				.bounds((width - 120) / 2, height - 26, 120, 20).build());
	}

	private void initSearchWidgets() {
		int left = screenMargin();
		int right = width - screenMargin();
		int available = Math.max(80, right - left);
		int gap = 6;
		int applyW = 78;
		int clearW = 78;
		boolean needClear = searchQuery != null && !searchQuery.isBlank();
		// The apply button needs 120 + 6 + 78 = 204 px. Clear needs a further 6 + 78, so 288 px.
		boolean showApply = available >= 120 + gap + applyW;
		boolean showClear = needClear && available >= 120 + gap + applyW + gap + clearW;
		int buttonsW = showApply ? applyW : 0;
		if (showClear) buttonsW += gap + clearW;
		// For example, 400 px available with both buttons gives 400 - (78 + 6 + 78 + 6) = 232. The
		// width is kept within 80..300.
		int w = Math.min(300, Math.max(80, available - (buttonsW > 0 ? buttonsW + gap : 0)));
		searchBox = new EditBox(font, left, 28, w, 20, Component.translatable("spice_of_life_berry.config.search.hint"));
		searchBox.setMaxLength(120);
		// While this flag is set the responder ignores text changes. The responder is attached
		// only after the initial value is set, so filling the box never starts a search.
		rebuildingSearchWidgets = true;
		searchBox.setValue(searchQuery);
		rebuildingSearchWidgets = false;
		searchBox.setResponder(v -> {
			if (rebuildingSearchWidgets) return;
			String next = v == null ? "" : v;
			// Ignoring unchanged text stops a rebuild that sets the same query from starting
			// another search.
			if (java.util.Objects.equals(searchQuery, next)) return;
			searchQuery = next;
			onSearchChanged();
		});
		addRenderableWidget(searchBox);
		int buttonX = left + w + gap;
		if (showApply) {
			addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.apply_search"), b -> {
				applyVisibleTextOptions();
				scroll = 0;
				init();
			}).bounds(buttonX, 28, applyW, 20).build());
			buttonX += applyW + gap;
		}
		if (showClear) {
			addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.clear_search"), b -> {
				searchQuery = "";
				scroll = 0;
				init();
			}).bounds(buttonX, 28, clearW, 20).build());
		}
	}

	private int screenMargin() {
		// The margin is width/18 kept within 8..28, for example 20 at width 360.
		return Math.max(8, Math.min(28, width / 18));
	}

	private int optionControlAreaW(int left, int right) {
		int total = Math.max(80, right - left);
		// Narrow rows use half the width, kept within 88..170. Wider rows give 230 px to the
		// label, so 600 px yields min(320, 370) = 320.
		if (total < 300) return Math.max(88, Math.min(170, total / 2));
		return Math.min(320, Math.max(170, total - 230));
	}

	private int optionControlX(int left, int right, int controlAreaW) {
		// Controls never start within 54 px of the left edge, even if they then overlap the label.
		return Math.max(left + 54, right - controlAreaW - 10);
	}

	private int optionLabelWidth(int left, int controlX) {
		return Math.max(0, controlX - left - 12);
	}

	private boolean canDrawDescription(int labelWidth) {
		// Descriptions need a label at least 110 px wide and a screen at least 220 px tall.
		return labelWidth >= 110 && height >= 220;
	}

	private void onSearchChanged() {
		applyVisibleTextOptions();
		scroll = 0;
		highlightedOptionKey = "";
		highlightedOptionStartMs = 0L;
		init();
		// Init replaced the search box, so focus and the cursor are moved to the new instance.
		// Without this, typing would stop after the first keystroke.
		if (searchBox != null) {
			setFocused(searchBox);
			searchBox.setFocused(true);
			searchBox.setCursorPosition(searchBox.getValue().length());
		}
	}

	private void openCategoryFromSearch(String key) {
		applyVisibleTextOptions();
		selectedCategory = key;
		scroll = 0;
		highlightedOptionKey = "";
		highlightedOptionStartMs = 0L;
		if (searchQuery != null && !searchQuery.isBlank()) {
			List<OptionEntry> matches = optionsForSelectedCategory();
			if (!matches.isEmpty()) {
				// Opening from a search highlights the first matching option in the chosen
				// section.
				highlightedOptionKey = matches.get(0).optionKey();
				highlightedOptionStartMs = System.currentTimeMillis();
			}
		}
		init();
	}

	private void initCategoryWidgets() {
		int left = screenMargin();
		int right = width - screenMargin();
		int top = 78;
		List<String> shownCategories = visibleCategories();
		// At least one row always shows. For example, height 240 gives (240 - 78 - 40) / 40 = 3
		// rows.
		int visible = Math.max(1, (height - top - 40) / 40);
		// Scroll is kept so the last page is full and never goes negative.
		scroll = clamp(scroll, 0, Math.max(0, shownCategories.size() - visible));
		int buttonW = Math.min(140, Math.max(72, (right - left) / 3));
		boolean showOpenButton = (right - left) >= 180;
		for (int i = 0; i < visible && i + scroll < shownCategories.size(); i++) {
			String key = shownCategories.get(i + scroll);
			int y = top + i * 40;
			if (showOpenButton) {
				addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.open_section"), b -> openCategoryFromSearch(key))
						.bounds(right - buttonW, y + 9, buttonW, 20).build());
			}
		}
	}

	private void initOptionWidgets() {
		boxOptions.clear();
		focusedBox = null;
		suggestions = List.of();
		List<OptionEntry> options = optionsForSelectedCategory();
		List<DisplayRow> rows = displayRowsForSelectedCategory();
		// The highlight is applied only on the first init. The flag is then cleared so later
		// rebuilds keep the current highlight.
		if (highlightFirstSearchResultOnInit && searchQuery != null && !searchQuery.isBlank() && !options.isEmpty()) {
			highlightedOptionKey = options.get(0).optionKey();
			highlightedOptionStartMs = System.currentTimeMillis();
			highlightFirstSearchResultOnInit = false;
		}
		int left = screenMargin();
		int right = width - screenMargin();
		int top = 76;
		// Rows are 44 px apart, matching ROW_H. Height 240 gives 2 visible rows.
		int visible = Math.max(1, (height - top - 42) / 44);
		scroll = clamp(scroll, 0, Math.max(0, rows.size() - visible));
		int headerAvailable = Math.max(80, right - left);
		int backW = Math.min(110, Math.max(72, headerAvailable / 2));
		addRenderableWidget(Button.builder(Component.translatable(directSection
				? "spice_of_life_berry.config.button.back"
				: "spice_of_life_berry.config.button.back_to_sections"), b -> {
			// Visible edits are applied before the widgets are discarded. Without this, typed
			// values would be lost. The same applies before every screen change below.
			applyVisibleTextOptions();
			if (directSection) onClose();
			else {
				selectedCategory = null;
				scroll = 0;
				init();
			}
		}).bounds(left, 52, backW, 20).build());
		// Section reset appears only if at least 96 px remain beside the back button.
		if (headerAvailable >= backW + 6 + 96) {
			int resetW = Math.min(112, headerAvailable - backW - 6);
			addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.reset_section"), b -> resetCurrentCategory())
					.bounds(left + backW + 6, 52, resetW, 20).build());
		}
		int controlAreaW = optionControlAreaW(left, right);
		int controlX = optionControlX(left, right, controlAreaW);
		for (int i = 0; i < visible && i + scroll < rows.size(); i++) {
			DisplayRow row = rows.get(i + scroll);
			// Separator rows take up a slot but get no widgets.
			if (row.separator()) continue;
			OptionEntry option = row.option();
			int y = top + i * 44;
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
		// The advanced screen keeps the same scope. From a chosen category, it is narrowed to that
		// category.
		List<String> nextCategories = directSection ? scopeCategoryKeys : List.of(selectedCategory);
		SpiceOfLifeBerryConfigValuesScreen screen = new SpiceOfLifeBerryConfigValuesScreen(parent, type,
				sectionTitleKey, sectionDescriptionKey, nextCategories, scopeFieldNames, true);
		if (searchQuery != null && !searchQuery.isBlank()) screen.withInitialSearchHighlight(searchQuery);
		if (minecraft != null) minecraft.setScreen(screen);
	}

	private void addControl(OptionEntry option, int x, int y, int w) {
		Object value = option.value();
		int gap = 6;
		// Per-option reset appears only in control areas at least 146 px wide.
		boolean showReset = w >= 146;
		int resetW = showReset ? 54 : 0;
		int resetGap = showReset ? gap : 0;

		if (value instanceof ModConfigSpec.BooleanValue boolValue) {
			int controlW = Math.min(66, Math.max(44, w - resetW - resetGap));
			int controlX = x + Math.max(0, w - resetW - resetGap - controlW);
			addRenderableWidget(Button.builder(Component.translatable(boolValue.get()
					? "spice_of_life_berry.config.value.on" : "spice_of_life_berry.config.value.off"), b -> {
				// A toggle is written to the config value at once. Text boxes only mark pending
				// changes until they are applied.
				boolValue.set(!boolValue.get());
				markConfigChanged();
				// Rebuilding is what updates the on/off label.
				init();
			}).bounds(controlX, y, controlW, 20).build());
			if (showReset) addResetButton(option, x + w - resetW, y, resetW);
			return;
		}
		if (value instanceof ModConfigSpec.EnumValue<?> enumValue) {
			int controlW = Math.max(60, w - resetW - resetGap);
			addRenderableWidget(Button.builder(enumDisplay(enumValue.get(), controlW), b -> {
				cycleEnum(enumValue);
				markConfigChanged();
				init();
			}).bounds(x, y, controlW, 20).build());
			if (showReset) addResetButton(option, x + controlW + gap, y, resetW);
			return;
		}

		// Play and stop buttons need a control area at least 210 px wide.
		boolean soundId = isSoundIdOption(option) && w >= 210;
		int playW = soundId ? 24 : 0;
		int stopW = soundId ? 24 : 0;
		int soundControlsW = soundId ? playW + gap + stopW : 0;
		int editMax = Math.max(54, w - resetW - resetGap - (soundId ? soundControlsW + gap : 0));
		int editW = preferredEditWidth(option, value, editMax);
		// The edit box is right-aligned before the sound buttons and reset.
		int editX = x + Math.max(0, w - resetW - resetGap - (soundId ? soundControlsW + gap : 0) - editW);
		EditBox box = new EditBox(font, editX, y, editW, 20, Component.translatable(option.optionKey()));
		// A high limit keeps long list values from being cut short by the box's default length.
		box.setMaxLength(32767);
		box.setValue(valueText(value));
		// The initial text is read after setValue and the responder is attached later, so filling
		// the box does not count as an edit. Once the text differs, the pending flag stays set
		// even if the text is changed back.
		String initialValue = box.getValue();
		box.setResponder(v -> {
			if (!v.equals(initialValue)) hasPendingTextChanges = true;
			rebuildSuggestionsForFocusedBox();
		});
		boxOptions.put(box, option);
		addRenderableWidget(box);
		if (soundId) {
			int playX = editX + editW + gap;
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

	private int preferredEditWidth(OptionEntry option, Object value, int maxW) {
		String field = option.fieldName().toLowerCase(Locale.ROOT);
		// Numeric fields get at most 74 px.
		if (isNumericValue(value)) return Math.min(maxW, 74);
		int minW = Math.min(82, Math.max(32, maxW));
		int wanted = 120;
		if (field.contains("tag") || field.contains("item") || field.contains("category")
				|| field.contains("dimension") || field.contains("sound") || field.contains("particle")
				|| field.contains("override") || value instanceof ModConfigSpec.ConfigValue<?>) {
			wanted = 200;
		}
		// The result stays within maxW unless maxW is below 32.
		return Math.max(minW, Math.min(maxW, wanted));
	}

	private boolean isNumericValue(Object value) {
		if (value instanceof ModConfigSpec.IntValue || value instanceof ModConfigSpec.DoubleValue) return true;
		if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
			try {
				Object current = configValue.get();
				// Any boxed Integer, Double, Float or Long value counts as numeric. A value that
				// fails to read does not.
				return current instanceof Integer || current instanceof Double || current instanceof Float || current instanceof Long;
			} catch (Exception ignored) {
				return false;
			}
		}
		return false;
	}

	private void addResetButton(OptionEntry option, int x, int y, int w) {
		addRenderableWidget(Button.builder(Component.translatable("spice_of_life_berry.config.button.reset"), b -> {
			// A failed reset leaves the widgets as they are and only shows a status.
			if (resetOption(option)) {
				markConfigChanged();
				status = Component.translatable("spice_of_life_berry.config.value.reset");
				init();
			} else {
				status = Component.translatable("spice_of_life_berry.config.value.reset_failed");
			}
		}).bounds(x, y, w, 20).build());
	}

	private boolean isSoundIdOption(OptionEntry option) {
		String field = option.fieldName().toLowerCase(Locale.ROOT);
		// Only string-valued fields are sound ids. Toggles, volume and pitch are excluded by name.
		return field.contains("sound") && !field.contains("enabled") && !field.contains("volume") && !field.contains("pitch")
				&& option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
				&& safeConfigValue(configValue) instanceof String;
	}

	private boolean isParticleIdOption(OptionEntry option) {
		String field = option.fieldName().toLowerCase(Locale.ROOT);
		return field.contains("particle") && !field.contains("enabled") && !field.contains("radius") && !field.contains("particlesfor")
				&& option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
				&& safeConfigValue(configValue) instanceof String;
	}

	private boolean isAdvancementIdOption(OptionEntry option) {
		String field = option.fieldName().toLowerCase(Locale.ROOT);
		return field.contains("advancement") && option.value() instanceof ModConfigSpec.ConfigValue<?> configValue
				&& safeConfigValue(configValue) instanceof String;
	}

	/**
	 * Reading a value can throw. Null makes the callers' instanceof String checks false.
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

	private void playSoundText(String rawText, OptionEntry option) {
		String raw = rawText == null ? "" : rawText.trim();
		// A blank field previews a fallback sound. tryParse returns null for malformed ids, which
		// are reported instead of played.
		ResourceLocation id = ResourceLocation.tryParse(raw.isBlank() ? "minecraft:block.wool.place" : raw);
		if (id == null) {
			status = Component.translatable("spice_of_life_berry.config.value.unknown_sound", raw);
			return;
		}
		SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(id)
				.orElseGet(() -> SoundEvent.createVariableRangeEvent(id));
		float volume = previewSoundVolume(option);
		float pitch = previewSoundPitch(option);
		if (minecraft != null) {
			// forUI takes pitch before volume.
			minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
		}
		if (BuiltInRegistries.SOUND_EVENT.getOptional(id).isEmpty()) {
			status = Component.translatable("spice_of_life_berry.config.value.unknown_sound", id.toString());
		}
	}

	private void stopAllSounds() {
		// This stops every playing sound, not only previews.
		if (minecraft != null) minecraft.getSoundManager().stop();
	}

}
