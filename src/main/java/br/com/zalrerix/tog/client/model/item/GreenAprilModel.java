/*
 * Binds the green april item to GeckoLib assets through DefaultedItemGeoModel, which derives its
 * geo, texture and animation paths from the single id.
 */
package br.com.zalrerix.tog.client.model.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.item.GreenAprilItem;

import software.bernie.geckolib.model.DefaultedItemGeoModel;

public final class GreenAprilModel extends DefaultedItemGeoModel<GreenAprilItem> {
    public GreenAprilModel() {
        super(TogAscension.id("green_april"));
    }
}
