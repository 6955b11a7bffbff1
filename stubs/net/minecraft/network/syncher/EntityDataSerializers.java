// Plain stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: not the class itself; only what this mod uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;

/**
 * These are plain fields. Minecraft's EntityDataSerializers also registers each serializer under a
 * numeric network id, and this stub does no such registration.
 */
public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>() { // INT
        @Override public void m_6856_(FriendlyByteBuf buf, Integer v) { buf.m_130130_(v); }
        @Override public Integer m_6709_(FriendlyByteBuf buf) { return buf.m_130242_(); }
    };
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>() { // FLOAT
        @Override public void m_6856_(FriendlyByteBuf buf, Float v) { buf.writeFloat(v); }
        @Override public Float m_6709_(FriendlyByteBuf buf) { return buf.readFloat(); }
    };
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>() { // STRING
        @Override public void m_6856_(FriendlyByteBuf buf, String v) { buf.m_130070_(v); }
        @Override public String m_6709_(FriendlyByteBuf buf) { return buf.m_130277_(); }
    };
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() { // BOOLEAN
        @Override public void m_6856_(FriendlyByteBuf buf, Boolean v) { buf.writeBoolean(v); }
        @Override public Boolean m_6709_(FriendlyByteBuf buf) { return buf.readBoolean(); }
    };
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = new EntityDataSerializer<>() { // OPTIONAL_UUID
        @Override public void m_6856_(FriendlyByteBuf buf, Optional<UUID> v) { buf.writeBoolean(v.isPresent()); v.ifPresent(buf::m_130077_); }
        @Override public Optional<UUID> m_6709_(FriendlyByteBuf buf) { return buf.readBoolean() ? Optional.of(buf.m_130259_()) : Optional.empty(); }
    };
}
