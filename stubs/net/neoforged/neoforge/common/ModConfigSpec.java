// Stand-in for NeoForge's ModConfigSpec: a tree of config values, each holding its current value and its default.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private int saves;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    // Stand-in only: the values of this spec, in definition order.
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    // Stand-in only: how often a value of this spec was saved (no file is written here).
    public int saveCount() {
        return saves;
    }

    // Stand-in only: puts every value back to its default.
    public void resetToDefaults() {
        for (ConfigValue<?> v : values) v.reset();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        // Comments only document the file, which the stand-in does not write.
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalArgumentException("Attempted to pop the config root");
            path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value, String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            ((ConfigValue<?>) value).path = List.copyOf(p);
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(defaultValue), name);
        }

        /**
         * min and max are ignored here; NeoForge's spec checks values against them.
         */
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(defaultValue), name);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(defaultValue), name);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(defaultValue), name);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            // The element validator is ignored here; NeoForge's spec uses it to check list
            // entries.
            return add(new ConfigValue<List<? extends T>>(List.copyOf(defaultValue)), name);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(List.copyOf(defaultValue)), name);
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Config path not popped back to the root: " + path);
            ModConfigSpec spec = new ModConfigSpec(values);
            for (ConfigValue<?> v : values) v.spec = spec;
            values.clear();
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private List<String> path;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /**
         * Gives the default until set is called, even before any config loads; NeoForge's throws
         * until the config is loaded.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T newValue) {
            value = newValue;
        }

        public void save() {
            if (spec == null) throw new IllegalStateException("Cannot save config value without an assigned spec");
            spec.saves++;
        }

        void reset() {
            value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue) {
            super(defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue) {
            super(defaultValue);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue);
        }
    }
}
