// Stand-in for Minecraft's Player: food data, inventory, abilities, game mode, eating and the player tick with its events.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    protected GameType gameMode = GameType.SURVIVAL;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        abilities.instabuild = gameMode == GameType.CREATIVE;
        abilities.invulnerable = gameMode == GameType.CREATIVE || gameMode == GameType.SPECTATOR;
        abilities.mayfly = abilities.invulnerable;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.items.set(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodData.needsFood();
    }

    public boolean isHurt() {
        return getHealth() > 0.0F && getHealth() < getMaxHealth();
    }

    /** The food check for starting to sprint: more than 6 food, or able to fly. */
    protected boolean hasEnoughFoodToStartSprinting() {
        return foodData.getFoodLevel() > 6 || abilities.mayfly;
    }

    /** Starts sprinting if the food check allows it; the host's sprint action. */
    public boolean trySprint() {
        if (!hasEnoughFoodToStartSprinting()) {
            return false;
        }
        setSprinting(true);
        return true;
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) {
            foodData.addExhaustion(exhaustion);
        }
    }

    /** A jump costs exhaustion, more when sprinting, and leaves the ground. */
    public void jumpFromGround() {
        // Vertical speed is set to a fixed 0.42 here, unlike Minecraft, which uses the jump power
        // with block and Jump Boost factors, keeps any higher upward speed, and pushes a sprinting
        // jump forward.
        setOnGround(false);
        setDeltaMovement(getDeltaMovement().x, 0.42D, getDeltaMovement().z);
        causeFoodExhaustion(isSprinting() ? 0.2F : 0.05F);
    }

    @Override
    public ItemStack eat(net.minecraft.world.level.Level level, ItemStack stack, FoodProperties food) {
        // Only the food data is fed here; Minecraft's player also plays the burp sound and counts
        // the item in its statistics.
        foodData.eat(food);
        return super.eat(level, stack, food);
    }

    @Override
    protected void applyEffectTick(MobEffectInstance instance) {
        if (instance.is(MobEffects.HUNGER)) {
            causeFoodExhaustion(0.005F * (instance.getAmplifier() + 1));
        }
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) {
            return null;
        }
        // The item is spawned with no motion or pickup delay here, unlike Minecraft, which throws
        // it from the player and delays its pickup.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        if (!level().isClientSide()) {
            foodData.tick(this);
        }
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
