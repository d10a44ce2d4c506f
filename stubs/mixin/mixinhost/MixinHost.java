// Stand-in for what Mixin does at run time (no launcher applies mixins here): it calls the handlers
// of the mixin configs that the loaders name (fabric.mod.json "mixins", the manifest's MixinConfigs)
// at the points of a target method where Mixin would have woven them in.
package mixinhost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class MixinHost {
    private static final ClassLoader LOADER = MixinHost.class.getClassLoader();
    /** The mixins into each target, found once, as Mixin reads its configs once. */
    private static final Map<String, List<Class<?>>> MIXINS = new ConcurrentHashMap<>();

    private MixinHost() {}

    /**
     * The arguments of {@code target.method} once its HEAD handlers ran: {@code @ModifyVariable}s
     * replace the argument they take, {@code @Inject}s are called.
     */
    public static Object[] head(String target, String method, Object... args) {
        Object[] out = args.clone();
        for (Method handler : handlers(target, method, "HEAD")) {
            ModifyVariable modify = handler.getAnnotation(ModifyVariable.class);
            if (modify != null) {
                // Without an ordinal this takes the first argument of the type; Mixin's implicit
                // mode instead fails unless exactly one variable has that type.
                int at = argument(out, handler.getParameterTypes()[0], Math.max(modify.ordinal(), 0));
                out[at] = call(handler, out[at]);
            } else {
                // Cancelling the callback does nothing here, so the target still runs; under Mixin
                // a cancelled cancellable HEAD inject returns from the method at once.
                call(handler, arguments(handler, out, handler.getAnnotation(Inject.class), null));
            }
        }
        return out;
    }

    /** What {@code target.method} returns once its RETURN handlers had {@code returned}. */
    public static Object ret(String target, String method, Object returned, Object... args) {
        for (Method handler : handlers(target, method, "RETURN")) {
            Object[] arguments = arguments(handler, args, handler.getAnnotation(Inject.class), returned);
            call(handler, arguments);
            returned = ((CallbackInfoReturnable<?>) arguments[arguments.length - 1]).getReturnValue();
        }
        return returned;
    }

    /** A handler takes the target's arguments and the callback, or the callback alone. */
    private static Object[] arguments(Method handler, Object[] args, Inject inject, Object returned) {
        Object callback = new CallbackInfoReturnable<>(handler.getName(), inject.cancellable(), returned);
        if (handler.getParameterCount() == 1) return new Object[] {callback};
        Object[] out = Arrays.copyOf(args, args.length + 1);
        out[args.length] = callback;
        return out;
    }

    private static int argument(Object[] args, Class<?> type, int ordinal) {
        for (int i = 0; i < args.length; i++) {
            if (type.isInstance(args[i]) && ordinal-- == 0) return i;
        }
        throw new IllegalArgumentException("no argument " + type.getSimpleName() + " to modify");
    }

    private static Object call(Method handler, Object... args) {
        try {
            // Handlers run as static methods with no receiver; Mixin merges them into the target
            // class, where a non-static handler runs on the target instance.
            handler.setAccessible(true);
            return handler.invoke(null, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The handlers of the mixins into {@code target} that inject into {@code method} at {@code point}. */
    private static List<Method> handlers(String target, String method, String point) {
        List<Method> out = new ArrayList<>();
        for (Class<?> mixin : MIXINS.computeIfAbsent(target, MixinHost::mixins)) {
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                ModifyVariable modify = handler.getAnnotation(ModifyVariable.class);
                String[] methods = inject != null ? inject.method() : modify != null ? modify.method() : new String[0];
                At[] at = inject != null ? inject.at() : modify != null ? new At[] {modify.at()} : new At[0];
                if (Arrays.asList(methods).contains(method)
                        && Arrays.stream(at).anyMatch(a -> a.value().equals(point))) {
                    out.add(handler);
                }
            }
        }
        return out;
    }

    /** The mixin classes of every config whose @Mixin names {@code target}. */
    private static List<Class<?>> mixins(String target) {
        List<Class<?>> out = new ArrayList<>();
        try {
            for (String config : configs()) {
                JsonObject json = json(LOADER.getResource(config));
                List<JsonElement> names = new ArrayList<>();
                // A config's "server" list is not read here, though Mixin applies it on a
                // dedicated server.
                for (String list : List.of("mixins", "client")) {
                    if (json.has(list)) json.getAsJsonArray(list).forEach(names::add);
                }
                for (JsonElement name : names) {
                    String type = json.get("package").getAsString() + "." + name.getAsString();
                    if (targets(type).contains(target)) out.add(Class.forName(type, false, LOADER));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The classes a mixin's @Mixin names, read from its class file as Mixin does. */
    private static Set<String> targets(String mixin) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        ClassNode node = new ClassNode();
        try (InputStream in = LOADER.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                // Only string "targets" are matched; a mixin that names its targets by class
                // literal in "value" is never found here, unlike under Mixin.
                if (annotation.values.get(i).equals("targets")) {
                    for (Object name : (List<?>) annotation.values.get(i + 1)) {
                        out.add(name.toString().replace('/', '.'));
                    }
                }
            }
        }
        return out;
    }

    private static Set<String> configs() throws IOException {
        Set<String> out = new LinkedHashSet<>();
        for (URL mod : Collections.list(LOADER.getResources("fabric.mod.json"))) {
            JsonObject json = json(mod);
            // Each entry must be a string here; Fabric Loader also takes an object with "config"
            // and "environment".
            if (json.has("mixins")) json.getAsJsonArray("mixins").forEach(c -> out.add(c.getAsString()));
        }
        for (URL manifest : Collections.list(LOADER.getResources("META-INF/MANIFEST.MF"))) {
            try (InputStream in = manifest.openStream()) {
                String named = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (named != null) Arrays.stream(named.split(",")).map(String::strip).forEach(out::add);
            }
        }
        return out;
    }

    private static JsonObject json(URL url) throws IOException {
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
