// Plain stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException: not the class itself; only what this mod uses.
package net.minecraft.gametest.framework;

/** Thrown by GameTestHelper.fail: the test ends failed with this message. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
