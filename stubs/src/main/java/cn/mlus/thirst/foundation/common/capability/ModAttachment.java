// Stand-in for Thirst Was Reclaimed's ModAttachment: the thirst data attached to each player, full (20) at first.
package cn.mlus.thirst.foundation.common.capability;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

public final class ModAttachment {
    private static final AttachmentType<IThirst> THIRST = AttachmentType.<IThirst>builder(PlayerThirst::new).build();
    public static final Supplier<AttachmentType<IThirst>> PLAYER_THIRST = () -> THIRST;

    private ModAttachment() {
    }

    private static final class PlayerThirst implements IThirst {
        private int thirst = 20;

        @Override
        public int getThirst() {
            return thirst;
        }

        @Override
        public void setThirst(int thirst) {
            this.thirst = Math.max(0, Math.min(20, thirst));
        }
    }
}
