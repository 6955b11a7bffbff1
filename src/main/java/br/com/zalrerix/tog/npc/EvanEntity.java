/*
 * Evan's concrete story NPC: it supplies the "evan" character ID for contextual dialogue and
 * answers each interaction by playing one of two sounds at its own position.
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

/** Evan, a Floor One cameo story NPC. */
public final class EvanEntity extends AbstractStoryNpcEntity {
    public static final String CAMEO_TAG = "tog_ascension.floor_one.cameo.evan";

    public EvanEntity(EntityType<? extends EvanEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 48.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 24.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22278_, 0.35D);
    }

    @Override protected String characterId() { return "evan"; }

    @Override protected ChatFormatting dialogueColor() { return ChatFormatting.DARK_AQUA; }

    @Override
    protected void triggerInteractionAnimation(boolean characteristicGesture) {
        // The base class passes the player's m_6144_ result as this flag. True plays f_11725_ at
        // volume 0.25 and pitch 1.15; false plays f_12506_ at 0.20 and 1.0, both in
        // SoundSource.NEUTRAL.
        if (characteristicGesture) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11725_, SoundSource.NEUTRAL, 0.25F, 1.15F);
        } else {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12506_, SoundSource.NEUTRAL, 0.20F, 1.0F);
        }
    }
}
