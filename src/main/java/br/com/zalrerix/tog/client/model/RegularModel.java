/*
 * Resolves a regular entity's geometry from its body type and its texture from its variant, and
 * shares one animation file across all of them. After each animation pass it shows only the
 * position bone group that matches the entity's position.
 */
package br.com.zalrerix.tog.client.model;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.entity.regular.RegularEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public final class RegularModel extends GeoModel<RegularEntity> {
    private static final ResourceLocation ANIMATIONS = TogAscension.id("animations/entity/regular.animation.json");

    @Override
    public ResourceLocation getModelResource(RegularEntity animatable) {
        return animatable.regularBodyType().model();
    }

    @Override
    public ResourceLocation getTextureResource(RegularEntity animatable) {
        return animatable.regularVariant().texture();
    }

    @Override
    public ResourceLocation getAnimationResource(RegularEntity animatable) {
        return ANIMATIONS;
    }

    @Override
    public void handleAnimations(RegularEntity animatable, long instanceId, AnimationState<RegularEntity> state) {
        // Base animation handling runs first, and the bone visibility below is then set on top of
        // it on every pass.
        super.handleAnimations(animatable, instanceId, state);

        // The bone name is built from the position id's m_135815_ value, so a value of scout
        // selects position_scout. A value outside the five names below hides every group.
        String selected = "position_" + animatable.regularPosition().id().m_135815_();
        for (String bone : new String[]{
                "position_fisherman",
                "position_spear_bearer",
                "position_scout",
                "position_light_bearer",
                "position_wave_controller"
        }) {
            // getBone gives an empty Optional for a bone the geometry lacks, so a body type
            // without some group skips it instead of failing.
            getBone(bone).ifPresent(value -> value.setHidden(!bone.equals(selected)));
        }
    }
}
