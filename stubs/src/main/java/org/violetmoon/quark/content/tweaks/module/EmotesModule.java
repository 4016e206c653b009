// Stand-in for Quark's EmotesModule: its client part keeps one keybind per emote in a static map.
package org.violetmoon.quark.content.tweaks.module;

import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;

public class EmotesModule {
    public static class Client {
        private static final List<String> EMOTES = List.of("wave", "clap");
        /** Null until Quark loads its emotes. */
        private static Map<KeyMapping, String> emoteKeybinds;
        public String lastEmote;

        public void registerKeybinds() {
            for (String emote : EMOTES) {
                emoteKeybinds.put(new KeyMapping("quark.emote." + emote, -1, "quark.gui.keygroup.emote"), emote);
            }
        }

        public void onKeyInput() {
            for (Map.Entry<KeyMapping, String> entry : emoteKeybinds.entrySet()) {
                if (entry.getKey().consumeClick()) {
                    lastEmote = entry.getValue();
                }
            }
        }
    }
}
