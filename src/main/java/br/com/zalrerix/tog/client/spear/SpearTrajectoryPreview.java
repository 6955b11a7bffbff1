/*
 * Client-side preview for the training spear: while the local player is using one, it draws a
 * predicted flight path in the world and a charge bar under the crosshair. renderWorld turns the
 * use ticks into a charge and hands it to predict, then draws the returned points as line
 * segments, with boxes at ricochets and a reticle at the impact. predict steps position and
 * velocity once per tick through the ballistics helper and asks collision for the nearest block or
 * entity on each step, so the path follows pierces and wall bounces. Both handlers start from
 * usedSpear, which yields an empty stack when nothing should be shown.
 */
package br.com.zalrerix.tog.client.spear;

import br.com.zalrerix.tog.item.TrainingSpearItem;
import br.com.zalrerix.tog.skill.spear.SpearEnhancementState;
import br.com.zalrerix.tog.skill.spear.TrainingSpearBallistics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Both static handlers are registered on the Forge event bus and only on the client dist.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpearTrajectoryPreview {
    /**
     * Caps the simulated steps; the points list is sized one larger because the launch origin is
     * added before the loop.
     */
    private static final int MAX_PREVIEW_TICKS = 240;
    /**
     * Only sizes the ricochet list; how many bounces happen is decided by canWallRicochet.
     */
    private static final int MAX_RICOCHETS = 3;
    /**
     * After a bounce the path restarts this far out along the face normal, so the next clip does
     * not start on or inside the struck face.
     */
    private static final double CLIP_EPSILON = 0.06D;

    private SpearTrajectoryPreview() {
    }

    @SubscribeEvent
    public static void renderWorld(RenderLevelStageEvent event) {
        // The event fires once per stage, so filtering to one stage draws the preview exactly once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Called before the null check because usedSpear handles a null player itself.
        ItemStack spear = usedSpear(player);
        if (player == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ || spear.m_41619_()) {
            return;
        }

        // Elapsed use time is the stack's use duration minus the ticks left; with a duration of
        // 100 and 80 left, 20 ticks feed the charge curve.
        int usedTicks = spear.m_41779_() - player.m_21212_();
        float charge = TrainingSpearBallistics.charge(usedTicks);
        int flags = SpearEnhancementState.activeFlags(spear, minecraft.f_91073_.m_46467_());
        Trajectory trajectory = predict(player, event.getPartialTick(), charge, flags);
        if (trajectory.points().size() < 2) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        poseStack.m_85836_();
        // Shifting by the negative camera position lets world-space points be passed straight to
        // the vertex calls; the push is undone by the pop at the end.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        // At 0.98 charge or more the path turns gold instead of cyan, the same threshold the HUD
        // uses.
        float r = charge >= 0.98F ? 0.96F : 0.18F;
        float g = charge >= 0.98F ? 0.73F : 0.88F;
        float b = charge >= 0.98F ? 0.24F : 0.96F;
        renderTrajectoryLine(poseStack, lines, trajectory.points(), r, g, b);
        for (Vec3 ricochet : trajectory.ricochets()) {
            renderRicochetMarker(poseStack, lines, ricochet);
        }

        Vec3 impact = trajectory.impact();
        if (impact != null) {
            // An entity hit gets a red reticle; any other end point reuses the line colour.
            float hitR = trajectory.hitKind() == HitKind.ENTITY ? 1.0F : r;
            float hitG = trajectory.hitKind() == HitKind.ENTITY ? 0.28F : g;
            float hitB = trajectory.hitKind() == HitKind.ENTITY ? 0.18F : b;
            renderImpactReticle(poseStack, lines, impact, hitR, hitG, hitB);
        }

        // Flushes the line batch here, while the camera translation is still on the stack.
        buffers.m_109912_(RenderType.m_110504_());
        poseStack.m_85849_();
    }

    @SubscribeEvent
    public static void renderChargeHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        ItemStack spear = usedSpear(player);
        if (player == null || minecraft.f_91066_.f_92062_ || spear.m_41619_()) {
            return;
        }

        int usedTicks = spear.m_41779_() - player.m_21212_();
        float charge = TrainingSpearBallistics.charge(usedTicks);
        GuiGraphics graphics = event.getGuiGraphics();
        int width = 72;
        int x = graphics.m_280182_() / 2 - width / 2;
        int y = graphics.m_280206_() / 2 + 18;
        // Drawn back to front: a translucent frame 2 px wider on each side, the dark track, then
        // the filled part.
        graphics.m_280509_(x - 2, y - 2, x + width + 2, y + 7, 0xB0060C13);
        graphics.m_280509_(x, y, x + width, y + 5, 0xFF152734);
        // Fill width scales with charge, so 0.5 fills 36 of the 72 px.
        int fill = Math.round(width * charge);
        int accent = charge >= 0.98F ? 0xFFFFC85A : 0xFF35E7E3;
        graphics.m_280509_(x, y, x + fill, y + 5, accent);

        // The percentage is rounded, so a charge of 0.734 shows 73.
        String label = Component.m_237110_(charge >= 0.98F
                ? "hud.tog_ascension.training_spear.charge_ready"
                : "hud.tog_ascension.training_spear.charge", Math.round(charge * 100.0F)).getString();
        graphics.m_280137_(minecraft.f_91062_, label, graphics.m_280182_() / 2, y + 9,
                charge >= 0.98F ? 0xFFFFD982 : 0xFFB8FFFC);
    }

    // Simulates the throw tick by tick, following entity pierces and wall ricochets.
    private static Trajectory predict(LocalPlayer player, float partialTick, float charge, int flags) {
        // Rotations are interpolated by the partial tick so the previewed launch matches the
        // rendered frame rather than the last tick.
        float pitch = Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
        float yaw = Mth.m_14189_(partialTick, player.f_19859_, player.m_146908_());
        boolean rightHand = TrainingSpearBallistics.usesRightHand(player.m_7655_(), player.m_5737_());
        Vec3 position = TrainingSpearBallistics.launchOrigin(player.m_20299_(partialTick), pitch, yaw, rightHand);
        float speed = TrainingSpearBallistics.launchSpeed(charge, flags);
        Vec3 velocity = TrainingSpearBallistics.initialVelocity(pitch, yaw, speed, player.m_20184_(), player.m_20096_());
        double gravity = TrainingSpearBallistics.gravity(flags);
        List<Vec3> points = new ArrayList<>(MAX_PREVIEW_TICKS + 1);
        List<Vec3> ricochets = new ArrayList<>(MAX_RICOCHETS);
        Set<Integer> pierced = new HashSet<>();
        // One more than the pierce level; at level 0 this is 1, the pierce loop never runs, and
        // the first entity ends the path.
        int pierceTargets = TrainingSpearBallistics.pierceLevel(flags) + 1;
        int ricochet = 0;
        points.add(position);

        for (int i = 0; i < MAX_PREVIEW_TICKS; i++) {
            Vec3 next = position.m_82549_(velocity);
            // Entities already in the pierced set are skipped, so the spear passes through them.
            Collision collision = collision(player, position, next, pierced);

            // Each pierce records the hit point, remembers the entity and re-queries the same
            // step, so several entities can be passed in one tick. With pierceTargets 3 the set
            // grows to 3 on the first three hits and the fourth hit ends the path.
            while (collision.kind() == HitKind.ENTITY && pierceTargets > 1) {
                points.add(collision.location());
                if (pierced.size() >= pierceTargets) {
                    return new Trajectory(List.copyOf(points), collision.location(), HitKind.ENTITY, List.copyOf(ricochets));
                }
                pierced.add(collision.entityId());
                collision = collision(player, position, next, pierced);
            }

            // A block hit bounces only if the helper allows it for these flags, the bounces so far
            // and the struck face.
            if (collision.kind() == HitKind.BLOCK
                    && TrainingSpearBallistics.canWallRicochet(flags, ricochet, collision.blockFace())) {
                points.add(collision.location());
                ricochets.add(collision.location());
                Vec3 normal = Vec3.m_82528_(collision.blockFace().m_122436_());
                // Points get the impact, the nudged restart and one step at the bounced velocity;
                // gravity then applies from the following tick.
                position = collision.location().m_82549_(normal.m_82490_(CLIP_EPSILON));
                points.add(position);
                Vec3 post = TrainingSpearBallistics.ricochetVelocity(velocity, collision.blockFace());
                position = position.m_82549_(post);
                points.add(position);
                velocity = TrainingSpearBallistics.nextVelocity(post, gravity);
                ricochet++;
                // A bounce uses up this tick, so the next iteration continues from the post-bounce
                // position.
                continue;
            }

            // Any remaining hit (a block with no bounce, or an entity when piercing is off) ends
            // the path at the hit location.
            if (collision.kind() != HitKind.NONE) {
                points.add(collision.location());
                return new Trajectory(List.copyOf(points), collision.location(), collision.kind(), List.copyOf(ricochets));
            }

            points.add(next);
            position = next;
            velocity = TrainingSpearBallistics.nextVelocity(velocity, gravity);
        }

        // Tick budget exhausted: the last point is reported as the impact with kind NONE, so the
        // reticle uses the line colour.
        return new Trajectory(List.copyOf(points), points.get(points.size() - 1), HitKind.NONE, List.copyOf(ricochets));
    }

    /**
     * Finds the nearest hit on one step: the block clip sets a baseline, and any entity whose box
     * the segment crosses closer to the start replaces it. Distances are squared on both sides, so
     * the comparison stays consistent.
     */
    private static Collision collision(LocalPlayer player, Vec3 from, Vec3 to, Set<Integer> pierced) {
        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 hit = block.m_6662_() == HitResult.Type.MISS ? null : block.m_82450_();
        HitKind kind = hit == null ? HitKind.NONE : HitKind.BLOCK;
        Direction blockFace = hit == null ? null : block.m_82434_();
        int entityId = -1;
        // With no block hit the baseline is the largest double, so any entity intersection wins.
        double distance = hit == null ? Double.MAX_VALUE : from.m_82557_(hit);

        // The broad search box is inflated by 0.45 so targets just beside the segment are still
        // checked.
        AABB search = new AABB(from, to).m_82400_(0.45D);
        // Candidates must be living, pickable, not spectators, not the thrower, not already
        // pierced, not creative players, and not allied with the thrower in either direction.
        List<Entity> entities = player.m_9236_().m_6249_(player, search,
                entity -> entity instanceof LivingEntity && entity.m_6087_() && !entity.m_5833_() &&
                        entity != player && !pierced.contains(entity.m_19879_()) &&
                        !(entity instanceof Player targetPlayer && targetPlayer.m_7500_()) &&
                        !player.m_7307_(entity) && !entity.m_7307_(player));
        for (Entity entity : entities) {
            // Each candidate's box is grown by 0.32 before the segment is clipped against it,
            // widening the spear's effective hit area.
            Optional<Vec3> entityHit = entity.m_20191_().m_82400_(0.32D).m_82371_(from, to);
            if (entityHit.isPresent()) {
                double entityDistance = from.m_82557_(entityHit.get());
                if (entityDistance < distance) {
                    distance = entityDistance;
                    hit = entityHit.get();
                    kind = HitKind.ENTITY;
                    blockFace = null;
                    entityId = entity.m_19879_();
                }
            }
        }

        // When nothing was hit the location falls back to the step end, with kind NONE and
        // entityId -1.
        return new Collision(hit == null ? to : hit, kind, blockFace, entityId);
    }

    /**
     * Draws a ring of 16 tiny cubes at radius 0.58, raised 0.025 above the point, plus a 0.36-wide
     * cube at the centre; for i = 4 the angle is π/2, so that cube sits at offset (0, 0.025,
     * 0.58).
     */
    private static void renderImpactReticle(PoseStack stack, VertexConsumer lines, Vec3 position, float r, float g, float b) {
        double radius = 0.58D;
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0D * i / 16.0D;
            Vec3 point = position.m_82520_(Math.cos(angle) * radius, 0.025D, Math.sin(angle) * radius);
            double size = 0.028D;
            LevelRenderer.m_109646_(stack, lines, new AABB(
                    point.f_82479_ - size, point.f_82480_ - size, point.f_82481_ - size,
                    point.f_82479_ + size, point.f_82480_ + size, point.f_82481_ + size),
                    r, g, b, 1.0F);
        }
        LevelRenderer.m_109646_(stack, lines, new AABB(
                position.f_82479_ - 0.18D, position.f_82480_ - 0.18D, position.f_82481_ - 0.18D,
                position.f_82479_ + 0.18D, position.f_82480_ + 0.18D, position.f_82481_ + 0.18D),
                r, g, b, 1.0F);
    }

    /**
     * Each consecutive pair of points becomes one line segment whose two vertices share the
     * segment direction as their normal, as the lines render type expects.
     */
    private static void renderTrajectoryLine(PoseStack stack, VertexConsumer lines, List<Vec3> points, float r, float g, float b) {
        Matrix4f matrix = stack.m_85850_().m_252922_();
        Matrix3f normals = stack.m_85850_().m_252943_();
        for (int i = 1; i < points.size(); i++) {
            Vec3 from = points.get(i - 1);
            Vec3 to = points.get(i);
            Vec3 normal = to.m_82546_(from);
            // Zero-length segments, such as repeated points, are skipped because their direction
            // cannot be normalised.
            if (normal.m_82556_() <= 1.0E-6D) {
                continue;
            }
            normal = normal.m_82541_();
            lines.m_252986_(matrix, (float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_)
                    .m_85950_(r, g, b, 0.94F).m_252939_(normals, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
            lines.m_252986_(matrix, (float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_)
                    .m_85950_(r, g, b, 0.94F).m_252939_(normals, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_).m_5752_();
        }
    }

    /**
     * Ricochet points get a fixed orange cube 0.26 blocks wide, independent of the charge colour.
     */
    private static void renderRicochetMarker(PoseStack stack, VertexConsumer lines, Vec3 point) {
        double size = 0.13D;
        LevelRenderer.m_109646_(stack, lines, new AABB(
                point.f_82479_ - size, point.f_82480_ - size, point.f_82481_ - size,
                point.f_82479_ + size, point.f_82480_ + size, point.f_82481_ + size),
                1.0F, 0.72F, 0.18F, 1.0F);
    }

    /**
     * Returns the empty stack when the player is null, is not using an item, or is using something
     * other than a training spear, so callers need only an emptiness check.
     */
    private static ItemStack usedSpear(LocalPlayer player) {
        if (player == null || !player.m_6117_()) {
            return ItemStack.f_41583_;
        }
        ItemStack used = player.m_21211_();
        return used.m_41720_() instanceof TrainingSpearItem ? used : ItemStack.f_41583_;
    }

    /**
     * Points form the drawn polyline; impact is the final point, and ricochets holds only the
     * bounce locations.
     */
    private record Trajectory(List<Vec3> points, Vec3 impact, HitKind hitKind, List<Vec3> ricochets) {
    }

    /**
     * blockFace is set only for block hits and entityId only for entity hits; otherwise they stay
     * null and -1.
     */
    private record Collision(Vec3 location, HitKind kind, Direction blockFace, int entityId) {
    }

    private enum HitKind {
        NONE,
        BLOCK,
        ENTITY
    }
}
