/*
 * Renders the test needle item through GeckoLib with TestNeedleModel, and adds an emissive layer
 * that returns test_needle_emissive.png for any item it draws.
 */
package br.com.zalrerix.tog.client.render.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.model.item.TestNeedleModel;
import br.com.zalrerix.tog.client.render.ExplicitEmissiveLayer;
import br.com.zalrerix.tog.item.TestNeedleItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class TestNeedleRenderer extends GeoItemRenderer<TestNeedleItem> {
	public TestNeedleRenderer() {
		super(new TestNeedleModel());
		addRenderLayer(new ExplicitEmissiveLayer<>(
				this,
				item -> TogAscension.id("textures/item/test_needle_emissive.png")
		));
	}
}
