// Host: finds the mod as NeoForge does: META-INF/neoforge.mods.toml, its mixin configs, its @Mod class and its
// @EventBusSubscriber classes, read without loading any class (Mixin must start before game classes load).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

final class ModLoader {
    static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    final String modId;
    final List<String> mixinConfigs = new ArrayList<>();
    final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    final List<String> modClasses = new ArrayList<>();
    final List<String> subscriberClasses = new ArrayList<>();

    /** Reads mods.toml and scans the mod's classes for @Mod and @EventBusSubscriber without loading them. */
    ModLoader() throws IOException {
        URL toml = ModLoader.class.getClassLoader().getResource(MODS_TOML);
        if (toml == null) {
            throw new IllegalStateException("No " + MODS_TOML + " on the class path");
        }
        Config config;
        try (InputStream in = toml.openStream()) {
            config = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        List<Config> mods = config.get("mods");
        // Only the first [[mods]] entry is taken for the mod id; NeoForge loads every mod a
        // mods.toml lists, so any further entry is ignored here.
        modId = mods.get(0).get("modId");
        List<Config> mixins = config.getOrElse("mixins", List.of());
        mixins.forEach(m -> mixinConfigs.add(m.get("config")));
        String url = toml.toString();
        Path modRoot = url.startsWith("jar:") ? jarRoot(url) : Path.of(URI.create(url)).getParent().getParent();
        try (Stream<Path> files = Files.walk(modRoot)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                scan(Files.readAllBytes(file));
            }
        }
    }

    private static Path jarRoot(String url) throws IOException {
        URI jar = URI.create(url.substring(0, url.indexOf("!/")));
        FileSystem fs;
        try {
            fs = FileSystems.getFileSystem(jar);
        } catch (java.nio.file.FileSystemNotFoundException e) {
            fs = FileSystems.newFileSystem(jar, Map.of());
        }
        return fs.getPath("/");
    }

    private void scan(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) {
                    modClasses.add(name);
                } else if (descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
                    subscriberClasses.add(name);
                }
                return null;
            }
        }, ClassReader.SKIP_CODE);
    }

}
