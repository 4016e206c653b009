// Stand-in for FML's FMLPaths: the game folder and the folders under it; the host sets the game folder at start.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config"),
    MODSDIR("mods");

    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    public Path get() {
        return (relative.isEmpty() ? gameDir : gameDir.resolve(relative)).toAbsolutePath().normalize();
    }
}
