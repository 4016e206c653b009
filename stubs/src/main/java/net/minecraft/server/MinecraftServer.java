// Stand-in for Minecraft's MinecraftServer: the world's levels, players, advancements, recipes, commands and the tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.item.crafting.RecipeManager;

public class MinecraftServer {
    private final Path worldFolder;
    private final LevelData worldData = new LevelData();
    private final RegistryAccess registryAccess = RegistryAccess.vanilla();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        for (ResourceKey<Level> dimension : new ResourceKey[] {Level.OVERWORLD, Level.NETHER, Level.END}) {
            // The stub names the folder "DIM-" plus the dimension's path, unlike Minecraft, which
            // uses DIM-1 for the Nether and DIM1 for the End.
            String folder = dimension == Level.OVERWORLD ? "data" : "DIM-" + dimension.location().getPath() + "/data";
            levels.put(dimension, new ServerLevel(this, dimension, worldFolder.resolve(folder)));
        }
    }

    public Path getWorldPath() {
        return worldFolder;
    }

    public LevelData getWorldData() {
        return worldData;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: the clock moves on and every entity in every level ticks. */
    public void tickServer() {
        // The stub only advances the counters and ticks living entities, unlike Minecraft, whose
        // tick also runs level, block, weather and saving work.
        tickCount++;
        worldData.gameTime++;
        if (worldData.gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) {
            worldData.dayTime++;
        }
        for (ServerLevel level : levels.values()) {
            Collection<Entity> entities = new ArrayList<>(level.getEntities());
            for (Entity entity : entities) {
                if (entity.isAlive()) {
                    entity.tick();
                }
            }
        }
    }
}
