// Host: one world with one player, as an integrated (single player) server runs it; reads and writes the world
// folder (level.dat, playerdata, saved data, serverconfig).
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

final class World {
    static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()), "Steve");

    final Path folder;
    final MinecraftServer server;
    ServerPlayer player;

    /** Opens (or creates) the world in the folder, loads its server config, and logs the player in. */
    World(Path folder, ModContainer mod) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder);
        server = new MinecraftServer(folder);
        readLevel(server.getWorldData(), folder.resolve("level.dat"));
        for (ModConfig config : mod.getConfigs()) {
            if (config.type() == ModConfig.Type.SERVER) {
                config.spec().load(Files.createDirectories(folder.resolve("serverconfig").resolve(config.fileName()).getParent())
                        .resolve(Path.of(config.fileName()).getFileName()));
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        Path playerFile = folder.resolve("playerdata").resolve(PROFILE.getId() + ".dat");
        CompoundTag saved = Files.exists(playerFile) ? NbtIo.read(playerFile) : null;
        ResourceKey<Level> dimension = saved == null ? Level.OVERWORLD
                : ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.parse(saved.getString("Dimension")));
        player = new ServerPlayer(server, server.getLevel(dimension), PROFILE);
        if (saved != null) {
            readPlayer(player, saved);
        }
        join(player, server.getLevel(dimension));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    void join(ServerPlayer player, ServerLevel level) {
        this.player = player;
        player.setLevel(level);
        level.addFreshEntity(player);
        server.getPlayerList().getPlayers().removeIf(p -> p.getUUID().equals(player.getUUID()));
        server.getPlayerList().getPlayers().add(player);
    }

    void leave(ServerPlayer player) {
        player.serverLevel().removePlayer(player);
        server.getPlayerList().getPlayers().remove(player);
    }

    /** Logs the player out and writes the world, the player and the saved data. */
    void save() throws IOException {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        writeLevel(server.getWorldData(), folder.resolve("level.dat"));
        Files.createDirectories(folder.resolve("playerdata"));
        NbtIo.write(writePlayer(player), folder.resolve("playerdata").resolve(PROFILE.getId() + ".dat"));
        for (ServerLevel level : server.getAllLevels()) {
            level.getDataStorage().save();
        }
    }

    private static void readLevel(LevelData data, Path file) {
        if (!Files.exists(file)) {
            // A world with no level.dat gets this same fixed seed every time, where the game picks
            // a random seed for a new world unless one is given.
            data.seed = 8675309L;
            return;
        }
        CompoundTag tag = NbtIo.read(file);
        data.gameTime = tag.getLong("Time");
        data.dayTime = tag.getLong("DayTime");
        data.seed = tag.getLong("Seed");
        data.difficulty = Difficulty.valueOf(tag.getString("Difficulty"));
        CompoundTag rules = tag.getCompound("GameRules");
        rules.getAllKeys().forEach(rule -> data.gameRules.set(rule, rules.getBoolean(rule)));
    }

    private static void writeLevel(LevelData data, Path file) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", data.gameTime);
        tag.putLong("DayTime", data.dayTime);
        tag.putLong("Seed", data.seed);
        tag.putString("Difficulty", data.difficulty.name());
        CompoundTag rules = new CompoundTag();
        // Only these three rules are written, each as a boolean; the game's level.dat holds every
        // game rule, with string values, and readLevel reads back whatever keys were saved as
        // booleans.
        for (String rule : new String[] {"naturalRegeneration", "keepInventory", "doDaylightCycle"}) {
            rules.putBoolean(rule, data.gameRules.getBoolean(rule));
        }
        tag.put("GameRules", rules);
        NbtIo.write(tag, file);
    }

    /**
     * Keeps far less than the game's player file: no position, experience or item components (a
     * stack is only its id and count), and finished advancements are stored here rather than in
     * their own file under the world.
     */
    static CompoundTag writePlayer(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.put("NeoForgeData", player.getPersistentData().copy());
        tag.putString("Dimension", player.level().dimension().location().toString());
        tag.putFloat("Health", player.getHealth());
        tag.putString("GameMode", player.gameMode().name());
        player.getFoodData().addAdditionalSaveData(tag);
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : player.getActiveEffects()) {
            CompoundTag e = new CompoundTag();
            e.putString("id", effect.getEffect().getRegisteredName());
            e.putInt("amplifier", effect.getAmplifier());
            e.putInt("duration", effect.getDuration());
            e.putBoolean("ambient", effect.isAmbient());
            e.putBoolean("visible", effect.isVisible());
            effects.add(e);
        }
        tag.put("active_effects", effects);
        ListTag items = new ListTag();
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag s = new CompoundTag();
                s.putInt("Slot", slot);
                s.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                s.putInt("count", stack.getCount());
                items.add(s);
            }
        }
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
        ListTag done = new ListTag();
        player.getAdvancements().doneIds().forEach(id -> done.add(StringTag.valueOf(id.toString())));
        tag.put("Advancements", done);
        return tag;
    }

    static void readPlayer(ServerPlayer player, CompoundTag tag) {
        player.setPersistentData(tag.getCompound("NeoForgeData"));
        player.setGameMode(GameType.valueOf(tag.getString("GameMode")));
        player.getFoodData().readAdditionalSaveData(tag);
        ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag e = effects.getCompound(i);
            BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(e.getString("id"))).ifPresent(effect ->
                    player.addEffect(new MobEffectInstance(effect, e.getInt("duration"), e.getInt("amplifier"), e.getBoolean("ambient"), e.getBoolean("visible"), true)));
        }
        ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag s = items.getCompound(i);
            player.getInventory().setItem(s.getInt("Slot"), new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(s.getString("id"))), s.getInt("count")));
        }
        player.getInventory().selected = tag.getInt("SelectedItemSlot");
        ListTag done = tag.getList("Advancements", Tag.TAG_STRING);
        for (int i = 0; i < done.size(); i++) {
            var advancement = player.server.getAdvancements().get(ResourceLocation.parse(done.getString(i)));
            if (advancement != null) {
                player.getAdvancements().award(advancement);
            }
        }
        player.setHealth(tag.getFloat("Health"));
    }
}
