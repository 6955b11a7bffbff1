// Plain stand-in for brigadier's com.mojang.brigadier.Message: not the class itself; only what this mod uses.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
