/*
 * Describes one cutscene message in a single record shape. A start carries a camera entity's
 * network id, its UUID and a tick duration. A stop carries fixed placeholder values and an end
 * reason. The compact constructor rejects any mix of the two forms, so every instance built
 * through start, stop or directly is consistent.
 */
package br.com.zalrerix.tog.tower.floor.two.khun;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

/**
 * Metadata for a camera cutscene. A stop instruction is represented with fixed inactive values
 * (network id -1, zero UUID, zero duration) in the same shape as a start instruction.
 */
public record KhunCutsceneInstruction(
	boolean active,
	UUID nonce,
	int cameraEntityNetworkId,
	UUID cameraEntityUuid,
	int durationTicks,
	KhunCutsceneEndReason reason) {

	/**
	 * The accepted duration range for a start is inclusive at both ends.
	 */
	public static final int MIN_DURATION_TICKS = 20;
	public static final int MAX_DURATION_TICKS = 1_800;
	private static final UUID NO_ENTITY = new UUID(0L, 0L);

	public KhunCutsceneInstruction {
		Objects.requireNonNull(nonce, "nonce");
		Objects.requireNonNull(cameraEntityUuid, "cameraEntityUuid");
		Objects.requireNonNull(reason, "reason");
		// A nonce equal to NO_ENTITY is always rejected. A start needs a non-negative network id,
		// a UUID other than NO_ENTITY, 20 to 1800 ticks and reason STARTED. A stop needs exactly
		// -1, NO_ENTITY, 0 and any reason except STARTED. For example, a start with 19 ticks
		// throws.
		if (nonce.equals(NO_ENTITY)
			|| (active && (cameraEntityNetworkId < 0
				|| cameraEntityUuid.equals(NO_ENTITY)
				|| durationTicks < MIN_DURATION_TICKS
				|| durationTicks > MAX_DURATION_TICKS
				|| reason != KhunCutsceneEndReason.STARTED))
			|| (!active && (cameraEntityNetworkId != -1
				|| !cameraEntityUuid.equals(NO_ENTITY)
				|| durationTicks != 0
				|| reason == KhunCutsceneEndReason.STARTED))) {
			throw new IllegalArgumentException("Invalid Khun cutscene instruction");
		}
	}

	public static KhunCutsceneInstruction start(UUID nonce, Entity cameraEntity, int durationTicks) {
		Objects.requireNonNull(cameraEntity, "cameraEntity");
		// Passes the entity's m_19879_ and m_20148_ as the network id and UUID. The duration is
		// checked only by the constructor.
		return new KhunCutsceneInstruction(true, nonce, cameraEntity.m_19879_(), cameraEntity.m_20148_(), durationTicks, KhunCutsceneEndReason.STARTED);
	}

	public static KhunCutsceneInstruction stop(UUID nonce, KhunCutsceneEndReason reason) {
		// Rejected here with a specific message before the constructor's general check would also
		// reject it.
		if (reason == KhunCutsceneEndReason.STARTED) throw new IllegalArgumentException("A stop instruction needs an end reason");
		return new KhunCutsceneInstruction(false, nonce, -1, NO_ENTITY, 0, reason);
	}
}
