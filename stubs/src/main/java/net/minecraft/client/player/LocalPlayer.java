// Stand-in for Minecraft's LocalPlayer: the client's own player, with its connection; sprint food check on the client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection = new ClientPacketListener();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Stops sprinting once the food check fails, then the living entity's step. */
    @Override
    public void aiStep() {
        if (isSprinting() && !hasEnoughFoodToStartSprinting()) {
            setSprinting(false);
        }
        super.aiStep();
    }

    @Override
    protected boolean hasEnoughFoodToStartSprinting() {
        return getFoodData().getFoodLevel() > 6 || getAbilities().mayfly;
    }
}
