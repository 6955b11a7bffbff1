// Plain stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestion: not the class itself; only what this mod uses.
package com.mojang.brigadier.suggestion;

/** Replacement text for the input from position start. */
public record Suggestion(int start, String getText) {
}
