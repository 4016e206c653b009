// Stand-in for Minecraft's FoodData: food, saturation and exhaustion, with the plain vanilla drain, regen and starving.
package net.minecraft.world.food;

import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;
    private int lastFoodLevel = 20;

    /** Adds food and saturation; saturation never exceeds the food level. */
    public void eat(int foodLevelModifier, float saturationLevelModifier) {
        this.foodLevel = Math.max(0, Math.min(20, foodLevel + foodLevelModifier));
        this.saturationLevel = Math.max(0.0F, Math.min(saturationLevel + saturationLevelModifier, foodLevel));
    }

    public void eat(FoodProperties food) {
        eat(food.nutrition(), food.saturation());
    }

    /**
     * Each 4 exhaustion takes one saturation, or one food once saturation is gone. A full bar with
     * saturation heals fast, 18 food or more heals slowly, and zero food starves.
     */
    public void tick(Player player) {
        Difficulty difficulty = player.level().getDifficulty();
        lastFoodLevel = foodLevel;
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) {
                saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            } else if (difficulty != Difficulty.PEACEFUL) {
                foodLevel = Math.max(foodLevel - 1, 0);
            }
        }
        boolean regen = player.level().getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION);
        if (regen && saturationLevel > 0.0F && player.isHurt() && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float used = Math.min(saturationLevel, 6.0F);
                player.heal(used / 6.0F);
                addExhaustion(used);
                tickTimer = 0;
            }
        } else if (regen && foodLevel >= 18 && player.isHurt()) {
            if (++tickTimer >= 80) {
                player.heal(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                if (player.getHealth() > 10.0F || difficulty == Difficulty.HARD || player.getHealth() > 1.0F && difficulty == Difficulty.NORMAL) {
                    player.hurt(player.damageSources().starve(), 1.0F);
                }
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public int getLastFoodLevel() {
        return lastFoodLevel;
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void addExhaustion(float exhaustion) {
        this.exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F);
    }

    public float getExhaustionLevel() {
        return exhaustionLevel;
    }

    public void setExhaustion(float exhaustion) {
        this.exhaustionLevel = exhaustion;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }

    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // Any tag type under foodLevel passes here, while vanilla reads it only if it is numeric.
        if (tag.contains("foodLevel")) {
            foodLevel = tag.getInt("foodLevel");
            tickTimer = tag.getInt("foodTickTimer");
            saturationLevel = tag.getFloat("foodSaturationLevel");
            exhaustionLevel = tag.getFloat("foodExhaustionLevel");
        }
    }

    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        tag.putInt("foodLevel", foodLevel);
        tag.putInt("foodTickTimer", tickTimer);
        tag.putFloat("foodSaturationLevel", saturationLevel);
        tag.putFloat("foodExhaustionLevel", exhaustionLevel);
    }
}
