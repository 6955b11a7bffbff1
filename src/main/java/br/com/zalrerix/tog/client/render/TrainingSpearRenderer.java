/*
 * Draws a training spear entity as its item stack, turned by the spear's two angles and shrunk
 * when it is spectral, then calls the base EntityRenderer. The item renderer is taken from the
 * provider context once at construction and reused for every spear drawn.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.skill.spear.TrainingSpearEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

public final class TrainingSpearRenderer extends EntityRenderer<TrainingSpearEntity> {
    private final ItemRenderer itemRenderer;

    public TrainingSpearRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        this.f_114477_ = 0.12F;
    }

    @Override
    public void m_7392_(TrainingSpearEntity spear, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // Each angle comes from Mth.m_14179_ over partialTick and a pair of the spear's values
        // (f_19859_ with m_146908_, then f_19860_ with m_146909_). The fixed -90 and +90 offsets
        // turn the item's model relative to those angles.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14179_(partialTick, spear.f_19859_, spear.m_146908_()) - 90.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14179_(partialTick, spear.f_19860_, spear.m_146909_()) + 90.0F));
        // Spectral spears are drawn at 0.82 of full size on every axis, so a model one block long
        // ends about 0.82 blocks long. Other spears keep a scale of 1.
        float scale = spear.isSpectral() ? 0.82F : 1.0F;
        poseStack.m_85841_(scale, scale, scale);
        // ItemDisplayContext.NONE is passed, so the item is shaped by the rotations and scale set
        // above. The spear's level and m_19879_ value are passed along with the stack.
        this.itemRenderer.m_269128_(
                spear.m_7846_(),
                ItemDisplayContext.NONE,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                buffer,
                spear.m_9236_(),
                spear.m_19879_()
        );
        // Pairs with m_85836_ at the top, so super.m_7392_ runs with the pose stack as it was on
        // entry, without the spear's rotations or scale.
        poseStack.m_85849_();
        super.m_7392_(spear, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(TrainingSpearEntity entity) {
        // The spear is drawn from its item stack, so this returns the atlas location
        // TextureAtlas.f_118259_ rather than a spear-specific texture.
        return TextureAtlas.f_118259_;
    }
}
