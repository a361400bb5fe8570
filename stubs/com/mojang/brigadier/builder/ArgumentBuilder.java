// Stand-in for Brigadier's ArgumentBuilder: a tree node holding its children and command; the
// dispatcher walks these builders directly. Written from this mod's callers.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;

    ArgumentBuilder(String name, ArgumentType<?> type) { this.name = name; this.type = type; }

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) { arguments.add(argument); return getThis(); }

    public T executes(Command<S> command) { this.command = command; return getThis(); }

    public String getName() { return name; }

    /** Null for a literal. */
    public ArgumentType<?> getType() { return type; }

    public List<ArgumentBuilder<S, ?>> getArguments() { return arguments; }

    public Command<S> getCommand() { return command; }
}
