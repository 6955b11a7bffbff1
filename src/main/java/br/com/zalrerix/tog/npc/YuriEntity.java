/*
 * Defines a story NPC that fills three character hooks of AbstractStoryNpcEntity: an id string, a
 * dialogue colour and a sound played on interaction. Its static attribute builder is finished with
 * m_22265_ and registered for the YURI type by YuriEvanEntityAttributes.
 */
package br.com.zalrerix.tog.npc;

import net.minecraft.ChatFormatting;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public final class YuriEntity extends AbstractStoryNpcEntity {
    public static final String CAMEO_TAG = "tog_ascension.floor_one.cameo.yuri";

    public YuriEntity(EntityType<? extends YuriEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Returns a new builder from Mob.m_21552_ with five attribute values added, so each call
     * yields an independent set for registration.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 80.0)
                .m_22268_(Attributes.f_22279_, 0.28)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22278_, 0.6);
    }

    @Override
    protected String characterId() {
        return "yuri";
    }

    @Override
    protected ChatFormatting dialogueColor() {
        return ChatFormatting.DARK_RED;
    }

    @Override
    protected void triggerInteractionAnimation(boolean characteristicGesture) {
        // The early return keeps the two sounds exclusive: the gesture plays f_11851_ at volume
        // 0.25 and pitch 1.2, any other interaction plays f_12508_ at 0.2 and 1.05, both at the
        // entity's position.
        if (characteristicGesture) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11851_, SoundSource.NEUTRAL, 0.25F, 1.2F);
            return;
        }

        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                SoundEvents.f_12508_, SoundSource.NEUTRAL, 0.2F, 1.05F);
    }
}
