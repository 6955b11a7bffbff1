// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: not the class itself; only what this mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Base entity renderer; renderers are built but nothing is drawn in the stand-in. */
public abstract class EntityRenderer<T extends Entity> {
    protected float f_114477_; // shadowRadius

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract ResourceLocation m_5478_(T entity); // getTextureLocation

    public boolean m_5523_(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) { // shouldRender
        // The box is tested as it is; Minecraft first widens it by 0.5.
        return entity.m_6000_(cameraX, cameraY, cameraZ) && (entity.f_19811_ || frustum.m_113029_(entity.m_6921_()));
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) { // render
    }

    /** No light engine on the client stand-in: block light reads as dark. */
    protected int m_6086_(T entity, BlockPos position) { // getBlockLightLevel
        return 0;
    }
}
