// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod and its config name.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these few vanilla sounds exist here; Minecraft's SoundEvents declares many more.
 */
public final class SoundEvents {
    public static final SoundEvent WITCH_THROW = register("entity.witch.throw");
    public static final SoundEvent GENERIC_EAT = register("entity.generic.eat");
    public static final SoundEvent PLAYER_BURP = register("entity.player.burp");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(register("ui.button.click"));
    public static final SoundEvent WOOL_PLACE = register("block.wool.place");
    public static final SoundEvent GRASS_PLACE = register("block.grass.place");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("block.amethyst_block.resonate");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final SoundEvent NOTE_BLOCK_BELL = register("block.note_block.bell");
    public static final SoundEvent NOTE_BLOCK_CHIME = register("block.note_block.chime");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
