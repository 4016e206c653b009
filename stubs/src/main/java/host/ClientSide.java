// Host: the client half of single player: the local player and level mirroring the server's, the client tick,
// key mappings, GUI layers, screens and their input, tooltips and the clipboard.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Feeds input to screens by calling their methods directly, so apart from the
 * MouseButtonPressed.Pre event posted for clicks and mouse-down, none of the ScreenEvent input
 * events that NeoForge's keyboard and mouse handlers post (key presses, typed characters, scrolls,
 * drags, releases) reach listeners here.
 */
final class ClientSide {
    private static final RegisterKeyMappingsEvent KEYS = new RegisterKeyMappingsEvent();
    private static final RegisterGuiLayersEvent LAYERS = new RegisterGuiLayersEvent();

    private final Game game;
    private final Minecraft mc = Minecraft.getInstance();
    private ServerPlayer server;

    ClientSide(Game game) {
        this.game = game;
    }

    /** The client's registration events, posted on the mod bus at start. */
    static List<Event> registrationEvents() {
        return List.of(KEYS, LAYERS);
    }

    /** The client joins (or rejoins after respawn or a dimension change) with a fresh local player and level. */
    void join(ServerPlayer player) {
        server = player;
        mc.setScreen(null);
        mc.level = new ClientLevel(player.level().dimension(), player.level().getLevelData(), player.level().registryAccess());
        mc.player = new LocalPlayer(mc.level, World.PROFILE);
        mc.level.addFreshEntity(mc.player);
        mc.player.connection.getAdvancements().update(player.server.getAdvancements().getAllAdvancements());
        PacketDistributor.clientPlayer = mc.player;
        mirror();
    }

    void leave() {
        mc.setScreen(null);
        mc.level = null;
        mc.player = null;
        PacketDistributor.clientPlayer = null;
    }

    /** Copies what the server tells the client about its player: food, health, effects, game mode, items, movement. */
    private void mirror() {
        LocalPlayer local = mc.player;
        local.getFoodData().setFoodLevel(server.getFoodData().getFoodLevel());
        local.getFoodData().setSaturation(server.getFoodData().getSaturationLevel());
        local.setHealth(server.getHealth());
        local.setGameMode(server.gameMode());
        local.removeAllEffects();
        server.getActiveEffects().forEach(e -> local.addEffect(new MobEffectInstance(e)));
        for (int slot = 0; slot < server.getInventory().getContainerSize(); slot++) {
            local.getInventory().setItem(slot, server.getInventory().getItem(slot).copy());
        }
        local.getInventory().selected = server.getInventory().selected;
        mirrorMovement(server);
    }

    /** The player's state in the world; its motion is the client's own (the console's `motion` sets both sides). */
    void mirrorMovement(ServerPlayer p) {
        LocalPlayer local = mc.player;
        local.setInWater(p.isInWater(), p.isUnderWater());
        local.setSwimming(p.isSwimming());
        local.setFallFlying(p.isFallFlying());
        local.setOnGround(p.onGround());
    }

    /** One client tick: the local player, the client tick event (keys), the screen and the sounds. */
    void tick() {
        if (mc.player != null) {
            mirror();
            mc.player.tick();
        }
        // Only ClientTickEvent.Post is posted; NeoForge's client tick also posts
        // ClientTickEvent.Pre before the game's tick work.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (mc.screen != null) {
            mc.screen.tick();
        }
        mc.getSoundManager().tick();
    }

    boolean startSprint() {
        return mc.player.trySprint();
    }

    void stopSprint() {
        mc.player.setSprinting(false);
    }

    void status(List<String> out) {
        PacketDistributor.LAST_RECEIVED.forEach((id, payload) -> {
            String text = payload.toString();
            out.add("client got " + id + ": " + (text.length() > 400 ? text.substring(0, 400) + "..." : text));
        });
    }

    /** What the client showed since the last line: particles, sounds. */
    void drain(List<String> out) {
        if (mc.level != null) {
            mc.level.addedParticles.forEach(p -> out.add("[particle] " + p));
            mc.level.addedParticles.clear();
            mc.level.playedSounds.forEach(s -> out.add("[sound] " + s));
            mc.level.playedSounds.clear();
        }
        mc.getSoundManager().log.forEach(s -> out.add("[sound] " + s));
        mc.getSoundManager().log.clear();
    }

    void action(String[] a, List<String> out) {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "settings" -> {
                IConfigScreenFactory factory = game.container.getExtensionPoint(IConfigScreenFactory.class);
                mc.setScreen(factory.createScreen(game.container, mc.screen));
                screen(out);
            }
            case "key" -> {
                KeyMapping key = KEYS.getKeyMappings().stream().filter(k -> k.getName().equals(a[1])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no key mapping " + a[1]));
                key.click();
                game.tick(1);
                screen(out);
            }
            case "screen" -> screen(out);
            case "click" -> {
                AbstractWidget widget = widget(String.join(" ", List.of(a).subList(1, a.length)));
                click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                screen(out);
            }
            case "click-at" -> {
                click(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                screen(out);
            }
            case "mouse-down" -> {
                press(Double.parseDouble(a[1]), Double.parseDouble(a[2]), button(a, 3));
                screen(out);
            }
            case "mouse-up" -> {
                open().mouseReleased(Double.parseDouble(a[1]), Double.parseDouble(a[2]), button(a, 3));
                screen(out);
            }
            case "drag" -> {
                double x = Double.parseDouble(a[1]);
                double y = Double.parseDouble(a[2]);
                double dx = Double.parseDouble(a[3]);
                double dy = Double.parseDouble(a[4]);
                int button = button(a, 5);
                Screen screen = open();
                screen.mouseClicked(x, y, button);
                screen.mouseDragged(x + dx, y + dy, button, dx, dy);
                screen.mouseReleased(x + dx, y + dy, button);
                screen(out);
            }
            case "type" -> {
                for (char c : String.join(" ", List.of(a).subList(1, a.length)).toCharArray()) {
                    open().charTyped(c, 0);
                }
                screen(out);
            }
            case "press" -> {
                int key = key(a[1]);
                if (mc.screen == null) {
                    if (key == GLFW.GLFW_KEY_F1) {
                        mc.options.hideGui = !mc.options.hideGui;
                    } else if (mc.options.keyInventory.matches(key, 0)) {
                        mc.setScreen(new InventoryScreen(mc.player));
                    }
                } else if (!mc.screen.keyPressed(key, 0, 0) && key == GLFW.GLFW_KEY_ESCAPE && mc.screen.shouldCloseOnEsc()) {
                    mc.screen.onClose();
                }
                screen(out);
            }
            case "hold-key" -> {
                InputConstants.setKeyDown(key(a[1]), !(a.length > 2 && a[2].equals("off")));
                out.add("key " + a[1] + (a.length > 2 && a[2].equals("off") ? " up" : " down"));
            }
            case "scroll" -> {
                open().mouseScrolled(a.length > 3 ? Double.parseDouble(a[2]) : mc.screen.width / 2.0,
                        a.length > 3 ? Double.parseDouble(a[3]) : mc.screen.height / 2.0, 0, Double.parseDouble(a[1]));
                screen(out);
            }
            case "close" -> {
                open().onClose();
                screen(out);
            }
            case "inventory" -> {
                mc.setScreen(new InventoryScreen(mc.player));
                screen(out);
            }
            case "chest" -> {
                mc.setScreen(new ContainerScreen(new ChestMenu(), mc.player.getInventory(), Component.translatable("container.chest")));
                screen(out);
            }
            case "window" -> {
                mc.getWindow().setGuiScaledSize(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                if (mc.screen != null) {
                    // Calls init directly, where the game calls Screen.resize, so screens that
                    // override resize to keep their state, such as typed text, lose it here.
                    mc.screen.init(mc, Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                }
                screen(out);
            }
            case "render" -> {
                GuiGraphics graphics = new GuiGraphics();
                int mouseX = a.length > 2 ? Integer.parseInt(a[1]) : -1;
                int mouseY = a.length > 2 ? Integer.parseInt(a[2]) : -1;
                if (mc.screen != null) {
                    frame(mc.screen, graphics, mouseX, mouseY);
                } else if (!mc.options.hideGui) {
                    LAYERS.getLayers().forEach((id, layer) -> layer.render(graphics, DeltaTracker.ZERO));
                }
                out.add("rendered " + (mc.screen == null ? "HUD" : mc.screen.getClass().getSimpleName()) + ":");
                graphics.drawn.forEach(line -> out.add("  " + line));
            }
            case "tooltip" -> {
                ItemStack stack = new ItemStack(Console.item(a[1]));
                boolean shift = a.length > 2 && a[2].equals("shift");
                InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, shift);
                // The list starts from the hover name alone, not from ItemStack.getTooltipLines as
                // in the game, so listeners see no other vanilla tooltip lines.
                List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
                NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, mc.player, lines, TooltipFlag.NORMAL));
                InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
                lines.forEach(line -> out.add("tooltip: " + line.getString()));
            }
            case "clipboard" -> {
                if (a.length > 1) {
                    mc.keyboardHandler.setClipboard(String.join(" ", List.of(a).subList(1, a.length)));
                }
                out.add("clipboard: " + mc.keyboardHandler.getClipboard());
            }
            default -> out.add("unknown action '" + a[0] + "' (type 'help')");
        }
    }

    private Screen open() {
        if (mc.screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return mc.screen;
    }

    /** The optional mouse button at a[i]: 0 left (the default), 1 right. */
    private static int button(String[] a, int i) {
        return a.length > i ? Integer.parseInt(a[i]) : 0;
    }

    /** A click: the press, then the release to the same screen. */
    private void click(double x, double y) {
        Screen screen = press(x, y, 0);
        if (screen != null) {
            screen.mouseReleased(x, y, 0);
        }
    }

    /** The button goes down: a frame with the mouse there, the mouse event, then the screen; null if a listener cancelled it. */
    private Screen press(double x, double y, int button) {
        Screen screen = open();
        frame(screen, new GuiGraphics(), (int) x, (int) y);
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) {
            return null;
        }
        screen.mouseClicked(x, y, button);
        return screen;
    }

    /** One frame of the screen with the mouse at x, y, as the game draws before every click. */
    private static void frame(Screen screen, GuiGraphics graphics, int x, int y) {
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, x, y, 0.0F));
        screen.render(graphics, x, y, 0.0F);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, x, y, 0.0F));
    }

    private List<AbstractWidget> widgets() {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : open().children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    /** A widget by its index in the listing, or the first whose label is (or, failing that, contains) the text. */
    private AbstractWidget widget(String which) {
        List<AbstractWidget> widgets = widgets();
        if (which.matches("\\d+")) {
            return widgets.get(Integer.parseInt(which));
        }
        return widgets.stream().filter(w -> w.getMessage().getString().equalsIgnoreCase(which)).findFirst()
                .or(() -> widgets.stream().filter(w -> w.getMessage().getString().toLowerCase(Locale.ROOT).contains(which.toLowerCase(Locale.ROOT))).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("no widget '" + which + "'"));
    }

    private void screen(List<String> out) {
        if (mc.screen == null) {
            out.add("no screen open");
            return;
        }
        out.add("screen " + mc.screen.getClass().getSimpleName() + ": " + mc.screen.getTitle().getString());
        List<AbstractWidget> widgets = widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i);
            out.add(String.format(Locale.ROOT, "  [%d] %s '%s'%s%s", i, w.getClass().getSimpleName(), w.getMessage().getString(),
                    w instanceof EditBox box ? " = '" + box.getValue() + "'" : "", w.active ? "" : " (inactive)"));
        }
    }

    /** GLFW's key constant, read from its class file: touching GLFW itself would load the native library. */
    private static int key(String name) {
        String field = "GLFW_KEY_" + name.toUpperCase(Locale.ROOT);
        int[] code = {-1};
        try (var in = GLFW.class.getResourceAsStream("GLFW.class")) {
            new org.objectweb.asm.ClassReader(in).accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9) {
                @Override
                public org.objectweb.asm.FieldVisitor visitField(int access, String fieldName, String desc, String signature, Object value) {
                    code[0] = fieldName.equals(field) ? (Integer) value : code[0];
                    return null;
                }
            }, org.objectweb.asm.ClassReader.SKIP_CODE);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        if (code[0] == -1) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        return code[0];
    }
}
