/*
 * Writes Dev's player file by hand with a schema-6 profile before any server exists, then starts
 * the server and logs Dev in. Migration, client sync, copying on respawn and saving are then
 * checked in that order. Each stage reads state left by the one before: the first snapshot's
 * revision is compared after respawn, and the file written at the start is read back after stop.
 */
package br.com.zalrerix.tog.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.network.TowerPlayerSnapshotInbox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A schema-6 profile saved in Dev's player file (Floor Two chapter 3, rank 3) is migrated on login to schema 9
 * (two Floor Two phases paid: rank 5, 10 points) and synced to the client as TowerPlayerSnapshotS2C; after death
 * the respawned player keeps it (and the client hears of it); on stop it is saved back as schema 9.
 */
class TowerPlayerProfileTest {
    @Test
    void oldProfileIsMigratedSyncedCopiedOnRespawnAndSaved(@TempDir Path dir) throws Exception {
        File world = dir.resolve("world").toFile();
        // An offline player's UUID is the name-based UUID of "OfflinePlayer:" plus the name, so
        // this matches the id the server gives Dev and makes it load this file.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        File playerFile = new File(world, "playerdata/" + id + ".dat");
        CompoundTag profile = new CompoundTag();
        profile.m_128405_("dataVersion", 6);
        profile.m_128359_("storyStage", "f2_chapter_3");
        profile.m_128379_("invitationIssued", true);
        profile.m_128359_("originId", "tog_ascension:towerborn");
        // These position ids come back as the synced primary and the copied secondary, showing
        // migration keeps them.
        profile.m_128359_("primaryPositionId", "tog_ascension:scout");
        profile.m_128359_("secondaryPositionId", "tog_ascension:wave_controller");
        profile.m_128405_("rank", 3);
        writePlayer(playerFile, profile);

        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(world, false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(2);
        // Two ticks after login give the snapshot time to arrive; latest() holds the newest one
        // received.
        TowerPlayerSnapshot synced = TowerPlayerSnapshotInbox.latest().orElseThrow();
        assertEquals(id, synced.playerId());
        assertEquals(9, synced.dataVersion());
        assertEquals(StoryStage.F2_CHAPTER_3, synced.storyStage());
        assertEquals(5, synced.rank());
        assertEquals(10, synced.unspentAttributePoints());
        assertEquals(Optional.of(new ResourceLocation("tog_ascension", "scout")), synced.primaryPositionId());
        // The migrated profile must not unlock overworld tower powers.
        assertFalse(synced.overworldTowerPowersUnlocked());

        // The 1000.0F hit must leave Dev dead, checked next, before the respawn call.
        dev.m_6469_(dev.m_269291_().m_269264_(), 1000.0F);
        assertFalse(dev.m_6084_());
        // The returned player is a different object, so any profile on it had to be copied across
        // on respawn.
        ServerPlayer respawned = launcher.server().m_6846_().m_11236_(dev, false);
        launcher.tick(2);
        assertNotSame(dev, respawned);
        ITowerPlayerData copied = TowerPlayerService.find(respawned).orElseThrow();
        assertEquals(StoryStage.F2_CHAPTER_3, copied.storyStage());
        assertEquals(Optional.of(new ResourceLocation("tog_ascension", "wave_controller")), copied.secondaryPositionId());
        // A syncRevision above the first snapshot's shows a newer snapshot was sent for the
        // respawned player.
        assertTrue(TowerPlayerSnapshotInbox.latest().orElseThrow().syncRevision() > synced.syncRevision(),
                "the client never heard of the respawned player's profile");

        launcher.stop();
        // Stopping the server writes the player back to the same file, under the same ForgeCaps
        // key writePlayer used.
        CompoundTag saved = NbtIo.m_128937_(playerFile).m_128469_("ForgeCaps").m_128469_("tog_ascension:player_data");
        assertEquals(9, saved.m_128451_("dataVersion"));
        assertEquals(5, saved.m_128451_("rank"));
        assertEquals("f2_chapter_3", saved.m_128461_("storyStage"));
    }

    /**
     * Builds the smallest player tag this test loads: Dimension set to the overworld and the
     * profile under ForgeCaps and tog_ascension:player_data. mkdirs is needed because the world
     * folder does not exist yet.
     */
    private static void writePlayer(File file, CompoundTag profile) throws Exception {
        CompoundTag caps = new CompoundTag();
        caps.m_128365_("tog_ascension:player_data", profile);
        CompoundTag player = new CompoundTag();
        player.m_128359_("Dimension", "minecraft:overworld");
        player.m_128365_("ForgeCaps", caps);
        file.getParentFile().mkdirs();
        NbtIo.m_128944_(player, file);
    }
}
