/*
 * Keeps cutscene instructions in one static queue shared by every caller. accept appends to the
 * tail, poll removes from the head, and clear drops everything still pending.
 */
package br.com.zalrerix.tog.tower.floor.two.khun;

import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe bounded queue of cutscene instructions. When full, the oldest pending instructions
 * are dropped.
 */
public final class KhunCutsceneClientInbox {
	private static final int MAX_PENDING = 16;
	private static final ConcurrentLinkedQueue<KhunCutsceneInstruction> QUEUE = new ConcurrentLinkedQueue<>();

	private KhunCutsceneClientInbox() {}

	/**
	 * Removes entries from the head until fewer than 16 remain, then appends. With 16 pending, the
	 * oldest is dropped and the new instruction becomes the sixteenth.
	 */
	public static void accept(KhunCutsceneInstruction instruction) {
		while (QUEUE.size() >= MAX_PENDING) QUEUE.poll();
		QUEUE.offer(instruction);
	}

	public static Optional<KhunCutsceneInstruction> poll() {
		return Optional.ofNullable(QUEUE.poll());
	}

	public static void clear() {
		QUEUE.clear();
	}
}
