/*
 * Sends the server's food rules to the client. These cover stack limits by nutrition band,
 * fractional hunger for plantable food, eat-time multipliers, several string override lists and a
 * list of category snapshot entries. The wire order differs from the record's component order,
 * because the forced-food list comes first. encode and decode must therefore be changed together,
 * one field at a time. Every list goes out as a VarInt count followed by strings at the default
 * maximum length.
 */
package com.zalroza.spiceoflifeberry.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The constructor follows this component order, which differs from the byte order that encode and
 * decode use.
 */
public record FoodRulesSyncPayload(
        boolean stackLimitsEnabled,
        int defaultUncategorized,
        int nutritionStack1To2,
        int nutritionStack3To4,
        int nutritionStack5To6,
        int nutritionStack7To10,
        int nutritionStack11To14,
        int nutritionStack15Plus,
        String multiCategoryStackRule,
        List<String> forcedFoodItems,
        boolean fractionalHungerEnabled,
        boolean plantableFoodUsesFractionalNutrition,
        double plantableFoodFullStackHungerValue,
        int plantableFoodStackSizeBasis,
        double plantableFoodMinimumHungerRestore,
        List<String> foodNutritionOverrides,
        List<String> plantableFoodOverrides,
        List<String> foodStackSizeOverrides,
        boolean foodEatTimeMultipliersEnabled,
        double defaultCategoryEatTimeMultiplier,
        double defaultUncategorizedEatTimeMultiplier,
        String multiCategoryEatTimeRule,
        List<String> foodEatTimeOverrides,
        List<String> categorySnapshotEntries
) implements CustomPacketPayload {
    public static final Type<FoodRulesSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "food_rules_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FoodRulesSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> encode(payload, buf),
            buf -> decode(buf)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static FoodRulesSyncPayload decode(FriendlyByteBuf buf) {
        // forcedFoodItems is read first, matching the first thing encode writes.
        int size = buf.readVarInt();
        List<String> forced = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            forced.add(buf.readUtf());
        }
        boolean stackEnabled = buf.readBoolean();
        // The default limit and the six nutrition bands are fixed 4-byte ints, which matches
        // writeInt rather than writeVarInt.
        int uncategorized = buf.readInt();
        int stack1To2 = buf.readInt();
        int stack3To4 = buf.readInt();
        int stack5To6 = buf.readInt();
        int stack7To10 = buf.readInt();
        int stack11To14 = buf.readInt();
        int stack15Plus = buf.readInt();
        // encode writes "lowest" in place of a null rule, so this string is never null.
        String multiCategoryStack = buf.readUtf();
        boolean fractional = buf.readBoolean();
        boolean plantable = buf.readBoolean();
        // Each double is 8 bytes, and the int basis sits between the two doubles in the same spot
        // as in encode.
        double fullStack = buf.readDouble();
        int basis = buf.readInt();
        double minimum = buf.readDouble();
        // The three override lists follow in a fixed order: nutrition, then plantable, then stack
        // size.
        int nutritionSize = buf.readVarInt();
        List<String> nutrition = new ArrayList<>();
        for (int i = 0; i < nutritionSize; i++) {
            nutrition.add(buf.readUtf());
        }
        int plantableSize = buf.readVarInt();
        List<String> plantableEntries = new ArrayList<>();
        for (int i = 0; i < plantableSize; i++) {
            plantableEntries.add(buf.readUtf());
        }
        int stackOverrideSize = buf.readVarInt();
        List<String> stackOverrides = new ArrayList<>();
        for (int i = 0; i < stackOverrideSize; i++) {
            stackOverrides.add(buf.readUtf());
        }
        // The eat-time block, flag, two multipliers and rule string, precedes its override list.
        boolean eatTimeEnabled = buf.readBoolean();
        double defaultCategoryEatTime = buf.readDouble();
        double defaultUncategorizedEatTime = buf.readDouble();
        String multiCategoryEatTime = buf.readUtf();
        int eatTimeOverrideSize = buf.readVarInt();
        List<String> eatTimeOverrides = new ArrayList<>();
        for (int i = 0; i < eatTimeOverrideSize; i++) {
            eatTimeOverrides.add(buf.readUtf());
        }
        // The category snapshot list is last on the wire, so encode must also write it last.
        int categorySize = buf.readVarInt();
        List<String> categorySnapshots = new ArrayList<>();
        for (int i = 0; i < categorySize; i++) {
            categorySnapshots.add(buf.readUtf());
        }
        // The arguments follow the record's component order and rearrange the values from wire
        // order.
        return new FoodRulesSyncPayload(
                stackEnabled,
                uncategorized,
                stack1To2,
                stack3To4,
                stack5To6,
                stack7To10,
                stack11To14,
                stack15Plus,
                multiCategoryStack,
                forced,
                fractional,
                plantable,
                fullStack,
                basis,
                minimum,
                nutrition,
                plantableEntries,
                stackOverrides,
                eatTimeEnabled,
                defaultCategoryEatTime,
                defaultUncategorizedEatTime,
                multiCategoryEatTime,
                eatTimeOverrides,
                categorySnapshots
        );
    }

    /**
     * Each list component is read with size() and iterated, so every list must be non-null. The
     * two rule strings are the only fields given a fallback.
     */
    public static void encode(FoodRulesSyncPayload payload, FriendlyByteBuf buf) {
        buf.writeVarInt(payload.forcedFoodItems().size());
        for (String id : payload.forcedFoodItems()) {
            buf.writeUtf(id);
        }
        buf.writeBoolean(payload.stackLimitsEnabled());
        buf.writeInt(payload.defaultUncategorized());
        buf.writeInt(payload.nutritionStack1To2());
        buf.writeInt(payload.nutritionStack3To4());
        buf.writeInt(payload.nutritionStack5To6());
        buf.writeInt(payload.nutritionStack7To10());
        buf.writeInt(payload.nutritionStack11To14());
        buf.writeInt(payload.nutritionStack15Plus());
        // A null stack rule goes out as "lowest".
        buf.writeUtf(payload.multiCategoryStackRule() == null ? "lowest" : payload.multiCategoryStackRule());
        buf.writeBoolean(payload.fractionalHungerEnabled());
        buf.writeBoolean(payload.plantableFoodUsesFractionalNutrition());
        buf.writeDouble(payload.plantableFoodFullStackHungerValue());
        // Written with writeInt to match decode's readInt, unlike the VarInt list counts.
        buf.writeInt(payload.plantableFoodStackSizeBasis());
        buf.writeDouble(payload.plantableFoodMinimumHungerRestore());
        buf.writeVarInt(payload.foodNutritionOverrides().size());
        for (String entry : payload.foodNutritionOverrides()) {
            buf.writeUtf(entry);
        }
        buf.writeVarInt(payload.plantableFoodOverrides().size());
        for (String entry : payload.plantableFoodOverrides()) {
            buf.writeUtf(entry);
        }
        buf.writeVarInt(payload.foodStackSizeOverrides().size());
        for (String entry : payload.foodStackSizeOverrides()) {
            buf.writeUtf(entry);
        }
        buf.writeBoolean(payload.foodEatTimeMultipliersEnabled());
        buf.writeDouble(payload.defaultCategoryEatTimeMultiplier());
        buf.writeDouble(payload.defaultUncategorizedEatTimeMultiplier());
        // A null eat-time rule goes out as "slowest".
        buf.writeUtf(payload.multiCategoryEatTimeRule() == null ? "slowest" : payload.multiCategoryEatTimeRule());
        buf.writeVarInt(payload.foodEatTimeOverrides().size());
        for (String entry : payload.foodEatTimeOverrides()) {
            buf.writeUtf(entry);
        }
        buf.writeVarInt(payload.categorySnapshotEntries().size());
        for (String entry : payload.categorySnapshotEntries()) {
            buf.writeUtf(entry);
        }
    }
}
