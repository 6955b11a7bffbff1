/*
 * Keeps the Floor One cameo NPCs in place and hands out a bound Black March loan, using
 * FloorOneCameoSavedData as the ledger. Once the needed chunks and entities are loaded,
 * reconcileCameo finds the tagged Yuri and Evan in a search box, removes extra copies or spawns a
 * missing one, and records the surviving UUID. offerBlackMarch checks the player's stage,
 * dimension and origin and reserves a loan id. It looks for an item already bound to that id
 * before creating one, delivers to inventory, ender chest or a tagged drop, and then commits.
 * reconcileLoan commits a pending loan whose item is found, covering delivery that happened
 * without a commit.
 */
package br.com.zalrerix.tog.tower.floor.one.cameo;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.item.BlackMarchItem;
import br.com.zalrerix.tog.npc.AbstractStoryNpcEntity;
import br.com.zalrerix.tog.npc.EvanEntity;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.npc.YuriEntity;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.FloorOneArenaSavedData;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FloorOneCameoService {

    /**
     * Homes and search box are offsets from the arena anchor, and both homes lie inside the box: x
     * 7 and 11 within 0..16, y 1 within 0..16, z -27 and -23 within -32..-16.
     */
    public static final BlockPos YURI_HOME = FloorOneArenaSavedData.anchor().m_7918_(7, 1, -27);
    public static final BlockPos EVAN_HOME = FloorOneArenaSavedData.anchor().m_7918_(11, 1, -23);

    private static final int HOME_RADIUS = 5;
    /**
     * Marks a dropped loan item so findReservedLoan can pick it out among item entities in the
     * search box.
     */
    private static final String LOAN_DROP_TAG = "tog_ascension.floor_one.black_march_loan";
    private static final BlockPos CAMEO_SEARCH_MIN = FloorOneArenaSavedData.anchor().m_7918_(0, 0, -32);
    private static final BlockPos CAMEO_SEARCH_MAX = FloorOneArenaSavedData.anchor().m_7918_(16, 16, -16);
    private static final AABB CAMEO_SEARCH_BOUNDS = new AABB(CAMEO_SEARCH_MIN, CAMEO_SEARCH_MAX);
    private static final org.slf4j.Logger LOGGER =
            org.slf4j.LoggerFactory.getLogger(FloorOneCameoService.class);

    private FloorOneCameoService() {}

    public static void reconcileCameo(MinecraftServer server) {
        ServerLevel floor = server.m_129880_(TowerFloorKeys.FLOOR_ONE);
        // Nothing is spawned or checked until the chunk at Yuri's home and the entities of every
        // chunk in the search box are loaded, so the entity lookup cannot miss cameos that are
        // merely unloaded and spawn copies of them.
        if (floor == null || !floor.m_46805_(YURI_HOME) || !searchBoxEntitiesLoaded(floor)) {
            return;
        }

        FloorOneCameoSavedData data = FloorOneCameoSavedData.get(server);
        // While the ledger is blocked, no cameo is spawned, removed or recorded.
        if (data.blocked()) return;
        reconcileYuri(floor, data);
        reconcileEvan(floor, data);
    }

    /**
     * The reservation comes before delivery so the item can carry the loan id, and the commit
     * comes only after delivery succeeds. A failed delivery leaves the reservation pending, and
     * the next offer gets the same id back as PENDING.
     */
    public static void offerBlackMarch(ServerPlayer player, StoryStage stage) {
        if (!eligibleForLoan(player, stage)) return;
        FloorOneCameoSavedData ledger = FloorOneCameoSavedData.get(player.f_8924_);
        if (ledger.blocked()) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.black_march.unavailable")
                    .m_130940_(ChatFormatting.RED), false);
            return;
        }
        // Committed recipients are turned away here because reserveLoan would return their old id
        // as COMMITTED. If that item were no longer found, a second item bound to the same loan
        // would be delivered and commitLoan would still return true.
        if (ledger.recipient(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.black_march.already_loaned")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        FloorOneCameoSavedData.LoanReservation reservation = ledger.reserveLoan(player.m_20148_());
        UUID loanId = reservation.loanId();
        // A null id means BLOCKED, either from the ledger flag or from the tracked-player cap.
        if (loanId == null) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.black_march.unavailable")
                    .m_130940_(ChatFormatting.RED), false);
            return;
        }

        // A reserved loan may already have been handed out before the ledger was committed.
        java.util.Optional<DeliveryTarget> recovered = findReservedLoan(player, loanId);
        if (recovered.isPresent()) {
            commitAndNotify(player, ledger, loanId, recovered.get(), true);
            return;
        }

        ItemStack loan = new ItemStack(TogRegistries.BLACK_MARCH.get());
        // Binds the stack to this player and loan id so findReservedLoan can match it later.
        BlackMarchItem.bindLoan(loan, player.m_20148_(), loanId);
        DeliveryTarget deliveredTo = deliver(player, loan);
        // Nothing is committed on failure, and the reservation stays pending for a later offer.
        if (deliveredTo == DeliveryTarget.FAILED) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.black_march.delivery_failed")
                    .m_130940_(ChatFormatting.RED), false);
            return;
        }

        commitAndNotify(player, ledger, loanId, deliveredTo, false);
    }

    /**
     * Only commits and never delivers. If the pending item is not in the inventory, the ender
     * chest or a tagged drop in the search box, the reservation stays pending.
     */
    public static void reconcileLoan(ServerPlayer player) {
        FloorOneCameoSavedData ledger = FloorOneCameoSavedData.get(player.f_8924_);
        ledger.pendingLoan(player.m_20148_()).ifPresent(loanId ->
                findReservedLoan(player, loanId)
                        .ifPresent(target -> ledger.commitLoan(player.m_20148_(), loanId)));
    }

    /**
     * Scans every inventory slot and stops at the first Black March that isAuthorizedLoan accepts.
     */
    public static boolean hasAuthorizedBlackMarchInInventory(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() instanceof BlackMarchItem
                    && BlackMarchItem.isAuthorizedLoan(player, stack)) {
                return true;
            }
        }
        return false;
    }

    private static void reconcileYuri(ServerLevel floor, FloorOneCameoSavedData data) {
        // The recorded UUID counts only if it still resolves to a Yuri carrying the cameo tag;
        // otherwise retainSingle falls back to the tagged search.
        YuriEntity indexed = data.yuriUuid()
                .map(floor::m_8791_)
                .filter(YuriEntity.class::isInstance)
                .map(YuriEntity.class::cast)
                .filter(entity -> entity.m_19880_().contains("tog_ascension.floor_one.cameo.yuri"))
                .orElse(null);
        List<YuriEntity> tagged = floor.m_6443_(
                YuriEntity.class,
                CAMEO_SEARCH_BOUNDS,
                entity -> entity.m_19880_().contains("tog_ascension.floor_one.cameo.yuri")
        );
        YuriEntity retained = retainSingle(indexed, tagged, "Yuri");
        if (retained == null) {
            // Tag, home and m_21530_ are set before the entity is added so it joins the level
            // configured. configure below repeats them for cameos that were found rather than
            // spawned.
            retained = TogCharacterRegistries.YURI.get().m_20615_(floor);
            if (retained == null) {
                LOGGER.error("Unable to create the Floor One Yuri cameo.");
                return;
            }
            retained.m_7678_(YURI_HOME.m_123341_() + 0.5, YURI_HOME.m_123342_(), YURI_HOME.m_123343_() + 0.5,
                    -25.0F, 0.0F);
            retained.m_20049_("tog_ascension.floor_one.cameo.yuri");
            retained.setStoryHome(YURI_HOME, HOME_RADIUS);
            retained.m_21530_();
            // If adding fails, the UUID is not recorded, and the next reconcile retries.
            if (!floor.m_7967_(retained)) {
                LOGGER.error("Unable to add the Floor One Yuri cameo to the level.");
                return;
            }
        }
        configure(retained, YURI_HOME, "tog_ascension.floor_one.cameo.yuri");
        data.recordYuri(retained.m_20148_());
    }

    /**
     * Mirrors reconcileYuri for Evan, differing only in entity type, home, tag and spawn yaw.
     */
    private static void reconcileEvan(ServerLevel floor, FloorOneCameoSavedData data) {
        EvanEntity indexed = data.evanUuid()
                .map(floor::m_8791_)
                .filter(EvanEntity.class::isInstance)
                .map(EvanEntity.class::cast)
                .filter(entity -> entity.m_19880_().contains("tog_ascension.floor_one.cameo.evan"))
                .orElse(null);
        List<EvanEntity> tagged = floor.m_6443_(
                EvanEntity.class,
                CAMEO_SEARCH_BOUNDS,
                entity -> entity.m_19880_().contains("tog_ascension.floor_one.cameo.evan")
        );
        EvanEntity retained = retainSingle(indexed, tagged, "Evan");
        if (retained == null) {
            retained = TogCharacterRegistries.EVAN.get().m_20615_(floor);
            if (retained == null) {
                LOGGER.error("Unable to create the Floor One Evan cameo.");
                return;
            }
            retained.m_7678_(EVAN_HOME.m_123341_() + 0.5, EVAN_HOME.m_123342_(), EVAN_HOME.m_123343_() + 0.5,
                    -45.0F, 0.0F);
            retained.m_20049_("tog_ascension.floor_one.cameo.evan");
            retained.setStoryHome(EVAN_HOME, HOME_RADIUS);
            retained.m_21530_();
            if (!floor.m_7967_(retained)) {
                LOGGER.error("Unable to add the Floor One Evan cameo to the level.");
                return;
            }
        }
        configure(retained, EVAN_HOME, "tog_ascension.floor_one.cameo.evan");
        data.recordEvan(retained.m_20148_());
    }

    // Keeps the indexed entity (or the first tagged one by UUID) and discards every other tagged copy.
    private static <T extends Entity> T retainSingle(T indexed, List<T> tagged, String label) {
        // Sorting by UUID string makes the fallback choice stable between calls when no indexed
        // entity exists. For example, ids starting with 1 and 9 keep the one starting with 1.
        tagged.sort(java.util.Comparator.comparing(entity -> entity.m_20148_().toString()));
        T retained = indexed != null ? indexed : (tagged.isEmpty() ? null : tagged.get(0));
        for (T candidate : tagged) {
            // Compares by identity, so the indexed entity found again in the tagged list is
            // skipped. If the indexed entity lies outside the box, every tagged copy is removed.
            if (candidate == retained) continue;
            candidate.m_146870_();
            LOGGER.warn("Removed duplicate tagged Floor One cameo: {}.", label);
        }
        return retained;
    }

    private static boolean searchBoxEntitiesLoaded(ServerLevel floor) {
        // Shifting by 4 turns block coordinates into chunk coordinates. The box spans exactly 16
        // blocks per axis, so each axis always covers two chunks, giving four checks in all.
        for (int cx = CAMEO_SEARCH_MIN.m_123341_() >> 4; cx <= CAMEO_SEARCH_MAX.m_123341_() >> 4; cx++) {
            for (int cz = CAMEO_SEARCH_MIN.m_123343_() >> 4; cz <= CAMEO_SEARCH_MAX.m_123343_() >> 4; cz++) {
                if (!floor.m_143319_(ChunkPos.m_45589_(cx, cz))) return false;
            }
        }
        return true;
    }

    private static void configure(AbstractStoryNpcEntity entity, BlockPos home, String tag) {
        entity.m_20049_(tag);
        entity.setStoryHome(home, HOME_RADIUS);
        entity.m_21530_();
    }

    /**
     * Four stages qualify. The player must also be in the Floor One dimension, and the stored
     * origin must equal IRREGULAR_ORIGIN; a player without tower data fails.
     */
    private static boolean eligibleForLoan(ServerPlayer player, StoryStage stage) {
        boolean appropriateStage =
                stage == StoryStage.HEADON_INTRO
                        || stage == StoryStage.POSITIONS_CHOSEN
                        || stage == StoryStage.F1_TEST_READY
                        || stage == StoryStage.F1_TEST_ACTIVE;
        return appropriateStage
                && player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)
                && TowerPlayerService.find(player)
                .flatMap(ITowerPlayerData::originId)
                .filter(TowerPlayerService.IRREGULAR_ORIGIN::equals)
                .isPresent();
    }

    /**
     * Searches the inventory first, then the ender chest, then tagged drops in the search box.
     * Drops are checked only while the player is on Floor One, because the lookup uses the
     * player's current level.
     */
    private static java.util.Optional<DeliveryTarget> findReservedLoan(ServerPlayer player, UUID loanId) {
        if (containsLoan(player.m_150109_(), player.m_20148_(), loanId)) {
            return java.util.Optional.of(DeliveryTarget.INVENTORY);
        }
        if (containsLoan(player.m_36327_(), player.m_20148_(), loanId)) {
            return java.util.Optional.of(DeliveryTarget.ENDER_CHEST);
        }
        if (player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)) {
            boolean dropped = !player.m_284548_().m_6443_(
                    ItemEntity.class,
                    CAMEO_SEARCH_BOUNDS,
                    entity -> entity.m_19880_().contains(LOAN_DROP_TAG)
                            && BlackMarchItem.matchesLoan(entity.m_32055_(), player.m_20148_(), loanId)
            ).isEmpty();
            if (dropped) return java.util.Optional.of(DeliveryTarget.DROP);
        }
        return java.util.Optional.empty();
    }

    private static boolean containsLoan(Container inventory, UUID ownerId, UUID loanId) {
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (BlackMarchItem.matchesLoan(inventory.m_8020_(slot), ownerId, loanId)) return true;
        }
        return false;
    }

    // Tries the inventory, then the ender chest, then drops the item at the player's feet.
    private static DeliveryTarget deliver(ServerPlayer player, ItemStack stack) {
        if (player.m_36356_(stack)) return DeliveryTarget.INVENTORY;
        ItemStack remainder = player.m_36327_().m_19173_(stack);
        if (remainder.m_41619_()) return DeliveryTarget.ENDER_CHEST;
        ItemEntity dropped = player.m_36176_(remainder, false);
        if (dropped == null) return DeliveryTarget.FAILED;
        // Tagging lets findReservedLoan count the drop as delivered. A drop that ends up outside
        // the search box, or one checked while the player is off Floor One, is not found by that
        // lookup.
        dropped.m_266426_(player.m_20148_());
        dropped.m_20049_(LOAN_DROP_TAG);
        return DeliveryTarget.DROP;
    }

    private static void commitAndNotify(ServerPlayer player, FloorOneCameoSavedData ledger,
                                        UUID loanId, DeliveryTarget target, boolean recovered) {
        // commitLoan returns false when the ledger is blocked or the pending id differs. Nothing
        // is rolled back, so the item stays where it was delivered.
        if (!ledger.commitLoan(player.m_20148_(), loanId)) {
            LOGGER.error("Black March loan delivery for {} exists but its recipient ledger did not commit.",
                    player.m_36316_().getName());
            player.m_5661_(Component.m_237115_("message.tog_ascension.black_march.delivery_failed")
                    .m_130940_(ChatFormatting.RED), false);
            return;
        }
        player.m_284548_().m_8767_(ParticleTypes.f_123808_, player.m_20185_(), player.m_20186_() + 1,
                player.m_20189_(), 30, 0.5D, 0.5D, 0.5D, 0.2D);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 1.2F);
        // The target's translation key is nested as an argument of the delivered or recovered
        // message.
        player.m_5661_(Component.m_237110_(
                recovered
                        ? "message.tog_ascension.black_march.recovered"
                        : "message.tog_ascension.black_march.delivered",
                Component.m_237115_(target.translationKey())
        ).m_130940_(ChatFormatting.GOLD), false);
    }

    /**
     * Each value carries the translation key that tells the player where the loan ended up.
     */
    private enum DeliveryTarget {
        INVENTORY("message.tog_ascension.black_march.target.inventory"),
        ENDER_CHEST("message.tog_ascension.black_march.target.ender_chest"),
        DROP("message.tog_ascension.black_march.target.drop"),
        FAILED("message.tog_ascension.black_march.target.failed");

        private final String translationKey;

        DeliveryTarget(String translationKey) {
            this.translationKey = translationKey;
        }

        private String translationKey() {
            return this.translationKey;
        }
    }
}
