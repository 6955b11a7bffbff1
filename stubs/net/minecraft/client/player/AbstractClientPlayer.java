// Plain stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: not the class itself; only what this mod uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A player as the client sees it. */
public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(Level level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
    }

    /** Default skin: the wide or slim one, chosen by the player's UUID. */
    public ResourceLocation m_108560_() { // getSkinTextureLocation
        // This is always the default skin; Minecraft returns the player's loaded skin when one is
        // known.
        boolean slim = (m_20148_().hashCode() & 1) == 1;
        return new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }
}
