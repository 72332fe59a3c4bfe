#version 330 core

uniform sampler2D Atlas;
uniform int Overlay;

in vec2 texCoord;
in vec3 tint;

out vec4 fragColor;

void main() {
    vec4 color = texture(Atlas, texCoord) * vec4(tint, 1.0);
    // Cutout for albedo and shadows; the blended overlay pass keeps its alpha.
    if (color.a < (Overlay == 0 ? 0.1 : 0.004)) discard;
    fragColor = Overlay == 0 ? vec4(color.rgb, 1.0) : color;
}
