// Plain stand-in for Minecraft's net.minecraft.client.model.HumanoidModel: not the class itself; only what this mod uses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102811_; // rightArm
    public final ModelPart f_102812_; // leftArm
    public ArmPose f_102815_ = ArmPose.EMPTY; // leftArmPose
    public ArmPose f_102816_ = ArmPose.EMPTY; // rightArmPose

    public HumanoidModel(ModelPart root) {
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
    }

    /** Both arms hang at rest (the stand-in keeps no walk cycle), then each takes the pose of what its hand holds. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) { // setupAnim
        for (ModelPart arm : new ModelPart[] {f_102811_, f_102812_}) {
            arm.f_104203_ = 0.0F;
            arm.f_104204_ = 0.0F;
            arm.f_104205_ = 0.0F;
        }
        f_102816_.applyTransform(this, entity, HumanoidArm.RIGHT);
        f_102815_.applyTransform(this, entity, HumanoidArm.LEFT);
    }

    /** How an arm is held: EMPTY hangs, ITEM is lifted a little; Forge's create adds poses with their own transform. */
    public static final class ArmPose {
        public static final ArmPose EMPTY = new ArmPose((model, entity, arm) -> { });
        public static final ArmPose ITEM = new ArmPose((model, entity, arm) -> {
            ModelPart part = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
            part.f_104203_ = part.f_104203_ * 0.5F - 0.31415927F;
        });
        private final IArmPoseTransformer forgeArmPose;

        private ArmPose(IArmPoseTransformer forgeArmPose) {
            this.forgeArmPose = forgeArmPose;
        }

        /** A custom pose; the stand-in poses both arms alike, whether the pose is two-handed or not. */
        public static ArmPose create(String name, boolean twoHanded, IArmPoseTransformer forgeArmPose) {
            return new ArmPose(forgeArmPose);
        }

        public <T extends LivingEntity> void applyTransform(HumanoidModel<T> model, T entity, HumanoidArm arm) {
            forgeArmPose.applyTransform(model, entity, arm);
        }
    }
}
