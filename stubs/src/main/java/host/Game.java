// Host: does for the mod what NeoForge and the game do: boots it, opens the world in a game folder, ticks the
// server and the client, and saves everything on quit.
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import java.lang.reflect.Constructor;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Game {
    private static Game instance;

    final ModLoader mod;
    final ClientSide client;
    ModContainer container;
    PotionBrewing brewing;
    Path gameDir;
    World world;

    private Game(ModLoader mod) {
        this.mod = mod;
        this.client = new ClientSide(this);
    }

    /** Boots the mod once per process (Main.loader starts Mixin first). */
    public static synchronized Game boot(Collection<String> presentMods) throws Exception {
        if (instance == null) {
            instance = new Game(Main.loader());
            instance.load(presentMods);
        }
        return instance;
    }

    /** Constructs the mod and registers its subscribers; then the registries, payloads, keys, layers and brewing. */
    private void load(Collection<String> presentMods) throws ReflectiveOperationException {
        String modId = mod.modId;
        IEventBus modBus = mod.modBus;
        ModList.get().add(modId);
        presentMods.forEach(ModList.get()::add);
        container = new ModContainer(modId, modBus);
        Compat.boot(modBus, presentMods);
        for (String name : mod.modClasses) {
            Class<?> modClass = Class.forName(name);
            if (!modId.equals(modClass.getAnnotation(net.neoforged.fml.common.Mod.class).value())) {
                continue;
            }
            Constructor<?> constructor = modClass.getConstructor(IEventBus.class, ModContainer.class);
            constructor.newInstance(modBus, container);
        }
        for (String name : mod.subscriberClasses) {
            Class<?> subscriber = Class.forName(name);
            EventBusSubscriber info = subscriber.getAnnotation(EventBusSubscriber.class);
            if (!List.of(info.value()).contains(FMLEnvironment.dist) || !(info.modid().isEmpty() || info.modid().equals(modId))) {
                continue;
            }
            (info.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
        }
        for (Registry<?> registry : List.of(BuiltInRegistries.DATA_COMPONENT_TYPE, BuiltInRegistries.ITEM, BuiltInRegistries.MOB_EFFECT,
                BuiltInRegistries.POTION, BuiltInRegistries.ATTRIBUTE, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.SOUND_EVENT,
                BuiltInRegistries.PARTICLE_TYPE)) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        for (Event event : ClientSide.registrationEvents()) {
            modBus.post(event);
        }
        RegisterBrewingRecipesEvent brewingEvent = new RegisterBrewingRecipesEvent(new PotionBrewing.Builder());
        NeoForge.EVENT_BUS.post(brewingEvent);
        brewing = brewingEvent.getBuilder().build();
    }

    /** Points the game at a folder: loads its client config, then opens its world (the server config with it). */
    public Game open(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        FMLPaths.setGameDir(gameDir);
        for (ModConfig config : container.getConfigs()) {
            if (config.type() == ModConfig.Type.CLIENT) {
                config.spec().load(Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve(config.fileName()).getParent())
                        .resolve(Path.of(config.fileName()).getFileName()));
            }
        }
        world = new World(gameDir.resolve("saves").resolve("world"), container);
        client.join(world.player);
        return this;
    }

    public ServerPlayer player() {
        return world == null ? null : world.player;
    }

    /** Game ticks: the server (with the player) first, then the client. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (world != null) {
                world.server.tickServer();
            }
            client.tick();
        }
    }

    /** Saves and closes the world: the client is back at the title screen, with no level or player. */
    void leave() throws IOException {
        quit();
        client.leave();
        world = null;
    }

    /** Saves the world and both configs, as leaving the game does. */
    public void quit() throws IOException {
        if (world != null) {
            world.save();
        }
        for (ModConfig config : container.getConfigs()) {
            if (config.spec().isLoaded()) {
                ((net.neoforged.neoforge.common.ModConfigSpec) config.spec()).save();
            }
        }
    }
}
