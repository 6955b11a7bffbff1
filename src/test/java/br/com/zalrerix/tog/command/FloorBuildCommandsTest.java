/*
 * Writes a Floor Two build save marked BLOCKED with one conflict into the world's data folder
 * before the server starts. An admin then runs retry, and a build command reports already_running.
 * The test polls status every 100 ticks until the phase reads ready or blocked, and expects ready.
 * phaseOf reads the phase out of the JSON of the last chat message.
 */
package br.com.zalrerix.tog.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBuildSavedData;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoInfiniteBlueprint;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A world whose Floor Two build was saved BLOCKED (the startup preload skips it) is retried
 * by an admin and then advances over ticks, with no restart, until /tog floor two status says READY.
 */
class FloorBuildCommandsTest {
    @Test
    void retriedFloorTwoBuildAdvancesToReady(@TempDir Path root) throws Exception {
        File world = root.resolve("world").toFile();
        // Both version fields take the code's current constants, so the only unusual value in the
        // save is the BLOCKED phase.
        CompoundTag build = new CompoundTag();
        build.m_128405_("dataVersion", IncrementalFloorBuildSavedData.DATA_VERSION);
        build.m_128405_("blueprintVersion", FloorTwoInfiniteBlueprint.BLUEPRINT_VERSION);
        build.m_128359_("phase", "BLOCKED");
        build.m_128356_("conflicts", 1L);
        CompoundTag file = new CompoundTag();
        file.m_128365_("data", build);
        new File(world, "data").mkdirs();
        // The compound is nested under "data" and written to
        // data/tog_ascension_floor_two_build.dat before startServer reads the world.
        NbtIo.m_128944_(file, new File(world, "data/tog_ascension_floor_two_build.dat"));

        StandInLauncher launcher = StandInLauncher.load(false);
        launcher.startServer(world, false);
        ServerPlayer dev = launcher.login("Dev", 4);
        assertEquals("blocked", phaseOf(launcher, dev));
        assertEquals(1, launcher.runCommand(dev, "/tog floor two retry"));
        assertEquals(1, launcher.runCommand(dev, "/tog floor two build"));
        // The build request made right after retry must report already_running, so retry has
        // already restarted the job.
        assertTrue(json(last(dev)).contains("command.tog_ascension.floor.build.already_running"));

        String phase = phaseOf(launcher, dev);
        // Polling stops at 6000 ticks or at either end phase; a job that falls back to blocked
        // ends the loop early and fails the check below.
        for (int ticks = 0; ticks < 6000 && !phase.equals("ready") && !phase.equals("blocked"); ticks += 100) {
            launcher.tick(100);
            phase = phaseOf(launcher, dev);
        }
        assertEquals("ready", phase);
        launcher.stop();
    }

    /**
     * Takes the text between the phase key prefix and the next quote, e.g.
     * "command.tog_ascension.floor.phase.ready\"" gives "ready".
     */
    private static String phaseOf(StandInLauncher launcher, ServerPlayer dev) {
        assertEquals(1, launcher.runCommand(dev, "/tog floor two status"));
        String text = json(last(dev));
        String marker = "command.tog_ascension.floor.phase.";
        int start = text.indexOf(marker) + marker.length();
        return text.substring(start, text.indexOf('"', start));
    }

    private static Component last(ServerPlayer dev) {
        return dev.receivedMessages.get(dev.receivedMessages.size() - 1).text();
    }

    /**
     * Serializing to JSON keeps translation keys in the text, which is what phaseOf and the
     * already_running check search for.
     */
    private static String json(Component component) {
        return Component.Serializer.m_130703_(component);
    }
}
