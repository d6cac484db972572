// Stand-in for Mojang's brigadier (not served): holds the registered commands, runs a typed line against a
// source (honouring each node's requirement) and suggests values for the word being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {

    private final List<ArgumentBuilder<S, ?>> commands = new ArrayList<>();

    /**
     * Brigadier merges a command whose literal is already registered and returns its node; this
     * stub appends a separate entry and returns nothing, so step takes the first matching entry
     * whose requirement passes.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        commands.add(command);
    }

    /** Runs a typed line, with or without its leading slash. */
    public int execute(String line, S source) throws CommandSyntaxException {
        // Unlike brigadier, this stub drops a leading slash and treats runs of spaces as one
        // separator, where brigadier would reject both.
        String input = line.startsWith("/") ? line.substring(1) : line;
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = commands;
        Command<S> command = null;
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> node = step(children, word, context, input);
            children = node.getArguments();
            command = node.getCommand();
        }
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: /" + input.trim());
        }
        return command.run(context);
    }

    /** The words that may follow what is typed so far: the last word is the one being typed. */
    @SuppressWarnings("unchecked")
    public List<String> suggest(String line, S source) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        int cut = input.lastIndexOf(' ');
        String typing = input.substring(cut + 1);
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> children = commands;
        List<String> out = new ArrayList<>();
        try {
            for (String word : cut < 0 ? new String[0] : input.substring(0, cut).trim().split(" +")) {
                children = step(children, word, context, input).getArguments();
            }
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.getRequirement().test(source)) {
                    continue;
                }
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (literal.getLiteral().startsWith(typing)) {
                        out.add(literal.getLiteral());
                    }
                } else if (child instanceof RequiredArgumentBuilder<?, ?> argument
                        && argument.getSuggestionsProvider() != null) {
                    out.addAll(((SuggestionProvider<S>) argument.getSuggestionsProvider())
                            .getSuggestions(context, new SuggestionsBuilder(typing)).getList());
                }
            }
        } catch (CommandSyntaxException e) {
            return List.of();
        }
        return out;
    }

    /** The child a word leads to: a fixed word first, else the first argument that reads it. */
    private ArgumentBuilder<S, ?> step(List<ArgumentBuilder<S, ?>> children, String word, CommandContext<S> context,
                                       String input) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                    && child.getRequirement().test(context.getSource())) {
                return child;
            }
        }
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument
                    && child.getRequirement().test(context.getSource())) {
                try {
                    context.putArgument(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException e) {
                    failure = e;
                }
            }
        }
        throw failure != null ? failure
                : new CommandSyntaxException("Unknown or incomplete command: /" + input.trim());
    }
}
