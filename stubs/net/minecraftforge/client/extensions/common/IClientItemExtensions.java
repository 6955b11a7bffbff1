// Plain stand-in for Forge's net.minecraftforge.client.extensions.common.IClientItemExtensions: not the class itself; only what this mod uses.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/** Client-side item hooks an item hands over in initializeClient. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** Items without a custom renderer have none (null) in the stand-in. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
