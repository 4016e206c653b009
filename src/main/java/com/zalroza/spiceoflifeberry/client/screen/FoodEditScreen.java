/*
 * A client screen creates or edits one food entry. The entry is an item id plus optional
 * nutrition, stack-size and eat-time overrides, each stored as an "id=value" string in its own
 * server config list. Saving validates the id, requires a registered item and refuses to rename
 * onto another known food, then registers the id as a forced food and rewrites each override list.
 * It then saves the config spec, reloads food detection, pushes a snapshot to the client mirror
 * and returns to the parent. Deleting asks for confirmation first, and editing any field sets a
 * dirty flag that routes closing through an unsaved-changes prompt.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.CategoryEditorSupport;
import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodRulesClientMirror;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The screen remembers the screen to return to and the id it was opened for; an empty id means
 * create mode.
 */
public final class FoodEditScreen extends Screen {
    private final Screen parent;
    /**
     * This is never null, since null becomes "". When blank, the duplicate check and rename
     * cleanup in save are skipped, and currentOverride returns "", so every field starts empty.
     */
    private final String originalId;

    private EditBox itemIdBox;
    private EditBox nutritionBox;
    private EditBox stackBox;
    private EditBox eatTimeBox;
    private Component message = Component.empty();
    /**
     * Only the field responders set this to true, while a successful save or delete clears it;
     * onClose reads it to decide whether to prompt.
     */
    private boolean dirty;

    public FoodEditScreen(Screen parent, String itemId) {
        // A null or blank id picks the create title, and any other id picks the edit title.
        super(Component.translatable(itemId == null || itemId.isBlank()
                ? "spice_of_life_berry.editor.food.create_title"
                : "spice_of_life_berry.editor.food.edit_title"));
        this.parent = parent;
        this.originalId = itemId == null ? "" : itemId;
    }

    @Override
    protected void init() {
        // init runs again when the window is resized, so the old widgets are cleared first to
        // avoid adding duplicates.
        this.clearWidgets();

        // The column is centred and at most 330 wide. For example, a width of 400 gives left =
        // max(12, 35) = 35 and w = 330, while a width of 300 gives left = 12 and w = 276.
        int left = Math.max(12, this.width / 2 - 165);
        int y = 86;
        int w = Math.min(330, this.width - 24);

        // On the first init the boxes are null and values come from originalId and the config. On
        // later inits the typed text is carried over, so a resize keeps the edits.
        itemIdBox = field(left, y, w, "spice_of_life_berry.editor.food.field.id", itemIdBox == null ? originalId : itemIdBox.getValue());
        y += 26;
        nutritionBox = field(left, y, w, "spice_of_life_berry.editor.food.field.nutrition", nutritionBox == null ? currentOverride(SpiceOfLifeBerryConfig.SERVER.foodNutritionOverrides, originalId) : nutritionBox.getValue());
        y += 26;
        stackBox = field(left, y, w, "spice_of_life_berry.editor.food.field.stack", stackBox == null ? currentOverride(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, originalId) : stackBox.getValue());
        y += 26;
        eatTimeBox = field(left, y, w, "spice_of_life_berry.editor.food.field.eat_time", eatTimeBox == null ? currentOverride(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides, originalId) : eatTimeBox.getValue());

        // The three buttons are 92 wide at steps of 98, so they leave 6-pixel gaps and span 288
        // pixels in total.
        y += 34;
        int bw = 92;
        this.addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.save"), b -> save())
                .bounds(left, y, bw, 20).build());
        this.addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.editor.button.delete"), b -> deleteManualAndOverrides())
                .bounds(left + 98, y, bw, 20).build());
        this.addRenderableWidget(EditorButton.editorBuilder(Component.translatable("spice_of_life_berry.config.button.done"), b -> this.onClose())
                .bounds(left + 196, y, bw, 20).build());
    }

    private EditBox field(int x, int y, int w, String labelKey, String value) {
        EditBox box = new EditBox(this.font, x, y, w, 20, Component.translatable(labelKey));
        box.setHint(Component.translatable(labelKey));
        box.setMaxLength(32767);
        // The value is set before the responder is attached, so filling in the initial text does
        // not mark the screen dirty.
        box.setValue(value == null ? "" : value);
        box.setResponder(v -> dirty = true);
        this.addRenderableWidget(box);
        return box;
    }

    /**
     * This returns the text after the first trimmed entry that starts with "id=". For example,
     * "minecraft:apple=4.5" gives "4.5" for minecraft:apple, and the "=" in the prefix keeps
     * "minecraft:apple_pie=2" from matching. A blank id, no match, or an exception while reading
     * the config all yield "".
     */
    private String currentOverride(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> config, String id) {
        if (id == null || id.isBlank()) return "";
        try {
            String prefix = id + "=";
            for (String entry : config.get()) {
                if (entry.trim().startsWith(prefix)) return entry.trim().substring(prefix.length());
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // Strips a leading "!" marker from the entered id.
    private String cleanItemId(String raw) {
        // Whitespace is trimmed both before and after the marker is removed, so " !
        // minecraft:apple " becomes "minecraft:apple".
        String text = raw == null ? "" : raw.trim();
        if (text.startsWith("!")) text = text.substring(1).trim();
        return text;
    }

    /**
     * The checks run in order (id syntax, registry lookup, rename collision, forced entry, then
     * the three overrides), and the first failure sets message and returns without saving the
     * spec.
     */
    private void save() {
        String idText = cleanItemId(itemIdBox.getValue());
        CategoryEditorSupport.Result idResult = CategoryEditorSupport.validateItemId(idText);
        if (!idResult.ok()) {
            message = idResult.component();
            return;
        }

        // The normalized id text that validation returns in idResult.message() is what gets
        // parsed, checked and stored from here on.
        ResourceLocation id = ResourceLocation.tryParse(idResult.message());
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty()) {
            message = Component.translatable("spice_of_life_berry.editor.manual_food.not_found", idResult.message());
            return;
        }
        // The collision check applies only when an existing entry is being renamed to a different
        // id.
        if (!originalId.isBlank()
                && !idResult.message().equals(originalId)
                && FoodDetectionManager.isKnownFoodId(idResult.message())) {
            message = Component.translatable("spice_of_life_berry.editor.message.duplicate_food");
            return;
        }

        FoodDetectionManager.AddResult addResult = FoodDetectionManager.addForcedFoodEntry(idResult.message());
        // Only these two results stop the save; any other result carries on to the overrides.
        if (addResult == FoodDetectionManager.AddResult.INVALID_ID || addResult == FoodDetectionManager.AddResult.NOT_FOUND) {
            message = Component.translatable("spice_of_life_berry.editor.manual_food.invalid", idResult.message());
            return;
        }

        // Commas are turned into dots so that "1,5" parses as 1.5. Nutrition takes decimals from 0
        // to 20, stack size takes whole numbers from 1 to 64, and eat time takes decimals from
        // 0.05 to 20. Because each call writes its list before the next one runs, a later invalid
        // field returns after the earlier lists have already been updated.
        if (!setOverride(SpiceOfLifeBerryConfig.SERVER.foodNutritionOverrides, idResult.message(), nutritionBox.getValue().trim().replace(',', '.'), false, 0, 20, "spice_of_life_berry.editor.message.invalid_nutrition")) return;
        if (!setOverride(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, idResult.message(), stackBox.getValue().trim(), true, 1, 64, "spice_of_life_berry.editor.message.invalid_stack_limit")) return;
        if (!setOverride(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides, idResult.message(), eatTimeBox.getValue().trim().replace(',', '.'), false, 0.05D, 20D, "spice_of_life_berry.editor.message.invalid_eat_time")) return;
        // A renamed entry moves: the old id's forced entry and overrides are dropped.
        if (!originalId.isBlank() && !idResult.message().equals(originalId)) removeForcedEntryAndOverrides(originalId);

        // A failure to save the spec is ignored, and the reload and mirror update still run.
        try { SpiceOfLifeBerryConfig.SERVER_SPEC.save(); } catch (Exception ignored) {}
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        dirty = false;
        message = Component.translatable("spice_of_life_berry.editor.food.saved", idResult.message());
        if (this.minecraft != null) this.minecraft.setScreen(parent);
    }

    /**
     * All existing "id=" entries are dropped and a validated raw value is appended at the end, so
     * a blank value just removes the override. The list is written only on success, so invalid
     * input leaves the config list unchanged. The stored text is raw as given, for example
     * "minecraft:apple=1.5".
     */
    private boolean setOverride(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> config, String id, String raw, boolean integer, double min, double max, String invalidKey) {
        List<String> values = new ArrayList<>();
        try {
            for (String entry : config.get()) {
                if (!entry.trim().startsWith(id + "=")) values.add(entry);
            }
        } catch (Exception ignored) {
        }
        if (!raw.isBlank()) {
            if (integer) {
                try {
                    int value = Integer.parseInt(raw);
                    // The integer bounds are cast from doubles. For example, a stack of "65" fails
                    // because 65 > 64, and "abc" fails by throwing.
                    if (value < (int) min || value > (int) max) {
                        message = Component.translatable(invalidKey);
                        return false;
                    }
                } catch (NumberFormatException e) {
                    message = Component.translatable(invalidKey);
                    return false;
                }
            } else {
                try {
                    double value = Double.parseDouble(raw);
                    // "NaN" and "Infinity" parse without an exception and NaN passes both
                    // comparisons, so the finiteness check is what rejects them.
                    if (!Double.isFinite(value) || value < min || value > max) {
                        message = Component.translatable(invalidKey);
                        return false;
                    }
                } catch (NumberFormatException e) {
                    message = Component.translatable(invalidKey);
                    return false;
                }
            }
            values.add(id + "=" + raw);
        }
        config.set(values);
        return true;
    }

    private void deleteManualAndOverrides() {
        if (this.minecraft == null) return;
        // The confirm callback puts this screen back first, and the delete then navigates to the
        // parent as its last step.
        this.minecraft.setScreen(new ConfirmActionScreen(
                this,
                Component.translatable("spice_of_life_berry.editor.food.delete_title"),
                Component.translatable("spice_of_life_berry.editor.food.confirm_delete", itemIdBox.getValue()),
                Component.translatable("spice_of_life_berry.editor.button.delete"),
                () -> {
                    if (this.minecraft != null) this.minecraft.setScreen(this);
                    deleteManualAndOverridesConfirmed();
                }));
    }

    private void deleteManualAndOverridesConfirmed() {
        // The id comes from the current text in the box rather than originalId, so the delete
        // removes whatever id is typed there.
        removeForcedEntryAndOverrides(cleanItemId(itemIdBox.getValue()));
        try { SpiceOfLifeBerryConfig.SERVER_SPEC.save(); } catch (Exception ignored) {}
        FoodDetectionManager.reload();
        FoodRulesClientMirror.acceptLocalConfigSnapshot();
        dirty = false;
        if (this.minecraft != null) this.minecraft.setScreen(parent);
    }

    private void removeForcedEntryAndOverrides(String id) {
        // The forced list is matched by exact trimmed equality, and the override lists by the
        // "id=" prefix.
        removeFromList(SpiceOfLifeBerryConfig.SERVER.forcedFoodItems, id);
        removeOverride(SpiceOfLifeBerryConfig.SERVER.foodNutritionOverrides, id);
        removeOverride(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, id);
        removeOverride(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides, id);
    }

    private void removeFromList(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> config, String id) {
        List<String> values = new ArrayList<>();
        try {
            for (String entry : config.get()) {
                // Entries that are kept stay untouched, with their original spacing.
                if (!entry.trim().equals(id)) values.add(entry);
            }
        } catch (Exception ignored) {
        }
        config.set(values);
    }

    private void removeOverride(net.neoforged.neoforge.common.ModConfigSpec.ConfigValue<List<? extends String>> config, String id) {
        List<String> values = new ArrayList<>();
        try {
            for (String entry : config.get()) {
                if (!entry.trim().startsWith(id + "=")) values.add(entry);
            }
        } catch (Exception ignored) {
        }
        config.set(values);
    }

    /**
     * Nothing has been written to the config before save, so leaving here discards the edits.
     */
    private void closeWithoutSaving() {
        if (this.minecraft != null) this.minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Choosing save in the prompt puts this screen back before calling save(). If validation
        // fails, the user stays here with the error message shown; if it succeeds, save moves on
        // to the parent.
        if (dirty && this.minecraft != null) {
            this.minecraft.setScreen(new UnsavedChangesScreen(
                    this,
                    Component.translatable("spice_of_life_berry.editor.unsaved.message"),
                    buildUnsavedChangeLines(),
                    () -> {
                        if (this.minecraft != null) {
                            this.minecraft.setScreen(this);
                        }
                        save();
                    },
                    this::closeWithoutSaving));
            return;
        }
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    /**
     * The stored values for originalId are compared with the box contents, normalized the same way
     * save does, so "1,5" matches a stored "1.5" and is not listed as a change.
     */
    private List<UnsavedChangesScreen.ChangeLine> buildUnsavedChangeLines() {
        List<UnsavedChangesScreen.ChangeLine> out = new ArrayList<>();
        Component section = Component.translatable("spice_of_life_berry.editor.food.title");
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.food.field.id"), originalId, cleanItemId(itemIdBox.getValue()));
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.food.field.nutrition"), currentOverride(SpiceOfLifeBerryConfig.SERVER.foodNutritionOverrides, originalId), nutritionBox.getValue().trim().replace(',', '.'));
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.food.field.stack"), currentOverride(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides, originalId), stackBox.getValue().trim());
        addChange(out, section, Component.translatable("spice_of_life_berry.editor.food.field.eat_time"), currentOverride(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides, originalId), eatTimeBox.getValue().trim().replace(',', '.'));
        // Edits that were reverted still leave the screen dirty, so the item id is listed anyway
        // to keep the prompt from being empty.
        if (out.isEmpty()) {
            out.addAll(UnsavedChangesScreen.simpleList(section, Component.literal(cleanItemId(itemIdBox.getValue()))));
        }
        return out;
    }

    private void addChange(List<UnsavedChangesScreen.ChangeLine> out, Component section, Component name, String oldValue, String newValue) {
        String oldClean = oldValue == null ? "" : oldValue.trim();
        String newClean = newValue == null ? "" : newValue.trim();
        if (!oldClean.equals(newClean)) {
            // Empty sides are shown as "—", so that clearing a value and adding one both read
            // clearly.
            out.add(UnsavedChangesScreen.ChangeLine.of(section, name, oldClean.isEmpty() ? "—" : oldClean, newClean.isEmpty() ? "—" : newClean));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SettingsUi.drawScreenBackground(graphics, this.width, this.height);
        super.render(graphics, mouseX, mouseY, partialTick);
        SettingsUi.drawTitleBar(graphics, this.font, this.title, this.width);
        // This uses the same left formula as init, so the preview lines up with the fields.
        int left = Math.max(12, this.width / 2 - 165);

        String currentIdText = cleanItemId(itemIdBox.getValue());
        if (!currentIdText.isEmpty()) {
            // tryParse yields null for text that is not a valid id, so the preview stays hidden
            // while a partial id is being typed.
            ResourceLocation id = ResourceLocation.tryParse(currentIdText);
            if (id != null) {
                Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
                if (item.isPresent()) {
                    ItemStack stack = new ItemStack(item.get());
                    graphics.renderItem(stack, left, 28);
                    graphics.drawString(this.font, stack.getHoverName(), left + 22, 30, 0xFFFFFF, false);
                    Component status = Component.translatable("spice_of_life_berry.editor.food.status", FoodDetectionManager.sourceLabel(id.toString()));
                    graphics.drawString(this.font, status, left + 22, 42, 0xA0A0A0, false);
                    double nutrition = com.zalroza.spiceoflifeberry.FoodItemRules.visibleNutritionDouble(stack);
                    graphics.drawString(this.font, Component.translatable("spice_of_life_berry.editor.food.nutrition_info", com.zalroza.spiceoflifeberry.FoodItemRules.formatNutrition(nutrition)), left + 22, 54, 0xA0A0A0, false);
                }
            }
        }

        if (!message.getString().isBlank()) {
            // The message sits at y 66 but moves up on short windows; for example, a height of 100
            // places it at 48.
            graphics.drawString(this.font, message, left, Math.min(this.height - 52, 66), 0xFFDDA0, false);
        }
    }
}
