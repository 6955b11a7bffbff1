/*
 * Contract for weapons that report a binding id; isIgnitionWeapon answers false unless an
 * implementer overrides it.
 */
package br.com.zalrerix.tog.item;

import net.minecraft.resources.ResourceLocation;

public interface TowerBoundWeapon {
    ResourceLocation weaponBindingType();
    default boolean isIgnitionWeapon() { return false; }
}
