/*
 * Runs the launcher's data generation into a temporary folder and requires the generated empty
 * structure template to match the copy under src/main/resources byte for byte, so any change to
 * either copy must be made to both.
 */
package br.com.zalrerix.tog.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's data mode writes the GameTest template the mod ships. */
class FoundationDataProvidersTest {
    @Test
    void dataModeWritesTheShippedEmptyTemplate(@TempDir Path output) throws Exception {
        StandInLauncher.runData(output);

        // One relative path is resolved against both the source resources and the output folder,
        // so it names both copies being compared.
        Path template = Path.of("data", "tog_ascension", "structures", "empty.nbt");
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/resources").resolve(template)),
                Files.readAllBytes(output.resolve(template)));
    }
}
