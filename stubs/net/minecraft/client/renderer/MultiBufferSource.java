// Stand-in for Minecraft 1.21.1's MultiBufferSource: hands out the vertex buffer for each render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    // Keeps one recording BufferBuilder per render type, in the order they were first asked for.
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        private final List<RenderType> requests = new ArrayList<>();

        public BufferSource() {}

        @Override public VertexConsumer getBuffer(RenderType type) {
            requests.add(type);
            return builders.computeIfAbsent(type, t -> new BufferBuilder(t.mode(), t.format()));
        }

        // Stand-in accessors: what was drawn, per render type, and every getBuffer call in order.
        public Map<RenderType, BufferBuilder> builders() { return builders; }
        public List<RenderType> requests() { return requests; }

        /**
         * This stub only discards the recorded vertices, unlike Minecraft's endBatch, which draws
         * each buffered render type before resetting it.
         */
        public void endBatch() {
            builders.clear();
            requests.clear();
        }
    }
}
