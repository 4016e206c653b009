// Stand-in for NeoForge's ModConfigSpec: typed options in nested tables, each with a default, a validator and a
// translation key, kept in a TOML file through NightConfig. Reading an option before its file is loaded throws.
package net.neoforged.neoforge.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, ConfigValue<?>> values;
    private final Map<List<String>, String> levelTranslationKeys;
    private CommentedFileConfig file;

    private ModConfigSpec(Map<List<String>, ConfigValue<?>> values, Map<List<String>, String> levelTranslationKeys) {
        this.values = values;
        this.levelTranslationKeys = levelTranslationKeys;
        values.values().forEach(v -> v.spec = this);
    }

    @Override
    public synchronized void load(Path path) {
        file = CommentedFileConfig.builder(path).preserveInsertionOrder().sync().build();
        file.load();
        for (ConfigValue<?> value : values.values()) {
            Object raw = file.get(value.path);
            value.loaded = value.valueSpec.test(raw) ? value.convert(raw) : value.valueSpec.getDefault();
        }
        save();
    }

    @Override
    public boolean isLoaded() {
        return file != null;
    }

    /** Writes every option's current value to the file, with its comment. */
    public synchronized void save() {
        if (file == null) {
            throw new IllegalStateException("Cannot save config value before config is loaded.");
        }
        for (ConfigValue<?> value : values.values()) {
            Object stored = value.loaded instanceof Enum<?> e ? e.name() : value.loaded;
            file.set(value.path, stored instanceof List<?> list ? new ArrayList<>(list) : stored);
            if (value.valueSpec.getComment() != null) {
                file.setComment(value.path, " " + value.valueSpec.getComment());
            }
        }
        file.save();
    }

    public Map<List<String>, ConfigValue<?>> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public String getLevelTranslationKey(List<String> path) {
        return levelTranslationKeys.get(path);
    }

    public static class ValueSpec {
        private final String comment;
        private final String translationKey;
        private final Object defaultValue;
        private final Predicate<Object> validator;
        private final Range<?> range;

        ValueSpec(String comment, String translationKey, Object defaultValue, Predicate<Object> validator, Range<?> range) {
            this.comment = comment;
            this.translationKey = translationKey;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.range = range;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public Object getDefault() {
            return defaultValue;
        }

        public Range<?> getRange() {
            return range;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }
    }

    public record Range<V extends Comparable<? super V>>(V min, V max) {
        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final ValueSpec valueSpec;
        private ModConfigSpec spec;
        private Object loaded;

        ConfigValue(List<String> path, ValueSpec valueSpec) {
            this.path = path;
            this.valueSpec = valueSpec;
        }

        public List<String> getPath() {
            return path;
        }

        public ValueSpec getSpec() {
            return valueSpec;
        }

        @SuppressWarnings("unchecked")
        public T getDefault() {
            return (T) valueSpec.getDefault();
        }

        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return (T) loaded;
        }

        public void set(T value) {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            this.loaded = value;
        }

        public void save() {
            spec.save();
        }

        /** Turns what the file holds into the option's type (numbers widen or narrow, names become constants). */
        Object convert(Object raw) {
            return raw instanceof List<?> list ? List.copyOf(list) : raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, ValueSpec spec) {
            super(path, spec);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, ValueSpec spec) {
            super(path, spec);
        }

        @Override
        Object convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, ValueSpec spec) {
            super(path, spec);
        }

        @Override
        Object convert(Object raw) {
            return ((Number) raw).longValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, ValueSpec spec) {
            super(path, spec);
        }

        @Override
        Object convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, ValueSpec spec, Class<T> type) {
            super(path, spec);
            this.type = type;
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Enum<?> ? raw : Enum.valueOf(type, raw.toString());
        }
    }

    public static class Builder {
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<List<String>, String> levelTranslationKeys = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;
        private String translationKey;

        public Builder comment(String... lines) {
            this.comment = String.join("\n ", lines);
            return this;
        }

        public Builder translation(String key) {
            this.translationKey = key;
            return this;
        }

        /** A dotted path pushes one table per part, as in NightConfig paths. */
        public Builder push(String path) {
            return push(Arrays.asList(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (translationKey != null) {
                levelTranslationKeys.put(List.copyOf(currentPath), translationKey);
            }
            comment = null;
            translationKey = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            // Popping more levels than were pushed throws IndexOutOfBoundsException here, after
            // removing the levels that were there; NeoForge checks the count first and throws
            // IllegalArgumentException without changing the path.
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V add(String key, Object defaultValue, Predicate<Object> validator, Range<?> range, ValueFactory<V> factory) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(key.split("\\.")));
            V value = factory.create(List.copyOf(path), new ValueSpec(comment, translationKey, defaultValue, validator, range));
            values.put(value.getPath(), value);
            comment = null;
            translationKey = null;
            return value;
        }

        private interface ValueFactory<V> {
            V create(List<String> path, ValueSpec spec);
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(key, defaultValue, o -> o instanceof Boolean, null, BooleanValue::new);
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return define(key, defaultValue, o -> type.isInstance(o));
        }

        public <T> ConfigValue<T> define(String key, T defaultValue, Predicate<Object> validator) {
            return add(key, defaultValue, validator, null, ConfigValue::new);
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(key, defaultValue, o -> o instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max,
                    new Range<>(min, max), IntValue::new);
        }

        public LongValue defineInRange(String key, long defaultValue, long min, long max) {
            return add(key, defaultValue, o -> o instanceof Number n && n.longValue() >= min && n.longValue() <= max,
                    new Range<>(min, max), LongValue::new);
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(key, defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max,
                    new Range<>(min, max), DoubleValue::new);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String key, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            // Accepts only a constant or its exact name, with case; NeoForge's defineEnum also
            // accepts names written in another case by default.
            Predicate<Object> valid = o -> type.isInstance(o) || Arrays.stream(type.getEnumConstants()).anyMatch(c -> c.name().equals(String.valueOf(o)));
            return add(key, defaultValue, valid, null, (path, spec) -> new EnumValue<>(path, spec, type));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String key, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(key, List.copyOf(defaultValue), o -> o instanceof List<?> list && list.stream().allMatch(elementValidator), null, ConfigValue::new);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new LinkedHashMap<>(values), new HashMap<>(levelTranslationKeys));
        }
    }
}
