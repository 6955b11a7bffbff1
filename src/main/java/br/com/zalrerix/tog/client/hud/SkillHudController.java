/*
 * Turns key presses into skill requests and keeps the client-side state for ability mode. The END
 * phase of each client tick flips ability mode, queues menu opens and shows results from
 * SkillClientInbox. While ability mode is on, the START phase turns the first nine f_92056_ key
 * presses into skill-use packets. Enabling the mode saves f_35977_, and both phases keep putting
 * that saved value back. SkillHudOverlay reads hotbarSwapRequested and highlightedSlot to draw the
 * swapped bar, and the logout handler resets all shared static state except preservedHotbarSlot.
 */
package br.com.zalrerix.tog.client.hud;

import br.com.zalrerix.tog.character.TowerPlayerSnapshot;
import br.com.zalrerix.tog.client.screen.SkillLoadoutScreen;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.network.TowerPlayerSnapshotInbox;
import br.com.zalrerix.tog.skill.SkillAccessPolicy;
import br.com.zalrerix.tog.skill.SkillClientInbox;
import br.com.zalrerix.tog.skill.SkillUseStatus;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkillHudController {
    /**
     * Numbers each skill-use packet. incrementAndGet means the first packet after a logout reset
     * carries 1.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static boolean abilityMode;
    /**
     * Set by an OPEN_MENU press and cleared only when the loadout screen opens or on logout, so
     * the request outlives ticks where no usable state has arrived yet.
     */
    private static boolean menuPending;
    /**
     * Value of f_35977_ saved when ability mode turns on; every tick in the mode writes it back,
     * and turning the mode off restores it.
     */
    private static int preservedHotbarSlot;
    /**
     * Slot to highlight on the ability bar, or -1 for none; it counts only while m_46467_() has
     * not passed lastActivatedUntil.
     */
    private static int lastActivatedSlot = -1;
    private static long lastActivatedUntil;

    private SkillHudController() {
    }

    public static boolean abilityMode() {
        return abilityMode;
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.START) {
            if (abilityMode && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                // Never reads more than nine slot keys, and fewer if f_92056_ is shorter.
                for (int slot = 0; slot < Math.min(9, minecraft.f_91066_.f_92056_.length); slot++) {
                    // Hotbar keys fire the skill in that slot; the selected hotbar slot stays unchanged.
                    while (minecraft.f_91066_.f_92056_[slot].m_90859_()) {
                        // Checked again inside the drain loop so a queued press whose conditions
                        // no longer hold is consumed without sending anything.
                        if (minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
                            lastActivatedSlot = slot;
                            // With m_46467_() at 1000 the highlight lasts until 1016; with no
                            // f_91073_ it is 0, so highlightedSlot reports -1 at once.
                            lastActivatedUntil = minecraft.f_91073_ == null
                                    ? 0L
                                    : minecraft.f_91073_.m_46467_() + 16L;
                            TogNetwork.sendSkillUse(slot, SEQUENCE.incrementAndGet());
                            minecraft.f_91074_.m_150109_().f_35977_ = preservedHotbarSlot;
                        }
                    }
                }
            }
            // The START branch ends here, so the mode, menu and result handling below runs only in
            // the END phase.
            return;
        }
        if (minecraft.f_91074_ == null) {
            return;
        }
        // Uses if rather than while, so one toggle happens per tick and any further queued presses
        // are handled on later ticks.
        if (SkillKeyMappings.ABILITY_MODE.m_90859_()) {
            toggleAbilityMode(minecraft);
        }
        // Each queued press sends its own state request, but they all set the same single pending
        // flag.
        while (SkillKeyMappings.OPEN_MENU.m_90859_()) {
            menuPending = true;
            TogNetwork.requestSkillState();
        }
        // Pins f_35977_ to the saved value every END tick as well as after each slot press, so no
        // other change to it lasts while the mode is on.
        if (abilityMode && minecraft.f_91074_ != null && minecraft.f_91080_ == null) {
            minecraft.f_91074_.m_150109_().f_35977_ = preservedHotbarSlot;
        }
        // Waits for a state whose playerId matches m_20148_() and whose definitions are not empty,
        // so a stale or empty snapshot never opens the loadout screen.
        if (menuPending && minecraft.f_91080_ == null) {
            if (minecraft.f_91074_ == null) {
                menuPending = false;
            } else
                SkillClientInbox.latest()
                        .filter(state -> state.playerId().equals(minecraft.f_91074_.m_20148_())
                                && !state.definitions().isEmpty())
                        .ifPresent(state -> {
                            menuPending = false;
                            minecraft.m_91152_(new SkillLoadoutScreen(state));
                        });
        }
        // At most one result is taken per tick; SUCCESS produces no message.
        SkillClientInbox.pollResult().ifPresent(result -> {
            if (minecraft.f_91074_ == null || result.status() == SkillUseStatus.SUCCESS) {
                return;
            }
            MutableComponent message = Component.m_237115_(result.status()
                    .translationKey());
            // A weapon requirement is shown with its tag label only if the latest state still has
            // a definition for result.skillId() with a tag; otherwise the generic key is used.
            if (result.status() == SkillUseStatus.WEAPON_REQUIRED) {
                message = SkillClientInbox.latest()
                        .flatMap(state -> state.definitions().stream()
                                .filter(definition -> definition.id().equals(result.skillId()))
                                .findFirst()
                                .flatMap(definition -> definition.weaponRequirementTag()
                                        .map(SkillHudController::weaponTagLabel)))
                        .map(label -> Component.m_237110_(
                                "message.tog_ascension.skill.result.weapon_required_with_tag", label))
                        .orElse(Component.m_237115_(
                                "message.tog_ascension.skill.result.weapon_required"));
            }
            // SUCCESS_STUB is drawn in AQUA and every other status in RED.
            minecraft.f_91074_.m_5661_(
                    message.m_130940_(result.status() == SkillUseStatus.SUCCESS_STUB
                            ? ChatFormatting.AQUA
                            : ChatFormatting.RED),
                    true);
        });
    }

    /**
     * Turns the last path segment into title-case words, for example "tools/great_sword" becomes
     * "great_sword", then "great sword", then "Great Sword". A path ending in "/" is blank and
     * falls back to tag.toString().
     */
    private static String weaponTagLabel(ResourceLocation tag) {
        String path = tag.m_135815_();
        int slash = path.lastIndexOf('/');
        String value = slash >= 0 ? path.substring(slash + 1) : path;
        if (value.isBlank()) {
            return tag.toString();
        }
        StringBuilder builder = new StringBuilder();
        String[] parts = value.replace('-', ' ').replace('_', ' ').split("\\s+");
        for (String part : parts) {
            if (!part.isEmpty()) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(part.substring(0, 1).toUpperCase()).append(part.substring(1));
            }
        }
        // A segment made only of separators, such as "_", leaves no words, so it also falls back
        // to tag.toString().
        return builder.length() == 0 ? tag.toString() : builder.toString();
    }

    /**
     * True only with an existing Minecraft, policy approval of the hotbar, ability mode on and a
     * null f_91080_. The overlay uses it both to draw the ability bar and to cancel the vanilla
     * hotbar.
     */
    public static boolean hotbarSwapRequested(Minecraft minecraft) {
        return minecraft != null
                && SkillAccessPolicy.evaluate(minecraft.f_91074_ != null, isInTower(minecraft)).hotbarAvailable()
                && abilityMode
                && minecraft.f_91080_ == null;
    }

    /**
     * Returns -1 once m_46467_() passes lastActivatedUntil, so after 1016 in the example above the
     * slot is no longer reported.
     */
    public static int highlightedSlot(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91073_.m_46467_() > lastActivatedUntil) {
            return -1;
        }
        return lastActivatedSlot;
    }

    /**
     * Passes SkillAccessPolicy.techniqueContext three facts: the dimension key is one of the four
     * tower keys, the key equals Level.f_46428_, and a player snapshot for this m_20148_() unlocks
     * overworld powers, which counts as false when there is no snapshot.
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

    private static void toggleAbilityMode(Minecraft minecraft) {
        setAbilityMode(minecraft, !abilityMode);
    }

    /**
     * Does nothing without f_91074_ or when the mode already has the requested value, so the save
     * and restore of f_35977_ below run once per real change.
     */
    private static void setAbilityMode(Minecraft minecraft, boolean enabled) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        if (abilityMode == enabled) {
            return;
        }
        abilityMode = enabled;
        if (abilityMode) {
            // Saves the slot before anything writes it back, then clears the highlight and
            // requests fresh skill state for the bar.
            preservedHotbarSlot = minecraft.f_91074_.m_150109_().f_35977_;
            lastActivatedSlot = -1;
            TogNetwork.requestSkillState();
            minecraft.f_91074_.m_5661_(
                    Component.m_237110_(
                            isInTower(minecraft)
                                    ? "message.tog_ascension.skill.mode_on"
                                    : "message.tog_ascension.skill.mode_on_outside_tower",
                            SkillKeyMappings.ABILITY_MODE.m_90863_()),
                    true);
        } else {
            // Writes the saved slot back so leaving the mode returns to the slot that was selected
            // when it was entered.
            minecraft.f_91074_.m_150109_().f_35977_ = preservedHotbarSlot;
            minecraft.f_91074_.m_5661_(
                    Component.m_237115_("message.tog_ascension.skill.mode_off"),
                    true);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        abilityMode = false;
        menuPending = false;
        lastActivatedSlot = -1;
        lastActivatedUntil = 0L;
        SEQUENCE.set(0L);
        SkillClientInbox.clear();
    }
}
