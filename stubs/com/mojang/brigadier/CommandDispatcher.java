// Plain stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: not the class itself; only what this mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {}

    /** Adds the literal tree under the root, merging with an existing literal of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    /**
     * Unlike brigadier, this stub has no redirects, forks or result consumers: it runs the last
     * matched node's command once and returns its value.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw (parse.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        CommandNode<S> last = parse.getNodes().isEmpty() ? null : parse.getNodes().get(parse.getNodes().size() - 1).node();
        if (last == null || last.getCommand() == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return last.getCommand().run(context(parse, last));
    }

    private CommandContext<S> context(ParseResults<S> parse, CommandNode<S> last) {
        List<CommandNode<S>> nodes = new ArrayList<>();
        parse.getNodes().forEach(p -> nodes.add(p.node()));
        return new CommandContext<>(parse.getSource(), parse.getReader().getString(), Map.copyOf(parse.getArguments()), last == null ? null : last.getCommand(), nodes);
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, new LinkedHashMap<>(), new ArrayList<>());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, ParsedArgument<S, ?>> args, List<ParseResults.Parsed<S>> nodes) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, ParsedArgument<S, ?>> childArgs = new LinkedHashMap<>(args);
            // Brigadier turns a RuntimeException thrown by a child's parse into a
            // CommandSyntaxException; here such an exception is not caught and leaves the parse.
            try {
                child.parse(reader, childArgs);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            List<ParseResults.Parsed<S>> childNodes = new ArrayList<>(nodes);
            childNodes.add(new ParseResults.Parsed<>(child, original.getCursor()));
            ParseResults<S> result;
            // Brigadier needs only one more character when the child redirects; this stub follows
            // no redirects and always needs two.
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, source, childArgs, childNodes);
            } else result = new ParseResults<>(source, childArgs, childNodes, reader, Map.of());
            if (best == null || better(result, best)) best = result;
        }
        return best != null ? best : new ParseResults<>(source, args, nodes, original, errors);
    }

    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        if (a.getReader().canRead() != b.getReader().canRead()) return !a.getReader().canRead();
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }
}
