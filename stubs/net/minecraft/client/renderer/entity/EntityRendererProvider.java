// Plain stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider: not the class itself; only what this mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context); // create

    /** What a renderer is built from: the item renderer and baked model layers. */
    class Context {
        private final ItemRenderer itemRenderer;

        public Context(ItemRenderer itemRenderer) {
            this.itemRenderer = itemRenderer;
        }

        public ItemRenderer m_174025_() { // getItemRenderer
            return itemRenderer;
        }

        /** A fresh root part for the layer (each renderer poses its own copy). */
        public ModelPart m_174023_(ModelLayerLocation layer) { // bakeLayer
            // The layer is ignored and the part has no children, unlike Minecraft's baked layer.
            return new ModelPart();
        }
    }
}
