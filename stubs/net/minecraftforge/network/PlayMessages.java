// Plain stand-in for Forge's net.minecraftforge.network.PlayMessages: not the class itself; only the entity spawn message.
package net.minecraftforge.network;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class PlayMessages {
    /** Snapshot of an entity taken when its spawn message is built. */
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final Entity entity;
        private final int entityId;
        private final UUID uuid;
        private final EntityType<?> type;
        private final double posX, posY, posZ;

        SpawnEntity(Entity entity) {
            this.entity = entity;
            this.entityId = entity.m_19879_(); // getId
            this.uuid = entity.m_20148_(); // getUUID
            this.type = entity.m_6095_(); // getType
            this.posX = entity.m_20185_(); // getX
            this.posY = entity.m_20186_(); // getY
            this.posZ = entity.m_20189_(); // getZ
        }

        /** Wire form: id, UUID, type key, then x, y, z as raw double bits. */
        @Override
        public void m_5779_(FriendlyByteBuf buf) { // write
            // Forge's message also carries rotation, velocity and any extra spawn data, and writes
            // the type as a registry id.
            buf.m_130130_(entityId); // writeVarInt
            buf.m_130077_(uuid); // writeUUID
            buf.m_130070_(String.valueOf(BuiltInRegistries.f_256780_.m_7981_(type))); // writeUtf, ENTITY_TYPE getKey
            buf.writeLong(Double.doubleToLongBits(posX));
            buf.writeLong(Double.doubleToLongBits(posY));
            buf.writeLong(Double.doubleToLongBits(posZ));
        }

        /** The stand-in client views the server's own level, so there is no client-side entity to create. */
        @Override
        public void m_5797_(ClientGamePacketListener listener) {} // handle

        public Entity getEntity() { return entity; }

        public int getEntityId() { return entityId; }

        public UUID getUuid() { return uuid; }

        public EntityType<?> getType() { return type; }

        public double getPosX() { return posX; }

        public double getPosY() { return posY; }

        public double getPosZ() { return posZ; }
    }
}
