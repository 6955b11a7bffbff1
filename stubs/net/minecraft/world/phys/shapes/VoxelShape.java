// Plain stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: not the class itself; only what this mod uses.
// Here a shape is simply a list of boxes in block-local coordinates (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); } // isEmpty
    public List<AABB> m_83299_() { return boxes; } // toAabbs
}
