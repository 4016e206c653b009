/*
 * Decides whether health regeneration may proceed while Thirst Was Reclaimed is loaded, reading
 * its config flag and the player's thirst through reflection. initialize looks up the handles once
 * on first use; any lookup or call failure logs one warning and turns the bridge off, after which
 * regeneration is always allowed.
 */
package com.zalroza.spiceoflifeberry;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Optional compatibility bridge for Thirst Was Reclaimed's setting that lets
 * dehydration halt health regeneration.
 */
public final class ThirstWasReclaimedCompat {
  private static boolean initialized;
  private static boolean supported;
  private static boolean failureLogged;

  private static Supplier<?> thirstAttachment;
  private static Method getThirst;
  private static Object haltRegenConfig;
  private static Method getConfigValue;

  private ThirstWasReclaimedCompat() {}

  /** Returns whether the server may apply a health-regeneration cause now. */
  public static boolean allowsHealthRegeneration(ServerPlayer player) {
    // Without a player or without the mod, regeneration is not blocked.
    if (player == null || !ModList.get().isLoaded("thirst")) {
      return true;
    }

    initialize();
    if (!supported) {
      return true;
    }

    try {
      // Blocking applies only when the halt-regeneration setting is true; a null or non-Boolean
      // value counts as off.
      if (!Boolean.TRUE.equals(getConfigValue.invoke(haltRegenConfig))) {
        return true;
      }

      Object thirst = player.getData((AttachmentType<?>) thirstAttachment.get());
      if (thirst == null) {
        return true;
      }

      // Thirst must exceed 18: a value of 18 returns false, 19 returns true.
      return ((Number) getThirst.invoke(thirst)).intValue() > 18;
    } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
      // This disables the bridge for the rest of the session, because initialized stays set and
      // initialize never retries.
      disable(error);
      return true;
    }
  }

  /**
   * Synchronized and flagged before the lookups, so later callers never repeat them, even after
   * failure.
   */
  private static synchronized void initialize() {
    if (initialized) {
      return;
    }
    initialized = true;

    try {
      Class<?> attachments = Class.forName("cn.mlus.thirst.foundation.common.capability.ModAttachment");
      thirstAttachment = (Supplier<?>) attachments.getField("PLAYER_THIRST").get(null);

      Class<?> thirstApi = Class.forName("cn.mlus.thirst.foundation.common.capability.IThirst");
      getThirst = thirstApi.getMethod("getThirst");

      Class<?> config = Class.forName("cn.mlus.thirst.foundation.config.CommonConfig");
      haltRegenConfig = config.getField("DEHYDRATION_HALTS_HEALTH_REGEN").get(null);
      getConfigValue = haltRegenConfig.getClass().getMethod("get");

      supported = true;
      SpiceOfLifeBerry.LOGGER.info("Enabled Thirst Was Reclaimed health-regeneration compatibility");
    } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
      disable(error);
    }
  }

  private static void disable(Throwable error) {
    if (!failureLogged) {
      SpiceOfLifeBerry.LOGGER.warn(
          "Could not enable Thirst Was Reclaimed compatibility; leaving regeneration unchanged", error);
      failureLogged = true;
    }
    supported = false;
  }
}
