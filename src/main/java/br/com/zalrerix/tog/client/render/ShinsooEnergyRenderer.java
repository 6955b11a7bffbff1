/*
 * Draws Shinsoo energy entities as colored quads built each frame from spheres, rings and cones,
 * with no model. The render entry point picks the entity's color and a fractional time, then
 * dispatches on the entity type. A Baang is turned along its motion and drawn as a trail plus a
 * layered ball. An orb in mode 1 becomes a large core with two spinning rings, and any other orb
 * shows one or several orbiting charged balls. Each shape helper reads the current pose matrix, so
 * callers position and rotate through the PoseStack before calling; renderRing is package-visible
 * and is reused by the rain renderer.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.skill.wave.ShinsooBaangEntity;
import br.com.zalrerix.tog.skill.wave.ShinsooOrbEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Draws procedural Baang spheres with trails, charged orb displays, and the orbital core with its rings. */
public final class ShinsooEnergyRenderer<T extends Entity> extends EntityRenderer<T> {
    /**
     * With 8 latitude bands and 12 longitude slices, each renderSphere call emits 96 quads (384
     * vertices), and a ball with a bright core issues four such spheres.
     */
    private static final int SPHERE_LATITUDES = 8;
    private static final int SPHERE_LONGITUDES = 12;

    public ShinsooEnergyRenderer(final EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0F;
    }

    @Override
    public void m_7392_(final T entity, final float entityYaw, final float partialTick,
            final PoseStack pose, final MultiBufferSource buffers, final int packedLight) {
        int color = color(entity);
        float time = entity.f_19797_ + partialTick;
        // One buffer serves every shape, and all helpers emit four vertices per quad into it,
        // including the collapsed quads used to make triangles.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        // This push and the pop before the super call keep the movement rotation and shape
        // transforms out of the base renderer's drawing.
        pose.m_85836_();

        // The order matters: the Baang check runs first, then orbs in mode 1, and any other orb
        // falls through to the charged display; entities of other types get no energy shapes here.
        if (entity instanceof ShinsooBaangEntity baang) {
            orientToMovement(pose, baang.m_20184_());
            // The trail is emitted before the ball, along negative local z, with a length factor
            // of 1.
            renderMissileTrail(pose, consumer, baang.radius(), color, time, 1F);
            renderEnergyBall(pose, consumer, 0F, 0F, 0F, baang.radius(), color, time, true);
        } else if (entity instanceof ShinsooOrbEntity orb && orb.mode() == 1) {
            renderOrbitalCore(pose, consumer, orb, color, time);
        } else if (entity instanceof ShinsooOrbEntity orb) {
            renderChargedBaangs(pose, consumer, orb, color, time, partialTick);
        }

        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static void renderChargedBaangs(final PoseStack pose, final VertexConsumer consumer,
            final ShinsooOrbEntity orb, final int color, final float time, final float partialTick) {
        // Ball size scales with visualCharge, so a partly charged orb shows smaller balls; a
        // single displayed ball sits at the origin with no orbit.
        float currentRadius = orb.radius() * orb.visualCharge(partialTick);
        int count = orb.displayCount();
        if (count == 1) {
            renderEnergyBall(pose, consumer, 0F, 0F, 0F, currentRadius, color, time, true);
            return;
        }
        // The orbit radius is 1.75 times the ball radius but never below 0.28; for example,
        // currentRadius 0.1 gives 0.175, which is raised to 0.28, while 0.4 gives 0.7.
        float orbit = Math.max(0.28F, currentRadius * 1.75F);
        for (int i = 0; i < count; i++) {
            // Balls are spaced evenly around the circle (a count of 3 puts them 120 degrees
            // apart), and the whole set advances 0.075 radians per unit of time.
            double angle = time * 0.075D + 2D * Math.PI * i / count;
            float x = (float) Math.cos(angle) * orbit;
            // The vertical offset uses 1.7 times the angle and 0.46 of the orbit, so the balls bob
            // out of the x-z circle at a different rate than they travel around it.
            float y = (float) Math.sin(angle * 1.7D) * orbit * 0.46F;
            float z = (float) Math.sin(angle) * orbit;
            // Each ball is drawn 14% smaller, with its time shifted by 11 per index, so the balls
            // spin and pulse out of step.
            renderEnergyBall(pose, consumer, x, y, z, currentRadius * 0.86F, color, time + i * 11F, true);
        }
    }

    private static void renderOrbitalCore(final PoseStack pose, final VertexConsumer consumer,
            final ShinsooOrbEntity orb, final int color, final float time) {
        // The raw size is 0.48 plus 2.65 times the orb radius, passed to m_14036_ with 0.64 and
        // 2.55 as bounds; for example, an orb radius of 0.5 gives a raw value of 1.805.
        float radius = Mth.m_14036_(0.48F + orb.radius() * 2.65F, 0.64F, 2.55F);
        renderEnergyBall(pose, consumer, 0F, 0F, 0F, radius, color, time * 0.72F, true);
        // Each ring gets its own push/pop so its tilt and spin don't carry over to the next ring.
        // The first ring is tilted 64 degrees and spins at 1.35 per unit of time, and the second
        // is tilted -28 degrees and spins at -1.05 about another axis.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252529_.m_252977_(64F));
        pose.m_252781_(Axis.f_252403_.m_252977_(time * 1.35F));
        // Ring width is 4.5% of the core radius, with a floor of 0.035; with a core radius of
        // 1.805 the ring sits at 2.11 and extends about 0.081 on each side.
        renderRing(pose, consumer, radius * 1.17F, Math.max(0.035F, radius * 0.045F), color, 164);
        pose.m_85849_();
        pose.m_85836_();
        pose.m_252781_(Axis.f_252529_.m_252977_(-28F));
        pose.m_252781_(Axis.f_252436_.m_252977_(time * -1.05F));
        // The outer ring is near-white whatever the entity color, and it is thinner (2.6%, with a
        // floor of 0.025) and more transparent (alpha 122).
        renderRing(pose, consumer, radius * 1.34F, Math.max(0.025F, radius * 0.026F), 0xE8FCFF, 122);
        pose.m_85849_();
    }

    private static void orientToMovement(final PoseStack pose, final Vec3 movement) {
        // When m_82556_ of the motion is below 1.0E-4, the pose is left unrotated, so a nearly
        // still Baang keeps its default facing instead of taking angles from a near-zero vector.
        if (movement.m_82556_() < 1.0E-4D) {
            return;
        }
        // The first rotation is derived from f_82479_ and f_82481_, and the second from f_82480_
        // against this horizontal magnitude of those two components.
        double horizontal = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        // 57.2957763671875 converts radians to degrees
        pose.m_252781_(Axis.f_252436_.m_252977_(
                (float) (Mth.m_14136_(movement.f_82479_, movement.f_82481_) * 57.2957763671875)));
        pose.m_252781_(Axis.f_252529_.m_252977_(
                (float) (-Mth.m_14136_(movement.f_82480_, horizontal) * 57.2957763671875)));
    }

    static void renderEnergyBall(final PoseStack pose, final VertexConsumer consumer,
            final float x, final float y, final float z, final float radius,
            final int color, final float time, final boolean brightCore) {
        // Radii at or below 0.01 draw nothing, and this check also skips zero and negative sizes.
        if (radius <= 0.01F) {
            return;
        }
        // All layers share one translated, spinning frame; the pulse scales only the two outer
        // layers, while the two core layers keep a fixed size.
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        pose.m_252781_(Axis.f_252436_.m_252977_(time * 2.15F));
        pose.m_252781_(Axis.f_252403_.m_252977_(time * -1.07F));

        float pulse = 0.96F + Mth.m_14031_(time * 0.21F) * 0.04F;
        // Alphas rise inward (46, 222, 242, 252): a faint halo at 1.28 radius, the main body, a
        // core mixed 82% toward white and a pure white center. Only the halo passes 0.82 as its
        // equator brightness.
        renderSphere(pose, consumer, radius * 1.28F * pulse, color, 46, 0.82F);
        renderSphere(pose, consumer, radius * pulse, color, 222, 1F);
        if (brightCore) {
            renderSphere(pose, consumer, radius * 0.52F, mix(color, 0xFFFFFF, 0.82F), 242, 1F);
            renderSphere(pose, consumer, radius * 0.22F, 0xFFFFFF, 252, 1F);
        }
        pose.m_85849_();
    }

    static void renderSphere(final PoseStack pose, final VertexConsumer consumer, final float radius,
            final int color, final int alpha, final float equatorBrightness) {
        var matrix = pose.m_85850_().m_252922_();
        for (int lat = 0; lat < SPHERE_LATITUDES; lat++) {
            // phi steps from -pi/2 to pi/2 in 8 equal bands, so lat 0 covers -pi/2 to -3pi/8. Each
            // cell emits its four corners in the same winding: phi0 then phi1, and theta0, theta1,
            // theta1, theta0.
            float phi0 = -1.5707964F + 3.1415927F * lat / SPHERE_LATITUDES;
            float phi1 = -1.5707964F + 3.1415927F * (lat + 1) / SPHERE_LATITUDES;
            for (int lon = 0; lon < SPHERE_LONGITUDES; lon++) {
                float theta0 = 6.2831855F * lon / SPHERE_LONGITUDES;
                float theta1 = 6.2831855F * (lon + 1) / SPHERE_LONGITUDES;
                vertexOnSphere(consumer, matrix, radius, phi0, theta0, color, alpha, equatorBrightness);
                vertexOnSphere(consumer, matrix, radius, phi0, theta1, color, alpha, equatorBrightness);
                vertexOnSphere(consumer, matrix, radius, phi1, theta1, color, alpha, equatorBrightness);
                vertexOnSphere(consumer, matrix, radius, phi1, theta0, color, alpha, equatorBrightness);
            }
        }
    }

    private static void vertexOnSphere(final VertexConsumer consumer, final Matrix4f matrix,
            final float radius, final float phi, final float theta, final int color,
            final int alpha, final float equatorBrightness) {
        float cosPhi = Mth.m_14089_(phi);
        float x = radius * cosPhi * Mth.m_14089_(theta);
        float y = radius * Mth.m_14031_(phi);
        float z = radius * cosPhi * Mth.m_14031_(theta);
        // Vertex shade goes from equatorBrightness at the equator to 0.72 at the poles.
        float brightness = Mth.m_14179_(Math.abs(Mth.m_14031_(phi)), equatorBrightness, 0.72F);
        consumer.m_252986_(matrix, x, y, z)
                .m_6122_(channel(color, 16, brightness), channel(color, 8, brightness),
                        channel(color, 0, brightness), alpha)
                .m_5752_();
    }

    static void renderRing(final PoseStack pose, final VertexConsumer consumer, final float radius,
            final float width, final int color, final int alpha) {
        var matrix = pose.m_85850_().m_252922_();
        // Each of the 28 segments is a flat quad from radius - width to radius + width in the
        // local plane where z is 0, so width acts as a half-width.
        int segments = 28;
        for (int i = 0; i < segments; i++) {
            float a0 = 6.2831855F * i / segments;
            float a1 = 6.2831855F * (i + 1) / segments;
            ringVertex(consumer, matrix, a0, radius - width, color, alpha);
            ringVertex(consumer, matrix, a1, radius - width, color, alpha);
            ringVertex(consumer, matrix, a1, radius + width, color, alpha);
            ringVertex(consumer, matrix, a0, radius + width, color, alpha);
        }
    }

    private static void ringVertex(final VertexConsumer consumer, final Matrix4f matrix,
            final float angle, final float radius, final int color, final int alpha) {
        consumer.m_252986_(matrix, Mth.m_14089_(angle) * radius, Mth.m_14031_(angle) * radius, 0F)
                .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha)
                .m_5752_();
    }

    private static void renderMissileTrail(final PoseStack pose, final VertexConsumer consumer,
            final float radius, final int color, final float time, final float length) {
        // Two nested cones are drawn. The outer one starts at 0.62 of the ball radius, runs 4.8
        // radii and pulses in length. The inner one starts at 0.31, runs 3.1 radii and is mixed
        // 72% toward white. For example, radius 0.5 with a pulse of 1 gives lengths of 2.4 and
        // 1.55.
        float pulse = 0.94F + Mth.m_14031_(time * 0.27F) * 0.06F;
        renderTaperedTrail(pose, consumer, radius * 0.62F, radius * 4.8F * length * pulse,
                color, 154, 8);
        renderTaperedTrail(pose, consumer, radius * 0.31F, radius * 3.1F * length,
                mix(color, 0xFFFFFF, 0.72F), 224, 8);
    }

    private static void renderTaperedTrail(final PoseStack pose, final VertexConsumer consumer,
            final float startRadius, final float length, final int color, final int alpha,
            final int sides) {
        var matrix = pose.m_85850_().m_252922_();
        // The base ring sits slightly behind the origin, at -0.3 of its radius, and the tip lies
        // on the axis at -length.
        float startZ = -startRadius * 0.3F;
        float endZ = -length;
        for (int i = 0; i < sides; i++) {
            float a0 = 6.2831855F * i / sides;
            float a1 = 6.2831855F * (i + 1) / sides;
            float x0 = Mth.m_14089_(a0) * startRadius;
            float y0 = Mth.m_14031_(a0) * startRadius;
            float x1 = Mth.m_14089_(a1) * startRadius;
            float y1 = Mth.m_14031_(a1) * startRadius;
            // Each side emits a quad whose last two vertices meet at the tip, so it draws as a
            // triangle whose alpha fades from the given value at the base to 0 at the tip.
            consumer.m_252986_(matrix, x0, y0, startZ)
                    .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
            consumer.m_252986_(matrix, x1, y1, startZ)
                    .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, alpha).m_5752_();
            consumer.m_252986_(matrix, 0F, 0F, endZ)
                    .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, 0).m_5752_();
            consumer.m_252986_(matrix, 0F, 0F, endZ)
                    .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, 0).m_5752_();
        }
    }

    private static int channel(final int color, final int shift, final float brightness) {
        // Scales one 8-bit channel by brightness and passes it through m_14045_ with bounds 0 and
        // 255; for example, 0xFF at brightness 0.72 gives 184.
        return Mth.m_14045_(Math.round((color >> shift & 255) * brightness), 0, 255);
    }

    private static int mix(final int first, final int second, final float secondWeight) {
        // Blends each channel linearly. For example, mix(0x28E7FF, 0xFFFFFF, 0.72) gives red 195,
        // green 248 and blue 255, which is 0xC3F8FF. The result carries no alpha byte.
        float firstWeight = 1F - secondWeight;
        int red = Math.round((first >> 16 & 255) * firstWeight + (second >> 16 & 255) * secondWeight);
        int green = Math.round((first >> 8 & 255) * firstWeight + (second >> 8 & 255) * secondWeight);
        int blue = Math.round((first & 255) * firstWeight + (second & 255) * secondWeight);
        return red << 16 | green << 8 | blue;
    }

    private static int color(final Entity entity) {
        if (entity instanceof ShinsooBaangEntity baang) {
            return baang.color();
        }
        // Entities that are neither a Baang nor an orb fall back to 0x28E7FF.
        return entity instanceof ShinsooOrbEntity orb ? orb.color() : 0x28E7FF;
    }

    @Override
    protected int m_6086_(final T entity, final BlockPos position) {
        return 15;
    }

    @Override
    public ResourceLocation m_5478_(final T entity) {
        return TextureAtlas.f_118259_;
    }
}
