/*
 * Supplies the headon entity's GeckoLib model through DefaultedEntityGeoModel, which derives all
 * asset paths from one id; true enables head turning.
 */
package br.com.zalrerix.tog.client.model;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.entity.HeadonEntity;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;

public final class HeadonModel extends DefaultedEntityGeoModel<HeadonEntity> {
    public HeadonModel() {
        super(TogAscension.id("headon"), true);
    }
}
