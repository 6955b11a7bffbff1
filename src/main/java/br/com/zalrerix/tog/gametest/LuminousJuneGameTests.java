/*
 * Two game tests pin the Luminous June sword. The first requires the registered item to be a
 * LuminousJuneItem, to carry three mod item tags and to keep its binding identifier. The second
 * probes LuminousJuneItem.isInsideRadiantCleave with fixed points around an origin facing +Z, so
 * the attack area stays a forward cone of limited reach. Both report one message on a mismatch and
 * otherwise call helper.m_177412_.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.item.LuminousJuneItem;
import br.com.zalrerix.tog.registry.TogRegistries;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class LuminousJuneGameTests {
    /**
     * Built once through tag(); all three are item tags in the tog_ascension namespace.
     */
    private static final TagKey<Item> IGNITION_WEAPONS = tag("ignition_weapons");
    private static final TagKey<Item> STORY_RESTRICTED_WEAPONS = tag("story_restricted_weapons");
    private static final TagKey<Item> SWORDS = tag("swords");

    private LuminousJuneGameTests() {}

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void registrationTagsAndBindingRemainDedicated(GameTestHelper helper) {
        ItemStack stack = new ItemStack(TogRegistries.LUMINOUS_JUNE.get());
        // The pattern variable weapon is bound only when the item is a LuminousJuneItem; because
        // || short-circuits, weaponBindingType() is reached only in that case.
        if (!(stack.m_41720_() instanceof LuminousJuneItem weapon) || !stack.m_204117_(IGNITION_WEAPONS)
                || !stack.m_204117_(STORY_RESTRICTED_WEAPONS) || !stack.m_204117_(SWORDS)
                || !TogAscension.id("sword/luminous_june").equals(weapon.weaponBindingType())) {
            helper.m_177284_("Luminous June registration, canonical sword tag or binding changed");
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void radiantCleaveUsesBoundedForwardCone(GameTestHelper helper) {
        // (0,0,5) lies dead ahead and (3,0,4) is also 5 away (9+16=25) but about 37 degrees off
        // axis; both must be inside. (0,0,-2) behind and (0,0,5.5) beyond must be outside, so
        // reach falls between 5 and 5.5 and the cone opens at least 37 degrees.
        Vec3 origin = Vec3.f_82478_;
        Vec3 forward = new Vec3(0.0D, 0.0D, 1.0D);
        boolean acceptsCenter = LuminousJuneItem.isInsideRadiantCleave(origin, forward, new Vec3(0.0D, 0.0D, 5.0D));
        boolean acceptsInnerFlank = LuminousJuneItem.isInsideRadiantCleave(origin, forward, new Vec3(3.0D, 0.0D, 4.0D));
        boolean acceptsBehind = LuminousJuneItem.isInsideRadiantCleave(origin, forward, new Vec3(0.0D, 0.0D, -2.0D));
        boolean acceptsPastReach = LuminousJuneItem.isInsideRadiantCleave(origin, forward, new Vec3(0.0D, 0.0D, 5.5D));
        // A zero forward vector has no direction, so even a point 2 ahead must be rejected.
        boolean acceptsZeroVector = LuminousJuneItem.isInsideRadiantCleave(origin, Vec3.f_82478_, new Vec3(0.0D, 0.0D, 2.0D));
        if (!acceptsCenter || !acceptsInnerFlank || acceptsBehind || acceptsPastReach || acceptsZeroVector) {
            helper.m_177284_("Radiant Cleave cone accepted a target outside its server-authoritative bounds");
            return;
        }
        helper.m_177412_();
    }

    /**
     * Builds an item tag key in the tog_ascension namespace from the given path.
     */
    private static TagKey<Item> tag(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("tog_ascension", path));
    }
}
