// Plain stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: not the class itself; only what this mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type); // getBuffer

    /** One counting consumer per render type until its batch is ended (nothing is uploaded). */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, VertexConsumer.Counting> open = new LinkedHashMap<>();
        public int endedVertices;

        @Override
        public VertexConsumer m_6299_(RenderType type) { // getBuffer
            // Batches of every type stay open here; Minecraft ends the shared batch when the type
            // changes.
            return open.computeIfAbsent(type, key -> new VertexConsumer.Counting());
        }

        public void m_109912_(RenderType type) { // endBatch
            VertexConsumer.Counting batch = open.remove(type);
            if (batch != null) endedVertices += batch.vertices;
        }

        public void m_109911_() { // endBatch (all)
            for (RenderType type : open.keySet().toArray(new RenderType[0])) m_109912_(type);
        }
    }
}
