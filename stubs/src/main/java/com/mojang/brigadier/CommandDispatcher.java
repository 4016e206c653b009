// Stand-in for brigadier's CommandDispatcher: registers command trees, runs a line and lists suggestions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Runs a command line (without the slash); throws when it does not parse or is not allowed. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(new StringReader(input), source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The suggestions for the last, partly typed word of a line. */
    public List<String> suggest(String input, S source) throws CommandSyntaxException {
        int lastSpace = input.lastIndexOf(' ');
        String head = lastSpace < 0 ? "" : input.substring(0, lastSpace);
        String typed = input.substring(lastSpace + 1);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = head.isEmpty() ? root : walk(new StringReader(head), source, arguments);
        List<String> out = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.getType() == null) {
                out.add(child.getName());
            } else if (child.getCustomSuggestions() != null) {
                out.addAll(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder(typed)).join().getList());
            }
        }
        // This filter is case-sensitive and also applies to custom suggestions, unlike brigadier,
        // which matches literals ignoring case and leaves providers' results unfiltered.
        out.removeIf(s -> !s.startsWith(typed));
        return out;
    }

    private CommandNode<S> walk(StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandNode<S> node = root;
        while (true) {
            reader.skipWhitespace();
            if (!reader.canRead()) {
                return node;
            }
            int start = reader.getCursor();
            String word = reader.readUnquotedString();
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.getType() == null && child.getName().equals(word) && child.canUse(source)) {
                    next = child;
                    break;
                }
            }
            CommandSyntaxException failure = null;
            // Commits to the first argument child that parses, in the order added; brigadier
            // parses every candidate and keeps the one that reads furthest with fewest errors.
            for (int i = 0; next == null && i < node.getChildren().size(); i++) {
                CommandNode<S> child = node.getChildren().get(i);
                if (child.getType() == null || !child.canUse(source)) {
                    continue;
                }
                reader.setCursor(start);
                try {
                    arguments.put(child.getName(), child.getType().parse(reader));
                    next = child;
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
            if (next == null) {
                throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
            }
            // No check that a space follows the parsed argument, which brigadier requires.
            node = next;
        }
    }
}
