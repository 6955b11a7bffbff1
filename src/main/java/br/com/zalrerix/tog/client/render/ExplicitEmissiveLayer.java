/*
 * Adds a glow pass to any GeckoLib renderer. It redraws the already-posed baked model with a
 * texture chosen per entity by the supplied function, using a fixed packed light value instead of
 * the packedLight the layer receives.
 */
package br.com.zalrerix.tog.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class ExplicitEmissiveLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * Applied to each animatable on every render, so one layer can switch textures by entity
     * state, as the sea shinheuh model does for a dimmed lumenfish.
     */
    private final Function<T, ResourceLocation> textureResolver;

    public ExplicitEmissiveLayer(GeoRenderer<T> renderer, Function<T, ResourceLocation> textureResolver) {
        super(renderer);
        this.textureResolver = textureResolver;
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
            int packedLight, int packedOverlay) {
        // A render type is made from the resolved texture on each call, so the incoming renderType
        // and buffer are ignored and the pass draws into its own buffer from bufferSource.
        RenderType emissive = RenderType.m_234338_(textureResolver.apply(animatable));
        // The four trailing 1.0F values are full colour and alpha multipliers, which leave the
        // texture's own colours unchanged.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive,
                bufferSource.m_6299_(emissive), partialTick, 15728880, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
