// Stand-in for Minecraft's EntityArgument (single players only).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    /**
     * Takes one unquoted word; Minecraft's parses full selectors with filters, and UUIDs.
     */
    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            throw new CommandSyntaxException("Expected a player");
        }
        return new EntitySelector(text);
    }
}
