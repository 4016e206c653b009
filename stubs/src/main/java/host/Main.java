// Host: the start. `java host.Main [game folder] [--mods id,id]` boots the mod, opens the world and reads console
// lines from standard input (or `--script file`).
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.mixin.MixinHost;

public final class Main {
    private static ModLoader loader;

    private Main() {
    }

    /** Reads the mod's mods.toml and starts Mixin with its configs; must run before any game class loads. */
    public static synchronized ModLoader loader() throws Exception {
        if (loader == null) {
            loader = new ModLoader();
            MixinHost.start(loader.mixinConfigs.toArray(String[]::new));
        }
        return loader;
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        List<String> mods = new ArrayList<>();
        Path script = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--mods" -> mods.addAll(List.of(args[++i].split(",")));
                case "--script" -> script = Path.of(args[++i]);
                default -> gameDir = Path.of(args[i]);
            }
        }
        loader();
        Console console = new Console(Game.boot(mods).open(gameDir));
        System.out.println("World open in " + gameDir.toAbsolutePath() + ". Type 'help' for the actions, 'quit' to save and leave.");
        BufferedReader in = script == null ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(script);
        for (String line; (line = in.readLine()) != null; ) {
            System.out.print(console.run(line));
            if (console.quit) {
                break;
            }
        }
        if (!console.quit) {
            System.out.print(console.run("quit"));
        }
        System.exit(0);
    }
}
