/*
 * Draws Yuri with a PlayerModel from layer f_171166_ and the arm flag true, and one fixed texture
 * from the tower_icons folder.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.npc.YuriEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class YuriRenderer extends HumanoidMobRenderer<YuriEntity, PlayerModel<YuriEntity>> {
	private static final ResourceLocation TEXTURE =
			new ResourceLocation("tog_ascension", "textures/entity/tower_icons/yuri_ha_hell_train.png");

	public YuriRenderer(EntityRendererProvider.Context context) {
		// Layer f_171166_ and the true flag are the same pair TowerIconRenderer uses when slimArms
		// is true, so Yuri shares that model shape.
		super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true), 0.34F);
	}

	@Override
	public ResourceLocation m_5478_(YuriEntity entity) {
		// TEXTURE is a single constant, so every Yuri entity returns the same texture whatever its
		// state.
		return TEXTURE;
	}
}
