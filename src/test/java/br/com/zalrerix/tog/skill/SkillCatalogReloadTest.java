/*
 * Starts one server before all tests and stops it after them, with the world in a static temp
 * directory. The test copies a bundled skill file from the classpath, adds a "command" property,
 * and writes it into a world data pack at the same resource path so it overrides the bundled file.
 * An op then reloads. The test passes only if the reload reports 0, the loader's snapshot is the
 * very same map object, and a reload failure message reaches the op.
 */
package br.com.zalrerix.tog.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An op's /reload of a data pack with a forbidden skill file is refused and the loaded catalog kept. */
class SkillCatalogReloadTest {
    @TempDir static Path world;
    static StandInLauncher launcher;
    static MinecraftServer server;

    @BeforeAll
    static void boot() {
        launcher = StandInLauncher.load(true);
        server = launcher.startServer(world.resolve("world").toFile(), false);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void reloadWithForbiddenKeyIsRefusedAndOldCatalogKept() throws IOException {
        // The reference is kept to compare identity after the reload.
        Map<ResourceLocation, SkillDefinition> before = SkillDefinitionLoader.INSTANCE.snapshot();
        // A world data pack overrides one skill file with a command key; the op reloads the data packs.
        JsonObject bad;
        try (Reader reader = new InputStreamReader(SkillCatalogReloadTest.class.getResourceAsStream(
                "/data/tog_ascension/skills/light_barrier.json"), StandardCharsets.UTF_8)) {
            bad = JsonParser.parseReader(reader).getAsJsonObject();
        }
        bad.addProperty("command", "/op @a");
        // The datapacks folder of the world holds world data packs; the matching data path makes
        // this file replace the bundled light_barrier.json.
        Path file = world.resolve("world/datapacks/bad/data/tog_ascension/skills/light_barrier.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, bad.toString());
        // The op logs in only after the bad file is on disk, so the reload below picks it up.
        ServerPlayer admin = launcher.login("Admin", 4);

        // A result of 0 from the reload command is taken as refusal.
        assertEquals(0, launcher.runCommand(admin, "/reload"));
        // assertSame rather than assertEquals: even a reparse of identical content would fail, so
        // the loaded map itself must be kept.
        assertSame(before, SkillDefinitionLoader.INSTANCE.snapshot());
        assertTrue(admin.receivedMessages.stream()
                .anyMatch(m -> Component.Serializer.m_130703_(m.text()).contains("commands.reload.failure")));
    }
}
