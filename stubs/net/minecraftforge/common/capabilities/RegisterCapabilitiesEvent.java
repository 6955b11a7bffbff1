// Plain stand-in for Forge's net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent: not the class itself; only what this mod uses.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    public RegisterCapabilitiesEvent() {}

    public <T> void register(Class<T> type) { CapabilityManager.register(type); }
}
