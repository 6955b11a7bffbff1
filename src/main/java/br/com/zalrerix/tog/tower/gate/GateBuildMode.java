/*
 * DRY_RUN stops after validation; BUILD goes on to write blocks.
 */
package br.com.zalrerix.tog.tower.gate;

public enum GateBuildMode {
    DRY_RUN,
    BUILD
}
