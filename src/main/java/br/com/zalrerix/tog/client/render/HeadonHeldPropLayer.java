/*
 * Puts a headon staff item on the headon entity's hand_r_socket bone during GeckoLib rendering,
 * and gives every other bone ItemStack.f_41583_.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.registry.TogRegistries;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

final class HeadonHeldPropLayer extends BlockAndItemGeoLayer<HeadonEntity> {
    HeadonHeldPropLayer(GeoRenderer<HeadonEntity> renderer) {
        super(renderer);
    }

    @Override
    protected ItemStack getStackForBone(GeoBone bone, HeadonEntity animatable) {
        // A new ItemStack is made on each call for the socket bone. The string has to match the
        // bone name in the headon geometry exactly, or no staff is drawn.
        return "hand_r_socket".equals(bone.getName())
                ? new ItemStack(TogRegistries.HEADON_STAFF.get())
                : ItemStack.f_41583_;
    }

    @Override
    protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, HeadonEntity animatable) {
        // Every stack uses the third-person right-hand transform, to match the right-hand socket.
        return ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }
}
