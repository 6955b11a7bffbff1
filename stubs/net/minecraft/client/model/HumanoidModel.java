// Plain stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: not the class itself; only what this mod uses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    /**
     * Only the arms are held here; Minecraft's model also holds the head, hat, body and legs.
     */
    public final ModelPart f_102811_; // rightArm
    public final ModelPart f_102812_; // leftArm

    public HumanoidModel(ModelPart root) {
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
    }
}
