/*
 * Once per second, grants configured attribute modifiers and potion effects to players whose
 * desired-food streak reward is active. tick always calls applyAttributeBonuses, passing an empty
 * list when rewards are inactive so earlier modifiers are removed, and refreshes effects only
 * while active. APPLIED_ATTRIBUTES remembers which attributes got a modifier on the last pass, so
 * dropped config entries or a lapsed streak get cleaned up.
 */
package com.zalroza.spiceoflifeberry;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Applies the custom configurable rewards for the desired-food streak. */
public final class StreakRewards {
  /**
   * Weak keys let an otherwise unreferenced player drop out; the sets hold attribute ids, not
   * modifier ids.
   */
  private static final Map<ServerPlayer, Set<ResourceLocation>> APPLIED_ATTRIBUTES = new WeakHashMap<>();

  private StreakRewards() {}

  public static void tick(ServerPlayer player) {
    // Effects last 60 ticks, so refreshing every 20 ticks keeps them from lapsing while the streak
    // holds.
    if (player == null || player.tickCount % 20 != 0) {
      return;
    }

    // Creative and spectator players get no rewards, and the empty list below strips any modifiers
    // they still carry.
    boolean active = !player.isCreative() && !player.isSpectator()
        && customRewardsActive(player);

    applyAttributeBonuses(player, active
        ? List.copyOf(SpiceOfLifeBerryConfig.SERVER.streakAttributeBonuses.get())
        : List.of());

    if (active) {
      applyPotionEffects(player, List.copyOf(SpiceOfLifeBerryConfig.SERVER.streakPotionEffects.get()));
    }
  }

  private static boolean customRewardsActive(ServerPlayer player) {
    try {
      // Fail closed while the config is unavailable during early startup.
      return SpiceOfLifeBerryConfig.SERVER.enabled.get()
          && SpiceOfLifeBerryConfig.SERVER.desiredFoodStreakEnabled.get()
          && SpiceOfLifeBerryConfig.SERVER.streakCustomRewardsEnabled.get()
          && PlayerCravings.isStreakRewardActive(player);
    } catch (IllegalStateException ignored) {
      return false;
    }
  }

  private static void applyAttributeBonuses(ServerPlayer player, List<String> entries) {
    Set<ResourceLocation> previous = APPLIED_ATTRIBUTES.computeIfAbsent(player, ignored -> new HashSet<>());
    Set<ResourceLocation> next = new HashSet<>();

    for (String entry : entries) {
      ParsedAttribute parsed = ParsedAttribute.parse(entry);
      if (parsed == null) {
        continue;
      }

      BuiltInRegistries.ATTRIBUTE.getHolder(parsed.attributeId()).ifPresent(holder -> {
        var instance = player.getAttribute(holder);
        if (instance == null) {
          return;
        }

        ResourceLocation modifierId = modifierId(parsed.attributeId());
        // One modifier id per attribute means removing first lets a changed amount or operation
        // replace it; if an attribute is listed twice, the later entry wins.
        instance.removeModifier(modifierId);
        instance.addTransientModifier(new AttributeModifier(modifierId, parsed.amount(), parsed.operation()));
        next.add(parsed.attributeId());
      });
    }

    // Attributes modified last pass but not this one lose their modifier, e.g. after an entry is
    // deleted or the streak ends.
    for (ResourceLocation stale : previous) {
      if (next.contains(stale)) {
        continue;
      }
      BuiltInRegistries.ATTRIBUTE.getHolder(stale).ifPresent(holder -> {
        var instance = player.getAttribute(holder);
        if (instance != null) {
          instance.removeModifier(modifierId(stale));
        }
      });
    }

    previous.clear();
    previous.addAll(next);

    // The entry created by computeIfAbsent is dropped again when nothing is applied.
    if (previous.isEmpty()) {
      APPLIED_ATTRIBUTES.remove(player);
    }
  }

  private static void applyPotionEffects(ServerPlayer player, List<String> entries) {
    for (String entry : entries) {
      ParsedEffect parsed = ParsedEffect.parse(entry);
      if (parsed == null) {
        continue;
      }

      // Each effect is ambient, hides particles and shows its icon, and it expires about three
      // seconds after rewards stop.
      BuiltInRegistries.MOB_EFFECT.getHolder(parsed.effectId()).ifPresent(effect ->
          player.addEffect(new MobEffectInstance(effect, 60, parsed.amplifier(), true, false, true)));
    }
  }

  /**
   * Builds a per-attribute id in this mod's namespace, e.g. minecraft:max_health becomes
   * spice_of_life_berry:streak_reward/minecraft/max_health.
   */
  private static ResourceLocation modifierId(ResourceLocation attributeId) {
    String safePath = (attributeId.getNamespace() + "/" + attributeId.getPath()).replace(':', '/');
    return ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "streak_reward/" + safePath);
  }

  private record ParsedAttribute(ResourceLocation attributeId, double amount,
      AttributeModifier.Operation operation) {
    /**
     * Accepts "id=amount" or "id=amount:operation"; "minecraft:movement_speed=0,1:multiply_base"
     * gives amount 0.1 with ADD_MULTIPLIED_BASE. A missing "=", bad id, or non-numeric, infinite
     * or NaN amount returns null.
     */
    static ParsedAttribute parse(String raw) {
      if (raw == null) {
        return null;
      }

      String[] assignment = raw.trim().split("=", 2);
      if (assignment.length != 2) {
        return null;
      }

      ResourceLocation id = ResourceLocation.tryParse(assignment[0].trim());
      String[] value = assignment[1].trim().split(":", 2);
      if (id == null || value.length == 0) {
        return null;
      }

      try {
        double amount = Double.parseDouble(value[0].trim().replace(',', '.'));
        if (!Double.isFinite(amount)) {
          return null;
        }

        String operationName = value.length > 1 ? value[1].trim().toLowerCase(Locale.ROOT) : "add_value";
        AttributeModifier.Operation operation = switch (operationName) {
          case "add_multiplied_base", "multiply_base" -> AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
          case "add_multiplied_total", "multiply_total" -> AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL;
          // A missing or unrecognised operation name falls back to a flat addition.
          default -> AttributeModifier.Operation.ADD_VALUE;
        };
        return new ParsedAttribute(id, amount, operation);
      } catch (NumberFormatException ignored) {
        return null;
      }
    }
  }

  private record ParsedEffect(ResourceLocation effectId, int amplifier) {
    /**
     * Accepts "id=amplifier" and clamps it to 0..255, so "minecraft:speed=300" gives 255 and "=-1"
     * gives 0; non-integers return null.
     */
    static ParsedEffect parse(String raw) {
      if (raw == null) {
        return null;
      }

      String[] assignment = raw.trim().split("=", 2);
      if (assignment.length != 2) {
        return null;
      }

      ResourceLocation id = ResourceLocation.tryParse(assignment[0].trim());
      if (id == null) {
        return null;
      }

      try {
        return new ParsedEffect(id, Math.max(0, Math.min(255, Integer.parseInt(assignment[1].trim()))));
      } catch (NumberFormatException ignored) {
        return null;
      }
    }
  }
}
