// Stand-in for Minecraft's Util: the clock and the platform's "open" action (which only records the request here).
package net.minecraft;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** Nothing is opened on this machine; the opened paths are kept so the host can print them. */
    public static final class OS {
        public final List<String> opened = new ArrayList<>();

        public void openFile(File file) {
            opened.add(file.getPath());
        }

        public void openPath(Path path) {
            opened.add(path.toString());
        }

        public void openUri(URI uri) {
            opened.add(uri.toString());
        }
    }
}
