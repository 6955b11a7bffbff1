// Plain stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: not the class itself; only what this mod uses.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** A server-side player; the stand-in has no network connection (f_8906_ stays null). */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_; // server
    @Nullable public Object f_8906_; // connection: none in the stand-in
    public final ServerPlayerGameMode f_8941_; // gameMode
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    @Nullable private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) this.m_9236_(); } // serverLevel
    @Override public MinecraftServer m_20194_() { return this.f_8924_; } // getServer

    // ---- game mode / permissions ----
    @Override public boolean m_7500_() { return this.f_8941_.m_9290_() == GameType.CREATIVE; } // isCreative
    @Override public boolean m_5833_() { return this.f_8941_.m_9290_() == GameType.SPECTATOR; } // isSpectator
    @Override public boolean m_20310_(int level) { return this.f_8924_.m_6846_().permissionLevel(this.m_20148_()) >= level; } // hasPermissions: the op list

    // ---- messages ----
    public void m_213846_(Component message) { this.receiveMessage(message, false); } // sendSystemMessage

    // ---- teleport / respawn ----
    /** Moves this player (the same object) to the level and place; posts PlayerChangedDimensionEvent when the level changes. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { // teleportTo
        this.m_8127_();
        ResourceKey<Level> from = this.m_9236_().m_46472_();
        boolean changed = level != this.m_9236_();
        // Posts no EntityTravelToDimensionEvent first, so unlike Forge nothing can cancel a level
        // change here.
        this.changeLevel(level, x, y, z, yRot, xRot);
        if (changed) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.m_46472_()));
    }

    /**
     * Posts no PlayerSetSpawnEvent, so unlike Forge the change can't be cancelled.
     */
    public void m_9158_(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) { // setRespawnPosition
        if (pos == null) { this.respawnPosition = null; this.respawnDimension = Level.f_46428_; this.respawnAngle = 0.0F; this.respawnForced = false; return; }
        // Only the position decides the set-spawn message here. Minecraft also sends it when the
        // position is the same but the dimension differs.
        if (sendMessage && !pos.equals(this.respawnPosition)) this.m_213846_(Component.m_237115_("block.minecraft.set_spawn"));
        this.respawnDimension = dimension; this.respawnPosition = pos; this.respawnAngle = angle; this.respawnForced = forced;
    }
    @Nullable public BlockPos m_8961_() { return this.respawnPosition; } // getRespawnPosition
    public ResourceKey<Level> m_8963_() { return this.respawnDimension; } // getRespawnDimension
    public float m_8962_() { return this.respawnAngle; } // getRespawnAngle

    /** Copies what survives a respawn (keepEverything: a non-death copy) from the old player object. */
    public void m_9015_(ServerPlayer old, boolean keepEverything) { // restoreFrom
        // Ignores the keepInventory game rule: after a death the inventory never carries over
        // here, while Minecraft copies it when that rule is on.
        if (keepEverything) {
            for (int i = 0; i < old.m_150109_().m_6643_(); i++) this.m_150109_().m_6836_(i, old.m_150109_().m_8020_(i));
            this.m_150109_().f_35977_ = old.m_150109_().f_35977_;
            this.m_21153_(old.m_21223_());
        }
        for (int i = 0; i < old.m_36327_().m_6643_(); i++) this.m_36327_().m_6836_(i, old.m_36327_().m_8020_(i));
        this.f_8941_.m_143473_(old.f_8941_.m_9290_());
        this.respawnDimension = old.respawnDimension; this.respawnPosition = old.respawnPosition;
        this.respawnAngle = old.respawnAngle; this.respawnForced = old.respawnForced;
        this.m_19880_().addAll(old.m_19880_());
        if (old.getPersistentData().m_128425_("PlayerPersisted", 10)) // Forge keeps this sub-tag across respawns
            this.getPersistentData().m_128365_("PlayerPersisted", old.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
    }

    // ---- save / load ----
    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", this.f_8941_.m_9290_().ordinal());
        if (this.respawnPosition != null) {
            tag.m_128405_("SpawnX", this.respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", this.respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", this.respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", this.respawnForced);
            tag.m_128350_("SpawnAngle", this.respawnAngle);
            tag.m_128359_("SpawnDimension", this.respawnDimension.m_135782_().toString());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        if (tag.m_128425_("playerGameType", 99)) this.f_8941_.m_143473_(GameType.values()[Math.max(0, Math.min(3, tag.m_128451_("playerGameType")))]);
        if (tag.m_128425_("SpawnX", 99)) {
            this.respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            this.respawnForced = tag.m_128471_("SpawnForced");
            this.respawnAngle = tag.m_128457_("SpawnAngle");
            if (tag.m_128441_("SpawnDimension"))
                this.respawnDimension = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(tag.m_128461_("SpawnDimension")));
        }
    }
}
