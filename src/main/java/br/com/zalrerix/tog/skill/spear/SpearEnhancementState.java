/*
 * Keeps a bit set of armed SpearModifiers and one expiry game time per modifier in a tag on the
 * spear stack. arm sets a bit and writes its expiry. activeFlags keeps only bits whose expiry has
 * not yet passed. The other readers derive from activeFlags, except hasStoredEnhancements, which
 * looks at the raw bits. clear drops the whole tag.
 */
package br.com.zalrerix.tog.skill.spear;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Timed spear modifiers stored on the item stack, each with its own expiry game time. */
public final class SpearEnhancementState {
    private static final String ROOT_TAG = "TogSpearEnhancements";
    private static final String FLAGS_TAG = "Flags";
    private static final String EXPIRES_TAG = "ExpiresAt";

    private SpearEnhancementState() {
    }

    public static void arm(ItemStack stack, SpearModifier modifier, long gameTime) {
        if (stack == null || stack.m_41619_() || modifier == null) {
            return;
        }
        CompoundTag root = stack.m_41698_(ROOT_TAG);
        // OR-ing keeps other armed modifiers, and re-arming one that is already set just moves its
        // expiry forward.
        root.m_128405_(FLAGS_TAG, root.m_128451_(FLAGS_TAG) | modifier.bit());
        // Example: arming PIPE_VOLLEY (400 ticks) at game time 1000 stores expiry 1400.
        root.m_128356_(expiryKey(modifier), gameTime + modifier.durationTicks());
    }

    public static int activeFlags(ItemStack stack, long gameTime) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        // Unlike arm, this reads without creating the tag, so querying a plain spear does not add
        // NBT to it.
        CompoundTag root = stack.m_41737_(ROOT_TAG);
        if (root == null) {
            return 0;
        }
        int stored = root.m_128451_(FLAGS_TAG);
        int active = 0;
        for (SpearModifier modifier : SpearModifier.values()) {
            // The comparison is inclusive: with expiry 1400 the modifier is active at 1400 and
            // gone at 1401. A missing expiry reads as 0, which is before any positive game time.
            if (SpearModifier.has(stored, modifier) && root.m_128454_(expiryKey(modifier)) >= gameTime) {
                active |= modifier.bit();
            }
        }
        return active;
    }

    public static Set<SpearModifier> activeModifiers(ItemStack stack, long gameTime) {
        int flags = activeFlags(stack, gameTime);
        EnumSet<SpearModifier> active = EnumSet.noneOf(SpearModifier.class);
        for (SpearModifier modifier : SpearModifier.values()) {
            if (SpearModifier.has(flags, modifier)) {
                active.add(modifier);
            }
        }
        // The result is an immutable copy, so callers cannot change it.
        return Set.copyOf(active);
    }

    public static boolean hasAny(ItemStack stack, long gameTime) {
        return activeFlags(stack, gameTime) != 0;
    }

    /**
     * This counts stored bits even after they expire, because nothing here removes bits when time
     * runs out.
     */
    public static boolean hasStoredEnhancements(ItemStack stack) {
        CompoundTag root = stack == null ? null : stack.m_41737_(ROOT_TAG);
        return root != null && root.m_128451_(FLAGS_TAG) != 0;
    }

    public static void clear(ItemStack stack) {
        // Stacks with no tag at all are skipped, so clearing never creates an empty tag.
        if (stack != null && stack.m_41782_()) {
            stack.m_41749_(ROOT_TAG);
        }
    }

    private static String expiryKey(SpearModifier modifier) {
        // The key combines the enum constant name, e.g. "ExpiresAtHORIZON_BREAKER", so renaming a
        // constant orphans the expiry stored under the old key.
        return EXPIRES_TAG + modifier.name();
    }
}
