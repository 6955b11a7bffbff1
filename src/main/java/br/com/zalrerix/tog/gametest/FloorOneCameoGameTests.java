/*
 * Checks the Floor One cameo and the Black March loan boundary in two tests. One returns the cameo
 * verifier's verdict. The other checks the Yuri and Evan registry ids, whether both needles belong
 * to the Ball Test needle tag, and whether a Black March stack bound to one owner matches only
 * that owner. Each check returns on its first failure.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.item.BlackMarchItem;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.one.cameo.FloorOneCameoVerifier;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneBallTestService;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime assertions for the Floor One cameo and Black March safety boundary.
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class FloorOneCameoGameTests {
    private FloorOneCameoGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void cameoAndLoanLedgerContract(GameTestHelper helper) {
        FloorOneCameoVerifier.Verification verification = FloorOneCameoVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Floor One cameo contract failed: "
                    + String.join("; ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void registeredCameosAndNeedleGate(GameTestHelper helper) {
        // Both character entity types must resolve to the mod's own yuri and evan ids, and either
        // id differing fails with one shared message.
        if (!TogAscension.id("yuri").equals(
                BuiltInRegistries.f_256780_.m_7981_(TogCharacterRegistries.YURI.get()))
                || !TogAscension.id("evan").equals(
                BuiltInRegistries.f_256780_.m_7981_(TogCharacterRegistries.EVAN.get()))) {
            helper.m_177284_("Yuri/Evan entity registration IDs changed");
            return;
        }

        ItemStack normalNeedle = new ItemStack(TogRegistries.TEST_NEEDLE.get());
        ItemStack marchNeedle = new ItemStack(TogRegistries.BLACK_MARCH.get());
        // Both stacks, the plain Test Needle and Black March, must be in
        // FloorOneBallTestService.NEEDLES; one missing is enough to fail.
        if (!normalNeedle.m_204117_(FloorOneBallTestService.NEEDLES)
                || !marchNeedle.m_204117_(FloorOneBallTestService.NEEDLES)) {
            helper.m_177284_("Ball Test weapon tag is missing Test Needle or Black March");
            return;
        }

        UUID owner = UUID.fromString("2a5e87b1-2c34-4e9d-95c7-7911123954b1");
        UUID intruder = UUID.fromString("7725b381-ce9f-4f87-9f4d-e8fc3e7bdac4");
        UUID loan = UUID.fromString("f138f32b-27d8-41c8-9be5-df8d50e27bfa");
        // bindLoan writes onto marchNeedle, the same stack tag-checked above. matchesLoan must
        // then accept the owner with that loan and reject the intruder with the same loan, so the
        // owner, not only the loan id, decides a match.
        BlackMarchItem.bindLoan(marchNeedle, owner, loan);
        if (!BlackMarchItem.matchesLoan(marchNeedle, owner, loan)
                || BlackMarchItem.matchesLoan(marchNeedle, intruder, loan)) {
            helper.m_177284_("Black March stack binding accepted the wrong owner");
            return;
        }
        helper.m_177412_();
    }
}
