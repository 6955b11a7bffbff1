// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: not the class itself; only what this mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Item drawing is not rebuilt: renderStatic draws nothing. */
public class ItemRenderer {
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack poseStack,
                          MultiBufferSource buffers, Level level, int seed) { // renderStatic
    }
}
