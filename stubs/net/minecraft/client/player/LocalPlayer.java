// Plain stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: not the class itself; only what this mod uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.level.Level;

/** The stand-in client's own player; the launcher builds it with the level and profile of the logged-in player. */
public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input(); // input

    public LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }
}
