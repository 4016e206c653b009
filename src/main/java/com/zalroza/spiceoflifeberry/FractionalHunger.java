/*
 * Keeps an exact per-player hunger value in the range 0 to 20 in the player's persistent NBT, and
 * mirrors an integer derived from it into FoodData for the HUD and vanilla checks. get seeds the
 * store from FoodData on first use. set clamps and stores the exact value, picks the integer
 * through the transition rules, and writes it inside a thread-local write scope that
 * isSolBerryWrite reports. reconcileVanillaVisibleChange folds integer changes made elsewhere into
 * the exact value as deltas, while the eat record and skip-drain tick stamp pass per-tick
 * information between callers. A weak map links FoodData instances back to their Player.
 */
package com.zalroza.spiceoflifeberry;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

/**
 * Optional fractional hunger helper.
 *
 * <p>This class does not try to erase vanilla's integer hunger model. Instead,
 * it stores an independent logical hunger value that passive exhaustion can
 * spend smoothly, while mirroring a visible integer into Minecraft's
 * {@link FoodData} for HUD and vanilla eligibility checks.</p>
 */
public final class FractionalHunger {
    /**
     * Persistent-data key for the exact double; readers in this class pass it through clamp, so a
     * stored value outside 0 to 20 or non-finite is never returned raw.
     */
    public static final String KEY = "SolBerryFractionalFoodLevel";
    /**
     * Boolean flag: while it is set, visibleFoodLevel(Player, double) shows 20 for any value above
     * 19.0.
     */
    private static final String FULL_VISIBLE_LOCK_KEY = "SolBerryFullFoodVisibleLock";
    /**
     * Last integer this class wrote to FoodData; reconcileVanillaVisibleChange compares FoodData
     * against it to detect changes made elsewhere.
     */
    private static final String LAST_VISIBLE_KEY = "SolBerryFractionalLastVisibleFoodLevel";
    /** Prevent passive drain in a tick where an external food/effect already changed hunger/saturation. */
    private static final String SKIP_PASSIVE_DRAIN_TICK_KEY = "SolBerrySkipPassiveDrainAfterExternalHungerSync";
    /** Last vanilla eat recorded within a server tick. */
    private static final String LAST_VANILLA_EAT_TICK_KEY = "SolBerryLastVanillaEatTick";
    /**
     * Exact value passed in by the first recordVanillaEat call of the recorded tick.
     */
    private static final String LAST_VANILLA_EAT_BEFORE_KEY = "SolBerryLastVanillaEatBefore";
    /**
     * Sum of modifiers recorded in the tick, capped at 1000.
     */
    private static final String LAST_VANILLA_EAT_MODIFIER_KEY = "SolBerryLastVanillaEatModifier";
    private static final String LAST_VANILLA_EAT_FIRST_MODIFIER_KEY = "SolBerryLastVanillaEatFirstModifier";
    /**
     * Number of recordVanillaEat calls merged into the current record.
     */
    private static final String LAST_VANILLA_EAT_CALLS_KEY = "SolBerryLastVanillaEatCalls";
    /**
     * Visible level from the latest call of the tick, clamped to 0 to 20.
     */
    private static final String LAST_VANILLA_EAT_VISIBLE_AFTER_KEY = "SolBerryLastVanillaEatVisibleAfter";
    /**
     * Weak keys let an entry go once its FoodData is collected; the value is a WeakReference so
     * the map itself does not keep the player reachable.
     */
    private static final Map<FoodData, WeakReference<Player>> FOOD_DATA_OWNERS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-thread nesting counter; nesting lets a write scope open inside another without the inner
     * end clearing the flag early.
     */
    private static final ThreadLocal<Integer> SOLBERRY_WRITE_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Absorbs floating-point error at integer boundaries so that, for example, 12.999999 is not
     * treated as below 13.
     */
    private static final double EPSILON = 1.0e-5D;
    /**
     * Values within 0.02 of an integer display as that integer: 13.985 shows 14 rather than
     * flooring to 13.
     */
    private static final double VISIBLE_NEAR_INTEGER_TOLERANCE = 0.02D;

    private FractionalHunger() {
    }

    /**
     * Config values throw IllegalStateException before they are loaded; turning that into false
     * makes early calls into this class no-ops.
     */
    public static boolean enabledSafe() {
        try {
            return SpiceOfLifeBerryConfig.SERVER.enabled.get()
                    && SpiceOfLifeBerryConfig.SERVER.enableFractionalHunger.get();
        } catch (IllegalStateException notLoadedYet) {
            return false;
        }
    }

    /** True while the mod itself is mirroring SolBerry's fractional hunger into FoodData. */
    public static boolean isSolBerryWrite() {
        return SOLBERRY_WRITE_DEPTH.get() > 0;
    }

    private static void beginSolBerryWrite() {
        SOLBERRY_WRITE_DEPTH.set(SOLBERRY_WRITE_DEPTH.get() + 1);
    }

    /**
     * Must be paired with beginSolBerryWrite in a finally block; at depth zero the thread-local is
     * removed rather than left holding 0.
     */
    private static void endSolBerryWrite() {
        int depth = SOLBERRY_WRITE_DEPTH.get() - 1;
        if (depth <= 0) {
            SOLBERRY_WRITE_DEPTH.remove();
        } else {
            SOLBERRY_WRITE_DEPTH.set(depth);
        }
    }

    /**
     * A null player reads as 0. Each call also registers the player as owner of its FoodData.
     */
    public static double get(Player player) {
        if (player == null) {
            return 0.0D;
        }
        registerOwner(player);
        CompoundTag tag = player.getPersistentData();
        if (!tag.contains(KEY)) {
            // First read seeds the store from the clamped FoodData integer, for example food level
            // 17 gives 17.0, and records it as last visible so reconcile sees no false change.
            int visible = Math.max(0, Math.min(20, player.getFoodData().getFoodLevel()));
            double initial = clamp(visible);
            tag.putDouble(KEY, initial);
            tag.putInt(LAST_VISIBLE_KEY, visible);
            return initial;
        }
        // Covers a store that has the exact value but no last-visible record yet.
        if (!tag.contains(LAST_VISIBLE_KEY)) {
            tag.putInt(LAST_VISIBLE_KEY, Math.max(0, Math.min(20, player.getFoodData().getFoodLevel())));
        }
        return clamp(tag.getDouble(KEY));
    }

    /**
     * Does not register the owner and does not check enabledSafe; callers handle both.
     */
    public static void set(Player player, double value) {
        if (player == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        FoodData food = player.getFoodData();
        // Without a stored value, the previous exact value and the last mirrored integer fall back
        // to FoodData's current integer, which vanilla's eat may already have raised.
        double oldExact = tag.contains(KEY) ? clamp(tag.getDouble(KEY)) : clamp(food.getFoodLevel());
        int oldVisible = Math.max(0, Math.min(20, tag.contains(LAST_VISIBLE_KEY) ? tag.getInt(LAST_VISIBLE_KEY) : food.getFoodLevel()));
        double clamped = clamp(value);
        tag.putDouble(KEY, clamped);
        // Computed after storing the new value but from the old exact and old visible, so the
        // transition rules see the direction of change.
        int visible = visibleFoodLevelForTransition(player, oldExact, oldVisible, clamped);
        // Opening the write scope lets code reacting to FoodData changes tell this mirror write
        // apart through isSolBerryWrite.
        beginSolBerryWrite();
        try {
            food.setFoodLevel(visible);
            HungerRules.applySaturationPolicy(food, visible);
        } finally {
            endSolBerryWrite();
        }
        // Recorded after the write so the next reconcile finds FoodData equal to it and imports
        // nothing.
        tag.putInt(LAST_VISIBLE_KEY, visible);
    }

    public static void registerOwner(Player player) {
        if (player == null) {
            return;
        }
        FOOD_DATA_OWNERS.put(player.getFoodData(), new WeakReference<>(player));
    }

    /**
     * Returns null for unknown FoodData, and removes an entry whose player has been collected.
     */
    public static Player ownerFor(FoodData food) {
        if (food == null) {
            return null;
        }
        WeakReference<Player> ref = FOOD_DATA_OWNERS.get(food);
        Player player = ref == null ? null : ref.get();
        if (player == null && ref != null) {
            FOOD_DATA_OWNERS.remove(food);
        }
        return player;
    }

    /**
     * Import visible hunger changes made outside this class.
     *
     * <p>When the visible integer in FoodData differs from the last mirrored value, the exact
     * value is shifted by the same integer difference instead of snapping to the new integer.</p>
     */
    public static void reconcileVanillaVisibleChange(Player player) {
        if (player == null || !enabledSafe()) {
            return;
        }
        registerOwner(player);
        CompoundTag tag = player.getPersistentData();
        FoodData food = player.getFoodData();
        int visibleNow = Math.max(0, Math.min(20, food.getFoodLevel()));
        // With no store yet, FoodData is taken as truth and the saturation policy runs outside the
        // write scope.
        if (!tag.contains(KEY)) {
            tag.putDouble(KEY, clamp(visibleNow));
            tag.putInt(LAST_VISIBLE_KEY, visibleNow);
            HungerRules.applySaturationPolicy(food, visibleNow);
            return;
        }
        if (!tag.contains(LAST_VISIBLE_KEY)) {
            tag.putInt(LAST_VISIBLE_KEY, visibleNow);
            HungerRules.applySaturationPolicy(food, visibleNow);
            return;
        }
        int lastVisible = Math.max(0, Math.min(20, tag.getInt(LAST_VISIBLE_KEY)));
        // An unchanged integer means nothing external happened, so the fractional part stays
        // untouched.
        if (visibleNow == lastVisible) {
            return;
        }
        double exact = clamp(tag.getDouble(KEY));
        // The exact value moves by the integer difference: exact 13.4, last visible 14, FoodData
        // now 17 gives 16.4.
        double adjusted = clamp(exact + (visibleNow - lastVisible));
        tag.putDouble(KEY, adjusted);
        tag.putInt(LAST_VISIBLE_KEY, visibleNow);
        // The external change already happened this tick, so a passive drain in the same tick is
        // suppressed.
        markSkipPassiveDrainThisTick(player);
        if (visibleNow < 20) {
            clearFullVisibleLock(player);
        }
        beginSolBerryWrite();
        try {
            HungerRules.applySaturationPolicy(food, visibleNow);
        } finally {
            endSolBerryWrite();
        }
    }

    /**
     * Client-side levels are ignored; the mark is the current game time.
     */
    public static void markSkipPassiveDrainThisTick(Player player) {
        if (player == null || player.level() == null || player.level().isClientSide()) {
            return;
        }
        player.getPersistentData().putLong(SKIP_PASSIVE_DRAIN_TICK_KEY, player.level().getGameTime());
    }

    /**
     * Returns true only when the mark equals the current tick, and clears it. Older marks are
     * dropped, and a missing key reads as 0, which counts as no mark.
     */
    public static boolean consumeSkipPassiveDrainThisTick(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        long tick = player.level().getGameTime();
        long marked = player.getPersistentData().getLong(SKIP_PASSIVE_DRAIN_TICK_KEY);
        if (marked == tick) {
            player.getPersistentData().remove(SKIP_PASSIVE_DRAIN_TICK_KEY);
            return true;
        }
        if (marked != 0L && marked < tick) {
            player.getPersistentData().remove(SKIP_PASSIVE_DRAIN_TICK_KEY);
        }
        return false;
    }

    /**
     * Records a vanilla eat. Several calls within the same server tick are summed; the tick,
     * the exact value before and the first modifier are kept from the first call.
     */
    public static void recordVanillaEat(Player player, int foodLevelModifier, float saturationLevelModifier, int visibleAfter, double beforeExact) {
        if (player == null || player.level() == null || !enabledSafe()) {
            return;
        }
        // Negative modifiers are counted as 0.
        int modifier = Math.max(0, foodLevelModifier);
        CompoundTag tag = player.getPersistentData();
        long tick = player.level().getGameTime();
        boolean sameTick = false;
        int previous = 0;
        // A call joins the existing record only when a record exists and its tick equals the
        // current game time.
        if (tag.contains(LAST_VANILLA_EAT_MODIFIER_KEY)) {
            long recordedTick = tag.getLong(LAST_VANILLA_EAT_TICK_KEY);
            if (recordedTick == tick) {
                sameTick = true;
            }
        }
        int calls;
        int total;
        int first;
        if (sameTick) {
            previous = Math.max(0, tag.getInt(LAST_VANILLA_EAT_MODIFIER_KEY));
            first = Math.max(0, tag.getInt(LAST_VANILLA_EAT_FIRST_MODIFIER_KEY));
            // A stored count below 1 is treated as 1 before adding this call.
            calls = Math.max(1, tag.getInt(LAST_VANILLA_EAT_CALLS_KEY)) + 1;
            total = Math.min(1000, previous + modifier);
        } else {
            calls = 1;
            total = modifier;
            first = modifier;
        }
        // Tick, before value and first modifier are written only on the first call of a tick, so
        // later calls in that tick cannot overwrite them.
        if (!sameTick) {
            tag.putLong(LAST_VANILLA_EAT_TICK_KEY, tick);
            tag.putDouble(LAST_VANILLA_EAT_BEFORE_KEY, beforeExact);
            tag.putInt(LAST_VANILLA_EAT_FIRST_MODIFIER_KEY, first);
        }
        tag.putInt(LAST_VANILLA_EAT_MODIFIER_KEY, total);
        tag.putInt(LAST_VANILLA_EAT_CALLS_KEY, calls);
        tag.putInt(LAST_VANILLA_EAT_VISIBLE_AFTER_KEY, Math.max(0, Math.min(20, visibleAfter)));
        CompatDebugLog.logVanillaEat(player, modifier, saturationLevelModifier, beforeExact, visibleAfter, total, calls);
    }

    /** Summary of vanilla FoodData.eat calls grouped by server tick. */
    public record EatSummary(int totalModifier, int firstModifier, int calls, int visibleAfter, double beforeExact, boolean beforeMatches) {
    }

    /**
     * Reads and clears the recorded vanilla eat.
     *
     * <p>The method only reports a stored result when it comes from this tick or the immediately
     * preceding tick.</p>
     */
    public static Optional<EatSummary> consumeLastVanillaEatSummary(Player player, double expectedBeforeExact) {
        // The record is cleared before the window check, so a stale record is discarded rather
        // than left for a later call.
        if (player == null || player.level() == null || !enabledSafe()) {
            return Optional.empty();
        }
        CompoundTag tag = player.getPersistentData();
        if (!tag.contains(LAST_VANILLA_EAT_MODIFIER_KEY)) {
            return Optional.empty();
        }
        long tick = player.level().getGameTime();
        long recordedTick = tag.getLong(LAST_VANILLA_EAT_TICK_KEY);
        double recordedBefore = tag.getDouble(LAST_VANILLA_EAT_BEFORE_KEY);
        int total = Math.max(0, tag.getInt(LAST_VANILLA_EAT_MODIFIER_KEY));
        int first = Math.max(0, tag.getInt(LAST_VANILLA_EAT_FIRST_MODIFIER_KEY));
        int calls = Math.max(1, tag.getInt(LAST_VANILLA_EAT_CALLS_KEY));
        int visibleAfter = Math.max(0, Math.min(20, tag.getInt(LAST_VANILLA_EAT_VISIBLE_AFTER_KEY)));
        clearLastVanillaEat(player);
        // Accept a record from this tick or the one before.
        if (recordedTick != tick && recordedTick + 1L != tick) {
            return Optional.empty();
        }
        // The recorded before value matches when it is within 0.51 of the caller's: recorded 12.3
        // against expected 12.75 differs by 0.45 and matches.
        boolean beforeMatches = Math.abs(recordedBefore - expectedBeforeExact) <= 0.51D;
        return Optional.of(new EatSummary(total, first, calls, visibleAfter, recordedBefore, beforeMatches));
    }

    /**
     * Same consume-and-clear behaviour, reduced to the summed modifier.
     */
    public static OptionalInt consumeLastVanillaEatModifier(Player player, double expectedBeforeExact) {
        Optional<EatSummary> summary = consumeLastVanillaEatSummary(player, expectedBeforeExact);
        return summary.isPresent() ? OptionalInt.of(summary.get().totalModifier()) : OptionalInt.empty();
    }

    public static void clearLastVanillaEat(Player player) {
        if (player == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.remove(LAST_VANILLA_EAT_TICK_KEY);
        tag.remove(LAST_VANILLA_EAT_BEFORE_KEY);
        tag.remove(LAST_VANILLA_EAT_MODIFIER_KEY);
        tag.remove(LAST_VANILLA_EAT_FIRST_MODIFIER_KEY);
        tag.remove(LAST_VANILLA_EAT_CALLS_KEY);
        tag.remove(LAST_VANILLA_EAT_VISIBLE_AFTER_KEY);
    }


    /**
     * Raises SolBerryBerry's accumulator using an explicit FoodData-style restore amount,
     * scaled by the hunger-effect and starvation multipliers.
     */
    public static void applyVanillaEat(Player player, int foodLevelModifier, double beforeExact) {
        if (player == null || !enabledSafe()) {
            return;
        }
        registerOwner(player);
        // With no positive restore amount, only the integer change already made in FoodData is
        // imported.
        if (foodLevelModifier <= 0) {
            reconcileVanillaVisibleChange(player);
            return;
        }
        // Server players get both the hunger-effect and starvation multipliers; other players get
        // only the client-safe hunger-effect factor.
        double restored = Math.max(0.0D, foodLevelModifier);
        if (player instanceof ServerPlayer serverPlayer) {
            restored *= HungerRules.hungerEffectFoodEffectiveness(serverPlayer);
            restored *= StarvationRules.foodRestoreMultiplier(serverPlayer);
        } else {
            restored *= HungerRules.hungerEffectFoodEffectivenessClientSafe(player);
        }
        // Built from beforeExact rather than the current store, so an integer raise already made
        // in FoodData is not counted twice: before 12.4, modifier 6, multipliers 1 gives 18.4.
        double target = clamp(beforeExact + restored);
        markSkipPassiveDrainThisTick(player);
        // A practically full result locks the display at 20, and on the server resets the cravings
        // passive accumulator.
        if (target >= 19.9999D) {
            lockFullVisible(player);
            if (player instanceof ServerPlayer serverPlayer) {
                PlayerCravings.resetPassiveAccumulator(serverPlayer);
            }
        }
        set(player, target);
    }

    /**
     * Zero is a no-op, while negative amounts pass through and lower the value, unlike subtract.
     */
    public static void add(Player player, double amount) {
        if (amount == 0.0D) {
            return;
        }
        set(player, get(player) + amount);
    }

    public static void lockFullVisible(Player player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().putBoolean(FULL_VISIBLE_LOCK_KEY, true);
    }

    public static void clearFullVisibleLock(Player player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().remove(FULL_VISIBLE_LOCK_KEY);
    }

    /**
     * Non-positive amounts are ignored; the result is clamped at 0 by set.
     */
    public static void subtract(Player player, double amount) {
        if (amount <= 0.0D) {
            return;
        }
        set(player, get(player) - amount);
    }


    /**
     * Imports outside visible changes, initialises a missing store and mirrors
     * the exact value back into FoodData.
     */
    public static void ensure(Player player) {
        // Reconciling first folds any outside integer change into the store before set rewrites
        // FoodData; the reverse order would overwrite that change.
        if (enabledSafe()) {
            reconcileVanillaVisibleChange(player);
            set(player, get(player));
        }
    }

    /**
     * Discards any fractional part, replacing the exact value with FoodData's current integer.
     */
    public static void syncFromVanilla(Player player) {
        if (player == null) {
            return;
        }
        set(player, player.getFoodData().getFoodLevel());
    }

    /**
     * Near-integer values round, and others floor: 13.5 shows 13, 13.99 shows 14.
     */
    public static int visibleFoodLevel(double value) {
        double clamped = clamp(value);
        double nearest = Math.rint(clamped);
        if (Math.abs(nearest - clamped) <= VISIBLE_NEAR_INTEGER_TOLERANCE) {
            return Math.max(0, Math.min(20, (int) nearest));
        }
        return Math.max(0, Math.min(20, (int) Math.floor(clamped + EPSILON)));
    }

    /**
     * Visible integer with the full-hunger mirror lock applied. The lock is
     * cleared once the logical value is 19.00 or lower.
     */
    public static int visibleFoodLevel(Player player, double value) {
        // While the lock is set, 19.3 still shows 20; a value of 19.0 or less clears the lock and
        // falls through to normal rounding.
        double clamped = clamp(value);
        if (player != null && player.getPersistentData().getBoolean(FULL_VISIBLE_LOCK_KEY)) {
            if (clamped > 19.0D) {
                return 20;
            }
            clearFullVisibleLock(player);
        }
        return visibleFoodLevel(clamped);
    }


    /**
     * Picks the integer written to FoodData from the direction of change. 19.99999 or more always
     * shows 20. On a drop, the old integer stays while the value is above the next integer down:
     * old visible 14 shows 14 at 13.3, but 12.7 rounds up to 13 and clears the lock. On a rise,
     * the shown integer never falls below the old one: old 14 at 14.5 still shows 14. An unchanged
     * value uses the lock-aware rounding.
     */
    private static int visibleFoodLevelForTransition(Player player, double oldExact, int oldVisible, double clamped) {
        if (clamped >= 19.99999D) {
            return 20;
        }
        oldVisible = Math.max(0, Math.min(20, oldVisible));
        if (clamped < oldExact - EPSILON) {
            // The exact value dropped but is still above the integer below the
            // old visible one; keep showing the old visible integer.
            if (oldVisible > 0 && clamped > oldVisible - 1.0D + EPSILON) {
                return oldVisible;
            }
            // Dropped past that boundary: release the full lock and show
            // the drained value rounded up.
            if (player != null) {
                clearFullVisibleLock(player);
            }
            return visibleFoodLevelAfterDrain(clamped);
        }
        if (clamped > oldExact + EPSILON) {
            return Math.max(oldVisible, visibleFoodLevel(clamped));
        }
        return visibleFoodLevel(player, clamped);
    }

    /**
     * Drain-side rounding rounds up except near an integer: 12.7 shows 13, 12.01 shows 12.
     */
    private static int visibleFoodLevelAfterDrain(double value) {
        double clamped = clamp(value);
        double nearest = Math.rint(clamped);
        if (Math.abs(nearest - clamped) <= VISIBLE_NEAR_INTEGER_TOLERANCE) {
            return Math.max(0, Math.min(20, (int) nearest));
        }
        return Math.max(0, Math.min(20, (int) Math.ceil(clamped - EPSILON)));
    }

    /**
     * NaN and infinities become 0, so a corrupt stored value reads as empty hunger.
     */
    public static double clamp(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(20.0D, value));
    }
}
