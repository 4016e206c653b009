// Stand-in for AppleSkin's HUDOverlayEvent: posted before AppleSkin draws a HUD overlay; cancelling hides it.
package squeek.appleskin.api.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class HUDOverlayEvent extends Event implements ICancellableEvent {
    public static class Saturation extends HUDOverlayEvent {
        public final float saturationLevel;

        public Saturation(float saturationLevel) {
            this.saturationLevel = saturationLevel;
        }
    }
}
