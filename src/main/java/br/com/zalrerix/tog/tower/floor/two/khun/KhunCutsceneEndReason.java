/*
 * Lists each way a camera cutscene can begin or end, each tied to a fixed lowercase string id.
 * fromId maps an id back to its constant.
 */
package br.com.zalrerix.tog.tower.floor.two.khun;

import java.util.Arrays;

/** Lifecycle reasons for Khun's camera cutscene. */
public enum KhunCutsceneEndReason {
	STARTED("started"),
	COMPLETED("completed"),
	CLIENT_ABORT("client_abort"),
	TIMEOUT("timeout"),
	INVALIDATED("invalidated"),
	DIED("died"),
	LOGOUT("logout"),
	DIMENSION_CHANGED("dimension_changed"),
	SERVER_STOPPED("server_stopped");

	private final String id;

	KhunCutsceneEndReason(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	/**
	 * Compares ids exactly with a linear scan. So "Completed" or a null id matches nothing and
	 * raises IllegalArgumentException.
	 */
	public static KhunCutsceneEndReason fromId(String id) {
		return Arrays.stream(values())
			.filter(reason -> reason.id.equals(id))
			.findFirst()
			.orElseThrow(() -> new IllegalArgumentException("Unknown Khun cutscene reason: " + id));
	}
}
