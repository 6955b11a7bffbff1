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

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpearTrajectoryPreview {
    private static final int MAX_PREVIEW_TICKS = 240;
    private static final int MAX_RICOCHETS = 3;
    private static final double CLIP_EPSILON = 0.06D;

    private SpearTrajectoryPreview() {
    }

    @SubscribeEvent
    public static void renderWorld(RenderLevelStageEvent event) {
        // AFTER_PARTICLES is the only stage handled, so the path is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ItemStack spear = usedSpear(player);
        // The player is checked for null after usedSpear, and usedSpear already returns EMPTY for
        // a null player.
        if (player == null || minecraft.level == null || minecraft.options.hideGui || spear.isEmpty()) {
            return;
        }

        // Ticks held so far are the full use duration minus the remaining ticks. For example, a
        // duration of 72000 with 71990 left gives 10.
        int usedTicks = spear.getUseDuration() - player.getUseItemRemainingTicks();
        float charge = TrainingSpearBallistics.charge(usedTicks);
        int flags = SpearEnhancementState.activeFlags(spear, minecraft.level.getGameTime());
        Trajectory trajectory = predict(player, event.getPartialTick(), charge, flags);
        // A line segment needs at least two points. The start point is always added, so this
        // returns only when no step was recorded.
        if (trajectory.points().size() < 2) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        poseStack.pushPose();
        // Points are in world coordinates. Shifting the pose by the camera position draws them at
        // camera-relative positions.
        poseStack.translate(-camera.x, -camera.y, -camera.z);

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        // At a charge of 0.98 or more, the line switches from the cyan to the gold colour. The HUD
        // uses the same threshold.
        float r = charge >= 0.98F ? 0.96F : 0.18F;
        float g = charge >= 0.98F ? 0.73F : 0.88F;
        float b = charge >= 0.98F ? 0.24F : 0.96F;
        renderTrajectoryLine(poseStack, lines, trajectory.points(), r, g, b);
        for (Vec3 ricochet : trajectory.ricochets()) {
            renderRicochetMarker(poseStack, lines, ricochet);
        }

        Vec3 impact = trajectory.impact();
        if (impact != null) {
            float hitR = trajectory.hitKind() == HitKind.ENTITY ? 1.0F : r;
            float hitG = trajectory.hitKind() == HitKind.ENTITY ? 0.28F : g;
            float hitB = trajectory.hitKind() == HitKind.ENTITY ? 0.18F : b;
            renderImpactReticle(poseStack, lines, impact, hitR, hitG, hitB);
        }

        // The lines batch is flushed here, before the pose is popped, so the vertices are drawn
        // with this stage's pose.
        buffers.endBatch(RenderType.lines());
        poseStack.popPose();
    }

    @SubscribeEvent
    public static void renderChargeHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ItemStack spear = usedSpear(player);
        if (player == null || minecraft.options.hideGui || spear.isEmpty()) {
            return;
        }

        int usedTicks = spear.getUseDuration() - player.getUseItemRemainingTicks();
        float charge = TrainingSpearBallistics.charge(usedTicks);
        GuiGraphics graphics = event.getGuiGraphics();
        int width = 72;
        int x = graphics.guiWidth() / 2 - width / 2;
        int y = graphics.guiHeight() / 2 + 18;
        graphics.fill(x - 2, y - 2, x + width + 2, y + 7, 0xB0060C13);
        graphics.fill(x, y, x + width, y + 5, 0xFF152734);
        // The bar is 72 pixels wide, so a charge of 0.5 fills round(36.0) = 36 pixels.
        int fill = Math.round(width * charge);
        int accent = charge >= 0.98F ? 0xFFFFC85A : 0xFF35E7E3;
        graphics.fill(x, y, x + fill, y + 5, accent);

        String label = Component.translatable(charge >= 0.98F
                ? "hud.tog_ascension.training_spear.charge_ready"
                : "hud.tog_ascension.training_spear.charge", Math.round(charge * 100.0F)).getString();
        graphics.drawCenteredString(minecraft.font, label, graphics.guiWidth() / 2, y + 9,
                charge >= 0.98F ? 0xFFFFD982 : 0xFFB8FFFC);
    }

    // Simulates the throw tick by tick, following entity pierces and wall ricochets.
    private static Trajectory predict(LocalPlayer player, float partialTick, float charge, int flags) {
        // Pitch and yaw are blended with the partial tick so the preview follows the camera
        // smoothly between ticks. rotLerp blends yaw along the shorter way around the circle.
        float pitch = Mth.lerp(partialTick, player.xRotO, player.getXRot());
        float yaw = Mth.rotLerp(partialTick, player.yRotO, player.getYRot());
        boolean rightHand = TrainingSpearBallistics.usesRightHand(player.getUsedItemHand(), player.getMainArm());
        Vec3 position = TrainingSpearBallistics.launchOrigin(player.getEyePosition(partialTick), pitch, yaw, rightHand);
        float speed = TrainingSpearBallistics.launchSpeed(charge, flags);
        Vec3 velocity = TrainingSpearBallistics.initialVelocity(pitch, yaw, speed, player.getDeltaMovement(), player.onGround());
        double gravity = TrainingSpearBallistics.gravity(flags);
        // The tick loop adds one point per tick, plus the start. Pierce hits and ricochets add
        // extra points, so this capacity is only a starting size.
        List<Vec3> points = new ArrayList<>(MAX_PREVIEW_TICKS + 1);
        List<Vec3> ricochets = new ArrayList<>(MAX_RICOCHETS);
        Set<Integer> pierced = new HashSet<>();
        int pierceTargets = TrainingSpearBallistics.pierceLevel(flags) + 1;
        int ricochet = 0;
        points.add(position);

        for (int i = 0; i < MAX_PREVIEW_TICKS; i++) {
            Vec3 next = position.add(velocity);
            Collision collision = collision(player, position, next, pierced);

            // Each hit inside one step is recorded and then excluded, and the same segment is
            // tested again, so several targets in a single tick are all found. The loop only runs
            // while pierceTargets is above 1, meaning pierce level 1 or more; at level 0 the first
            // entity hit falls through and ends the trajectory below.
            while (collision.kind() == HitKind.ENTITY && pierceTargets > 1) {
                points.add(collision.location());
                // The check comes before the add, so the line ends on the hit after pierceTargets
                // entities are already in the set. With pierce level 2, three targets are passed
                // through and the fourth ends the preview.
                if (pierced.size() >= pierceTargets) {
                    return new Trajectory(List.copyOf(points), collision.location(), HitKind.ENTITY, List.copyOf(ricochets));
                }
                pierced.add(collision.entityId());
                collision = collision(player, position, next, pierced);
            }

            if (collision.kind() == HitKind.BLOCK
                    && TrainingSpearBallistics.canWallRicochet(flags, ricochet, collision.blockFace())) {
                points.add(collision.location());
                ricochets.add(collision.location());
                Vec3 normal = Vec3.atLowerCornerOf(collision.blockFace().getNormal());
                // The bounce restarts CLIP_EPSILON (0.06) blocks out along the face normal.
                // Without this offset, the next clip would start on the surface and could hit the
                // same face again at once.
                position = collision.location().add(normal.scale(CLIP_EPSILON));
                points.add(position);
                Vec3 post = TrainingSpearBallistics.ricochetVelocity(velocity, collision.blockFace());
                // Within the ricochet tick, the rebound velocity is applied straight away and
                // gravity is added afterward. The segment from the offset point to this position
                // is not tested for collisions.
                position = position.add(post);
                points.add(position);
                velocity = TrainingSpearBallistics.nextVelocity(post, gravity);
                ricochet++;
                // This skips the normal advance to next, because the position has already moved
                // past the wall in this tick.
                continue;
            }

            // A block the spear cannot ricochet off ends the path here. So does an entity hit when
            // the spear has no pierce.
            if (collision.kind() != HitKind.NONE) {
                points.add(collision.location());
                return new Trajectory(List.copyOf(points), collision.location(), collision.kind(), List.copyOf(ricochets));
            }

            points.add(next);
            position = next;
            velocity = TrainingSpearBallistics.nextVelocity(velocity, gravity);
        }

        // When the tick budget runs out, the end point has HitKind.NONE. renderWorld still draws a
        // reticle there because impact is not null.
        return new Trajectory(List.copyOf(points), points.get(points.size() - 1), HitKind.NONE, List.copyOf(ricochets));
    }

    private static Collision collision(LocalPlayer player, Vec3 from, Vec3 to, Set<Integer> pierced) {
        BlockHitResult block = player.level().clip(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 hit = block.getType() == HitResult.Type.MISS ? null : block.getLocation();
        HitKind kind = hit == null ? HitKind.NONE : HitKind.BLOCK;
        Direction blockFace = hit == null ? null : block.getDirection();
        int entityId = -1;
        double distance = hit == null ? Double.MAX_VALUE : from.distanceToSqr(hit);

        // The 0.45 inflate widens the search box so entities whose inflated boxes cross the
        // segment are not missed.
        AABB search = new AABB(from, to).inflate(0.45D);
        List<Entity> entities = player.level().getEntities(player, search,
                entity -> entity instanceof LivingEntity && entity.isPickable() && !entity.isSpectator() &&
                        entity != player && !pierced.contains(entity.getId()) &&
                        !(entity instanceof Player targetPlayer && targetPlayer.isCreative()) &&
                        !player.isAlliedTo(entity) && !entity.isAlliedTo(player));
        for (Entity entity : entities) {
            // Entity boxes are grown by 0.32 before clipping, so the preview counts near misses as
            // hits. An entity is chosen only when it is strictly closer than the block hit,
            // measured by squared distance.
            Optional<Vec3> entityHit = entity.getBoundingBox().inflate(0.32D).clip(from, to);
            if (entityHit.isPresent()) {
                double entityDistance = from.distanceToSqr(entityHit.get());
                if (entityDistance < distance) {
                    distance = entityDistance;
                    hit = entityHit.get();
                    kind = HitKind.ENTITY;
                    blockFace = null;
                    entityId = entity.getId();
                }
            }
        }

        // When nothing is hit, the end of the segment is returned as the location, so callers can
        // always use location() without a null check.
        return new Collision(hit == null ? to : hit, kind, blockFace, entityId);
    }

    private static void renderImpactReticle(PoseStack stack, VertexConsumer lines, Vec3 position, float r, float g, float b) {
        double radius = 0.58D;
        // Sixteen small cubes placed every 22.5 degrees form a flat ring with a radius of 0.58,
        // lifted 0.025 above the impact point.
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0D * i / 16.0D;
            Vec3 point = position.add(Math.cos(angle) * radius, 0.025D, Math.sin(angle) * radius);
            double size = 0.028D;
            LevelRenderer.renderLineBox(stack, lines, new AABB(
                    point.x - size, point.y - size, point.z - size,
                    point.x + size, point.y + size, point.z + size),
                    r, g, b, 1.0F);
        }
        LevelRenderer.renderLineBox(stack, lines, new AABB(
                position.x - 0.18D, position.y - 0.18D, position.z - 0.18D,
                position.x + 0.18D, position.y + 0.18D, position.z + 0.18D),
                r, g, b, 1.0F);
    }

    private static void renderTrajectoryLine(PoseStack stack, VertexConsumer lines, List<Vec3> points, float r, float g, float b) {
        Matrix4f matrix = stack.last().pose();
        Matrix3f normals = stack.last().normal();
        for (int i = 1; i < points.size(); i++) {
            Vec3 from = points.get(i - 1);
            Vec3 to = points.get(i);
            Vec3 normal = to.subtract(from);
            // Segments shorter than 0.001 blocks are skipped, because they would give a
            // zero-length normal when normalized.
            if (normal.lengthSqr() <= 1.0E-6D) {
                continue;
            }
            normal = normal.normalize();
            lines.vertex(matrix, (float) from.x, (float) from.y, (float) from.z)
                    .color(r, g, b, 0.94F).normal(normals, (float) normal.x, (float) normal.y, (float) normal.z).endVertex();
            lines.vertex(matrix, (float) to.x, (float) to.y, (float) to.z)
                    .color(r, g, b, 0.94F).normal(normals, (float) normal.x, (float) normal.y, (float) normal.z).endVertex();
        }
    }

    private static void renderRicochetMarker(PoseStack stack, VertexConsumer lines, Vec3 point) {
        double size = 0.13D;
        LevelRenderer.renderLineBox(stack, lines, new AABB(
                point.x - size, point.y - size, point.z - size,
                point.x + size, point.y + size, point.z + size),
                1.0F, 0.72F, 0.18F, 1.0F);
    }

    private static ItemStack usedSpear(LocalPlayer player) {
        if (player == null || !player.isUsingItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack used = player.getUseItem();
        // Only a training spear that is being used counts. Anything else gives EMPTY, which the
        // callers use to mean do nothing.
        return used.getItem() instanceof TrainingSpearItem ? used : ItemStack.EMPTY;
    }

    private record Trajectory(List<Vec3> points, Vec3 impact, HitKind hitKind, List<Vec3> ricochets) {
    }

    private record Collision(Vec3 location, HitKind kind, Direction blockFace, int entityId) {
    }

    private enum HitKind {
        NONE,
        BLOCK,
        ENTITY
    }
}
