package br.com.zalrerix.tog.entity.alliance;

import javax.annotation.Nullable;

/**
 * An entity whose outline color is assigned per visual alliance.
 */
public interface AllianceOutlineParticipant {
    @Nullable
    AllianceOutlineKey allianceOutlineKey();

    int allianceOutlineColor();

    /**
     * Values are 0xRRGGBB; 0 means unassigned.
     */
    void setAllianceOutlineColor(int color);
}
