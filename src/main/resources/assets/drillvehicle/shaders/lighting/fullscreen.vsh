#version 330 core

out vec2 texCoord;

// One triangle over the whole screen, from the vertex index alone: (0,0), (2,0), (0,2) in UV.
void main() {
    texCoord = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    gl_Position = vec4(texCoord * 2.0 - 1.0, 0.0, 1.0);
}
