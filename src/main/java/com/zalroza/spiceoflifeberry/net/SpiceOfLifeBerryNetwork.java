/*
 * Registers the mod's five server-to-client payload types with their codecs and client-side
 * handlers, and builds or forwards those payloads to a single player. sendFoodRules reads the
 * current server config and category entries into one rules payload, then sends an advancement
 * catalog and an FTB quest catalog, so a client gets all three in that order. The craving and
 * particle payloads are built by callers and only passed through here. No state is kept between
 * calls, so each send reflects the server's state at that moment.
 */
package com.zalroza.spiceoflifeberry.net;

import com.zalroza.spiceoflifeberry.FoodCategoryManager;
import com.zalroza.spiceoflifeberry.FtbQuestsCompat;
import com.zalroza.spiceoflifeberry.SpiceOfLifeBerryConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class SpiceOfLifeBerryNetwork {
    /**
     * Version string given to the registrar for every payload below; NeoForge compares it between
     * client and server when negotiating these channels.
     */
    private static final String PROTOCOL = "4";

    private SpiceOfLifeBerryNetwork() {
    }

    /**
     * Every payload is play-to-client only, and each handler ignores the context and passes just
     * the payload to a static client method.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        registrar.playToClient(
                CravingSyncPayload.TYPE,
                CravingSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientPacketHandlers.handleCravingSync(payload));
        registrar.playToClient(
                FoodRulesSyncPayload.TYPE,
                FoodRulesSyncPayload.STREAM_CODEC,
                (payload, context) -> ClientPacketHandlers.handleFoodRulesSync(payload));
        registrar.playToClient(
                DesiredFoodParticlesPayload.TYPE,
                DesiredFoodParticlesPayload.STREAM_CODEC,
                (payload, context) -> ClientPacketHandlers.handleDesiredFoodParticles(payload));
        registrar.playToClient(
                AdvancementCatalogPayload.TYPE,
                AdvancementCatalogPayload.STREAM_CODEC,
                (payload, context) -> AdvancementCatalogPayload.acceptClient(payload));
        registrar.playToClient(
                FtbQuestCatalogPayload.TYPE,
                FtbQuestCatalogPayload.STREAM_CODEC,
                (payload, context) -> FtbQuestCatalogPayload.acceptClient(payload));
    }

    /**
     * Forwards a payload the caller has already built; nothing here changes its contents.
     */
    public static void sendCravingSync(ServerPlayer player, CravingSyncPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Each config value is read at send time, and List.copyOf takes an immutable snapshot of each
     * config list. The constructor arguments are positional, so their order must match the
     * FoodRulesSyncPayload components.
     */
    public static void sendFoodRules(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new FoodRulesSyncPayload(
                SpiceOfLifeBerryConfig.SERVER.enableFoodStackLimits.get(),
                SpiceOfLifeBerryConfig.SERVER.defaultUncategorizedFoodStackSize.get(),
                SpiceOfLifeBerryConfig.SERVER.nutritionStack1To2.get(),
                SpiceOfLifeBerryConfig.SERVER.nutritionStack3To4.get(),
                SpiceOfLifeBerryConfig.SERVER.nutritionStack5To6.get(),
                SpiceOfLifeBerryConfig.SERVER.nutritionStack7To10.get(),
                SpiceOfLifeBerryConfig.SERVER.nutritionStack11To14.get(),
                SpiceOfLifeBerryConfig.SERVER.nutritionStack15Plus.get(),
                SpiceOfLifeBerryConfig.SERVER.multiCategoryStackRule.get(),
                List.copyOf(SpiceOfLifeBerryConfig.SERVER.forcedFoodItems.get()),
                SpiceOfLifeBerryConfig.SERVER.enableFractionalHunger.get(),
                SpiceOfLifeBerryConfig.SERVER.plantableFoodUsesFractionalNutrition.get(),
                SpiceOfLifeBerryConfig.SERVER.plantableFoodFullStackHungerValue.get(),
                SpiceOfLifeBerryConfig.SERVER.plantableFoodStackSizeBasis.get(),
                SpiceOfLifeBerryConfig.SERVER.plantableFoodMinimumHungerRestore.get(),
                List.copyOf(SpiceOfLifeBerryConfig.SERVER.foodNutritionOverrides.get()),
                List.copyOf(SpiceOfLifeBerryConfig.SERVER.plantableFoodOverrides.get()),
                List.copyOf(SpiceOfLifeBerryConfig.SERVER.foodStackSizeOverrides.get()),
                SpiceOfLifeBerryConfig.SERVER.enableFoodEatTimeMultipliers.get(),
                SpiceOfLifeBerryConfig.SERVER.defaultCategoryEatTimeMultiplier.get(),
                SpiceOfLifeBerryConfig.SERVER.defaultUncategorizedEatTimeMultiplier.get(),
                SpiceOfLifeBerryConfig.SERVER.multiCategoryEatTimeRule.get(),
                List.copyOf(SpiceOfLifeBerryConfig.SERVER.foodEatTimeOverrides.get()),
                FoodCategoryManager.syncSnapshotEntries()));
        // The catalogs go out right after the rules, in the same call, so any caller of
        // sendFoodRules also refreshes both catalogs.
        PacketDistributor.sendToPlayer(player, advancementCatalog(player));
        PacketDistributor.sendToPlayer(player, ftbQuestCatalog());
    }

    /**
     * Keeps only the code, name and description of each compat entry; toList yields an
     * unmodifiable list, which is empty when there are no quest entries.
     */
    private static FtbQuestCatalogPayload ftbQuestCatalog() {
        return new FtbQuestCatalogPayload(FtbQuestsCompat.serverQuestEntries().stream()
                .map(entry -> new FtbQuestCatalogPayload.Entry(entry.code(), entry.name(), entry.description()))
                .toList());
    }

    private static AdvancementCatalogPayload advancementCatalog(ServerPlayer player) {
        // A single snapshot backs both the id index and the entry pass, so every parent lookup
        // sees the same set of advancements.
        List<AdvancementHolder> advancements = List.copyOf(player.server.getAdvancements().getAllAdvancements());
        Map<ResourceLocation, AdvancementHolder> byId = new HashMap<>();
        for (AdvancementHolder holder : advancements) {
            byId.put(holder.id(), holder);
        }
        List<AdvancementCatalogPayload.Entry> entries = new ArrayList<>();
        for (AdvancementHolder holder : advancements) {
            // Advancements without display info are skipped, so they never appear in the catalog,
            // even though they can still act as parents in the root walk.
            DisplayInfo display = holder.value().display().orElse(null);
            if (display == null) {
                continue;
            }
            // An empty string stands for "no parent" on the wire.
            String parent = holder.value().parent().map(ResourceLocation::toString).orElse("");
            String root = holder.id().toString();
            // Walk up the parent chain to find the tree root, stopping at unknown parents
            AdvancementHolder current = holder;
            // For a chain A <- B <- C, processing C moves to B and then to A, so root becomes A.
            // If a parent id isn't in byId, the walk stops and the root is the last ancestor that
            // was found. With no parent at all, root stays the advancement's own id.
            while (current.value().parent().isPresent()) {
                AdvancementHolder parentHolder = byId.get(current.value().parent().get());
                if (parentHolder == null) {
                    break;
                }
                current = parentHolder;
                root = current.id().toString();
            }
            // ARGB frame colour per advancement type
            int frameColor = switch (display.getType()) {
                case TASK -> 0xFF8A8A8A;
                case GOAL -> 0xFF55AA55;
                case CHALLENGE -> 0xFFAA55AA;
            };
            // The icon is sent as the item's registry id rather than a full stack. X and Y are the
            // display's layout position in the advancement tree.
            entries.add(new AdvancementCatalogPayload.Entry(
                    holder.id().toString(),
                    display.getTitle().getString(),
                    display.getDescription().getString(),
                    BuiltInRegistries.ITEM.getKey(display.getIcon().getItem()).toString(),
                    parent,
                    root,
                    display.getX(),
                    display.getY(),
                    frameColor));
        }
        // Wrapped as an immutable copy before it goes into the payload.
        return new AdvancementCatalogPayload(List.copyOf(entries));
    }

    /**
     * Pass-through like sendCravingSync.
     */
    public static void sendDesiredFoodParticles(ServerPlayer player, DesiredFoodParticlesPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
