/*
 * Two game tests pin the Red October sword. The first requires the registered item to be a
 * RedOctoberItem, to carry three mod item tags and to keep its binding identifier. The second
 * probes RedOctoberItem.isInsideSeveringLine with fixed points around an origin facing +Z, so the
 * attack stays a thin, forward-only strip. Both report one message on a mismatch and otherwise
 * call helper.m_177412_.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.item.RedOctoberItem;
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
public final class RedOctoberGameTests {
    /**
     * Built once through tag(); all three are item tags in the tog_ascension namespace.
     */
    private static final TagKey<Item> IGNITION_WEAPONS = tag("ignition_weapons");
    private static final TagKey<Item> STORY_RESTRICTED_WEAPONS = tag("story_restricted_weapons");
    private static final TagKey<Item> SWORDS = tag("swords");

    private RedOctoberGameTests() {}

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void registrationTagsAndBindingRemainDedicated(GameTestHelper helper) {
        ItemStack stack = new ItemStack(TogRegistries.RED_OCTOBER.get());
        // weapon is bound only when the item is a RedOctoberItem, and || short-circuits, so
        // weaponBindingType() is never called on another item type.
        if (!(stack.m_41720_() instanceof RedOctoberItem weapon) || !stack.m_204117_(IGNITION_WEAPONS)
                || !stack.m_204117_(STORY_RESTRICTED_WEAPONS) || !stack.m_204117_(SWORDS)
                || !TogAscension.id("sword/red_october").equals(weapon.weaponBindingType())) {
            helper.m_177284_("Red October registration, canonical sword tag or binding changed");
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void severingLineUsesBoundedNarrowVolume(GameTestHelper helper) {
        // Along the axis, 6.8 must be inside and 7.1 outside, so reach lies between them. At depth
        // 4, a sideways offset of 0.82 must be inside and 0.90 outside, so the half-width there
        // lies between those values. A point 1 behind must be rejected.
        Vec3 origin = Vec3.f_82478_;
        Vec3 forward = new Vec3(0.0D, 0.0D, 1.0D);
        boolean acceptsCenter = RedOctoberItem.isInsideSeveringLine(origin, forward, new Vec3(0.0D, 0.0D, 6.8D));
        boolean acceptsInnerEdge = RedOctoberItem.isInsideSeveringLine(origin, forward, new Vec3(0.82D, 0.0D, 4.0D));
        boolean acceptsWideFlank = RedOctoberItem.isInsideSeveringLine(origin, forward, new Vec3(0.90D, 0.0D, 4.0D));
        boolean acceptsBehind = RedOctoberItem.isInsideSeveringLine(origin, forward, new Vec3(0.0D, 0.0D, -1.0D));
        boolean acceptsPastReach = RedOctoberItem.isInsideSeveringLine(origin, forward, new Vec3(0.0D, 0.0D, 7.1D));
        // A zero forward vector gives no direction, so a point 2 ahead must still be rejected.
        boolean acceptsZeroVector = RedOctoberItem.isInsideSeveringLine(origin, Vec3.f_82478_, new Vec3(0.0D, 0.0D, 2.0D));
        if (!acceptsCenter || !acceptsInnerEdge || acceptsWideFlank || acceptsBehind || acceptsPastReach || acceptsZeroVector) {
            helper.m_177284_("Severing Line accepted a point outside its server-authoritative bounds");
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
