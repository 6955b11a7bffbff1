/*
 * Renders the Black March item through GeckoLib with BlackMarchModel, and adds an emissive layer
 * that returns black_march_emissive.png for any item it draws.
 */
package br.com.zalrerix.tog.client.render.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.model.item.BlackMarchModel;
import br.com.zalrerix.tog.client.render.ExplicitEmissiveLayer;
import br.com.zalrerix.tog.item.BlackMarchItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class BlackMarchRenderer extends GeoItemRenderer<BlackMarchItem> {
	public BlackMarchRenderer() {
		super(new BlackMarchModel());
		addRenderLayer(new ExplicitEmissiveLayer<>(
				this,
				item -> TogAscension.id("textures/item/black_march_emissive.png")
		));
	}
}
