// Stand-in for FTB Quests' TeamData: what a player's team has completed in the server's quest book.
package dev.ftb.mods.ftbquests.quest;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.player.Player;

public class TeamData {
    private final ServerQuestFile file;
    private final Set<Long> completed = new HashSet<>();

    TeamData(ServerQuestFile file) {
        this.file = file;
    }

    public static TeamData get(Player player) {
        ServerQuestFile file = ServerQuestFile.INSTANCE;
        // One per player UUID here; FTB Quests keeps one TeamData per team.
        return file == null ? null : file.teams.computeIfAbsent(player.getUUID(), id -> new TeamData(file));
    }

    public ServerQuestFile getFile() {
        return file;
    }

    public boolean isCompleted(QuestObjectBase object) {
        return completed.contains(object.id);
    }

    public void setCompleted(long id) {
        completed.add(id);
    }
}
