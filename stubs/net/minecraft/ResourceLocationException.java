// Plain stand-in for Minecraft's net.minecraft.ResourceLocationException: not the class itself; only what this mod uses.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
