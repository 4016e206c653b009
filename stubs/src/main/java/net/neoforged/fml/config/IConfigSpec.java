// Stand-in for FML's IConfigSpec: a config layout that can be loaded from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file, puts defaults in place of missing or invalid values, and writes it back. */
    void load(Path file);

    boolean isLoaded();
}
