/*
 * Fills in ThrustNeedleItem with fixed values: tier Tiers.IRON, damage modifier 2, speed modifier
 * -2.1, a thrust reach of 3.5 and a 14-tick thrust cooldown. It supplies the needle/test binding
 * id for TowerBoundWeapon and the idle and thrust animations that the base class wires into its
 * controllers. It also provides a lazily built TestNeedleRenderer for the client and two tooltip
 * lines.
 */
package br.com.zalrerix.tog.item;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.client.render.item.TestNeedleRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.core.animation.RawAnimation;

public final class TestNeedleItem extends ThrustNeedleItem {
    private static final ResourceLocation BINDING_TYPE = TogAscension.id("needle/test");
    /**
     * IDLE loops and THRUST plays once, which suits the base class: its "base" controller keeps
     * replaying the idle, while "thrust" is only triggered per use.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.test_needle.idle");
    private static final RawAnimation THRUST = RawAnimation.begin().thenPlay("animation.test_needle.thrust");

    public TestNeedleItem(Item.Properties properties) {
        super(Tiers.IRON, 2, -2.1f, properties, 3.5d, 14);
    }

    @Override public ResourceLocation weaponBindingType() {
        return BINDING_TYPE;
    }

    @Override
    protected RawAnimation idleAnimation() {
        return IDLE;
    }

    @Override
    protected RawAnimation thrustAnimation() {
        return THRUST;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The anonymous extension holds one renderer per extension instance. The null check delays
        // building it until the first getCustomRenderer call, and later calls reuse that same
        // renderer.
        consumer.accept(new IClientItemExtensions() {
            private TestNeedleRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new TestNeedleRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.test_needle.original").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.tog_ascension.needle.thrust").m_130940_(ChatFormatting.GRAY));
    }
}
