/*
 * Draws a tower icon entity as a humanoid with a PlayerModel whose layer and arm flag are fixed by
 * the profile passed to the constructor. The texture is read from each entity's own profile every
 * time it is asked for.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class TowerIconRenderer extends HumanoidMobRenderer<TowerIconEntity, PlayerModel<TowerIconEntity>> {
    public TowerIconRenderer(EntityRendererProvider.Context context, TowerIconProfile profile) {
        // slimArms picks both the baked layer and the model's arm flag, so the two always agree. A
        // profile with slimArms true gets f_171166_ and true; otherwise it gets f_171162_ and
        // false.
        super(context, new PlayerModel<>(context.m_174023_(profile.slimArms() ? ModelLayers.f_171166_ : ModelLayers.f_171162_), profile.slimArms()), 0.34F);
    }

    @Override
    public ResourceLocation m_5478_(TowerIconEntity entity) {
        return entity.profile().texture();
    }
}
