/*
 * Picks the lighthouse entity's GeckoLib geometry and animation by isGrand(), choosing between
 * field and grand variants, while both variants share one texture. The model and animation getters
 * test the same flag, so grand geometry is always paired with the grand animation file.
 */
package br.com.zalrerix.tog.client.model;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class LighthouseModel extends GeoModel<LighthouseEntity> {
    private static final ResourceLocation FIELD_MODEL = TogAscension.id("geo/entity/lighthouse.geo.json");
    private static final ResourceLocation GRAND_MODEL = TogAscension.id("geo/entity/lighthouse_grand.geo.json");
    private static final ResourceLocation TEXTURE = TogAscension.id("textures/entity/lighthouse.png");
    private static final ResourceLocation FIELD_ANIMATION = TogAscension.id("animations/entity/lighthouse.animation.json");
    private static final ResourceLocation GRAND_ANIMATION = TogAscension.id("animations/entity/lighthouse_grand.animation.json");

    @Override
    public ResourceLocation getModelResource(LighthouseEntity animatable) {
        return animatable.isGrand() ? GRAND_MODEL : FIELD_MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(LighthouseEntity animatable) {
        // One texture serves both geometries, so the grand geo file has to lay out its UVs to fit
        // lighthouse.png.
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(LighthouseEntity animatable) {
        return animatable.isGrand() ? GRAND_ANIMATION : FIELD_ANIMATION;
    }
}
