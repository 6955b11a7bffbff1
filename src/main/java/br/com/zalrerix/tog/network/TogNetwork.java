/*
 * Registers every packet this mod exchanges on one Forge SimpleChannel, and provides static
 * helpers that send those packets. Server-side helpers address a single ServerPlayer through
 * PacketDistributor.PLAYER, and client-side helpers go out through sendToServer. register must run
 * before any send. Each registration takes the next number from a shared counter, so the order of
 * the registerMessage calls fixes the wire ids that client and server must agree on. Each message
 * class supplies its own encode, decode and handle methods; the helpers here only pick the
 * destination and, for snapshots, results and instructions, wrap the value in its message.
 */
package br.com.zalrerix.tog.network;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.admin.network.AdminMenuCancelC2S;
import br.com.zalrerix.tog.admin.network.AdminMenuCommitC2S;
import br.com.zalrerix.tog.admin.network.AdminMenuOpenS2C;
import br.com.zalrerix.tog.admin.network.AdminMenuResultS2C;
import br.com.zalrerix.tog.character.TowerPlayerSnapshot;
import br.com.zalrerix.tog.destiny.network.DestinyMenuCancelC2S;
import br.com.zalrerix.tog.destiny.network.DestinyMenuCommitC2S;
import br.com.zalrerix.tog.destiny.network.DestinyMenuOpenS2C;
import br.com.zalrerix.tog.destiny.network.DestinyMenuResultS2C;
import br.com.zalrerix.tog.dialogue.network.CloseDialogueS2C;
import br.com.zalrerix.tog.dialogue.network.DialogueAdvanceC2S;
import br.com.zalrerix.tog.dialogue.network.DialogueCancelC2S;
import br.com.zalrerix.tog.dialogue.network.DialogueChoiceC2S;
import br.com.zalrerix.tog.dialogue.network.OpenDialogueS2C;
import br.com.zalrerix.tog.dialogue.network.TitleCardS2C;
import br.com.zalrerix.tog.entity.regular.card.RegularCardDecisionC2S;
import br.com.zalrerix.tog.entity.regular.card.RegularCardOpenS2C;
import br.com.zalrerix.tog.skill.SkillStateSnapshot;
import br.com.zalrerix.tog.skill.SkillUseResult;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseCameraInstruction;
import br.com.zalrerix.tog.skill.network.AttributePointSpendC2S;
import br.com.zalrerix.tog.skill.network.LighthouseCameraAbortC2S;
import br.com.zalrerix.tog.skill.network.LighthouseCameraSessionS2C;
import br.com.zalrerix.tog.skill.network.LighthouseControlInputC2S;
import br.com.zalrerix.tog.skill.network.SkillAssignSlotC2S;
import br.com.zalrerix.tog.skill.network.SkillStateRequestC2S;
import br.com.zalrerix.tog.skill.network.SkillStateS2C;
import br.com.zalrerix.tog.skill.network.SkillUseResultS2C;
import br.com.zalrerix.tog.skill.network.SkillUseSlotC2S;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneInstruction;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunCutsceneAbortC2S;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunCutsceneInstructionS2C;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeCancelC2S;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeMoveC2S;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeStateS2C;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class TogNetwork {
    /**
     * The client and the server both accept only an exact string match with this value, so a peer
     * built with another value cannot join the channel. Change it whenever the registration order
     * or any payload layout changes.
     */
    private static final String PROTOCOL_VERSION = "16";

    /**
     * Built once, when the class is first initialized. The version supplier and both acceptance
     * predicates read the same constant, so the check is a plain equality on each side.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(TogAscension.id("main"))
            .networkProtocolVersion(() -> PROTOCOL_VERSION)
            .clientAcceptedVersions(PROTOCOL_VERSION::equals)
            .serverAcceptedVersions(PROTOCOL_VERSION::equals)
            .simpleChannel();

    /**
     * Discriminator counter. It starts at 0 and advances once per registerMessage, so the first
     * packet registered gets id 0 and the last of the thirty-one gets id 30.
     */
    private static int nextPacketId;
    /**
     * Becomes true only after every registration has run. While it is false, register will start
     * again from the current counter value.
     */
    private static boolean registered;

    private TogNetwork() {
    }

    /**
     * Synchronized, so two threads cannot both pass the flag check and register the same classes
     * twice. After the first full run, later calls return at once and leave nextPacketId
     * untouched.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }

        // Id 0. Inserting or moving a registration shifts the id of every packet after it, so new
        // packets belong at the end. The Optional direction limits each packet to the side named:
        // PLAY_TO_CLIENT messages are handled on the client, PLAY_TO_SERVER messages on the
        // server.
        CHANNEL.registerMessage(nextPacketId++, TowerPlayerSnapshotS2C.class,
                TowerPlayerSnapshotS2C::encode,
                TowerPlayerSnapshotS2C::decode,
                TowerPlayerSnapshotS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, AdminMenuOpenS2C.class,
                AdminMenuOpenS2C::encode,
                AdminMenuOpenS2C::decode,
                AdminMenuOpenS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, AdminMenuCommitC2S.class,
                AdminMenuCommitC2S::encode,
                AdminMenuCommitC2S::decode,
                AdminMenuCommitC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, AdminMenuCancelC2S.class,
                AdminMenuCancelC2S::encode,
                AdminMenuCancelC2S::decode,
                AdminMenuCancelC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, AdminMenuResultS2C.class,
                AdminMenuResultS2C::encode,
                AdminMenuResultS2C::decode,
                AdminMenuResultS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, DestinyMenuOpenS2C.class,
                DestinyMenuOpenS2C::encode,
                DestinyMenuOpenS2C::decode,
                DestinyMenuOpenS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, DestinyMenuCommitC2S.class,
                DestinyMenuCommitC2S::encode,
                DestinyMenuCommitC2S::decode,
                DestinyMenuCommitC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, DestinyMenuCancelC2S.class,
                DestinyMenuCancelC2S::encode,
                DestinyMenuCancelC2S::decode,
                DestinyMenuCancelC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, DestinyMenuResultS2C.class,
                DestinyMenuResultS2C::encode,
                DestinyMenuResultS2C::decode,
                DestinyMenuResultS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The skill packets, the lighthouse camera and control packets, the dialogue packets, the
        // card packets and the tic-tac-toe and cutscene packets follow the admin and destiny menus
        // in a fixed order. Each pair of S2C open or state packets and their C2S replies depends
        // on both sides running this same sequence.
        CHANNEL.registerMessage(nextPacketId++, SkillStateS2C.class,
                SkillStateS2C::encode,
                SkillStateS2C::decode,
                SkillStateS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, SkillStateRequestC2S.class,
                SkillStateRequestC2S::encode,
                SkillStateRequestC2S::decode,
                SkillStateRequestC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, AttributePointSpendC2S.class,
                AttributePointSpendC2S::encode,
                AttributePointSpendC2S::decode,
                AttributePointSpendC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, SkillAssignSlotC2S.class,
                SkillAssignSlotC2S::encode,
                SkillAssignSlotC2S::decode,
                SkillAssignSlotC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, SkillUseSlotC2S.class,
                SkillUseSlotC2S::encode,
                SkillUseSlotC2S::decode,
                SkillUseSlotC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, SkillUseResultS2C.class,
                SkillUseResultS2C::encode,
                SkillUseResultS2C::decode,
                SkillUseResultS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, LighthouseCameraSessionS2C.class,
                LighthouseCameraSessionS2C::encode,
                LighthouseCameraSessionS2C::decode,
                LighthouseCameraSessionS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, LighthouseCameraAbortC2S.class,
                LighthouseCameraAbortC2S::encode,
                LighthouseCameraAbortC2S::decode,
                LighthouseCameraAbortC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, LighthouseControlInputC2S.class,
                LighthouseControlInputC2S::encode,
                LighthouseControlInputC2S::decode,
                LighthouseControlInputC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, OpenDialogueS2C.class,
                OpenDialogueS2C::encode,
                OpenDialogueS2C::decode,
                OpenDialogueS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, DialogueAdvanceC2S.class,
                DialogueAdvanceC2S::encode,
                DialogueAdvanceC2S::decode,
                DialogueAdvanceC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, DialogueChoiceC2S.class,
                DialogueChoiceC2S::encode,
                DialogueChoiceC2S::decode,
                DialogueChoiceC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, DialogueCancelC2S.class,
                DialogueCancelC2S::encode,
                DialogueCancelC2S::decode,
                DialogueCancelC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, CloseDialogueS2C.class,
                CloseDialogueS2C::encode,
                CloseDialogueS2C::decode,
                CloseDialogueS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, TitleCardS2C.class,
                TitleCardS2C::encode,
                TitleCardS2C::decode,
                TitleCardS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, RegularCardOpenS2C.class,
                RegularCardOpenS2C::encode,
                RegularCardOpenS2C::decode,
                RegularCardOpenS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, RegularCardDecisionC2S.class,
                RegularCardDecisionC2S::encode,
                RegularCardDecisionC2S::decode,
                RegularCardDecisionC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, KhunTicTacToeStateS2C.class,
                KhunTicTacToeStateS2C::encode,
                KhunTicTacToeStateS2C::decode,
                KhunTicTacToeStateS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, KhunTicTacToeMoveC2S.class,
                KhunTicTacToeMoveC2S::encode,
                KhunTicTacToeMoveC2S::decode,
                KhunTicTacToeMoveC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, KhunTicTacToeCancelC2S.class,
                KhunTicTacToeCancelC2S::encode,
                KhunTicTacToeCancelC2S::decode,
                KhunTicTacToeCancelC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(nextPacketId++, KhunCutsceneInstructionS2C.class,
                KhunCutsceneInstructionS2C::encode,
                KhunCutsceneInstructionS2C::decode,
                KhunCutsceneInstructionS2C::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(nextPacketId++, KhunCutsceneAbortC2S.class,
                KhunCutsceneAbortC2S::encode,
                KhunCutsceneAbortC2S::decode,
                KhunCutsceneAbortC2S::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Set last, so if any registerMessage above throws, the flag stays false and the counter
        // keeps the ids already handed out.
        registered = true;
    }

    /**
     * Wraps the snapshot in its message here, so callers never build TowerPlayerSnapshotS2C
     * themselves. The supplier captures this player, and the packet goes only to that player's
     * connection.
     */
    public static void sendPlayerSnapshot(ServerPlayer player, TowerPlayerSnapshot snapshot) {
        CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new TowerPlayerSnapshotS2C(snapshot));
    }

    /**
     * The caller builds the message. This helper only routes it to the given player.
     */
    public static void sendAdminMenuOpen(ServerPlayer player, AdminMenuOpenS2C message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendAdminMenuResult(ServerPlayer player, AdminMenuResultS2C message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Client-side helper: sendToServer writes to the connection the local client currently holds,
     * so it belongs to client code during play.
     */
    public static void sendAdminMenuCommit(AdminMenuCommitC2S message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendAdminMenuCancel(AdminMenuCancelC2S message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendDestinyMenuOpen(ServerPlayer player, DestinyMenuOpenS2C message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendDestinyMenuResult(ServerPlayer player, DestinyMenuResultS2C message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendDestinyMenuCommit(DestinyMenuCommitC2S message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendDestinyMenuCancel(DestinyMenuCancelC2S message) {
        CHANNEL.sendToServer(message);
    }

    /**
     * Wraps the snapshot in SkillStateS2C and sends it to one player. sendSkillUseResult below
     * does the same for a SkillUseResult.
     */
    public static void sendSkillState(ServerPlayer player, SkillStateSnapshot snapshot) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SkillStateS2C(snapshot));
    }

    public static void sendSkillUseResult(ServerPlayer player, SkillUseResult result) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SkillUseResultS2C(result));
    }

    /**
     * The request carries no data from the caller; the server works out which player sent it from
     * the connection.
     */
    public static void requestSkillState() {
        CHANNEL.sendToServer(new SkillStateRequestC2S());
    }

    /**
     * The index goes out unchecked. Any range check on attributeIndex has to happen in the
     * packet's server-side handler.
     */
    public static void spendAttributePoint(int attributeIndex) {
        CHANNEL.sendToServer(new AttributePointSpendC2S(attributeIndex));
    }

    /**
     * Slot and skill id are forwarded exactly as given.
     */
    public static void sendSkillAssignment(int slot, ResourceLocation skillId) {
        CHANNEL.sendToServer(new SkillAssignSlotC2S(slot, skillId));
    }

    /**
     * Forwards the slot together with the caller's usePhaseId, so the server receives both values
     * in one packet.
     */
    public static void sendSkillUse(int slot, long usePhaseId) {
        CHANNEL.sendToServer(new SkillUseSlotC2S(slot, usePhaseId));
    }

    /**
     * Wraps the lighthouse instruction in a session message for one player.
     */
    public static void sendLighthouseCamera(ServerPlayer player, LighthouseCameraInstruction instruction) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new LighthouseCameraSessionS2C(instruction));
    }

    /**
     * The long nonce is sent back unchanged, so the server can match the abort to a session.
     */
    public static void sendLighthouseCameraAbort(long nonce) {
        CHANNEL.sendToServer(new LighthouseCameraAbortC2S(nonce));
    }

    /**
     * The seven values are passed positionally into LighthouseControlInputC2S. The five adjacent
     * floats would compile in any order, so a swapped argument here would move the wrong axis
     * without any error.
     */
    public static void sendLighthouseControl(
            long nonce,
            long sequence,
            float strafeSpeed,
            float verticalSpeed,
            float forwardSpeed,
            float yawDegrees,
            float pitchDegrees) {
        CHANNEL.sendToServer(new LighthouseControlInputC2S(
                nonce,
                sequence,
                strafeSpeed,
                verticalSpeed,
                forwardSpeed,
                yawDegrees,
                pitchDegrees));
    }

    /**
     * Pass-through: the dialogue message is built by the caller and delivered to the given player
     * only.
     */
    public static void sendOpenDialogue(ServerPlayer player, OpenDialogueS2C message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * The dialogue advance, choice and cancel helpers each forward a caller-built message to the
     * server unchanged.
     */
    public static void sendDialogueAdvance(DialogueAdvanceC2S message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendDialogueChoice(DialogueChoiceC2S message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendDialogueCancel(DialogueCancelC2S message) {
        CHANNEL.sendToServer(message);
    }

    /**
     * Sends the close message built by the caller to one player, just as sendOpenDialogue does.
     */
    public static void sendCloseDialogue(ServerPlayer player, CloseDialogueS2C message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendTitleCard(ServerPlayer player, TitleCardS2C message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Delivers a prebuilt card-open message. The player's answer comes back through
     * sendRegularCardDecision.
     */
    public static void sendRegularCard(ServerPlayer player, RegularCardOpenS2C message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendRegularCardDecision(RegularCardDecisionC2S message) {
        CHANNEL.sendToServer(message);
    }

    /**
     * Sends the caller's board state to one player. The player's moves and cancels go back through
     * the two helpers below.
     */
    public static void sendKhunTicTacToeState(ServerPlayer player, KhunTicTacToeStateS2C message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static void sendKhunTicTacToeMove(KhunTicTacToeMoveC2S message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendKhunTicTacToeCancel(KhunTicTacToeCancelC2S message) {
        CHANNEL.sendToServer(message);
    }

    /**
     * Wraps the cutscene instruction in its S2C message before sending.
     */
    public static void sendKhunCutscene(ServerPlayer player, KhunCutsceneInstruction instruction) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new KhunCutsceneInstructionS2C(instruction));
    }

    /**
     * This abort carries a UUID nonce, unlike the lighthouse abort, which carries a long.
     */
    public static void sendKhunCutsceneAbort(UUID nonce) {
        CHANNEL.sendToServer(new KhunCutsceneAbortC2S(nonce));
    }
}
