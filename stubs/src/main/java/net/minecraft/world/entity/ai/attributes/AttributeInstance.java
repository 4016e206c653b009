// Stand-in for Minecraft's AttributeInstance: a base value and modifiers by id, summed as the game sums them.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * Sums modifiers in the game's order but never clamps the result to a range, where the game does,
 * so max health can fall below one or pass the game's cap.
 */
public final class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new java.util.HashSet<>();

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public Collection<AttributeModifier> getModifiers() {
        return modifiers.values();
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }

    public boolean hasModifier(ResourceLocation id) {
        return modifiers.containsKey(id);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.id(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void addPermanentModifier(AttributeModifier modifier) {
        addTransientModifier(modifier);
        permanent.add(modifier.id());
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        return modifiers.remove(id) != null;
    }

    public Collection<AttributeModifier> getPermanentModifiers() {
        return modifiers.values().stream().filter(m -> permanent.contains(m.id())).toList();
    }

    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) {
                base += m.amount();
            }
        }
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                value += base * m.amount();
            }
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                value *= 1.0D + m.amount();
            }
        }
        return value;
    }
}
