/*
 * Connects NeoForge game events to a hunger and craving system. On each player tick it adjusts a
 * sprint speed modifier and damps jump, swim and boat velocity by the player's food level, then on
 * the server runs the craving, regeneration and starvation ticks and applies passive hunger drain.
 * Eating is handled in two halves: the start event copies the food stack into a shared map keyed
 * by player UUID and stores the food level in the player's persistent data, and the finish event
 * consumes both to correct how much food the meal restored before reporting the meal to the
 * craving logic. Damage, kills, drops, logins, respawns, cloning and tag reloads are forwarded to
 * the same helpers, and operator commands are registered under two roots.
 */
package com.zalroza.spiceoflifeberry;

import com.zalroza.spiceoflifeberry.net.DesiredFoodParticlesPayload;
import com.zalroza.spiceoflifeberry.net.SpiceOfLifeBerryNetwork;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Holds only static handlers and helpers; the private constructor prevents instances, and all
 * per-player state is kept either in persistent-data keys or in the UUID-keyed snapshot map below.
 */
public final class SpiceOfLifeBerryEvents {
    /**
     * Id under which the transient movement-speed modifier is added and removed; every
     * removeModifier call looks it up by this id, so the same id must be used for both adding and
     * removing.
     */
    private static final ResourceLocation SPRINT_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "low_hunger_sprint_scale");
    /**
     * Second modifier id that is removed once per player, guarded by the cleaned flag, and again
     * on every clearSprintModifier call, so a modifier under this id does not stay on the
     * attribute.
     */
    private static final ResourceLocation OLD_SPRINT_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "legacy_low_hunger_sprint_scale");
    /**
     * Divisor that turns the configured total sprint factor into a modifier relative to vanilla
     * sprinting: a desired total of 1.04 gives 1.04 / 1.30 - 1 = -0.2, so the sprinting speed is
     * scaled by 0.8.
     */
    private static final double VANILLA_SPRINT_FACTOR = 1.30D;
    /**
     * Counts consecutive sprinting ticks; clearSprintModifier removes it, so the delay before the
     * slowdown starts again after every break in sprinting.
     */
    private static final String SPRINT_TICKS_KEY = "SolBerrySprintTicks";
    /**
     * Together with the amount key, lets applyStableSprintModifier skip re-adding an identical
     * modifier on every tick.
     */
    private static final String SPRINT_MODIFIER_ACTIVE_KEY = "SolBerrySprintModifierActive";
    private static final String SPRINT_MODIFIER_AMOUNT_KEY = "SolBerrySprintModifierAmount";
    /**
     * Set after the one-time removal of the second modifier id, so that removal runs only on the
     * first tick it is reached for each player.
     */
    private static final String OLD_SPRINT_MODIFIER_CLEANED_KEY = "SolBerryOldSprintModifierCleaned";
    /**
     * Marks that the current airborne period has already been handled, so a sprint jump has its
     * horizontal velocity scaled at most once; it is cleared whenever the player touches the
     * ground.
     */
    private static final String JUMP_SPRINT_SCALED_KEY = "SolBerryJumpSprintScaled";
    /**
     * Stores the game time of the last swim scaling, so the damping is applied at most once per
     * game tick even if the handler runs twice in the same tick.
     */
    private static final String SWIM_SPRINT_SCALE_TICK_KEY = "SolBerrySwimSprintScaleTick";
    /**
     * Same once-per-game-tick guard as the swim key, used for boat velocity.
     */
    private static final String BOAT_ROWING_SCALE_TICK_KEY = "SolBerryBoatRowingScaleTick";
    /**
     * Horizontal boat speed caps in blocks per tick, each multiplied by the hunger scale; the
     * water cap is used while the boat or player is in water and the other cap everywhere else.
     */
    private static final double BOAT_WATER_SPEED_CAP = 0.40D;
    private static final double BOAT_NON_WATER_SPEED_CAP = 1.20D;

    /**
     * Holds the food value read when eating starts; adjustFoodRestoredBySolBerryRules reads it as
     * the pre-meal baseline and removes it, and logout and unknown-food finishes also remove it.
     */
    private static final String FOOD_BEFORE_EAT_KEY = "SolBerryFoodBeforeEat";
    /**
     * Copy of the stack each player started eating, keyed by UUID; a new start overwrites the
     * entry, and it is removed on finish, logout and clone.
     */
    private static final Map<UUID, ItemStack> FOOD_STACK_AT_START = new ConcurrentHashMap<>();

    private SpiceOfLifeBerryEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        FractionalHunger.registerOwner(player);
        if (player instanceof ServerPlayer serverPlayer) {
            FractionalHunger.reconcileVanillaVisibleChange(serverPlayer);
        }
        updateSprintModifier(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player anyPlayer = event.getEntity();
        scaleSprintJumpVelocity(anyPlayer);
        scaleSwimmingVelocity(anyPlayer);
        scaleBoatRowingVelocity(anyPlayer);

        if (!(anyPlayer instanceof ServerPlayer player)) return;
        StreakRewards.tick(player);
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return;

        PlayerCravings.handleSleepDebtTick(player);

        // Math.max keeps the modulus at least 1, so a zero or negative config cannot cause a
        // division by zero; with an interval of 20 the inventory is scanned when tickCount is 0,
        // 20, 40 and so on.
        int unlockScanInterval = Math.max(1, SpiceOfLifeBerryConfig.SERVER.cravingUnlockScanIntervalTicks.get());
        if (player.tickCount % unlockScanInterval == 0) {
            CravingUnlockManager.scanInventory(player);
        }

        PlayerCravings.ensureToday(player);
        PlayerCravings.checkAdvancementUnlock(player);
        PlayerCravings.tickFireworkBoost(player);
        PlayerCravings.tickPostEatingRegenBoost(player);
        PostEatingRegeneration.tick(player);
        FullHungerHealing.trackRecentDamage(player);
        FullHungerHealing.tick(player);
        StarvationRules.tick(player);
        // Both hands are checked every tick, so a food item only held and never eaten is still
        // recorded as discovered.
        PlayerCravings.rememberDiscoveredFood(player, player.getMainHandItem());
        PlayerCravings.rememberDiscoveredFood(player, player.getOffhandItem());

        // Creative and spectator players still receive every tick step above, but are exempt from
        // the stack normalization and all drain below.
        if (player.isCreative() || player.isSpectator()) return;

        HungerRules.keepSaturationFromReplacingHunger(player);
        FarmersDelightCompat.removeNourishmentIfNeeded(player);
        FoodItemRules.normalizePlayerFoodStacks(player);

        // Peaceful difficulty stops only the drain; the saturation and stack rules just above
        // still run.
        if (player.level().getDifficulty() == Difficulty.PEACEFUL) return;
        // When this returns true, both passive and effect-based drain are skipped for this tick.
        if (FractionalHunger.consumeSkipPassiveDrainThisTick(player)) return;

        // Both values are food points lost per tick; passive loss may be routed through
        // exhaustion, while directDrain is always subtracted from food directly.
        double passive = HungerRules.passiveFoodLossPerTick(player);
        double directDrain = HungerRules.hungerEffectDirectFoodLossPerTick(player);

        // Passive drain ide cez exhaustion; ak to nie je možné, pripočíta sa k priamemu drainu.
        if (passive > 0.0D) {
            if (HungerRules.passiveDrainUsesExhaustionSafe()) {
                HungerRules.addPassiveFoodLossAsExhaustion(player, passive);
            } else {
                directDrain += passive;
            }
        }
        // Reached after passive loss has either gone to exhaustion or been folded into
        // directDrain, so zero here means there is nothing left to subtract.
        if (directDrain <= 0.0D) return;

        // With fractional hunger the fractional amount is drained at once; otherwise it is
        // collected in an accumulator and only whole points reach FoodData.
        if (FractionalHunger.enabledSafe()) {
            HungerRules.drainFoodDirectly(player, directDrain);
        } else {
            // Ak je fractional hunger vypnutý, drain ide cez reálne hunger body.
            double acc = PlayerCravings.addPassiveAccumulator(player, directDrain);
            if (acc >= 1.0D) {
                int wholeFoodPoints = (int) Math.floor(acc);
                PlayerCravings.subtractPassiveAccumulator(player, wholeFoodPoints);
                HungerRules.drainFoodDirectly(player, wholeFoodPoints);
            }
        }
    }

    @SubscribeEvent
    public static void onFoodStarted(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return;

        ItemStack startStack = event.getItem();
        if (startStack.isEmpty()) return;
        if (!FoodDetectionManager.isKnownFood(startStack)) return;

        // A copy is stored so that later changes to the live stack while it is being eaten do not
        // alter the item recorded for this meal.
        ItemStack snapshot = startStack.copy();
        FOOD_STACK_AT_START.put(player.getUUID(), snapshot);
        PlayerCravings.rememberDiscoveredFood(player, snapshot);
        // ensure runs before currentFood is read, so the stored baseline is taken after the
        // fractional state has been set up for this player.
        FractionalHunger.ensure(player);
        double beforeFood = HungerRules.currentFood(player);
        // This value is the baseline that the finish handler compares against to work out how much
        // the meal restored.
        player.getPersistentData().putDouble(FOOD_BEFORE_EAT_KEY, beforeFood);

        CompatDebugLog.logFoodStarted(player, snapshot, beforeFood, player.getFoodData().getFoodLevel());

        FullHungerHealing.rememberFoodStart(player, snapshot);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFoodFinished(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return;

        // remove consumes the snapshot so it cannot be reused for a later meal; when no snapshot
        // exists the event's own stack is used instead.
        ItemStack eatenStack = FOOD_STACK_AT_START.remove(player.getUUID());
        if (eatenStack == null || eatenStack.isEmpty()) {
            eatenStack = event.getItem();
        }
        // Both early exits drop the stored baseline so it cannot be applied to the next meal.
        if (eatenStack.isEmpty()) {
            player.getPersistentData().remove(FOOD_BEFORE_EAT_KEY);
            return;
        }

        if (!FoodDetectionManager.isKnownFood(eatenStack)) {
            player.getPersistentData().remove(FOOD_BEFORE_EAT_KEY);
            return;
        }

        PlayerCravings.rememberDiscoveredFood(player, eatenStack);
        CompatDebugLog.logFoodFinished(player, eatenStack, HungerRules.currentFood(player), player.getFoodData().getFoodLevel());
        // The food correction runs first; the saturation and nourishment rules then work on the
        // corrected value, and markEaten produces the result shared by starvation, regeneration
        // and particle handling.
        adjustFoodRestoredBySolBerryRules(player, eatenStack);
        HungerRules.keepSaturationFromReplacingHunger(player);
        FarmersDelightCompat.removeNourishmentIfNeeded(player);
        PlayerCravings.EatResult eatResult = PlayerCravings.markEaten(player, eatenStack);
        StarvationRules.onCravingsEaten(player, eatResult);
        PlayerCravings.startPostEatingRegenBoost(player, eatenStack, eatResult);
        PostEatingRegeneration.start(player, eatenStack, eatResult);
        FullHungerHealing.startAfterEating(player, eatenStack);
        if (eatResult.matched()) {
            // The saturation and nourishment rules run again after the regeneration starters, so
            // any changes those calls made are brought back within the same limits.
            HungerRules.keepSaturationFromReplacingHunger(player);
            FarmersDelightCompat.removeNourishmentIfNeeded(player);
            // An exact match takes precedence over a category match, and a match that is neither
            // is reported as "random_safe".
            String styleHint = eatResult.exact() ? "exact" : (eatResult.category() ? "category" : "random_safe");
            SpiceOfLifeBerryNetwork.sendDesiredFoodParticles(
                player,
                new DesiredFoodParticlesPayload(styleHint, eatResult.quotaCompleted(), eatResult.streakBonus(), eatResult.category())
            );
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (SpiceOfLifeBerryConfig.SERVER.progressionUnlockMode.get() != SpiceOfLifeBerryConfig.ProgressionUnlockMode.entity_kill) return;

        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        if (entityId == null || !isConfiguredProgressionBoss(entityId)) return;

        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            PlayerCravings.setGlobalPostDragonUnlocked(player.server, true, player, entityId, event.getEntity().getDisplayName());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!SpiceOfLifeBerryConfig.SERVER.mobDropIngredientUnlocksEnabled.get()) return;
        ArrayList<ItemStack> stacks = new ArrayList<>();
        event.getDrops().forEach(drop -> {
            if (drop == null || drop.getItem().isEmpty()) return;
            stacks.add(drop.getItem().copy());
        });
        CravingUnlockManager.rememberMobDrops(player, stacks);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return;
        PostEatingRegeneration.trackRecentDamage(player);
        if (!SpiceOfLifeBerryConfig.SERVER.damageHungerEnabled.get()) return;
        if (player.isCreative() || player.isSpectator()) return;

        // getNewDamage is the amount after this event's reductions; hits below the configured
        // minimum cost no hunger.
        float amount = event.getNewDamage();
        if (amount < SpiceOfLifeBerryConfig.SERVER.damageHungerMinDamage.get()) return;

        // registryOrThrow fails if the damage type registry is absent; an unregistered type yields
        // a null key, which damageHungerMultiplier treats as multiplier 1.
        ResourceLocation damageTypeId = player.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getKey(event.getSource().type());
        double damageTypeMultiplier = damageHungerMultiplier(damageTypeId);
        if (damageTypeMultiplier <= 0.0D) return;

        // Example: 6 damage at 0.5 exhaustion per damage with a multiplier of 2 gives 6
        // exhaustion; a per-hit cap of 4 reduces it to 4. A negative cap is raised to 0, which
        // makes foodLoss zero and ends the handler.
        double exhaustion = amount * SpiceOfLifeBerryConfig.SERVER.damageHungerExhaustionPerDamage.get() * damageTypeMultiplier;
        exhaustion = Math.min(Math.max(0.0D, SpiceOfLifeBerryConfig.SERVER.damageHungerMaxExhaustionPerHit.get()), exhaustion);
        // 4 exhaustion = 1 hunger bod, upravený drain multiplikátorom hráča.
        double foodLoss = (exhaustion / 4.0D) * DrainModifierRegistry.getDrainMultiplier(player);
        if (foodLoss <= 0.0D) return;
        // Food loss takes one of three routes: exhaustion, fractional draining, or the
        // accumulator. Points added to the accumulator are only subtracted from FoodData once a
        // tick's drain reaches the accumulator branch of the tick handler.
        if (HungerRules.usesExhaustionBasedHungerDrainSafe()) {
            HungerRules.addFoodLossAsExhaustion(player, foodLoss);
        } else if (FractionalHunger.enabledSafe()) {
            HungerRules.drainFoodDirectly(player, foodLoss);
        } else {
            PlayerCravings.addPassiveAccumulator(player, foodLoss);
        }
    }

    /**
     * Reads "namespace:path=value" entries; the first entry whose trimmed key matches decides the
     * result, and a comma is accepted as the decimal point, so "minecraft:fall=0,5" gives 0.5. An
     * unparseable value returns 1 immediately without checking later entries, and a missing match
     * or null id also gives 1.
     */
    private static double damageHungerMultiplier(ResourceLocation damageTypeId) {
        if (damageTypeId == null) return 1.0D;
        String key = damageTypeId.toString();
        for (String entry : SpiceOfLifeBerryConfig.SERVER.damageHungerDamageTypeMultipliers.get()) {
            // The split limit of 2 cuts only at the first '=', so any further '=' stays in the
            // value and makes it fail to parse.
            String[] parts = entry.split("=", 2);
            if (parts.length != 2) continue;
            if (!key.equals(parts[0].trim())) continue;
            try {
                return Double.parseDouble(parts[1].trim().replace(',', '.'));
            } catch (NumberFormatException ignored) {
                return 1.0D;
            }
        }
        return 1.0D;
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return;
        // Boost rakety sa nastaví len počas letu s elytrou.
        if (player.isFallFlying() && event.getItemStack().is(Items.FIREWORK_ROCKET)) {
            PlayerCravings.setFireworkBoostTicks(player, 40);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return;
        FractionalHunger.registerOwner(player);
        FractionalHunger.reconcileVanillaVisibleChange(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        FractionalHunger.registerOwner(player);
        FractionalHunger.reconcileVanillaVisibleChange(player);
        FoodCategoryManager.ensureLoaded();
        FoodDetectionManager.reload();
        PlayerCravings.onLogin(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FOOD_STACK_AT_START.remove(player.getUUID());
            player.getPersistentData().remove(FOOD_BEFORE_EAT_KEY);
            FullHungerHealing.clearActive(player);
        }
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        FoodCategoryManager.reload();
        FoodDetectionManager.reloadIfConfigured();
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerCravings.ensureToday(player);
            PlayerCravings.sync(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer) || !(event.getEntity() instanceof ServerPlayer newPlayer)) return;

        // Odstráň zastaraný snapshot jedla pri klonovaní.
        FOOD_STACK_AT_START.remove(oldPlayer.getUUID());
        FOOD_STACK_AT_START.remove(newPlayer.getUUID());
        PlayerCravings.copyOnClone(oldPlayer, newPlayer);

        // The respawn hunger, starvation, healing, regeneration and progress rules apply only to
        // clones caused by death; other clones only copy the data.
        if (event.isWasDeath()) {
            applyDeathHungerOnRespawn(newPlayer);
            StarvationRules.onDeathClone(oldPlayer, newPlayer, true);
            FullHungerHealing.clearActive(newPlayer);
            PostEatingRegeneration.clear(newPlayer);
            PlayerCravings.applyDeathProgressRules(newPlayer);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FractionalHunger.registerOwner(player);
            FractionalHunger.reconcileVanillaVisibleChange(player);
            PlayerCravings.ensureToday(player);
            PlayerCravings.sync(player);
        }
    }

    /**
     * Sets the configured respawn food level clamped to 0..20, so a setting of 25 gives 20 and -3
     * gives 0. The fractional value is set to the same target so both values agree.
     */
    private static void applyDeathHungerOnRespawn(ServerPlayer player) {
        if (!SpiceOfLifeBerryConfig.SERVER.enabled.get()) return;
        if (!SpiceOfLifeBerryConfig.SERVER.deathHungerEnabled.get()) return;
        if (player.isCreative() || player.isSpectator()) return;

        int target = Math.max(0, Math.min(20, SpiceOfLifeBerryConfig.SERVER.respawnFoodLevel.get()));
        player.getFoodData().setFoodLevel(target);
        // Saturation is zeroed only when vanilla saturation is disabled; otherwise the respawned
        // player keeps the saturation vanilla gives.
        if (HungerRules.disableVanillaSaturation()) {
            player.getFoodData().setSaturation(0.0F);
        }
        if (FractionalHunger.enabledSafe()) {
            FractionalHunger.set(player, target);
        }
        HungerRules.keepSaturationFromReplacingHunger(player);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("spiceoflifeberry")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("progression")
                        .then(Commands.literal("unlock")
                                .executes(ctx -> {
                                    var entity = ctx.getSource().getEntity();
                                    // actor is null when the command runs from the console or a
                                    // command block rather than a player.
                                    ServerPlayer actor = entity instanceof ServerPlayer serverPlayer ? serverPlayer : null;
                                    PlayerCravings.setGlobalPostDragonUnlocked(ctx.getSource().getServer(), true, actor);
                                    ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.progression.unlocked"), true);
                                    return 1;
                                }))
                        .then(Commands.literal("reset")
                                .executes(ctx -> {
                                    var entity = ctx.getSource().getEntity();
                                    ServerPlayer actor = entity instanceof ServerPlayer serverPlayer ? serverPlayer : null;
                                    PlayerCravings.setGlobalPostDragonUnlocked(ctx.getSource().getServer(), false, actor);
                                    ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.progression.reset"), true);
                                    return 1;
                                }))
                        .then(Commands.literal("status")
                                .executes(ctx -> {
                                    boolean unlocked = SpiceOfLifeBerryWorldData.get(ctx.getSource().getServer()).progressionUnlocked();
                                    ctx.getSource().sendSuccess(() -> Component.translatable(unlocked
                                            ? "spice_of_life_berry.command.progression.status.unlocked"
                                            : "spice_of_life_berry.command.progression.status.locked"), false);
                                    // Returns 1 when progression is unlocked and 0 when it is
                                    // locked.
                                    return unlocked ? 1 : 0;
                                })))
                .then(Commands.literal("playerpreset")
                        .then(Commands.literal("set")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("preset", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                    String preset = StringArgumentType.getString(ctx, "preset");
                                                    // set returns false for an unrecognized preset name,
                                                    // and the command then reports failure and returns
                                                    // 0.
                                                    if (!PlayerCravingPresetManager.set(target, preset)) {
                                                        ctx.getSource().sendFailure(Component.literal("Unknown preset. Use: simple, medium, balanced, hard, hardcore"));
                                                        return 0;
                                                    }
                                                    ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.player_preset.set", target.getDisplayName(), preset), true);
                                                    return 1;
                                                }))))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            PlayerCravingPresetManager.clear(target);
                                            ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.player_preset.cleared", target.getDisplayName()), true);
                                            return 1;
                                        })))
                        .then(Commands.literal("status")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            String current = PlayerCravingPresetManager.current(target);
                                            ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.player_preset.status", target.getDisplayName(), current), false);
                                            return 1;
                                        }))))
                .then(Commands.literal("cravingunlocks")
                        .then(Commands.literal("unlock")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("food", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                        BuiltInRegistries.ITEM.keySet().stream().map(Object::toString).filter(FoodDetectionManager::isKnownFoodId),
                                                        builder))
                                                .executes(ctx -> {
                                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                    String food = StringArgumentType.getString(ctx, "food");
                                                    if (!FoodDetectionManager.isKnownFoodId(food)) {
                                                        ctx.getSource().sendFailure(Component.translatable("spice_of_life_berry.command.craving_unlocks.invalid_food", food));
                                                        return 0;
                                                    }
                                                    // Returns 1 only when the unlock changed something;
                                                    // an already-unlocked food reports a different
                                                    // message and returns 0. The client is synced in
                                                    // both cases.
                                                    boolean changed = CravingUnlockManager.forceUnlockFood(target, food);
                                                    PlayerCravings.sync(target);
                                                    ctx.getSource().sendSuccess(() -> Component.translatable(changed
                                                            ? "spice_of_life_berry.command.craving_unlocks.unlocked"
                                                            : "spice_of_life_berry.command.craving_unlocks.already_unlocked",
                                                            food,
                                                            target.getDisplayName()), true);
                                                    return changed ? 1 : 0;
                                                }))))
                        .then(Commands.literal("lock")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("food", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                        CravingUnlockManager.unlockedFoods(EntityArgument.getPlayer(ctx, "player")),
                                                        builder))
                                                .executes(ctx -> {
                                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                    String food = StringArgumentType.getString(ctx, "food");
                                                    boolean changed = CravingUnlockManager.lockFood(target, food);
                                                    PlayerCravings.sync(target);
                                                    ctx.getSource().sendSuccess(() -> Component.translatable(changed
                                                            ? "spice_of_life_berry.command.craving_unlocks.locked"
                                                            : "spice_of_life_berry.command.craving_unlocks.not_unlocked",
                                                            food,
                                                            target.getDisplayName()), true);
                                                    return changed ? 1 : 0;
                                                }))))
                        .then(Commands.literal("list")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            List<String> foods = CravingUnlockManager.unlockedFoods(target);
                                            ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.craving_unlocks.list",
                                                    target.getDisplayName(), foods.size(), foods.isEmpty() ? "-" : String.join(", ", foods)), false);
                                            // Returns the number of unlocked foods; an empty list
                                            // is shown as "-".
                                            return foods.size();
                                        })))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            CravingUnlockManager.clearUnlocks(target);
                                            ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.craving_unlocks.cleared", target.getDisplayName()), true);
                                            return 1;
                                        })))
                        .then(Commands.literal("rescan")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            // Rescans the inventory immediately, then returns the
                                            // resulting unlocked count rather than the number of
                                            // foods newly added.
                                            CravingUnlockManager.scanInventory(target);
                                            int count = CravingUnlockManager.unlockedFoodCount(target);
                                            ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.craving_unlocks.rescanned", target.getDisplayName(), count), true);
                                            return count;
                                        })))
                        .then(Commands.literal("status")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                            int count = CravingUnlockManager.unlockedFoodCount(target);
                                            ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.craving_unlocks.status", target.getDisplayName(), count), false);
                                            return count;
                                        })))));
        // The short root is registered in the same event, so both roots are available together and
        // use the same managers.
        registerShortCravingUnlockCommands(dispatcher);
    }

    // Krátky alias rovnakej logiky ako /spiceoflifeberry cravingunlocks ...
    private static void registerShortCravingUnlockCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("solberry")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("unlock")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("food", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                BuiltInRegistries.ITEM.keySet().stream()
                                                        .map(Object::toString)
                                                        .filter(FoodDetectionManager::isKnownFoodId),
                                                builder))
                                        .executes(ctx -> changeCommandUnlock(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "food"), true)))))
                .then(Commands.literal("lock")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("food", StringArgumentType.word())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                CravingUnlockManager.unlockedFoods(EntityArgument.getPlayer(ctx, "player")),
                                                builder))
                                        .executes(ctx -> changeCommandUnlock(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), StringArgumentType.getString(ctx, "food"), false)))))
                .then(Commands.literal("list")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    List<String> foods = CravingUnlockManager.unlockedFoods(target);
                                    ctx.getSource().sendSuccess(() -> Component.translatable("spice_of_life_berry.command.craving_unlocks.list",
                                            target.getDisplayName(), foods.size(), foods.isEmpty() ? "-" : String.join(", ", foods)), false);
                                    return foods.size();
                                }))));
    }

    /**
     * Only unlocking checks that the id is a known food; locking accepts any string. Sync runs
     * after either change, and the message comes from a two-by-two choice: a change while
     * unlocking reports "unlocked", no change while locking reports "not_unlocked". Returns 1 only
     * when something changed.
     */
    private static int changeCommandUnlock(CommandSourceStack source, ServerPlayer target, String food, boolean unlock) {
        if (unlock && !FoodDetectionManager.isKnownFoodId(food)) {
            source.sendFailure(Component.translatable("spice_of_life_berry.command.craving_unlocks.invalid_food", food));
            return 0;
        }
        boolean changed = unlock
            ? CravingUnlockManager.forceUnlockFood(target, food)
            : CravingUnlockManager.lockFood(target, food);
        PlayerCravings.sync(target);
        source.sendSuccess(() -> Component.translatable(changed
                ? (unlock ? "spice_of_life_berry.command.craving_unlocks.unlocked" : "spice_of_life_berry.command.craving_unlocks.locked")
                : (unlock ? "spice_of_life_berry.command.craving_unlocks.already_unlocked" : "spice_of_life_berry.command.craving_unlocks.not_unlocked"),
                food,
                target.getDisplayName()), true);
        return changed ? 1 : 0;
    }

    /**
     * Parses the configured ids again on each call; entries that do not parse yield null, which
     * never equals an entity id, so they are ignored.
     */
    private static boolean isConfiguredProgressionBoss(ResourceLocation entityId) {
        for (String raw : SpiceOfLifeBerryConfig.SERVER.progressionEntityIds.get()) {
            ResourceLocation parsed = ResourceLocation.tryParse(raw.trim());
            if (entityId.equals(parsed)) return true;
        }
        return false;
    }

    private static void adjustFoodRestoredBySolBerryRules(ServerPlayer player, ItemStack stack) {
        // Without a stored baseline no adjustment is made, because there is nothing to compare
        // against; the key is removed right after it is read, so a second finish without a new
        // start does nothing.
        if (!player.getPersistentData().contains(FOOD_BEFORE_EAT_KEY)) return;

        double before = player.getPersistentData().getDouble(FOOD_BEFORE_EAT_KEY);
        player.getPersistentData().remove(FOOD_BEFORE_EAT_KEY);

        if (FractionalHunger.enabledSafe()) {
            // solberryRestored is the amount the rules grant for this stack, and vanillaBase is
            // the item's plain nutrition, used to separate vanilla's own gain from bonuses added
            // by others.
            double solberryRestored = FoodItemRules.effectiveNutrition(player, stack);
            double vanillaBase = FoodItemRules.vanillaNutrition(stack);
            double externalBonus = 0.0D;
            int realTotal = -1;
            int realFirst = -1;
            int eatCalls = 0;
            double realBefore = Double.NaN;
            boolean beforeMatched = false;

            // Súhrn vanilla eat() volaní pre tento konkrétny eat.
            Optional<FractionalHunger.EatSummary> realEat = FractionalHunger.consumeLastVanillaEatSummary(player, before);
            if (realEat.isPresent()) {
                FractionalHunger.EatSummary summary = realEat.get();
                realTotal = summary.totalModifier();
                realFirst = summary.firstModifier();
                eatCalls = summary.calls();
                realBefore = summary.beforeExact();
                beforeMatched = summary.beforeMatches();

                if (beforeMatched) {
                    // Externý bonus = časť prvého volania nad vanilla základom + všetky ďalšie volania.
                    double baseCallBonus = Math.max(0.0D, realFirst - vanillaBase);
                    double laterCallBonus = Math.max(0.0D, realTotal - realFirst);
                    externalBonus = baseCallBonus + laterCallBonus;
                } else {
                    // Bonus sa započíta, iba ak hodnota pred volaním už obsahuje odhadované minimum základu.
                    double minimumBaseAlreadyApplied = before + Math.max(0.75D, Math.min(5.0D, solberryRestored * 0.50D));
                    if (realBefore >= minimumBaseAlreadyApplied) externalBonus = Math.max(0.0D, realTotal);
                }
            }

            // The sum is clamped to 0..20, so a meal cannot push the fractional value past a full
            // bar or below empty.
            double target = Math.max(0.0D, Math.min(20.0D, before + solberryRestored + externalBonus));
            CompatDebugLog.logFoodAdjustment(player, stack, before, solberryRestored, vanillaBase, realTotal, realFirst, eatCalls, realBefore, beforeMatched, externalBonus, target);
            // Values within 0.0001 of 20 count as full: the full state is locked and the passive
            // accumulator is reset before the value is set.
            if (target >= 19.9999D) {
                FractionalHunger.lockFullVisible(player);
                PlayerCravings.resetPassiveAccumulator(player);
            }
            FractionalHunger.set(player, target);
            HungerRules.keepSaturationFromReplacingHunger(player);
            return;
        }

        // Fractional hunger je vypnutý: pracujeme až s reálnou FoodData hodnotou.
        int beforeInt = (int) Math.floor(before);
        int after = player.getFoodData().getFoodLevel();
        if (after <= beforeInt) return;

        double effectiveness = HungerRules.hungerEffectFoodEffectiveness(player);
        if (effectiveness >= 0.999D) return;

        int restored = after - beforeInt;
        // Example: before 10, after 16 and effectiveness 0.5 give round(6 × 0.5) = 3, so the level
        // becomes 13; a halved restore of 2.5 rounds to 3.
        int adjustedRestored = Math.max(0, (int) Math.round(restored * effectiveness));
        player.getFoodData().setFoodLevel(Math.max(0, Math.min(20, beforeInt + adjustedRestored)));
        HungerRules.keepSaturationFromReplacingHunger(player);
    }

    /**
     * Runs on both sides. Any tick on the ground clears the flag; the first airborne tick spent
     * sprinting outside water or lava scales only the horizontal velocity, so a scale of 0.8 turns
     * (0.3, 0.42, 0) into (0.24, 0.42, 0).
     */
    private static void scaleSprintJumpVelocity(Player player) {
        if (player.onGround()) {
            player.getPersistentData().remove(JUMP_SPRINT_SCALED_KEY);
            return;
        }

        if (!player.isSprinting() || player.isSwimming() || player.isInWater() || player.isUnderWater() || player.isInLava()) return;
        // An airborne tick that is not sprinting sets no flag, so a player who starts sprinting
        // mid-air can still be scaled once later in the same jump.
        if (player.getPersistentData().getBoolean(JUMP_SPRINT_SCALED_KEY)) return;

        double scale = HungerRules.sprintJumpVelocityScale(HungerRules.currentVisibleFoodForMovement(player));
        if (scale >= 0.999D) {
            // The flag is set even when no scaling is needed, so a food drop later in the same
            // jump does not change the jump.
            player.getPersistentData().putBoolean(JUMP_SPRINT_SCALED_KEY, true);
            return;
        }

        Vec3 delta = player.getDeltaMovement();
        player.setDeltaMovement(delta.x * scale, delta.y, delta.z * scale);
        player.getPersistentData().putBoolean(JUMP_SPRINT_SCALED_KEY, true);
        // Marks the changed motion so the modified velocity is not dropped.
        player.hasImpulse = true;
    }

    /**
     * Runs on the server only; leaving water, flying with elytra, creative or spectator mode, or a
     * disabled setting clears the tick guard so the next swim starts fresh.
     */
    private static void scaleSwimmingVelocity(Player player) {
        if (player.level().isClientSide()) return;
        if (player.isCreative() || player.isSpectator()) {
            player.getPersistentData().remove(SWIM_SPRINT_SCALE_TICK_KEY);
            return;
        }
        if (!HungerRules.swimmingSlowdownEnabledSafe() || player.isFallFlying() || (!player.isSwimming() && !player.isInWater() && !player.isUnderWater())) {
            // Mimo vody resetujeme tick guard.
            player.getPersistentData().remove(SWIM_SPRINT_SCALE_TICK_KEY);
            return;
        }

        long gameTime = player.level().getGameTime();
        // The stored game time is checked before scaling and updated right away, so a second call
        // in the same tick returns without scaling again.
        if (player.getPersistentData().getLong(SWIM_SPRINT_SCALE_TICK_KEY) == gameTime) return;
        player.getPersistentData().putLong(SWIM_SPRINT_SCALE_TICK_KEY, gameTime);

        // Scale sa aplikuje najviac raz za herný tick.
        double scale = HungerRules.swimmingVelocityScale(HungerRules.currentVisibleFoodForMovement(player));
        if (scale >= 0.999D) return;
        Vec3 delta = player.getDeltaMovement();
        double horizontalSq = delta.x * delta.x + delta.z * delta.z;
        // Near-zero horizontal motion, 0.001 blocks per tick or less, is left alone, so a player
        // floating in place is not touched and vertical motion is never scaled.
        if (horizontalSq <= 0.000001D) return;
        player.setDeltaMovement(delta.x * scale, delta.y, delta.z * scale);
        player.hasImpulse = true;
    }

    /**
     * Scales the boat's velocity, not the player's, and runs on both sides; leaving the boat,
     * creative or spectator mode, or a disabled setting clears the tick guard.
     */
    private static void scaleBoatRowingVelocity(Player player) {
        if (player.isCreative() || player.isSpectator()) {
            player.getPersistentData().remove(BOAT_ROWING_SCALE_TICK_KEY);
            return;
        }
        if (!HungerRules.boatRowingSlowdownEnabledSafe()) {
            player.getPersistentData().remove(BOAT_ROWING_SCALE_TICK_KEY);
            return;
        }
        Entity vehicle = player.getVehicle();
        if (!(vehicle instanceof Boat boat)) {
            player.getPersistentData().remove(BOAT_ROWING_SCALE_TICK_KEY);
            return;
        }
        // Only the first passenger, the one in the driving seat, triggers scaling, so a second
        // rider does not slow the boat again.
        if (boat.getPassengers().isEmpty() || boat.getPassengers().get(0) != player) return;
        boolean inWater = boat.isInWater() || player.isInWater() || player.isUnderWater();
        // Outside water, for example on ice or land, the slowdown applies only when the ice option
        // is enabled.
        if (!inWater && !HungerRules.boatSlowdownOnIceSafe()) return;

        long gameTime = player.level().getGameTime();
        if (player.getPersistentData().getLong(BOAT_ROWING_SCALE_TICK_KEY) == gameTime) return;
        player.getPersistentData().putLong(BOAT_ROWING_SCALE_TICK_KEY, gameTime);

        double scale = HungerRules.boatRowingVelocityScale(HungerRules.currentVisibleFoodForMovement(player));
        if (scale >= 0.999D) return;

        Vec3 delta = boat.getDeltaMovement();
        double horizontalSq = delta.x * delta.x + delta.z * delta.z;
        if (horizontalSq <= 0.000001D) return;

        double nextX = delta.x;
        double nextZ = delta.z;
        boolean changed = false;

        if (HungerRules.boatSlowdownAffectsAccelerationSafe()) {
            // Mierne tlmenie rýchlosti úmerné nízkemu hladu.
            double fatigue = 1.0D - ((1.0D - scale) * 0.04D);
            nextX *= fatigue;
            nextZ *= fatigue;
            changed = true;
        }

        if (HungerRules.boatSlowdownAffectsMaxSpeedSafe()) {
            double speed = Math.sqrt(nextX * nextX + nextZ * nextZ);
            // Example: in water with scale 0.5 the cap is 0.2, so a speed of 0.3 is multiplied by
            // 0.2 / 0.3 and becomes 0.2. A zero cap is skipped rather than stopping the boat, and
            // speed > cap keeps the division away from zero.
            double cap = (inWater ? BOAT_WATER_SPEED_CAP : BOAT_NON_WATER_SPEED_CAP) * scale;
            if (speed > cap && cap > 0.0D) {
                double capScale = cap / speed;
                nextX *= capScale;
                nextZ *= capScale;
                changed = true;
            }
        }

        // Velocity is written back only when a rule changed it, and the vertical component is kept
        // as it was.
        if (changed) {
            boat.setDeltaMovement(nextX, delta.y, nextZ);
            boat.hasImpulse = true;
        }
    }

    /**
     * Called from the pre-tick handler. When the low-hunger sprint override is off, or the player
     * is not sprinting on foot (creative, spectator, swimming, in water or lava, or fall-flying),
     * the modifier and all sprint state are cleared.
     */
    public static void updateSprintModifier(Player player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) return;

        if (!player.getPersistentData().getBoolean(OLD_SPRINT_MODIFIER_CLEANED_KEY)) {
            movement.removeModifier(OLD_SPRINT_MODIFIER_ID);
            player.getPersistentData().putBoolean(OLD_SPRINT_MODIFIER_CLEANED_KEY, true);
        }

        if (!HungerRules.ignoreVanillaLowHungerSprintRestrictionSafe()) {
            clearSprintModifier(player, movement);
            return;
        }

        if (!player.isSprinting() || player.isCreative() || player.isSpectator() || player.isSwimming() || player.isInWater() || player.isUnderWater() || player.isInLava() || player.isFallFlying()) {
            clearSprintModifier(player, movement);
            return;
        }

        // The counter increases on every eligible sprinting tick; with a delay of 20, ticks 1 to
        // 20 carry no modifier and tick 21 is the first with one.
        int sprintTicks = player.getPersistentData().getInt(SPRINT_TICKS_KEY) + 1;
        player.getPersistentData().putInt(SPRINT_TICKS_KEY, sprintTicks);

        int delay = HungerRules.sprintSlowdownDelayTicksSafe();
        if (sprintTicks <= delay) {
            clearSprintModifier(player, movement);
            // clearSprintModifier also removes the tick counter, so the count is written back
            // afterwards; without that the counter would restart every tick and the delay would
            // never pass.
            player.getPersistentData().putInt(SPRINT_TICKS_KEY, sprintTicks);
            return;
        }

        // Cieľový sprint faktor sa prepočíta voči vanilla sprint násobiču.
        double desiredTotal = HungerRules.sprintTargetSpeedFactorSafe(HungerRules.currentVisibleFoodForMovement(player));
        // Example: a desired total of 1.04 gives 1.04 / 1.30 - 1 = -0.2, and a desired total equal
        // to 1.30 gives 0, which removes the modifier.
        double amount = (desiredTotal / VANILLA_SPRINT_FACTOR) - 1.0D;
        applyStableSprintModifier(player, movement, amount);
    }

    /**
     * Removes both modifier ids and all three sprint state keys, so the next sprint starts with no
     * modifier and a zero counter.
     */
    private static void clearSprintModifier(Player player, AttributeInstance movement) {
        movement.removeModifier(SPRINT_MODIFIER_ID);
        movement.removeModifier(OLD_SPRINT_MODIFIER_ID);
        player.getPersistentData().remove(SPRINT_TICKS_KEY);
        player.getPersistentData().remove(SPRINT_MODIFIER_ACTIVE_KEY);
        player.getPersistentData().remove(SPRINT_MODIFIER_AMOUNT_KEY);
    }

    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final speed by 1 + amount, so -0.2 leaves 80% of the
     * sprinting speed. Amounts within 0.0001 of zero count as no modifier and clear the stored
     * state.
     */
    private static void applyStableSprintModifier(Player player, AttributeInstance movement, double amount) {
        final double epsilon = 0.000001D;
        boolean shouldHaveModifier = Math.abs(amount) > 0.0001D;
        boolean hadModifier = player.getPersistentData().getBoolean(SPRINT_MODIFIER_ACTIVE_KEY);
        double previousAmount = player.getPersistentData().getDouble(SPRINT_MODIFIER_AMOUNT_KEY);

        if (!shouldHaveModifier) {
            if (hadModifier) {
                movement.removeModifier(SPRINT_MODIFIER_ID);
            }
            player.getPersistentData().putBoolean(SPRINT_MODIFIER_ACTIVE_KEY, false);
            player.getPersistentData().putDouble(SPRINT_MODIFIER_AMOUNT_KEY, 0.0D);
            return;
        }

        // Rounding to six decimals and comparing within epsilon keeps tiny floating-point changes
        // in the food value from causing a remove and re-add on every tick.
        double stableAmount = Math.round(amount * 1_000_000.0D) / 1_000_000.0D;
        if (hadModifier && Math.abs(previousAmount - stableAmount) <= epsilon) {
            return; // už je správny, nič nemeníme každý tick
        }

        // The existing modifier under this id is removed first, because the attribute does not
        // accept a second modifier with an id already present.
        movement.removeModifier(SPRINT_MODIFIER_ID);
        movement.addTransientModifier(new AttributeModifier(
            SPRINT_MODIFIER_ID,
            stableAmount,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
        player.getPersistentData().putBoolean(SPRINT_MODIFIER_ACTIVE_KEY, true);
        player.getPersistentData().putDouble(SPRINT_MODIFIER_AMOUNT_KEY, stableAmount);
    }

}
