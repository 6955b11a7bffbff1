package br.com.zalrerix.tog.tower.floor.two.sea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBattleSavedData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18: the hunt's lumenfish dims once a participant comes within its evasion range. */
class LumenfishEvasionTest {
    @Test
    void lumenfishDimsWhenItsEvasionGoalStarts(@TempDir Path dir) throws Exception {
        File world = dir.resolve("world").toFile();
        // Dev's saved profile stands at Floor Two chapter 3, the sea trial's stage.
        CompoundTag profile = new CompoundTag();
        profile.m_128405_("dataVersion", 9);
        profile.m_128359_("storyStage", "f2_chapter_3");
        CompoundTag caps = new CompoundTag();
        caps.m_128365_("tog_ascension:player_data", profile);
        CompoundTag player = new CompoundTag();
        player.m_128359_("Dimension", "minecraft:overworld");
        player.m_128365_("ForgeCaps", caps);
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
        new File(world, "playerdata").mkdirs();
        NbtIo.m_128944_(player, new File(world, "playerdata/" + id + ".dat"));

        StandInLauncher launcher = StandInLauncher.load(true);
        MinecraftServer server = launcher.startServer(world, false);
        ServerPlayer dev = launcher.login("Dev", 4);
        // Dev joins the Floor Two battle; a sea ledger naming Dev under that battle admits Dev to the
        // sea, and the service runs the session: briefing, sea build, then the hunt in the arena.
        launcher.tick();
        FloorTwoSeaSavedData sea = FloorTwoSeaSavedData.get(server);
        assertTrue(sea.startOrJoin(FloorTwoBattleSavedData.get(server).battleId(), List.of(id), 0L));
        for (int tick = 0; tick < 3000 && sea.phase() != FloorTwoSeaSavedData.Phase.HUNT; tick++) launcher.tick();
        assertEquals(FloorTwoSeaSavedData.Phase.HUNT, sea.phase());
        launcher.tick(41); // the residents, lumenfish included, are reconciled every 40 ticks
        ServerLevel floor = server.m_129880_(TowerFloorKeys.FLOOR_TWO);
        FloorTwoSeaShinheuhEntity fish = assertInstanceOf(FloorTwoSeaShinheuhEntity.class,
                floor.m_8791_(FloorTwoSeaRules.residentId(sea.sessionId(), SeaShinheuhKind.SHINSU_LUMENFISH, 0)));
        assertFalse(fish.isLumenDimmed());

        // Dev swims up to 6 blocks of the fish: its evasion goal starts and the fish dims.
        dev.m_6021_(fish.m_20185_(), fish.m_20186_(), fish.m_20189_() - 6.0);
        launcher.tick(3);
        assertTrue(fish.isLumenDimmed());
        launcher.stop();
    }
}
