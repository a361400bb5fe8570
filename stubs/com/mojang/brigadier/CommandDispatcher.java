// Stand-in for Brigadier's CommandDispatcher: registers literal trees and executes a typed command
// line against them, walking the builders directly. Written from this mod's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    /** Whether a command of this name is registered. */
    public boolean knows(String name) { return roots.stream().anyMatch(root -> root.getName().equals(name)); }

    /** Runs a command line given without its leading slash and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children)
                if (child.getType() == null ? child.getName().equals(word) : next == null) next = child;
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command at '" + word + "' in: " + input);
            if (next.getType() != null) arguments.put(next.getName(), next.getType().parse(word));
            node = next;
            children = next.getArguments();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
