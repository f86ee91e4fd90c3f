// The host's Java agent: applies the mod's mixins (chaincrafting.mixins.json) to every class the JVM loads, as Forge's launcher does.
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final Set<String> GENERATED = ConcurrentHashMap.newKeySet();

    private MixinAgent() {}

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        Mixins.addConfiguration("chaincrafting.mixins.json");
        // Unlike Forge's launcher, which takes the side from the distribution it runs in, this
        // agent always sets the client side, so any mixin that applies only on a dedicated server
        // is never applied here.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinHostService.phases.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinHostService.factory.createTransformer();
        MixinExtrasBootstrap.init();
        // Selects the configs now: classes loaded while the agent transforms are not seen by it.
        try (var self = MixinAgent.class.getResourceAsStream("MixinAgent.class")) {
            transformer.transformClassBytes("host.MixinAgent", "host.MixinAgent", self.readAllBytes());
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || redefined != null || loader == null || skipped(name)) return null;
                try {
                    byte[] mixed = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    if (mixed != bytes) synthetics(transformer, instrumentation, mixed);
                    return mixed;
                } catch (Throwable failure) {
                    // The JVM would swallow this and load the class unmixed.
                    System.err.println("Mixin failed on " + name);
                    failure.printStackTrace();
                    Runtime.getRuntime().halt(70);
                    return null;
                }
            }
        });
    }

    /**
     * A mixin's anonymous classes become synthetic classes of its target (Target$Anonymous$id), which Mixin generates on
     * request; the agent puts those a mixed class names into a jar on the class path, where the JVM then finds them.
     */
    private static void synthetics(IMixinTransformer transformer, Instrumentation instrumentation, byte[] mixed) throws IOException {
        if (mixed == null) return;
        Map<String, byte[]> found = new LinkedHashMap<>();
        ClassReader reader = new ClassReader(mixed);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset <= 0 || mixed[offset - 1] != 7) continue;
            String name = reader.readUTF8(offset, buffer);
            if (!name.contains("$Anonymous$") || !GENERATED.add(name)) continue;
            byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'));
            if (generated != null) found.put(name + ".class", generated);
        }
        if (found.isEmpty()) return;
        File jar = File.createTempFile("mixin-synthetic", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Map.Entry<String, byte[]> entry : found.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        instrumentation.appendToSystemClassLoaderSearch(new JarFile(jar));
    }

    private static boolean skipped(String name) {
        return name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("org/spongepowered/") || name.startsWith("com/llamalad7/")
                || name.startsWith("org/objectweb/") || name.startsWith("host/") || name.startsWith("org/junit/")
                || name.startsWith("org/apache/maven/") || name.startsWith("com/google/");
    }
}
