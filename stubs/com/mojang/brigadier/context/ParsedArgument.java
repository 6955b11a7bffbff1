// Plain stand-in for brigadier's com.mojang.brigadier.context.ParsedArgument: not the class itself; only what this mod uses.
package com.mojang.brigadier.context;

/** An argument's parsed value and the input range [start, end) it came from. */
public record ParsedArgument<S, T>(int start, int end, T getResult) {
}
