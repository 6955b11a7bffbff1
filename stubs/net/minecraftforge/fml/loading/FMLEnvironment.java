// Plain stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: not the class itself; holds the current side.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Side this process plays; the launcher sets CLIENT when a stand-in client is attached. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
