/*
 * Animates a fixed set of falling droplets around a rain entity with no stored per-drop state.
 * Each drop's properties come from a hash of its index, and its position comes from the entity's
 * age. Each drop loops through its own fall cycle, and in the last tenth of that cycle a widening,
 * fading ring is drawn at a fixed height under it. Drops are three nested teardrop shells, and the
 * splash ring reuses ShinsooEnergyRenderer.renderRing.
 */
package br.com.zalrerix.tog.client.render;

import br.com.zalrerix.tog.skill.wave.ShinsooRainEntity;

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

import org.joml.Matrix4f;

/** Procedural Shinsoo Sky Rain: tapered falling droplets plus short splash rings. */
public final class ShinsooRainRenderer extends EntityRenderer<ShinsooRainEntity> {
    /**
     * Changing this adds or removes drops without altering the others, because each drop's values
     * depend only on its own index.
     */
    public static final int VISIBLE_DROP_COUNT = 58;

    public ShinsooRainRenderer(final EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0F;
    }

    @Override
    public void m_7392_(final ShinsooRainEntity rain, final float entityYaw, final float partialTick,
            final PoseStack pose, final MultiBufferSource buffers, final int packedLight) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        float time = rain.f_19797_ + partialTick;
        int color = rain.color();
        float radius = rain.radius();
        pose.m_85836_();

        for (int i = 0; i < VISIBLE_DROP_COUNT; i++) {
            // The cycle length runs from 21 to 41 time units and the speed factor from 1.08 to
            // 1.46. The third random value offsets each drop's start so the drops don't fall in
            // unison, and the modulo wraps age back into the cycle.
            float cycle = 21F + random01(i, 17) * 20F;
            float age = ((time * (1.08F + random01(i, 29) * 0.38F)) + random01(i, 43) * cycle) % cycle;
            float phase = age / cycle;
            float angle = random01(i, 71) * 6.2831855F;
            // The random radial fraction goes through m_14116_ before it is scaled by 0.96 of the
            // entity radius; only x gets the 0.14 sway term, whose phase differs per index.
            float rootRoll = Mth.m_14116_(random01(i, 97));
            float x = Mth.m_14089_(angle) * rootRoll * radius * 0.96F
                    + Mth.m_14031_(time * 0.045F + i) * 0.14F;
            float z = Mth.m_14031_(angle) * rootRoll * radius * 0.96F;
            // Height falls linearly from 6.4 at phase 0 to -0.6 at phase 1, so phase 0.5 gives
            // 2.9.
            float y = 6.4F - phase * 7.0F;
            float width = 0.075F + random01(i, 113) * 0.075F;
            float length = 0.48F + random01(i, 131) * 0.58F;
            renderDrop(pose, consumer, x, y, z, width, length, color);
            // The splash covers phase 0.90 to 1.00, mapped to impact 0 to 1, and always sits at y
            // = -0.46. The ring grows from 1.8 to 6.0 drop widths while alpha falls from 176 to 0;
            // for example, phase 0.95 gives impact 0.5, 3.9 widths and alpha 88.
            if (phase > 0.90F) {
                float impact = (phase - 0.90F) * 10F;
                renderSplash(pose, consumer, x, -0.46F, z, width * (1.8F + impact * 4.2F),
                        color, Mth.m_14045_(Math.round(176F * (1F - impact)), 0, 176));
            }
        }

        pose.m_85849_();
        super.m_7392_(rain, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static void renderDrop(final PoseStack pose, final VertexConsumer consumer,
            final float x, final float y, final float z, final float width,
            final float length, final int color) {
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        // A faint oversized shell (alpha 42), the main drop (224) and a thin near-white core (248)
        // are drawn in one translated frame.
        renderTeardrop(pose, consumer, width * 1.58F, length * 1.15F, color, 42);
        renderTeardrop(pose, consumer, width, length, color, 224);
        renderTeardrop(pose, consumer, width * 0.34F, length * 0.68F,
                mix(color, 0xFFFFFF, 0.86F), 248);
        pose.m_85849_();
    }

    private static void renderTeardrop(final PoseStack pose, final VertexConsumer consumer,
            final float width, final float length, final int color, final int alpha) {
        var matrix = pose.m_85850_().m_252922_();
        int sides = 8;
        // The top tip is at +0.52 of the length, the widest ring at -0.18 and the tail tip at
        // -0.52. Each of the 8 sides emits two quads with a doubled tip vertex, which draw as two
        // triangles, and tip alpha is half at the top and a third at the tail.
        float top = length * 0.52F;
        float waist = -length * 0.18F;
        float tail = -length * 0.52F;
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        for (int i = 0; i < sides; i++) {
            float a0 = 6.2831855F * i / sides;
            float a1 = 6.2831855F * (i + 1) / sides;
            float x0 = Mth.m_14089_(a0) * width;
            float z0 = Mth.m_14031_(a0) * width;
            float x1 = Mth.m_14089_(a1) * width;
            float z1 = Mth.m_14031_(a1) * width;
            consumer.m_252986_(matrix, 0F, top, 0F).m_6122_(red, green, blue, alpha / 2).m_5752_();
            consumer.m_252986_(matrix, 0F, top, 0F).m_6122_(red, green, blue, alpha / 2).m_5752_();
            consumer.m_252986_(matrix, x1, waist, z1).m_6122_(red, green, blue, alpha).m_5752_();
            consumer.m_252986_(matrix, x0, waist, z0).m_6122_(red, green, blue, alpha).m_5752_();
            consumer.m_252986_(matrix, x0, waist, z0).m_6122_(red, green, blue, alpha).m_5752_();
            consumer.m_252986_(matrix, x1, waist, z1).m_6122_(red, green, blue, alpha).m_5752_();
            consumer.m_252986_(matrix, 0F, tail, 0F).m_6122_(red, green, blue, alpha / 3).m_5752_();
            consumer.m_252986_(matrix, 0F, tail, 0F).m_6122_(red, green, blue, alpha / 3).m_5752_();
        }
    }

    private static void renderSplash(final PoseStack pose, final VertexConsumer consumer,
            final float x, final float y, final float z, final float radius,
            final int color, final int alpha) {
        // At the end of the splash, impact reaches 1 and alpha 0, so drawing is skipped.
        if (alpha <= 0) return;
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        // renderRing lays its ring in the local plane where z is 0, and this 90-degree turn about
        // f_252529_ moves the ring out of that plane.
        pose.m_252781_(Axis.f_252529_.m_252977_(90F));
        ShinsooEnergyRenderer.renderRing(
                pose, consumer, radius, Math.max(0.014F, radius * 0.13F), color, alpha);
        pose.m_85849_();
    }

    /**
     * Maps (index, salt) deterministically into [0, 1], so the same drop gets the same values
     * every frame, and each salt gives a separate value for the same index.
     */
    private static float random01(final int index, final int salt) {
        int hash = index * 0x1F1F1F1F ^ salt * 0x45D9F3B;
        hash ^= hash >>> 16;
        hash *= 0x45D9F3B;
        hash ^= hash >>> 16;
        return (hash & Integer.MAX_VALUE) / (float) Integer.MAX_VALUE;
    }

    /**
     * Uses the same per-channel blend as ShinsooEnergyRenderer.mix; a weight of 0.86 toward white
     * keeps 14% of each original channel.
     */
    private static int mix(final int first, final int second, final float secondWeight) {
        float firstWeight = 1F - secondWeight;
        int red = Math.round((first >> 16 & 255) * firstWeight + (second >> 16 & 255) * secondWeight);
        int green = Math.round((first >> 8 & 255) * firstWeight + (second >> 8 & 255) * secondWeight);
        int blue = Math.round((first & 255) * firstWeight + (second & 255) * secondWeight);
        return red << 16 | green << 8 | blue;
    }

    @Override
    protected int m_6086_(final ShinsooRainEntity entity, final BlockPos position) {
        return 15;
    }

    @Override
    public ResourceLocation m_5478_(final ShinsooRainEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
