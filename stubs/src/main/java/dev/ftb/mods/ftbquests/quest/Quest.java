// Stand-in for FTB Quests' Quest: a quest of the book with its title and subtitle.
package dev.ftb.mods.ftbquests.quest;

import net.minecraft.network.chat.Component;

public class Quest extends QuestObjectBase {
    private final String title;
    private final String subtitle;

    public Quest(long id, String title, String subtitle) {
        super(id);
        this.title = title;
        this.subtitle = subtitle;
    }

    public Component getTitle() {
        return Component.literal(title);
    }

    public Component getSubtitle() {
        return Component.literal(subtitle);
    }
}
