/*
 * Declares the per-player queries and resource operations that skill logic calls, each taking the
 * ServerPlayer it concerns. Positions and lineage come back as Optional, so an absent value is
 * expressed without null. consumeResources reports its outcome as a boolean, and refundResources
 * takes the same SkillCost type.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.character.StoryStage;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public interface SkillPlayerAdapter {
    Optional<ResourceLocation> primaryPosition(ServerPlayer player);

    Optional<ResourceLocation> secondaryPosition(ServerPlayer player);

    Optional<ResourceLocation> lineage(ServerPlayer player);

    boolean hasGift(ServerPlayer player, ResourceLocation giftId);

    StoryStage storyStage(ServerPlayer player);

    long positionXp(ServerPlayer player, ResourceLocation positionId);

    int shinsoo(ServerPlayer player);

    int stamina(ServerPlayer player);

    boolean storyAllows(ServerPlayer player, SkillDefinition definition);

    boolean testAllows(ServerPlayer player, SkillDefinition definition);

    boolean consumeResources(ServerPlayer player, SkillCost cost);

    void refundResources(ServerPlayer player, SkillCost cost);
}
