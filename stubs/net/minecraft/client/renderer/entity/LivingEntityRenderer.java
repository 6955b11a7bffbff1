// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: not the class itself; only what this mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M f_115290_; // model

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public M m_7200_() { // getModel
        return f_115290_;
    }

    /** Applies the renderer's scale inside its own pose and sets up the model's animation, as the model pass would. */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) { // render
        poseStack.m_85836_();
        m_7546_(entity, poseStack, partialTick);
        f_115290_.m_6973_(entity, 0.0F, 0.0F, entity.f_19797_ + partialTick, 0.0F, 0.0F);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) { // scale
    }
}
