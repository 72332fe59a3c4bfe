// Stand-in for Minecraft 1.21.1's DefaultVertexFormat: the vertex layouts the game draws with.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    // position 12 + colour 4 + uv 8 + overlay 4 + light 4 + normal 4 (padded)
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", 36);
    // position 12 + colour 4 + uv 8 + light 4 + normal 4 (padded)
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", 32);
}
