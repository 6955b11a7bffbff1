/*
 * Supplies GeckoLib's block-and-item layer with the stack to draw at each bone and the display
 * context to draw it in. Only the bones named hand_r_socket and hand_l_socket take a stack from
 * the entity, and every other bone gets ItemStack.f_41583_. The left socket uses the third-person
 * left-hand context, and every other bone uses the right-hand one.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.entity.regular.RegularEntity;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

/** Renders a Regular's main-hand and off-hand items at its hand socket bones. */
final class RegularHeldItemLayer extends BlockAndItemGeoLayer<RegularEntity> {
    RegularHeldItemLayer(final GeoRenderer<RegularEntity> renderer) {
        super(renderer);
    }

    @Override
    protected ItemStack getStackForBone(final GeoBone bone, final RegularEntity regular) {
        return switch (bone.getName()) {
            case "hand_r_socket" -> regular.m_21205_();
            case "hand_l_socket" -> regular.m_21206_();
            default -> ItemStack.f_41583_;
        };
    }

    @Override
    protected ItemDisplayContext getTransformTypeForStack(final GeoBone bone, final ItemStack stack,
            final RegularEntity regular) {
        return "hand_l_socket".equals(bone.getName())
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }
}
