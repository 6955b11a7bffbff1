package br.com.zalrerix.tog.skill.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.skill.SkillClientInbox;
import br.com.zalrerix.tog.skill.SkillStateSnapshot;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** J25: pressing K sends SkillStateRequestC2S and the answer brings the skill catalog to the client. */
class SkillStateRequestTest {
    @Test
    void skillKeyBringsBackTheCatalog(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            SkillClientInbox.clear();
            Minecraft client = Minecraft.m_91087_();
            client.key(GLFW.GLFW_KEY_K, GLFW.GLFW_PRESS, 0);
            client.key(GLFW.GLFW_KEY_K, GLFW.GLFW_RELEASE, 0);
            assertTrue(SkillClientInbox.latest().isEmpty());
            launcher.tick(2);
            SkillStateSnapshot state = SkillClientInbox.latest().orElseThrow();
            assertEquals(dev.m_20148_(), state.playerId());
            assertFalse(state.definitions().isEmpty());
        } finally {
            launcher.stop();
        }
    }
}
