/*
 * Poses a client player's arms for casting while they have a held shinsoo orb nearby, and restores
 * the arm rotations once the player is drawn. Before a player render, both arms' three rotation
 * values are copied into SAVED, keyed by the renderer's model, and the model's two arm poses are
 * set to CASTING. After the render, the copy is removed and written back. Restoring happens only
 * when the Pre handler stored a copy for that same model.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.skill.wave.ShinsooOrbEntity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WaveCastingPoseEvents {
    /**
     * IdentityHashMap keys by model instance rather than equals, so each renderer's model has its
     * own slot. A second Pre on the same model before its Post replaces the saved copy.
     */
    private static final Map<PlayerModel<AbstractClientPlayer>, ArmState> SAVED = new IdentityHashMap<>();

    /** Both arms in front of the torso, the right one raised higher. */
    private static final HumanoidModel.ArmPose CASTING = HumanoidModel.ArmPose.create("TOG_ASCENSION_WAVE_CASTING", true,
            (model, entity, arm) -> {
                // The lambda is called with one arm at a time and sets only that arm's three
                // fields, so each arm's pose is written independently.
                if (arm == HumanoidArm.RIGHT) {
                    model.f_102811_.f_104203_ = -1.46F;
                    model.f_102811_.f_104204_ = -0.10F;
                    model.f_102811_.f_104205_ = 0.04F;
                } else {
                    model.f_102812_.f_104203_ = -0.58F;
                    model.f_102812_.f_104204_ = 0.18F;
                    model.f_102812_.f_104205_ = -0.08F;
                }
            });

    private WaveCastingPoseEvents() {
    }

    @SubscribeEvent
    public static void beforePlayer(RenderPlayerEvent.Pre event) {
        // Players without a held orb return here before anything is saved, so afterPlayer finds no
        // entry and leaves their arms untouched.
        if (!(event.getEntity() instanceof AbstractClientPlayer player) || !hasHeldBaang(player)) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        SAVED.put(model, new ArmState(
                model.f_102811_.f_104203_,
                model.f_102811_.f_104204_,
                model.f_102811_.f_104205_,
                model.f_102812_.f_104203_,
                model.f_102812_.f_104204_,
                model.f_102812_.f_104205_
        ));

        // Pose both arms in front of the torso while a baang is held; restored after rendering. The renderer's
        // animation setup, which runs after this event and resets the arms, applies the pose.
        model.f_102816_ = CASTING;
        model.f_102815_ = CASTING;
    }

    @SubscribeEvent
    public static void afterPlayer(RenderPlayerEvent.Post event) {
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        // remove both reads and clears the entry, so models do not pile up in the map. A Post with
        // no matching Pre gets null and returns.
        ArmState state = SAVED.remove(model);
        if (state == null) {
            return;
        }
        model.f_102811_.f_104203_ = state.rightX();
        model.f_102811_.f_104204_ = state.rightY();
        model.f_102811_.f_104205_ = state.rightZ();
        model.f_102812_.f_104203_ = state.leftX();
        model.f_102812_.f_104204_ = state.leftY();
        model.f_102812_.f_104205_ = state.leftZ();
    }

    /**
     * Looks for ShinsooOrbEntity instances in the box m_82400_(3.0D) builds from the player's
     * m_20191_. An orb counts when mode() is 0 and its owner UUID equals the player's m_20148_; an
     * orb with no owner never matches. The result is true if at least one orb qualifies.
     */
    private static boolean hasHeldBaang(AbstractClientPlayer player) {
        return !player.m_9236_().m_6443_(
                ShinsooOrbEntity.class,
                player.m_20191_().m_82400_(3.0D),
                orb -> orb.mode() == 0
                        && orb.ownerUuid().filter(player.m_20148_()::equals).isPresent()
        ).isEmpty();
    }

    /**
     * Copy of the x, y and z fields of both arm parts, taken before the casting pose is applied
     * and written back unchanged afterwards.
     */
    private record ArmState(float rightX, float rightY, float rightZ, float leftX, float leftY, float leftZ) {
    }
}
