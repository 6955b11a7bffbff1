// Plain stand-in for brigadier's com.mojang.brigadier.exceptions.CommandExceptionType: not the class itself; only what this mod uses.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
