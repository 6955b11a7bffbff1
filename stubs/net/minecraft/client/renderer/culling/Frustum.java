// Plain stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: not the class itself; only what this mod uses.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

import net.minecraft.world.phys.AABB;

/** The view volume of a camera (joml frustum test), relative to the camera position set by prepare. */
public class Frustum {
    private final FrustumIntersection intersection;
    /**
     * Nothing sets these, so boxes are tested as if the camera sat at the origin.
     */
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f pose, Matrix4f projection) {
        this.intersection = new FrustumIntersection(new Matrix4f(projection).mul(pose));
    }

    public boolean m_113029_(AABB box) { // isVisible
        return intersection.testAab((float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY), (float) (box.f_82290_ - camZ),
                (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY), (float) (box.f_82293_ - camZ));
    }
}
