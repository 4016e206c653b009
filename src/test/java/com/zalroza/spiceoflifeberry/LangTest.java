/*
 * Scans every Java source under src/main/java for translation keys written as string literals and
 * checks each has English text in en_us.json, then checks that command feedback and the settings
 * screen title reach the player as text rather than raw keys.
 */
package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class LangTest {
    @Test
    void everyLiteralKeyInTheSourcesHasEnglishText() throws IOException {
        JsonObject lang;
        try (InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/assets/spice_of_life_berry/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Captures only a literal first argument followed by a comma or closing parenthesis, so
        // translatable("a.b", x) yields a.b while keys built from variables or concatenation are
        // not checked.
        Pattern literalKey = Pattern.compile("(?:translatable|translation)\\(\\s*\"([^\"]+)\"\\s*[,)]");
        // A sorted set lists each missing key once, in order, in the failure message.
        Set<String> missing = new TreeSet<>();
        // The path is relative to the working directory, so the test must run from the project
        // root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = literalKey.matcher(Files.readString(file));
                while (m.find()) {
                    if (!lang.has(m.group(1))) {
                        missing.add(m.group(1));
                    }
                }
            }
        }
        assertEquals(Set.of(), missing);
    }

    @Test
    void commandFeedbackAndScreenTitlesShowTextWithTheirArguments() {
        Play play = Play.start();
        String out = play.run("/spiceoflifeberry playerpreset status Steve", "settings");
        // An unresolved key would show up as its raw spice_of_life_berry.command prefix.
        assertTrue(out.contains("Steve") && out.contains("global:balanced") && !out.contains("spice_of_life_berry.command"), out);
        assertTrue(out.lines().anyMatch(l -> l.startsWith("screen SpiceOfLifeBerryConfigScreen: ") && !l.contains("spice_of_life_berry.")), out);
    }
}
