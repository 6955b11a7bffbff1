/*
 * Pairs a build job's UUID with the block box it covers.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.UUID;

public record GateBuildHandle(UUID jobId, GateBounds bounds) {}
