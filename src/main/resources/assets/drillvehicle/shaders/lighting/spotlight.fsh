#version 330 core

uniform sampler2D Scene;
uniform sampler2D SceneDepth;
uniform sampler2D Albedo;
uniform sampler2D AlbedoDepth;
uniform sampler2D Shadow;

uniform mat4 InverseViewProjection;
uniform mat4 LightViewProjection;
uniform vec3 LampPosition;
uniform vec3 LampDirection;
uniform vec3 LampColor;
uniform vec3 BeamColor;
uniform float LensRadius;
uniform float Range;
uniform float CosInner;
uniform float CosOuter;
uniform float Intensity;
uniform float BeamOpacity;
uniform float BeamRange;
uniform float Spill;
uniform float SpillRadius;
uniform float Time;
uniform int Steps;
uniform int DustCount;
uniform int Directional;
uniform int ShadowEnabled;

in vec2 texCoord;

out vec4 fragColor;

// Camera-relative position of this pixel at the given depth.
vec3 positionAt(float depth) {
    vec4 p = InverseViewProjection * vec4(vec3(texCoord, depth) * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

// Cone and distance falloff at a lamp-relative point.
float spot(vec3 rel, float reach) {
    float dist = max(length(rel), 1e-4);
    float cone = Directional == 1 ? smoothstep(CosOuter, CosInner, dot(rel / dist, LampDirection)) : 1.0;
    float fall = clamp(1.0 - dist / reach, 0.0, 1.0);
    return cone * fall * fall;
}

// Share of 3x3 shadow-map taps that see a lamp-relative point; 1 outside the map.
float visible(vec3 rel) {
    vec4 clip = LightViewProjection * vec4(rel, 1.0);
    vec3 p = clip.xyz / clip.w * 0.5 + 0.5;
    if (ShadowEnabled == 0 || clip.w <= 0.0 || any(greaterThan(abs(p - 0.5), vec3(0.5)))) return 1.0;
    vec2 texel = 1.0 / vec2(textureSize(Shadow, 0));
    float lit = 0.0;
    for (int x = -1; x <= 1; x++)
        for (int y = -1; y <= 1; y++)
            lit += p.z <= textureLod(Shadow, p.xy + vec2(x, y) * texel, 0.0).r ? 1.0 : 0.0;
    return lit / 9.0;
}

void main() {
    vec4 scene = texture(Scene, texCoord);
    float depth = texture(SceneDepth, texCoord).r;
    vec4 albedo = texture(Albedo, texCoord);
    float albedoDepth = texture(AlbedoDepth, texCoord).r;
    vec3 pos = positionAt(depth);
    float end = length(pos);
    vec3 ray = pos / end;
    // Face normal from screen derivatives, turned toward the camera.
    vec3 normal = normalize(cross(dFdx(pos), dFdy(pos)));
    if (dot(normal, pos) > 0.0) normal = -normal;
    vec3 color = scene.rgb;

    if (depth < 1.0) {
        vec3 rel = pos - LampPosition;
        float dist = length(rel);
        float facing = max(dot(normal, -rel / dist), 0.0);
        float spill = Spill * clamp(1.0 - dist / SpillRadius, 0.0, 1.0);
        // The shadow lookup is pushed off the surface along its normal, more with distance.
        float light = (spot(rel, Range) * visible(rel + normal * (0.02 + 0.004 * dist)) + spill) * facing;
        // Surface colour from the albedo pass where it saw this same surface, else the scene's.
        bool same = albedo.a > 0.0 && abs(length(positionAt(albedoDepth)) - end) < 0.05 + 0.002 * end;
        color += (same ? albedo.rgb : scene.rgb) * LampColor * light * Intensity;
    }

    if (BeamOpacity > 0.0) {
        // Beam: march the view ray where it crosses the sphere of BeamRange, up to the surface.
        float b = dot(ray, LampPosition);
        float h = b * b - dot(LampPosition, LampPosition) + BeamRange * BeamRange;
        float t0 = max(b - sqrt(max(h, 0.0)), 0.0);
        float stride = h > 0.0 ? max(min(b + sqrt(h), end) - t0, 0.0) / float(Steps) : 0.0;
        float jitter = hash(gl_FragCoord.xy + fract(Time));
        float beam = 0.0;
        for (int i = 0; i < Steps && stride > 0.0; i++) {
            vec3 rel = ray * (t0 + (float(i) + jitter) * stride) - LampPosition;
            beam += spot(rel, BeamRange) * visible(rel);
        }
        color += BeamColor * beam * stride * BeamOpacity * Intensity * 0.12;

        // Dust: motes drift out along the beam, turning slowly around its axis, and fade in and out.
        vec3 side = normalize(cross(LampDirection, abs(LampDirection.y) > 0.9 ? vec3(1, 0, 0) : vec3(0, 1, 0)));
        vec3 up = cross(side, LampDirection);
        float spread = sqrt(1.0 - CosOuter * CosOuter) / CosOuter;
        float dust = 0.0;
        for (int i = 0; i < DustCount; i++) {
            float life = fract(hash(vec2(i, 1)) + Time * 0.002 * (0.5 + hash(vec2(i, 4))));
            float along = 0.3 + life * BeamRange * 0.6;
            float angle = hash(vec2(i, 2)) * 6.2832 + Time * 0.01;
            vec3 mote = LampPosition + LampDirection * along
                    + (side * cos(angle) + up * sin(angle)) * sqrt(hash(vec2(i, 3))) * along * spread * 0.8;
            float t = dot(mote, ray);
            float miss = length(mote - ray * t);
            if (t > 0.0 && t < end && miss < 0.03)
                dust += (1.0 - miss / 0.03) * sin(life * 3.1416) * spot(mote - LampPosition, BeamRange)
                        * visible(mote - LampPosition);
        }
        color += BeamColor * dust * Intensity * 0.6;
    }

    // Lens glow at the lamp, seen from in front of it and when nothing stands before it.
    float lamp = dot(LampPosition, ray);
    if (lamp > 0.0 && lamp < end + LensRadius) {
        float miss = length(LampPosition - ray * lamp);
        float front = max(dot(-normalize(LampPosition), LampDirection), 0.0);
        color += LampColor * Intensity * front
                * (smoothstep(LensRadius, LensRadius * 0.5, miss) + 0.15 * exp(-miss / (LensRadius * 4.0)));
    }
    fragColor = vec4(color, scene.a);
}
