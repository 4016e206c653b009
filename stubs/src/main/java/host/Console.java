// Host: the console. One action a line: lines starting with '/' run a command as the player; the other lines are
// what the player or the client does. Each call returns what the game showed.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.fml.config.ModConfig;

/**
 * Turns console lines into player and client actions on the host game. run ignores blank lines and
 * lines starting with '#'. It sends text starting with '/' to the server's command dispatcher at
 * the current permission level, and splits other text into words for action. Verbs action does not
 * know fall through to Compat and then to the client. Any exception becomes an "error:" line.
 * After each line, the chat the player received and the client's output are appended in that
 * order. permission starts at 4 and changes only through op.
 */
public final class Console {
    static final String HELP = String.join("\n",
            "/<command>                      run a command as the player (operator)",
            "give <item> [count] [key=value] put items in the inventory (key=value: custom data)",
            "hold <slot 0-8 | item>          select a hotbar slot, or the slot holding an item",
            "use | eat                       right-click the held item | eat it to the end",
            "click-block                     right-click a block",
            "wait <ticks>                    let the game run",
            "pause <ms>                      let the wall clock run (screens timed by the real clock)",
            "time set|add <ticks>            set or move the world clock",
            "effect give <id> <seconds> [amplifier] | effect clear [id]",
            "damage <amount> [type]          take damage (type e.g. minecraft:fall)",
            "set food|saturation|health <n>  set a value as another mod would",
            "gamemode <mode> | difficulty <d> | gamerule <rule> <true|false>",
            "die | respawn                   die, then respawn",
            "dimension <id>                  go to minecraft:overworld, the_nether or the_end",
            "sleep                           sleep through the night",
            "sprint [off] | jump | swim [off] | glide [off] | rocket | boat [off|behind] | motion <x> <y> <z>",
            "kill <entity> [drop...]         kill a mob with the given drops",
            "witch                           a witch attacks the player",
            "brew <bottle> <potion> <reagent> brew in a stand",
            "advancement <id>                grant an advancement",
            "reload                          reload tags and data",
            "config server|client <path> [value] read or set an option, as editing the file",
            "status | nbt                    show the player | its persistent data",
            "settings | key <name> | screen | click <n|label> | type <text> | press <key> | scroll <amount> | close",
            "inventory | chest | render | tooltip <item> [shift] | clipboard [text]",
            "window <width> <height>         resize the GUI (the open screen lays out again)",
            "click-at <x> <y> | mouse-down <x> <y> [b] | mouse-up <x> <y> [b] | drag <x> <y> <dx> <dy> [b]",
            "                                the mouse on a screen (button b: 0 left, the default; 1 right)",
            "op <level>                      the player's permission level for commands (4 = operator, 0 = none)",
            "leave                           save and leave the world for the title screen (no level or player)",
            "quit                            save and leave");

    private final Game game;
    boolean quit;
    private int permission = 4;

    public Console(Game game) {
        this.game = game;
    }

    /** Runs one line and returns what it showed, each line ending in a newline. */
    public String run(String line) {
        List<String> out = new ArrayList<>();
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return "";
        }
        try {
            if (text.startsWith("/")) {
                command(text.substring(1), out);
            } else {
                action(text.split("\\s+"), out);
            }
        } catch (Exception e) {
            out.add("error: " + e);
        }
        ServerPlayer player = game.player();
        if (player != null) {
            player.receivedMessages.forEach(m -> out.add("[chat] " + m.getString()));
            player.receivedMessages.clear();
        }
        game.client.drain(out);
        return out.stream().map(s -> s + "\n").collect(Collectors.joining());
    }

    private void command(String command, List<String> out) {
        ServerPlayer player = game.player();
        CommandSourceStack source = new CommandSourceStack(game.world.server, player, permission, m -> out.add(m.getString()));
        try {
            out.add("-> " + game.world.server.getCommands().getDispatcher().execute(command, source));
        } catch (CommandSyntaxException e) {
            out.add("[failure] " + e.getMessage());
        }
    }

    private void action(String[] a, List<String> out) throws Exception {
        ServerPlayer p = game.player();
        ServerLevel level = p == null ? null : p.serverLevel();
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "help" -> out.add(HELP + "\n" + Compat.HELP);
            case "give" -> {
                ItemStack stack = new ItemStack(item(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                if (a.length > 3) {
                    CompoundTag data = new CompoundTag();
                    for (int i = 3; i < a.length; i++) {
                        String[] kv = a[i].split("=", 2);
                        data.putString(kv[0], kv.length > 1 ? kv[1] : "");
                    }
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
                }
                int free = p.getInventory().getFreeSlot();
                p.getInventory().setItem(free, stack);
                out.add("gave " + stack + " in slot " + free);
            }
            case "hold" -> {
                int slot = a[1].matches("\\d") ? Integer.parseInt(a[1]) : slotOf(p, item(a[1]));
                p.getInventory().selected = slot;
                out.add("holding " + p.getMainHandItem());
            }
            case "use" -> out.add("use: " + use(p).result());
            case "eat" -> {
                InteractionResultHolder<ItemStack> result = use(p);
                int ticks = 0;
                // Ticks one at a time until the item is no longer in use, capped at 1000 ticks;
                // ticks stays 0 when use did not start eating.
                while (p.isUsingItem() && ticks++ < 1000) {
                    game.tick(1);
                }
                out.add("eat: " + result.result() + (ticks > 0 ? " after " + ticks + " ticks" : "") + "; food " + food(p));
            }
            case "click-block" -> out.add("click-block: canceled=" + NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND)).isCanceled());
            case "wait" -> {
                game.tick(Integer.parseInt(a[1]));
                out.add("time " + level.getGameTime() + " (day time " + level.getDayTime() + ")");
            }
            case "pause" -> {
                Thread.sleep(Long.parseLong(a[1]));
                out.add("paused " + a[1] + " ms");
            }
            case "time" -> {
                long value = Long.parseLong(a[2]);
                level.setDayTime(a[1].equals("add") ? level.getDayTime() + value : value);
                out.add("day time " + level.getDayTime());
            }
            case "effect" -> {
                if (a[1].equals("clear")) {
                    if (a.length > 2) {
                        p.removeEffect(effect(a[2]));
                    } else {
                        p.removeAllEffects();
                    }
                } else {
                    // Seconds become ticks at 20 per second, so "effect give minecraft:speed 30 1"
                    // gives 600 ticks at amplifier 1.
                    p.addEffect(new MobEffectInstance(effect(a[2]), Integer.parseInt(a[3]) * 20, a.length > 4 ? Integer.parseInt(a[4]) : 0));
                }
                out.add("effects " + effects(p));
            }
            case "damage" -> {
                ResourceLocation type = ResourceLocation.parse(a.length > 2 ? a[2] : "minecraft:generic");
                p.hurt(level.damageSources().source(type, null), Float.parseFloat(a[1]));
                out.add("health " + p.getHealth() + "; exhaustion " + p.getFoodData().getExhaustionLevel());
            }
            case "set" -> {
                float value = Float.parseFloat(a[2]);
                switch (a[1]) {
                    case "food" -> p.getFoodData().setFoodLevel((int) value);
                    case "saturation" -> p.getFoodData().setSaturation(value);
                    case "health" -> p.setHealth(value);
                    default -> throw new IllegalArgumentException("set food|saturation|health");
                }
                out.add("food " + food(p) + "; health " + p.getHealth());
            }
            case "gamemode" -> {
                p.setGameMode(GameType.valueOf(a[1].toUpperCase(Locale.ROOT)));
                out.add("game mode " + p.gameMode());
            }
            case "difficulty" -> {
                level.getLevelData().difficulty = Difficulty.valueOf(a[1].toUpperCase(Locale.ROOT));
                out.add("difficulty " + level.getDifficulty());
            }
            case "gamerule" -> out.add(level.getGameRules().set(a[1], Boolean.parseBoolean(a[2])) ? a[1] + " = " + a[2] : "unknown game rule " + a[1]);
            case "die" -> {
                p.hurt(level.damageSources().source(ResourceLocation.withDefaultNamespace("out_of_world"), null), Float.MAX_VALUE);
                out.add("died; food " + food(p));
            }
            case "respawn" -> {
                respawn(p, true, game.world.server.overworld());
                out.add("respawned; food " + food(game.player()) + "; health " + game.player().getHealth());
            }
            case "dimension" -> {
                ServerLevel to = game.world.server.getLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.parse(a[1])));
                var from = p.level().dimension();
                game.world.leave(p);
                game.world.join(p, to);
                game.client.join(p);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(p, from, to.dimension()));
                out.add("in " + p.level().dimension().location());
            }
            case "sleep" -> {
                p.setSleeping(true);
                game.tick(100);
                // Moves day time up to the next multiple of 24000: 13000 becomes 24000. A time
                // already on a multiple, such as 24000, moves a whole day to 48000.
                level.setDayTime(level.getDayTime() + 24000L - level.getDayTime() % 24000L);
                p.setSleeping(false);
                game.tick(1);
                out.add("woke up at day time " + level.getDayTime() + "; food " + food(p));
            }
            case "sprint" -> {
                boolean on = a.length < 2 || !a[1].equals("off");
                if (on) {
                    boolean started = game.client.startSprint() && p.trySprint();
                    out.add(started ? "sprinting" : "not enough food to sprint");
                } else {
                    p.setSprinting(false);
                    game.client.stopSprint();
                    out.add("walking");
                }
            }
            case "jump" -> {
                p.jumpFromGround();
                p.setDeltaMovement(p.getDeltaMovement().add(p.isSprinting() ? 0.2D : 0.0D, 0.0D, 0.0D));
                double before = p.getDeltaMovement().horizontalDistance();
                game.tick(1);
                out.add(String.format(Locale.ROOT, "jump: horizontal speed %.4f -> %.4f", before, p.getDeltaMovement().horizontalDistance()));
                p.setOnGround(true);
                game.tick(1);
            }
            case "swim" -> {
                boolean on = a.length < 2 || !a[1].equals("off");
                p.setInWater(on, on);
                p.setSwimming(on);
                game.client.mirrorMovement(p);
                out.add(on ? "swimming" : "out of the water");
            }
            case "glide" -> {
                boolean on = a.length < 2 || !a[1].equals("off");
                p.setFallFlying(on);
                p.setOnGround(!on);
                out.add(on ? "gliding" : "landed");
            }
            case "rocket" -> {
                ItemStack held = p.getMainHandItem();
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.FIREWORK_ROCKET));
                use(p);
                p.setItemInHand(InteractionHand.MAIN_HAND, held);
                out.add("rocket fired");
            }
            case "boat" -> {
                if (a.length > 1 && a[1].equals("off")) {
                    p.stopRiding();
                    out.add("left the boat");
                } else {
                    Boat boat = new Boat(EntityType.BOAT, level);
                    boat.setInWater(true, false);
                    level.addFreshEntity(boat);
                    if (a.length > 1 && a[1].equals("behind")) {
                        new Mob(EntityType.ZOMBIE, level).startRiding(boat);
                    }
                    p.startRiding(boat);
                    out.add(boat.getPassengers().get(0) == p ? "rowing a boat" : "in a boat a zombie steers");
                }
            }
            case "motion" -> {
                var target = p.getVehicle() != null ? p.getVehicle() : p;
                target.setDeltaMovement(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                var local = net.minecraft.client.Minecraft.getInstance().player;
                if (target == p) {
                    local.setDeltaMovement(p.getDeltaMovement());
                }
                game.tick(1);
                out.add("motion " + target.getDeltaMovement() + (target == p ? "; client " + local.getDeltaMovement() : ""));
            }
            case "kill" -> {
                @SuppressWarnings("unchecked")
                EntityType<Mob> type = (EntityType<Mob>) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(a[1]));
                Mob mob = new Mob(type, level);
                for (int i = 2; i < a.length; i++) {
                    mob.getLoot().add(new ItemStack(item(a[i])));
                }
                level.addFreshEntity(mob);
                mob.hurt(level.damageSources().source(ResourceLocation.withDefaultNamespace("player_attack"), p), Float.MAX_VALUE);
                out.add("killed " + type);
            }
            case "witch" -> {
                Witch witch = new Witch(EntityType.WITCH, level);
                level.addFreshEntity(witch);
                witch.performRangedAttack(p, 1.0F);
                game.tick(1);
                witch.discard();
                level.getEntities().remove(witch);
                out.add("witch attacked; effects " + effects(p));
            }
            case "brew" -> {
                ItemStack bottle = PotionContents.createItemStack(item(a[1]), BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(a[2])).orElseThrow());
                ItemStack result = game.brewing.mix(new ItemStack(item(a[3])), bottle);
                out.add(result.isEmpty() ? "nothing brews" : "brewed " + result);
            }
            case "advancement" -> {
                var advancement = game.world.server.getAdvancements().get(ResourceLocation.parse(a[1]));
                out.add(advancement != null && p.getAdvancements().award(advancement) ? "granted " + a[1] : "no change");
            }
            case "reload" -> {
                NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
                out.add("reloaded");
            }
            case "config" -> out.add(config(a));
            case "status" -> status(p, out);
            case "nbt" -> out.add(p.getPersistentData().toString());
            case "op" -> out.add("permission level " + (permission = Integer.parseInt(a[1])));
            case "leave" -> {
                game.leave();
                out.add("left the world");
            }
            case "quit" -> {
                game.quit();
                quit = true;
                out.add("saved");
            }
            default -> {
                if (!Compat.action(game, a, out)) {
                    game.client.action(a, out);
                }
            }
        }
    }

    private InteractionResultHolder<ItemStack> use(ServerPlayer p) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND)).isCanceled()) {
            return InteractionResultHolder.fail(p.getMainHandItem());
        }
        InteractionResultHolder<ItemStack> result = p.getMainHandItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        p.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        return result;
    }

    /** Death or return from the End: a new player object, the clone event, then the respawn event. */
    void respawn(ServerPlayer old, boolean death, ServerLevel to) {
        ServerPlayer fresh = new ServerPlayer(game.world.server, to, World.PROFILE);
        CompoundTag saved = World.writePlayer(old);
        if (death) {
            // On death, active effects and the food level are dropped from the copied data so the
            // fresh player keeps its own values, and health is set to its maximum. Persistent data
            // is emptied in every case.
            saved.remove("active_effects");
            saved.remove("foodLevel");
            saved.putFloat("Health", fresh.getMaxHealth());
        }
        World.readPlayer(fresh, saved);
        fresh.setPersistentData(new CompoundTag());
        game.world.leave(old);
        game.world.join(fresh, to);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, death));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        game.client.join(fresh);
    }

    private String config(String[] a) {
        ModConfig.Type type = a[1].equals("client") ? ModConfig.Type.CLIENT : ModConfig.Type.SERVER;
        ModConfigSpec spec = (ModConfigSpec) game.container.getConfigs().stream().filter(c -> c.type() == type).findFirst().orElseThrow().spec();
        @SuppressWarnings("unchecked")
        ModConfigSpec.ConfigValue<Object> value = (ModConfigSpec.ConfigValue<Object>) spec.getValues().get(List.of(a[2].split("\\.")));
        if (value == null) {
            return "no option " + a[2];
        }
        if (a.length > 3) {
            String raw = String.join(" ", java.util.Arrays.copyOfRange(a, 3, a.length));
            Object parsed = parse(value.getDefault(), raw);
            if (!value.getSpec().test(parsed)) {
                return "invalid value for " + a[2] + ": " + raw;
            }
            value.set(parsed);
            spec.save();
        }
        return a[2] + " = " + value.get();
    }

    /** Reads a value in the form the option's default has: true/false, numbers, enum names, [a, b] lists. */
    private static Object parse(Object like, String raw) {
        if (like instanceof Boolean) {
            return Boolean.parseBoolean(raw);
        } else if (like instanceof Integer) {
            return Integer.parseInt(raw);
        } else if (like instanceof Double) {
            return Double.parseDouble(raw);
        } else if (like instanceof Enum<?> e) {
            // An unknown or wrongly cased constant name gives null, which is then passed to the
            // option's validator.
            return java.util.Arrays.stream(e.getDeclaringClass().getEnumConstants()).filter(c -> c.name().equals(raw)).findFirst().orElse(null);
        } else if (like instanceof List<?>) {
            String body = raw.replaceAll("^\\[|\\]$", "").strip();
            // Strips one leading '[' and one trailing ']', then splits on commas with their
            // surrounding spaces, so "[a, b]" gives ["a", "b"] and "[]" gives an empty list; the
            // items stay strings.
            return body.isEmpty() ? List.of() : List.of(body.split("\\s*,\\s*"));
        }
        return raw;
    }

    private void status(ServerPlayer p, List<String> out) {
        out.add("food " + food(p) + "; saturation " + p.getFoodData().getSaturationLevel() + "; exhaustion "
                + p.getFoodData().getExhaustionLevel() + "; health " + p.getHealth() + "/" + p.getMaxHealth());
        out.add("effects " + effects(p));
        for (AttributeInstance attribute : p.getAttributeInstances()) {
            attribute.getModifiers().forEach(m -> out.add("modifier " + attribute.getAttribute().getRegisteredName() + " "
                    + m.id() + " " + String.format(Locale.ROOT, "%.6f", m.amount()) + " " + m.operation().name().toLowerCase(Locale.ROOT)));
        }
        List<String> items = new ArrayList<>();
        for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
            ItemStack stack = p.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                items.add(slot + ":" + stack);
            }
        }
        out.add("inventory " + (items.isEmpty() ? "-" : String.join(", ", items)) + "; held slot " + p.getInventory().selected);
        out.add("day " + p.level().getDayTime() / 24000L + " (time " + p.level().getGameTime() + ", day time " + p.level().getDayTime() + ") in "
                + p.level().dimension().location() + "; " + p.gameMode());
        game.client.status(out);
    }

    static String food(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        return p.getFoodData().getFoodLevel() + (data.contains("SolBerryFractionalFoodLevel")
                ? String.format(Locale.ROOT, " (exact %.4f)", data.getDouble("SolBerryFractionalFoodLevel")) : "");
    }

    private static String effects(ServerPlayer p) {
        // The amplifier is shown plus one, as the effect's level: amplifier 0 prints as 1.
        return p.getActiveEffects().isEmpty() ? "-" : p.getActiveEffects().stream().map(e -> e.getEffect().getRegisteredName()
                + " " + (e.getAmplifier() + 1) + " (" + e.getDuration() + " ticks)").collect(Collectors.joining(", "));
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).orElseThrow(() -> new IllegalArgumentException("unknown item " + id));
    }

    private static Holder<MobEffect> effect(String id) {
        return BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(id)).orElseThrow(() -> new IllegalArgumentException("unknown effect " + id));
    }

    private static int slotOf(ServerPlayer p, Item item) {
        for (int slot = 0; slot < 9; slot++) {
            if (p.getInventory().getItem(slot).is(item)) {
                return slot;
            }
        }
        throw new IllegalArgumentException("no " + BuiltInRegistries.ITEM.getKey(item) + " in the hotbar");
    }
}
