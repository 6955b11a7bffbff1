// Plain stand-in for Minecraft's net.minecraft.gametest.framework.GameTestServer: not the class itself; only what this mod uses.
package net.minecraft.gametest.framework;

import java.io.File;

import net.minecraft.server.MinecraftServer;

/** The server kind that runs GameTests; the mod checks for it to skip its physical builds. */
public class GameTestServer extends MinecraftServer {
    public GameTestServer(File worldFolder, long seed) {
        super(worldFolder, seed);
    }
}
