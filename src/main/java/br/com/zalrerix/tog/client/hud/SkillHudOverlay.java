/*
 * Draws the skill HUD after the GUI renders: a status panel and a lighthouse signal panel when the
 * tower check passes, and a nine-slot ability bar whenever SkillHudController.hotbarSwapRequested
 * is true. A second handler cancels the vanilla HOTBAR overlay under that same condition, so the
 * ability bar takes its place. Skill state comes from SkillClientInbox, filtered to the current
 * m_20148_(). Cooldowns count down locally from the moment a new snapshot object is first
 * rendered, kept in the two static fields.
 */
package br.com.zalrerix.tog.client.hud;

import br.com.zalrerix.tog.character.TowerPlayerSnapshot;
import br.com.zalrerix.tog.client.lighthouse.LighthouseCameraController;
import br.com.zalrerix.tog.client.ui.TowerSkillUi;
import br.com.zalrerix.tog.client.ui.TowerUiLayout;
import br.com.zalrerix.tog.client.ui.TowerUiLayoutVerifier;
import br.com.zalrerix.tog.client.ui.TowerUiTheme;
import br.com.zalrerix.tog.network.TowerPlayerSnapshotInbox;
import br.com.zalrerix.tog.skill.SkillAccessPolicy;
import br.com.zalrerix.tog.skill.SkillClientInbox;
import br.com.zalrerix.tog.skill.SkillDefinitionSummary;
import br.com.zalrerix.tog.skill.SkillStateSnapshot;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkillHudOverlay {
    /**
     * Last snapshot object seen by render, compared by identity so receivedAtGameTime resets only
     * when a new object arrives.
     */
    private static SkillStateSnapshot timedSnapshot;
    /**
     * Game time when timedSnapshot was first rendered, not when the packet arrived; it is the base
     * for local cooldown countdown.
     */
    private static long receivedAtGameTime;

    private SkillHudOverlay() {
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Draws nothing without f_91074_ or while f_91066_.f_92062_ is set.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        boolean tower = isInTower(minecraft);
        boolean abilityWorldOpen = SkillHudController.hotbarSwapRequested(minecraft);
        // The two conditions are independent: the ability bar can show outside the tower, and the
        // tower panels can show with the mode off.
        if (tower || abilityWorldOpen) {
            TowerUiLayoutVerifier.verifyOnce();
            SkillStateSnapshot snapshot = SkillClientInbox.latest()
                    .filter(state -> state.playerId().equals(minecraft.f_91074_.m_20148_()))
                    .orElse(null);
            // Example: a snapshot first drawn at time 500 keeps 500 as its base until a different
            // object replaces it.
            if (snapshot != null && timedSnapshot != snapshot) {
                timedSnapshot = snapshot;
                receivedAtGameTime = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
            }
            GuiGraphics graphics = event.getGuiGraphics();
            TowerUiLayout.HudLayout layout = TowerUiLayout.hud(graphics.m_280182_(), graphics.m_280206_());
            // The status panel needs a snapshot for rank and resources, but the ability bar is
            // drawn even without one and then shows a syncing label.
            if (tower && snapshot != null) {
                renderStatusPanel(graphics, minecraft, snapshot, layout.status());
            }
            if (abilityWorldOpen) {
                renderAbilityHotbar(graphics, minecraft, snapshot, layout.swappedAbilityBar());
            }
            if (tower) {
                renderLighthouseSignal(graphics, minecraft);
            }
        }
    }

    @SubscribeEvent
    public static void suppressVanillaHotbar(RenderGuiOverlayEvent.Pre event) {
        if (!VanillaGuiOverlay.HOTBAR.id().equals(event.getOverlay().id())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (SkillHudController.hotbarSwapRequested(minecraft)) {
            event.setCanceled(true);
        }
    }

    /**
     * Title and three resource rows at y offsets 16, 27 and 38. HP reads m_21223_() and m_21233_()
     * from f_91074_, while S and E come from the snapshot.
     */
    private static void renderStatusPanel(GuiGraphics graphics, Minecraft minecraft, SkillStateSnapshot snapshot, TowerUiLayout.Rect panel) {
        TowerUiTheme.modulePanel(graphics, panel.x(), panel.y(), panel.right(), panel.bottom(), true);
        drawTowerMark(graphics, panel.x() + 10, panel.y() + 9);
        String playerName = minecraft.f_91074_ == null ? "" : minecraft.f_91074_.m_6302_();
        String title = Component.m_237110_(
                "hud.tog_ascension.skill.status_title", playerName, snapshot.rank()).getString();
        graphics.m_280056_(minecraft.f_91062_, TowerSkillUi.fit(minecraft.f_91062_, title, panel.width() - 30),
                panel.x() + 20, panel.y() + 5, -994694, true);
        int barX = panel.x() + 20;
        // The bar starts 20 px in and is 27 px narrower than the panel, so it stops 7 px short of
        // the panel width.
        int barWidth = panel.width() - 27;
        drawResourceLine(graphics, minecraft.f_91062_, panel.x() + 10, barX, panel.y() + 16, barWidth,
                minecraft.f_91074_.m_21223_(), minecraft.f_91074_.m_21233_(), -2597786, -28008, "HP");
        drawResourceLine(graphics, minecraft.f_91062_, panel.x() + 10, barX, panel.y() + 27, barWidth,
                snapshot.shinsoo(), snapshot.maxShinsoo(), -15244435, -11346459, "S");
        drawResourceLine(graphics, minecraft.f_91062_, panel.x() + 10, barX, panel.y() + 38, barWidth,
                snapshot.stamina(), snapshot.maxStamina(), -9349334, -2770851, "E");
    }

    /**
     * Draws the centred label, an 8 px progress bar one pixel lower, and a value/maximum text
     * right-aligned 2 px inside the bar's end.
     */
    private static void drawResourceLine(GuiGraphics graphics, Font font,
                                         int labelCenter, int x, int y, int width,
                                         double value, double maximum,
                                         int fill, int highlight, String label) {
        graphics.m_280137_(font, label, labelCenter, y, highlight);
        TowerSkillUi.progressBar(graphics, x, y + 1, width, 8, value, maximum, fill, highlight);
        String amount = compact(value) + "/" + compact(maximum);
        graphics.m_280056_(font, amount, x + width - font.m_92895_(amount) - 2, y,
                -919819, true);
    }

    private static void renderAbilityHotbar(GuiGraphics graphics, Minecraft minecraft, SkillStateSnapshot snapshot, TowerUiLayout.Rect bar) {
        TowerSkillUi.hotbarShell(graphics, bar.x(), bar.y());
        // Indexes definitions by id; on duplicate ids the merge function keeps the first entry.
        Map<ResourceLocation, SkillDefinitionSummary> definitions = snapshot == null
                ? Map.of()
                : snapshot.definitions().stream()
                .collect(Collectors.toMap(SkillDefinitionSummary::id, Function.identity(), (first, ignored) -> first));
        // Ticks since the snapshot was first rendered, clamped at 0 in case game time goes
        // backwards.
        long elapsed = minecraft.f_91073_ == null || snapshot == null
                ? 0L
                : Math.max(0L, minecraft.f_91073_.m_46467_() - receivedAtGameTime);
        int highlighted = SkillHudController.highlightedSlot(minecraft);
        for (int slot = 0; slot < 9; slot++) {
            ResourceLocation skillId = snapshot == null ? null : snapshot.loadout().get(slot);
            SkillDefinitionSummary definition = skillId == null ? null : definitions.get(skillId);
            // Example: 100 remaining at receipt and 30 elapsed gives 70; 120 elapsed gives 0, not
            // -20.
            long cooldown = snapshot == null || skillId == null ? 0L
                    : Math.max(0L, snapshot.cooldownRemaining().getOrDefault(skillId, 0L) - elapsed);
            // Counts as affordable when the snapshot or definition is missing, so unknown slots
            // are never drawn as unaffordable.
            boolean affordable = snapshot == null || definition == null
                    || snapshot.shinsoo() >= definition.shinsooCost()
                    && snapshot.stamina() >= definition.staminaCost();
            // Slots are 20 px apart starting 1 px inside the shell, so slot 8 sits at bar.x() +
            // 161.
            int x = bar.x() + 1 + slot * 20;
            TowerSkillUi.skillSlot(graphics, minecraft.f_91062_, x, bar.y() + 1, 20, slot,
                    definition, cooldown, affordable, slot == highlighted, true);
        }
        // With no matching snapshot every slot is drawn empty and a syncing note, cut to 180 px,
        // is centred above the bar on a backing rectangle.
        if (snapshot == null) {
            String syncing = TowerSkillUi.fit(minecraft.f_91062_,
                    Component.m_237115_("hud.tog_ascension.skill.syncing").getString(),
                    180);
            int labelX = graphics.m_280182_() / 2 - minecraft.f_91062_.m_92895_(syncing) / 2;
            graphics.m_280509_(labelX - 3, bar.y() - 23,
                    labelX + minecraft.f_91062_.m_92895_(syncing) + 3, bar.y() - 12, -1610282738);
            graphics.m_280056_(minecraft.f_91062_, syncing, labelX, bar.y() - 22,
                    -5111809, true);
        }
        // Names the recently used skill in its path colour, at the spot the syncing note would
        // use; the two never appear together because both need opposite snapshot states.
        if (highlighted >= 0 && snapshot != null) {
            ResourceLocation id = snapshot.loadout().get(highlighted);
            SkillDefinitionSummary definition = id == null ? null : definitions.get(id);
            if (definition != null) {
                String name = TowerSkillUi.fit(minecraft.f_91062_,
                        Component.m_237115_(definition.displayNameKey()).getString(), 180);
                graphics.m_280137_(minecraft.f_91062_, name, graphics.m_280182_() / 2,
                        bar.y() - 22, TowerSkillUi.pathColor(definition));
            }
        }
    }

    /**
     * Same test as SkillHudController.isInTower: four tower dimension keys, the Level.f_46428_ key
     * and the overworld unlock flag for this m_20148_(), combined by
     * SkillAccessPolicy.techniqueContext.
     */
    private static boolean isInTower(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91074_ == null) {
            return false;
        }
        boolean insideTowerSpace = minecraft.f_91074_.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)
                || minecraft.f_91074_.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
                || minecraft.f_91074_.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_THREE)
                || minecraft.f_91074_.m_9236_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY);
        boolean overworldUnlocked = TowerPlayerSnapshotInbox.latest()
                .filter(snapshot -> snapshot.playerId().equals(minecraft.f_91074_.m_20148_()))
                .map(TowerPlayerSnapshot::overworldTowerPowersUnlocked)
                .orElse(false);
        return SkillAccessPolicy.techniqueContext(
                insideTowerSpace,
                minecraft.f_91074_.m_9236_().m_46472_().equals(Level.f_46428_),
                overworldUnlocked);
    }

    /**
     * Shows only while the lighthouse signal is active: a mode title, a distance/maximum readout,
     * a fill bar for fraction(), and a warning line when warning() is set.
     */
    private static void renderLighthouseSignal(GuiGraphics graphics, Minecraft minecraft) {
        LighthouseCameraController.SignalSnapshot signal = LighthouseCameraController.signalSnapshot();
        if (!signal.active()) {
            return;
        }
        // A third of the screen width clamped to 150..210, for example 480 gives 160, 300 gives
        // 150 and 900 gives 210; left centres it, so 480 gives 160.
        int width = Math.min(210, Math.max(150, graphics.m_280182_() / 3));
        int left = (graphics.m_280182_() - width) / 2;
        int top = 10;
        // The panel is 10 px taller in the warning state to hold the warning line at top + 28.
        int bottom = signal.warning() ? 48 : 38;
        TowerUiTheme.modulePanel(graphics, left, top, left + width, bottom, true);
        String mode = Component.m_237115_(
                signal.grand()
                        ? "hud.tog_ascension.lighthouse.matrix_control"
                        : "hud.tog_ascension.lighthouse.control").getString();
        String distance = Component.m_237110_(
                "hud.tog_ascension.lighthouse.distance",
                String.format(Locale.ROOT, "%.1f", signal.distance()),
                String.format(Locale.ROOT, "%.0f", signal.maximum())).getString();
        graphics.m_280056_(minecraft.f_91062_, TowerSkillUi.fit(minecraft.f_91062_, mode, width - 12),
                left + 6, top + 5, signal.warning()
                        ? -994694
                        : -5111809, true);
        graphics.m_280056_(minecraft.f_91062_, distance,
                left + width - minecraft.f_91062_.m_92895_(distance) - 6, top + 5, -919819, true);

        int barLeft = left + 6;
        int barRight = left + width - 6;
        // The bar is width - 12 px long, so with width 160 and fraction 0.5 the fill is round(148
        // * 0.5) = 74 px.
        int fill = (int) Math.round((barRight - barLeft) * signal.fraction());
        graphics.m_280509_(barLeft, top + 17, barRight, top + 24, -100333298);
        // The warning colour comes first; otherwise a fraction of 0.60 or more selects the second
        // colour and anything lower the third.
        int color = signal.warning() ? -36744
                : signal.fraction() >= 0.60D ? -3102126 : -11346459;
        graphics.m_280509_(barLeft, top + 17, barLeft + fill, top + 24, color);
        TowerUiTheme.drawBorder(graphics, barLeft, top + 17, barRight, top + 24, -12365219);
        if (signal.warning()) {
            String warning = Component.m_237115_(
                    "hud.tog_ascension.lighthouse.range_warning").getString();
            graphics.m_280137_(minecraft.f_91062_, TowerSkillUi.fit(minecraft.f_91062_, warning, width - 12),
                    graphics.m_280182_() / 2, top + 28, -36744);
        }
    }

    /**
     * Drops the decimal when the value is within 0.05 of a whole number: 12.96 gives "13", 12.5
     * gives "12.5" (rint rounds half to even, so it is 0.5 away), and 12.3 gives "12.3".
     */
    private static String compact(double value) {
        double rounded = Math.rint(value);
        return Math.abs(value - rounded) < 0.05D
                ? Long.toString((long) rounded)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Four filled rectangles around the centre: three horizontal bars that narrow upward, crossed
     * by a one-pixel vertical line.
     */
    private static void drawTowerMark(GuiGraphics graphics, int centerX, int centerY) {
        graphics.m_280509_(centerX - 4, centerY + 3, centerX + 5, centerY + 4, -9349334);
        graphics.m_280509_(centerX - 3, centerY, centerX + 4, centerY + 1, -3102126);
        graphics.m_280509_(centerX - 2, centerY - 3, centerX + 3, centerY - 2, -9349334);
        graphics.m_280509_(centerX, centerY - 4, centerX + 1, centerY + 4, -11346459);
    }
}
