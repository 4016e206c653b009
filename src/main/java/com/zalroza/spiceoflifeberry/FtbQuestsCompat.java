/*
 * Bridges the optional FTB Quests mod to craving unlocks entirely through reflection, so nothing
 * here links against FTB Quests at compile time. registerIfPresent attaches a proxy listener to
 * the quest-completed event. That listener passes each completed quest's code string to
 * CravingUnlockManager for every online ServerPlayer of the completing team. rescanCompletedQuests
 * catches up on configured quests a player already finished, throttled per player UUID.
 * clientQuestEntries and serverQuestEntries build sorted QuestEntry lists for an editor, and on
 * the client they prefer a catalog received over the network; the attempted, available and
 * registered flags record the single registration attempt and gate the other entry points.
 */
package com.zalroza.spiceoflifeberry;

import com.zalroza.spiceoflifeberry.net.FtbQuestCatalogPayload;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class FtbQuestsCompat {
    /**
     * Set on the first registerIfPresent call, so the mod check and registration run at most once
     * per class load, even when registration fails.
     */
    private static boolean attempted;
    /**
     * True whenever FTB Quests is loaded, even if registering the listener then failed; it gates
     * the rescan and catalog methods.
     */
    private static boolean available;
    private static boolean registered;
    /**
     * Server tick of each player's last rescan, keyed by UUID, used to throttle
     * rescanCompletedQuests.
     */
    private static final Map<UUID, Integer> LAST_COMPLETED_SCAN = new HashMap<>();

    private FtbQuestsCompat() {
    }

    /**
     * Synchronized so that two concurrent first callers cannot both pass the attempted check.
     */
    public static synchronized void registerIfPresent() {
        if (attempted) return;
        attempted = true;
        if (!ModList.get().isLoaded("ftbquests")) return;
        available = true;
        try {
            Class<?> completedEventClass = Class.forName("dev.ftb.mods.ftbquests.events.ObjectCompletedEvent");
            Object questEvent = completedEventClass.getField("QUEST").get(null);
            Class<?> eventActorClass = Class.forName("dev.architectury.event.EventActor");
            Class<?> eventResultClass = Class.forName("dev.architectury.event.EventResult");
            Method passMethod = eventResultClass.getMethod("pass");
            // The listener is a dynamic proxy of Architectury's EventActor interface, since that
            // type cannot be referenced directly. Object methods are answered locally so the proxy
            // behaves sanely in logs and listener collections.
            Object actor = Proxy.newProxyInstance(FtbQuestsCompat.class.getClassLoader(), new Class<?>[]{eventActorClass}, (proxy, method, actorArgs) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "toString" -> "SOLberry FTB Quests unlock listener";
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == (actorArgs == null || actorArgs.length == 0 ? null : actorArgs[0]);
                        default -> null;
                    };
                }
                // Only the one-argument act call carries the event. A failure while handling it is
                // logged and swallowed, so one bad quest cannot break the event dispatch.
                if ("act".equals(method.getName()) && actorArgs != null && actorArgs.length == 1) {
                    try {
                        handleQuestCompleted(actorArgs[0]);
                    } catch (Throwable error) {
                        SpiceOfLifeBerry.LOGGER.warn("Failed to process an FTB Quests completion for craving unlocks", error);
                    }
                    // Every path returns EventResult.pass(), so this listener never changes the
                    // outcome of the event.
                    return passMethod.invoke(null);
                }
                return passMethod.invoke(null);
            });
            Class<?> eventClass = Class.forName("dev.architectury.event.Event");
            registerThroughPublicEventInterface(questEvent, actor, eventClass);
            // Only reached when register succeeded; any failure above leaves registered false but
            // available true.
            registered = true;
            SpiceOfLifeBerry.LOGGER.info("FTB Quests craving-unlock integration enabled");
        } catch (Throwable error) {
            SpiceOfLifeBerry.LOGGER.warn("FTB Quests is installed, but its craving-unlock integration could not be registered", error);
        }
    }

    /**
     * Calls register through the Event interface's own Method rather than one found on the event
     * object's class, so the call does not depend on the concrete class being public. A QUEST
     * value that is not an Event fails with IllegalArgumentException.
     */
    static void registerThroughPublicEventInterface(Object questEvent, Object actor, Class<?> eventInterface) throws ReflectiveOperationException {
        if (!eventInterface.isInstance(questEvent)) {
            throw new IllegalArgumentException("FTB Quests QUEST event does not implement Architectury Event");
        }
        eventInterface.getMethod("register", Object.class).invoke(questEvent, actor);
    }

    /**
     * Reads the quest and then its code string from the event, skipping null quests and blank
     * codes. It unlocks for each online member that is a ServerPlayer and ignores other member
     * types.
     */
    private static void handleQuestCompleted(Object event) throws Exception {
        if (event == null) return;
        Method getQuest = event.getClass().getMethod("getQuest");
        Object quest = getQuest.invoke(event);
        if (quest == null) return;
        Method getCodeString = quest.getClass().getMethod("getCodeString");
        Object codeValue = getCodeString.invoke(quest);
        String questCode = codeValue == null ? "" : codeValue.toString();
        if (questCode.isBlank()) return;

        Method getOnlineMembers = event.getClass().getMethod("getOnlineMembers");
        Object membersValue = getOnlineMembers.invoke(event);
        if (!(membersValue instanceof Iterable<?> members)) return;
        for (Object member : members) {
            if (member instanceof ServerPlayer player) {
                CravingUnlockManager.onFtbQuestCompleted(player, questCode);
            }
        }
    }

    /**
     * Catches up on unlocks for quests completed while the listener could not see them: for each
     * configured rule it resolves the quest in the player's team data and reports it when
     * completed. Returns early when FTB Quests is absent, the feature is disabled or no rules
     * exist.
     */
    public static void rescanCompletedQuests(ServerPlayer player) {
        if (!available || player == null) return;
        if (!SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlocksEnabled.get()) return;
        if (SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlockRules.get().isEmpty()) return;
        int tick = player.server.getTickCount();
        Integer last = LAST_COMPLETED_SCAN.get(player.getUUID());
        // The interval is clamped to at least 20 ticks. With interval 100 and a last scan at tick
        // 1000, a call at tick 1050 is skipped and one at 1100 scans. If the tick count is lower
        // than the stored one, the throttle is bypassed.
        int interval = Math.max(20, SpiceOfLifeBerryConfig.SERVER.questUnlockRescanIntervalTicks.get());
        if (last != null && tick >= last && tick - last < interval) return;
        // Stored before the reflective work, so a scan that fails still waits out the interval
        // before the next attempt.
        LAST_COMPLETED_SCAN.put(player.getUUID(), tick);
        try {
            Class<?> teamDataClass = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData");
            Method teamDataGet = null;
            // Takes the first public static one-argument get on TeamData and invokes it with the
            // player; if none exists, the rescan quietly does nothing.
            for (Method method : teamDataClass.getMethods()) {
                if ("get".equals(method.getName()) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                    teamDataGet = method;
                    break;
                }
            }
            if (teamDataGet == null) return;
            Object teamData = teamDataGet.invoke(null, player);
            if (teamData == null) return;
            Object file = teamData.getClass().getMethod("getFile").invoke(teamData);
            if (file == null) return;

            Class<?> questObjectBaseClass = Class.forName("dev.ftb.mods.ftbquests.quest.QuestObjectBase");
            Method parseCodeString = questObjectBaseClass.getMethod("parseCodeString", String.class);
            Method getQuest = file.getClass().getMethod("getQuest", long.class);
            Method isCompleted = null;
            // Uses the first public one-argument isCompleted found; its parameter must accept the
            // quest object looked up below.
            for (Method method : teamData.getClass().getMethods()) {
                if ("isCompleted".equals(method.getName()) && method.getParameterCount() == 1) {
                    isCompleted = method;
                    break;
                }
            }
            if (isCompleted == null) return;

            for (String rawCode : SpiceOfLifeBerryConfig.SERVER.ftbQuestCravingUnlockRules.get()) {
                if (rawCode == null || rawCode.isBlank()) continue;
                // Each rule is split at the first '=' only, and just the trimmed left side, the
                // quest code, is used here: for "1A2B=minecraft:apple" the code is "1A2B". Entries
                // without '=' or with a blank code are skipped.
                String[] parts = rawCode.split("=", 2);
                if (parts.length != 2 || parts[0].isBlank()) continue;
                try {
                    // FTB Quests' own parseCodeString turns the code string into a numeric id. A
                    // code it rejects throws, and only that rule is skipped, with a debug log.
                    long questId = ((Number) parseCodeString.invoke(null, parts[0].trim())).longValue();
                    Object quest = getQuest.invoke(file, questId);
                    if (quest != null && Boolean.TRUE.equals(isCompleted.invoke(teamData, quest))) {
                        CravingUnlockManager.onFtbQuestCompleted(player, parts[0].trim());
                    }
                } catch (Throwable badQuest) {
                    SpiceOfLifeBerry.LOGGER.debug("Skipping invalid FTB Quest craving unlock code '{}'", parts[0].trim(), badQuest);
                }
            }
        } catch (Throwable error) {
            SpiceOfLifeBerry.LOGGER.debug("Could not rescan completed FTB Quests for craving unlocks", error);
        }
    }

    public static boolean isRegistered() {
        return registered;
    }

    /**
     * Quest code, display name and description as shown to the craving unlock editor.
     */
    public record QuestEntry(String code, String name, String description) {}

    /**
     * Uses the catalog received through FtbQuestCatalogPayload when it has entries, and otherwise
     * reads the local client quest file. registerIfPresent is tried first but only ever runs once,
     * and any failure yields an empty list.
     */
    public static List<QuestEntry> clientQuestEntries() {
        if (!FtbQuestCatalogPayload.clientEntries().isEmpty()) {
            return FtbQuestCatalogPayload.clientEntries().stream().map(e -> new QuestEntry(e.code(), e.name(), e.description())).toList();
        }
        if (!available) registerIfPresent();
        if (!available) return List.of();
        try {
            return questEntries(findClientQuestFile());
        } catch (Throwable error) {
            SpiceOfLifeBerry.LOGGER.debug("Could not enumerate FTB Quests for the craving unlock editor", error);
            return List.of();
        }
    }

    /**
     * Reads the static ServerQuestFile.INSTANCE field; errors, including a missing class, give an
     * empty list, and a null file does too.
     */
    public static List<QuestEntry> serverQuestEntries() {
        if (!available) registerIfPresent();
        if (!available) return List.of();
        try {
            Class<?> serverQuestFileClass = Class.forName("dev.ftb.mods.ftbquests.quest.ServerQuestFile");
            Object file = serverQuestFileClass.getField("INSTANCE").get(null);
            return questEntries(file);
        } catch (Throwable error) {
            SpiceOfLifeBerry.LOGGER.debug("Could not enumerate the server FTB Quest file", error);
            return List.of();
        }
    }

    /**
     * Gathers quests through a one-argument forAllQuests with a Consumer when the file has one,
     * and falls back to walking chapter groups when that yields nothing. Quests with blank codes
     * are dropped, a blank name falls back to the code, and a blank subtitle falls back to the
     * description.
     */
    private static List<QuestEntry> questEntries(Object file) throws Exception {
        if (file == null) return List.of();
        List<Object> quests = new ArrayList<>();
        Method forAllQuests = findMethod(file.getClass(), "forAllQuests", 1);
        if (forAllQuests != null) {
            Consumer<Object> consumer = quest -> {
                if (quest != null) quests.add(quest);
            };
            forAllQuests.invoke(file, consumer);
        }
        if (quests.isEmpty()) {
            collectQuestsByChapter(file, quests);
        }
        List<QuestEntry> entries = new ArrayList<>(quests.size());
        for (Object quest : quests) {
            Object codeValue = invokeNoArg(quest, "getCodeString");
            if (codeValue == null || codeValue.toString().isBlank()) continue;
            String name = componentText(invokeNoArg(quest, "getTitle", "getName"));
            String description = componentText(invokeNoArg(quest, "getSubtitle"));
            if (description.isBlank()) description = componentText(invokeNoArg(quest, "getDescription"));
            if (name.isBlank()) name = codeValue.toString();
            entries.add(new QuestEntry(codeValue.toString(), name, description));
        }
        // Sorted case-insensitively by name with the code as tie-breaker, then returned as an
        // unmodifiable copy.
        entries.sort(Comparator.comparing(QuestEntry::name, String.CASE_INSENSITIVE_ORDER).thenComparing(QuestEntry::code));
        return List.copyOf(entries);
    }

    /**
     * Walks groups, chapters and quests through their getters. It skips null quests and any level
     * whose getter is missing or does not return an Iterable.
     */
    private static void collectQuestsByChapter(Object file, List<Object> quests) {
        Object chapterGroups = invokeNoArg(file, "getChapterGroups");
        if (!(chapterGroups instanceof Iterable<?> groups)) return;
        for (Object group : groups) {
            Object chapters = invokeNoArg(group, "getChapters");
            if (!(chapters instanceof Iterable<?> chapterIterable)) continue;
            for (Object chapter : chapterIterable) {
                Object questObjects = invokeNoArg(chapter, "getQuests");
                if (!(questObjects instanceof Iterable<?> questIterable)) continue;
                for (Object quest : questIterable) {
                    if (quest != null) quests.add(quest);
                }
            }
        }
    }

    /**
     * Tries each candidate class's INSTANCE or instance field, preferring a quest file reached
     * through a getter on it and accepting a ClientQuestFile instance itself, then tries static
     * getters. Returns null when nothing resolves, which questEntries turns into an empty list.
     */
    private static Object findClientQuestFile() {
        for (String className : List.of("dev.ftb.mods.ftbquests.client.ClientQuestFile", "dev.ftb.mods.ftbquests.client.FTBQuestsClient")) {
            try {
                Class<?> type = Class.forName(className);
                for (String fieldName : List.of("INSTANCE", "instance")) {
                    try {
                        Object value = type.getField(fieldName).get(null);
                        Object nested = invokeNoArg(value, "getClientQuestFile", "getQuestFile", "getFile");
                        if (nested != null) return nested;
                        if (className.endsWith("ClientQuestFile") && value != null) return value;
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
                Object value = invokeStaticNoArg(type, "getClientQuestFile", "getQuestFile", "getFile", "get");
                if (value != null) return value;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the first public method with that name and parameter count. Among overloads of equal
     * arity, the pick depends on getMethods order, which Java leaves unspecified.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getMethods()) {
            if (name.equals(method.getName()) && method.getParameterCount() == parameterCount) return method;
        }
        return null;
    }

    /**
     * Tries the names in order and returns the result of the first method that exists and runs,
     * even when that result is null. A method that throws counts as not found, and the next name
     * is tried.
     */
    private static Object invokeNoArg(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                return target.getClass().getMethod(name).invoke(target);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    private static Object invokeStaticNoArg(Class<?> type, String... names) {
        for (String name : names) {
            try {
                return type.getMethod(name).invoke(null);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    /**
     * Flattens a text value: iterables are joined by single spaces with blank parts dropped, and
     * objects with getString, such as Minecraft components, give that text trimmed. Anything else
     * falls back to toString.
     */
    private static String componentText(Object component) {
        if (component == null) return "";
        if (component instanceof Iterable<?> iterable) {
            List<String> lines = new ArrayList<>();
            for (Object line : iterable) {
                String text = componentText(line);
                if (!text.isBlank()) lines.add(text);
            }
            return String.join(" ", lines);
        }
        try {
            Object text = component.getClass().getMethod("getString").invoke(component);
            return text == null ? "" : text.toString().trim();
        } catch (ReflectiveOperationException ignored) {
            return component.toString().trim();
        }
    }
}
