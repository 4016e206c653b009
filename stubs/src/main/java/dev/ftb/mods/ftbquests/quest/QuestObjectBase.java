// Stand-in for FTB Quests' QuestObjectBase: an object of the quest book with a 64-bit id, written as 16 hex digits.
package dev.ftb.mods.ftbquests.quest;

import java.util.Locale;

public abstract class QuestObjectBase {
    public final long id;

    protected QuestObjectBase(long id) {
        this.id = id;
    }

    public String getCodeString() {
        return String.format(Locale.ROOT, "%016X", id);
    }

    /** Throws NumberFormatException for text that is not a hex id. */
    public static long parseCodeString(String code) {
        return Long.parseUnsignedLong(code, 16);
    }
}
