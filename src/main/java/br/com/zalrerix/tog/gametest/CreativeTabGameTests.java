package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.registry.TogCreativeTabVerifier;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Declares the creative tab contract.
 *
 * <p>The test delegates to the runtime creative tab verifier.</p>
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class CreativeTabGameTests {
    /**
     * The holder is never instantiated; the GameTest framework only calls the static test methods.
     */
    private CreativeTabGameTests() {
    }

    /**
     * Fails with every reported failure when the creative tab contract is invalid.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void creativeTabIsCompleteOrderedAndPermissionAware(GameTestHelper helper) {
        TogCreativeTabVerifier.Verification verification = TogCreativeTabVerifier.verify();
        if (!verification.valid()) {
            // Every reported failure is joined into one message so a single run shows them all;
            // the early return keeps the method from also reporting success.
            helper.m_177284_("Creative tab contract invalid: "
                    + String.join("; ", verification.failures()));
            return;
        }
        // Success is reached only when the verifier reported no failures.
        helper.m_177412_();
    }
}
