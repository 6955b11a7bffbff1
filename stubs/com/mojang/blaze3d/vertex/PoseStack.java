// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: not the class itself; only what this mod uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A real stack of pose/normal matrices (joml); push/pop must stay balanced. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85836_() { // pushPose
        Pose top = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85849_() { // popPose
        if (stack.size() <= 1) throw new IllegalStateException("PoseStack underflow");
        stack.removeLast();
    }

    public Pose m_85850_() { // last
        return stack.getLast();
    }

    public void m_85837_(double x, double y, double z) { // translate
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) { // translate
        stack.getLast().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) { // scale
        Pose top = stack.getLast();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) top.normal.scale(-1.0F);
            return;
        }
        // For unequal factors, Minecraft also multiplies the normal by the cube root of x·y·z;
        // this stub scales the normal by 1/x, 1/y and 1/z alone.
        top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void m_252781_(Quaternionf rotation) { // mulPose
        Pose top = stack.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() { // pose
            return pose;
        }

        public Matrix3f m_252943_() { // normal
            return normal;
        }
    }
}
