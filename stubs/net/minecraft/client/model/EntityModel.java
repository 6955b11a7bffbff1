// Plain stand-in for Minecraft's net.minecraft.client.model.EntityModel: not the class itself; only what this mod uses.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** Base of entity models; the stand-in keeps only the posable parts. */
public class EntityModel<T extends Entity> {
    protected EntityModel() {
    }

    /** Poses the parts for the frame being drawn; a model without posable parts has nothing to set. */
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) { // setupAnim
    }
}
