/*
 * Runs the invitation where a Rachel NPC offers a player entry to the tower, from spawning her
 * beside a new player, through the dialogue, to recording the answer. Login and interaction both
 * read the player's stored profile and either resume an accepted entry by asking for a floor-one
 * transfer or, while the invitation is still pending, link one Rachel to that player. Opening the
 * dialogue records a Session in ACTIVE, and the later choice or cancel handlers act only if that
 * session still exists. Each session is keyed by the player's UUID, so one player has at most one
 * open invitation.
 */
package br.com.zalrerix.tog.entry;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.InvitationState;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.dialogue.DialogueSequence;
import br.com.zalrerix.tog.dialogue.network.OpenDialogueS2C;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;
import br.com.zalrerix.tog.tower.floor.one.FloorOneTransferService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class RachelEntryService {
    public static final String SEQUENCE_ID = "rachel_tower_invitation";
    public static final String ACCEPT_CHOICE = "enter_with_rachel";
    public static final String DECLINE_CHOICE = "take_invitation";
    /**
     * 64 is a squared distance, so the reach is 8 blocks; comparing squared values avoids a square
     * root.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 64.0D;
    /**
     * Maps a player's UUID to the Rachel they were shown the dialogue by; opening it again
     * replaces the earlier entry.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Eight spawn candidates tried in order: 3 blocks along each axis first, then the four
     * diagonals at (2, 2), about 2.83 blocks away.
     */
    private static final int[][] OFFSETS = { {3, 0}, {-3, 0}, {0, 3}, {0, -3}, {2, 2}, {-2, 2}, {2, -2}, {-2, -2} };

    private RachelEntryService() {
    }

    /**
     * Checks the accepted state before the pending one, so a player who accepted but never reached
     * floor one is sent again at login.
     */
    public static void reconcileOnLogin(ServerPlayer player) {
        Optional<ITowerPlayerData> profile = TowerPlayerService.find(player);
        if (profile.isEmpty()) {
            return;
        }
        if (profile.get().storyStage() == StoryStage.REGULAR_RACHEL_ENTRY_ACCEPTED
                && profile.get().invitationState() == InvitationState.ACCEPTED) {
            FloorOneTransferService.request(player);
            return;
        }
        if (!isPending(profile.get())) {
            return;
        }
        ensureInitialRachel(player, profile.get());
    }

    public static boolean tryInteract(TowerIconEntity rachel, ServerPlayer player) {
        if (rachel.profile() != TowerIconProfile.RACHEL) {
            return false;
        }
        Optional<ITowerPlayerData> profile = TowerPlayerService.find(player);
        if (profile.isEmpty()) {
            return false;
        }
        // An accepted player resumes the transfer only through the Rachel that carries their own
        // UUID as owner.
        if (profile.get().storyStage() == StoryStage.REGULAR_RACHEL_ENTRY_ACCEPTED
                && profile.get().invitationState() == InvitationState.ACCEPTED
                && rachel.initialRachelOwner().filter(player.m_20148_()::equals).isPresent()) {
            FloorOneTransferService.request(player);
            return true;
        }
        if (!isPending(profile.get())) {
            return false;
        }
        // Another player's initial Rachel consumes the click and shows a waiting message rather
        // than opening the dialogue.
        if (rachel.isInitialRachel() && rachel.initialRachelOwner().filter(player.m_20148_()::equals).isEmpty()) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.rachel.waiting_for_someone_else"), true);
            return true;
        }
        Optional<UUID> linkedId = profile.get().initialRachelId();
        // A player already linked to a different Rachel gets false here, so this Rachel does
        // nothing for them.
        if (linkedId.isPresent() && !linkedId.get().equals(rachel.m_20148_())) {
            return false;
        }
        // With no link yet, the first pending Rachel clicked becomes this player's. If binding
        // fails the click is still consumed, but no dialogue opens.
        if (linkedId.isEmpty()) {
            if (!TowerPlayerService.bindInitialRachel(player, rachel.m_20148_())) {
                return true;
            }
            rachel.markInitialRachel(player.m_20148_());
        }
        open(player, rachel);
        return true;
    }

    /**
     * Returns false only when there is no session or the sequence is someone else's. A wrong step
     * or unknown choice returns true and keeps the session open for a valid answer.
     */
    public static boolean handleDialogueChoice(ServerPlayer player, String sequenceId, int stepIndex, String choiceId) {
        Session session = ACTIVE.get(player.m_20148_());
        if (session == null || !SEQUENCE_ID.equals(sequenceId)) {
            return false;
        }
        if (stepIndex != 0 || (!ACCEPT_CHOICE.equals(choiceId) && !DECLINE_CHOICE.equals(choiceId))) {
            return true;
        }
        TowerIconEntity rachel = validRachel(player, session.rachelId());
        if (rachel == null) {
            ACTIVE.remove(player.m_20148_());
            player.m_5661_(Component.m_237115_("message.tog_ascension.rachel.too_far"), true);
            return true;
        }
        // Removing the session before acting means a repeated choice packet finds nothing and
        // returns false.
        ACTIVE.remove(player.m_20148_());
        if (ACCEPT_CHOICE.equals(choiceId)) {
            if (!TowerPlayerService.acceptRachelEntry(player)) {
                return true;
            }
            // The initial Rachel is removed only if acceptance was stored and the transfer request
            // succeeded, so a failed transfer leaves her for the login retry.
            if (FloorOneTransferService.request(player) && rachel.isInitialRachel()) {
                rachel.m_146870_();
            }
            return true;
        }
        if (TowerPlayerService.declineRachelEntry(player) && rachel.isInitialRachel()) {
            rachel.m_146870_();
        }
        return true;
    }

    public static void cancel(UUID playerId) {
        ACTIVE.remove(playerId);
    }

    public static boolean handleDialogueCancel(ServerPlayer player, String sequenceId) {
        if (SEQUENCE_ID.equals(sequenceId) && ACTIVE.containsKey(player.m_20148_())) {
            ACTIVE.remove(player.m_20148_());
            return true;
        }
        return false;
    }

    public static void clearAll() {
        ACTIVE.clear();
    }

    private static boolean isPending(ITowerPlayerData profile) {
        // Pending means the profile schema is supported, the initial spawn is prepared, and the
        // invitation is neither issued nor answered while the story is still at SPAWNED.
        return profile.schemaSupported() && profile.initialSpawnPrepared() && !profile.invitationIssued()
                && profile.invitationState() == InvitationState.NOT_ISSUED
                && profile.storyStage() == StoryStage.SPAWNED;
    }

    private static void ensureInitialRachel(ServerPlayer player, ITowerPlayerData profile) {
        ServerLevel level = player.m_20194_().m_129783_();
        // A stored link never leads to a new spawn, even if that entity is missing, dead or owned
        // by someone else. Only a live owned Rachel is moved closer.
        if (profile.initialRachelId().isPresent()) {
            Entity linked = level.m_8791_(profile.initialRachelId().orElseThrow());
            if (linked instanceof TowerIconEntity rachel && rachel.m_6084_()
                    && rachel.profile() == TowerIconProfile.RACHEL
                    && rachel.initialRachelOwner().filter(player.m_20148_()::equals).isPresent()) {
                moveLinkedRachelBesidePlayerIfNeeded(level, player, rachel);
                return;
            }
            return;
        }
        // New Rachels are spawned only while the player is in the Level.f_46428_ dimension.
        if (!player.m_284548_().m_46472_().equals(Level.f_46428_)) {
            return;
        }
        TowerIconEntity rachel = TogCharacterRegistries.RACHEL.get().m_20615_(level);
        if (rachel == null) {
            return;
        }
        BlockPos spawn = findSurfaceBesidePlayer(level, player.m_20183_());
        if (spawn == null) {
            return;
        }
        // Centres her on the chosen block and turns her yaw 180 degrees from the player's.
        rachel.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D,
                player.m_146908_() + 180.0F, 0.0F);
        if (!level.m_45756_(rachel, rachel.m_20191_())) {
            return;
        }
        // The owner is set before the entity is added. If the profile bind then fails, the entity
        // is removed so no Rachel is left owned but unlinked.
        rachel.markInitialRachel(player.m_20148_());
        if (!level.m_7967_(rachel)) {
            return;
        }
        if (!TowerPlayerService.bindInitialRachel(player, rachel.m_20148_())) {
            rachel.m_146870_();
        }
    }

    private static BlockPos findSurfaceBesidePlayer(ServerLevel level, BlockPos playerPos) {
        for (int[] offset : OFFSETS) {
            int x = playerPos.m_123341_() + offset[0];
            int z = playerPos.m_123343_() + offset[1];
            // Taking the higher of the two heightmaps puts the feet above leaves as well as
            // terrain.
            int y = Math.max(level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                    level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z));
            BlockPos feet = new BlockPos(x, y, z);
            BlockPos floor = feet.m_7495_();
            BlockState floorState = level.m_8055_(floor);
            // The floor needs a sturdy top face. The floor, feet and head blocks must hold no
            // fluid, and the feet and head blocks no collision shape. If none of the eight offsets
            // passes, the result is null.
            if (level.m_45527_(feet) && floorState.m_60783_(level, floor, Direction.UP)
                    && floorState.m_60819_().m_76178_()
                    && level.m_8055_(feet).m_60819_().m_76178_()
                    && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    && level.m_8055_(feet.m_7494_()).m_60819_().m_76178_()
                    && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()) {
                return feet;
            }
        }
        return null;
    }

    private static void moveLinkedRachelBesidePlayerIfNeeded(ServerLevel level, ServerPlayer player, TowerIconEntity rachel) {
        // She is moved only in that dimension, and only when more than 8 blocks away.
        if (!player.m_284548_().m_46472_().equals(Level.f_46428_)
                || player.m_20280_(rachel) <= MAX_INTERACTION_DISTANCE_SQUARED) {
            return;
        }
        BlockPos spawn = findSurfaceBesidePlayer(level, player.m_20183_());
        if (spawn == null) {
            return;
        }
        double oldX = rachel.m_20185_();
        double oldY = rachel.m_20186_();
        double oldZ = rachel.m_20189_();
        rachel.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D,
                player.m_146908_() + 180.0F, 0.0F);
        // If the new spot collides, her saved coordinates and current rotation are restored.
        if (!level.m_45756_(rachel, rachel.m_20191_())) {
            rachel.m_7678_(oldX, oldY, oldZ, rachel.m_146908_(), rachel.m_146909_());
        }
    }

    private static TowerIconEntity validRachel(ServerPlayer player, UUID entityId) {
        // The lookup uses the player's current level, so a Rachel elsewhere yields null. So does
        // one that is dead, out of reach, or another player's initial Rachel.
        Entity entity = player.m_284548_().m_8791_(entityId);
        if (!(entity instanceof TowerIconEntity rachel)
                || rachel.profile() != TowerIconProfile.RACHEL
                || !rachel.m_6084_()
                || player.m_20280_(rachel) > MAX_INTERACTION_DISTANCE_SQUARED) {
            return null;
        }
        if (rachel.isInitialRachel()
                && rachel.initialRachelOwner().filter(player.m_20148_()::equals).isEmpty()) {
            return null;
        }
        return rachel;
    }

    private static void open(ServerPlayer player, TowerIconEntity rachel) {
        DialogueSequence.Step step = new DialogueSequence.Step(
                DialogueSequence.Speaker.RACHEL,
                "dialogue.tog_ascension.rachel.invitation",
                "talk_cautious",
                "minecraft:block.amethyst_block.resonate",
                List.of(),
                List.of(
                        new DialogueSequence.Choice(ACCEPT_CHOICE, "dialogue.tog_ascension.rachel.choice.enter"),
                        new DialogueSequence.Choice(DECLINE_CHOICE, "dialogue.tog_ascension.rachel.choice.invitation")
                )
        );
        DialogueSequence.Sequence sequence = new DialogueSequence.Sequence(SEQUENCE_ID, List.of(step), null);
        // The session is recorded before the packet is sent, so a reply for this one-step
        // sequence, answered at step 0, finds it.
        ACTIVE.put(player.m_20148_(), new Session(rachel.m_20148_()));
        TogNetwork.sendOpenDialogue(player, new OpenDialogueS2C(sequence));
    }

    /**
     * Holds only the Rachel's entity UUID. The entity is looked up again when the choice arrives.
     */
    private record Session(UUID rachelId) {
    }
}
