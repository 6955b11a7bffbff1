/*
 * Renders the floor one test ball as a vanilla slime model with the black concrete block texture,
 * scaled 4.2 times on every axis, with a 1.65 shadow radius and a constant light value of 12.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.tower.floor.one.test.FloorOneTestBallEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class FloorOneTestBallRenderer extends MobRenderer<FloorOneTestBallEntity, SlimeModel<FloorOneTestBallEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/block/black_concrete.png");

    public FloorOneTestBallRenderer(EntityRendererProvider.Context context) {
        super(context, new SlimeModel<>(context.m_174023_(ModelLayers.f_171242_)), 1.65F);
    }

    @Override
    protected void m_7546_(FloorOneTestBallEntity entity, PoseStack poseStack, float partialTick) {
        // A uniform 4.2 scale; the 1.65 shadow radius passed in the constructor is sized for this
        // enlarged body rather than a normal slime.
        poseStack.m_85841_(4.2F, 4.2F, 4.2F);
    }

    @Override
    protected int m_6086_(FloorOneTestBallEntity entity, BlockPos position) {
        // The constant 12 is returned for every entity and position, whatever light the position
        // actually has.
        return 12;
    }

    @Override
    public ResourceLocation m_5478_(FloorOneTestBallEntity entity) {
        return TEXTURE;
    }
}
