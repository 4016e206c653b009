/*
 * Client-side handlers forward three kinds of synced payloads to client code: craving state, the
 * server's food rules and desired-food particle effects. Each handler holds no state and does no
 * work of its own.
 */
package com.zalroza.spiceoflifeberry.net;

import com.zalroza.spiceoflifeberry.FoodRulesClientMirror;
import com.zalroza.spiceoflifeberry.client.SpiceOfLifeBerryClient;
import com.zalroza.spiceoflifeberry.client.SpiceOfLifeBerryClientState;

final class ClientPacketHandlers {
    private ClientPacketHandlers() {}

    static void handleCravingSync(CravingSyncPayload payload) {
        SpiceOfLifeBerryClientState.accept(payload);
    }

    /**
     * Fields are passed positionally, so their order must match the parameter order of
     * FoodRulesClientMirror.accept; a swapped pair of same-typed fields would compile yet mirror
     * wrong rules.
     */
    static void handleFoodRulesSync(FoodRulesSyncPayload payload) {
        FoodRulesClientMirror.accept(
                payload.stackLimitsEnabled(),
                payload.defaultUncategorized(),
                payload.nutritionStack1To2(),
                payload.nutritionStack3To4(),
                payload.nutritionStack5To6(),
                payload.nutritionStack7To10(),
                payload.nutritionStack11To14(),
                payload.nutritionStack15Plus(),
                payload.multiCategoryStackRule(),
                payload.forcedFoodItems(),
                payload.fractionalHungerEnabled(),
                payload.plantableFoodUsesFractionalNutrition(),
                payload.plantableFoodFullStackHungerValue(),
                payload.plantableFoodStackSizeBasis(),
                payload.plantableFoodMinimumHungerRestore(),
                payload.foodNutritionOverrides(),
                payload.plantableFoodOverrides(),
                payload.foodStackSizeOverrides(),
                payload.foodEatTimeMultipliersEnabled(),
                payload.defaultCategoryEatTimeMultiplier(),
                payload.defaultUncategorizedEatTimeMultiplier(),
                payload.multiCategoryEatTimeRule(),
                payload.foodEatTimeOverrides(),
                payload.categorySnapshotEntries()
        );
    }

    /**
     * Passes the whole payload on, leaving all particle handling to the client class.
     */
    static void handleDesiredFoodParticles(DesiredFoodParticlesPayload payload) {
        SpiceOfLifeBerryClient.playDesiredFoodParticles(payload);
    }
}
