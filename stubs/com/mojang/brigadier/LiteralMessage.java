// Plain stand-in for brigadier's com.mojang.brigadier.LiteralMessage: not the class itself; only what this mod uses.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) { this.text = text; }

    @Override public String getString() { return text; }
    @Override public String toString() { return text; }
}
