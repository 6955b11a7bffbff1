/*
 * Gives the headon staff item fixed GeckoLib geometry, texture and animation, whatever item
 * instance is passed in. Unlike the defaulted item models, its files sit under the geo/entity,
 * textures/entity and animations/entity folders, so renaming or moving those entity assets also
 * affects this item.
 */
package br.com.zalrerix.tog.client.model.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.item.HeadonStaffItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class HeadonStaffModel extends GeoModel<HeadonStaffItem> {
    private static final ResourceLocation MODEL = TogAscension.id("geo/entity/headon_staff.geo.json");
    private static final ResourceLocation TEXTURE = TogAscension.id("textures/entity/headon_staff.png");
    private static final ResourceLocation ANIMATIONS = TogAscension.id("animations/entity/headon_staff.animation.json");

    @Override
    public ResourceLocation getModelResource(HeadonStaffItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HeadonStaffItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(HeadonStaffItem animatable) {
        return ANIMATIONS;
    }
}
