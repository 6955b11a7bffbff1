// Plain stand-in for Forge's net.minecraftforge.client.IArmPoseTransformer: not the class itself; only what this mod uses.
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** What a custom arm pose does to one arm of the model, after the model's own animation setup. */
@FunctionalInterface
public interface IArmPoseTransformer {
    void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
}
