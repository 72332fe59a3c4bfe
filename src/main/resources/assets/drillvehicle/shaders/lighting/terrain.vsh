#version 330 core

// Block or entity quads: position relative to the section anchor, atlas UV, RGB tint.
layout(location = 0) in vec3 Position;
layout(location = 1) in vec2 UV;
layout(location = 2) in vec3 Color;

uniform mat4 ViewProjection;
uniform vec3 SectionOffset;

out vec2 texCoord;
out vec3 tint;

void main() {
    gl_Position = ViewProjection * vec4(Position + SectionOffset, 1.0);
    texCoord = UV;
    tint = Color;
}
