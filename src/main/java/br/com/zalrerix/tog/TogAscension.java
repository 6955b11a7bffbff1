/*
 * Mod entry point that, when the loader constructs the mod, attaches registries, the player
 * capability, the server config, networking, commands and player event handlers to the mod and
 * game event buses.
 */
package br.com.zalrerix.tog;

import br.com.zalrerix.tog.character.TowerPlayerCapability;
import br.com.zalrerix.tog.character.TowerPlayerEvents;
import br.com.zalrerix.tog.command.TogCommands;
import br.com.zalrerix.tog.config.TogConfig;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.npc.TogCharacterRegistries;
import br.com.zalrerix.tog.registry.TogCreativeModeTabs;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.registry.TogSoundEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import software.bernie.geckolib.GeckoLib;

@Mod(TogAscension.MOD_ID)
public final class TogAscension {
public static final String MOD_ID = "tog_ascension";

    public TogAscension(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();
        // GeckoLib is initialized before any registry is attached to the mod bus.
        GeckoLib.initialize();
        TogRegistries.register(modBus);
        TogCreativeModeTabs.register(modBus);
        TogCharacterRegistries.register(modBus);
        TogSoundEvents.register(modBus);
        modBus.addListener(TowerPlayerCapability::register);
        context.registerConfig(ModConfig.Type.SERVER, TogConfig.SERVER_SPEC);
        TogNetwork.register();
        // Commands and player events go on the game-wide bus, while the calls above use the mod
        // bus.
        MinecraftForge.EVENT_BUS.addListener(TogCommands::register);
        MinecraftForge.EVENT_BUS.register(new TowerPlayerEvents());
    }

    /**
     * Builds an id in this mod's namespace: id("yeon") gives tog_ascension:yeon, and the catalog
     * lists are built this way.
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }
}
