/*
 * Runs a multi-stage confirmation screen that walks the player through a fixed series of prompts
 * before asking the settings reset utility to wipe the mod's settings. The `stage` field drives
 * everything: render picks a drawing routine per stage, and mouseClicked tests clicks against
 * button rectangles that the drawing code last stored in fields. next() switches stage, resets
 * that stage's state and re-runs init(). Hold stages are timed across frames with
 * System.currentTimeMillis: pressing YES records a start time, each frame checks progress, and
 * release stops the riser sound and starts an eased fade-back. Full progress on the second hold
 * switches to a blackout whose render triggers the reset, then a done screen opens a fresh config
 * screen.
 */
package com.zalroza.spiceoflifeberry.client.screen;

import com.zalroza.spiceoflifeberry.SpiceOfLifeBerry;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Deliberately awkward full reset of this mod's own user settings.
 *
 * The player must click through extra prompts, enter the code 12341234, chase a tiny YES
 * button around the screen corners, hold YES for five seconds, scroll through a disclaimer
 * and hold YES once more before the mod settings are wiped.
 */
public final class FullSettingsResetScreen extends Screen {
    /**
     * Compared against the trimmed text of the code box, whose maximum length of 8 matches this
     * code's length.
     */
    private static final String CODE = "12341234";
    /**
     * Hold progress is elapsed time divided by this value, so holding for 2500 ms gives 0.5 and
     * the YES label reads 2.500 seconds left.
     */
    private static final long HOLD_MILLIS = 5_000L;
    /**
     * The riser sound starts only after a hold has lasted this long, so a quick click on YES plays
     * no sound.
     */
    private static final long RISER_DELAY_MILLIS = 140L;
    private static final long DONE_BUTTON_DELAY_MILLIS = 2_500L;
    /**
     * Length of the eased fade that brings the displayed progress back from its value at release
     * down to zero.
     */
    private static final long HOLD_COOLDOWN_MILLIS = 520L;
    /**
     * Number of disclaimer translation keys, p1 up to this value, that are shuffled into the
     * disclaimer text.
     */
    private static final int DISCLAIMER_PARAGRAPH_COUNT = 150;

    /**
     * Screen returned to by back(); after a finished reset, its own parent is used instead when it
     * is the config screen.
     */
    private final Screen parent;

    private Stage stage = Stage.FIRST;
    /**
     * Only non-null during the CODE stage, because init() clears it first and recreates it only
     * for that stage.
     */
    private EditBox codeBox;
    /**
     * Drawn in red under the buttons when it is not the empty component; every stage change clears
     * it.
     */
    private Component status = Component.empty();
    /**
     * Zero means no hold is running; rawHoldProgress returns 0 unless this is positive and
     * holdingYes is set.
     */
    private long holdStartedAt = 0L;
    private boolean holdingYes;
    /**
     * Keeps completeReset from running the reset more than once, since the blackout render calls
     * it on every frame after its delay.
     */
    private boolean resetDone;
    private long doneStartedAt = 0L;
    private boolean doneButtonVisible = false;
    private long blackoutStartedAt = 0L;
    /**
     * Null when no riser is tracked; detaching clears this without stopping the sound, so it keeps
     * playing into the next stage.
     */
    private SimpleSoundInstance activeRiserSound = null;
    /**
     * Progress value at the moment YES was released; the fade-back in displayedHoldProgress starts
     * from here.
     */
    private double holdCooldownStartProgress = 0.0D;
    private long holdCooldownStartedAt = 0L;

    /**
     * Button rectangles are written by init() or by the draw methods and read by mouseClicked, so
     * a click is tested against where each button was last drawn; the yes fields also hold the
     * disclaimer confirm button.
     */
    private int yesX, yesY, yesW, yesH;
    private int noX, noY, noW, noH;
    private int submitX, submitY, submitW, submitH;
    private int cancelX, cancelY, cancelW, cancelH;
    private int continueX, continueY, continueW, continueH;
    private int cornerYesX, cornerYesY, cornerYesW, cornerYesH;
    private int cornerCancelX, cornerCancelY, cornerCancelW, cornerCancelH;
    /**
     * Which corner the tiny YES button sits in, wrapped modulo four when drawn; cornerEscapes
     * counts the clicks that moved it.
     */
    private int cornerIndex = 0;
    private int cornerEscapes = 0;
    private int disclaimerScroll = 0;
    /**
     * The disclaimer line cache is rebuilt when the text width differs from this value; -1 forces
     * a rebuild.
     */
    private int cachedDisclaimerWidth = -1;
    /**
     * Seeds the paragraph shuffle, so the order stays the same for one visit to the disclaimer
     * even if the lines are rewrapped.
     */
    private long disclaimerSeed = System.nanoTime();
    private List<DisclaimerLine> cachedDisclaimerLines = List.of();

    public FullSettingsResetScreen(Screen parent) {
        super(Component.translatable("spice_of_life_berry.reset.title"));
        this.parent = parent;
    }

    /**
     * Also called by next() and completeReset, so any stage change drops an in-progress hold and
     * its fade-back along with the old widgets.
     */
    @Override
    protected void init() {
        clearWidgets();
        codeBox = null;
        holdingYes = false;
        holdStartedAt = 0L;
        holdCooldownStartProgress = 0.0D;
        holdCooldownStartedAt = 0L;
        // With a width of 854, bw = min(170, max(118, 213)) = 170, which puts the left button at x
        // 249 and the right one at x 435 around the centre 427.
        int cx = width / 2, y = height / 2 + 28;
        int bw = Math.min(170, Math.max(118, width / 4));
        submitW = bw;
        cancelW = bw;
        submitH = 20;
        cancelH = 20;
        submitX = cx - bw - 8;
        cancelX = cx + 8;
        // In the CODE stage both buttons move 24 pixels down to leave room for the edit box placed
        // just above them.
        submitY = y + (stage == Stage.CODE ? 24 : 0);
        cancelY = submitY;
        if (stage == Stage.CODE) {
            codeBox = new EditBox(font, cx - 70, y - 8, 140, 20, Component.translatable("spice_of_life_berry.reset.code.hint"));
            codeBox.setMaxLength(8);
            addRenderableWidget(codeBox);
        }
    }

    /**
     * Resets the state that belongs to the entered stage before init() rebuilds the layout; a new
     * seed gives the disclaimer a new paragraph order on each visit.
     */
    private void next(Stage next) {
        stage = next;
        status = Component.empty();
        if (next == Stage.CORNER_CHASE) {
            cornerIndex = 0;
            cornerEscapes = 0;
        }
        if (next == Stage.DISCLAIMER) {
            disclaimerScroll = 0;
            disclaimerSeed = System.nanoTime();
            cachedDisclaimerWidth = -1;
            cachedDisclaimerLines = List.of();
        }
        init();
    }

    private void checkCode() {
        // A correct code goes straight to the corner chase; any other input, including an empty
        // box, only sets the red status message.
        if (codeBox != null && CODE.equals(codeBox.getValue().trim())) next(Stage.CORNER_CHASE);
        else status = Component.translatable("spice_of_life_berry.reset.code.wrong");
    }

    /**
     * On failure the error is logged and the screen returns to its parent, leaving resetDone set;
     * on success the stage becomes DONE and the done timer starts.
     */
    private void completeReset() {
        if (resetDone) return;
        resetDone = true;
        try {
            SettingsFullResetUtil.resetAllSettings();
        } catch (Exception ex) {
            SpiceOfLifeBerry.LOGGER.error("Failed to fully reset Spice of Life Berry settings.", ex);
            back();
            return;
        }
        stage = Stage.DONE;
        status = Component.empty();
        doneStartedAt = System.currentTimeMillis();
        doneButtonVisible = false;
        init();
    }

    /**
     * Stops the riser without the reverse clip before leaving, so no held sound outlives the
     * screen.
     */
    private void back() {
        stopFinalRiser(false);
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Blackout, done and disclaimer draw their own full screens and skip the shared prompt
        // layout below.
        if (stage == Stage.BLACKOUT) {
            renderBlackoutScreen(g);
            return;
        }
        if (stage == Stage.DONE) {
            renderDoneScreen(g, mouseX, mouseY);
            return;
        }
        if (stage == Stage.DISCLAIMER) {
            renderDisclaimerScreen(g, mouseX, mouseY);
            return;
        }

        // The early reset prompts use a plain dark background. The red/pulsing treatment
        // starts only once the player reaches the countdown hold screens.
        drawPlainResetBackground(g);
        if (stage == Stage.FINAL_HOLD || stage == Stage.FINAL_HOLD_REAL) drawDangerBackground(g);
        // Only the CODE stage has a widget, the edit box, so the widget pass is needed only there.
        if (stage == Stage.CODE) super.render(g, mouseX, mouseY, partialTick);
        int msgY = height / 2 - 44;
        Component message = switch (stage) {
            case FIRST -> Component.translatable("spice_of_life_berry.reset.step1");
            case SECOND -> Component.translatable("spice_of_life_berry.reset.step2");
            case SWAPPED -> Component.translatable("spice_of_life_berry.reset.step3");
            case CODE -> Component.translatable("spice_of_life_berry.reset.step4");
            case CORNER_CHASE -> Component.empty();
            case FINAL_HOLD, FINAL_HOLD_REAL -> Component.translatable("spice_of_life_berry.reset.step5");
            case DISCLAIMER, BLACKOUT, DONE -> Component.empty();
        };
        // Text wraps at 520 pixels or the screen width minus 40, whichever is smaller, and turns
        // pinkish on the hold stages.
        drawWrappedCentered(g, message, msgY, Math.min(520, width - 40), stage == Stage.FINAL_HOLD || stage == Stage.FINAL_HOLD_REAL ? 0xFFFFE0E0 : 0xFFE0E0E0);
        if (stage == Stage.FINAL_HOLD || stage == Stage.FINAL_HOLD_REAL) {
            drawFinalHoldButtons(g, mouseX, mouseY);
        } else if (stage == Stage.CORNER_CHASE) {
            drawCornerChaseButtons(g, mouseX, mouseY);
        } else {
            drawStageButtons(g, mouseX, mouseY);
        }
        if (status != null && status != Component.empty()) drawCrispCentered(g, status, height / 2 + 76, 0xFFFF8888);
    }

    private void drawPlainResetBackground(GuiGraphics g) {
        g.fill(0, 0, width, height, 0xE9000000);
    }

    /**
     * In SWAPPED the labels trade places: the left button reads cancel and leads back, while the
     * right one reads yes and leads on to the code, matching mouseClicked.
     */
    private void drawStageButtons(GuiGraphics g, int mouseX, int mouseY) {
        Component left, right;
        if (stage == Stage.FIRST) {
            left = Component.translatable("spice_of_life_berry.reset.yes");
            right = Component.translatable("spice_of_life_berry.reset.cancel");
        } else if (stage == Stage.SECOND) {
            left = Component.translatable("spice_of_life_berry.reset.yes_really");
            right = Component.translatable("spice_of_life_berry.reset.cancel");
        } else if (stage == Stage.SWAPPED) {
            left = Component.translatable("spice_of_life_berry.reset.cancel");
            right = Component.translatable("spice_of_life_berry.reset.yes");
        } else if (stage == Stage.CODE) {
            left = Component.translatable("spice_of_life_berry.reset.code.submit");
            right = Component.translatable("spice_of_life_berry.reset.cancel");
        } else return;
        // The left button always gets the red danger style, whatever its label says.
        drawResetButton(g, submitX, submitY, submitW, submitH, left, true, true, inside(mouseX, mouseY, submitX, submitY, submitW, submitH), 0, 0, 0);
        drawResetButton(g, cancelX, cancelY, cancelW, cancelH, right, false, true, inside(mouseX, mouseY, cancelX, cancelY, cancelW, cancelH), 0, 0, 0);
    }

    private void drawWrappedCentered(GuiGraphics g, Component text, int y, int maxWidth, int color) {
        List<FormattedCharSequence> lines = font.split(text, maxWidth);
        for (FormattedCharSequence line : lines) {
            // Each wrapped line is centred on its own width and moved down 12 pixels.
            g.drawString(font, line, width / 2 - font.width(line) / 2, y, color, false);
            y += 12;
        }
    }

    private void renderBlackoutScreen(GuiGraphics g) {
        long now = System.currentTimeMillis();
        // drawFinalHoldButtons normally sets the start time when it switches to the blackout; this
        // only covers a stage entered without one.
        if (blackoutStartedAt <= 0L) blackoutStartedAt = now;
        // The reset is performed while this black screen covers the game.
        g.fill(0, 0, width, height, 0xFF000000);
        // The reset happens 850 ms after the blackout starts, while the screen is fully black.
        if (now - blackoutStartedAt >= 850L) completeReset();
    }

    private void renderDoneScreen(GuiGraphics g, int mouseX, int mouseY) {
        long now = System.currentTimeMillis();
        if (doneStartedAt <= 0L) doneStartedAt = now;
        // Once shown, the continue button stays visible, because the flag is never cleared on this
        // screen.
        if (!doneButtonVisible && now - doneStartedAt >= DONE_BUTTON_DELAY_MILLIS) doneButtonVisible = true;

        // Black ending screen with the completion message; the continue button appears
        // after a short delay and leads back to the mod's settings screen.
        g.fill(0, 0, width, height, 0xFF000000);
        drawCrispCentered(g, Component.translatable("spice_of_life_berry.reset.done"), height / 2 - 8, 0xFFFFFFFF);
        // The continue rectangle is set every frame, and mouseClicked ignores it until
        // doneButtonVisible is true.
        continueW = 150;
        continueH = 20;
        continueX = width / 2 - continueW / 2;
        continueY = height - 34;
        if (doneButtonVisible) {
            drawResetButton(g, continueX, continueY, continueW, continueH,
                    Component.translatable("spice_of_life_berry.reset.continue"), false, true,
                    inside(mouseX, mouseY, continueX, continueY, continueW, continueH), 0, 0, 0);
        }
    }

    // Draws a single line horizontally centered, without a text shadow.
    private void drawCrispCentered(GuiGraphics g, Component text, int y, int color) {
        int x = width / 2 - font.width(text) / 2;
        g.drawString(font, text, x, y, color, false);
    }

    private void drawDangerBackground(GuiGraphics g) {
        long t = System.currentTimeMillis();
        // Strong pulsing red frame used on the hold screens.
        int pulse = (int) ((Math.sin(t / 90.0D) + 1.0D) * 70.0D) + 60;
        int red = (Math.min(210, pulse) << 24) | 0xFF0000;
        // The frame is 7 pixels thick at the lowest pulse and 10 at the highest, since pulse/45
        // runs from 1 to 4.
        int b = 6 + pulse / 45;
        g.fill(0, 0, width, b, red);
        g.fill(0, height - b, width, height, red);
        // The side strips run only between the top and bottom strips, so the corners are not
        // filled twice.
        g.fill(0, b, b, height - b, red);
        g.fill(width - b, b, width, height - b, red);

        // Random rotated warning marks that fade in and out at changing positions and angles.
        drawRandomWarningMarks(g, t);
    }

    private void drawRandomWarningMarks(GuiGraphics g, long now) {
        // One mark per 26000 square pixels, clamped to 10..28; an 854 by 480 screen gets 15.
        int count = Math.max(10, Math.min(28, (width * height) / 26000));
        for (int i = 0; i < count; i++) {
            // Each mark has its own period between 760 and 2009 ms, and the i*173 offset keeps
            // marks from appearing in step.
            long period = 760L + (positiveHash(i * 91 + 17) % 1250L);
            long elapsed = now + i * 173L;
            // The cycle number changes once per period and seeds the hash below, so each
            // appearance gets a new position, angle and colour.
            long cycle = Math.floorDiv(elapsed, period);
            float phase = (elapsed % period) / (float) period;
            // Marks are hidden for the last 28% of each period.
            if (phase > 0.72F) continue; // pause briefly between random appearances

            int h = positiveHash((int) (cycle * 1103515245L + i * 7331L));
            int margin = 18;
            // Keeps each mark at least 18 pixels inside the screen; max(1, ...) avoids a zero
            // modulus on tiny screens.
            int x = margin + (h % Math.max(1, width - margin * 2));
            int y = margin + (positiveHash(h ^ 0x6C8E9CF5) % Math.max(1, height - margin * 2));
            // Rotation falls between -45 and just under 45 degrees.
            float angle = (positiveHash(h ^ 0x045D9F3B) % 9000) / 100.0F - 45.0F;
            float scale = 15.0F;
            int alpha;
            // Fades in over the first 16% of the period, stays opaque until 54%, then fades out to
            // zero at 72%; at phase 0.63 alpha is 255 * 0.09 / 0.18 = 127.
            if (phase < 0.16F) alpha = (int) (255 * (phase / 0.16F));
            else if (phase > 0.54F) alpha = (int) (255 * Math.max(0.0F, (0.72F - phase) / 0.18F));
            else alpha = 255;
            // Red is full, green falls within 53..107 and blue within 53..87, giving varying
            // red-orange tones.
            int color = (alpha & 0xFF) << 24 | (255 << 16) | ((53 + positiveHash(h ^ 0xABC98388) % 55) << 8) | (53 + positiveHash(h ^ 0x13579BDF) % 35);

            // Pushing and popping the pose keeps this mark's translation, rotation and scale from
            // affecting later drawing.
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().mulPose(Axis.ZP.rotationDegrees(angle));
            g.pose().scale(scale, scale, 1.0F);
            // The glyph is centred on the origin so the rotation and 15x scale happen around its
            // middle.
            g.drawString(font, "!", -font.width("!") / 2, -font.lineHeight / 2, color, false);
            g.pose().popPose();
        }
    }

    /**
     * Mixes bits with shifts, xors and multiplies, then clears the sign bit so that the callers'
     * modulo results are never negative.
     */
    private int positiveHash(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        return value & 0x7FFFFFFF;
    }


    /**
     * Corners go clockwise from top-left, so the YES button moves top-left, top-right,
     * bottom-right, bottom-left; floorMod wraps the index past the fourth corner.
     */
    private void drawCornerChaseButtons(GuiGraphics g, int mouseX, int mouseY) {
        // A tiny YES button jumps to the next screen corner each time it is clicked.
        // After three escapes, YES finally becomes the real button.
        cornerYesW = 42;
        cornerYesH = 18;
        int margin = 10;
        int[][] corners = new int[][]{{margin, margin}, {width - margin - cornerYesW, margin}, {width - margin - cornerYesW, height - margin - cornerYesH}, {margin, height - margin - cornerYesH}};
        int idx = Math.floorMod(cornerIndex, corners.length);
        cornerYesX = corners[idx][0];
        cornerYesY = corners[idx][1];
        cornerCancelW = Math.min(220, Math.max(160, width / 4));
        cornerCancelH = 24;
        cornerCancelX = width / 2 - cornerCancelW / 2;
        cornerCancelY = height / 2 + 42;

        Component label = cornerEscapes >= 3 ? Component.translatable("spice_of_life_berry.reset.yes") : Component.translatable("spice_of_life_berry.reset.tiny_yes");
        // The corner YES button is drawn at alpha 135 of 255, which makes it semi-transparent.
        drawResetButtonAlpha(g, cornerYesX, cornerYesY, cornerYesW, cornerYesH, label, true, true, inside(mouseX, mouseY, cornerYesX, cornerYesY, cornerYesW, cornerYesH), 0, 0, 0, 135);
        drawResetButton(g, cornerCancelX, cornerCancelY, cornerCancelW, cornerCancelH, Component.translatable("spice_of_life_berry.reset.cancel"), false, true, inside(mouseX, mouseY, cornerCancelX, cornerCancelY, cornerCancelW, cornerCancelH), 0, 0, 0);
    }

    /**
     * Completion is detected here during rendering, so a hold finishes on the first frame drawn
     * after five seconds rather than on a timer.
     */
    private void drawFinalHoldButtons(GuiGraphics g, int mouseX, int mouseY) {
        long now = System.currentTimeMillis();
        double rawProgress = rawHoldProgress(now);
        double displayProgress = displayedHoldProgress(now);
        // The riser starts once per hold, since activeRiserSound stays non-null until release,
        // detach or stop.
        if ((stage == Stage.FINAL_HOLD || stage == Stage.FINAL_HOLD_REAL) && holdingYes && activeRiserSound == null && now - holdStartedAt >= RISER_DELAY_MILLIS) {
            startFinalRiser();
        }

        // The first run is only a rehearsal: after the five-second hold it moves on to the disclaimer.
        if (stage == Stage.FINAL_HOLD && holdingYes && rawProgress >= 1.0D) {
            // The riser is detached rather than stopped, so it keeps playing as the disclaimer
            // opens.
            holdingYes = false;
            holdStartedAt = 0L;
            holdCooldownStartProgress = 0.0D;
            holdCooldownStartedAt = 0L;
            detachFinalRiser();
            next(Stage.DISCLAIMER);
            return;
        }

        if (stage == Stage.FINAL_HOLD_REAL && holdingYes && rawProgress >= 1.0D) {
            holdingYes = false;
            holdStartedAt = 0L;
            holdCooldownStartProgress = 0.0D;
            holdCooldownStartedAt = 0L;
            detachFinalRiser();
            // The stage changes directly without next(), so init() does not run, and the black
            // fill covers this frame until the blackout render takes over.
            blackoutStartedAt = System.currentTimeMillis();
            stage = Stage.BLACKOUT;
            g.fill(0, 0, width, height, 0xFF000000);
            return;
        }

        int cx = width / 2;
        yesW = Math.min(300, Math.max(210, width / 3));
        noW = Math.min(170, Math.max(118, width / 5));
        yesH = 25;
        noH = 20;
        yesX = cx - yesW - 10;
        noX = cx + 10;
        yesY = height / 2 + 42;
        noY = yesY + 3;

        // Shake grows with progress squared: at 0.5 it reaches up to 4 pixels sideways and 2
        // vertically, at 1.0 up to 16 and 8.
        int shakeX = (int) Math.round(displayProgress * displayProgress * 16.0D * Math.sin(now / 18.0D));
        int shakeY = (int) Math.round(displayProgress * displayProgress * 8.0D * Math.cos(now / 17.0D));

        Component yesLabel;
        if (holdingYes || displayProgress > 0.01D) {
            // Remaining time comes from the displayed progress, so at 0.25 it shows 3.750, and
            // during the fade-back the count climbs back toward 5.000.
            long ms = Math.max(0L, Math.round((1.0D - displayProgress) * HOLD_MILLIS));
            yesLabel = Component.translatable("spice_of_life_berry.reset.final.yes.timer", String.format(Locale.ROOT, "%.3f", ms / 1000.0D));
        } else {
            yesLabel = Component.translatable("spice_of_life_berry.reset.final.yes");
        }

        drawResetButton(g, yesX, yesY, yesW, yesH, yesLabel, true, true, inside(mouseX, mouseY, yesX, yesY, yesW, yesH), displayProgress, shakeX, shakeY);
        drawResetButton(g, noX, noY, noW, noH, Component.translatable("spice_of_life_berry.reset.final.no"), false, true, inside(mouseX, mouseY, noX, noY, noW, noH), 0, 0, 0);

        if (stage == Stage.FINAL_HOLD_REAL && displayProgress > 0.00D) {
            // Smoothstep softens the white overlay: progress 0.5 eases to 0.5, giving alpha
            // round(117.5) = 118 out of a 235 maximum.
            double eased = displayProgress * displayProgress * (3.0D - 2.0D * displayProgress);
            int alpha = Math.max(0, Math.min(255, (int) Math.round(eased * 235.0D)));
            g.fill(0, 0, width, height, (alpha << 24) | 0x00FFFFFF);
        }
    }

    private double rawHoldProgress(long now) {
        if (holdingYes && holdStartedAt > 0L) {
            // Clamped to 0..1, so holding longer than five seconds still gives 1.0.
            return Math.max(0.0D, Math.min(1.0D, (now - holdStartedAt) / (double) HOLD_MILLIS));
        }
        return 0.0D;
    }

    private double displayedHoldProgress(long now) {
        if (holdingYes && holdStartedAt > 0L) return rawHoldProgress(now);
        // After release the displayed value eases from the release progress to zero over 520 ms:
        // released at 0.6, after 260 ms t is 0.5, eased is 0.5 and 0.3 is shown.
        if (holdCooldownStartedAt > 0L && holdCooldownStartProgress > 0.0D) {
            double t = Math.max(0.0D, Math.min(1.0D, (now - holdCooldownStartedAt) / (double) HOLD_COOLDOWN_MILLIS));
            // Smoothstep eases the fade-away in and out.
            double eased = t * t * (3.0D - 2.0D * t);
            double displayed = holdCooldownStartProgress * (1.0D - eased);
            // Near-zero values end the fade and clear its state so the label goes back to the
            // plain YES text.
            if (displayed <= 0.002D) {
                holdCooldownStartProgress = 0.0D;
                holdCooldownStartedAt = 0L;
                return 0.0D;
            }
            return displayed;
        }
        return 0.0D;
    }

    private void startFinalRiser() {
        if (minecraft == null) return;
        // Any earlier riser is stopped first, so at most one riser is tracked at a time.
        stopFinalRiser(false);
        SoundEvent riser = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "full_reset.riser"));
        activeRiserSound = SimpleSoundInstance.forUI(riser, 1.0F, 0.34F);
        minecraft.getSoundManager().play(activeRiserSound);
    }

    private void stopFinalRiser(boolean playReverse) {
        // Uses the hold progress at the moment of the call to decide on and choose the reverse
        // clip.
        stopFinalRiser(playReverse, rawHoldProgress(System.currentTimeMillis()));
    }

    private void detachFinalRiser() {
        // Forgets the instance without stopping it, letting the sound finish on its own.
        activeRiserSound = null;
    }

    private void stopFinalRiser(boolean playReverse, double progress) {
        if (minecraft != null && activeRiserSound != null) {
            try {
                minecraft.getSoundManager().stop(activeRiserSound);
            } catch (Exception ignored) {
                // Sound cleanup must not crash the settings screen.
            }
        }
        // The reference is cleared even when stopping threw, so a later hold can start a new
        // riser.
        activeRiserSound = null;
        if (playReverse) {
            playReverseRiser(progress);
        }
    }

    private void playReverseRiser(double progress) {
        if (minecraft == null) return;
        // Short holds get no reverse sound.
        if (progress < 0.55D) return;
        // Maps progress onto one of 20 reverse clips: 0.55 gives clip 11 and 0.83 gives ceil(16.6)
        // = 17, formatted with two digits.
        int bucket = clamp((int) Math.ceil(progress * 20.0D), 1, 20);
        SoundEvent reverseClip = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(
                "spice_of_life_berry",
                String.format(Locale.ROOT, "full_reset.riser_reverse_%02d", bucket)
        ));
        // For the progress values that get this far, volume runs from 0.21 at 0.55 up to 0.30 at
        // full progress.
        float volume = (float) Math.max(0.06D, Math.min(0.30D, 0.10D + progress * 0.20D));
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(reverseClip, 1.0F, volume));
    }

    private void drawResetButton(GuiGraphics g, int x, int y, int w, int h, Component label, boolean danger, boolean enabled, boolean hovered, double progress, int shakeX, int shakeY) {
        drawResetButtonAlpha(g, x, y, w, h, label, danger, enabled, hovered, progress, shakeX, shakeY, 255);
    }

    /**
     * Draws a body fill, a light top line, a dark bottom line, the border, an optional progress
     * bar and a centred label, all shifted by the shake offset; the disabled colours override the
     * hover colours.
     */
    private void drawResetButtonAlpha(GuiGraphics g, int x, int y, int w, int h, Component label, boolean danger, boolean enabled, boolean hovered, double progress, int shakeX, int shakeY, int alpha) {
        int dx = x + shakeX, dy = y + shakeY;
        int fill = danger ? 0xCC5A1818 : 0xCC5B4A42;
        int top = danger ? 0xFF8A3A3A : 0xFF9B7468;
        int bottom = danger ? 0xFF351010 : 0xFF312622;
        int border = danger ? 0xFFFF5555 : 0xFFE8D5C8;
        if (hovered && enabled) {
            fill = danger ? 0xDD7A2020 : 0xDD7A5B50;
            border = danger ? 0xFFFF8888 : 0xFFFFFFFF;
        }
        if (!enabled) {
            fill = 0x66303030;
            top = 0x66505050;
            bottom = 0x66202020;
            border = 0x66777777;
        }
        // Scale every colour's own alpha by the requested button alpha.
        fill = applyAlpha(fill, alpha);
        top = applyAlpha(top, alpha);
        bottom = applyAlpha(bottom, alpha);
        border = applyAlpha(border, alpha);
        g.fill(dx, dy, dx + w, dy + h, fill);
        g.fill(dx + 1, dy + 1, dx + w - 1, dy + 2, top);
        g.fill(dx + 1, dy + h - 2, dx + w - 1, dy + h - 1, bottom);
        SettingsUi.border(g, dx, dy, dx + w, dy + h, border);
        if (progress > 0.0D) {
            // The bar sits 2 pixels inside the button: with w 300 and progress 0.5 it is round(296
            // * 0.5) = 148 pixels long.
            int fillWidth = (int) Math.round((w - 4) * Math.max(0.0D, Math.min(1.0D, progress)));
            g.fill(dx + 2, dy + h - 5, dx + 2 + fillWidth, dy + h - 2, danger ? 0xFFFF6666 : 0xFFFFCC88);
        }
        int labelColor = applyAlpha(enabled ? 0xFFFFFFFF : 0xFF888888, alpha);
        g.drawString(font, label, dx + w / 2 - font.width(label) / 2, dy + (h - font.lineHeight) / 2 + 1, labelColor, false);
    }

    /**
     * Multiplies the colour's own alpha by the given alpha: 0xCC (204) at alpha 135 becomes 204 *
     * 135 / 255 = 108.
     */
    private int applyAlpha(int argbColor, int alpha) {
        int sourceAlpha = (argbColor >>> 24) & 0xFF;
        int clampedIncomingAlpha = Math.max(0, Math.min(255, alpha));
        int finalAlpha = Math.max(0, Math.min(255, sourceAlpha * clampedIncomingAlpha / 255));
        return (argbColor & 0x00FFFFFF) | (finalAlpha << 24);
    }

    private void renderDisclaimerScreen(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(0, 0, width, height, 0xF4000000);
        // The panel is at most 660 pixels wide, centred, and keeps a 24-pixel margin on narrow
        // screens.
        int left = Math.max(24, width / 2 - 330);
        int right = Math.min(width - 24, width / 2 + 330);
        int top = 24;
        int bottom = height - 54;
        g.fill(left, top, right, bottom, 0xDD080808);
        SettingsUi.border(g, left, top, right, bottom, 0xFFAA4444);

        // 14 pixels of padding on each side, the right side also holding the scrollbar.
        List<DisclaimerLine> lines = disclaimerLines(right - left - 28);
        int textTop = top + 14;
        int textBottom = bottom - 10;
        int visibleLines = visibleDisclaimerLines(lines, disclaimerScroll, textTop, textBottom);
        int maxScroll = Math.max(0, lines.size() - Math.max(1, visibleLines));
        // Clamped on each frame, so a resize that changes the line count cannot leave the scroll
        // past the end.
        disclaimerScroll = clamp(disclaimerScroll, 0, maxScroll);

        int y = textTop;
        for (int i = disclaimerScroll; i < lines.size() && y < textBottom; i++) {
            DisclaimerLine line = lines.get(i);
            int lineHeight = disclaimerLineHeight(line);
            // Stops before a line that would overrun the text area by more than 2 pixels.
            if (y + lineHeight > textBottom + 2) break;
            if (line.large()) {
                g.pose().pushPose();
                // Large lines are drawn through a 1.22x pose scale, matching the narrower wrap
                // width used when they were split.
                g.pose().translate(left + 14, y, 0);
                g.pose().scale(1.22F, 1.22F, 1.0F);
                g.drawString(font, line.text(), 0, 0, 0xFFFFE6D0, false);
                g.pose().popPose();
            } else {
                g.drawString(font, line.text(), left + 14, y, 0xFFE0E0E0, false);
            }
            y += lineHeight;
        }

        if (maxScroll > 0) {
            int sbX = right - 8;
            g.fill(sbX, textTop, sbX + 3, textBottom, 0xFF303030);
            // Thumb height is the visible share of all lines, at least 18 pixels; its offset is
            // proportional to disclaimerScroll over maxScroll.
            int thumbH = Math.max(18, (textBottom - textTop) * Math.max(1, visibleLines) / Math.max(Math.max(1, visibleLines), lines.size()));
            int thumbY = textTop + ((textBottom - textTop - thumbH) * disclaimerScroll / Math.max(1, maxScroll));
            g.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xFFFF8888);
        }

        // The confirm button is enabled only once the text is scrolled to the end, and its
        // rectangle is stored in the yes fields for mouseClicked.
        boolean atBottom = disclaimerScroll >= maxScroll;
        int ww = Math.min(240, Math.max(170, width / 4));
        int wh = 22;
        int wx = width / 2 - ww / 2;
        int wy = height - 34;
        drawResetButton(g, wx, wy, ww, wh, Component.translatable("spice_of_life_berry.reset.disclaimer.confirm"), true, atBottom, inside(mouseX, mouseY, wx, wy, ww, wh), 0, 0, 0);
        yesX = wx; yesY = wy; yesW = ww; yesH = wh;
    }

    private List<DisclaimerLine> disclaimerLines(int textWidth) {
        int safeWidth = Math.max(40, textWidth);
        // Reuses the built lines while the width is unchanged; a new width or an empty cache
        // rebuilds them with the same seed.
        if (cachedDisclaimerWidth == safeWidth && !cachedDisclaimerLines.isEmpty()) return cachedDisclaimerLines;

        List<DisclaimerLine> out = new java.util.ArrayList<>();
        // The intro always comes first in large type, followed by the shuffled numbered
        // paragraphs.
        addDisclaimerParagraph(out, Component.translatable("spice_of_life_berry.reset.disclaimer.intro"), safeWidth, true);
        java.util.Random random = new java.util.Random(disclaimerSeed);
        List<Integer> ids = new java.util.ArrayList<>();
        for (int i = 1; i <= DISCLAIMER_PARAGRAPH_COUNT; i++) ids.add(i);
        java.util.Collections.shuffle(ids, random);
        for (int i : ids) {
            addDisclaimerParagraph(out, Component.translatable("spice_of_life_berry.reset.disclaimer.p" + i), safeWidth, false);
        }
        cachedDisclaimerWidth = safeWidth;
        cachedDisclaimerLines = List.copyOf(out);
        return cachedDisclaimerLines;
    }

    private void addDisclaimerParagraph(List<DisclaimerLine> out, Component paragraph, int width, boolean large) {
        // Large text is wrapped at width/1.22 so it still fits after scaling: a width of 600 wraps
        // at 491.
        int effectiveWidth = large ? Math.max(40, (int) (width / 1.22F)) : width;
        for (FormattedCharSequence line : font.split(paragraph, effectiveWidth)) out.add(new DisclaimerLine(line, large));
        // Each paragraph is followed by the lines of a single-space text, which act as a blank
        // spacer.
        for (FormattedCharSequence blank : font.split(Component.literal(" "), width)) out.add(new DisclaimerLine(blank, false));
    }

    private int disclaimerLineHeight(DisclaimerLine line) {
        return line.large() ? 15 : 11;
    }

    /**
     * Counts lines that fit between the bounds starting at the given index, returning at least 1
     * so callers never divide by zero.
     */
    private int visibleDisclaimerLines(List<DisclaimerLine> lines, int start, int textTop, int textBottom) {
        int y = textTop;
        int count = 0;
        for (int i = Math.max(0, start); i < lines.size(); i++) {
            y += disclaimerLineHeight(lines.get(i));
            if (y > textBottom) break;
            count++;
        }
        return Math.max(1, count);
    }

    /**
     * Repeats the panel geometry from renderDisclaimerScreen so input handling looks up the same
     * cached line list as rendering.
     */
    private int disclaimerTextWidth() {
        int left = Math.max(24, width / 2 - 330);
        int right = Math.min(width - 24, width / 2 + 330);
        return Math.max(40, right - left - 28);
    }

    private record DisclaimerLine(FormattedCharSequence text, boolean large) {}

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks drive the reset flow; other buttons go to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        if (stage == Stage.DONE) {
            if (doneButtonVisible && inside(mouseX, mouseY, continueX, continueY, continueW, continueH)) {
                if (minecraft != null) {
                    // After the reset finishes, open a fresh config screen instead of
                    // returning into the nested reset prompts.
                    Screen returnParent = parent instanceof SpiceOfLifeBerryConfigScreen browser ? browser.parentScreen() : parent;
                    minecraft.setScreen(new SpiceOfLifeBerryConfigScreen(returnParent));
                }
                return true;
            }
            // On the done screen every left click is consumed, so nothing reaches the default
            // handling.
            return true;
        }
        if (stage == Stage.DISCLAIMER) {
            // Recomputes the scroll limit from the same geometry as rendering, so the click is
            // accepted only when the confirm button is shown enabled.
            List<DisclaimerLine> lines = disclaimerLines(disclaimerTextWidth());
            int top = 24, bottom = height - 54;
            int visible = visibleDisclaimerLines(lines, disclaimerScroll, top + 14, bottom - 10);
            int maxScroll = Math.max(0, lines.size() - visible);
            boolean atBottom = disclaimerScroll >= maxScroll;
            if (atBottom && inside(mouseX, mouseY, yesX, yesY, yesW, yesH)) next(Stage.FINAL_HOLD_REAL);
            return true;
        }
        // On the hold stages NO leaves at once, YES starts a hold, and clicks anywhere else are
        // swallowed.
        if (stage == Stage.FINAL_HOLD || stage == Stage.FINAL_HOLD_REAL) {
            if (inside(mouseX, mouseY, noX, noY, noW, noH)) {
                stopFinalRiser(false);
                back();
                return true;
            }
            if (inside(mouseX, mouseY, yesX, yesY, yesW, yesH)) {
                holdingYes = true;
                holdStartedAt = System.currentTimeMillis();
                // A new press cancels any running fade-back so progress restarts from zero.
                holdCooldownStartProgress = 0.0D;
                holdCooldownStartedAt = 0L;
                return true;
            }
            return true;
        }
        if (stage == Stage.CORNER_CHASE) {
            if (inside(mouseX, mouseY, cornerCancelX, cornerCancelY, cornerCancelW, cornerCancelH)) {
                back();
                return true;
            }
            if (inside(mouseX, mouseY, cornerYesX, cornerYesY, cornerYesW, cornerYesH)) {
                // The first three hits move the button to the next corner; the fourth hit, once
                // the label reads plain yes, opens the rehearsal hold.
                if (cornerEscapes < 3) {
                    cornerEscapes++;
                    // Move the YES button on to the next corner.
                    cornerIndex++;
                } else {
                    next(Stage.FINAL_HOLD);
                }
                return true;
            }
            return true;
        }
        // For the first four stages the left button advances except in SWAPPED, where it leads
        // back.
        if (inside(mouseX, mouseY, submitX, submitY, submitW, submitH)) {
            if (stage == Stage.FIRST) next(Stage.SECOND);
            else if (stage == Stage.SECOND) next(Stage.SWAPPED);
            else if (stage == Stage.SWAPPED) back();
            else if (stage == Stage.CODE) checkCode();
            return true;
        }
        if (inside(mouseX, mouseY, cancelX, cancelY, cancelW, cancelH)) {
            // The right button leads back everywhere except SWAPPED, where it opens the code
            // stage.
            if (stage == Stage.SWAPPED) next(Stage.CODE);
            else back();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (stage == Stage.DISCLAIMER) {
            List<DisclaimerLine> lines = disclaimerLines(disclaimerTextWidth());
            int top = 24, bottom = height - 54;
            int visible = visibleDisclaimerLines(lines, disclaimerScroll, top + 14, bottom - 10);
            int maxScroll = Math.max(0, lines.size() - visible);
            // Any scroll step moves 3 lines whatever its size, since only its sign is used;
            // scrolling up lowers the index.
            disclaimerScroll = clamp(disclaimerScroll - (int) Math.signum(verticalAmount) * 3, 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release is handled anywhere on the screen, not only over the button, so moving the mouse
        // off YES does not end a hold but letting go does.
        if ((stage == Stage.FINAL_HOLD || stage == Stage.FINAL_HOLD_REAL) && button == 0) {
            boolean wasHolding = holdingYes;
            double releaseProgress = rawHoldProgress(System.currentTimeMillis());
            // A real hold plays the reverse clip matched to how far it got; a release without a
            // hold only stops any riser.
            stopFinalRiser(wasHolding, releaseProgress);
            if (wasHolding && releaseProgress > 0.0D) {
                holdCooldownStartProgress = releaseProgress;
                holdCooldownStartedAt = System.currentTimeMillis();
            }
            holdingYes = false;
            holdStartedAt = 0L;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Half-open bounds: the left and top edges count as inside, while the right and bottom
        // edges do not.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    @Override
    public void onClose() {
        // Closing the screen from any stage, even mid-countdown, stops the riser and returns to
        // the parent without resetting.
        stopFinalRiser(false);
        back();
    }

    /**
     * Declared in the order the flow moves through, from the first prompt to the done screen.
     */
    private enum Stage {
        FIRST,
        SECOND,
        SWAPPED,
        CODE,
        CORNER_CHASE,
        FINAL_HOLD,
        DISCLAIMER,
        FINAL_HOLD_REAL,
        BLACKOUT,
        DONE
    }
}
