// Plain stand-in for brigadier's com.mojang.brigadier.ParseResults: not the class itself; only what this mod uses.
package com.mojang.brigadier;

import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/**
 * How far a command line parsed: the source, the parsed arguments, the matched nodes (with the input
 * position each started at), where parsing stopped, and the errors of the children that failed there.
 */
public class ParseResults<S> {
    public record Parsed<S>(CommandNode<S> node, int start) {}

    /**
     * Brigadier holds these in a CommandContextBuilder behind getContext(); here they are plain
     * fields.
     */
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final List<Parsed<S>> nodes;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(S source, Map<String, ParsedArgument<S, ?>> arguments, List<Parsed<S>> nodes, StringReader reader,
                        Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source;
        this.arguments = arguments;
        this.nodes = nodes;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public S getSource() { return source; }
    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }
    public List<Parsed<S>> getNodes() { return nodes; }
    public StringReader getReader() { return reader; }
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }
}
