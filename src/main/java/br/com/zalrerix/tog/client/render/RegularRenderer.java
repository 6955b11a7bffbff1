/*
 * Builds a GeckoLib entity renderer from a new RegularModel and attaches RegularHeldItemLayer to
 * itself, so each Regular drawn through it also shows its hand-socket items; the same constructor
 * sets f_114477_ to 0.34.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.client.model.RegularModel;
import br.com.zalrerix.tog.entity.regular.RegularEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for the Regular entity, including its held items.
 */
public final class RegularRenderer extends GeoEntityRenderer<RegularEntity> {
    public RegularRenderer(final EntityRendererProvider.Context context) {
        super(context, new RegularModel());
        addRenderLayer(new RegularHeldItemLayer(this));
        f_114477_ = 0.34F;
    }
}
