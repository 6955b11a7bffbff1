/*
 * Holds one blueprint cell as x, y, z offsets from the build anchor.
 */
package br.com.zalrerix.tog.tower.floor.build;

public record FloorBuildCell(int x, int y, int z) {}
