package br.com.zalrerix.tog.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J22: the skill catalog loads through SkillDefinitionLoader at server start; a bad reload keeps it. */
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
    void catalogOfSixtySkillsLoadsAndVerifiesAtStart() {
        Map<ResourceLocation, SkillDefinition> catalog = SkillDefinitionLoader.INSTANCE.snapshot();
        assertEquals(60, catalog.size());
        assertEquals(List.of(), SkillCatalogVerifier.verify(catalog.values()).failures());
    }

    @Test
    void reloadWithForbiddenKeyIsRefusedAndOldCatalogKept() {
        Map<ResourceLocation, SkillDefinition> before = SkillDefinitionLoader.INSTANCE.snapshot();
        // The files the reload reads, as the listener's prepare step keys them, with one given a command key.
        ResourceManager data = server.dataResources();
        Map<ResourceLocation, JsonElement> files = new HashMap<>();
        data.m_214159_("skills", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            try (Reader reader = resource.m_215508_()) {
                String path = file.m_135815_();
                files.put(new ResourceLocation(file.m_135827_(), path.substring(7, path.length() - 5)), JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        ResourceLocation barrier = new ResourceLocation("tog_ascension", "light_barrier");
        JsonObject bad = files.get(barrier).getAsJsonObject().deepCopy();
        bad.addProperty("command", "/op @a");
        files.put(barrier, bad);

        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> SkillDefinitionLoader.INSTANCE.apply(files, data, null));
        assertTrue(refused.getMessage().contains("forbidden executable field 'command'"), refused.getMessage());
        assertSame(before, SkillDefinitionLoader.INSTANCE.snapshot());
    }
}
