// Stand-in for Minecraft's EntitySelector: a player name, or @s / @p.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public record EntitySelector(String text) {
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        // @p means the source's player here; Minecraft's picks the nearest player.
        if (text.equals("@s") || text.equals("@p")) {
            if (source.getPlayer() != null) {
                return source.getPlayer();
            }
        } else {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
            if (player != null) {
                return player;
            }
        }
        throw new CommandSyntaxException("No player was found");
    }
}
