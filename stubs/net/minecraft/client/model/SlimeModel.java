// Plain stand-in for Minecraft's net.minecraft.client.model.SlimeModel: not the class itself; only what this mod uses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class SlimeModel<T extends Entity> extends EntityModel<T> {
    /**
     * The root is ignored here, unlike Minecraft, which keeps it.
     */
    public SlimeModel(ModelPart root) {
    }
}
