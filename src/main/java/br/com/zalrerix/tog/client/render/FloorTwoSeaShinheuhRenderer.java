/*
 * Renders sea shinheuh entities through FloorTwoSeaShinheuhModel, with an emissive layer whose
 * texture comes from that model's per-entity emissiveTexture. It also overrides the visibility
 * test so the frustum is checked against an enlarged box.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.client.model.FloorTwoSeaShinheuhModel;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaShinheuhEntity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class FloorTwoSeaShinheuhRenderer extends GeoEntityRenderer<FloorTwoSeaShinheuhEntity> {
    public FloorTwoSeaShinheuhRenderer(EntityRendererProvider.Context context) {
        super(context, new FloorTwoSeaShinheuhModel());
        this.f_114477_ = 0.92F;
        addRenderLayer(new ExplicitEmissiveLayer<>(this, FloorTwoSeaShinheuhModel::emissiveTexture));
    }

    @Override
    public boolean m_5523_(FloorTwoSeaShinheuhEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // The m_6000_ distance check must pass first. After that the entity is drawn if f_19811_
        // is set or if the frustum sees the m_6921_ box after m_82400_(5.0).
        return entity.m_6000_(cameraX, cameraY, cameraZ)
                && (entity.f_19811_ || frustum.m_113029_(entity.m_6921_().m_82400_(5.0)));
    }
}
