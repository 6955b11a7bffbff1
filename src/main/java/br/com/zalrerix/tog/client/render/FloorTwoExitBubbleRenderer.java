/*
 * Draws the floor two exit bubble procedurally through ShinsooEnergyRenderer as three nested
 * spheres and two spinning rings, with no entity model. A time value from the entity's tick count
 * plus partialTick drives a slow bob, a size pulse on the two outer spheres and the ring spins.
 * Each pose push is matched by a pop, so the transforms stay local to this draw.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoExitBubbleEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class FloorTwoExitBubbleRenderer extends EntityRenderer<FloorTwoExitBubbleEntity> {
    public FloorTwoExitBubbleRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(FloorTwoExitBubbleEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // Adding partialTick to the whole tick count gives smooth motion between ticks; at tick
        // 100 with partialTick 0.5, time is 100.5.
        float time = entity.f_19797_ + partialTick;
        // The pulse is 1.0 plus 0.055 times the Mth value of time × 0.11, and only the two outer
        // spheres use it.
        float pulse = 1.0F + Mth.m_14031_(time * 0.11F) * 0.055F;
        VertexConsumer vertices = buffer.m_6299_(RenderType.m_110502_());

        poseStack.m_85836_();
        // Lifts the bubble 1.15 above the entity origin, plus a bob of 0.08 times the Mth value of
        // time × 0.06, which is a slower rate than the pulse.
        poseStack.m_85837_(0.0, 1.15 + Mth.m_14031_(time * 0.06F) * 0.08F, 0.0);
        // Spheres are drawn largest first, 1.34 then 1.05 then a fixed 0.36 core, all into one
        // vertex consumer, and the integer arguments rise 42, 88, 172 toward the core.
        ShinsooEnergyRenderer.renderSphere(poseStack, vertices, 1.34F * pulse, 4054015, 42, 0.92F);
        ShinsooEnergyRenderer.renderSphere(poseStack, vertices, 1.05F * pulse, 8713471, 88, 1.0F);
        ShinsooEnergyRenderer.renderSphere(poseStack, vertices, 0.36F, 15203839, 172, 1.0F);

        // Each ring gets its own push and pop, so its tilt and spin do not carry over to the other
        // ring.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(72.0F));
        // The spin angle grows with time at 1.15 per tick here and at -0.83 for the second ring,
        // so the two rings turn at different signed rates about different axes.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(time * 1.15F));
        ShinsooEnergyRenderer.renderRing(poseStack, vertices, 1.52F, 0.035F, 11074303, 150);
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-24.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(time * -0.83F));
        ShinsooEnergyRenderer.renderRing(poseStack, vertices, 1.73F, 0.022F, 3788266, 112);
        poseStack.m_85849_();
        // This pop closes the outer push that holds the vertical offset, so the pose stack is back
        // where it started before super runs.
        poseStack.m_85849_();

        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected int m_6086_(FloorTwoExitBubbleEntity entity, BlockPos position) {
        // The constant 15 is returned for every position.
        return 15;
    }

    @Override
    public ResourceLocation m_5478_(FloorTwoExitBubbleEntity entity) {
        // The drawing above picks its own render type, so this location does not affect the
        // spheres or rings.
        return TextureAtlas.f_118259_;
    }
}
