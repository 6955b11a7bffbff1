/*
 * Renders the headon entity with HeadonModel and two layers added in order: the held staff prop
 * first, then a glow pass using one fixed emissive texture for every entity.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.model.HeadonModel;
import br.com.zalrerix.tog.entity.HeadonEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class HeadonRenderer extends GeoEntityRenderer<HeadonEntity> {
    public HeadonRenderer(EntityRendererProvider.Context context) {
        super(context, new HeadonModel());
        this.f_114477_ = 0.38F;
        addRenderLayer(new HeadonHeldPropLayer(this));
        addRenderLayer(new ExplicitEmissiveLayer<>(this, entity -> TogAscension.id("textures/entity/headon_emissive.png")));
    }
}
