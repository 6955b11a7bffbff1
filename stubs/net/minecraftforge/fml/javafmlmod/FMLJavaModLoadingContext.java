// Plain stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext: not the class itself; only what this mod uses.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;
    private static final Set<String> LOADED_MOD_IDS = new LinkedHashSet<>();

    private final String modId;
    private final IEventBus modEventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    /** Created by the launcher for the @Mod class with that mod id, before the mod constructor runs. */
    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
        this.modEventBus = new EventBus(modId);
        LOADED_MOD_IDS.add(modId);
        current = this;
    }

    /**
     * Forge's get() follows the mod currently being loaded. This stub returns whichever context
     * was created last, even after loading ends.
     */
    public static FMLJavaModLoadingContext get() {
        if (current == null) throw new IllegalStateException("No mod is being loaded");
        return current;
    }

    public static boolean isModLoaded(String modId) { return LOADED_MOD_IDS.contains(modId); }

    public String getModId() { return modId; }

    public IEventBus getModEventBus() { return modEventBus; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, modId, fileName));
    }

    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }

    /**
     * Registers a class annotated @Mod.EventBusSubscriber (its static @SubscribeEvent methods) on the bus it
     * names, when it is meant for the current side; false when skipped.
     */
    public boolean registerSubscriber(Class<?> type) {
        Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
        if (sub == null || (!sub.modid().isEmpty() && !sub.modid().equals(modId))) return false;
        if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) return false;
        (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modEventBus : MinecraftForge.EVENT_BUS).register(type);
        return true;
    }

    /** Posts FMLCommonSetupEvent on the mod bus, then runs the work listeners enqueued (main thread). */
    public void runCommonSetup() {
        FMLCommonSetupEvent event = new FMLCommonSetupEvent();
        modEventBus.post(event);
        event.runEnqueuedWork();
    }
}
