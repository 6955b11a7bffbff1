/*
 * Generic GeckoLib item renderer whose model comes from a DefaultedItemGeoModel built from the
 * given id. Its emissive layer ignores the item and returns the captured emissiveTexture, so each
 * instance serves exactly one model and texture pair.
 */
package br.com.zalrerix.tog.client.render.item;

import br.com.zalrerix.tog.client.render.ExplicitEmissiveLayer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class ThirteenMonthItemRenderer<T extends Item & GeoAnimatable> extends GeoItemRenderer<T> {
	public ThirteenMonthItemRenderer(ResourceLocation modelId, ResourceLocation emissiveTexture) {
		super(new DefaultedItemGeoModel(modelId));
		addRenderLayer(new ExplicitEmissiveLayer<>(this, item -> emissiveTexture));
	}
}
