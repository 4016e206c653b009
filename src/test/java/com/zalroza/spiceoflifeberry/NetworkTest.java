/*
 * Checks that payloads sent from the server with PacketDistributor.sendToPlayer reach the client's
 * state. Each test starts a fresh Play and either drives it with console lines or sends a payload
 * directly. It then reads the result from the "status" output, from SpiceOfLifeBerryClientState,
 * from the payload classes' clientEntries or from PacketDistributor.LAST_RECEIVED. Advancing a day
 * with "time add 24000" and then "wait 1" is how the tests make the server sync again.
 */
package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalroza.spiceoflifeberry.client.SpiceOfLifeBerryClientState;
import com.zalroza.spiceoflifeberry.net.AdvancementCatalogPayload;
import com.zalroza.spiceoflifeberry.net.CravingSyncPayload;
import com.zalroza.spiceoflifeberry.net.DesiredFoodParticlesPayload;
import com.zalroza.spiceoflifeberry.net.FoodRulesSyncPayload;
import com.zalroza.spiceoflifeberry.net.FtbQuestCatalogPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Jobs 49-50: what the server sends with sendToPlayer is encoded, decoded and handed to the client, which shows it. */
class NetworkTest {
    /** Job 49: two cravings reach the client with id = icon = label = food id; eating one comes back as completed. */
    @Test
    void cravingSyncReachesTheClient() {
        Play play = Play.start();
        // A configured pool of exactly apple and bread makes the rolled cravings predictable;
        // 24000 ticks is one day, and one waited tick lets the sync go out.
        play.run("config server cravings.foodPoolMode configured_list", "config server cravings.configuredFoodPool [minecraft:apple, minecraft:bread]",
                "time add 24000", "wait 1");
        String status = play.run("status");
        // Each food entry reuses the food id as id, icon and label, with an empty description and
        // no category flag.
        assertTrue(status.contains("Entry[id=minecraft:apple, iconItemId=minecraft:apple, label=minecraft:apple, description=, category=false]"), status);
        assertTrue(status.contains("Entry[id=minecraft:bread, iconItemId=minecraft:bread, label=minecraft:bread, description=, category=false]"), status);
        assertTrue(status.contains("completed=[], streak=0, streakRequired=3, restDaysRemaining=0, restDaysTotal=3]"), status);
        // Eating bread must travel to the server and back, so a completed id showing up proves the
        // resend after eating.
        play.run("give minecraft:bread", "hold minecraft:bread", "eat");
        assertTrue(play.run("status").contains("completed=[minecraft:bread]"));
    }

    /** Job 50: the client keeps the rules last sent (cooked beef 8 nutrition: max 4, then 6 after the next sync); the catalogs arrive. */
    @Test
    void foodRulesAndCatalogsReachTheClient() {
        Play play = Play.start();
        // The stack is made before the sync so that the same object reports the old limit and then
        // the new one, because the limit is read at call time.
        ItemStack beef = new ItemStack(Items.COOKED_BEEF);
        play.run("config server food_stack_limits.nutrition7To10MaxStackSize 6");
        // The server config already says 6, but the client still answers 4 because no rules have
        // been resent yet.
        assertEquals(4, beef.getMaxStackSize());
        play.run("time add 24000", "wait 1");
        assertTrue(play.run("status").contains("nutritionStack7To10=6"));
        assertEquals(6, beef.getMaxStackSize());
        // Seven advancements are catalogued in this game, and this one entry is checked field by
        // field.
        assertEquals(7, AdvancementCatalogPayload.clientEntries().size());
        assertTrue(AdvancementCatalogPayload.clientEntries().contains(new AdvancementCatalogPayload.Entry("minecraft:husbandry/balanced_diet",
                "Husbandry Balanced Diet", "Advancement husbandry/balanced_diet", "minecraft:apple", "minecraft:husbandry/root",
                "minecraft:husbandry/root", 2.0F, 1.0F, 0xFFAA55AA)));
        // The quest catalog arrives, but with no entries.
        assertEquals(List.of(), FtbQuestCatalogPayload.clientEntries());
    }

    /** Over 8 entries keep 7 foods and the category, 32 completed ids, clamped counts and null strings as "". */
    @Test
    void cravingPayloadIsCappedAndClamped() {
        Play play = Play.start();
        List<CravingSyncPayload.Entry> entries = new ArrayList<>();
        List<String> completed = new ArrayList<>();
        // There are 40 foods, well over the 8-entry cap and the 32-id cap on completed ids.
        for (int i = 0; i < 40; i++) {
            entries.add(new CravingSyncPayload.Entry("food" + i, "minecraft:apple", "food" + i, null, false));
            completed.add("food" + i);
        }
        CravingSyncPayload.Entry category = new CravingSyncPayload.Entry("category:sweets", "minecraft:cookie", "Sweets", "", true);
        // Inserting the category at index 3 shows that the client does not keep entries by
        // position: the first 7 foods come first and the category follows them.
        entries.add(3, category);
        // The arguments 2, 0, -1, 3 are streak, streakRequired, restDaysRemaining and
        // restDaysTotal in the order asserted below.
        PacketDistributor.sendToPlayer(play.player(), new CravingSyncPayload(entries, completed, 2, 0, -1, 3));
        List<CravingSyncPayload.Entry> got = SpiceOfLifeBerryClientState.allEntries();
        assertEquals(8, got.size());
        // Index 6 is the seventh food kept, and its null description arrives as "".
        assertEquals(new CravingSyncPayload.Entry("food6", "minecraft:apple", "food6", "", false), got.get(6));
        assertEquals(category, got.get(7));
        assertEquals(32, SpiceOfLifeBerryClientState.completed().size());
        // The required streak of 0 is raised to 1 and the -1 rest days to 0, while 2 and 3 pass
        // unchanged.
        assertEquals(List.of(2, 1, 0, 3), List.of(SpiceOfLifeBerryClientState.streak(), SpiceOfLifeBerryClientState.streakRequired(),
                SpiceOfLifeBerryClientState.restDaysRemaining(), SpiceOfLifeBerryClientState.restDaysTotal()));
    }

    /** Null rule strings travel as "lowest"/"slowest"; empty catalogs replace the client's lists. */
    @Test
    void nullRulesAndEmptyCatalogs() {
        Play play = Play.start();
        // The catalog starts with seven entries, so the empty list asserted later proves a
        // replacement and not an untouched default.
        assertEquals(7, AdvancementCatalogPayload.clientEntries().size());
        // One call sends three payloads; the two nulls are the multi-category rule strings.
        PacketDistributor.sendToPlayer(play.player(), new FoodRulesSyncPayload(true, 8, 16, 12, 8, 4, 2, 1, null, List.of(), true, true, 20.0D, 64,
                0.0D, List.of(), List.of(), List.of(), true, 1.2D, 1.2D, null, List.of(), List.of()),
                new AdvancementCatalogPayload(List.of()), new FtbQuestCatalogPayload(List.of()));
        // LAST_RECEIVED is keyed by payload type id and holds the decoded payload as the client
        // received it.
        FoodRulesSyncPayload got = (FoodRulesSyncPayload) PacketDistributor.LAST_RECEIVED.get(FoodRulesSyncPayload.TYPE.id());
        assertEquals(List.of("lowest", "slowest"), List.of(got.multiCategoryStackRule(), got.multiCategoryEatTimeRule()));
        assertEquals(List.of(), AdvancementCatalogPayload.clientEntries());
        assertEquals(List.of(), FtbQuestCatalogPayload.clientEntries());
    }

    /** The five payloads are registered under protocol "4"; a payload type nobody registered cannot be sent. */
    @Test
    void onlyRegisteredPayloadsTravel() {
        Play play = Play.start();
        for (CustomPacketPayload.Type<?> type : List.of(CravingSyncPayload.TYPE, FoodRulesSyncPayload.TYPE, DesiredFoodParticlesPayload.TYPE,
                AdvancementCatalogPayload.TYPE, FtbQuestCatalogPayload.TYPE)) {
            // Every one of the five play-to-client types must be registered with version "4".
            assertEquals("4", PayloadRegistrar.PLAY_TO_CLIENT.get(type.id()).version());
        }
        // The Unregistered record below was never registered, so sending it throws instead of
        // being delivered.
        assertThrows(UnsupportedOperationException.class, () -> PacketDistributor.sendToPlayer(play.player(), new Unregistered()));
    }

    /**
     * The record has its own type id in the mod's namespace, and that id is kept out of
     * registration.
     */
    private record Unregistered() implements CustomPacketPayload {
        private static final Type<Unregistered> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spice_of_life_berry", "unregistered"));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
