package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stand-in for Fabric Loader's mixin part. No bytecode is changed: each @Inject handler of a
 * mixin config's classes is taken, and the stand-in target methods call inject at their HEAD and
 * TAIL, which runs the handlers with the target's arguments and a CallbackInfo.
 */
public final class Mixins {
    private record Handler(Object mixin, Method method) {}

    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private Mixins() {
    }

    static void apply(JsonObject config, ClassLoader loader) throws ReflectiveOperationException, IOException {
        String pkg = config.get("package").getAsString();
        for (String side : new String[] {"mixins", "client"}) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                Class<?> mixin = Class.forName(pkg + "." + name.getAsString(), true, loader);
                String target = targetOf(mixin);
                Object instance = mixin.getDeclaredConstructor().newInstance();
                for (Method method : mixin.getDeclaredMethods()) {
                    Inject inject = method.getAnnotation(Inject.class);
                    if (inject == null) continue;
                    method.setAccessible(true);
                    for (String targetMethod : inject.method()) {
                        for (At at : inject.at()) {
                            // Handlers are keyed by target class, method name and At value only,
                            // unlike Mixin, which tells overloads apart by descriptor, so
                            // overloads here share handlers.
                            HANDLERS.computeIfAbsent(target + "." + targetMethod + "@" + at.value(),
                                key -> new CopyOnWriteArrayList<>()).add(new Handler(instance, method));
                        }
                    }
                }
            }
        }
    }

    /** @Mixin is not kept at run time, so its target is read from the class file. */
    private static String targetOf(Class<?> mixin) throws IOException {
        String[] target = new String[1];
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals(Type.getDescriptor(Mixin.class))) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return name.equals("value") ? this : null;
                        }

                        @Override
                        public void visit(String name, Object value) {
                            if (value instanceof Type type) target[0] = type.getClassName();
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return target[0];
    }

    /** Called by a stand-in target at HEAD or TAIL of its method. */
    public static void inject(Object target, String method, String at, Object... args) {
        List<Handler> handlers = HANDLERS.get(target.getClass().getName() + "." + method + "@" + at);
        if (handlers == null) return;
        for (Handler handler : handlers) {
            // A handler takes the target's arguments, or none of them, then the CallbackInfo.
            int count = handler.method().getParameterCount() - 1;
            // The arguments are padded or cut to the handler's count with no type check, where
            // Mixin would reject a handler whose parameters do not match its target when the mixin
            // is applied.
            Object[] withInfo = Arrays.copyOf(args, count + 1);
            // A new CallbackInfo is made per handler and is never cancellable, whatever @Inject's
            // cancellable says, unlike Mixin.
            withInfo[count] = new CallbackInfo(method, false);
            try {
                handler.method().invoke(handler.mixin(), withInfo);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
