/*
 * Binds the black march item to GeckoLib assets through DefaultedItemGeoModel, which derives its
 * geo, texture and animation paths from the single id.
 */
package br.com.zalrerix.tog.client.model.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.item.BlackMarchItem;

import software.bernie.geckolib.model.DefaultedItemGeoModel;

public final class BlackMarchModel extends DefaultedItemGeoModel<BlackMarchItem> {
    public BlackMarchModel() {
        super(TogAscension.id("black_march"));
    }
}
