// Stand-in for Minecraft's PotionContents: a bottle's potion and any extra effects.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The toString below prints just the registered potion name and any custom effects, leaving out
 * the custom colour, unlike Minecraft's record, which prints every field in the default record
 * form.
 */
public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().value() == other.value();
    }

    public PotionContents withEffectAdded(MobEffectInstance effect) {
        List<MobEffectInstance> effects = new ArrayList<>(customEffects);
        effects.add(effect);
        return new PotionContents(potion, customColor, List.copyOf(effects));
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    public boolean hasEffects() {
        return getAllEffects().iterator().hasNext();
    }

    @Override
    public String toString() {
        return "PotionContents[" + potion.map(Holder::getRegisteredName).orElse("none") + (customEffects.isEmpty() ? "" : ", " + customEffects) + "]";
    }
}
