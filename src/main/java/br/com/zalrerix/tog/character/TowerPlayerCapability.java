/*
 * Holds the resource id under which player data is attached and the Forge capability handle for
 * ITowerPlayerData, and registers that interface with Forge so the handle can be resolved.
 */
package br.com.zalrerix.tog.character;

import br.com.zalrerix.tog.TogAscension;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;

/** Capability registry entry for the tower player data. */
public final class TowerPlayerCapability {
    public static final ResourceLocation ID = TogAscension.id("player_data");
    /**
     * The anonymous CapabilityToken lets CapabilityManager.get capture ITowerPlayerData as the
     * generic type; Forge fills in this handle once register has run for the same class.
     */
    public static final Capability<ITowerPlayerData> PLAYER =
            CapabilityManager.get(new CapabilityToken<>() {
            });

    private TowerPlayerCapability() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(ITowerPlayerData.class);
    }
}
