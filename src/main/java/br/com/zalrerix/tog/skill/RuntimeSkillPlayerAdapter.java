/*
 * Gives skill code per-player facts from two stores. Positions, lineage, gifts and story stage
 * come from the tower profile found by TowerPlayerService. Position XP, shinsoo, stamina and
 * resource spending go through the server's SkillPlayerSavedData, keyed by a per-player id.
 * Profile lookups fall back to empty, false or SPAWNED when no profile exists. storyAllows gates
 * each skill tier behind a minimum story stage by comparing ranks from a fixed stage ordering.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class RuntimeSkillPlayerAdapter implements SkillPlayerAdapter {
    public static final RuntimeSkillPlayerAdapter INSTANCE = new RuntimeSkillPlayerAdapter();
    /**
     * Rank of each stage for storyAllows; several stages share a rank (the three invitation and
     * echo stages all sit at 2), so they count as equal progress.
     */
    private static final Map<StoryStage, Integer> STORY_ORDER = storyOrder();

    private RuntimeSkillPlayerAdapter() { }

    @Override
    public Optional<ResourceLocation> primaryPosition(ServerPlayer player) {
        return data(player).flatMap(ITowerPlayerData::primaryPositionId);
    }

    @Override
    public Optional<ResourceLocation> secondaryPosition(ServerPlayer player) {
        return data(player).flatMap(ITowerPlayerData::secondaryPositionId);
    }

    @Override
    public Optional<ResourceLocation> lineage(ServerPlayer player) {
        return data(player).flatMap(ITowerPlayerData::lineageId);
    }

    @Override
    public boolean hasGift(ServerPlayer player, ResourceLocation giftId) {
        return data(player).map(profile -> profile.innateGiftIds().contains(giftId)).orElse(false);
    }

    @Override
    public StoryStage storyStage(ServerPlayer player) {
        // A player without a profile is treated as SPAWNED, rank 0, so storyAllows denies every
        // tier.
        return data(player).map(ITowerPlayerData::storyStage).orElse(StoryStage.SPAWNED);
    }

    @Override
    public long positionXp(ServerPlayer player, ResourceLocation positionId) {
        // A Position with no stored entry reads as zero XP.
        return saved(player).view(player.m_20148_()).positionXp().getOrDefault(positionId, 0L);
    }

    @Override
    public int shinsoo(ServerPlayer player) { return saved(player).view(player.m_20148_()).shinsoo(); }

    @Override
    public int stamina(ServerPlayer player) { return saved(player).view(player.m_20148_()).stamina(); }

    @Override
    public boolean storyAllows(ServerPlayer player, SkillDefinition definition) {
        StoryStage current = storyStage(player);
        // The switch covers all five tiers with no default, so a new tier constant fails to
        // compile here until it is mapped to a stage.
        StoryStage required = switch (definition.tier()) {
            case I -> StoryStage.POSITIONS_CHOSEN;
            case II -> StoryStage.F2_CHAPTER_1;
            case III -> StoryStage.F2_CHAPTER_3;
            case IV -> StoryStage.F3_TEST_ACTIVE;
            case V -> StoryStage.F3_PASSED;
        };
        // An unranked current stage counts as 0 and an unranked required stage as
        // Integer.MAX_VALUE, so a missing rank denies. Example: F2_CHAPTER_2 (12) against tier
        // III's F2_CHAPTER_3 (13) is denied, while F2_PASSED (14) is allowed.
        return STORY_ORDER.getOrDefault(current, 0) >= STORY_ORDER.getOrDefault(required, Integer.MAX_VALUE);
    }

    @Override
    public boolean testAllows(ServerPlayer player, SkillDefinition definition) {
        // Only living, non-spectator players may cast.
        return !player.m_5833_() && player.m_6084_();
    }

    @Override
    public boolean consumeResources(ServerPlayer player, SkillCost cost) {
        // Delegates to the saved data's consume for this player's id and returns its answer
        // unchanged.
        return saved(player).consume(player.m_20148_(), cost);
    }

    @Override
    public void refundResources(ServerPlayer player, SkillCost cost) {
        saved(player).refund(player.m_20148_(), cost);
    }

    public void regenerate(ServerPlayer player) { saved(player).regenerate(player.m_20148_()); }
    private Optional<ITowerPlayerData> data(ServerPlayer player) { return TowerPlayerService.find(player); }
    private SkillPlayerSavedData saved(ServerPlayer player) {
        // The saved data is looked up from the player's server on each call rather than cached, so
        // the singleton holds no per-server state.
        return SkillPlayerSavedData.get(player.m_20194_());
    }

    private static Map<StoryStage, Integer> storyOrder() {
        Map<StoryStage, Integer> order = new EnumMap<>(StoryStage.class);
        order.put(StoryStage.SPAWNED, 0);
        order.put(StoryStage.ORIGIN_SEEDED_AND_HIDDEN, 1);
        order.put(StoryStage.TOWERBORN_INVITATION_DELIVERED, 2);
        order.put(StoryStage.IRREGULAR_GATE_ECHO_DELIVERED, 2);
        order.put(StoryStage.IRREGULAR_INVITATION_DELIVERED, 2);
        order.put(StoryStage.REGULAR_RACHEL_ENTRY_ACCEPTED, 3);
        order.put(StoryStage.GATE_DISCOVERED, 3);
        order.put(StoryStage.PULLED_TO_F1, 4);
        order.put(StoryStage.HEADON_INTRO, 5);
        order.put(StoryStage.DESTINY_REVEALED, 6);
        order.put(StoryStage.POSITIONS_CHOSEN, 7);
        order.put(StoryStage.F1_TEST_READY, 8);
        order.put(StoryStage.F1_TEST_ACTIVE, 9);
        order.put(StoryStage.F1_CHARACTER_PENDING, 9);
        order.put(StoryStage.F1_PASSED, 10);
        order.put(StoryStage.F2_CHAPTER_1, 11);
        order.put(StoryStage.F2_CHAPTER_2, 12);
        order.put(StoryStage.F2_CHAPTER_3, 13);
        order.put(StoryStage.F2_PASSED, 14);
        order.put(StoryStage.REGULAR_CITY_UNLOCKED, 15);
        order.put(StoryStage.F3_TEST_ACTIVE, 16);
        order.put(StoryStage.F3_PASSED, 17);
        order.put(StoryStage.VERTICAL_SLICE_COMPLETE, 18);
        // Map.copyOf yields an unmodifiable map, so the ordering cannot change after class
        // initialisation.
        return Map.copyOf(order);
    }
}
