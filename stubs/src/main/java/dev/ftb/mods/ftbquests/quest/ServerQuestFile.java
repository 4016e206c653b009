// Stand-in for FTB Quests' ServerQuestFile: the server's quest book (made when the server starts) and its teams' data.
package dev.ftb.mods.ftbquests.quest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class ServerQuestFile {
    public static ServerQuestFile INSTANCE;

    private final List<Quest> quests;
    final Map<UUID, TeamData> teams = new HashMap<>();

    public ServerQuestFile(List<Quest> quests) {
        this.quests = List.copyOf(quests);
    }

    public Quest getQuest(long id) {
        return quests.stream().filter(q -> q.id == id).findFirst().orElse(null);
    }

    public void forAllQuests(Consumer<Quest> consumer) {
        quests.forEach(consumer);
    }
}
