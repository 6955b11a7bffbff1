/*
 * Draws the white steel eel with GeckoLib from WhiteSteelEelModel, plus an emissive layer whose
 * texture depends on how far the local player is. The test for whether to draw it uses an enlarged
 * box.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.model.WhiteSteelEelModel;
import br.com.zalrerix.tog.entity.WhiteSteelEelEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class WhiteSteelEelRenderer extends GeoEntityRenderer<WhiteSteelEelEntity> {
    public WhiteSteelEelRenderer(EntityRendererProvider.Context context) {
        super(context, new WhiteSteelEelModel());
        this.f_114477_ = 1.65F;
        addRenderLayer(new ExplicitEmissiveLayer<>(this, entity -> {
            // Compares m_20280_ with 64.0 * 64.0 = 4096. A value of exactly 4096 still uses the
            // full emissive texture, only larger values use the lod one, and with no local player
            // the full texture is chosen.
            boolean lod = Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_20280_(entity) > 64.0D * 64.0D;
            return TogAscension.id(lod
                    ? "textures/entity/white_steel_eel_lod_emissive.png"
                    : "textures/entity/white_steel_eel_emissive.png");
        }));
    }

    @Override
    public boolean m_5523_(WhiteSteelEelEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // The m_6000_ check must pass; after that, either f_19811_ is set or the m_6921_ box after
        // m_82377_(8.0, 2.0, 8.0) must be in the frustum.
        return entity.m_6000_(cameraX, cameraY, cameraZ)
                && (entity.f_19811_ || frustum.m_113029_(entity.m_6921_().m_82377_(8.0D, 2.0D, 8.0D)));
    }
}
