/*
 * Binds the test needle item to GeckoLib assets through DefaultedItemGeoModel, which derives its
 * geo, texture and animation paths from the single id.
 */
package br.com.zalrerix.tog.client.model.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.item.TestNeedleItem;

import software.bernie.geckolib.model.DefaultedItemGeoModel;

public final class TestNeedleModel extends DefaultedItemGeoModel<TestNeedleItem> {
    public TestNeedleModel() {
        super(TogAscension.id("test_needle"));
    }
}
