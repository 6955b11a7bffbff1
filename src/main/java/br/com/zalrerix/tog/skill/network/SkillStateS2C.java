/*
 * Full snapshot of a player's skill-facing state, sent from server to client as one flat run of
 * fields in a fixed order. encode writes the snapshot fields in sequence, and decode reads them
 * back in the same sequence. decode checks every count, range, string set and identifier, throwing
 * DecoderException at the first bad value, so a malformed packet never reaches SkillClientInbox.
 * Paired helpers keep repeated shapes identical on both sides: ids, optional ids and id-to-long
 * maps. Any field added to encode needs a matching read at the same position in decode.
 */
package br.com.zalrerix.tog.skill.network;

import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.skill.SkillClientInbox;
import br.com.zalrerix.tog.skill.SkillDefinitionSummary;
import br.com.zalrerix.tog.skill.SkillStateSnapshot;
import br.com.zalrerix.tog.skill.SkillTier;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record SkillStateS2C(
    SkillStateSnapshot snapshot
) {
    /**
     * decode enforces these caps: ids and keys up to 256, source and lore strings up to 32, at
     * most 128 definitions, and at most 512 entries in the unlocked set and in each long map.
     */
    private static final int MAX_ID_LENGTH =
        256;
    private static final int MAX_KEY_LENGTH =
        256;
    private static final int MAX_STATUS_LENGTH =
        32;
    private static final int MAX_SKILLS =
        128;
    private static final int MAX_ENTRIES =
        512;
    public static void encode(
        SkillStateS2C message,
        FriendlyByteBuf buffer
    ) {
        SkillStateSnapshot value =
            message.snapshot;
        // encode validates nothing. A server value outside decode's ranges, such as shinsoo above
        // 1,000,000 or a maxShinsoo of 0, produces a packet the client rejects.
        buffer.m_130077_(value.playerId());
        buffer.m_130103_(value.revision());
        buffer.m_130130_(value.shinsoo());
        buffer.m_130130_(
            value.maxShinsoo()
        );
        buffer.m_130130_(value.stamina());
        buffer.m_130130_(
            value.maxStamina()
        );
        buffer.m_130130_(value.rank());
        buffer.m_130103_(
            value.generalXp()
        );
        // The count written is the list size, but decode requires exactly 9, so any other
        // attribute count fails on the client.
        buffer.m_130130_(
            value.attributes().size()
        );
        value.attributes().forEach(
            buffer::m_130130_
        );
        buffer.m_130130_(
            value.unspentAttributePoints()
        );
        // The stage id is capped at 64 here and in decode.
        buffer.m_130072_(
            value.storyStage().id(),
            64
        );
        writeOptionalId(
            buffer,
            value.primaryPosition()
        );
        writeOptionalId(
            buffer,
            value.secondaryPosition()
        );
        writeOptionalId(
            buffer,
            value.lineageId()
        );
        // decode accepts at most 8 gifts.
        buffer.m_130130_(
            value.innateGiftIds().size()
        );
        value.innateGiftIds().forEach(
            id -> writeId(buffer, id)
        );
        writeOptionalId(
            buffer,
            value.shinsooQualityId()
        );
        writeLongMap(
            buffer,
            value.positionXp()
        );
        buffer.m_130130_(
            value.unlocked().size()
        );
        value.unlocked().forEach(
            id -> writeId(buffer, id)
        );
        // No count is written for the loadout. decode always reads exactly 9 flag-and-id pairs, so
        // the loadout must hold 9 entries for every later field to line up.
        for (ResourceLocation skill : value.loadout()) {
            buffer.writeBoolean(skill != null);
            if (skill != null) {
                writeId(buffer, skill);
            }
        }
        writeLongMap(
            buffer,
            value.cooldownRemaining()
        );
        buffer.m_130130_(
            value.definitions().size()
        );
        for (
            SkillDefinitionSummary definition
            : value.definitions()
        ) {
            writeId(buffer, definition.id());
            // decode accepts only "position" or "family" as the source. Lore is length-capped but
            // not checked against a fixed set.
            buffer.m_130072_(
                definition
                    .displayNameKey(),
                MAX_KEY_LENGTH
            );
            buffer.m_130072_(
                definition.source(),
                MAX_STATUS_LENGTH
            );
            buffer.m_130072_(
                definition.loreStatus(),
                MAX_STATUS_LENGTH
            );
            writeId(
                buffer,
                definition.positionId()
            );
            buffer.m_130130_(
                definition.slot()
            );
            // decode parses this string with SkillTier.valueOf, so it succeeds only when id()
            // equals a SkillTier constant name.
            buffer.m_130072_(
                definition.tier().id(),
                8
            );
            buffer.m_130103_(
                definition.xpRequirement()
            );
            buffer.m_130130_(
                definition.cooldownTicks()
            );
            buffer.m_130130_(
                definition.shinsooCost()
            );
            buffer.m_130130_(
                definition.staminaCost()
            );
            writeOptionalId(
                buffer,
                definition
                    .weaponRequirementTag()
            );
        }
    }

    public static SkillStateS2C decode(
        FriendlyByteBuf buffer
    ) {
        UUID playerId =
            buffer.m_130259_();
        // Each bounded call throws a message naming its field. For example, maxShinsoo 0 throws
        // "maxShinsoo outside bounds" while shinsoo 0 passes. No check relates shinsoo to
        // maxShinsoo.
        long revision = nonNegative(
            buffer.m_130258_(),
            "revision"
        );
        int shinsoo = bounded(
            buffer.m_130242_(),
            0,
            1_000_000,
            "shinsoo"
        );
        int maxShinsoo = bounded(
            buffer.m_130242_(),
            1,
            1_000_000,
            "maxShinsoo"
        );
        int stamina = bounded(
            buffer.m_130242_(),
            0,
            1_000_000,
            "stamina"
        );
        int maxStamina = bounded(
            buffer.m_130242_(),
            1,
            1_000_000,
            "maxStamina"
        );
        int rank = bounded(
            buffer.m_130242_(),
            0,
            1_000_000,
            "rank"
        );
        long generalXp = nonNegative(
            buffer.m_130258_(),
            "generalXp"
        );
        // Minimum and maximum are both 9, so this is a fixed-size check even though the count
        // still travels on the wire.
        int attributeCount = bounded(
            buffer.m_130242_(),
            9,
            9,
            "attributeCount"
        );
        java.util.List<Integer> attributes =
            new java.util.ArrayList<>(
                attributeCount
            );
        for (
            int index = 0;
            index < attributeCount;
            index++
        ) {
            attributes.add(bounded(
                buffer.m_130242_(),
                0,
                1_000_000,
                "attribute"
            ));
        }
        int unspentAttributePoints =
            bounded(
                buffer.m_130242_(),
                0,
                1_000_000,
                "unspentAttributePoints"
            );
        StoryStage storyStage =
            StoryStage.fromId(
                buffer.m_130136_(64)
            );
        Optional<ResourceLocation>
            primaryPosition =
                readOptionalId(buffer);
        Optional<ResourceLocation>
            secondaryPosition =
                readOptionalId(buffer);
        Optional<ResourceLocation>
            lineageId =
                readOptionalId(buffer);
        int giftCount = bounded(
            buffer.m_130242_(),
            0,
            8,
            "giftCount"
        );
        java.util.List<ResourceLocation>
            innateGiftIds =
                new java.util.ArrayList<>(
                    giftCount
                );
        for (
            int index = 0;
            index < giftCount;
            index++
        ) {
            innateGiftIds.add(
                readId(buffer)
            );
        }
        Optional<ResourceLocation>
            shinsooQualityId =
                readOptionalId(buffer);
        Map<ResourceLocation, Long>
            positionXp = readLongMap(buffer);
        int unlockCount = bounded(
            buffer.m_130242_(),
            0,
            MAX_ENTRIES,
            "unlockCount"
        );
        // The count is bounded before the loop. The LinkedHashSet keeps wire order, and a
        // duplicate id collapses into one entry while its bytes are still consumed.
        Set<ResourceLocation> unlocked =
            new LinkedHashSet<>();
        for (
            int index = 0;
            index < unlockCount;
            index++
        ) {
            unlocked.add(
                readId(buffer)
            );
        }
        // Each of the 9 slots is a flag followed by an optional id; null marks an empty slot.
        List<ResourceLocation> loadout =
            new ArrayList<>(9);
        for (int slot = 0; slot < 9; slot++) {
            loadout.add(
                buffer.readBoolean()
                    ? readId(buffer)
                    : null
            );
        }
        Map<ResourceLocation, Long> cooldown =
            readLongMap(buffer);
        // The count is capped at 128 before the list is presized, so a huge count cannot trigger a
        // huge allocation.
        int definitionCount = bounded(
            buffer.m_130242_(),
            0,
            MAX_SKILLS,
            "definitionCount"
        );
        List<SkillDefinitionSummary>
            definitions =
                new ArrayList<>(
                    definitionCount
                );
        for (
            int index = 0;
            index < definitionCount;
            index++
        ) {
            ResourceLocation id = readId(buffer);
            String key =
                buffer.m_130136_(
                    MAX_KEY_LENGTH
                );
            String source =
                buffer.m_130136_(
                    MAX_STATUS_LENGTH
                );
            String lore =
                buffer.m_130136_(
                    MAX_STATUS_LENGTH
                );
            // source is validated right after lore is read, before the position and numeric
            // fields.
            if (
                !"position".equals(source)
                    && !"family".equals(source)
            ) {
                throw new DecoderException(
                    "Invalid skill source"
                );
            }
            ResourceLocation position =
                readId(buffer);
            // Definition slots lie within 1..10, unlike the 0..8 loadout indices used elsewhere.
            int slot = bounded(
                buffer.m_130242_(),
                1,
                10,
                "definition.slot"
            );
            SkillTier tier;
            // valueOf throws IllegalArgumentException for an unknown name. Wrapping it keeps every
            // decode failure a DecoderException.
            try {
                tier = SkillTier.valueOf(
                    buffer.m_130136_(8)
                );
            } catch (
                IllegalArgumentException exception
            ) {
                throw new DecoderException(
                    "Invalid skill tier",
                    exception
                );
            }
            long xp = nonNegative(
                buffer.m_130258_(),
                "definition.xp"
            );
            // The cooldown must be 1 to 72,000 ticks, so zero is rejected.
            int cooldownTicks = bounded(
                buffer.m_130242_(),
                1,
                72_000,
                "definition.cooldown"
            );
            int shinsooCost = bounded(
                buffer.m_130242_(),
                0,
                100_000,
                "definition.shinsooCost"
            );
            int staminaCost = bounded(
                buffer.m_130242_(),
                0,
                100_000,
                "definition.staminaCost"
            );
            Optional<ResourceLocation>
                weaponRequirement =
                    readOptionalId(buffer);
            definitions.add(
                new SkillDefinitionSummary(
                    id,
                    key,
                    source,
                    lore,
                    position,
                    slot,
                    tier,
                    xp,
                    cooldownTicks,
                    shinsooCost,
                    staminaCost,
                    weaponRequirement
                )
            );
        }
        return new SkillStateS2C(
            new SkillStateSnapshot(
                playerId,
                revision,
                shinsoo,
                maxShinsoo,
                stamina,
                maxStamina,
                rank,
                generalXp,
                attributes,
                unspentAttributePoints,
                storyStage,
                primaryPosition,
                secondaryPosition,
                lineageId,
                innateGiftIds,
                shinsooQualityId,
                positionXp,
                unlocked,
                loadout,
                cooldown,
                definitions
            )
        );
    }

    public static void handle(
        SkillStateS2C message,
        Supplier<NetworkEvent.Context>
            contextSupplier
    ) {
        NetworkEvent.Context context =
            contextSupplier.get();
        // Only client-bound packets hand the snapshot to SkillClientInbox on the work queue. Any
        // other direction is just marked handled.
        if (
            context.getDirection()
                == NetworkDirection.PLAY_TO_CLIENT
        ) {
            context.enqueueWork(
                () -> SkillClientInbox.acceptState(
                    message.snapshot
                )
            );
        }
        context.setPacketHandled(true);
    }

    /**
     * Negative values are clamped to 0 before writing, so encode never emits a value that
     * nonNegative would reject; for example, -5 is sent as 0. The count is the map size with no
     * cap, while decode allows at most 512.
     */
    private static void writeLongMap(
        FriendlyByteBuf buffer,
        Map<ResourceLocation, Long> values
    ) {
        buffer.m_130130_(values.size());
        values.forEach((id, value) -> {
            writeId(buffer, id);
            buffer.m_130103_(
                Math.max(0L, value)
            );
        });
    }

    /**
     * The LinkedHashMap keeps wire order. With duplicate keys the later value wins, leaving the
     * map smaller than count.
     */
    private static Map<ResourceLocation, Long>
        readLongMap(
            FriendlyByteBuf buffer
        ) {
        int count = bounded(
            buffer.m_130242_(),
            0,
            MAX_ENTRIES,
            "mapCount"
        );
        Map<ResourceLocation, Long>
            result =
                new LinkedHashMap<>();
        for (
            int index = 0;
            index < count;
            index++
        ) {
            result.put(
                readId(buffer),
                nonNegative(
                    buffer.m_130258_(),
                    "mapValue"
                )
            );
        }
        return result;
    }

    /**
     * Writes a presence flag, then the id only when present; readOptionalId mirrors this.
     */
    private static void writeOptionalId(
        FriendlyByteBuf buffer,
        Optional<ResourceLocation> value
    ) {
        buffer.writeBoolean(value.isPresent());
        value.ifPresent(
            id -> writeId(buffer, id)
        );
    }

    private static Optional<ResourceLocation>
        readOptionalId(
            FriendlyByteBuf buffer
        ) {
        return buffer.readBoolean()
            ? Optional.of(readId(buffer))
            : Optional.empty();
    }

    private static void writeId(
        FriendlyByteBuf buffer,
        ResourceLocation id
    ) {
        buffer.m_130072_(
            id.toString(),
            MAX_ID_LENGTH
        );
    }

    /**
     * Every identifier in the snapshot goes through this method. A null from m_135820_ becomes a
     * DecoderException.
     */
    private static ResourceLocation
        readId(
            FriendlyByteBuf buffer
        ) {
        ResourceLocation id =
            ResourceLocation
                .m_135820_(
                    buffer.m_130136_(
                        MAX_ID_LENGTH
                    )
                );
        if (id == null) {
            throw new DecoderException(
                "Invalid skill ResourceLocation"
            );
        }
        return id;
    }

    /**
     * Both ends are inclusive: bounded(10, 1, 10) returns 10, and bounded(11, 1, 10) throws "field
     * outside bounds".
     */
    private static int bounded(
        int value,
        int minimum,
        int maximum,
        String field
    ) {
        if (
            value < minimum
                || value > maximum
        ) {
            throw new DecoderException(
                field
                    + " outside bounds"
            );
        }
        return value;
    }

    /**
     * Zero is allowed; only values below zero throw.
     */
    private static long nonNegative(
        long value,
        String field
    ) {
        if (value < 0L) {
            throw new DecoderException(
                field
                    + " cannot be negative"
            );
        }
        return value;
    }
}
