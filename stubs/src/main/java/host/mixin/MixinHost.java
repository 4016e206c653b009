// Host: boots the real Mixin with the mod's mixin configs and hands it every game class as the JVM loads it.
package host.mixin;

import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinHost {
    private static final Logger LOG = LoggerFactory.getLogger("MixinHost");
    /** Classes Mixin never changes: the JDK, the libraries, the host's Mixin code. Mixin packages are added at start. */
    private static final List<String> SKIP = new ArrayList<>(List.of("java/", "javax/", "jdk/", "sun/", "com/sun/",
            "org/spongepowered/", "org/objectweb/", "net/bytebuddy/", "org/slf4j/", "com/google/", "io/netty/",
            "com/electronwill/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/lwjgl/", "org/apache/",
            "net/jodah/", "net/neoforged/bus/", "host/mixin/"));
    private static final List<String> mixins = new ArrayList<>();
    private static final List<String> failures = new ArrayList<>();
    private static final List<String> uncalled = new ArrayList<>();
    private static final Map<String, List<String>> applied = new LinkedHashMap<>();
    private static Instrumentation instrumentation;
    private static IMixinTransformer transformer;

    private MixinHost() {
    }

    /** Starts Mixin with the given configs (once per JVM); call it before any target class loads. */
    public static synchronized void start(String... configs) {
        if (transformer != null) {
            return;
        }
        MixinBootstrap.init();
        for (Phase phase : List.of(Phase.PREINIT, Phase.INIT, Phase.DEFAULT)) {
            MixinEnvironment.getEnvironment(phase).setSide(MixinEnvironment.Side.CLIENT);
        }
        for (String config : configs) {
            Mixins.addConfiguration(config);
            readConfig(config);
        }
        // Mixin's own way to leave PREINIT: the consumer it handed the service in wire(); it ends in DEFAULT.
        HostMixinService.phaseConsumer.accept(Phase.DEFAULT);
        transformer = HostMixinService.transformerFactory.createTransformer();
        instrumentation = ByteBuddyAgent.install();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                return redefined == null && loader != null && className != null ? MixinHost.transform(className, bytes) : null;
            }
        });
    }

    /** The mixin classes the configs name for this side, e.g. com.zalroza.spiceoflifeberry.mixin.FoodDataMixin. */
    public static synchronized List<String> mixins() {
        return List.copyOf(mixins);
    }

    /** Each class Mixin changed, with the mixin classes merged into it (as their @MixinMerged marks name them). */
    public static synchronized Map<String, List<String>> applied() {
        return Map.copyOf(applied);
    }

    /** "class: error <- cause ..." for each class Mixin failed on; the JVM would drop these errors silently. */
    public static synchronized List<String> failures() {
        return List.copyOf(failures);
    }

    /** "class#handler" for each merged injector handler that no code in its class calls: its injection found no target. */
    public static synchronized List<String> uncalledHandlers() {
        return List.copyOf(uncalled);
    }

    static boolean isLoaded(String name) {
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (loaded.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Reads what Mixin merged into a class: the mixins named by @MixinMerged, and handlers that nothing calls. */
    private static void record(String className, byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
        Set<String> called = new HashSet<>();
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode call && call.owner.equals(className)) {
                    called.add(call.name);
                }
            }
        }
        Set<String> names = new TreeSet<>();
        String name = className.replace('/', '.');
        for (MethodNode method : node.methods) {
            for (AnnotationNode merged : method.visibleAnnotations != null ? method.visibleAnnotations : List.<AnnotationNode>of()) {
                if (merged.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")) {
                    names.add((String) merged.values.get(merged.values.indexOf("mixin") + 1));
                    // Injector handlers are renamed like handler$zza000$name; one no code calls found no target (require = 0).
                    if (method.name.matches("[a-z]+\\$[a-z]+\\d+\\$.+") && !called.contains(method.name)) {
                        synchronized (MixinHost.class) {
                            uncalled.add(name + "#" + method.name);
                        }
                    }
                }
            }
        }
        synchronized (MixinHost.class) {
            applied.put(name, List.copyOf(names));
        }
    }

    private static void readConfig(String config) {
        try (InputStreamReader in = new InputStreamReader(MixinHost.class.getClassLoader().getResourceAsStream(config), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
            String pkg = json.get("package").getAsString();
            SKIP.add(pkg.replace('.', '/') + "/");
            for (String side : List.of("mixins", "client")) {
                if (json.has(side)) {
                    for (JsonElement name : json.getAsJsonArray(side)) {
                        mixins.add(pkg + "." + name.getAsString());
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read mixin config " + config, e);
        }
    }

    private static byte[] transform(String className, byte[] bytes) {
        for (String prefix : SKIP) {
            if (className.startsWith(prefix)) {
                return null;
            }
        }
        String name = className.replace('/', '.');
        try {
            byte[] out = transformer.transformClassBytes(name, name, bytes);
            if (out == bytes) {
                return null;
            }
            record(className, out);
            return out;
        } catch (Throwable t) {
            StringBuilder message = new StringBuilder(name).append(": ").append(t);
            for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
                message.append(" <- ").append(cause);
            }
            synchronized (MixinHost.class) {
                failures.add(message.toString());
            }
            LOG.error("Mixin failed on {}", name, t);
            return null;
        }
    }
}
