/*
 * Swaps the white steel eel between full and low-detail GeckoLib resources depending on how far it
 * is from the client's player. Each of the three getters calls useLod on its own, so model,
 * texture and animation all come from the same test, and every query re-reads the current
 * distance.
 */
package br.com.zalrerix.tog.client.model;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.entity.WhiteSteelEelEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class WhiteSteelEelModel extends GeoModel<WhiteSteelEelEntity> {
    /**
     * 64 × 64 = 4096, kept as a squared figure so the comparison needs no square root.
     */
    private static final double LOD_DISTANCE_SQUARED = 64.0 * 64.0;

    private static final ResourceLocation MODEL = TogAscension.id("geo/entity/white_steel_eel.geo.json");
    private static final ResourceLocation MODEL_LOD = TogAscension.id("geo/entity/white_steel_eel_lod.geo.json");
    private static final ResourceLocation TEXTURE = TogAscension.id("textures/entity/white_steel_eel.png");
    private static final ResourceLocation TEXTURE_LOD = TogAscension.id("textures/entity/white_steel_eel_lod.png");
    private static final ResourceLocation ANIMATIONS = TogAscension.id("animations/entity/white_steel_eel.animation.json");
    private static final ResourceLocation ANIMATIONS_LOD = TogAscension.id("animations/entity/white_steel_eel_lod.animation.json");

    @Override
    public ResourceLocation getModelResource(WhiteSteelEelEntity animatable) {
        return useLod(animatable) ? MODEL_LOD : MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(WhiteSteelEelEntity animatable) {
        return useLod(animatable) ? TEXTURE_LOD : TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(WhiteSteelEelEntity animatable) {
        return useLod(animatable) ? ANIMATIONS_LOD : ANIMATIONS;
    }

    private static boolean useLod(WhiteSteelEelEntity animatable) {
        // With no player present the full-detail set is used. Otherwise a value of 4900 from
        // m_20280_ picks the LOD files, while exactly 4096 keeps full detail, because the test is
        // strictly greater.
        return Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.m_20280_(animatable) > LOD_DISTANCE_SQUARED;
    }
}
