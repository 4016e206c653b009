/*
 * Draws the client-side craving display: a cloud of wanted-food icons on the HUD and above the
 * player preview of inventory-like container screens, plus food tooltips, particles and sounds for
 * server payloads. Handlers on the mod and game buses route each frame into renderHudCloud or
 * renderInventoryCloud. These read entries and completion from SpiceOfLifeBerryClientState and
 * placement from SpiceOfLifeBerryConfig.CLIENT, lay icons out with layoutBoxes and draw textures
 * through GuiGraphics. Static state carries animation between frames: HudCloudAnimation tweens HUD
 * icons, InventoryCheckmarkAnimation plays checkmark flights per screen opening, and timestamp
 * maps time category fades. A per-frame flag and a per-screen dismissal flag tie the early render
 * hook, the post-render hook and the close-button click handler together.
 */
package com.zalroza.spiceoflifeberry.client;

import com.zalroza.spiceoflifeberry.FoodDetectionManager;
import com.zalroza.spiceoflifeberry.FoodItemRules;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;
import com.zalroza.spiceoflifeberry.client.screen.CloudLayoutEditorScreen;
import com.zalroza.spiceoflifeberry.client.screen.InventoryCloudLayoutEditorScreen;
import com.zalroza.spiceoflifeberry.client.screen.SpiceOfLifeBerryConfigScreen;
import com.zalroza.spiceoflifeberry.net.CravingSyncPayload;
import com.zalroza.spiceoflifeberry.net.DesiredFoodParticlesPayload;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class SpiceOfLifeBerryClient {
    /**
     * GUI layer id registered in ModBusEvents; that layer's callback always calls renderHudCloud
     * with fromLayoutEditorScreen false.
     */
    private static final ResourceLocation HUD_LAYER = ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "craving_cloud");
    private static final ResourceLocation CLOUD_TEXTURE = ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "textures/gui/craving_cloud.png");
    private static final ResourceLocation CATEGORY_CLOUD_TEXTURE = ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "textures/gui/category_cloud.png");
    private static final ResourceLocation COMPLETION_CHECK_TEXTURE = ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "textures/gui/completion_check.png");
    /**
     * Pixel size of the checkmark texture. drawCheckTexture passes these as both the region and
     * the texture size, so they must match the image, and callers asking for another size are
     * scaled relative to them.
     */
    private static final int COMPLETION_CHECK_W = 11;
    private static final int COMPLETION_CHECK_H = 10;
    /**
     * Single HUD animator shared by every frame, so icon positions and the cloud fade carry over
     * between renders; it keys icons by entry id.
     */
    private static final HudCloudAnimation HUD_ANIMATION = new HudCloudAnimation();

    /**
     * Checkmark state tied to the currently open container screen; prepareForScreen resets it
     * whenever a different screen instance appears.
     */
    private static final InventoryCheckmarkAnimation INVENTORY_CHECKMARKS = new InventoryCheckmarkAnimation();
    /**
     * Millisecond timestamp, per category entry id, of the first frame an unfinished category was
     * seen; categoryMiniVisibility fades the mini cloud in from it.
     */
    private static final Map<String, Long> CATEGORY_FIRST_SEEN = new LinkedHashMap<>();
    /**
     * Millisecond timestamp, per category entry id, of when its completion check started flying;
     * removed once the category is no longer completed, so the flight replays after a later
     * completion.
     */
    private static final Map<String, Long> CATEGORY_CHECK_STARTED = new LinkedHashMap<>();
    /**
     * At most one looping flight sound exists; startFinalCheckmarkFlightSound does nothing while
     * this is set, and stopFinalCheckmarkFlightSound clears it.
     */
    private static FinalCheckmarkFlightSound activeFinalCheckmarkFlightSound;

    /**
     * Unbound by default. Each press drained in onClientTick opens the config screen on top of the
     * current screen, but only while a world and player exist.
     */
    private static final KeyMapping OPEN_EDITOR_KEY = new KeyMapping(
            "key.spice_of_life_berry.open_editor",
            InputConstants.UNKNOWN.getValue(),
            "key.categories.spice_of_life_berry"
    );

    /**
     * Set when the early hook has drawn the inventory cloud in the current frame; the pre-render
     * event clears it so the post-render hook knows whether to draw the cloud as a fallback.
     */
    private static boolean inventoryCloudRenderedBeforeVanillaTooltip;

    /**
     * Screen the dismissal flag belongs to, compared by identity, so a freshly opened screen
     * instance of the same kind starts with the cloud shown again.
     */
    private static Screen inventoryCloudSessionScreen;
    private static boolean inventoryCloudDismissedForSession;
    /**
     * Offsets of the fixed streak reference point from the unmultiplied cloud outline; see
     * layoutBaseX and layoutBaseY in renderInventoryCloud.
     */
    private static final int INVENTORY_LAYOUT_BASE_OFFSET_X = 0;
    private static final int INVENTORY_LAYOUT_BASE_OFFSET_Y = -20;

    private SpiceOfLifeBerryClient() {
    }

    /**
     * One HUD icon's interpolated corner, size and alpha for the current frame, in the cloud's
     * unscaled local space.
     */
    private record HudIconRender(CravingSyncPayload.Entry entry, float x, float y, float size, float alpha) {
    }

    /**
     * Result of HudCloudAnimation.prepare; visible false means nothing, not even a fading cloud,
     * is drawn.
     */
    private record HudRenderState(boolean visible, float cloudScale, float cloudAlpha, List<HudIconRender> icons) {
    }

    /**
     * Registry id of the item the player is using and how far through its use they are, from 0 to
     * 1.
     */
    private record CurrentEatingIcon(String itemId, float progress) {
    }

    /**
     * Extra offset and scale applied to an icon while its item is being eaten; NONE leaves the
     * icon unchanged.
     */
    private record EatingIconMotion(float x, float y, float scale) {
        private static final EatingIconMotion NONE = new EatingIconMotion(0F, 0F, 1F);
    }

    /**
     * Tooltip held back until the whole cloud is drawn, so it is painted on top. A non-null stack
     * takes precedence and shows the item's own tooltip; otherwise the lines are shown, and
     * nothing is drawn when they are null or empty.
     */
    private record PendingTooltip(List<Component> lines, ItemStack stack) {
        void render(GuiGraphics graphics, int x, int y) {
            if (stack != null) {
                graphics.renderTooltip(Minecraft.getInstance().font, stack, x, y);
            } else if (lines != null && !lines.isEmpty()) {
                graphics.renderComponentTooltip(Minecraft.getInstance().font, lines, x, y);
            }
        }
    }

    /**
     * Mod-bus registrations that run once during client setup.
     */
    @EventBusSubscriber(modid = "spice_of_life_berry", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // Registered above every other GUI layer so vanilla HUD elements do not cover the
            // cloud; the frame delta is not used.
            event.registerAboveAll(HUD_LAYER, (graphics, deltaTracker) -> renderHudCloud(graphics, false));
        }

        @SubscribeEvent
        public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
            event.register(OPEN_EDITOR_KEY);
        }
    }

    /**
     * Entry points for the HUD layout editor. They pass fromLayoutEditorScreen true so the preview
     * draws although a screen is open, and the second overload previews unsaved offsets instead of
     * the configured ones.
     */
    public static void renderHudCloudForLayoutEditor(GuiGraphics graphics) {
        renderHudCloud(graphics, true, null, null, null, null);
    }

    public static void renderHudCloudForLayoutEditor(GuiGraphics graphics, int hudOffsetX, int hudOffsetY, int hudItemsXOffset, int hudItemsYOffset) {
        renderHudCloud(graphics, true, hudOffsetX, hudOffsetY, hudItemsXOffset, hudItemsYOffset);
    }

    /**
     * Game-bus handlers for ticks, mouse clicks, screen rendering and item tooltips.
     */
    @EventBusSubscriber(modid = "spice_of_life_berry", value = Dist.CLIENT)
    public static final class GameBusEvents {
        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Runs every client tick, so switching or closing a screen clears a close-button
            // dismissal even if no click or render event arrives for the new screen.
            syncInventoryCloudSession(mc == null ? null : mc.screen);
            // consumeClick returns true once per queued press, so this loop drains every press
            // buffered since the last tick.
            while (OPEN_EDITOR_KEY.consumeClick()) {
                if (mc != null && mc.level != null && mc.player != null) {
                    mc.setScreen(new SpiceOfLifeBerryConfigScreen(mc.screen));
                }
            }
            // Stops the looping flight sound whenever no screen showing the inventory cloud is
            // open, alongside the check in the sound's own tick.
            if (mc == null || !isInventoryCloudScreen(mc.screen)) {
                stopFinalCheckmarkFlightSound();
            }
        }

        @SubscribeEvent
        public static void onScreenMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
            // Only a left click can dismiss the cloud; other buttons pass through untouched.
            if (event.getButton() != InputConstants.MOUSE_BUTTON_LEFT) {
                return;
            }
            Screen screen = event.getScreen();
            // Syncing here as well means a click on a newly opened screen never sees the previous
            // screen's dismissal.
            syncInventoryCloudSession(screen);
            // The vanilla inventory and the layout editor have no close button, so only modded
            // inventory screens reach the hit test; a cloud already dismissed for this screen lets
            // every click through.
            if (!isModdedInventoryCloudScreen(screen) || inventoryCloudDismissedForSession) {
                return;
            }
            if (!safeShowModdedInventoryCloseButton()) {
                return;
            }
            // The cast cannot fail, because isModdedInventoryCloudScreen already required an
            // AbstractContainerScreen.
            AbstractContainerScreen<?> container = (AbstractContainerScreen<?>) screen;
            // Bounds are recomputed from config with the same placement the renderer uses, so the
            // click area matches the drawn button; null means no food cloud and nothing to hit.
            CloudCloseBounds bounds = inventoryCloudCloseBounds(container);
            if (bounds != null && bounds.contains(event.getMouseX(), event.getMouseY())) {
                inventoryCloudDismissedForSession = true;
                stopFinalCheckmarkFlightSound();
                // Cancelling keeps the click from also reaching the container underneath the
                // button.
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
            // Clearing at the start of every screen render keeps the flag scoped to a single
            // frame.
            inventoryCloudRenderedBeforeVanillaTooltip = false;
        }

        @SubscribeEvent
        public static void onScreenRender(ScreenEvent.Render.Post event) {
            // The layout editor owns its temporary cloud preview; only its top buttons are
            // drawn here, not the real inventory cloud.
            if (event.getScreen() instanceof InventoryCloudLayoutEditorScreen editor) {
                editor.renderTopButtonsOverlay(event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), 0F);
                return;
            }
            Screen screen = event.getScreen();
            // Fallback path: when the early hook already ran this frame the cloud sits under the
            // vanilla tooltip, and drawing it again would double it and cover that tooltip.
            if (isInventoryCloudScreen(screen) && screen instanceof AbstractContainerScreen<?> container) {
                if (!inventoryCloudRenderedBeforeVanillaTooltip) {
                    renderInventoryCloud(event.getGuiGraphics(), container, event.getMouseX(), event.getMouseY());
                }
            }
        }

        /**
         * Adds the Spice of Life Berry nutrition value to food tooltips.
         */
        @SubscribeEvent
        public static void onItemTooltip(ItemTooltipEvent event) {
            try {
                if (!SpiceOfLifeBerryConfig.CLIENT.enableSolBerryFoodTooltip.get()) {
                    return;
                }
                // Holding shift is required only while the second option is on; otherwise the line
                // is added on every hover.
                if (SpiceOfLifeBerryConfig.CLIENT.requireShiftForFoodTooltip.get() && !Screen.hasShiftDown()) {
                    return;
                }

                ItemStack stack = event.getItemStack();
                if (stack == null || stack.isEmpty()) {
                    return;
                }
                // An item qualifies if FoodDetectionManager reports it as known food or it carries
                // the vanilla FOOD data component.
                if (!FoodDetectionManager.isKnownFoodIfLoaded(stack)
                        && stack.get(DataComponents.FOOD) == null) {
                    return;
                }
                // Nutrition depends on the hovering entity as well as the stack; a zero or
                // negative value adds no line.
                double nutrition = FoodItemRules.effectiveNutrition(event.getEntity(), stack);
                if (nutrition <= 0.0D) {
                    return;
                }
                event.getToolTip().add(Component.translatable(
                        "spice_of_life_berry.tooltip.food_restore",
                        FoodItemRules.formatNutrition(nutrition)
                ).withStyle(ChatFormatting.GRAY));
            } catch (IllegalStateException ignored) {
                // Config values have not been loaded yet.
            }
        }
    }

    /**
     * Detects inventory-like screens that should receive the craving cloud.
     *
     * <p>The vanilla inventory remains supported. If Curios is installed, its curio inventory screen is
     * also accepted. Other modded inventory screens are opt-in through the class hints config.</p>
     */
    private static boolean isInventoryCloudScreen(Screen screen) {
        if (screen instanceof InventoryScreen) {
            return true;
        }
        if (screen instanceof InventoryCloudLayoutEditorScreen) {
            return true;
        }
        // Every check below needs a container screen, because the cloud is positioned from the
        // container's gui left and top.
        if (!(screen instanceof AbstractContainerScreen<?>)) {
            return false;
        }
        // Matches by name only, without loading either type; the interface is searched through the
        // screen's whole type hierarchy.
        if (implementsInterface(screen.getClass(), "top.theillusivec4.curios.api.client.ICuriosScreen")
                || "top.theillusivec4.curios.client.gui.CuriosScreen".equals(screen.getClass().getName())) {
            return true;
        }

        // Other container screens are considered only while the modded-inventory option is on.
        // Before the config loads this reads as on, but the hint lookup below then throws and the
        // method returns false.
        if (!safeEnableModdedInventoryCloud()) {
            return false;
        }

        // Hints are case-insensitive substrings of the fully qualified class name: a hint " Pack "
        // is trimmed and lowercased to "pack" and matches any class whose name contains it. Null
        // and blank hints are skipped, so an empty list matches nothing.
        String className = screen.getClass().getName().toLowerCase(Locale.ROOT);
        try {
            for (String hint : SpiceOfLifeBerryConfig.CLIENT.moddedInventoryScreenClassHints.get()) {
                if (hint != null && !hint.isBlank() && className.contains(hint.trim().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        } catch (IllegalStateException ignored) {
            return false;
        }
        return false;
    }

    /**
     * Container screens that get the cloud through the named-type check or the class hints rather
     * than by being the vanilla inventory or the layout editor; only these receive the close
     * button and dismissal.
     */
    private static boolean isModdedInventoryCloudScreen(Screen screen) {
        return screen instanceof AbstractContainerScreen<?>
                && !(screen instanceof InventoryScreen)
                && !(screen instanceof InventoryCloudLayoutEditorScreen)
                && isInventoryCloudScreen(screen);
    }

    /**
     * Reads the option, returning true while the config is not loaded yet.
     */
    private static boolean safeEnableModdedInventoryCloud() {
        try {
            return SpiceOfLifeBerryConfig.CLIENT.enableModdedInventoryCloud.get();
        } catch (IllegalStateException ignored) {
            return true;
        }
    }

    /**
     * Reads the option, returning true while the config is not loaded yet.
     */
    private static boolean safeShowModdedInventoryCloseButton() {
        try {
            return SpiceOfLifeBerryConfig.CLIENT.showModdedInventoryCloudCloseButton.get();
        } catch (IllegalStateException ignored) {
            return true;
        }
    }

    /**
     * Identity comparison: any change of screen, including to null when a screen closes, starts a
     * new session and clears the dismissal.
     */
    private static void syncInventoryCloudSession(Screen screen) {
        if (inventoryCloudSessionScreen != screen) {
            inventoryCloudSessionScreen = screen;
            inventoryCloudDismissedForSession = false;
        }
    }

    /**
     * Depth-first search through directly implemented interfaces, their super-interfaces and then
     * the superclass chain, comparing binary class names; recursion ends when getSuperclass
     * returns null above Object or for an interface.
     */
    private static boolean implementsInterface(Class<?> type, String interfaceName) {
        if (type == null) {
            return false;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (interfaceName.equals(iface.getName()) || implementsInterface(iface, interfaceName)) {
                return true;
            }
        }
        return implementsInterface(type.getSuperclass(), interfaceName);
    }

    /**
     * Draws the inventory cloud before the container screen renders the item stack under the mouse.
     *
     * <p>This keeps the vanilla tooltip of the hovered inventory item visible instead of letting the
     * cloud pass in front of it. The later render hook then skips a duplicate render for this screen
     * render pass.</p>
     */
    public static void renderInventoryCloudBeforeVanillaTooltip(GuiGraphics graphics, AbstractContainerScreen<?> screen, int mouseX, int mouseY) {
        if (!isInventoryCloudScreen(screen)) {
            return;
        }
        // The layout editor owns its temporary cloud preview.
        if (screen instanceof InventoryCloudLayoutEditorScreen) {
            return;
        }
        // The flag is set only after a draw that completes, so if rendering throws, the
        // post-render hook still attempts the cloud for this frame.
        try {
            renderInventoryCloud(graphics, screen, mouseX, mouseY);
            inventoryCloudRenderedBeforeVanillaTooltip = true;
        } catch (Throwable ignored) {
            // Client-only visuals must never crash inventory rendering.
        }
    }

    /**
     * Handler for the server's desired-food payload. Particles follow their own switch while the
     * sound is gated inside playDesiredFoodSound, so either can be off independently.
     */
    public static void playDesiredFoodParticles(DesiredFoodParticlesPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        if (SpiceOfLifeBerryConfig.CLIENT.desiredFoodParticlesEnabled.get()) {
            spawnDesiredFoodParticles(mc, payload);
        }
        playDesiredFoodSound(mc, payload);
    }

    private static void spawnDesiredFoodParticles(Minecraft mc, DesiredFoodParticlesPayload payload) {
        Player player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        // Payload kinds are checked in priority order streak bonus, completed quota, then single
        // food, so a payload flagged for both a streak and a quota uses the streak count.
        RandomSource random = player.getRandom();
        int count;
        if (payload.streakBonus()) {
            count = SpiceOfLifeBerryConfig.CLIENT.particlesForStreakBonus.get();
        } else if (payload.quotaCompleted()) {
            count = SpiceOfLifeBerryConfig.CLIENT.particlesForCompletedQuota.get();
        } else {
            count = SpiceOfLifeBerryConfig.CLIENT.particlesForSingleDesiredFood.get();
        }
        // Particles spawn in a square of side 2 × radius centred on the player, 0.45 to 1.5 blocks
        // above the feet; with radius 0.6 the x offset runs from −0.6 to 0.6. The 0.1 floor keeps
        // the square from collapsing to a point.
        double radius = Math.max(0.1D, SpiceOfLifeBerryConfig.CLIENT.desiredFoodParticleRadius.get());
        for (int i = 0; i < count; i++) {
            ParticleOptions particle = chooseParticle(payload, random);
            double px = player.getX() + (random.nextDouble() - 0.5D) * radius * 2.0D;
            double py = player.getY() + 0.45D + random.nextDouble() * 1.05D;
            double pz = player.getZ() + (random.nextDouble() - 0.5D) * radius * 2.0D;
            // A small random sideways drift and an upward speed between 0.012 and 0.04 make the
            // particles rise gently.
            double vx = (random.nextDouble() - 0.5D) * 0.018D;
            double vy = 0.012D + random.nextDouble() * 0.028D;
            double vz = (random.nextDouble() - 0.5D) * 0.018D;
            mc.level.addParticle(particle, px, py, pz, vx, vy, vz);
        }
    }

    /**
     * Uses the same priority as the particles, but a plain single-food payload with no category
     * completion plays nothing. Streak and quota sounds also have their own switches; the category
     * sound has only the global one.
     */
    private static void playDesiredFoodSound(Minecraft mc, DesiredFoodParticlesPayload payload) {
        if (!SpiceOfLifeBerryConfig.CLIENT.desiredFoodSoundsEnabled.get()) {
            return;
        }
        if (mc.level == null || mc.player == null) {
            return;
        }
        String raw;
        if (payload.streakBonus()) {
            if (!SpiceOfLifeBerryConfig.CLIENT.streakBonusSoundEnabled.get()) {
                return;
            }
            raw = SpiceOfLifeBerryConfig.CLIENT.streakBonusSound.get();
        } else if (payload.quotaCompleted()) {
            if (!SpiceOfLifeBerryConfig.CLIENT.quotaCompleteSoundEnabled.get()) {
                return;
            }
            raw = SpiceOfLifeBerryConfig.CLIENT.quotaCompleteSound.get();
        } else if (payload.categoryCompletion()) {
            raw = SpiceOfLifeBerryConfig.CLIENT.categoryCravingSound.get();
        } else {
            return;
        }
        // A blank or null config value, or one that fails to parse, falls back to the wool placing
        // sound id.
        ResourceLocation id = ResourceLocation.tryParse(raw == null || raw.isBlank() ? "minecraft:block.wool.place" : raw.trim());
        // An id missing from the sound registry is wrapped in a new variable-range event instead
        // of being dropped; whether it is audible then depends on the loaded sound resources.
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(id == null ? ResourceLocation.fromNamespaceAndPath("minecraft", "block.wool.place") : id)
                .orElseGet(() -> SoundEvent.createVariableRangeEvent(id == null ? ResourceLocation.fromNamespaceAndPath("minecraft", "block.wool.place") : id));
        // Volume is clamped to 0..2 and pitch to 0.25..2, so a configured pitch of 3.0 plays at
        // 2.0.
        float volume = (float) Math.max(0.0D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.desiredFoodSoundVolume.get()));
        float pitch = (float) Math.max(0.25D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.desiredFoodSoundPitch.get()));
        // playLocalSound plays only on this client, at the player's position, in the players
        // category, with no distance delay.
        mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(), sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * Config key priority matches spawnDesiredFoodParticles, with the category particle between
     * quota and plain craving food.
     */
    private static ParticleOptions chooseParticle(DesiredFoodParticlesPayload payload, RandomSource random) {
        String raw;
        if (payload.streakBonus()) {
            raw = SpiceOfLifeBerryConfig.CLIENT.streakBonusParticle.get();
        } else if (payload.quotaCompleted()) {
            raw = SpiceOfLifeBerryConfig.CLIENT.quotaCompleteParticle.get();
        } else if (payload.categoryCompletion()) {
            raw = SpiceOfLifeBerryConfig.CLIENT.categoryCravingParticle.get();
        } else {
            raw = SpiceOfLifeBerryConfig.CLIENT.cravingFoodParticle.get();
        }
        // An unusable configured particle falls back to hearts for a completed quota and happy
        // villager particles otherwise; a streak payload that is also a completed quota therefore
        // falls back to hearts.
        ParticleOptions resolved = particleFromConfig(raw);
        if (resolved != null) {
            return resolved;
        }
        return payload.quotaCompleted() ? ParticleTypes.HEART : ParticleTypes.HAPPY_VILLAGER;
    }

    /**
     * Only particle types that are themselves ParticleOptions, that is, types needing no extra
     * parameters, are usable; any other type, or no registry result, yields null.
     */
    private static ParticleOptions particleFromConfig(String raw) {
        ResourceLocation id = ResourceLocation.tryParse(raw == null || raw.isBlank() ? "minecraft:happy_villager" : raw.trim());
        if (id == null) {
            return null;
        }
        var type = BuiltInRegistries.PARTICLE_TYPE.get(id);
        if (type instanceof ParticleOptions options) {
            return options;
        }
        return null;
    }
    private static void renderHudCloud(GuiGraphics graphics, boolean fromLayoutEditorScreen) {
        renderHudCloud(graphics, fromLayoutEditorScreen, null, null, null, null);
    }

    /**
     * Draws the HUD cloud, or its layout-editor preview when fromLayoutEditorScreen is true and
     * the editor is open. Each non-null Integer override replaces the configured offset so the
     * editor can preview unsaved values.
     */
    private static void renderHudCloud(GuiGraphics graphics, boolean fromLayoutEditorScreen, Integer overrideHudOffsetX, Integer overrideHudOffsetY, Integer overrideHudItemsXOffset, Integer overrideHudItemsYOffset) {
        Minecraft mc = Minecraft.getInstance();
        boolean layoutEditor = mc.screen instanceof CloudLayoutEditorScreen;
        boolean forceLayoutPreview = layoutEditor && fromLayoutEditorScreen;
        // While the HUD editor is open the GUI-layer call returns here, so only the editor's own
        // call draws and the cloud is not drawn twice.
        if (layoutEditor && !fromLayoutEditorScreen) {
            return;
        }
        if (mc.screen instanceof InventoryCloudLayoutEditorScreen) {
            return;
        }
        // In play the cloud hides behind any open screen, while the GUI is hidden, and in creative
        // or spectator mode; the editor preview ignores these rules.
        if (mc.screen != null && !forceLayoutPreview) {
            return;
        }
        if (mc.player == null) {
            return;
        }
        if (mc.options.hideGui && !forceLayoutPreview) {
            return;
        }
        if ((mc.player.isCreative() || mc.player.isSpectator()) && !forceLayoutPreview) {
            return;
        }

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Cloud size starts from a 54 × 19 base times the size multiplier, and the HUD scale
        // applies on top; multiplier 1 and scale 1.5 give a 54 × 19 local cloud drawn as 81 × 29
        // pixels, 29 coming from ceil(28.5).
        int cloudW = scaledDimension(54, SpiceOfLifeBerryConfig.CLIENT.hudCloudSizeMultiplier.get());
        int cloudH = scaledDimension(19, SpiceOfLifeBerryConfig.CLIENT.hudCloudSizeMultiplier.get());
        double scale = SpiceOfLifeBerryConfig.CLIENT.hudScale.get();
        int scaledW = (int) Math.ceil(cloudW * scale);
        int scaledH = (int) Math.ceil(cloudH * scale);

        int hudOffsetX = overrideHudOffsetX != null ? overrideHudOffsetX : SpiceOfLifeBerryConfig.CLIENT.hudOffsetX.get();
        int hudOffsetY = overrideHudOffsetY != null ? overrideHudOffsetY : SpiceOfLifeBerryConfig.CLIENT.hudOffsetY.get();
        int hudItemsXOffset = overrideHudItemsXOffset != null ? overrideHudItemsXOffset : effectiveHudItemsXOffset();
        int hudItemsYOffset = overrideHudItemsYOffset != null ? overrideHudItemsYOffset : effectiveHudItemsYOffset();
        // Anchored 50 pixels right of the screen centre, at the height hudCloudBaseY picks.
        int hudAnchorX = width / 2 + 50;
        int hudAnchorY = hudCloudBaseY(mc, height, scaledH);
        // Subtracting half the size growth keeps a resized cloud centred on the same point:
        // multiplier 2 gives cloudW 108, growth 54, and at scale 1 the cloud shifts 27 pixels
        // left.
        int x = hudAnchorX + hudOffsetX - (int) Math.round((cloudW - 54) * scale / 2.0D);
        int y = hudAnchorY + hudOffsetY - (int) Math.round((cloudH - 19) * scale / 2.0D);
        // In play the cloud stays at least 4 pixels from the left, top and right edges and 42 from
        // the bottom; Math.max keeps the upper limit from dropping below 4 on a tiny window. The
        // editor preview stays unclamped so offsets show exactly as set.
        if (!forceLayoutPreview) {
            x = clamp(x, 4, Math.max(4, width - scaledW - 4));
            y = clamp(y, 4, Math.max(4, height - scaledH - 42));
        }

        List<CravingSyncPayload.Entry> allEntries = SpiceOfLifeBerryClientState.allEntries();
        // The editor preview uses every entry, while play uses only the entries the client state
        // marks visible on the HUD; both are cut to the first eight.
        List<CravingSyncPayload.Entry> all = forceLayoutPreview ? allEntries : SpiceOfLifeBerryClientState.visibleHudEntries();
        List<CravingSyncPayload.Entry> foodEntries = capEntriesForCloud(all);
        List<CravingSyncPayload.Entry> categoryEntries = categoryEntriesForMiniCloud(allEntries, forceLayoutPreview);

        // Icon size and spacing depend on the icon count, with an empty list counted as one.
        int entryCount = Math.max(1, foodEntries.size());
        int targetItemSize = scaledIconSize(hudIconSize(entryCount), SpiceOfLifeBerryConfig.CLIENT.hudItemSizeMultiplier.get());
        int targetSpacing = hudIconSpacingFor(entryCount);
        int itemLayoutW = 54;
        int itemLayoutH = 19;
        // Icons are laid out in a fixed 54 × 19 box centred in the cloud, so a larger cloud does
        // not spread them out; with cloudW 108 and cloudH 38 the box starts at (27, 9).
        int itemOriginX = (cloudW - itemLayoutW) / 2;
        int itemOriginY = (cloudH - itemLayoutH) / 2;
        List<IconBox> targetBoxes = foodEntries.isEmpty() ? List.of() : layoutBoxes(foodEntries.size(), itemOriginX, itemOriginY, itemLayoutW, itemLayoutH, targetItemSize, targetSpacing, SpiceOfLifeBerryConfig.CLIENT.hudRowSpacing.get(), hudItemsXOffset, hudItemsYOffset, true);
        // prepare has to run every frame even when nothing ends up drawn, because it advances
        // relayout and fade timers and drops icons that finished disappearing.
        HudRenderState state = HUD_ANIMATION.prepare(foodEntries, targetBoxes);
        // The food cloud shows while prepare reports it visible, which includes its fade-out, or
        // in the preview whenever there are entries. The separate category mini cloud is drawn
        // only in the preview; in play, category entries appear among the food icons with an
        // inline cloud behind them.
        boolean showFoodCloud = state.visible() || (forceLayoutPreview && !foodEntries.isEmpty());
        boolean showCategoryCloud = forceLayoutPreview && SpiceOfLifeBerryConfig.CLIENT.enableCategoryMiniCloud.get() && !categoryEntries.isEmpty();
        if (!showFoodCloud && !showCategoryCloud) {
            return;
        }

        int dimMinX = Integer.MAX_VALUE;
        int dimMinY = Integer.MAX_VALUE;
        int dimMaxX = Integer.MIN_VALUE;
        int dimMaxY = Integer.MIN_VALUE;

        if (showFoodCloud) {
            dimMinX = Math.min(dimMinX, x - 2);
            dimMinY = Math.min(dimMinY, y - 2);
            dimMaxX = Math.max(dimMaxX, x + scaledW + 2);
            dimMaxY = Math.max(dimMaxY, y + scaledH + 2);

            // Everything inside this push is in the cloud's unscaled local space: translate to the
            // clamped corner, then scale.
            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0.0F);
            graphics.pose().scale((float) scale, (float) scale, 1.0F);

            // The editor draws static icons at full opacity with no idle, shrink or eating motion,
            // so the user sees exact positions.
            if (layoutEditor) {
                if (SpiceOfLifeBerryConfig.CLIENT.enableHudCloud.get()) drawCloud(graphics, 0, 0, cloudW, cloudH, 1.0F);
                if (SpiceOfLifeBerryConfig.CLIENT.enableHudItems.get()) {
                    drawStaticItems(graphics, foodEntries, itemOriginX, itemOriginY, itemLayoutW, itemLayoutH, targetItemSize, targetSpacing, SpiceOfLifeBerryConfig.CLIENT.hudRowSpacing.get(), hudItemsXOffset, hudItemsYOffset, true);
                }
            } else {
                // The idle offset and shrink are applied before drawing, so icons move and shrink
                // together with the cloud background.
                applyHudCloudTransform(graphics, cloudW, cloudH, state.cloudScale());
                if (SpiceOfLifeBerryConfig.CLIENT.enableHudCloud.get()) drawCloud(graphics, 0, 0, cloudW, cloudH, state.cloudAlpha());
                if (SpiceOfLifeBerryConfig.CLIENT.enableHudItems.get()) drawAnimatedHudItems(graphics, state.icons());
            }
            graphics.pose().popPose();
        }

        if (showCategoryCloud) {
            // Only the first category entry gets a mini cloud.
            CravingSyncPayload.Entry categoryEntry = categoryEntries.get(0);
            float visibility = forceLayoutPreview ? 1.0F : categoryMiniVisibility(categoryEntry.id());
            if (visibility > 0.01F) {
                int categoryBaseX = x;
                int categoryBaseY = y;
                // Subtracting half the growth beyond 24 pixels for the cloud and 12 for the icon
                // keeps both centred on their configured points when their multipliers change; a
                // 32-pixel mini cloud moves 4 pixels left and up.
                int categoryX = categoryBaseX + effectiveHudCategoryOffsetX() - (hudCategoryMiniCloudScaledW() - 24) / 2;
                int categoryY = categoryBaseY + effectiveHudCategoryOffsetY() - (hudCategoryMiniCloudScaledH() - 24) / 2;
                int iconX = categoryBaseX + effectiveHudCategoryIconOffsetX() - (hudCategoryMiniIconSize() - 12) / 2;
                int iconY = categoryBaseY + effectiveHudCategoryIconOffsetY() - (hudCategoryMiniIconSize() - 12) / 2;
                renderHudCategoryCloud(graphics, categoryEntry, categoryX, categoryY, iconX, iconY, visibility, layoutEditor);
                dimMinX = Math.min(dimMinX, Math.min(categoryX, iconX) - 2);
                dimMinY = Math.min(dimMinY, Math.min(categoryY, iconY) - 2);
                dimMaxX = Math.max(dimMaxX, Math.max(categoryX + hudCategoryMiniCloudScaledW(), iconX + hudCategoryMiniIconSize()) + 2);
                dimMaxY = Math.max(dimMaxY, Math.max(categoryY + hudCategoryMiniCloudScaledH(), iconY + hudCategoryMiniIconSize()) + 2);
            }
        }
    }

    /**
     * The mini cloud background and its icon share the same idle offset, but only the background
     * gets the pop scale; alpha scales the background opacity and, through the shader colour, the
     * icon.
     */
    private static void renderHudCategoryCloud(GuiGraphics graphics, CravingSyncPayload.Entry entry, int cloudX, int cloudY, int iconX, int iconY, float visibility, boolean layoutEditor) {
        int cloudW = hudCategoryMiniCloudScaledW();
        int cloudH = hudCategoryMiniCloudScaledH();
        int iconSize = hudCategoryMiniIconSize();

        float alpha = Math.max(0.0F, Math.min(1.0F, visibility));
        // Pop grows from 82% to 100% as the mini cloud fades in, and stays at 100% in the editor.
        float pop = layoutEditor ? 1.0F : lerp(0.82F, 1.0F, smoothStep(alpha));
        float[] idle = categoryMiniIdleOffset(layoutEditor);
        graphics.pose().pushPose();
        // Translate to the centre, scale, translate back: the pop scales about the mini cloud's
        // centre rather than its corner.
        graphics.pose().translate(cloudX + idle[0] + cloudW / 2.0F, cloudY + idle[1] + cloudH / 2.0F, 0.0F);
        graphics.pose().scale(pop, pop, 1.0F);
        graphics.pose().translate(-cloudW / 2.0F, -cloudH / 2.0F, 0.0F);
        if (SpiceOfLifeBerryConfig.CLIENT.showCategoryMiniCloudBackground.get()) {
            drawMiniCategoryCloud(graphics, 0, 0, cloudW, cloudH, (float) SpiceOfLifeBerryConfig.CLIENT.categoryMiniCloudOpacity.get().doubleValue() * alpha);
        }
        graphics.pose().popPose();

        if (SpiceOfLifeBerryConfig.CLIENT.enableHudItems.get()) {
            ItemStack stack = stackFromId(entry.iconItemId());
            graphics.pose().pushPose();
            // Items render at 16 pixels, so scaling by iconSize / 16 and drawing at (−8, −8)
            // yields a square of iconSize centred on the target; z 5 lifts it above the
            // background.
            graphics.pose().translate(iconX + idle[0] + iconSize / 2.0F, iconY + idle[1] + iconSize / 2.0F, 5.0F);
            graphics.pose().scale(iconSize / 16.0F, iconSize / 16.0F, 1.0F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
            graphics.renderItem(stack, -8, -8);
            // The shader colour is global render state, so it goes back to opaque white right
            // after the item to leave later draws unaffected.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.pose().popPose();

            // The check sits 7 pixels in from the icon's right edge and 2 above its top, shifted
            // with the idle offset.
            if (SpiceOfLifeBerryClientState.completed().contains(entry.id())) {
                drawCategoryCompletionCheck(graphics, entry.id(), Math.round(iconX + idle[0] + iconSize - 7.0F), Math.round(iconY + idle[1] - 2.0F), alpha);
            }
        }
    }

    /**
     * Inventory editor entry points; the second previews unsaved offsets instead of the configured
     * ones.
     */
    public static void renderInventoryCloudForLayoutEditor(GuiGraphics graphics, InventoryScreen screen, int mouseX, int mouseY) {
        renderInventoryCloud(graphics, screen, mouseX, mouseY, null, null, null, null, null, null);
    }

    public static void renderInventoryCloudForLayoutEditor(GuiGraphics graphics, InventoryScreen screen, int mouseX, int mouseY, int inventoryOffsetX, int inventoryOffsetY, int inventoryItemsXOffset, int inventoryItemsYOffset, int inventoryStreakXOffset, int inventoryStreakYOffset) {
        renderInventoryCloud(graphics, screen, mouseX, mouseY, inventoryOffsetX, inventoryOffsetY, inventoryItemsXOffset, inventoryItemsYOffset, inventoryStreakXOffset, inventoryStreakYOffset);
    }

    private static void renderInventoryCloud(GuiGraphics graphics, AbstractContainerScreen<?> screen, int mouseX, int mouseY) {
        renderInventoryCloud(graphics, screen, mouseX, mouseY, null, null, null, null, null, null);
    }

    /**
     * Draws the inventory cloud for a container screen. Each null override falls back to config,
     * or to the migrated default for item offsets.
     */
    private static void renderInventoryCloud(GuiGraphics graphics, AbstractContainerScreen<?> screen, int mouseX, int mouseY, Integer overrideInventoryOffsetX, Integer overrideInventoryOffsetY, Integer overrideInventoryItemsXOffset, Integer overrideInventoryItemsYOffset, Integer overrideInventoryStreakXOffset, Integer overrideInventoryStreakYOffset) {
        // Syncing before the flag is read keeps a dismissal from carrying over to a newly opened
        // screen.
        syncInventoryCloudSession(screen);
        if (isModdedInventoryCloudScreen(screen) && inventoryCloudDismissedForSession) {
            return;
        }
        boolean layoutEditor = screen instanceof InventoryCloudLayoutEditorScreen;
        // The inventory layout editor always shows the preview it edits.
        boolean forceLayoutPreview = layoutEditor;
        List<CravingSyncPayload.Entry> allEntries = SpiceOfLifeBerryClientState.allEntries();
        List<CravingSyncPayload.Entry> entries = capEntriesForCloud(allEntries);
        List<CravingSyncPayload.Entry> categoryEntries = categoryEntriesForMiniCloud(allEntries, forceLayoutPreview);
        Set<String> completedNow = SpiceOfLifeBerryClientState.completed();
        // Called every frame; it resets checkmark state only when the screen instance differs from
        // the previous one.
        INVENTORY_CHECKMARKS.prepareForScreen(screen, allEntries, completedNow);
        int rest = SpiceOfLifeBerryClientState.restDaysRemaining();
        boolean restActive = rest > 0;
        // The streak row shows when more than one streak step is required or a rest period is
        // running; during a rest the icons give way to a rest indicator.
        boolean showStreak = SpiceOfLifeBerryClientState.streakRequired() > 1 || restActive;
        if (entries.isEmpty() && categoryEntries.isEmpty() && !showStreak && !forceLayoutPreview) {
            return;
        }

        int cloudW = scaledDimension(80, SpiceOfLifeBerryConfig.CLIENT.inventoryCloudSizeMultiplier.get());
        // Base heights are 30 while resting, 42 with a streak row and 29 otherwise, times the size
        // multiplier, so 42 × 1.5 = 63.
        int cloudH = scaledDimension(restActive ? 30 : showStreak ? 42 : 29, SpiceOfLifeBerryConfig.CLIENT.inventoryCloudSizeMultiplier.get());
        double scale = SpiceOfLifeBerryConfig.CLIENT.inventoryScale.get();
        int scaledW = (int) Math.ceil(cloudW * scale);
        int scaledH = (int) Math.ceil(cloudH * scale);

        // Anchor to the vanilla survival player preview instead of the entire window.
        int playerPreviewCenterX = screen.getGuiLeft() + 51;
        int playerPreviewTopY = screen.getGuiTop() + 19;

        int inventoryOffsetX = overrideInventoryOffsetX != null ? overrideInventoryOffsetX : SpiceOfLifeBerryConfig.CLIENT.inventoryOffsetX.get();
        int inventoryOffsetY = overrideInventoryOffsetY != null ? overrideInventoryOffsetY : SpiceOfLifeBerryConfig.CLIENT.inventoryOffsetY.get();
        int inventoryItemsXOffset = overrideInventoryItemsXOffset != null ? overrideInventoryItemsXOffset : effectiveInventoryItemsXOffset();
        int inventoryItemsYOffset = overrideInventoryItemsYOffset != null ? overrideInventoryItemsYOffset : effectiveInventoryItemsYOffset();
        int inventoryStreakXOffset = overrideInventoryStreakXOffset != null ? overrideInventoryStreakXOffset : SpiceOfLifeBerryConfig.CLIENT.inventoryStreakXOffset.get();
        int inventoryStreakYOffset = overrideInventoryStreakYOffset != null ? overrideInventoryStreakYOffset : SpiceOfLifeBerryConfig.CLIENT.inventoryStreakYOffset.get();
        // baseScaledH leaves out the size multiplier, so the unmultiplied outline ends at the
        // anchor and the extra multiplied height is split above and below it; at scale 1,
        // multiplier 1.5 and a streak, cloudH is 63, the base 42, and y rises by a further 10.
        int baseScaledH = (int) Math.ceil((restActive ? 30 : showStreak ? 42 : 29) * scale);
        int x = playerPreviewCenterX - scaledW / 2 + inventoryOffsetX;
        int y = playerPreviewTopY - baseScaledH + inventoryOffsetY - (scaledH - baseScaledH) / 2;

        // Mouse position in the cloud's local unscaled coordinates, for icon and streak hit tests;
        // at scale 2 a mouse 30 pixels right of x becomes local 15.
        int localMouseX = (int) ((mouseX - x) / scale);
        int localMouseY = (int) ((mouseY - y) / scale);

        // Fixed reference point under the player model; the streak offsets are measured from here
        // rather than from the moved cloud.
        int independentLayoutH = restActive ? 30 : showStreak ? 42 : 29;
        int layoutBaseX = playerPreviewCenterX - (int) Math.ceil(80 * scale) / 2 + INVENTORY_LAYOUT_BASE_OFFSET_X;
        int layoutBaseY = playerPreviewTopY - (int) Math.ceil(independentLayoutH * scale) + INVENTORY_LAYOUT_BASE_OFFSET_Y;
        int layoutMouseX = (int) ((mouseX - layoutBaseX) / scale);
        int layoutMouseY = (int) ((mouseY - layoutBaseY) / scale);
        // The deltas cancel the cloud offset: at scale 1 and multiplier 1 the streak lands at the
        // anchor x plus the streak X offset and 33 pixels above the anchor top plus the streak Y
        // offset, wherever the cloud has been moved.
        int layoutDeltaX = (int) Math.round((layoutBaseX - x) / scale);
        int layoutDeltaY = (int) Math.round((layoutBaseY - y) / scale);

        PendingTooltip tooltip = null;
        int dimMinX = Integer.MAX_VALUE;
        int dimMinY = Integer.MAX_VALUE;
        int dimMaxX = Integer.MIN_VALUE;
        int dimMaxY = Integer.MIN_VALUE;
        // A rest or streak keeps the main cloud visible even without food entries.
        boolean showFoodCloud = !entries.isEmpty() || showStreak || restActive;

        if (showFoodCloud) {
            dimMinX = Math.min(dimMinX, x - 2);
            dimMinY = Math.min(dimMinY, y - 2);
            dimMaxX = Math.max(dimMaxX, x + scaledW + 2);
            dimMaxY = Math.max(dimMaxY, y + scaledH + 2);

            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0.0F);
            graphics.pose().scale((float) scale, (float) scale, 1.0F);
            // Idle drift and the checkmark landing shake move the whole cloud; the editor skips
            // both to show exact positions.
            if (!layoutEditor) {
                applyCloudIdleTransform(graphics);
                applyInventoryCheckmarkShake(graphics);
            }
            if (SpiceOfLifeBerryConfig.CLIENT.enableInventoryCloud.get()) drawCloud(graphics, 0, 0, cloudW, cloudH);

            // While resting, the rest indicator replaces both the item icons and the streak row.
            if (restActive) {
                tooltip = drawRestIndicator(graphics, cloudW / 2, cloudH / 2 - 4, localMouseX, localMouseY);
            } else {
                int entryCount = Math.max(1, entries.size());
                int itemSize = scaledIconSize(inventoryIconSize(entryCount), SpiceOfLifeBerryConfig.CLIENT.inventoryItemSizeMultiplier.get());
                int itemSpacing = inventoryIconSpacingFor(entryCount);
                int itemYOffset = inventoryItemsYOffset;
                int itemLayoutW = 80;
                // restActive is always false in this branch, so the layout box is 42 high with a
                // streak and 29 without, independent of the size multiplier.
                int itemLayoutH = restActive ? 30 : showStreak ? 42 : 29;
                if (!entries.isEmpty() && SpiceOfLifeBerryConfig.CLIENT.enableInventoryItems.get()) {
                    if (layoutEditor) {
                        // The editor draws plain icons; play uses drawItems, which adds appear,
                        // eating and checkmark animation and returns the hovered icon's tooltip.
                        drawStaticItems(graphics, entries, 0, 0, itemLayoutW, itemLayoutH, itemSize, itemSpacing, SpiceOfLifeBerryConfig.CLIENT.inventoryRowSpacing.get(), inventoryItemsXOffset, itemYOffset, false);
                    } else {
                        tooltip = drawItems(graphics, entries, SpiceOfLifeBerryClientState.completed(), 0, 0, itemLayoutW, itemLayoutH, itemSize, true, localMouseX, localMouseY, itemSpacing, SpiceOfLifeBerryConfig.CLIENT.inventoryRowSpacing.get(), inventoryItemsXOffset, itemYOffset);
                    }
                }

                if (showStreak) {
                    // layoutDeltaX/layoutDeltaY translate the saved independent layout coordinates
                    // back into this cloud's local transformed space.
                    int streakX = itemLayoutW / 2 + inventoryStreakXOffset + layoutDeltaX;
                    int streakY = itemLayoutH - 13 + inventoryStreakYOffset + layoutDeltaY;
                    PendingTooltip streakTooltip = drawDetailedStreak(graphics, streakX, streakY, localMouseX, localMouseY);
                    // A streak tooltip, when one is returned, replaces the item tooltip.
                    if (streakTooltip != null) tooltip = streakTooltip;
                }
            }

            // Drawn last inside the cloud transform so the final check covers the icons and moves
            // with the cloud shake.
            drawFinalCheckmark(graphics, cloudW, cloudH);
            graphics.pose().popPose();
        }

        // The mini category cloud beside the inventory cloud appears only in the layout preview.
        if (forceLayoutPreview && SpiceOfLifeBerryConfig.CLIENT.enableCategoryMiniCloud.get() && !categoryEntries.isEmpty()) {
            int categoryBaseX = x;
            // Vertically center the mini cloud against the unscaled-size cloud height.
            int categoryBaseY = y + Math.max(0, ((int) Math.ceil(independentLayoutH * scale) - inventoryCategoryMiniCloudScaledH()) / 2);
            int categoryX = categoryBaseX + effectiveInventoryCategoryOffsetX() - (inventoryCategoryMiniCloudScaledW() - 24) / 2;
            int categoryY = categoryBaseY + effectiveInventoryCategoryOffsetY() - (inventoryCategoryMiniCloudScaledH() - 24) / 2;
            int iconX = categoryBaseX + effectiveInventoryCategoryIconOffsetX() - (inventoryCategoryMiniIconSize() - 12) / 2;
            int iconY = y + effectiveInventoryCategoryIconOffsetY() - (inventoryCategoryMiniIconSize() - 12) / 2;
            renderInventoryCategoryCloud(graphics, categoryEntries.get(0), categoryX, categoryY, iconX, iconY, mouseX, mouseY, layoutEditor);
            dimMinX = Math.min(dimMinX, Math.min(categoryX, iconX) - 2);
            dimMinY = Math.min(dimMinY, Math.min(categoryY, iconY) - 2);
            dimMaxX = Math.max(dimMaxX, Math.max(categoryX + inventoryCategoryMiniCloudScaledW(), iconX + inventoryCategoryMiniIconSize()) + 2);
            dimMaxY = Math.max(dimMaxY, Math.max(categoryY + inventoryCategoryMiniCloudScaledH(), iconY + inventoryCategoryMiniIconSize()) + 2);
        }

        // The close button is drawn outside the cloud transform, in screen coordinates, matching
        // the unscaled hit test in onScreenMousePressed.
        if (isModdedInventoryCloudScreen(screen) && safeShowModdedInventoryCloseButton()) {
            drawModdedInventoryCloudCloseButton(graphics, screen, mouseX, mouseY);
        }

        // The tooltip is drawn after everything else so no part of the cloud covers it.
        if (tooltip != null) {
            tooltip.render(graphics, mouseX, mouseY);
        }
    }

    /**
     * Draws a square with a 1-pixel frame, reddish while hovered and dark otherwise, and a white X
     * made of single-pixel diagonals; with size 12, i runs 3..8, so each diagonal is six pixels
     * long.
     */
    private static void drawModdedInventoryCloudCloseButton(GuiGraphics graphics, AbstractContainerScreen<?> screen, int mouseX, int mouseY) {
        CloudCloseBounds bounds = inventoryCloudCloseBounds(screen);
        if (bounds == null) {
            return;
        }
        boolean hovered = bounds.contains(mouseX, mouseY);
        graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), hovered ? 0xFFE06060 : 0xDD202020);
        graphics.fill(bounds.x() + 1, bounds.y() + 1, bounds.right() - 1, bounds.bottom() - 1, hovered ? 0xFF702020 : 0xFF101010);
        // Draw an X across the button.
        for (int i = 3; i < bounds.size() - 3; i++) {
            graphics.fill(bounds.x() + i, bounds.y() + i, bounds.x() + i + 1, bounds.y() + i + 1, 0xFFFFFFFF);
            graphics.fill(bounds.right() - i - 1, bounds.y() + i, bounds.right() - i, bounds.y() + i + 1, 0xFFFFFFFF);
        }
    }

    /**
     * Repeats renderInventoryCloud's placement from config without idle drift or shake, so any
     * change to the cloud position there needs the same change here for clicks to hit. The button
     * hangs 5 pixels past the cloud's top-right corner.
     */
    private static CloudCloseBounds inventoryCloudCloseBounds(AbstractContainerScreen<?> screen) {
        if (screen == null) {
            return null;
        }
        List<CravingSyncPayload.Entry> allEntries = SpiceOfLifeBerryClientState.allEntries();
        List<CravingSyncPayload.Entry> entries = capEntriesForCloud(allEntries);
        boolean restActive = SpiceOfLifeBerryClientState.restDaysRemaining() > 0;
        boolean showStreak = SpiceOfLifeBerryClientState.streakRequired() > 1 || restActive;
        // With no food entries and no streak or rest there is no food cloud, and so no button.
        if (entries.isEmpty() && !showStreak) {
            return null;
        }
        int cloudW = scaledDimension(80, SpiceOfLifeBerryConfig.CLIENT.inventoryCloudSizeMultiplier.get());
        int cloudH = scaledDimension(restActive ? 30 : showStreak ? 42 : 29, SpiceOfLifeBerryConfig.CLIENT.inventoryCloudSizeMultiplier.get());
        double scale = SpiceOfLifeBerryConfig.CLIENT.inventoryScale.get();
        int scaledW = (int) Math.ceil(cloudW * scale);
        int scaledH = (int) Math.ceil(cloudH * scale);
        int playerPreviewCenterX = screen.getGuiLeft() + 51;
        int playerPreviewTopY = screen.getGuiTop() + 19;
        int baseScaledH = (int) Math.ceil((restActive ? 30 : showStreak ? 42 : 29) * scale);
        int x = playerPreviewCenterX - scaledW / 2 + SpiceOfLifeBerryConfig.CLIENT.inventoryOffsetX.get();
        int y = playerPreviewTopY - baseScaledH + SpiceOfLifeBerryConfig.CLIENT.inventoryOffsetY.get() - (scaledH - baseScaledH) / 2;
        int size = 12;
        return new CloudCloseBounds(x + scaledW - 5, y - 5, size);
    }

    /**
     * Square hit box with half-open edges: x and y are inside, right() and bottom() are not.
     */
    private record CloudCloseBounds(int x, int y, int size) {
        int right() { return x + size; }
        int bottom() { return y + size; }
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }
    }

    /**
     * Inventory variant of the mini category cloud: full opacity and no pop, but it shows the
     * category tooltip while the mouse is within 2 pixels of the moving icon.
     */
    private static void renderInventoryCategoryCloud(GuiGraphics graphics, CravingSyncPayload.Entry entry, int cloudX, int cloudY, int iconX, int iconY, int mouseX, int mouseY, boolean layoutEditor) {
        int cloudW = inventoryCategoryMiniCloudScaledW();
        int cloudH = inventoryCategoryMiniCloudScaledH();
        int iconSize = inventoryCategoryMiniIconSize();
        float[] idle = categoryMiniIdleOffset(layoutEditor);
        graphics.pose().pushPose();
        graphics.pose().translate(cloudX + idle[0] + cloudW / 2.0F, cloudY + idle[1] + cloudH / 2.0F, 0.0F);
        graphics.pose().translate(-cloudW / 2.0F, -cloudH / 2.0F, 0.0F);
        if (SpiceOfLifeBerryConfig.CLIENT.showCategoryMiniCloudBackground.get()) {
            drawMiniCategoryCloud(graphics, 0, 0, cloudW, cloudH, (float) SpiceOfLifeBerryConfig.CLIENT.categoryMiniCloudOpacity.get().doubleValue());
        }
        graphics.pose().popPose();

        if (SpiceOfLifeBerryConfig.CLIENT.enableInventoryItems.get()) {
            ItemStack stack = stackFromId(entry.iconItemId());
            graphics.pose().pushPose();
            graphics.pose().translate(iconX + idle[0] + iconSize / 2.0F, iconY + idle[1] + iconSize / 2.0F, 5.0F);
            graphics.pose().scale(iconSize / 16.0F, iconSize / 16.0F, 1.0F);
            graphics.renderItem(stack, -8, -8);
            graphics.pose().popPose();

            if (SpiceOfLifeBerryClientState.completed().contains(entry.id())) {
                drawCategoryCompletionCheck(graphics, entry.id(), Math.round(iconX + idle[0] + iconSize - 7.0F), Math.round(iconY + idle[1] - 2.0F), 1.0F);
            }

            int hitX = Math.round(iconX + idle[0]);
            int hitY = Math.round(iconY + idle[1]);
            if (mouseX >= hitX - 2 && mouseX <= hitX + iconSize + 2 && mouseY >= hitY - 2 && mouseY <= hitY + iconSize + 2) {
                List<Component> lines = categoryTooltipLines(entry);
                // Drawn immediately rather than returned as a PendingTooltip, so a tooltip the
                // caller draws later appears above it.
                new PendingTooltip(lines, null).render(graphics, mouseX, mouseY);
            }
        }
    }

    /**
     * The first line is the category name; the description follows only when it is non-blank.
     */
    private static List<Component> categoryTooltipLines(CravingSyncPayload.Entry entry) {
        List<Component> lines = new ArrayList<>();
        lines.add(categoryLabel(entry));
        Component description = categoryDescription(entry);
        if (description != null && !description.getString().isBlank()) {
            lines.add(description);
        }
        return lines;
    }

    /**
     * Tries the translation keys under both namespaces, then the label sent with the entry, then
     * the bare category id, then the raw entry id.
     */
    private static Component categoryLabel(CravingSyncPayload.Entry entry) {
        String categoryId = categoryId(entry);
        if (categoryId != null) {
            Component translated = firstExistingTranslation(
                    "spice_of_life_berry.category." + categoryId + ".name",
                    "solberry.category." + categoryId + ".name"
            );
            if (translated != null) {
                return translated;
            }
        }
        return Component.literal(entry.label() == null || entry.label().isBlank() ? (categoryId == null ? entry.id() : categoryId) : entry.label());
    }

    /**
     * Same lookup order as the label, ending in null when neither a translation nor a non-blank
     * sent description exists.
     */
    private static Component categoryDescription(CravingSyncPayload.Entry entry) {
        String categoryId = categoryId(entry);
        if (categoryId != null) {
            Component translated = firstExistingTranslation(
                    "spice_of_life_berry.category." + categoryId + ".description",
                    "solberry.category." + categoryId + ".description"
            );
            if (translated != null) {
                return translated;
            }
        }
        return entry.description() == null || entry.description().isBlank() ? null : Component.literal(entry.description());
    }

    /**
     * A missing translation key renders as the key itself, so a result equal to its key, or blank,
     * counts as missing and the next key is tried.
     */
    private static Component firstExistingTranslation(String... keys) {
        for (String key : keys) {
            Component component = Component.translatable(key);
            String value = component.getString();
            if (!value.equals(key) && !value.isBlank()) {
                return component;
            }
        }
        return null;
    }

    /**
     * Null for non-category entries and blank ids; otherwise the id with any "category:" prefix
     * removed, so "category:fruit" becomes "fruit" and "fruit" stays as it is.
     */
    private static String categoryId(CravingSyncPayload.Entry entry) {
        if (entry == null || !entry.category()) {
            return null;
        }
        String id = entry.id();
        if (id == null || id.isBlank()) {
            return null;
        }
        if (id.startsWith("category:")) {
            return id.substring("category:".length());
        }
        return id;
    }

    /**
     * The default top is 34 pixels above the screen bottom. With anchoring and bar avoidance on,
     * it rises by the extra offset once for a visible air bar and once more for a mount bar; extra
     * 10 while underwater and riding gives guiHeight − 54.
     */
    private static int hudCloudBaseY(Minecraft mc, int guiHeight, int scaledH) {
        int y = guiHeight - 34;
        try {
            if (!SpiceOfLifeBerryConfig.CLIENT.anchorHudCloudToHotbar.get()) {
                return y;
            }
            if (!SpiceOfLifeBerryConfig.CLIENT.respectVanillaHudBars.get() || mc.player == null) {
                return y;
            }

            int extra = Math.max(0, SpiceOfLifeBerryConfig.CLIENT.extraYOffsetWhenBarsVisible.get());
            // Air counts as visible whenever the player has less than full air, and the mount bar
            // whenever the vehicle is a living entity with positive max health.
            boolean airVisible = SpiceOfLifeBerryConfig.CLIENT.moveAboveAirBar.get() && mc.player.getAirSupply() < mc.player.getMaxAirSupply();
            boolean mountVisible = SpiceOfLifeBerryConfig.CLIENT.moveAboveMountBar.get() && mc.player.getVehicle() instanceof LivingEntity vehicle && vehicle.getMaxHealth() > 0.0F;

            if (airVisible) {
                y -= extra;
            }
            if (mountVisible) {
                y -= extra;
            }
        } catch (IllegalStateException ignored) {
            // Config not loaded yet; keep the default position.
        }
        return y;
    }

    /**
     * Count is clamped to 1..8. A matching advanced override wins; otherwise five and six share
     * one size and seven and eight another. The result lies in 1..512.
     */
    private static int hudIconSize(int count) {
        int c = Math.max(1, Math.min(8, count));
        Integer advanced = advancedIntForCount(SpiceOfLifeBerryConfig.CLIENT.advancedHudIconSizeOverrides.get(), c, 1, 512);
        if (advanced != null) {
            return advanced;
        }
        int value = switch (c) {
            case 1 -> SpiceOfLifeBerryConfig.CLIENT.hudIconSizeOne.get();
            case 2 -> SpiceOfLifeBerryConfig.CLIENT.hudIconSizeTwo.get();
            case 3 -> SpiceOfLifeBerryConfig.CLIENT.hudIconSizeThree.get();
            case 4 -> SpiceOfLifeBerryConfig.CLIENT.hudIconSizeFour.get();
            case 5, 6 -> SpiceOfLifeBerryConfig.CLIENT.hudIconSizeFiveOrSix.get();
            default -> SpiceOfLifeBerryConfig.CLIENT.hudIconSizeSevenOrEight.get();
        };
        return clamp(value, 1, 512);
    }

    private static int inventoryIconSize(int count) {
        int c = Math.max(1, Math.min(8, count));
        Integer advanced = advancedIntForCount(SpiceOfLifeBerryConfig.CLIENT.advancedInventoryIconSizeOverrides.get(), c, 1, 512);
        if (advanced != null) {
            return advanced;
        }
        int value = switch (c) {
            case 1 -> SpiceOfLifeBerryConfig.CLIENT.inventoryIconSizeOne.get();
            case 2 -> SpiceOfLifeBerryConfig.CLIENT.inventoryIconSizeTwo.get();
            case 3 -> SpiceOfLifeBerryConfig.CLIENT.inventoryIconSizeThree.get();
            case 4 -> SpiceOfLifeBerryConfig.CLIENT.inventoryIconSizeFour.get();
            case 5, 6 -> SpiceOfLifeBerryConfig.CLIENT.inventoryIconSizeFiveOrSix.get();
            default -> SpiceOfLifeBerryConfig.CLIENT.inventoryIconSizeSevenOrEight.get();
        };
        return clamp(value, 1, 512);
    }

    /**
     * Spacing shrinks by the reduction step for each icon past three, tightened by another 2 for
     * three icons and 4 for four; base 4 and step 1 give 4, 4, 2, −1, 2, 1 for one to six icons.
     * The floor is the configured minimum but at least −8, the ceiling 64.
     */
    private static int hudIconSpacingFor(int count) {
        int c = Math.max(1, Math.min(8, count));
        Integer advanced = advancedIntForCount(SpiceOfLifeBerryConfig.CLIENT.advancedHudIconSpacingOverrides.get(), c, -8, 64);
        if (advanced != null) {
            return advanced;
        }
        int base = SpiceOfLifeBerryConfig.CLIENT.baseHudIconSpacing.get();
        int step = SpiceOfLifeBerryConfig.CLIENT.hudSpacingReductionWhenManyItems.get();
        int min = SpiceOfLifeBerryConfig.CLIENT.minHudIconSpacing.get();
        int spacing = base - Math.max(0, c - 3) * step;
        // Slightly tighter 3-item and 4-item packings keep icons closer inside the cloud.
        if (c == 3) {
            spacing -= 2;
        }
        if (c == 4) {
            spacing -= 4;
        }
        return clamp(spacing, Math.max(min, -8), 64);
    }

    /**
     * Same rule as the HUD spacing without the three- and four-icon tightening, clamped between
     * the configured minimum and 64.
     */
    private static int inventoryIconSpacingFor(int count) {
        int c = Math.max(1, Math.min(8, count));
        Integer advanced = advancedIntForCount(SpiceOfLifeBerryConfig.CLIENT.advancedInventoryIconSpacingOverrides.get(), c, -8, 64);
        if (advanced != null) {
            return advanced;
        }
        int base = SpiceOfLifeBerryConfig.CLIENT.baseInventoryIconSpacing.get();
        int step = SpiceOfLifeBerryConfig.CLIENT.inventorySpacingReductionWhenManyItems.get();
        int min = SpiceOfLifeBerryConfig.CLIENT.minInventoryIconSpacing.get();
        return clamp(base - Math.max(0, c - 3) * step, min, 64);
    }

    /**
     * Overrides are strings such as "3=20"; the first trimmed entry starting with the count and
     * '=' decides. Its number is clamped to min..max, so "3=900" gives 512 for sizes. A first
     * match that fails to parse returns null and ends the search, so later entries for that count
     * are ignored.
     */
    private static Integer advancedIntForCount(List<? extends String> entries, int count, int min, int max) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        String prefix = count + "=";
        for (String raw : entries) {
            if (raw == null) {
                continue;
            }
            String value = raw.trim();
            if (!value.startsWith(prefix)) {
                continue;
            }
            try {
                return clamp(Integer.parseInt(value.substring(prefix.length()).trim()), min, max);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static void drawCloud(GuiGraphics graphics, int x, int y, int w, int h) {
        drawCloud(graphics, x, y, w, h, 1.0F);
    }

    /**
     * Alpha is the configured cloud opacity times the caller's multiplier, clamped to 0..1.
     */
    private static void drawCloud(GuiGraphics graphics, int x, int y, int w, int h, float alphaMultiplier) {
        float alpha = (float) Math.max(0.0D, Math.min(1.0D, SpiceOfLifeBerryConfig.CLIENT.cloudOpacity.get() * alphaMultiplier));
        int textureW = 32;
        int textureH = 32;

        // craving_cloud.png is a 32x32 icon with some transparent margin.
        // The visible cloud silhouette itself is approximately x=2..30 and y=5..22.
        // Draw using that visible bounding box so the configured scale behaves
        // like the actual cloud image.
        int srcX = 2;
        int srcY = 5;
        int srcW = 29;
        int srcH = 18;

        // Uniform fit into the requested visible-cloud bounds.
        float uniformScale = Math.max(0.01F, Math.min((float) w / (float) srcW, (float) h / (float) srcH));
        // The fit scale is the smaller of w / 29 and h / 18, so the region keeps its proportions;
        // 54 × 19 gives about 1.056, a 31 × 19 drawing and an 11-pixel left inset.
        int drawW = Math.round(srcW * uniformScale);
        int drawH = Math.round(srcH * uniformScale);
        int drawX = x + (w - drawW) / 2;
        int drawY = y + (h - drawH) / 2;

        graphics.pose().pushPose();
        graphics.pose().translate(drawX, drawY, 0.0F);
        graphics.pose().scale(uniformScale, uniformScale, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        // Drawn at (0, 0) after the translate and scale, copying only the source region out of the
        // 32 × 32 texture.
        graphics.blit(CLOUD_TEXTURE, 0, 0, srcX, srcY, srcW, srcH, textureW, textureH);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
    }

    private static void applyHudCloudTransform(GuiGraphics graphics, int cloudW, int cloudH, float cloudScale) {
        // Idle motion first, then shrink around the cloud center while it disappears.
        applyCloudIdleTransform(graphics);
        // A scale of 0.999 or more counts as full size and adds no transform.
        if (cloudScale >= 0.999F) {
            return;
        }
        graphics.pose().translate(cloudW / 2.0F, cloudH / 2.0F, 0.0F);
        graphics.pose().scale(cloudScale, cloudScale, 1.0F);
        graphics.pose().translate(-cloudW / 2.0F, -cloudH / 2.0F, 0.0F);
    }

    /**
     * Unlike drawCloud, this stretches the whole 32 × 32 texture to w × h, so a non-square box
     * distorts it.
     */
    private static void drawMiniCategoryCloud(GuiGraphics graphics, int x, int y, int w, int h, float alphaMultiplier) {
        float alpha = (float) Math.max(0.0D, Math.min(1.0D, SpiceOfLifeBerryConfig.CLIENT.cloudOpacity.get() * alphaMultiplier));
        float sx = w / 32.0F;
        float sy = h / 32.0F;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(sx, sy, 1.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        graphics.blit(CATEGORY_CLOUD_TEXTURE, 0, 0, 0.0F, 0.0F, 32, 32, 32, 32);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
    }

    /**
     * Background cloud for a category icon shown inline, 7 pixels larger than the icon (at least
     * 10) and centred on it; a 16-pixel icon at (20, 4) gets a 23-pixel cloud starting at (17, 1)
     * after rounding.
     */
    private static void drawInlineCategoryCloud(GuiGraphics graphics, float x, float y, float size, float alpha) {
        int cloudSize = Math.max(10, Math.round(size + 7.0F));
        int cloudX = Math.round(x + size / 2.0F - cloudSize / 2.0F);
        int cloudY = Math.round(y + size / 2.0F - cloudSize / 2.0F);
        drawMiniCategoryCloud(graphics, cloudX, cloudY, cloudSize, cloudSize, alpha);
    }

    /**
     * Translates by a sine on x and a cosine on y at 0.75 of the x frequency; with speed 0.5 the x
     * cycle lasts 2 seconds and y about 2.67. All three switches must be on, otherwise no offset
     * is applied.
     */
    private static void applyCloudIdleTransform(GuiGraphics graphics) {
        if (!SpiceOfLifeBerryConfig.CLIENT.hudAnimationsEnabled.get()
                || !SpiceOfLifeBerryConfig.CLIENT.hudIdleAnimationEnabled.get()
                || !SpiceOfLifeBerryConfig.CLIENT.animationUseSmoothSinCosMotion.get()) {
            return;
        }
        double nowSeconds = Util.getMillis() / 1000.0D;
        double speed = Math.max(0.0D, SpiceOfLifeBerryConfig.CLIENT.hudIdleSpeed.get());
        double idleX = Math.sin(nowSeconds * speed * Math.PI * 2.0D) * SpiceOfLifeBerryConfig.CLIENT.hudIdleMoveAmountX.get();
        double idleY = Math.cos(nowSeconds * speed * 0.75D * Math.PI * 2.0D) * SpiceOfLifeBerryConfig.CLIENT.hudIdleMoveAmountY.get();
        graphics.pose().translate((float) idleX, (float) idleY, 0.0F);
    }

    /**
     * Returns the offset instead of translating because the mini cloud and its separately
     * positioned icon both need it. Speed is 0.63 × idle speed + 0.047, the phases are shifted and
     * the amplitudes cut to 55% and 80%, so it does not move in step with the main cloud.
     */
    private static float[] categoryMiniIdleOffset(boolean layoutEditor) {
        if (layoutEditor) {
            return new float[]{0.0F, 0.0F};
        }
        if (!SpiceOfLifeBerryConfig.CLIENT.hudAnimationsEnabled.get()
                || !SpiceOfLifeBerryConfig.CLIENT.hudIdleAnimationEnabled.get()
                || !SpiceOfLifeBerryConfig.CLIENT.animationUseSmoothSinCosMotion.get()) {
            return new float[]{0.0F, 0.0F};
        }
        // Reuse the HUD idle settings, but phase and speed only the compact mini cloud.
        // Offsets are kept as floats rather than cast to whole pixels.
        double nowSeconds = Util.getMillis() / 1000.0D;
        double speed = Math.max(0.0D, SpiceOfLifeBerryConfig.CLIENT.hudIdleSpeed.get()) * 0.63D + 0.047D;
        double idleX = Math.sin(nowSeconds * speed * Math.PI * 2.0D + 1.7D) * SpiceOfLifeBerryConfig.CLIENT.hudIdleMoveAmountX.get() * 0.55D;
        double idleY = Math.cos(nowSeconds * speed * 1.17D * Math.PI * 2.0D + 0.9D) * SpiceOfLifeBerryConfig.CLIENT.hudIdleMoveAmountY.get() * 0.80D;
        return new float[]{(float) idleX, (float) idleY};
    }

    private static void applyCategoryMiniIdleTransform(GuiGraphics graphics) {
        float[] idle = categoryMiniIdleOffset(false);
        graphics.pose().translate(idle[0], idle[1], 0.0F);
    }

    /**
     * Icons under 0.1 pixels or nearly transparent are skipped. The eating motion scales about the
     * icon centre by shifting the corner by half the size change, so a 16-pixel icon at scale 1.25
     * becomes 20 pixels and moves 2 up and left.
     */
    private static void drawAnimatedHudItems(GuiGraphics graphics, List<HudIconRender> icons) {
        CurrentEatingIcon eating = currentEatingIcon();
        for (HudIconRender icon : icons) {
            if (icon.size() <= 0.1F || icon.alpha() <= 0.01F) {
                continue;
            }
            ItemStack stack = stackFromId(icon.entry().iconItemId());
            EatingIconMotion motion = eatingMotionForEntry(icon.entry(), eating, true);
            float drawSize = Math.max(0.0F, icon.size() * motion.scale());
            float drawX = icon.x() + motion.x() - (drawSize - icon.size()) / 2.0F;
            float drawY = icon.y() + motion.y() - (drawSize - icon.size()) / 2.0F;
            if (icon.entry().category()) {
                drawInlineCategoryCloud(graphics, drawX, drawY, drawSize, icon.alpha());
            }

            graphics.pose().pushPose();
            graphics.pose().translate(drawX, drawY, 0.0F);
            float scale = drawSize / 16.0F;
            graphics.pose().scale(scale, scale, 1.0F);
            // renderItem has no alpha parameter, so fading goes through the global shader colour,
            // which is reset right after each item.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, icon.alpha());
            graphics.renderItem(stack, 0, 0);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.pose().popPose();
        }
    }

    /**
     * Used by the layout editors: the same box layout as play, with no animation, tooltips or
     * checks, and at most eight icons.
     */
    private static void drawStaticItems(GuiGraphics graphics, List<CravingSyncPayload.Entry> entries, int x, int y, int w, int h, int size, int spacing, int rowSpacing, int itemXOffset, int itemYOffset, boolean hudLayout) {
        int count = Math.min(8, entries.size());
        if (count <= 0) {
            return;
        }
        List<IconBox> boxes = layoutBoxes(count, x, y, w, h, size, spacing, rowSpacing, itemXOffset, itemYOffset, hudLayout);
        for (int i = 0; i < count; i++) {
            CravingSyncPayload.Entry entry = entries.get(i);
            IconBox box = boxes.get(i);
            ItemStack stack = stackFromId(entry.iconItemId());
            if (entry.category()) {
                drawInlineCategoryCloud(graphics, box.x, box.y, box.size, 1.0F);
            }
            graphics.pose().pushPose();
            graphics.pose().translate(box.x, box.y, 0.0F);
            float scale = box.size / 16.0F;
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.renderItem(stack, 0, 0);
            graphics.pose().popPose();
        }
    }

    /**
     * Draws up to eight icons with appear, eating and check animations and returns a tooltip for
     * the icon under the mouse; when boxes overlap, the last one wins. The hit test uses the
     * unanimated box, so an icon stays hoverable while it shakes.
     */
    private static PendingTooltip drawItems(GuiGraphics graphics, List<CravingSyncPayload.Entry> entries, Set<String> completed, int x, int y, int w, int h, int size, boolean showCompleted, int mouseX, int mouseY, int spacing, int rowSpacing, int itemXOffset, int itemYOffset) {
        int count = Math.min(8, entries.size());
        if (count <= 0) {
            return null;
        }

        PendingTooltip tooltip = null;
        List<IconBox> boxes = layoutBoxes(count, x, y, w, h, size, spacing, rowSpacing, itemXOffset, itemYOffset);
        CurrentEatingIcon eating = currentEatingIcon();
        for (int i = 0; i < count; i++) {
            CravingSyncPayload.Entry entry = entries.get(i);
            IconBox box = boxes.get(i);
            ItemStack stack = stackFromId(entry.iconItemId());
            boolean done = completed.contains(entry.id());
            // Completed entries never shake while eating.
            EatingIconMotion motion = done ? EatingIconMotion.NONE : eatingMotionForEntry(entry, eating, false);
            // Appearance is staggered by icon index from the screen opening: each icon grows from
            // 72% and drops 6 pixels into place while fading in.
            float appear = INVENTORY_CHECKMARKS.itemAppearProgress(i);
            float appearScale = lerp(0.72F, 1.0F, appear);
            float appearYOffset = lerp(-6.0F, 0.0F, appear);
            float drawSize = Math.max(0.0F, box.size * motion.scale() * appearScale);
            float drawX = box.x + motion.x() - (drawSize - box.size) / 2.0F;
            float drawY = box.y + motion.y() + appearYOffset - (drawSize - box.size) / 2.0F;
            if (entry.category()) {
                drawInlineCategoryCloud(graphics, drawX, drawY, drawSize, Math.max(0.0F, Math.min(1.0F, appear)));
            }

            graphics.pose().pushPose();
            graphics.pose().translate(drawX, drawY, 0.0F);
            float scale = drawSize / 16.0F;
            graphics.pose().scale(scale, scale, 1.0F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Math.max(0.0F, Math.min(1.0F, appear)));
            graphics.renderItem(stack, 0, 0);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.pose().popPose();

            if (showCompleted && mouseX >= box.x && mouseX <= box.x + box.size && mouseY >= box.y && mouseY <= box.y + box.size) {
                if (entry.category()) {
                    tooltip = new PendingTooltip(categoryTooltipLines(entry), null);
                } else {
                    tooltip = new PendingTooltip(null, stack);
                }
            }
        }

        // Checks are drawn in a second pass so each sits above every icon, and landing particles
        // follow last.
        if (showCompleted) {
            for (int i = 0; i < count; i++) {
                CravingSyncPayload.Entry entry = entries.get(i);
                if (completed.contains(entry.id())) {
                    IconBox box = boxes.get(i);
                    // Each target is 7 pixels in from the box's right edge and 2 above its top.
                    drawCompletionCheck(graphics, entry.id(), box.x + box.size - 7, box.y - 2);
                }
            }
            INVENTORY_CHECKMARKS.drawLandingParticles(graphics);
        }

        return tooltip;
    }

    /**
     * Shows up to three step symbols, or a translated done/required text beyond that. done is
     * clamped to 0..required, so a streak above the requirement shows as full. The streak scale
     * works about the point 5 pixels below the row's top centre.
     */
    private static PendingTooltip drawDetailedStreak(GuiGraphics graphics, int centerX, int y, int mouseX, int mouseY) {
        int required = Math.max(1, SpiceOfLifeBerryClientState.streakRequired());
        int done = Math.max(0, Math.min(required, SpiceOfLifeBerryClientState.streak()));
        double streakScale = Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.inventoryStreakScale.get());

        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y + 5.0F, 0.0F);
        graphics.pose().scale((float) streakScale, (float) streakScale, 1.0F);
        graphics.pose().translate(-centerX, -(y + 5.0F), 0.0F);

        if (required <= 3) {
            int width = circleRowWidth(required);
            int startX = centerX - width / 2;
            drawCircleRow(graphics, startX, y, required, done, false);
        } else {
            Component label = Component.translatable("spice_of_life_berry.streak.short", done, required);
            String text = label.getString();
            int width = Minecraft.getInstance().font.width(text);
            int startX = centerX - width / 2;
            graphics.drawString(Minecraft.getInstance().font, label, startX, y, 0xFF606060, false);
        }

        graphics.pose().popPose();
        return null;
    }

    /**
     * Same layout as the streak, for rest days: symbols while the total is three or fewer,
     * otherwise a text with the days left; a total of two with one day left draws one filled and
     * one empty symbol.
     */
    private static PendingTooltip drawRestIndicator(GuiGraphics graphics, int centerX, int centerY, int mouseX, int mouseY) {
        int total = Math.max(1, SpiceOfLifeBerryClientState.restDaysTotal());
        int rest = Math.max(0, Math.min(total, SpiceOfLifeBerryClientState.restDaysRemaining()));
        double streakScale = Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.inventoryStreakScale.get());
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, centerY + 5.0F, 0.0F);
        graphics.pose().scale((float) streakScale, (float) streakScale, 1.0F);
        graphics.pose().translate(-centerX, -(centerY + 5.0F), 0.0F);
        if (total <= 3) {
            int width = circleRowWidth(total);
            int startX = centerX - width / 2;
            drawCircleRow(graphics, startX, centerY, total, rest, true);
        } else {
            Component label = Component.translatable("spice_of_life_berry.streak.reward_short", rest);
            String text = label.getString();
            int width = Minecraft.getInstance().font.width(text);
            int startX = centerX - width / 2;
            graphics.drawString(Minecraft.getInstance().font, label, startX, centerY, 0xFF5F7280, false);
        }
        graphics.pose().popPose();
        return null;
    }

    /**
     * Filled slots use a darker grey and empty ones a lighter grey. While the streak or rest
     * animation runs and ease-in-out is on, the last filled slot grows from 55% and fades in, its
     * alpha replacing the colour's top byte.
     */
    private static void drawCircleRow(GuiGraphics graphics, int x, int y, int total, int filled, boolean restColor) {
        int step = circleStep();
        int transitionMs = animationDurationMs(SpiceOfLifeBerryConfig.CLIENT.hudRelayoutDurationTicks.get(), SpiceOfLifeBerryConfig.CLIENT.animationUseEaseInOut.get());
        float indicatorProgress = restColor
                ? smoothStep(SpiceOfLifeBerryClientState.restAnimationProgress(transitionMs))
                : smoothStep(SpiceOfLifeBerryClientState.streakAnimationProgress(transitionMs));
        for (int i = 0; i < total; i++) {
            boolean full = i < filled;
            String symbol = full ? (restColor ? "■" : "◆") : "◇";
            int color = full ? 0xFF3A3A3A : 0xFF6B6B6B;
            float scale = 1.0F;
            int alpha = 0xFF;
            if (i == filled - 1 && indicatorProgress < 1.0F && SpiceOfLifeBerryConfig.CLIENT.animationUseEaseInOut.get()) {
                scale = lerp(0.55F, 1.0F, indicatorProgress);
                alpha = Math.max(0, Math.min(255, Math.round(255.0F * indicatorProgress)));
                color = (alpha << 24) | (color & 0x00FFFFFF);
            }
            graphics.pose().pushPose();
            // Each symbol scales about a point 3 pixels right and 4 down from where its text is
            // drawn.
            graphics.pose().translate(x + i * step + 3.0F, y + 4.0F, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.pose().translate(-(x + i * step + 3.0F), -(y + 4.0F), 0.0F);
            graphics.drawString(Minecraft.getInstance().font, symbol, x + i * step, y, color, false);
            graphics.pose().popPose();
        }
    }

    /**
     * Symbol pitch is 7 pixels plus the configured spacing, never below 6.
     */
    private static int circleStep() {
        return Math.max(6, 7 + SpiceOfLifeBerryConfig.CLIENT.inventoryStreakSpacing.get());
    }

    /**
     * Width from the first symbol's left to the last symbol's assumed 7-pixel right edge; three
     * symbols at step 7 give 7 + 2 × 7 = 21.
     */
    private static int circleRowWidth(int total) {
        if (total <= 0) {
            return 0;
        }
        return 7 + (total - 1) * circleStep();
    }

    /**
     * The animation may hide the check until its delayed start or return a position along its
     * flight instead of the target.
     */
    private static void drawCompletionCheck(GuiGraphics graphics, String id, int x, int y) {
        InventoryCheckmarkAnimation.CheckmarkFrame frame = INVENTORY_CHECKMARKS.frame(id, x, y);
        if (!frame.visible()) {
            return;
        }
        drawCheckTexture(graphics, frame.x(), frame.y(), COMPLETION_CHECK_W, COMPLETION_CHECK_H, frame.scale(), frame.alpha());
    }

    /**
     * The trail is drawn before the check so the check itself stays on top.
     */
    private static void drawFinalCheckmark(GuiGraphics graphics, int cloudW, int cloudH) {
        InventoryCheckmarkAnimation.FinalCheckmarkFrame frame = INVENTORY_CHECKMARKS.finalFrame(cloudW, cloudH);
        if (!frame.visible()) {
            return;
        }
        drawFinalCheckmarkTrail(graphics, frame);
        drawCheckTexture(graphics, frame.x(), frame.y(), frame.w(), frame.h(), frame.scale(), frame.alpha());
    }

    /**
     * A trail appears only while the big check is flying and visible and its flight spans at least
     * 4 pixels.
     */
    private static void drawFinalCheckmarkTrail(GuiGraphics graphics, InventoryCheckmarkAnimation.FinalCheckmarkFrame frame) {
        if (!SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkTrailEnabled.get() || !frame.flying() || frame.alpha() <= 0.05F) {
            return;
        }

        float totalDx = frame.targetX() - frame.startX();
        float totalDy = frame.targetY() - frame.startY();
        float totalDistance = (float) Math.sqrt(totalDx * totalDx + totalDy * totalDy);
        if (totalDistance < 4.0F) {
            return;
        }

        // Trail length follows the average flight speed (total distance over the configured
        // flight duration), clamped to the configured minimum and maximum length.
        float durationSeconds = Math.max(0.01F, (float) SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkFlyDurationSeconds.get().doubleValue());
        float velocity = totalDistance / durationSeconds;
        float wanted = velocity * (float) SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkTrailMultiplier.get().doubleValue();
        float trailLength = Math.max(
                SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkMinTrailLength.get(),
                Math.min(SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkMaxTrailLength.get(), wanted)
        );
        if (trailLength <= 0.5F) {
            return;
        }

        float dirX = totalDx / totalDistance;
        float dirY = totalDy / totalDistance;
        // The copy count follows the trail length so the tail stays continuous
        // instead of showing separate dots.
        int copies = Math.max(2, Math.min(16, (int) Math.ceil(trailLength / 6.0F)));
        float fadeStrength = (float) Math.max(0.0D, Math.min(1.0D, SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkTrailFadeStrength.get().doubleValue()));
        // A 25-pixel trail uses ceil(25 / 6) = 5 copies at 5/6 down to 1/6 of the length behind
        // the check. Alpha is 0.28 × fade strength × (1 − back), so copies fade toward the tail,
        // and farther copies are up to 6% larger.
        for (int i = copies; i >= 1; i--) {
            float back = (float) i / (copies + 1);
            float distanceBack = trailLength * back;
            float smearX = frame.x() - dirX * distanceBack;
            float smearY = frame.y() - dirY * distanceBack;
            float alpha = frame.alpha() * (0.28F * fadeStrength * (1.0F - back));
            float scale = frame.scale() * (1.0F + back * 0.06F);
            drawCheckTexture(graphics, smearX, smearY, frame.w(), frame.h(), scale, alpha);
        }
    }

    /**
     * Used for the mini category cloud: the check flies in once from 32 pixels left and 18 up,
     * starting on the first frame it is drawn, shrinking from 1.45 to 1. The start time is kept
     * until the category stops being completed, after which the flight replays.
     */
    private static void drawCategoryCompletionCheck(GuiGraphics graphics, String id, int targetX, int targetY, float cloudAlpha) {
        if (cloudAlpha <= 0.01F) {
            return;
        }
        long now = Util.getMillis();
        long start = CATEGORY_CHECK_STARTED.computeIfAbsent(id, ignored -> now);
        int durationMs = Math.max(1, checkmarkPreviewFlyDurationMs());
        float raw = progress(now, start, durationMs);
        float travel = smoothStep(Math.min(1.0F, raw));
        float x = lerp(targetX - 32.0F, targetX, travel);
        float y = lerp(targetY - 18.0F, targetY, travel);
        float scale = raw < 1.0F ? lerp(1.45F, 1.0F, travel) : 1.0F;
        drawCheckTexture(graphics, x, y, COMPLETION_CHECK_W, COMPLETION_CHECK_H, scale, Math.max(0.0F, Math.min(1.0F, cloudAlpha)));
    }

    /**
     * Configured fly time in milliseconds, at least 10 ms because of the 0.01 s floor.
     */
    private static int checkmarkPreviewFlyDurationMs() {
        return Math.max(1, (int) Math.round(Math.max(0.01D, SpiceOfLifeBerryConfig.CLIENT.checkmarkFlyDurationSeconds.get()) * 1000.0D));
    }

    /**
     * Scales about the check's centre and draws at z 260 so it stays above items in the cloud; w
     * and h stretch the 11 × 10 texture, for example to 54 × 49 for the final check.
     */
    private static void drawCheckTexture(GuiGraphics graphics, float x, float y, int w, int h, float scale, float alpha) {
        if (alpha <= 0.01F || scale <= 0.01F) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(x + w / 2.0F, y + h / 2.0F, 260.0F);
        graphics.pose().scale((w / (float) COMPLETION_CHECK_W) * scale, (h / (float) COMPLETION_CHECK_H) * scale, 1.0F);
        graphics.pose().translate(-COMPLETION_CHECK_W / 2.0F, -COMPLETION_CHECK_H / 2.0F, 0.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        graphics.blit(COMPLETION_CHECK_TEXTURE, 0, 0, 0.0F, 0.0F, COMPLETION_CHECK_W, COMPLETION_CHECK_H, COMPLETION_CHECK_W, COMPLETION_CHECK_H);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
    }

    private static void applyInventoryCheckmarkShake(GuiGraphics graphics) {
        InventoryCheckmarkAnimation.ShakeOffset shake = INVENTORY_CHECKMARKS.shakeOffset();
        if (shake.x() == 0.0F && shake.y() == 0.0F) {
            return;
        }
        graphics.pose().translate(shake.x(), shake.y(), 0.0F);
    }

    /**
     * Fallback ids are used when the config value is blank or does not parse; volume is clamped to
     * 0..2 and pitch to 0.25..2.
     */
    private static void playCheckmarkLandingSound() {
        if (!SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundEnabled.get()) {
            return;
        }
        String raw = SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSound.get();
        ResourceLocation parsedId = ResourceLocation.tryParse(raw == null || raw.isBlank() ? "minecraft:entity.chicken.egg" : raw.trim());
        ResourceLocation id = parsedId == null ? ResourceLocation.fromNamespaceAndPath("minecraft", "entity.chicken.egg") : parsedId;
        playLocalUiSound(id, (float) Math.max(0.0D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundVolume.get())), (float) Math.max(0.25D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundPitch.get())));
    }

    /**
     * Shares the pitch setting of the regular checkmark sound and uses the final checkmark volume.
     */
    private static void playFinalCheckmarkSound() {
        if (!SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundEnabled.get()) {
            return;
        }
        String raw = SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkSound.get();
        ResourceLocation parsedId = ResourceLocation.tryParse(raw == null || raw.isBlank() ? "minecraft:entity.firework_rocket.blast" : raw.trim());
        ResourceLocation id = parsedId == null ? ResourceLocation.fromNamespaceAndPath("minecraft", "entity.firework_rocket.blast") : parsedId;
        playLocalUiSound(id, (float) Math.max(0.0D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkSoundVolume.get())), (float) Math.max(0.25D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundPitch.get())));
    }

    /**
     * Turning sounds off also stops a running flight loop. Volume is 55% of the final checkmark
     * volume, capped at 1.5.
     */
    private static void startFinalCheckmarkFlightSound() {
        if (!SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundEnabled.get()) {
            stopFinalCheckmarkFlightSound();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        if (activeFinalCheckmarkFlightSound != null) {
            return;
        }
        ResourceLocation soundId = ResourceLocation.fromNamespaceAndPath("minecraft", "item.elytra.flying");
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(soundId)
                .orElseGet(() -> SoundEvent.createVariableRangeEvent(soundId));
        float volume = (float) Math.max(0.0D, Math.min(1.5D, SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkSoundVolume.get() * 0.55D));
        float pitch = (float) Math.max(0.25D, Math.min(2.0D, SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationSoundPitch.get()));
        activeFinalCheckmarkFlightSound = new FinalCheckmarkFlightSound(mc, sound, volume, pitch);
        mc.getSoundManager().play(activeFinalCheckmarkFlightSound);
    }

    /**
     * Clears the field after stopping so the next flight can start a new instance.
     */
    private static void stopFinalCheckmarkFlightSound() {
        if (activeFinalCheckmarkFlightSound == null) {
            return;
        }
        activeFinalCheckmarkFlightSound.requestStop();
        activeFinalCheckmarkFlightSound = null;
    }

    /**
     * Unregistered ids get a new variable-range event, as in playDesiredFoodSound; with no world
     * or player nothing plays.
     */
    private static void playLocalUiSound(ResourceLocation soundId, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getOptional(soundId)
                .orElseGet(() -> SoundEvent.createVariableRangeEvent(soundId));
        mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(), sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * Looping sound that follows the player and stops itself once the player is gone or no cloud
     * screen is open. It clears the shared field only while it is still the active instance, so a
     * newer sound keeps its reference.
     */
    private static final class FinalCheckmarkFlightSound extends AbstractTickableSoundInstance {
        private final Minecraft minecraft;

        FinalCheckmarkFlightSound(Minecraft minecraft, SoundEvent sound, float volume, float pitch) {
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.minecraft = minecraft;
            // Loops with no delay between repeats.
            this.looping = true;
            this.delay = 0;
            this.volume = volume;
            this.pitch = pitch;
            if (minecraft.player != null) {
                this.x = minecraft.player.getX();
                this.y = minecraft.player.getY();
                this.z = minecraft.player.getZ();
            }
        }

        void requestStop() {
            this.stop();
        }

        @Override
        public void tick() {
            if (minecraft.player == null || !isInventoryCloudScreen(minecraft.screen)) {
                requestStop();
                if (activeFinalCheckmarkFlightSound == this) {
                    activeFinalCheckmarkFlightSound = null;
                }
                return;
            }
            this.x = minecraft.player.getX();
            this.y = minecraft.player.getY();
            this.z = minecraft.player.getZ();
        }
    }

    private static void blitAnimatedIcon(GuiGraphics graphics, ResourceLocation texture, int x, int y, int w, int h, float scale, float alpha) {
        if (alpha <= 0.01F || scale <= 0.01F) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(x + w / 2.0F, y + h / 2.0F, 260.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.pose().translate(-w / 2.0F, -h / 2.0F, 0.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        graphics.blit(texture, 0, 0, 0.0F, 0.0F, w, h, w, h);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.pose().popPose();
    }

    /**
     * Progress comes from the remaining use ticks and the ticks already used: 8 ticks into a
     * 32-tick meal leaves 24, so progress is 1 − 24/32 = 0.25. Returns null while the player is
     * not using an item.
     */
    private static CurrentEatingIcon currentEatingIcon() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isUsingItem()) {
            return null;
        }
        ItemStack stack = mc.player.getUseItem();
        if (stack.isEmpty()) {
            return null;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return null;
        }
        int remainingRaw = Math.max(0, mc.player.getUseItemRemainingTicks());
        int duration = Math.max(1, remainingRaw + Math.max(0, mc.player.getTicksUsingItem()));
        int remaining = Math.max(0, Math.min(duration, remainingRaw));
        float eatProgress = 1.0F - ((float) remaining / (float) duration);
        return new CurrentEatingIcon(itemId.toString(), Math.max(0.0F, Math.min(1.0F, eatProgress)));
    }

    /**
     * Only a non-category entry whose id equals the used item's registry id moves, and only with
     * the animation, the matching cloud's switch and sin/cos motion on. Shake amplitude and speed
     * ease from base to final values; y shakes at 1.3 × the x frequency with 60% amplitude. The
     * pulse grows with progress, and scale is clamped to 0.75..1.35.
     */
    private static EatingIconMotion eatingMotionForEntry(CravingSyncPayload.Entry entry, CurrentEatingIcon eating, boolean hud) {
        if (eating == null || entry.category() || !entry.id().equals(eating.itemId())) {
            return EatingIconMotion.NONE;
        }
        if (!SpiceOfLifeBerryConfig.CLIENT.eatingIconAnimationEnabled.get()) {
            return EatingIconMotion.NONE;
        }
        if (hud && !SpiceOfLifeBerryConfig.CLIENT.eatingIconApplyToHudCloud.get()) {
            return EatingIconMotion.NONE;
        }
        if (!hud && !SpiceOfLifeBerryConfig.CLIENT.eatingIconApplyToInventoryCloud.get()) {
            return EatingIconMotion.NONE;
        }
        if (!SpiceOfLifeBerryConfig.CLIENT.animationUseSmoothSinCosMotion.get()) {
            return EatingIconMotion.NONE;
        }

        float eased = smoothStep(eating.progress());
        double nowSeconds = Util.getMillis() / 1000.0D;
        double strength = SpiceOfLifeBerryConfig.CLIENT.eatingIconShakeEnabled.get()
                ? lerp((float) SpiceOfLifeBerryConfig.CLIENT.eatingIconBaseShakeAmplitude.get().doubleValue(), (float) SpiceOfLifeBerryConfig.CLIENT.eatingIconFinalShakeAmplitude.get().doubleValue(), eased)
                : 0.0D;
        double speed = lerp((float) SpiceOfLifeBerryConfig.CLIENT.eatingIconBaseShakeSpeed.get().doubleValue(), (float) SpiceOfLifeBerryConfig.CLIENT.eatingIconFinalShakeSpeed.get().doubleValue(), eased);
        double angle = nowSeconds * speed * Math.PI * 2.0D;
        float shakeX = (float) (Math.sin(angle) * strength);
        float shakeY = (float) (Math.cos(angle * 1.3D) * strength * 0.6D);
        float scale = 1.0F;
        if (SpiceOfLifeBerryConfig.CLIENT.eatingIconAllowScalePulse.get()) {
            float pulseAmount = (float) SpiceOfLifeBerryConfig.CLIENT.eatingIconScalePulseAmount.get().doubleValue();
            scale += (float) Math.sin(nowSeconds * Math.max(0.1D, speed * 0.85D) * Math.PI * 2.0D) * pulseAmount * eased;
        }
        return new EatingIconMotion(shakeX, shakeY, Math.max(0.75F, Math.min(1.35F, scale)));
    }

    private static int itemRowBottom(int count, int x, int y, int w, int h, int requestedSize, int requestedGap, int requestedRowGap, int itemXOffset, int itemYOffset) {
        List<IconBox> boxes = layoutBoxes(Math.min(8, count), x, y, w, h, requestedSize, requestedGap, requestedRowGap, itemXOffset, itemYOffset);
        int bottom = y + h / 2;
        for (IconBox box : boxes) {
            bottom = Math.max(bottom, box.y + box.size);
        }
        return bottom;
    }

    private static List<IconBox> layoutBoxes(int count, int x, int y, int w, int h, int requestedSize, int requestedGap, int requestedRowGap, int itemXOffset, int itemYOffset) {
        return layoutBoxes(count, x, y, w, h, requestedSize, requestedGap, requestedRowGap, itemXOffset, itemYOffset, false);
    }

    /**
     * Lays out up to eight square boxes: one centred row for four or fewer, otherwise four on top
     * and the rest below. Gaps are clamped to at least −(size − 1) so neighbours never fully
     * overlap. Six 16-pixel icons with gap 2 in an 80-wide box give a 70-wide first row starting 5
     * in and a 34-wide second row starting 23 in.
     */
    private static List<IconBox> layoutBoxes(int count, int x, int y, int w, int h, int requestedSize, int requestedGap, int requestedRowGap, int itemXOffset, int itemYOffset, boolean hudLayout) {
        List<IconBox> boxes = new ArrayList<>();
        count = Math.max(0, Math.min(8, count));
        if (count <= 0) {
            return boxes;
        }

        int size = Math.max(1, requestedSize);
        int gap = clamp(requestedGap, -Math.max(0, size - 1), 512);
        int rowGap = clamp(requestedRowGap, -Math.max(0, size - 1), 512);

        int rows = count <= 4 ? 1 : 2;
        int firstRow = rows == 1 ? count : 4;
        int secondRow = rows == 1 ? 0 : count - 4;
        int totalH = rows * size + Math.max(0, rows - 1) * rowGap;
        // Rows are centred vertically in h, then shifted by the item Y offset.
        int startY = y + (h - totalH) / 2 + itemYOffset;
        int firstRowY = startY;
        int secondRowY = startY + size + rowGap;
        if (hudLayout && rows == 2) {
            // Only the HUD two-row layout moves its rows one pixel further apart.
            firstRowY -= 1;
            secondRowY += 1;
        }

        addLayoutRow(boxes, firstRow, x, w, size, gap, firstRowY, itemXOffset);
        if (secondRow > 0) {
            addLayoutRow(boxes, secondRow, x, w, size, gap, secondRowY, itemXOffset);
        }
        return boxes;
    }

    /**
     * Each row is centred horizontally in w, then shifted by the item X offset.
     */
    private static void addLayoutRow(List<IconBox> boxes, int rowCount, int x, int w, int size, int gap, int rowY, int itemXOffset) {
        if (rowCount <= 0) {
            return;
        }
        int totalW = rowCount * size + Math.max(0, rowCount - 1) * gap;
        int startX = x + (w - totalW) / 2 + itemXOffset;
        for (int i = 0; i < rowCount; i++) {
            boxes.add(new IconBox(startX + i * (size + gap), rowY, size));
        }
    }

    /** Non-category entries. */
    private static List<CravingSyncPayload.Entry> nonCategoryEntries(List<CravingSyncPayload.Entry> source) {
        ArrayList<CravingSyncPayload.Entry> out = new ArrayList<>();
        for (CravingSyncPayload.Entry entry : source) {
            if (!entry.category()) {
                out.add(entry);
            }
        }
        return List.copyOf(out);
    }

    /** Category trackers that are still unfinished, or briefly visible after finishing for their checklist animation. */
    private static List<CravingSyncPayload.Entry> categoryEntriesForMiniCloud(List<CravingSyncPayload.Entry> source, boolean forceLayoutPreview) {
        ArrayList<CravingSyncPayload.Entry> out = new ArrayList<>();
        Set<String> completed = SpiceOfLifeBerryClientState.completed();
        for (CravingSyncPayload.Entry entry : source) {
            if (!entry.category()) {
                continue;
            }
            // A category that is no longer completed loses its check start time, so its check
            // flies again if it is completed later.
            if (!completed.contains(entry.id())) {
                CATEGORY_CHECK_STARTED.remove(entry.id());
            }
            // Unfinished category trackers stay visible. Finished categories are only kept
            // while their fade-out is still running.
            if (forceLayoutPreview || !completed.contains(entry.id()) || categoryMiniVisibility(entry.id()) > 0.01F) {
                out.add(entry);
            }
        }
        // The preview always has one category to position, using a placeholder entry when none
        // exists.
        if (forceLayoutPreview && out.isEmpty()) {
            out.add(new CravingSyncPayload.Entry(
                    "category:layout_preview",
                    "minecraft:apple",
                    Component.translatable("spice_of_life_berry.layout_editor.preview_category").getString(),
                    Component.translatable("spice_of_life_berry.layout_editor.preview_category.description").getString(),
                    true
            ));
        }
        return List.copyOf(out);
    }

    /**
     * Unfinished categories fade in over the relayout time from the first frame they were seen;
     * completed ones fade out over the icon-disappear time using completion progress held in
     * client state. A switched-off animation gives a 0 duration, raised to 1 ms, so the change is
     * instant.
     */
    private static float categoryMiniVisibility(String id) {
        long now = Util.getMillis();
        Set<String> completed = SpiceOfLifeBerryClientState.completed();
        if (!completed.contains(id)) {
            CATEGORY_CHECK_STARTED.remove(id);
            long first = CATEGORY_FIRST_SEEN.computeIfAbsent(id, ignored -> now);
            int appearMs = animationDurationMs(SpiceOfLifeBerryConfig.CLIENT.hudRelayoutDurationTicks.get(), SpiceOfLifeBerryConfig.CLIENT.hudSmoothRelayoutEnabled.get());
            return smoothStep(progress(now, first, Math.max(1, appearMs)));
        }
        int fadeMs = animationDurationMs(SpiceOfLifeBerryConfig.CLIENT.hudIconDisappearDurationTicks.get(), SpiceOfLifeBerryConfig.CLIENT.hudIconDisappearAnimationEnabled.get());
        float done = SpiceOfLifeBerryClientState.completedAnimationProgress(id, Math.max(1, fadeMs));
        return 1.0F - smoothStep(done);
    }

    private static List<CravingSyncPayload.Entry> categoryEntries(List<CravingSyncPayload.Entry> source) {
        ArrayList<CravingSyncPayload.Entry> out = new ArrayList<>();
        for (CravingSyncPayload.Entry entry : source) {
            if (entry.category()) {
                out.add(entry);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Keeps the first eight entries in their order and returns an unmodifiable list.
     */
    private static List<CravingSyncPayload.Entry> capEntriesForCloud(List<CravingSyncPayload.Entry> source) {
        ArrayList<CravingSyncPayload.Entry> out = new ArrayList<>(8);
        for (CravingSyncPayload.Entry entry : source) {
            if (out.size() < 8) out.add(entry);
        }
        return List.copyOf(out);
    }

    /** Detects older right-side HUD category offsets so they resolve to the current default. */
    private static boolean isOldHudRightCategoryDefault() {
        return SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetX.get() == 60
                && SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetY.get() == -24
                && SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetX.get() == 66
                && SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetY.get() == -18;
    }

    /** Detects older left-side HUD category offsets so they resolve to the current default. */
    private static boolean isOldHudLeftAbsoluteCategoryDefault() {
        return (SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetX.get() == -26
                        && SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetY.get() == -24
                        && SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetX.get() == -22
                        && SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetY.get() == -18)
                || (SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetX.get() == -20
                        && (SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetY.get() == -24 || SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetY.get() == -27)
                        && SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetX.get() == 6
                        && SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetY.get() == 5)
                || (SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetX.get() == -10
                        && SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetY.get() == -27
                        && SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetX.get() == -3
                        && SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetY.get() == -22);
    }

    /** Detects old HUD item offsets that should now resolve to the centered layout. */
    private static boolean isOldHudItemsDefault() {
        int itemX = SpiceOfLifeBerryConfig.CLIENT.hudItemsXOffset.get();
        int itemY = SpiceOfLifeBerryConfig.CLIENT.hudItemsYOffset.get();
        return (itemX == 6 && itemY == -24)
                || (itemX == 6 && itemY == -29)
                || (itemX == 26 && itemY == -29)
                || (itemX == 0 && itemY == -5);
    }

    /**
     * When any recognised old pair is stored, both axes switch to the centred values −1 and 1;
     * other values are used as set.
     */
    private static int effectiveHudItemsXOffset() {
        int itemX = SpiceOfLifeBerryConfig.CLIENT.hudItemsXOffset.get();
        if (isOldHudItemsDefault()) {
            return -1;
        }
        return itemX;
    }

    private static int effectiveHudItemsYOffset() {
        int itemY = SpiceOfLifeBerryConfig.CLIENT.hudItemsYOffset.get();
        if (isOldHudItemsDefault()) {
            return 1;
        }
        return itemY;
    }

    /**
     * Old default sets from either detector resolve to (−10, −1) for the mini cloud and (−3, 5)
     * for its icon.
     */
    private static int effectiveHudCategoryOffsetX() {
        return isOldHudRightCategoryDefault() || isOldHudLeftAbsoluteCategoryDefault()
                ? -10
                : SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetX.get();
    }

    private static int effectiveHudCategoryOffsetY() {
        return isOldHudRightCategoryDefault() || isOldHudLeftAbsoluteCategoryDefault()
                ? -1
                : SpiceOfLifeBerryConfig.CLIENT.hudCategoryOffsetY.get();
    }

    private static int effectiveHudCategoryIconOffsetX() {
        return isOldHudRightCategoryDefault() || isOldHudLeftAbsoluteCategoryDefault()
                ? -3
                : SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetX.get();
    }

    private static int effectiveHudCategoryIconOffsetY() {
        return isOldHudRightCategoryDefault() || isOldHudLeftAbsoluteCategoryDefault()
                ? 5
                : SpiceOfLifeBerryConfig.CLIENT.hudCategoryIconOffsetY.get();
    }

    /** Detects the older right-side inventory category position so it can be migrated without overwriting custom values. */
    private static boolean isOldInventoryRightCategoryDefault() {
        return SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetX.get() == 92
                && SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetY.get() == 0
                && SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetX.get() == 98
                && SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetY.get() == 6;
    }

    /** Detects older left-side inventory category defaults. */
    private static boolean isOldInventoryLeftAbsoluteCategoryDefault() {
        return (SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetX.get() == -30
                && SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetY.get() == 0
                && SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetX.get() == -26
                && SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetY.get() == 6)
                || (SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetX.get() == -30
                && SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetY.get() == 0
                && SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetX.get() == 6
                && SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetY.get() == 6);
    }

    private static boolean isOldInventoryItemsDefault() {
        return SpiceOfLifeBerryConfig.CLIENT.inventoryItemsXOffset.get() == 0
                && SpiceOfLifeBerryConfig.CLIENT.inventoryItemsYOffset.get() == -2;
    }

    /**
     * An old (0, −2) pair resolves to (−1, −1).
     */
    private static int effectiveInventoryItemsXOffset() {
        return isOldInventoryItemsDefault() ? -1 : SpiceOfLifeBerryConfig.CLIENT.inventoryItemsXOffset.get();
    }

    private static int effectiveInventoryItemsYOffset() {
        return isOldInventoryItemsDefault() ? -1 : SpiceOfLifeBerryConfig.CLIENT.inventoryItemsYOffset.get();
    }

    /**
     * Old default sets resolve to (−25, 4) for the mini cloud and (−18, 10) for its icon.
     */
    private static int effectiveInventoryCategoryOffsetX() {
        return isOldInventoryRightCategoryDefault() || isOldInventoryLeftAbsoluteCategoryDefault()
                ? -25
                : SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetX.get();
    }

    private static int effectiveInventoryCategoryOffsetY() {
        return isOldInventoryRightCategoryDefault() || isOldInventoryLeftAbsoluteCategoryDefault()
                ? 4
                : SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryOffsetY.get();
    }

    private static int effectiveInventoryCategoryIconOffsetX() {
        return isOldInventoryRightCategoryDefault() || isOldInventoryLeftAbsoluteCategoryDefault()
                ? -18
                : SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetX.get();
    }

    private static int effectiveInventoryCategoryIconOffsetY() {
        return isOldInventoryRightCategoryDefault() || isOldInventoryLeftAbsoluteCategoryDefault()
                ? 10
                : SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryIconOffsetY.get();
    }

    /**
     * Mini cloud side is 24 pixels times the shared mini scale and the HUD multiplier, at least
     * 14; scale 1 and multiplier 0.5 give 12, raised to 14. Width and height use the same formula,
     * so the mini cloud is square.
     */
    public static int hudCategoryMiniCloudScaledW() {
        return Math.max(14, (int) Math.round(24.0D * categoryMiniScale() * SpiceOfLifeBerryConfig.CLIENT.hudCategoryMiniCloudSizeMultiplier.get()));
    }

    public static int hudCategoryMiniCloudScaledH() {
        return Math.max(14, (int) Math.round(24.0D * categoryMiniScale() * SpiceOfLifeBerryConfig.CLIENT.hudCategoryMiniCloudSizeMultiplier.get()));
    }

    /**
     * Icon side is 16 times the multiplier, whose floor is 0.05, and at least 1 pixel.
     */
    public static int hudCategoryMiniIconSize() {
        return Math.max(1, (int) Math.round(16.0D * Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.hudCategoryMiniIconSizeMultiplier.get())));
    }

    /**
     * Inventory counterparts of the HUD mini sizes, using the inventory multipliers.
     */
    public static int inventoryCategoryMiniCloudScaledW() {
        return Math.max(14, (int) Math.round(24.0D * categoryMiniScale() * SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryMiniCloudSizeMultiplier.get()));
    }

    public static int inventoryCategoryMiniCloudScaledH() {
        return Math.max(14, (int) Math.round(24.0D * categoryMiniScale() * SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryMiniCloudSizeMultiplier.get()));
    }

    public static int inventoryCategoryMiniIconSize() {
        return Math.max(1, (int) Math.round(16.0D * Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.inventoryCategoryMiniIconSizeMultiplier.get())));
    }

    /**
     * Aliases that return the HUD mini-cloud sizes.
     */
    public static int categoryMiniCloudScaledW() {
        return hudCategoryMiniCloudScaledW();
    }

    public static int categoryMiniCloudScaledH() {
        return hudCategoryMiniCloudScaledH();
    }

    public static int categoryMiniIconSize(int cloudH) {
        return hudCategoryMiniIconSize();
    }

    public static double categoryMiniScale() {
        return Math.max(0.05D, SpiceOfLifeBerryConfig.CLIENT.categoryMiniCloudScale.get());
    }

    /**
     * Unparsable or unregistered ids render as a barrier item instead of failing.
     */
    private static ItemStack stackFromId(String idText) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) return new ItemStack(Items.BARRIER);
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.BARRIER);
        return new ItemStack(item);
    }

    /**
     * Multiplier floor 0.05 and a result of at least 8: 80 × 1.5 = 120, while 80 × 0.01 becomes 80
     * × 0.05 = 4 and then 8.
     */
    private static int scaledDimension(int base, double multiplier) {
        return Math.max(8, (int) Math.round(base * Math.max(0.05D, multiplier)));
    }

    /**
     * Same as scaledDimension but with a minimum of 1 pixel.
     */
    private static int scaledIconSize(int base, double multiplier) {
        return Math.max(1, (int) Math.round(base * Math.max(0.05D, multiplier)));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Ticks to milliseconds at 50 ms per tick; disabled or negative gives 0.
     */
    private static int animationDurationMs(int ticks, boolean enabled) {
        return enabled ? Math.max(0, ticks) * 50 : 0;
    }

    /**
     * Fraction of the duration elapsed, clamped to 0..1; a zero or negative duration counts as
     * finished.
     */
    private static float progress(long now, long start, int durationMs) {
        if (durationMs <= 0) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (now - start) / (float) durationMs));
    }

    /**
     * Clamps to 0..1, then applies 3t² − 2t³ when ease-in-out is on, so 0.25 becomes 0.15625;
     * otherwise it stays linear. An unloaded config also gets the curve.
     */
    private static float smoothStep(float value) {
        float t = Math.max(0.0F, Math.min(1.0F, value));
        try {
            if (!SpiceOfLifeBerryConfig.CLIENT.animationUseEaseInOut.get()) {
                return t;
            }
        } catch (IllegalStateException ignored) {
            // Config may not be loaded on startup paths.
        }
        return t * t * (3.0F - 2.0F * t);
    }

    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    /**
     * Per-opening checkmark state for the inventory cloud: which completions have already
     * animated, the order of pending flights, the final all-done check, landing particles and the
     * cloud shake. A new screen instance resets all of it except seen.
     */
    private static final class InventoryCheckmarkAnimation {
        private AbstractContainerScreen<?> activeScreen;
        private long openedAt;
        /**
         * Ids whose check has landed; they draw still from then on until they stop being
         * completed.
         */
        private final Set<String> seen = new HashSet<>();
        /**
         * Flight order for completions not yet seen, fixed when the screen opens.
         */
        private final Map<String, Integer> order = new LinkedHashMap<>();
        private final Set<String> landedThisOpen = new HashSet<>();
        private final List<LandingParticle> landingParticles = new ArrayList<>();
        private long cloudShakeStartedAt = -1L;
        /**
         * finalSignature is the completed-id list captured at opening, blank unless everything
         * counts as done; finalSeenSignature is the last list whose final check landed;
         * finalActiveAnimationSignature is the list whose animation is running.
         */
        private String finalSignature = "";
        private String finalSeenSignature = "";
        private String finalActiveAnimationSignature = "";
        private boolean finalLandedThisOpen = false;
        private boolean finalFinishedThisOpen = false;
        private long finalStartedAt = -1L;
        private float cloudImpulseX = 0.0F;
        private float cloudImpulseY = 0.0F;
        private int cloudShakeDurationMs = 260;

        /**
         * Called every frame. seen is trimmed each time, but the rest resets only when the screen
         * instance changes, so the flight order and final signature are captured at opening;
         * completions made while the same screen stays open show still checks until it is
         * reopened.
         */
        void prepareForScreen(AbstractContainerScreen<?> screen, List<CravingSyncPayload.Entry> entries, Set<String> completed) {
            // Entries that are no longer completed must be allowed to animate again
            // when the player fills them again.
            seen.retainAll(completed);
            String nextSignature = completedSignature(entries, completed);
            if (screen == activeScreen) {
                return;
            }
            activeScreen = screen;
            openedAt = Util.getMillis();
            order.clear();
            landedThisOpen.clear();
            landingParticles.clear();
            cloudShakeStartedAt = -1L;
            finalSignature = nextSignature;
            finalActiveAnimationSignature = "";
            finalLandedThisOpen = false;
            finalFinishedThisOpen = false;
            finalStartedAt = -1L;
            cloudImpulseX = 0.0F;
            cloudImpulseY = 0.0F;
            cloudShakeDurationMs = 260;

            // Completed, unseen entries get consecutive indices in entry order; entries A, B, C
            // with A and C newly completed give A → 0 and C → 1.
            int index = 0;
            for (CravingSyncPayload.Entry entry : entries) {
                if (!completed.contains(entry.id()) || seen.contains(entry.id())) {
                    continue;
                }
                order.put(entry.id(), index++);
            }
        }

        /**
         * Checks outside the flight order appear at the target at once. Others wait for their
         * cumulative delay, fly during the first 84% of their duration and land once at the end.
         */
        CheckmarkFrame frame(String id, int targetX, int targetY) {
            Integer index = order.get(id);
            if (!SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationVisualEnabled.get() || index == null || seen.contains(id)) {
                return new CheckmarkFrame(true, targetX, targetY, 1.0F, 1.0F);
            }

            long now = Util.getMillis();
            int durationMs = checkmarkFlyDurationMs(index);
            long start = openedAt + checkmarkDelayBeforeMs(index);
            if (now < start) {
                return new CheckmarkFrame(false, targetX, targetY, 0.0F, 0.0F);
            }

            float raw = SpiceOfLifeBerryClient.progress(now, start, durationMs);
            if (raw >= 1.0F) {
                land(id, targetX + COMPLETION_CHECK_W / 2.0F, targetY + COMPLETION_CHECK_H / 2.0F, false);
                return new CheckmarkFrame(true, targetX, targetY, 1.0F, 1.0F);
            }

            // Travel completes at 84% of the time; the remaining 16% only settles the scale.
            float travel = SpiceOfLifeBerryClient.smoothStep(Math.min(1.0F, raw / 0.84F));
            StartPoint startPoint = startPoint(id, index, targetX, targetY);
            float x = SpiceOfLifeBerryClient.lerp(startPoint.x(), targetX, travel);
            float y = SpiceOfLifeBerryClient.lerp(startPoint.y(), targetY, travel);
            // Fades in over the first 8% of the flight.
            float alpha = raw < 0.08F ? SpiceOfLifeBerryClient.smoothStep(raw / 0.08F) : 1.0F;
            float scale;
            // Scale shrinks from 1.65 to 1.08 in flight, then steps to 1.18 and eases down to 1.0
            // while settling.
            if (raw < 0.84F) {
                scale = SpiceOfLifeBerryClient.lerp(1.65F, 1.08F, travel);
            } else {
                float settle = SpiceOfLifeBerryClient.smoothStep((raw - 0.84F) / 0.16F);
                scale = SpiceOfLifeBerryClient.lerp(1.18F, 1.0F, settle);
            }
            return new CheckmarkFrame(true, x, y, scale, alpha);
        }

        /**
         * With acceleration on, each later check flies shorter by the reduction step, down to the
         * minimum; base 0.6 s, step 0.1 and minimum 0.3 give 600, 500, 400, 300, 300 ms.
         */
        private int checkmarkFlyDurationMs(int index) {
            double base = SpiceOfLifeBerryConfig.CLIENT.checkmarkFlyDurationSeconds.get();
            if (SpiceOfLifeBerryConfig.CLIENT.accelerateConsecutiveCheckmarks.get()) {
                base -= Math.max(0, index) * SpiceOfLifeBerryConfig.CLIENT.flyDurationReductionPerCheckmark.get();
                base = Math.max(SpiceOfLifeBerryConfig.CLIENT.minFlyDurationSeconds.get(), base);
            }
            return Math.max(1, (int) Math.round(base * 1000.0D));
        }

        /**
         * Sum of the gaps before this index; with acceleration, gap i is base − i × step but at
         * least min. Base 0.3, step 0.05 and min 0.1 give 300 + 250 + 200 = 750 ms for index 3.
         */
        private long checkmarkDelayBeforeMs(int index) {
            if (index <= 0) {
                return 0L;
            }
            double base = SpiceOfLifeBerryConfig.CLIENT.checkmarkAnimationDelaySeconds.get();
            double step = SpiceOfLifeBerryConfig.CLIENT.delayReductionPerCheckmark.get();
            double min = SpiceOfLifeBerryConfig.CLIENT.minDelayBetweenCheckmarksSeconds.get();
            long total = 0L;
            for (int i = 0; i < index; i++) {
                double delay = base;
                if (SpiceOfLifeBerryConfig.CLIENT.accelerateConsecutiveCheckmarks.get()) {
                    delay = Math.max(min, base - i * step);
                }
                total += Math.max(0L, Math.round(delay * 1000.0D));
            }
            return total;
        }

        /**
         * Each icon starts 45 ms after the previous one and grows in over 180 ms; with animations
         * off all show fully at once.
         */
        float itemAppearProgress(int index) {
            if (!SpiceOfLifeBerryConfig.CLIENT.hudAnimationsEnabled.get()) {
                return 1.0F;
            }
            long now = Util.getMillis();
            long start = openedAt + Math.max(0, index) * 45L;
            return SpiceOfLifeBerryClient.smoothStep(SpiceOfLifeBerryClient.progress(now, start, 180));
        }

        /**
         * The final check plays once per completed list: hidden while the signature is blank, and
         * hidden again once that list has landed, unless its animation is still running.
         */
        FinalCheckmarkFrame finalFrame(int cloudW, int cloudH) {
            if (!SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkEnabled.get() || finalSignature.isBlank()) {
                stopFinalCheckmarkFlightSound();
                return FinalCheckmarkFrame.HIDDEN;
            }
            if (finalSignature.equals(finalSeenSignature) && !finalSignature.equals(finalActiveAnimationSignature)) {
                stopFinalCheckmarkFlightSound();
                return FinalCheckmarkFrame.HIDDEN;
            }

            int durationMs = Math.max(1, (int) Math.round(SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkFlyDurationSeconds.get() * 1000.0D));
            // Starts 90 ms after the last regular check should land, the delay before index
            // order.size() plus the fly time of the last index; with no pending checks that is 90
            // ms plus the first fly time after opening.
            long start = openedAt + checkmarkDelayBeforeMs(order.size()) + checkmarkFlyDurationMs(Math.max(0, order.size() - 1)) + 90L;
            // The first call after opening marks this list as the running animation, which keeps
            // the check showing after finalSeenSignature has matched it.
            if (finalStartedAt < 0L) {
                finalStartedAt = start;
                finalActiveAnimationSignature = finalSignature;
            }
            long now = Util.getMillis();
            if (now < start) {
                stopFinalCheckmarkFlightSound();
                return FinalCheckmarkFrame.HIDDEN;
            }

            // When covering the cloud the width is cloudW − 10 clamped to 28..54, otherwise 34;
            // height follows the 10:11 ratio with a floor of 24, so cloudW 80 gives 54 × 49.
            int w = SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkCoverWholeCloud.get() ? Math.max(28, Math.min(54, cloudW - 10)) : 34;
            int h = Math.max(24, Math.round(w * ((float) COMPLETION_CHECK_H / COMPLETION_CHECK_W)));
            float targetX = (cloudW - w) / 2.0F;
            float targetY = (cloudH - h) / 2.0F;
            StartPoint startPoint = finalStartPoint(targetX, targetY);

            float flyProgress = SpiceOfLifeBerryClient.progress(now, start, durationMs);
            // While flying, the loop sound plays and the check shrinks from 1.95 while fading in
            // with its eased progress.
            if (flyProgress < 1.0F) {
                startFinalCheckmarkFlightSound();
                float eased = SpiceOfLifeBerryClient.smoothStep(flyProgress);
                float x = SpiceOfLifeBerryClient.lerp(startPoint.x(), targetX, eased);
                float y = SpiceOfLifeBerryClient.lerp(startPoint.y(), targetY, eased);
                float scale = SpiceOfLifeBerryClient.lerp(1.95F, 1.0F, eased);
                return new FinalCheckmarkFrame(true, x, y, startPoint.x(), startPoint.y(), targetX, targetY, w, h, scale, Math.max(0.0F, Math.min(1.0F, eased)), true);
            }

            // Landing effects run once per opening: record the list as seen, swap the flight loop
            // for the impact sound, shake the cloud along the flight direction and burst big
            // particles at the check centre.
            if (!finalLandedThisOpen) {
                finalLandedThisOpen = true;
                finalSeenSignature = finalSignature;
                stopFinalCheckmarkFlightSound();
                playFinalCheckmarkSound();
                float dirX = targetX - startPoint.x();
                float dirY = targetY - startPoint.y();
                float len = Math.max(0.001F, (float) Math.sqrt(dirX * dirX + dirY * dirY));
                triggerShake(now, true, dirX / len, dirY / len);
                spawnLandingParticles(targetX + w / 2.0F, targetY + h / 2.0F, true);
            }

            long holdMs = Math.max(0L, Math.round(SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkHoldSeconds.get().doubleValue() * 1000.0D));
            // Fade-out lasts at least 400 ms after the hold. When it finishes the running
            // animation is cleared, so later calls meet the seen-and-inactive test and stay
            // hidden.
            long fadeMs = Math.max(400L, Math.round(SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkFadeOutSeconds.get().doubleValue() * 1000.0D));
            long fadeStart = start + durationMs + holdMs;
            if (now < fadeStart) {
                return new FinalCheckmarkFrame(true, targetX, targetY, startPoint.x(), startPoint.y(), targetX, targetY, w, h, 1.0F, 1.0F, false);
            }
            float fade = fadeMs <= 0L ? 1.0F : SpiceOfLifeBerryClient.smoothStep(Math.max(0.0F, Math.min(1.0F, (float) (now - fadeStart) / fadeMs)));
            if (fade >= 1.0F) {
                stopFinalCheckmarkFlightSound();
                finalActiveAnimationSignature = "";
                finalFinishedThisOpen = true;
                return FinalCheckmarkFrame.HIDDEN;
            }
            return new FinalCheckmarkFrame(true, targetX, targetY, startPoint.x(), startPoint.y(), targetX, targetY, w, h, 1.0F, 1.0F - fade, false);
        }

        /**
         * Finished particles are dropped before drawing so the list does not keep growing.
         */
        void drawLandingParticles(GuiGraphics graphics) {
            if (landingParticles.isEmpty()) {
                return;
            }
            long now = Util.getMillis();
            landingParticles.removeIf(finishedParticle -> finishedParticle.finished(now));
            for (LandingParticle particle : landingParticles) {
                particle.render(graphics, now);
            }
        }

        /**
         * The shake decays with eased progress: x oscillates four times and y three times over the
         * duration, y at 45% amplitude, all scaled by 1.7 and the shake strength. The directional
         * impulse falls off with the square of the decay and uses 5.5 when the strength exceeds
         * 1.01, else 1.8.
         */
        ShakeOffset shakeOffset() {
            if (!SpiceOfLifeBerryConfig.CLIENT.checkmarkShakeCloudOnLanding.get() || cloudShakeStartedAt < 0L) {
                return ShakeOffset.NONE;
            }
            long now = Util.getMillis();
            float raw = SpiceOfLifeBerryClient.progress(now, cloudShakeStartedAt, cloudShakeDurationMs);
            if (raw >= 1.0F) {
                cloudShakeStartedAt = -1L;
                cloudImpulseX = 0.0F;
                cloudImpulseY = 0.0F;
                return ShakeOffset.NONE;
            }
            float easedOut = 1.0F - SpiceOfLifeBerryClient.smoothStep(raw);
            float strength = easedOut * 1.7F * cloudShakeStrength;
            float x = (float) Math.sin(raw * Math.PI * 8.0D) * strength;
            float y = (float) Math.cos(raw * Math.PI * 6.0D) * strength * 0.45F;
            // Give the final checkmark a small directional impulse so it reads like it
            // slammed into the cloud before the whole panel vibrates.
            float inertia = easedOut * easedOut * (cloudShakeStrength > 1.01F ? 5.5F : 1.8F);
            x += cloudImpulseX * inertia;
            y += cloudImpulseY * inertia;
            return new ShakeOffset(x, y);
        }

        /**
         * landedThisOpen blocks repeats, since frame() calls land on every frame after the flight
         * ends.
         */
        private void land(String id, float centerX, float centerY, boolean big) {
            if (!landedThisOpen.add(id)) {
                return;
            }
            seen.add(id);
            SpiceOfLifeBerryClient.playCheckmarkLandingSound();
            triggerShake(Util.getMillis(), big, 0.0F, 0.0F);
            spawnLandingParticles(centerX, centerY, big);
        }

        private float cloudShakeStrength = 1.0F;

        /**
         * A big landing shakes for 520 ms with the configured strength and an impulse direction; a
         * regular one lasts 260 ms at strength 1 with no impulse. A new landing restarts any shake
         * in progress.
         */
        private void triggerShake(long now, boolean big, float dirX, float dirY) {
            if (!SpiceOfLifeBerryConfig.CLIENT.checkmarkShakeCloudOnLanding.get()) {
                return;
            }
            cloudShakeStartedAt = now;
            cloudShakeStrength = big ? (float) Math.max(0.1D, SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkShakeStrength.get().doubleValue()) : 1.0F;
            cloudImpulseX = big ? dirX : 0.0F;
            cloudImpulseY = big ? dirY : 0.0F;
            cloudShakeDurationMs = big ? 520 : 260;
        }

        /**
         * Particle traits come from a seed built from the time and centre, so bursts differ
         * without a random generator. Seed values 0–3, 4–6 and 7–9 out of ten pick squares, plus
         * signs and dots, about 40%, 30% and 30%.
         */
        private void spawnLandingParticles(float centerX, float centerY, boolean big) {
            if (!SpiceOfLifeBerryConfig.CLIENT.checkmarkLandingParticlesEnabled.get()) {
                return;
            }
            long now = Util.getMillis();
            int count = big ? 56 : 24;
            float radius = big ? 58.0F : 19.0F;
            int seed = (int) ((now >>> 3) ^ Float.floatToIntBits(centerX * 31.0F) ^ Float.floatToIntBits(centerY * 17.0F));
            for (int i = 0; i < count; i++) {
                // Angles are spread evenly around a full turn, each shifted by up to 16 × 0.045
                // radians of jitter.
                double angle = (Math.PI * 2.0D * i / Math.max(1, count)) + (Math.floorMod(seed + i * 37, 17) * 0.045D);
                // Big bursts travel 0.95 to 2.07 times the 58-pixel radius, so at most about 120
                // pixels; small ones 0.78 to 1.26 times 19.
                float speed = radius * (big ? 0.95F + (i % 8) * 0.16F : 0.78F + (i % 5) * 0.12F);
                int pattern = Math.floorMod(seed + i * 23, 10);
                ParticleShape shape = pattern < 4 ? ParticleShape.ROTATING_SQUARE
                        : pattern < 7 ? ParticleShape.PLUS
                        : ParticleShape.DOT;
                float rotation = Math.floorMod(seed + i * 71, 360);
                float spin = (Math.floorMod(seed + i * 47, 2) == 0 ? 1.0F : -1.0F)
                        * (big ? 260.0F + (i % 5) * 34.0F : 190.0F + (i % 4) * 28.0F);
                float sizeBias = 0.86F + (Math.floorMod(seed + i * 13, 7) * 0.045F);
                landingParticles.add(new LandingParticle(
                        centerX,
                        centerY,
                        (float) Math.cos(angle) * speed,
                        (float) Math.sin(angle) * speed,
                        now,
                        big,
                        shape,
                        rotation,
                        spin,
                        sizeBias
                ));
            }
        }

        /**
         * Start point far off screen: straight above by the GUI height plus 140 with sideways
         * jitter, or, with random direction on, one of eight directions picked by the seed. The
         * GUI size is treated as at least 320 × 180.
         */
        private StartPoint finalStartPoint(float targetX, float targetY) {
            int guiW = Math.max(320, Minecraft.getInstance().getWindow().getGuiScaledWidth());
            int guiH = Math.max(180, Minecraft.getInstance().getWindow().getGuiScaledHeight());
            int seed = (finalSignature == null ? 0 : finalSignature.hashCode()) ^ (int) (openedAt * 31L) ^ (order.size() * 131);
            if (!SpiceOfLifeBerryConfig.CLIENT.finalCheckmarkRandomDirection.get()) {
                return new StartPoint(targetX + randomEdgeOffset(seed, guiW), targetY - guiH - 140.0F);
            }
            int mode = Math.floorMod(seed, 8);
            return offscreenStartPoint(mode, targetX, targetY, guiW, guiH, seed);
        }

        private StartPoint offscreenStartPoint(int mode, float targetX, float targetY, int guiW, int guiH) {
            int seed = (int) (openedAt ^ Math.round(targetX * 17.0F) ^ Math.round(targetY * 31.0F) ^ (mode * 97));
            return offscreenStartPoint(mode, targetX, targetY, guiW, guiH, seed);
        }

        /**
         * Modes 0–3 come from the left, right, above and below, jittered along that edge; 4–7 come
         * diagonally from the corners with reduced vertical jitter. Each mode starts the GUI size
         * plus 130 away.
         */
        private StartPoint offscreenStartPoint(int mode, float targetX, float targetY, int guiW, int guiH, int seed) {
            float offX = guiW + 130.0F;
            float offY = guiH + 130.0F;
            float jitterX = randomEdgeOffset(seed, guiW);
            float jitterY = randomEdgeOffset((seed * 31) + 7, guiH);
            return switch (mode) {
                case 0 -> new StartPoint(targetX - offX, targetY + jitterY);
                case 1 -> new StartPoint(targetX + offX, targetY + jitterY);
                case 2 -> new StartPoint(targetX + jitterX, targetY - offY);
                case 3 -> new StartPoint(targetX + jitterX, targetY + offY);
                case 4 -> new StartPoint(targetX - offX, targetY - offY + jitterY * 0.35F);
                case 5 -> new StartPoint(targetX + offX, targetY - offY + jitterY * 0.35F);
                case 6 -> new StartPoint(targetX - offX, targetY + offY + jitterY * 0.35F);
                default -> new StartPoint(targetX + offX, targetY + offY + jitterY * 0.35F);
            };
        }

        /**
         * Linear-congruential mix of the seed reduced into −range..range, where range is half the
         * span but at least 80; int overflow only wraps and floorMod keeps the result in range, so
         * a span of 400 gives −200..200.
         */
        private float randomEdgeOffset(int seed, int span) {
            int range = Math.max(80, span / 2);
            return Math.floorMod(seed * 1103515245 + 12345, range * 2 + 1) - range;
        }

        /**
         * Without offscreen flights the check starts 12 left of and 10 above its target. Otherwise
         * the mode comes from the id hash, opening time and index when directions vary, or is 2,
         * from above.
         */
        private StartPoint startPoint(String id, int index, int targetX, int targetY) {
            if (!SpiceOfLifeBerryConfig.CLIENT.checkmarkFlyInFromOffscreen.get()) {
                return new StartPoint(targetX - 12.0F, targetY - 10.0F);
            }
            int guiW = Math.max(320, Minecraft.getInstance().getWindow().getGuiScaledWidth());
            int guiH = Math.max(180, Minecraft.getInstance().getWindow().getGuiScaledHeight());
            int mode;
            if (SpiceOfLifeBerryConfig.CLIENT.checkmarkUseDifferentDirections.get()) {
                int seed = id == null ? 0 : id.hashCode();
                mode = Math.floorMod(seed + (int) (openedAt & 0xFFFF) + index * 3, 8);
            } else {
                mode = 2;
            }
            return offscreenStartPoint(mode, targetX, targetY, guiW, guiH);
        }

        /**
         * Joins the ids of completed entries with '|', or returns an empty string when any counted
         * entry is still open. Unfinished categories are skipped once every exact item target is
         * done: finished items A and B with open category C give "A|B", while an open item B gives
         * "".
         */
        private static String completedSignature(List<CravingSyncPayload.Entry> entries, Set<String> completed) {
            if (entries.isEmpty()) {
                return "";
            }

            boolean hasExactTargets = false;
            boolean allExactTargetsDone = true;
            for (CravingSyncPayload.Entry entry : entries) {
                if (!entry.category()) {
                    hasExactTargets = true;
                    if (!completed.contains(entry.id())) {
                        allExactTargetsDone = false;
                    }
                }
            }

            StringBuilder builder = new StringBuilder();
            for (CravingSyncPayload.Entry entry : entries) {
                if (entry.category() && hasExactTargets && allExactTargetsDone && !completed.contains(entry.id())) {
                    // Once every exact item target is done, unfinished categories do not hold
                    // back the final checkmark.
                    continue;
                }
                if (!completed.contains(entry.id())) {
                    return "";
                }
                if (builder.length() > 0) {
                    builder.append('|');
                }
                builder.append(entry.id());
            }
            return builder.toString();
        }

        private record StartPoint(float x, float y) {}
        private record ShakeOffset(float x, float y) { private static final ShakeOffset NONE = new ShakeOffset(0.0F, 0.0F); }
        /**
         * Frame of the final check; startX and targetX also set the trail direction, and flying is
         * true only during the flight.
         */
        private record FinalCheckmarkFrame(boolean visible, float x, float y, float startX, float startY, float targetX, float targetY, int w, int h, float scale, float alpha, boolean flying) {
            private static final FinalCheckmarkFrame HIDDEN = new FinalCheckmarkFrame(false, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0, 0, 0.0F, 0.0F, false);
        }

        private enum ParticleShape { ROTATING_SQUARE, PLUS, DOT }

        /**
         * Screen-space burst particle with a fixed start, velocity and spin; it lives 680 ms in
         * big bursts and 560 ms otherwise.
         */
        private static final class LandingParticle {
            private final float startX;
            private final float startY;
            private final float vx;
            private final float vy;
            private final long startMs;
            private final boolean big;
            private final ParticleShape shape;
            private final float startRotation;
            private final float spinDegreesPerSecond;
            private final float sizeBias;

            LandingParticle(float startX, float startY, float vx, float vy, long startMs, boolean big, ParticleShape shape, float startRotation, float spinDegreesPerSecond, float sizeBias) {
                this.startX = startX;
                this.startY = startY;
                this.vx = vx;
                this.vy = vy;
                this.startMs = startMs;
                this.big = big;
                this.shape = shape;
                this.startRotation = startRotation;
                this.spinDegreesPerSecond = spinDegreesPerSecond;
                this.sizeBias = sizeBias;
            }

            boolean finished(long now) {
                return (now - startMs) > (big ? 680L : 560L);
            }

            /**
             * Position eases out quadratically toward start plus velocity while drifting up 8 or 2
             * pixels, and alpha fades from 245 or 205 to 0. z 270 puts particles above the checks
             * drawn at 260.
             */
            void render(GuiGraphics graphics, long now) {
                long duration = big ? 680L : 560L;
                float t = Math.max(0.0F, Math.min(1.0F, (float) (now - startMs) / duration));
                float eased = 1.0F - (1.0F - t) * (1.0F - t);
                float x = startX + vx * eased;
                float y = startY + vy * eased - (big ? 8.0F : 2.0F) * t;
                int alpha = Math.max(0, Math.min(245, Math.round((1.0F - t) * (big ? 245.0F : 205.0F))));
                int color = (alpha << 24) | (big ? 0x88DDFF : 0xA8E8FF);
                float rotation = startRotation + spinDegreesPerSecond * ((now - startMs) / 1000.0F);

                graphics.pose().pushPose();
                graphics.pose().translate(x, y, 270.0F);
                if (shape != ParticleShape.DOT) {
                    graphics.pose().mulPose(Axis.ZP.rotationDegrees(rotation));
                }
                switch (shape) {
                    case ROTATING_SQUARE -> renderRotatingSquare(graphics, color, t);
                    case PLUS -> renderPlus(graphics, color, t);
                    case DOT -> renderDot(graphics, color, t);
                }
                graphics.pose().popPose();
            }

            private void renderRotatingSquare(GuiGraphics graphics, int color, float t) {
                // Big squares are 3 pixels before 58% of their life and 2 after, both times
                // sizeBias, never under 2.
                int size = Math.max(2, Math.round((big && t < 0.58F ? 3.0F : 2.0F) * sizeBias));
                int half = Math.max(1, size / 2);
                graphics.fill(-half, -half, -half + size, -half + size, color);
            }

            /**
             * Two crossing bars; big plus signs stay 2 pixels thick during their first 45%.
             */
            private void renderPlus(GuiGraphics graphics, int color, float t) {
                int arm = Math.max(2, Math.round((big ? 4.0F : 3.0F) * sizeBias));
                int thick = big && t < 0.45F ? 2 : 1;
                graphics.fill(-arm, -thick / 2, arm + 1, Math.max(1, (thick + 1) / 2), color);
                graphics.fill(-thick / 2, -arm, Math.max(1, (thick + 1) / 2), arm + 1, color);
            }

            private void renderDot(GuiGraphics graphics, int color, float t) {
                int size = big && t < 0.35F ? 2 : 1;
                graphics.fill(-size / 2, -size / 2, -size / 2 + size, -size / 2 + size, color);
            }
        }

        private record CheckmarkFrame(boolean visible, float x, float y, float scale, float alpha) {}
    }

    /**
     * Tweens HUD icons between layouts and fades out removed icons and the empty cloud.
     */
    private static final class HudCloudAnimation {
        private final Map<String, HudIconAnimation> icons = new LinkedHashMap<>();
        private long cloudFadeStart = -1L;
        private boolean cloudWasVisible = false;

        /**
         * Each call advances every icon, retargets or creates icons for active entries, starts
         * disappearing for missing ones or drops them at once when that animation is off, removes
         * finished ones, then decides the cloud fade.
         */
        HudRenderState prepare(List<CravingSyncPayload.Entry> activeEntries, List<IconBox> targetBoxes) {
            long now = Util.getMillis();
            boolean animations = SpiceOfLifeBerryConfig.CLIENT.hudAnimationsEnabled.get();
            int relayoutMs = animationDurationMs(SpiceOfLifeBerryConfig.CLIENT.hudRelayoutDurationTicks.get(), animations && SpiceOfLifeBerryConfig.CLIENT.hudSmoothRelayoutEnabled.get());
            int iconDisappearMs = animationDurationMs(SpiceOfLifeBerryConfig.CLIENT.hudIconDisappearDurationTicks.get(), animations && SpiceOfLifeBerryConfig.CLIENT.hudIconDisappearAnimationEnabled.get());
            int cloudDisappearMs = animationDurationMs(SpiceOfLifeBerryConfig.CLIENT.hudCloudDisappearDurationTicks.get(), animations && SpiceOfLifeBerryConfig.CLIENT.hudCloudDisappearAnimationEnabled.get());

            for (HudIconAnimation icon : icons.values()) {
                icon.advanceLayout(now);
            }

            Set<String> activeIds = new HashSet<>();
            // Entries without a target box are not tracked this frame.
            int count = Math.min(activeEntries.size(), targetBoxes.size());
            for (int i = 0; i < count; i++) {
                CravingSyncPayload.Entry entry = activeEntries.get(i);
                IconBox target = targetBoxes.get(i);
                activeIds.add(entry.id());
                HudIconAnimation icon = icons.get(entry.id());
                if (icon == null) {
                    icon = new HudIconAnimation(entry, target);
                    icons.put(entry.id(), icon);
                } else {
                    icon.entry = entry;
                    // An entry that returns while disappearing is restored and moves to its new
                    // box.
                    icon.disappearing = false;
                    icon.setTarget(target, now, relayoutMs);
                }
            }

            for (HudIconAnimation icon : List.copyOf(icons.values())) {
                if (activeIds.contains(icon.id) || icon.disappearing) {
                    continue;
                }
                if (iconDisappearMs > 0) {
                    icon.startDisappear(now, iconDisappearMs);
                } else {
                    icons.remove(icon.id);
                }
            }

            for (HudIconAnimation icon : List.copyOf(icons.values())) {
                if (icon.finishedDisappearing(now)) {
                    icons.remove(icon.id);
                }
            }

            boolean hasActive = !activeIds.isEmpty();
            boolean hasIcons = !icons.isEmpty();
            // With no active or lingering icons, the cloud fades only if it was shown before and
            // the fade has a duration; otherwise it hides at once.
            if (!hasActive && !hasIcons) {
                if (!cloudWasVisible || cloudDisappearMs <= 0) {
                    cloudFadeStart = -1L;
                    cloudWasVisible = false;
                    return new HudRenderState(false, 1.0F, 1.0F, List.of());
                }
                if (cloudFadeStart < 0L) {
                    cloudFadeStart = now;
                }
            } else {
                cloudFadeStart = -1L;
                cloudWasVisible = true;
            }

            float cloudScale = 1.0F;
            float cloudAlpha = 1.0F;
            boolean cloudFading = cloudFadeStart >= 0L;
            if (cloudFading) {
                float fade = smoothStep(SpiceOfLifeBerryClient.progress(now, cloudFadeStart, cloudDisappearMs));
                if (fade >= 1.0F) {
                    cloudFadeStart = -1L;
                    cloudWasVisible = false;
                    return new HudRenderState(false, 1.0F, 1.0F, List.of());
                }
                // The cloud shrinks toward 8% of its size over the fade but stays opaque until
                // 85%, then fades over the last 15%; at fade 0.5 it is 54% size and opaque.
                cloudScale = Math.max(0.01F, 1.0F - 0.92F * fade);
                cloudAlpha = fade < 0.85F ? 1.0F : 1.0F - smoothStep((fade - 0.85F) / 0.15F);
            }

            List<HudIconRender> renderIcons = new ArrayList<>();
            // Active icons come in entry order, then disappearing ones, which are drawn later and
            // so appear on top.
            for (CravingSyncPayload.Entry entry : activeEntries) {
                HudIconAnimation icon = icons.get(entry.id());
                if (icon != null && !icon.disappearing) {
                    renderIcons.add(icon.render(now));
                }
            }
            for (HudIconAnimation icon : icons.values()) {
                if (icon.disappearing) {
                    renderIcons.add(icon.render(now));
                }
            }
            return new HudRenderState(true, cloudScale, cloudAlpha, renderIcons);
        }
    }

    /**
     * Position and size of one HUD icon tweening from a start state to a target, plus its
     * disappear timing.
     */
    private static final class HudIconAnimation {
        private final String id;
        private CravingSyncPayload.Entry entry;
        private float x;
        private float y;
        private float size;
        private float fromX;
        private float fromY;
        private float fromSize;
        private float targetX;
        private float targetY;
        private float targetSize;
        private long layoutStart;
        private int layoutDurationMs;
        private boolean disappearing;
        private long disappearStart;
        private int disappearDurationMs;

        /**
         * A new icon starts at its target with no tween.
         */
        HudIconAnimation(CravingSyncPayload.Entry entry, IconBox box) {
            this.id = entry.id();
            this.entry = entry;
            this.targetX = this.fromX = this.x = box.x();
            this.targetY = this.fromY = this.y = box.y();
            this.targetSize = this.fromSize = this.size = box.size();
        }

        /**
         * Updates the current values from elapsed time; a zero duration snaps straight to the
         * target.
         */
        void advanceLayout(long now) {
            if (layoutDurationMs <= 0) {
                x = targetX;
                y = targetY;
                size = targetSize;
                return;
            }
            float eased = SpiceOfLifeBerryClient.smoothStep(SpiceOfLifeBerryClient.progress(now, layoutStart, layoutDurationMs));
            x = SpiceOfLifeBerryClient.lerp(fromX, targetX, eased);
            y = SpiceOfLifeBerryClient.lerp(fromY, targetY, eased);
            size = SpiceOfLifeBerryClient.lerp(fromSize, targetSize, eased);
        }

        /**
         * An unchanged target keeps the running tween; otherwise a new tween starts from the
         * current interpolated position, so a moving icon does not jump.
         */
        void setTarget(IconBox box, long now, int durationMs) {
            if (Math.abs(targetX - box.x()) < 0.001F
                    && Math.abs(targetY - box.y()) < 0.001F
                    && Math.abs(targetSize - box.size()) < 0.001F) {
                return;
            }
            advanceLayout(now);
            fromX = x;
            fromY = y;
            fromSize = size;
            targetX = box.x();
            targetY = box.y();
            targetSize = box.size();
            layoutStart = now;
            layoutDurationMs = durationMs;
            if (durationMs <= 0) {
                x = targetX;
                y = targetY;
                size = targetSize;
            }
        }

        /**
         * Freezes the layout at the moment disappearing starts; the duration is at least 1 ms.
         */
        void startDisappear(long now, int durationMs) {
            advanceLayout(now);
            disappearing = true;
            disappearStart = now;
            disappearDurationMs = Math.max(1, durationMs);
        }

        boolean finishedDisappearing(long now) {
            return disappearing && SpiceOfLifeBerryClient.progress(now, disappearStart, disappearDurationMs) >= 1.0F;
        }

        /**
         * Disappearing icons fade out and shrink to 14% of their size about their centre.
         */
        HudIconRender render(long now) {
            advanceLayout(now);
            float alpha = 1.0F;
            float drawSize = size;
            float drawX = x;
            float drawY = y;
            if (disappearing) {
                float vanish = SpiceOfLifeBerryClient.smoothStep(SpiceOfLifeBerryClient.progress(now, disappearStart, disappearDurationMs));
                alpha = 1.0F - vanish;
                drawSize = Math.max(0.0F, size * (1.0F - 0.86F * vanish));
                drawX = x + (size - drawSize) / 2.0F;
                drawY = y + (size - drawSize) / 2.0F;
            }
            return new HudIconRender(entry, drawX, drawY, drawSize, alpha);
        }
    }

    /**
     * Square slot in a cloud's unscaled local space; x and y are its top-left corner.
     */
    private record IconBox(int x, int y, int size) {}

}
