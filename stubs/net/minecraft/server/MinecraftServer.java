// Plain stand-in for Minecraft's net.minecraft.server.MinecraftServer: not the class itself; only what this mod uses.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * The stand-in server: the overworld plus one ServerLevel per data/<ns>/dimension/*.json on the class
 * path, a player list, a task queue and the tick method. The launcher drives it: start(), then
 * m_5705_ once per tick, then m_7041_() to stop and save.
 */
public class MinecraftServer implements Executor, CommandSource {
    private static final DimensionType OVERWORLD_TYPE = new DimensionType(true, new ResourceLocation("minecraft", "overworld"), -64, 384);

    private final File worldFolder;
    private final long seed;
    private final long[] clock = new long[2];
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();
    private final List<Component> consoleLog = new ArrayList<>();
    private final ResourceManager dataResources;
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(File worldFolder, long seed) {
        this.worldFolder = worldFolder;
        this.seed = seed;
        this.playerList = new PlayerList(this, worldFolder);
        this.dataResources = ResourceManager.withPacks(new File(worldFolder, "datapacks"), ResourceManager.classpath("data"));
        loadBiomes();
        createLevels();
        loadLevelInfo();
        for (ServerLevel level : levels.values()) level.load();
    }

    /** data/<ns>/worldgen/biome/*.json into the biome registry (once per id). */
    private void loadBiomes() {
        Registry<Biome> biomes = RegistryAccess.host().m_175515_(Registries.f_256952_);
        dataResources.m_214159_("worldgen/biome", id -> id.m_135815_().endsWith(".json")).forEach((file, res) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("worldgen/biome/".length(), path.length() - 5));
            if (!biomes.m_7804_(id)) biomes.register(id, Biome.fromJson(read(res).getAsJsonObject()));
        });
    }

    // ---- levels ----
    private void createLevels() {
        Map<ResourceLocation, Resource> dims = dataResources.m_214159_("dimension", id -> id.m_135815_().endsWith(".json"));
        JsonObject overworld = null;
        for (Map.Entry<ResourceLocation, Resource> e : dims.entrySet()) {
            if (e.getKey().equals(new ResourceLocation("minecraft", "dimension/overworld.json"))) overworld = read(e.getValue()).getAsJsonObject();
        }
        addLevel(Level.f_46428_, overworld);
        for (Map.Entry<ResourceLocation, Resource> e : dims.entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring("dimension/".length(), path.length() - 5));
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, id);
            if (!levels.containsKey(key)) addLevel(key, read(e.getValue()).getAsJsonObject());
        }
    }

    /** The overworld without a JSON is a vanilla-like superflat (bedrock, dirt, dirt, grass) from y -64. */
    private void addLevel(ResourceKey<Level> key, @Nullable JsonObject json) {
        DimensionType type = OVERWORLD_TYPE;
        BlockState[] layers = null;
        if (json == null) {
            layers = flatLayers(type, List.of("minecraft:bedrock", "minecraft:dirt", "minecraft:dirt", "minecraft:grass_block"));
        } else {
            JsonElement t = json.get("type");
            if (t != null && t.isJsonPrimitive()) {
                ResourceLocation typeId = new ResourceLocation(t.getAsString());
                ResourceLocation file = new ResourceLocation(typeId.m_135827_(), "dimension_type/" + typeId.m_135815_() + ".json");
                Resource r = dataResources.m_214159_("dimension_type", file::equals).get(file);
                // A type id with no matching JSON in the data packs silently keeps the overworld
                // type here. In Minecraft, built-in types resolve from the registry, and an
                // unknown type fails the load.
                if (r != null) type = parseType(read(r).getAsJsonObject());
            } else if (t != null && t.isJsonObject()) type = parseType(t.getAsJsonObject());
            JsonObject gen = json.has("generator") ? json.getAsJsonObject("generator") : null;
            // Only generators whose type ends in flat are read; Minecraft also builds terrain from
            // other generators, such as noise, which this stub ignores.
            if (gen != null && gen.has("type") && gen.get("type").getAsString().endsWith("flat") && gen.has("settings")) {
                List<String> blocks = new ArrayList<>();
                for (JsonElement l : gen.getAsJsonObject("settings").getAsJsonArray("layers")) {
                    JsonObject layer = l.getAsJsonObject();
                    for (int i = 0; i < layer.get("height").getAsInt(); i++) blocks.add(layer.get("block").getAsString());
                }
                layers = flatLayers(type, blocks);
            }
        }
        ResourceLocation id = key.m_135782_();
        File folder = key.equals(Level.f_46428_) ? worldFolder
                : new File(worldFolder, "dimensions/" + id.m_135827_() + "/" + id.m_135815_());
        levels.put(key, new ServerLevel(this, key, type, clock, layers, seed, folder));
    }

    private static DimensionType parseType(JsonObject o) {
        // Missing fields fall back to overworld values here. Minecraft's dimension type codec
        // requires has_skylight, min_y and height, and rejects a file without them.
        return new DimensionType(!o.has("has_skylight") || o.get("has_skylight").getAsBoolean(),
                new ResourceLocation(o.has("effects") ? o.get("effects").getAsString() : "minecraft:overworld"),
                o.has("min_y") ? o.get("min_y").getAsInt() : -64, o.has("height") ? o.get("height").getAsInt() : 384);
    }

    private static BlockState[] flatLayers(DimensionType type, List<String> blocks) {
        BlockState[] layers = new BlockState[Math.min(blocks.size(), type.f_156648_())];
        for (int i = 0; i < layers.length; i++) {
            Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(blocks.get(i)));
            layers[i] = b == null ? null : b.m_49966_();
        }
        return layers;
    }

    private static JsonElement read(Resource r) {
        try (Reader reader = r.m_215508_()) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); } // overworld
    @Nullable public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); } // getLevel
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); } // getAllLevels
    public PlayerList m_6846_() { return playerList; } // getPlayerList
    public int m_129921_() { return tickCount; } // getTickCount
    public File worldFolder() { return worldFolder; } // host
    public ResourceManager dataResources() { return dataResources; } // host: the world's and the class path's data packs
    public RegistryAccess m_206579_() { return RegistryAccess.host(); } // registryAccess

    // ---- commands and the console ----
    public Commands m_129892_() { return commands; } // getCommands

    /** Console output: printed and kept (consoleLog) so a launcher or test can read it back. */
    @Override public void m_213846_(Component message) { // sendSystemMessage
        synchronized (consoleLog) { consoleLog.add(message); }
        System.out.println("[Server] " + message.getString());
    }

    // ---- tasks ----
    /** Runs now on the server thread, otherwise queues it for the next tick. */
    @Override public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else tasks.add(task);
    }

    public boolean m_18695_() { return Thread.currentThread() == serverThread; } // isSameThread

    private void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    // ---- lifecycle ----
    /** Host: takes the calling thread as the server thread, posts RegisterCommandsEvent, runs the data reload, posts ServerStartedEvent. */
    public void start() {
        serverThread = Thread.currentThread();
        // Posts no ServerAboutToStartEvent or ServerStartingEvent, while Forge posts both before
        // ServerStartedEvent.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        reloadData();
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Host: posts AddReloadListenerEvent and runs every listener over the data packs. */
    public void reloadData() {
        net.minecraft.tags.TagLoader.reload(); // tags are read again from the reloaded data
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        for (PreparableReloadListener l : event.getListeners()) l.reloadNow(dataResources);
    }

    /** One server tick: tasks, ServerTickEvent START, every level's tick, ServerTickEvent END. */
    public void m_5705_(BooleanSupplier hasTime) { // tickServer
        tickCount++;
        runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, hasTime, this));
        for (ServerLevel level : m_129785_()) level.m_8793_(hasTime);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, hasTime, this));
        runTasks();
    }

    /** Stops: ServerStoppingEvent, save players, saved data and clock, ServerStoppedEvent. */
    public void m_7041_() { // stopServer
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        runTasks();
        saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    /** Host: writes players, every level (blocks, entities, saved data) and the clock/spawn file. */
    public void saveAll() {
        playerList.m_11302_();
        for (ServerLevel level : levels.values()) level.save();
        CompoundTag tag = new CompoundTag();
        // These keys sit at the top level of the tag in this stub, whereas Minecraft's level.dat
        // nests them in a Data compound, so the two files don't interchange.
        tag.m_128356_("Time", clock[0]);
        tag.m_128356_("DayTime", clock[1]);
        BlockPos spawn = m_129783_().m_220360_();
        tag.m_128405_("SpawnX", spawn.m_123341_());
        tag.m_128405_("SpawnY", spawn.m_123342_());
        tag.m_128405_("SpawnZ", spawn.m_123343_());
        tag.m_128350_("SpawnAngle", m_129783_().m_220361_());
        try {
            worldFolder.mkdirs();
            NbtIo.m_128944_(tag, new File(worldFolder, "level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads level.dat; a new world gets its spawn at 0,0 on top of the overworld surface. */
    private void loadLevelInfo() {
        File f = new File(worldFolder, "level.dat");
        if (!f.exists()) {
            ServerLevel overworld = m_129783_();
            overworld.m_8733_(new BlockPos(0, overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0), 0.0F);
            return;
        }
        try {
            CompoundTag tag = NbtIo.m_128937_(f);
            clock[0] = tag.m_128454_("Time");
            clock[1] = tag.m_128454_("DayTime");
            m_129783_().m_8733_(new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ")), tag.m_128457_("SpawnAngle"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
