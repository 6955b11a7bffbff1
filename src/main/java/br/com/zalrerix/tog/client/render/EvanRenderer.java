/*
 * Draws the Evan NPC with the vanilla player model and a fixed skin texture, shrunk to 85% of
 * normal size. The render override brackets the inherited drawing with paired pose calls so that
 * the scale applies only to this entity.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.npc.EvanEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class EvanRenderer extends HumanoidMobRenderer<EvanEntity, PlayerModel<EvanEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("tog_ascension", "textures/entity/steve/evan_steve.png");

    public EvanRenderer(EntityRendererProvider.Context context) {
        // false selects the non-slim arm variant of PlayerModel, and 0.28F is the shadow radius
        // handed to HumanoidMobRenderer.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.28F);
    }

    @Override
    public ResourceLocation m_5478_(EvanEntity entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(EvanEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        // A uniform 0.85 scale is applied. The paired call after super undoes it, so it does not
        // leak into whatever is drawn next on the same pose stack.
        poseStack.m_85841_(0.85F, 0.85F, 0.85F);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.m_85849_();
    }
}
