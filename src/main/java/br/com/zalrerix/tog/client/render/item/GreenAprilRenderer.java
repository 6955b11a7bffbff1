/*
 * Renders the Green April item through GeckoLib with GreenAprilModel, and adds an emissive layer
 * that returns green_april_emissive.png for any item it draws.
 */
package br.com.zalrerix.tog.client.render.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.model.item.GreenAprilModel;
import br.com.zalrerix.tog.client.render.ExplicitEmissiveLayer;
import br.com.zalrerix.tog.item.GreenAprilItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class GreenAprilRenderer extends GeoItemRenderer<GreenAprilItem> {
	public GreenAprilRenderer() {
		super(new GreenAprilModel());
		addRenderLayer(new ExplicitEmissiveLayer<>(
				this,
				item -> TogAscension.id("textures/item/green_april_emissive.png")
		));
	}
}
