package com.zalroza.spiceoflifeberry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Console;
import host.Game;

import net.minecraft.server.level.ServerPlayer;

/** A fresh game folder and world in the booted host, driven by console lines as a user drives it. */
final class Play {
    final Game game;
    final Console console;
    final Path dir;

    private Play(Game game, Path dir) {
        this.game = game;
        this.dir = dir;
        this.console = new Console(game);
    }

    /** Boots the host (once per test JVM, with the optional mods named) and opens a new, empty game folder. */
    static Play start(String... presentMods) {
        try {
            Path dir = Files.createTempDirectory("solberry-game");
            return new Play(Game.boot(List.of(presentMods)).open(dir), dir);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the lines and returns everything they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(console.run(line));
        }
        return out.toString();
    }

    /** Runs the lines and returns what the mod logged meanwhile (the log goes to standard error). */
    String logged(String... lines) {
        return logOf(() -> run(lines));
    }

    /** What was printed to standard error while the action ran. */
    static String logOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    ServerPlayer player() {
        return game.player();
    }
}
