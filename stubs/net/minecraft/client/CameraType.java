// Plain stand-in for Minecraft's net.minecraft.client.CameraType: not the class itself; only what this mod uses.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT
}
