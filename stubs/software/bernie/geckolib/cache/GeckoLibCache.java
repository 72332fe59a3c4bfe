// Stand-in for GeckoLib 4.5's GeckoLibCache: loads and keeps the baked geo models and animation names, read through the resource manager.
package software.bernie.geckolib.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();
    private static final Map<ResourceLocation, Set<String>> ANIMATIONS = new HashMap<>();

    private GeckoLibCache() {}

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() { return MODELS; }

    public static BakedGeoModel getBakedModel(ResourceLocation location) {
        // Bakes a model the first time it is asked for and keeps it from then on; GeckoLib itself
        // fills this cache when resources reload.
        return MODELS.computeIfAbsent(location, GeckoLibCache::bake);
    }

    // The animation names an .animation.json file defines.
    @SuppressWarnings("unchecked")
    public static Set<String> getAnimationNames(ResourceLocation location) {
        // Only the animation names are kept; GeckoLib bakes each animation's keyframes and length
        // as well.
        return ANIMATIONS.computeIfAbsent(location, l -> ((Map<String, Object>) ((Map<String, Object>) read(l)).get("animations")).keySet());
    }

    // Bedrock geometry: bones with name, parent, pivot, rotation (degrees) and cubes (origin, size).
    @SuppressWarnings("unchecked")
    private static BakedGeoModel bake(ResourceLocation location) {
        Map<String, Object> root = (Map<String, Object>) read(location);
        Map<String, Object> geometry = (Map<String, Object>) ((List<Object>) root.get("minecraft:geometry")).get(0);
        Map<String, GeoBone> bones = new LinkedHashMap<>();
        List<GeoBone> top = new ArrayList<>();
        for (Object o : (List<Object>) geometry.getOrDefault("bones", List.of())) {
            Map<String, Object> json = (Map<String, Object>) o;
            String parentName = (String) json.get("parent");
            GeoBone parent = parentName == null ? null : bones.get(parentName);
            if (parentName != null && parent == null)
                throw new IllegalStateException(location + ": bone " + json.get("name") + " names unknown parent " + parentName);
            GeoBone bone = new GeoBone(parent, (String) json.get("name"));
            Vec3 pivot = vec(json.get("pivot")), rot = vec(json.get("rotation"));
            bone.updatePivot((float) pivot.x, (float) pivot.y, (float) pivot.z);
            bone.updateRotation((float) Math.toRadians(rot.x), (float) Math.toRadians(rot.y), (float) Math.toRadians(rot.z));
            for (Object c : (List<Object>) json.getOrDefault("cubes", List.of())) {
                Map<String, Object> cube = (Map<String, Object>) c;
                // A cube keeps only its origin and size; GeckoLib also reads each cube's UVs,
                // inflate, mirror, pivot and rotation.
                bone.getCubes().add(new GeoCube(vec(cube.get("origin")), vec(cube.get("size"))));
            }
            bone.saveInitialSnapshot();
            bones.put(bone.getName(), bone);
            (parent == null ? top : parent.getChildBones()).add(bone);
        }
        return new BakedGeoModel(top);
    }

    @SuppressWarnings("unchecked")
    private static Vec3 vec(Object o) {
        if (o == null) return Vec3.ZERO;
        List<Object> l = (List<Object>) o;
        return new Vec3((Double) l.get(0), (Double) l.get(1), (Double) l.get(2));
    }

    private static Object read(ResourceLocation location) {
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(location)) {
            return new Json(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
        } catch (IOException e) {
            throw new IllegalStateException("GeckoLib could not load " + location, e);
        }
    }

    // A minimal JSON reader: objects become maps, arrays lists, numbers doubles.
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (!next('}')) {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    next(',');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (!next(']')) {
                    list.add(value());
                    next(',');
                }
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') { ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (ch == 'n') ch = '\n';
                        else if (ch == 't') ch = '\t';
                    }
                    out.append(ch);
                }
                i++;
                return out.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return switch (word) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "null" -> null;
                default -> Double.parseDouble(word);
            };
        }

        private boolean next(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
