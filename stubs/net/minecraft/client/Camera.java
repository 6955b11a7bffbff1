// Plain stand-in for Minecraft's net.minecraft.client.Camera: not the class itself; only what this mod uses.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The camera position the stand-in client sets before a render stage. */
public class Camera {
    private final Vec3 position;

    public Camera(Vec3 position) {
        this.position = position;
    }

    public Vec3 m_90583_() { // getPosition
        return position;
    }
}
