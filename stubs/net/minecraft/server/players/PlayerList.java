// Plain stand-in for Minecraft's net.minecraft.server.players.PlayerList: not the class itself; only what this mod uses.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.LocalNetwork;

/** The online players, their saved data (world/playerdata/<uuid>.dat) and operator levels. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();
    private final File playerData;

    public PlayerList(MinecraftServer server, File worldFolder) {
        this.server = server;
        this.playerData = new File(worldFolder, "playerdata");
    }

    public MinecraftServer m_7873_() { return server; } // getServer
    /**
     * This is a read-only view; Minecraft returns its live, mutable player list.
     */
    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); } // getPlayers
    @Nullable public ServerPlayer m_11259_(UUID id) { return byUuid.get(id); } // getPlayer
    public int m_11309_() { return players.size(); } // getPlayerCount

    @Nullable public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Host: operator level of a player (0 when not an operator). */
    public int permissionLevel(UUID id) { return opLevels.getOrDefault(id, 0); }
    public void setPermissionLevel(UUID id, int level) { if (level <= 0) opLevels.remove(id); else opLevels.put(id, level); } // host

    /**
     * Host: logs a player in. Saved data (with its dimension) is loaded if present, the player is added
     * to its level, then PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(ServerPlayer player) {
        File f = file(player.m_20148_());
        if (f.exists()) {
            try {
                CompoundTag tag = NbtIo.m_128937_(f);
                ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
                ServerLevel level = dim == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
                if (level != null) player.setLevel(level);
                player.m_20258_(tag);
            } catch (IOException e) {
                // A read failure aborts the login here; Minecraft logs it and lets the player join
                // with fresh data.
                throw new UncheckedIOException(e);
            }
        }
        players.add(player);
        byUuid.put(player.m_20148_(), player);
        ((ServerLevel) player.m_9236_()).addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Host: logs a player out: PlayerLoggedOutEvent, save, then removal from its level. */
    public void m_11286_(ServerPlayer player) { // remove
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        ((ServerLevel) player.m_9236_()).removeEntityForTransfer(player);
        players.remove(player);
        byUuid.remove(player.m_20148_());
    }

    /**
     * Replaces a dead (or End-leaving) player with a new ServerPlayer at its respawn point (or the world
     * spawn): restoreFrom, PlayerEvent.Clone, then PlayerRespawnEvent.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) { // respawn
        ((ServerLevel) old.m_9236_()).removeEntityForTransfer(old);
        players.remove(old);
        ServerLevel level = server.m_129880_(old.m_8963_());
        BlockPos pos = old.m_8961_();
        float angle = old.m_8962_();
        // The stored respawn point is used with no check that its bed or anchor still stands,
        // unlike Minecraft, which falls back to world spawn when the block is gone.
        if (level == null || pos == null) {
            level = server.m_129783_();
            pos = level.m_220360_();
            angle = level.m_220361_();
        }
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.f_8906_ = old.f_8906_; // the connection (and a local client bound to it) moves to the new player
        if (LocalNetwork.localClientPlayer() == old) LocalNetwork.setLocalClientPlayer(fresh);
        fresh.m_9015_(old, keepEverything);
        fresh.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, angle, 0.0F);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        players.add(fresh);
        byUuid.put(fresh.m_20148_(), fresh);
        level.addPlayer(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }

    public void m_11302_() { for (ServerPlayer p : players) save(p); } // saveAll

    private File file(UUID id) { return new File(playerData, id + ".dat"); }

    private void save(ServerPlayer player) {
        CompoundTag tag = player.m_20240_(new CompoundTag());
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        try {
            playerData.mkdirs();
            NbtIo.m_128944_(tag, file(player.m_20148_()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
