/*
 * Starts a server in GameTest mode, runs every registered GameTest and stops the server. It then
 * gathers each failure as a "name: failure" line, so one assertion reports every failure at once.
 * The last check counts distinct name prefixes before the first dot and expects 19; for example,
 * "a.x" and "a.y" count once.
 */
package br.com.zalrerix.tog.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's GameTest mode runs every GameTest of the mod on a GameTestServer, and each one passes. */
class GameTestModeTest {
    @Test
    void everyGameTestPasses(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(false);
        launcher.startServer(dir.resolve("world").toFile(), true);
        List<StandInLauncher.TestResult> results = launcher.runGameTests();
        // Stopping before the assertions means a failed check does not leave the server running.
        launcher.stop();

        String failures = results.stream().filter(result -> result.failure() != null)
                .map(result -> result.name() + ": " + result.failure()).collect(Collectors.joining("\n"));
        assertTrue(failures.isEmpty(), failures);
        // Each result name must contain a dot; otherwise indexOf gives -1 and substring throws.
        assertEquals(19, results.stream().map(result -> result.name().substring(0, result.name().indexOf('.'))).distinct().count());
    }
}
