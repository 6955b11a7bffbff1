// Plain stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: not the class itself; only what this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import net.minecraft.world.phys.AABB;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    /** Emits the 12 edges of the box as line pairs (24 vertices) through the pose. */
    public static void m_109646_(PoseStack poseStack, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) { // renderLineBox
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        double[] xs = {box.f_82288_, box.f_82291_};
        double[] ys = {box.f_82289_, box.f_82292_};
        double[] zs = {box.f_82290_, box.f_82293_};
        for (int axis = 0; axis < 3; axis++) {
            for (int a = 0; a < 2; a++) {
                for (int b = 0; b < 2; b++) {
                    double[] from = new double[3];
                    double[] to = new double[3];
                    int u = (axis + 1) % 3;
                    int v = (axis + 2) % 3;
                    double[][] bounds = {xs, ys, zs};
                    from[axis] = bounds[axis][0];
                    to[axis] = bounds[axis][1];
                    from[u] = to[u] = bounds[u][a];
                    from[v] = to[v] = bounds[v][b];
                    float nx = axis == 0 ? 1 : 0, ny = axis == 1 ? 1 : 0, nz = axis == 2 ? 1 : 0;
                    consumer.m_252986_(pose, (float) from[0], (float) from[1], (float) from[2]).m_85950_(red, green, blue, alpha).m_252939_(normal, nx, ny, nz).m_5752_();
                    consumer.m_252986_(pose, (float) to[0], (float) to[1], (float) to[2]).m_85950_(red, green, blue, alpha).m_252939_(normal, nx, ny, nz).m_5752_();
                }
            }
        }
    }
}
