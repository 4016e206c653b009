// Stand-in for FTB Quests' ObjectCompletedEvent: fired when a team completes a quest, with its online members.
package dev.ftb.mods.ftbquests.events;

import java.util.List;

import dev.architectury.event.Event;
import dev.architectury.event.EventActor;
import dev.architectury.event.EventFactory;
import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.server.level.ServerPlayer;

public class ObjectCompletedEvent {
    public static final Event<EventActor<QuestEvent>> QUEST = EventFactory.createEventResult();

    /**
     * Only the online members are kept, while FTB Quests' event also carries the team's data and
     * the completed object.
     */
    private final List<ServerPlayer> onlineMembers;

    protected ObjectCompletedEvent(List<ServerPlayer> onlineMembers) {
        this.onlineMembers = onlineMembers;
    }

    public List<ServerPlayer> getOnlineMembers() {
        return onlineMembers;
    }

    public static class QuestEvent extends ObjectCompletedEvent {
        private final Quest quest;

        public QuestEvent(Quest quest, List<ServerPlayer> onlineMembers) {
            super(onlineMembers);
            this.quest = quest;
        }

        public Quest getQuest() {
            return quest;
        }
    }
}
