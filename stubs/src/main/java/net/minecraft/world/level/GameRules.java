// Stand-in for Minecraft's GameRules: boolean rules by key.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/**
 * Only three boolean rules exist here, stored by name with their defaults; Minecraft has many more
 * rules, including integer ones.
 */
public class GameRules {
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = new Key<>("naturalRegeneration", true);
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);

    private static final java.util.List<Key<BooleanValue>> KEYS = java.util.List.of(RULE_NATURAL_REGENERATION, RULE_KEEPINVENTORY, RULE_DAYLIGHT);
    private final Map<String, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key<BooleanValue> key) {
        return values.getOrDefault(key.id, key.defaultValue);
    }

    public boolean getBoolean(String id) {
        return KEYS.stream().filter(k -> k.id.equals(id)).findFirst().map(this::getBoolean).orElse(false);
    }

    public void set(Key<BooleanValue> key, boolean value) {
        values.put(key.id, value);
    }

    /** Sets a rule by its name, as /gamerule does; false for an unknown name. */
    public boolean set(String id, boolean value) {
        for (Key<BooleanValue> key : KEYS) {
            if (key.id.equals(id)) {
                set(key, value);
                return true;
            }
        }
        return false;
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String getId() {
            return id;
        }
    }

    public static final class BooleanValue {
        private BooleanValue() {
        }
    }
}
