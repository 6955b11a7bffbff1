/*
 * Runs two Ball Test checks. One returns the session and idempotency verifier's verdict. The other
 * builds a Ball from the registered entity type, binds it to fixed owner and session UUIDs, and
 * checks its size, bindings and tag. Each check returns right after a failure, so success is
 * reported only when all of them pass.
 */
package br.com.zalrerix.tog.gametest;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneBallTestVerifier;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneTestBallEntity;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime contract for Ball Test sessions, idempotency and the owned Ball entity.
 */
@GameTestHolder("tog_ascension")
@PrefixGameTestTemplate(false)
public final class FloorOneBallTestGameTests {
    private FloorOneBallTestGameTests() {
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void globalSessionAndIdempotencyContract(GameTestHelper helper) {
        FloorOneBallTestVerifier.Verification verification = FloorOneBallTestVerifier.verify();
        if (!verification.valid()) {
            helper.m_177284_("Floor One Ball Test contract failed: "
                    + String.join("; ", verification.failures()));
            return;
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void attackableBallUsesOwnedEntityRegistration(GameTestHelper helper) {
        // The registry key found for the registered entity type must equal the mod's
        // floor_one_test_ball id, so a registration under another name fails before any entity is
        // built.
        if (!TogAscension.id("floor_one_test_ball")
                .equals(BuiltInRegistries.f_256780_.m_7981_(TogRegistries.FLOOR_ONE_TEST_BALL.get()))) {
            helper.m_177284_("Attackable Ball is not registered under the owned namespace");
            return;
        }
        // Construction can yield null, which is checked before bindTo so that the later calls
        // never touch a missing entity.
        FloorOneTestBallEntity ball = TogRegistries.FLOOR_ONE_TEST_BALL.get().m_20615_(helper.m_177100_());
        if (ball == null) {
            helper.m_177284_("Attackable Ball entity could not be constructed");
            return;
        }
        UUID owner = UUID.fromString("2a5e87b1-2c34-4e9d-95c7-7911123954b1");
        UUID session = UUID.fromString("3e17ac08-4f17-4137-94a3-ae02809a6c58");
        ball.bindTo(owner, session);
        // Both dimension readings are compared to 4.2 with a 0.001 tolerance, so float rounding
        // passes but any other size fails.
        if (Math.abs(ball.m_20205_() - 4.2F) > 0.001F || Math.abs(ball.m_20206_() - 4.2F) > 0.001F) {
            helper.m_177284_("Attackable Ball does not use the shared 50%-larger dimensions");
            return;
        }
        // After bindTo, ownerId and sessionId must return the same UUIDs passed in, and the
        // collection read here must contain the tog_ascension.floor_one.test_ball string; missing
        // any one of them fails.
        if (!owner.equals(ball.ownerId()) || !session.equals(ball.sessionId())
                || !ball.m_19880_().contains("tog_ascension.floor_one.test_ball")) {
            helper.m_177284_("Attackable Ball did not retain its owner/session binding");
            return;
        }
        helper.m_177412_();
    }
}
