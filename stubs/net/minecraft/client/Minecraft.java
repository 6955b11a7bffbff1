// Plain stand-in for Minecraft's net.minecraft.client.Minecraft: not the class itself; only what this mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.LocalNetwork;

/**
 * The stand-in client, living in the same process as the server: a local player, a view of that
 * player's level, options and key mappings, one screen at a time, client ticks and (non-drawing) frames.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_; // player
    public Level f_91073_; // level
    public final Options f_91066_ = new Options(); // options
    public Screen f_91080_; // screen
    public final Font f_91062_ = new Font(); // font
    /** Scaled GUI size handed to screens (a 1280x720 window at GUI scale 3). */
    public int guiWidth = 427;
    public int guiHeight = 240;
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final GameNarrator narrator = new GameNarrator();
    private Entity cameraEntity;
    private final PlayerRenderer playerRenderer = new PlayerRenderer(new EntityRendererProvider.Context(new ItemRenderer()), false); // wide model only
    private ClientPacketListener connection;
    private int carriedIndex; // the hotbar slot last sent to the server

    public static Minecraft m_91087_() { // getInstance
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public SoundManager m_91106_() { // getSoundManager
        return soundManager;
    }

    public MusicManager m_91397_() { // getMusicManager
        return musicManager;
    }

    public RenderBuffers m_91269_() { // renderBuffers
        return renderBuffers;
    }

    public GameNarrator m_240477_() { // getNarrator
        return narrator;
    }

    public ClientPacketListener m_91403_() { // getConnection
        return connection;
    }

    public Entity m_91288_() { // getCameraEntity
        return cameraEntity;
    }

    public void m_91118_(Entity entity) { // setCameraEntity
        this.cameraEntity = entity;
    }

    /**
     * Opens a screen (null closes; with no world the title screen opens). Opening is posted first
     * and may cancel or swap the screen; the old screen then gets Closing and removed(); the new one
     * is initialised with the GUI size.
     */
    public void m_91152_(Screen screen) { // setScreen
        if (screen == null && f_91073_ == null) screen = new TitleScreen();
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (old != null && screen != old) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            for (KeyMapping key : f_91066_.keyMappings) key.m_7249_(false);
            screen.m_6575_(this, guiWidth, guiHeight);
        }
    }

    /** Joins a world: the local player and its level become the client's view; LoggingIn is posted. */
    public void login(LocalPlayer player, Level level, ClientPacketListener connection) {
        this.f_91074_ = player;
        this.f_91073_ = level;
        this.cameraEntity = player;
        this.connection = connection;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player, connection));
        if (f_91080_ instanceof TitleScreen) m_91152_(null);
    }

    /** Leaves the world: LoggingOut is posted, the view is cleared and the title screen opens. */
    public void logout() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_, connection));
        f_91074_ = null;
        f_91073_ = null;
        cameraEntity = null;
        connection = null;
        m_91152_(null);
    }

    /**
     * One client tick: ClientTickEvent START, movement input (read from the held movement keys, as the keyboard input
     * does), the open screen's tick, or with no screen the world keys, ClientTickEvent END, and the held hotbar slot
     * sent to the server if it changed.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91074_ != null) {
            Input input = f_91074_.f_108618_;
            input.f_108568_ = f_91066_.f_92085_.m_90857_();
            input.f_108569_ = f_91066_.f_92087_.m_90857_();
            input.f_108570_ = f_91066_.f_92086_.m_90857_();
            input.f_108571_ = f_91066_.f_92088_.m_90857_();
            input.f_108572_ = f_91066_.f_92089_.m_90857_();
            input.f_108573_ = f_91066_.f_92090_.m_90857_();
            input.m_214106_(input.f_108573_, 0.3F);
            MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(f_91074_, f_91074_.f_108618_));
        }
        if (f_91080_ != null) f_91080_.m_86600_();
        else if (f_91074_ != null) handleKeybinds();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        if (f_91074_ != null) ensureHasSentCarriedItem();
    }

    /**
     * The world keys, read after ClientTickEvent START: F5 moves the camera on to the next view; a hotbar key press
     * left unconsumed selects its slot; a use press uses the held item (see startUseItem); while an item is in use,
     * letting go of use releases it.
     */
    private void handleKeybinds() {
        while (f_91066_.keyTogglePerspective.m_90859_()) {
            f_91066_.m_92157_(CameraType.values()[(f_91066_.m_92176_().ordinal() + 1) % CameraType.values().length]);
        }
        for (int slot = 0; slot < 9; slot++) {
            while (f_91066_.f_92056_[slot].m_90859_()) f_91074_.m_150109_().f_35977_ = slot;
        }
        ServerPlayer server = LocalNetwork.localClientPlayer();
        if (server == null) return;
        if (f_91074_.m_6117_()) {
            if (!f_91066_.f_92095_.m_90857_()) {
                server.m_21253_(); // releaseUsingItem
                f_91074_.m_5810_(); // stopUsingItem
            }
            while (f_91066_.f_92095_.m_90859_()) { } // presses while in use are dropped
        } else {
            while (f_91066_.f_92095_.m_90859_()) startUseItem(server);
        }
    }

    /**
     * A use press, hand by hand: InteractionKeyMappingTriggered (cancelled: nothing more); then, as the game's use
     * packets do in process, the server player uses the item on the block looked at within 5 blocks and, if that does
     * not take, the item itself. When the server player starts using it, so does the local player.
     */
    private void startUseItem(ServerPlayer server) {
        ensureHasSentCarriedItem();
        for (InteractionHand hand : InteractionHand.values()) {
            if (!interact(1, f_91066_.f_92095_, hand)) return;
            ItemStack stack = server.m_21120_(hand);
            Vec3 eye = server.m_146892_();
            BlockHitResult hit = server.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(server.m_20154_().m_82490_(5.0D)),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, server));
            InteractionResult result = hit.m_6662_() == HitResult.Type.BLOCK
                    ? server.f_8941_.m_7179_(server, server.m_9236_(), stack, hand, hit) : InteractionResult.PASS;
            if (!result.m_19077_()) result = server.f_8941_.m_6261_(server, server.m_9236_(), stack, hand);
            if (server.m_6117_()) f_91074_.m_6672_(hand);
            if (result.m_19077_()) return;
        }
    }

    /** Tells the server player which hotbar slot is held, as the game's carried-item packet does, when it changed. */
    private void ensureHasSentCarriedItem() {
        int selected = f_91074_.m_150109_().f_35977_;
        ServerPlayer server = LocalNetwork.localClientPlayer();
        if (selected == carriedIndex || server == null) return;
        carriedIndex = selected;
        server.m_150109_().f_35977_ = selected;
    }

    /** A key press or release: InputEvent.Key, then the open screen, or else the key mappings bound to it. */
    public void key(int keyCode, int action, int modifiers) {
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, action, modifiers));
        if (f_91080_ != null) {
            if (action != InputConstants.RELEASE) f_91080_.m_7933_(keyCode, 0, modifiers);
            return;
        }
        press(InputConstants.Type.KEYSYM, keyCode, action != InputConstants.RELEASE);
    }

    /** A mouse button pressed or let go in the world (no screen open): the key mappings bound to it. */
    public void mouseButton(int button, boolean down) {
        if (f_91080_ == null) press(InputConstants.Type.MOUSE, button, down);
    }

    private void press(InputConstants.Type type, int value, boolean down) {
        for (KeyMapping key : f_91066_.keyMappings) {
            if (key.getKey().type() == type && key.getKey().value() == value) key.m_7249_(down);
        }
    }

    /** A typed character, for the open screen. */
    public void type(char codePoint) {
        if (f_91080_ != null) f_91080_.m_5534_(codePoint, 0);
    }

    /** A mouse click (press then release) at GUI coordinates, for the open screen. */
    public void click(double x, double y, int button) {
        if (f_91080_ == null) return;
        f_91080_.m_6375_(x, y, button);
        if (f_91080_ != null) f_91080_.m_6348_(x, y, button);
    }

    /** An attack (0), use (1) or pick-block (2) key press in the world; false when a listener cancelled it. */
    public boolean interact(int button, KeyMapping key, InteractionHand hand) {
        return !MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button, key, hand));
    }

    /**
     * One frame that draws nothing: the world stage events around the camera entity (the local player goes through
     * its renderer before AFTER_ENTITIES when the camera is not its own first-person view), the HUD layers (each may
     * be cancelled), RenderGuiEvent.Post, then the open screen.
     */
    public void render(float partialTick, int mouseX, int mouseY) {
        if (f_91073_ != null && cameraEntity != null) {
            Camera camera = new Camera(cameraEntity.m_20299_(partialTick));
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES && f_91074_ != null
                        && (cameraEntity != f_91074_ || f_91066_.m_92176_() != CameraType.FIRST_PERSON)) {
                    playerRenderer.m_7392_(f_91074_, f_91074_.m_146908_(), partialTick, new PoseStack(), renderBuffers.m_110104_(), 15728880);
                }
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), partialTick, camera));
            }
            renderBuffers.m_110104_().m_109911_();
        }
        GuiGraphics graphics = new GuiGraphics(guiWidth, guiHeight);
        if (f_91074_ != null && !f_91066_.f_92062_) {
            for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(overlay.type()));
            }
        }
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
        if (f_91080_ != null) f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
