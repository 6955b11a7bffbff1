/*
 * Renders the Headon staff item through GeckoLib with HeadonStaffModel, and adds an emissive layer
 * that returns headon_staff_emissive.png, read from textures/entity rather than textures/item.
 */
package br.com.zalrerix.tog.client.render.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.model.item.HeadonStaffModel;
import br.com.zalrerix.tog.client.render.ExplicitEmissiveLayer;
import br.com.zalrerix.tog.item.HeadonStaffItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class HeadonStaffRenderer extends GeoItemRenderer<HeadonStaffItem> {
	public HeadonStaffRenderer() {
		super(new HeadonStaffModel());
		addRenderLayer(new ExplicitEmissiveLayer<>(
				this,
				item -> TogAscension.id("textures/entity/headon_staff_emissive.png")
		));
	}
}
