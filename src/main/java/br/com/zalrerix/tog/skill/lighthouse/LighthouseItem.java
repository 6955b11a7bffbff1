package br.com.zalrerix.tog.skill.lighthouse;

import net.minecraft.world.item.Item;

/**
 * The Light Bearer's lighthouse kit: the item granted with the tier-I skills and picked from a
 * deployed lighthouse. Deploying and recalling go through the skills, not through using the item.
 */
public final class LighthouseItem extends Item {
    /**
     * No use behaviour is added; the item only carries the given properties.
     */
    public LighthouseItem(Item.Properties properties) {
        super(properties);
    }
}
