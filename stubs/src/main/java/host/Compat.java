// Host: the optional mods the mod's compat code reaches (AppleSkin, FTB Quests, Thirst Was Reclaimed, Farmer's
// Delight, Quark, Fabric API): what each brings into the game when present, and console verbs for what it does.
package host;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import cn.mlus.thirst.foundation.common.capability.IThirst;
import cn.mlus.thirst.foundation.common.capability.ModAttachment;
import cn.mlus.thirst.foundation.config.CommonConfig;
import dev.ftb.mods.ftbquests.events.ObjectCompletedEvent;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.QuestObjectBase;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import org.violetmoon.quark.content.client.module.AutoWalkKeybindModule;
import org.violetmoon.quark.content.management.module.HotbarChangerModule;
import org.violetmoon.quark.content.tweaks.module.EmotesModule;
import org.violetmoon.quark.content.tweaks.module.LockRotationModule;
import squeek.appleskin.api.event.FoodValuesEvent;
import squeek.appleskin.api.event.HUDOverlayEvent;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Registers what the present optional mods contribute at boot and runs console verbs that exercise
 * them. boot stores the present mod ids, which action checks later, so boot must run first. It
 * registers a nourishment effect when farmersdelight is present. It also hooks command
 * registration so that serverStarting loads the quest book and the thirst config as the server
 * starts. A verb whose mod is absent prints a start hint instead of running. The Quark and Fabric
 * calls go through guarded, so anything they throw becomes an output line rather than ending the
 * verb.
 */
public final class Compat {
    static final String HELP = String.join("\n",
            "quests | quest <hex code>       list the FTB quests | complete one (ftbquests)",
            "thirst [n]                      show or set the player's thirst 0-20 (thirst)",
            "appleskin [item]                AppleSkin shows the held (or named) food's values (appleskin)",
            "quark | fabric-screen-remove    run Quark's key handlers | Fabric's ScreenEvents.remove, null keys/screen");
    /** The quest book FTB Quests reads when the server starts. */
    static final List<Quest> QUESTS = List.of(
            new Quest(0x3F2A1B4C5D6E7F80L, "Bake Bread", "Bake a loaf of bread"),
            new Quest(0x6A7B8C9D0E1F2A3BL, "Into the Nether", "Light a portal and step through"));
    private static Set<String> present = Set.of();

    private Compat() {
    }

    /** What the present mods bring into the game before the mod loads. */
    static void boot(IEventBus modBus, Collection<String> presentMods) {
        present = Set.copyOf(presentMods);
        if (present.contains("farmersdelight")) {
            Registry.register(BuiltInRegistries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath("farmersdelight", "nourishment"),
                    new MobEffect(MobEffectCategory.BENEFICIAL, 0xC38B57) { });
        }
        if (present.contains("ftbquests") || present.contains("thirst")) {
            // The host posts RegisterCommandsEvent as the server starts: FTB Quests reads its quest book (with
            // no quest completed yet), Thirst its common config from config/thirst-common.toml.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, RegisterCommandsEvent.class, e -> serverStarting());
        }
    }

    private static void serverStarting() {
        if (present.contains("ftbquests")) {
            ServerQuestFile.INSTANCE = new ServerQuestFile(QUESTS);
        }
        if (present.contains("thirst")) {
            try {
                CommonConfig.SPEC.load(Files.createDirectories(FMLPaths.CONFIGDIR.get()).resolve("thirst-common.toml"));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /** Runs a verb of an optional mod; false when the verb is not one of these. */
    static boolean action(Game game, String[] words, List<String> out) {
        String mod = switch (words[0].toLowerCase(Locale.ROOT)) {
            case "quests", "quest" -> "ftbquests";
            case "thirst" -> "thirst";
            case "appleskin" -> "appleskin";
            case "quark" -> "quark";
            case "fabric-screen-remove" -> "fabric";
            default -> null;
        };
        if (mod == null) {
            return false;
        }
        if (!present.contains(mod)) {
            out.add(mod + " is not present (start with --mods " + mod + ")");
            return true;
        }
        ServerPlayer player = game.player();
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "quests" -> {
                TeamData team = TeamData.get(player);
                QUESTS.forEach(q -> out.add(q.getCodeString() + " " + q.getTitle().getString() + (team.isCompleted(q) ? " (completed)" : "")));
            }
            case "quest" -> {
                // A missing code argument throws ArrayIndexOutOfBoundsException here, which
                // Console.run reports as an "error:" line.
                Quest quest = ServerQuestFile.INSTANCE.getQuest(QuestObjectBase.parseCodeString(words[1]));
                if (quest == null) {
                    out.add("no quest " + words[1]);
                } else {
                    TeamData.get(player).setCompleted(quest.id);
                    ObjectCompletedEvent.QUEST.invoker().act(new ObjectCompletedEvent.QuestEvent(quest, List.of(player)));
                    out.add("completed quest " + quest.getCodeString() + " " + quest.getTitle().getString());
                }
            }
            case "thirst" -> {
                IThirst thirst = player.getData(ModAttachment.PLAYER_THIRST.get());
                if (words.length > 1) {
                    thirst.setThirst(Integer.parseInt(words[1]));
                }
                out.add("thirst " + thirst.getThirst());
            }
            case "appleskin" -> appleSkin(words, out);
            case "quark" -> {
                out.add(guarded("AutoWalkKeybindModule$Client", () -> {
                    AutoWalkKeybindModule.Client client = new AutoWalkKeybindModule.Client();
                    client.onMouseInput();
                    client.acceptInput();
                    return keyName(field(AutoWalkKeybindModule.Client.class, client, "keybind"));
                }));
                out.add(guarded("EmotesModule$Client", () -> {
                    EmotesModule.Client client = new EmotesModule.Client();
                    client.onKeyInput();
                    client.registerKeybinds();
                    return ((Map<?, ?>) field(EmotesModule.Client.class, null, "emoteKeybinds")).size() + " emote keybinds";
                }));
                out.add(guarded("HotbarChangerModule$Client", () -> {
                    HotbarChangerModule.Client.onMouseInput();
                    HotbarChangerModule.Client.acceptInput();
                    return keyName(field(HotbarChangerModule.Client.class, null, "changeHotbarKey"));
                }));
                out.add(guarded("LockRotationModule$Client", () -> {
                    LockRotationModule.Client client = new LockRotationModule.Client();
                    client.onMouseInput();
                    client.acceptInput();
                    return keyName(field(LockRotationModule.Client.class, client, "keybind"));
                }));
            }
            default -> {
                Screen menu = new Screen(Component.literal("Game Menu")) { };
                for (Screen screen : new Screen[] {null, menu}) {
                    out.add(guarded("ScreenEvents.remove(" + (screen == null ? "null" : "Game Menu") + ")", () -> {
                        ScreenEvents.LOOKED_UP.clear();
                        ScreenEvents.remove(screen);
                        return "Fabric looked up " + ScreenEvents.LOOKED_UP;
                    }));
                }
            }
        }
        return true;
    }

    /** AppleSkin on the client: the values it shows for a food (after the listeners), then its saturation overlay. */
    private static void appleSkin(String[] words, List<String> out) {
        var player = Minecraft.getInstance().player;
        ItemStack stack = words.length > 1 ? new ItemStack(Console.item(words[1])) : player.getMainHandItem();
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) {
            out.add("AppleSkin: " + stack + " is not food");
        } else {
            FoodValuesEvent values = NeoForge.EVENT_BUS.post(new FoodValuesEvent(player, stack, food, food));
            out.add("AppleSkin shows " + stack + ": nutrition " + values.modifiedFoodProperties.nutrition() + ", saturation "
                    + values.modifiedFoodProperties.saturation() + " (default " + values.defaultFoodProperties.nutrition() + ", "
                    + values.defaultFoodProperties.saturation() + ")");
        }
        boolean hidden = NeoForge.EVENT_BUS.post(new HUDOverlayEvent.Saturation(player.getFoodData().getSaturationLevel())).isCanceled();
        out.add("AppleSkin saturation overlay " + (hidden ? "cancelled" : "drawn"));
    }

    private static String guarded(String name, Callable<String> call) {
        try {
            return name + ": ok, " + call.call();
        } catch (Throwable t) {
            return name + ": crashed with " + t;
        }
    }

    private static Object field(Class<?> owner, Object target, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static String keyName(Object key) {
        return key == null ? "keybind null" : "keybind " + ((KeyMapping) key).getName();
    }
}
