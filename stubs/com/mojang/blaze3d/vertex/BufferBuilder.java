// Stand-in for Minecraft 1.21.1's BufferBuilder: collects the vertices drawn into it (kept as records, no GL upload).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    public record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                         float nx, float ny, float nz) {}

    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Vertex> vertices = new ArrayList<>();
    private float x, y, z, u, v, nx, ny, nz;
    private int color = -1, overlay, light;
    private boolean open;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    public VertexFormat.Mode mode() { return mode; }
    public VertexFormat format() { return format; }

    // Stand-in accessor: every finished vertex, in draw order.
    public List<Vertex> vertices() {
        flush();
        return vertices;
    }

    private void flush() {
        if (open) vertices.add(new Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz));
        open = false;
    }

    /**
     * Unlike the real builder, the format is never checked: unset elements keep defaults (colour
     * -1, else 0) rather than throwing as missing, and elements outside the format are still
     * stored.
     */
    @Override public VertexConsumer addVertex(float x, float y, float z) {
        flush();
        this.x = x; this.y = y; this.z = z;
        color = -1; u = v = nx = ny = nz = 0; overlay = light = 0;
        open = true;
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        color = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) { this.u = u; this.v = v; return this; }
    @Override public VertexConsumer setUv1(int u, int v) { overlay = u & 0xFFFF | v << 16; return this; }
    @Override public VertexConsumer setUv2(int u, int v) { light = u & 0xFFFF | v << 16; return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { nx = x; ny = y; nz = z; return this; }
}
