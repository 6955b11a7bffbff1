/*
 * Holds tic-tac-toe state messages in one static queue shared by every caller. accept appends,
 * poll takes from the head and clear empties the queue.
 */
package br.com.zalrerix.tog.tower.floor.two.khun;

import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeStateS2C;

import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class KhunTicTacToeClientInbox {
	private static final int MAX_PENDING = 16;
	private static final ConcurrentLinkedQueue<KhunTicTacToeStateS2C> QUEUE = new ConcurrentLinkedQueue<>();

	private KhunTicTacToeClientInbox() {}

	/**
	 * Evicts from the head until fewer than 16 remain, so a full queue loses its oldest state
	 * before the new one is added.
	 */
	public static void accept(KhunTicTacToeStateS2C state) {
		while (QUEUE.size() >= MAX_PENDING) QUEUE.poll();
		QUEUE.offer(state);
	}

	public static Optional<KhunTicTacToeStateS2C> poll() {
		return Optional.ofNullable(QUEUE.poll());
	}

	public static void clear() {
		QUEUE.clear();
	}
}
