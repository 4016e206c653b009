// Stand-in for Minecraft's LivingEntity: health, effects, attributes, held items and the use-item flow.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * Health, damage, effects and item use are kept in plain fields and maps on the entity, and
 * several NeoForge events the game posts are not posted here.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<InteractionHand, ItemStack> hands = new HashMap<>();
    private float health;
    private boolean fallFlying;
    private boolean sleeping;
    private boolean dead;
    public int hurtTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    /** What the last death dropped, for the death and drops events. */
    protected final List<ItemEntity> pendingDrops = new ArrayList<>();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.MOVEMENT_SPEED, Attributes.ARMOR,
                Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED, Attributes.LUCK)) {
            attributes.put(attribute, new AttributeInstance(attribute));
        }
        this.health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        for (Map.Entry<Holder<Attribute>, AttributeInstance> entry : attributes.entrySet()) {
            if (entry.getKey().value() == attribute.value()) {
                return entry.getValue();
            }
        }
        return null;
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        return instance == null ? 0.0D : instance.getValue();
    }

    public Collection<AttributeInstance> getAttributeInstances() {
        return attributes.values();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        // No heal event is posted, unlike NeoForge, whose heal event can change or cancel the
        // amount.
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    /** Takes damage, posts the damage event, and dies at zero health. */
    public boolean hurt(DamageSource source, float amount) {
        // The whole amount comes off health with no armor, effect or invulnerability-tick
        // reduction, and no event is posted before it does, unlike the game.
        if (isDeadOrDying() || amount <= 0.0F || isInvulnerableTo(source)) {
            return false;
        }
        setHealth(getHealth() - amount);
        hurtTime = 10;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    protected boolean isInvulnerableTo(DamageSource source) {
        return false;
    }

    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        dead = true;
        // The death event's cancel is ignored, where NeoForge stops the death when the event is
        // cancelled.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
        pendingDrops.clear();
        dropAllDeathLoot(source);
        LivingDropsEvent drops = new LivingDropsEvent(this, source, new ArrayList<>(pendingDrops));
        if (!NeoForge.EVENT_BUS.post(drops).isCanceled()) {
            drops.getDrops().forEach(level()::addFreshEntity);
        }
    }

    protected void dropAllDeathLoot(DamageSource source) {
    }

    public boolean isDead() {
        return dead;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hands.getOrDefault(hand, ItemStack.EMPTY);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        hands.put(hand, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public boolean addEffect(MobEffectInstance instance) {
        // The new instance replaces the old unless the old is stronger, so an equal-level, shorter
        // effect cuts the time (600 ticks, then 100, leaves 100); the game keeps the longer
        // duration there and posts effect events.
        MobEffectInstance old = effects.get(instance.getEffect().value());
        if (old != null && old.getAmplifier() > instance.getAmplifier()) {
            return false;
        }
        effects.put(instance.getEffect().value(), instance);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect.value()) != null;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect.value());
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        // Returns a fresh copy, where the game returns its live map, so writes to the result
        // change no effect.
        Map<Holder<MobEffect>, MobEffectInstance> out = new LinkedHashMap<>();
        effects.forEach((effect, instance) -> out.put(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), instance));
        return out;
    }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = effects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance instance = it.next();
            applyEffectTick(instance);
            if (!instance.tick()) {
                it.remove();
            }
        }
    }

    protected void applyEffectTick(MobEffectInstance instance) {
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    public boolean hasLineOfSight(Entity other) {
        // Only compares levels, with no block raycast, unlike the game.
        return other.level() == level();
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    /** Starts using the held item; the start event may cancel it or change how long it takes. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) {
            return;
        }
        LivingEntityUseItemEvent.Start start = new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this));
        if (NeoForge.EVENT_BUS.post(start).isCanceled() || start.getDuration() <= 0) {
            return;
        }
        useItem = stack;
        useItemRemaining = start.getDuration();
        usedHand = hand;
    }

    protected void updatingUsingItem() {
        // No use-item tick event is posted each tick, unlike NeoForge.
        if (isUsingItem() && --useItemRemaining <= 0) {
            completeUsingItem();
        }
    }

    protected void completeUsingItem() {
        ItemStack before = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        LivingEntityUseItemEvent.Finish finish = new LivingEntityUseItemEvent.Finish(this, before, 0, result);
        NeoForge.EVENT_BUS.post(finish);
        setItemInHand(usedHand, finish.getResultStack());
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** Eating: the food's effects apply and one item is used up, except by a creative player. */
    public ItemStack eat(Level level, ItemStack stack, FoodProperties food) {
        for (FoodProperties.PossibleEffect effect : food.effects()) {
            if (getRandom().nextFloat() < effect.probability()) {
                addEffect(effect.effect());
            }
        }
        if (!(this instanceof net.minecraft.world.entity.player.Player player && player.getAbilities().instabuild)) {
            stack.shrink(1);
        }
        return stack;
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        tickEffects();
        updatingUsingItem();
        aiStep();
    }

    public void aiStep() {
    }
}
