package com.zalroza.spiceoflifeberry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The presets screen of the settings hub (top buttons: 0 create, 1 export, 2 import, 3 delete). */
class PresetsTest {
    /** Job 65: applying "Hard (food only)" writes its values to server.toml and remembers it in client.toml. */
    @Test
    void applyingAPresetWritesItsValues() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Presets", "click-at 60 250", "click Apply");
        assertTrue(play.run("render").contains("Applied preset: Hard (food only)"));
        String server = Files.readString(play.dir.resolve("saves/world/serverconfig/spice_of_life_berry/server.toml"));
        assertTrue(server.contains("cravingFoodCount = 4") && server.contains("nutrition7To10MaxStackSize = 3"), server);
        assertTrue(Files.readString(play.dir.resolve("config/spice_of_life_berry/client.toml")).contains("lastAppliedPresetId = \"builtin:hard_food_only\""));
    }

    /** Job 66: a custom preset needs a #RRGGBB colour; created, its SBP1 code goes to the clipboard and client.toml; export saves a .txt. */
    @Test
    void createAndExportCustomPreset() throws Exception {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Presets", "click 0", "click Name");
        play.run(Stream.generate(() -> "press backspace").limit(40).toArray(String[]::new));
        play.run("type My Preset", "click Color", "press backspace", "press backspace", "press backspace", "press backspace",
                "press backspace", "press backspace", "press backspace", "type orange", "click Create");
        assertTrue(play.run("render").contains("The color must be in the form #RRGGBB."));
        play.run("click Color", "press backspace", "press backspace", "press backspace", "press backspace", "press backspace",
                "press backspace", "type #FFAA00", "click Create");
        assertTrue(play.run("render").contains("Created custom preset: My Preset"));
        assertTrue(play.run("clipboard").startsWith("clipboard: SBP1:"));
        assertTrue(Files.readString(play.dir.resolve("config/spice_of_life_berry/client.toml")).contains("importedPresetCodes = [\"SBP1:"));
        play.run("click 1", "click Save as file");
        try (Stream<Path> files = Files.list(play.dir.resolve("config/spice_of_life_berry/preset_exports"))) {
            List<Path> exports = files.toList();
            assertTrue(exports.size() == 1 && Files.readString(exports.get(0)).startsWith("SBP1:"), exports.toString());
        }
    }

    /** Job 67: text that is no code is refused; a code imports once, then is a duplicate; the imported preset can be deleted. */
    @Test
    void importFromClipboardThenDelete() {
        Play play = Play.start();
        play.run("window 854 480", "settings", "click Presets", "clipboard hello", "click 2");
        assertTrue(play.run("render").contains("The clipboard does not hold a valid preset code."));
        play.run("click 1", "click Copy code", "click 2");
        assertTrue(play.run("render").contains("Imported preset: "));
        play.run("click 2");
        assertTrue(play.run("render").contains("This preset is already imported: "));
        play.run("click 3");
        assertTrue(play.run("render").contains("Deleted custom preset: "));
    }
}
