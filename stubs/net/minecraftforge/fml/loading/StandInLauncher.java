// Plain stand-in launcher playing Forge's part (no such Forge class): it finds the @Mod class, constructs it,
// fires the registration events, and runs the stand-in server in console, GameTest or data mode.
package net.minecraftforge.fml.loading;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.DataGenerator;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.network.LocalNetwork;
import net.minecraftforge.registries.ForgeRegistries;

public final class StandInLauncher {
    /** A loaded mod: its @Mod class, its loading context (with its mod bus) and its instance. */
    public record LoadedMod(Class<?> modClass, FMLJavaModLoadingContext context, Object instance) {
    }

    /** A GameTest's outcome: its name and the failure message, null when it passed. */
    public record TestResult(String name, String failure) {
    }

    private final List<LoadedMod> mods = new ArrayList<>();
    private final List<Class<?>> subscribers = new ArrayList<>();
    private final List<Class<?>> classes = new ArrayList<>();
    private final boolean client;
    private final Queue<Runnable> clientTasks = new ConcurrentLinkedQueue<>();
    private MinecraftServer server;
    private ClientPacketListener connection; // the stand-in client's connection, once a player is bound to it

    private StandInLauncher(boolean client) {
        this.client = client;
    }

    /**
     * Loads every mod on the class path (a root holding META-INF/mods.toml) as Forge would: constructs
     * its @Mod class with a loading context, registers its @Mod.EventBusSubscriber classes (client ones
     * only with a client), then posts the registration and setup events on its mod bus.
     */
    public static StandInLauncher load(boolean client) {
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        StandInLauncher launcher = new StandInLauncher(client);
        launcher.scan();
        for (Class<?> type : launcher.classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) launcher.construct(type, mod.value());
        }
        // Forge runs each loading phase for every mod before starting the next phase. Here all
        // events for one mod, setup included, finish before the next mod gets any.
        for (LoadedMod mod : launcher.mods) {
            var bus = mod.context().getModEventBus();
            ForgeRegistries.fireRegisterEvents(bus);
            bus.post(new RegisterCapabilitiesEvent());
            EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
            bus.post(attributes);
            attributes.getAttributes().forEach(DefaultAttributes::put);
            bus.post(new SpawnPlacementRegisterEvent());
            if (client) {
                bus.post(new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
                EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
                bus.post(renderers);
                EntityRendererProvider.Context context = new EntityRendererProvider.Context(new ItemRenderer());
                renderers.providers().values().forEach(provider -> provider.m_174009_(context));
            }
            mod.context().runCommonSetup();
        }
        return launcher;
    }

    private void construct(Class<?> type, String modId) {
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
        try {
            Object instance;
            try {
                Constructor<?> withContext = type.getDeclaredConstructor(FMLJavaModLoadingContext.class);
                instance = withContext.newInstance(context);
            } catch (NoSuchMethodException e) {
                instance = type.getDeclaredConstructor().newInstance();
            }
            this.mods.add(new LoadedMod(type, context, instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + modId, e);
        }
        for (Class<?> candidate : this.classes) {
            if (candidate.isAnnotationPresent(Mod.EventBusSubscriber.class) && context.registerSubscriber(candidate)) {
                this.subscribers.add(candidate);
            }
        }
    }

    /** Collects the classes of every class-path root that holds a META-INF/mods.toml, without initialising them. */
    private void scan() {
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    String file = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                    try (JarFile jar = new JarFile(Paths.get(new URL("file:" + file).toURI()).toFile())) {
                        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                            String entry = entries.nextElement().getName();
                            if (entry.endsWith(".class")) names.add(entry);
                        }
                    }
                } else {
                    Path root = Paths.get(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(p -> p.toString().endsWith(".class"))
                                .forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not scan the mods on the class path", e);
        }
        for (String name : names) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            try {
                this.classes.add(Class.forName(className, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that cannot be loaded on this side holds no @Mod or subscriber for it.
            }
        }
    }

    public List<LoadedMod> mods() {
        return this.mods;
    }

    public List<Class<?>> subscribers() {
        return this.subscribers;
    }

    public MinecraftServer server() {
        return this.server;
    }

    /** Starts the server on a world folder (a GameTestServer for the GameTest mode), loading the SERVER configs. */
    public MinecraftServer startServer(File world, boolean gameTest) {
        this.server = gameTest ? new GameTestServer(world, 0L) : new MinecraftServer(world, 0L);
        FMLPaths.setGameDir(world.toPath().toAbsolutePath().getParent());
        for (LoadedMod mod : this.mods) {
            for (ModConfig config : mod.context().getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) continue;
                try {
                    config.load(world.toPath().resolve("serverconfig"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        LocalNetwork.setServerExecutor(this.server::execute);
        LocalNetwork.setClientSink(player -> this.connection != null && player.f_8906_ == this.connection ? this.clientTasks::add : null);
        this.server.start();
        return this.server;
    }

    /**
     * Logs a player in with the given permission level; the first player gets the stand-in client
     * (when there is one), bound to it.
     */
    public ServerPlayer login(String name, int permissionLevel) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(this.server, this.server.m_129783_(), profile);
        this.server.m_6846_().setPermissionLevel(profile.getId(), permissionLevel);
        if (this.client && this.connection == null) {
            ClientPacketListener connection = new ClientPacketListener();
            player.f_8906_ = connection;
            this.connection = connection;
            LocalNetwork.setLocalClientPlayer(player);
            this.server.m_6846_().placeNewPlayer(player);
            Minecraft.m_91087_().login(new LocalPlayer(player.m_9236_(), profile), player.m_9236_(), connection);
            syncClient();
        } else {
            this.server.m_6846_().placeNewPlayer(player);
        }
        return player;
    }

    /** The player the stand-in client is bound to, null without a client. */
    public ServerPlayer boundPlayer() {
        return this.connection == null ? null : LocalNetwork.localClientPlayer();
    }

    /** Runs one line as the player's command ("/..." or without the slash). */
    public int runCommand(ServerPlayer player, String line) {
        int permission = this.server.m_6846_().permissionLevel(player.m_20148_());
        CommandSourceStack source = new CommandSourceStack(player::m_213846_, player.m_20182_(), player.m_284548_(), permission,
                player.m_36316_().getName(), Component.m_237113_(player.m_36316_().getName()), this.server, player);
        return this.server.m_129892_().m_230957_(source, line);
    }

    /** One game tick: the server's tick, then the client's (the messages it received, its tick). */
    public void tick() {
        this.server.m_5705_(() -> true);
        if (this.client) {
            Runnable task;
            while ((task = this.clientTasks.poll()) != null) task.run();
            syncClient();
            Minecraft.m_91087_().tick();
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /**
     * The client views the bound player's level; its local player follows the server player: position, the inventory
     * (hands and the selected hotbar slot among it, as copies) and, once the server player stops using an item, that too.
     */
    private void syncClient() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        ServerPlayer bound = boundPlayer();
        if (local == null || bound == null) return;
        if (local.m_9236_() != bound.m_9236_()) {
            minecraft.f_91073_ = bound.m_9236_();
            local.setLevel(bound.m_9236_());
        }
        local.m_7678_(bound.m_20185_(), bound.m_20186_(), bound.m_20189_(), bound.m_146908_(), bound.m_146909_());
        Inventory from = bound.m_150109_(), to = local.m_150109_();
        for (int slot = 0; slot < from.m_6643_(); slot++) to.m_6836_(slot, from.m_8020_(slot).m_41777_());
        to.f_35977_ = from.f_35977_;
        if (local.m_6117_() && !bound.m_6117_()) local.m_5810_();
    }

    /** Stops the server: every player logs out, then the stopping/stopped events and the save. */
    public void stop() {
        for (ServerPlayer player : new ArrayList<>(this.server.m_6846_().m_11314_())) this.server.m_6846_().m_11286_(player);
        if (this.client && Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().logout();
        this.server.m_7041_();
    }

    // ---- GameTest mode ----

    /** A registered GameTest: its name, template id, timeout and method. */
    private record TestFunction(String name, String template, int timeout, Method method) {
    }

    /**
     * Runs every @GameTest of the mods' @GameTestHolder classes batch by batch (batches in the order they are first
     * met), one test after another, each in a fresh area with its template placed.
     */
    public List<TestResult> runGameTests() {
        Map<String, List<TestFunction>> batches = new LinkedHashMap<>();
        for (Class<?> holderClass : this.classes) {
            GameTestHolder holder = holderClass.getAnnotation(GameTestHolder.class);
            if (holder == null || this.mods.stream().noneMatch(mod -> mod.context().getModId().equals(holder.value()))) continue;
            List<Method> methods = new ArrayList<>(List.of(holderClass.getDeclaredMethods()));
            methods.sort((a, b) -> a.getName().compareTo(b.getName()));
            for (Method method : methods) {
                GameTest test = method.getAnnotation(GameTest.class);
                if (test == null) continue;
                PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                        ? method.getAnnotation(PrefixGameTestTemplate.class) : holderClass.getAnnotation(PrefixGameTestTemplate.class);
                String template = prefix == null || prefix.value()
                        ? holderClass.getSimpleName().toLowerCase() + "." + test.m_177046_() : test.m_177046_();
                String name = holderClass.getSimpleName().toLowerCase() + "." + method.getName().toLowerCase();
                batches.computeIfAbsent(test.m_177043_(), batch -> new ArrayList<>())
                        .add(new TestFunction(name, holder.value() + ":" + template, test.m_177042_(), method));
            }
        }
        List<TestResult> results = new ArrayList<>();
        ServerLevel level = this.server.m_129783_();
        int index = 0;
        // Vanilla runs the tests of a batch side by side. Here each test runs alone, so tests in
        // the same batch never share ticks.
        for (List<TestFunction> batch : batches.values()) {
            for (TestFunction test : batch) {
                BlockPos origin = new BlockPos(index++ * 48, level.m_220360_().m_123342_(), 1024);
                results.add(new TestResult(test.name(), runGameTest(level, test.method(), test.template(), origin, test.timeout())));
            }
        }
        return results;
    }

    private String runGameTest(ServerLevel level, Method method, String template, BlockPos origin, int timeout) {
        GameTestHelper helper = new GameTestHelper(level, origin);
        try {
            placeTemplate(level, template, origin);
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            helper.failWith(e.getCause());
        } catch (ReflectiveOperationException | IOException | RuntimeException e) {
            helper.failWith(e);
        }
        while (!helper.isDone() && helper.ticks() < timeout) {
            tick();
            helper.tick();
        }
        return helper.succeeded() ? null : helper.isDone() ? helper.failure() : "timed out after " + timeout + " ticks";
    }

    /** Places a structure template (data/<ns>/structures/<path>.nbt on the class path) at the origin. */
    private static void placeTemplate(ServerLevel level, String template, BlockPos origin) throws IOException {
        String[] id = template.split(":", 2);
        String resource = "data/" + id[0] + "/structures/" + id[1] + ".nbt";
        try (InputStream in = StandInLauncher.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IOException("Missing GameTest template " + resource);
            CompoundTag root = NbtIo.m_128939_(in);
            ListTag palette = root.m_128437_("palette", 10);
            List<BlockState> states = new ArrayList<>();
            for (int i = 0; i < palette.size(); i++) {
                states.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), palette.m_128728_(i)));
            }
            ListTag blocks = root.m_128437_("blocks", 10);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.m_128728_(i);
                ListTag pos = block.m_128437_("pos", 3);
                level.m_7731_(origin.m_7918_(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                        states.get(block.m_128451_("state")), 2);
            }
        }
    }

    // ---- data mode ----

    /** Loads the mods, posts GatherDataEvent (server and client data) on each mod bus, and runs the providers into the folder. */
    public static void runData(Path output) throws Exception {
        StandInLauncher launcher = load(false);
        DataGenerator generator = new DataGenerator(output);
        for (LoadedMod mod : launcher.mods) mod.context().getModEventBus().post(new GatherDataEvent(generator, true, true));
        generator.run();
    }

    // ---- the console ----

    /**
     * Modes: (default) a server with one op player and a client, commands read from standard input;
     * --gametest: every GameTest, then "N passed, N failed"; --data OUT: GatherDataEvent into OUT.
     * Options: --world DIR (default run/world), --player NAME (default Dev).
     */
    public static void main(String[] args) throws Exception {
        String mode = "server";
        File world = new File("run/world");
        String playerName = "Dev";
        Path output = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gametest" -> mode = "gametest";
                case "--data" -> { mode = "data"; output = Paths.get(args[++i]); }
                case "--world" -> world = new File(args[++i]);
                case "--player" -> playerName = args[++i];
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        if (mode.equals("data")) {
            runData(output);
            System.exit(0);
        }
        if (mode.equals("gametest")) {
            StandInLauncher launcher = load(false);
            launcher.startServer(world, true);
            List<TestResult> results = launcher.runGameTests();
            launcher.stop();
            long failed = results.stream().filter(result -> result.failure() != null).count();
            results.stream().filter(result -> result.failure() != null)
                    .forEach(result -> System.out.println("FAILED " + result.name() + ": " + result.failure()));
            System.out.println((results.size() - failed) + " passed, " + failed + " failed");
            System.exit(failed == 0 ? 0 : 1);
        }
        StandInLauncher launcher = load(true);
        Player.messageListener = (player, message) -> System.out.println(
                (message.actionBar() ? "[" + player.m_36316_().getName() + " action bar] " : "[to " + player.m_36316_().getName() + "] ")
                        + message.text().getString());
        launcher.startServer(world, false);
        ServerPlayer player = launcher.login(playerName, 4);
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // End of input stops the server like "stop".
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.nanoTime();
            String line;
            boolean stop = false;
            while ((line = lines.poll()) != null) {
                if (line.isBlank()) continue;
                if (line.trim().equals("stop")) {
                    stop = true;
                    break;
                }
                launcher.runCommand(player, line.trim());
            }
            if (stop) break;
            launcher.tick();
            long sleep = 50_000_000L - (System.nanoTime() - start);
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        launcher.stop();
        System.exit(0);
    }
}
