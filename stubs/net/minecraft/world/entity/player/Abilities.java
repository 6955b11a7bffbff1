// Plain stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: not the class itself; only what this mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean f_35934_; // invulnerable
    public boolean f_35935_; // flying
    public boolean f_35936_; // mayfly
    public boolean f_35937_; // instabuild
    public boolean f_35938_ = true; // mayBuild

    /**
     * Writes no flySpeed or walkSpeed, and has no fields for them, unlike Minecraft, which saves
     * and loads both speeds.
     */
    public void m_35945_(CompoundTag tag) { // addSaveData
        CompoundTag a = new CompoundTag();
        a.m_128379_("invulnerable", this.f_35934_);
        a.m_128379_("flying", this.f_35935_);
        a.m_128379_("mayfly", this.f_35936_);
        a.m_128379_("instabuild", this.f_35937_);
        a.m_128379_("mayBuild", this.f_35938_);
        tag.m_128365_("abilities", a);
    }

    public void m_35950_(CompoundTag tag) { // loadSaveData
        if (!tag.m_128425_("abilities", 10)) return;
        CompoundTag a = tag.m_128469_("abilities");
        this.f_35934_ = a.m_128471_("invulnerable");
        this.f_35935_ = a.m_128471_("flying");
        this.f_35936_ = a.m_128471_("mayfly");
        this.f_35937_ = a.m_128471_("instabuild");
        if (a.m_128425_("mayBuild", 1)) this.f_35938_ = a.m_128471_("mayBuild");
    }
}
