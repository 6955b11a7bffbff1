/*
 * Renders lighthouse entities through LighthouseModel, with one fixed emissive texture drawn over
 * both the field and grand variants, and returns the same light value at every position.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.model.LighthouseModel;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class LighthouseRenderer extends GeoEntityRenderer<LighthouseEntity> {
    public LighthouseRenderer(EntityRendererProvider.Context context) {
        super(context, new LighthouseModel());
        this.f_114477_ = 0.12F;
        addRenderLayer(new ExplicitEmissiveLayer<>(this, entity -> TogAscension.id("textures/entity/lighthouse_emissive.png")));
    }

    @Override
    protected int m_6086_(LighthouseEntity entity, BlockPos position) {
        // The constant 12 is returned for every entity and position, whatever light the position
        // actually has.
        return 12;
    }
}
