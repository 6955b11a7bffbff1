/*
 * A staff item whose only behaviour is visual: a GeckoLib controller that always loops the idle
 * animation, and a custom renderer created lazily on the client. It adds nothing to use, attack or
 * tooltip.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.client.render.item.HeadonStaffRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class HeadonStaffItem extends Item implements GeoItem {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.headon_staff.idle");
    /**
     * Holds the GeckoLib animation state for this item.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public HeadonStaffItem(Item.Properties properties) {
        super(properties);
        // Registers the item as synced with GeckoLib, as the other animated items here do.
        GeoItem.registerSyncedAnimatable(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The single controller returns IDLE on every update, so the staff loops its idle
        // animation whenever it is drawn, with an 8-tick blend.
        controllers.add(new AnimationController<>(this, "base", 8, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is built on the first request and reused afterwards.
        consumer.accept(new IClientItemExtensions() {
            private HeadonStaffRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new HeadonStaffRenderer();
                }
                return this.renderer;
            }
        });
    }
}
