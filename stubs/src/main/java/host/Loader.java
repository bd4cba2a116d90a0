// Stands in for Fabric Loader's start: finds each mod's fabric.mod.json, calls its entrypoints, makes its accessor mixins.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

public final class Loader {
    private final List<JsonObject> mods = new ArrayList<>();
    private final List<Class<?>> commonMixins = new ArrayList<>();

    // Reads every fabric.mod.json on the class path; the mods' ids become loaded, with the voice chat mod the host plays.
    public Loader() throws IOException {
        ClassLoader cl = Loader.class.getClassLoader();
        for (URL url : Collections.list(cl.getResources("fabric.mod.json"))) {
            JsonObject mod = read(url.openStream());
            mods.add(mod);
            FabricLoader.getInstance().addMod(mod.get("id").getAsString());
            if (!mod.has("mixins")) continue;
            // Each mixins entry is read as a plain config name here, while Fabric Loader also
            // accepts an object giving the config and the environment it applies in.
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                InputStream in = cl.getResourceAsStream(config.getAsString());
                if (in == null) throw new IOException("mixin config " + config.getAsString() + " is missing");
                JsonObject json = read(in);
                // Only the config's common "mixins" list is read here; Mixin also applies the
                // classes listed under "client" and "server" on their own side.
                if (!json.has("mixins")) continue;
                for (JsonElement name : json.getAsJsonArray("mixins")) {
                    commonMixins.add(load(json.get("package").getAsString() + "." + name.getAsString()));
                }
            }
        }
        FabricLoader.getInstance().addMod("voicechat");
    }

    public List<String> ids() {
        return mods.stream().map(m -> m.get("id").getAsString()).toList();
    }

    // One instance of each class named under this entrypoint key, mod by mod.
    public <T> List<T> entrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject points = mod.getAsJsonObject("entrypoints");
            if (points == null || !points.has(key)) continue;
            for (JsonElement name : points.getAsJsonArray(key)) {
                // Each entry is taken as a class name and built with its public no-argument
                // constructor, while Fabric Loader also accepts objects naming a language adapter
                // and Class::member references.
                out.add(type.cast(load(name.getAsString()).getConstructor().newInstance()));
            }
        }
        return out;
    }

    // What Mixin does for accessor/invoker interfaces aimed at this class: a subclass that implements them.
    @SuppressWarnings("unchecked")
    public <T> Class<? extends T> mixed(Class<T> target) throws IOException, IllegalAccessException {
        List<Class<?>> mine = new ArrayList<>();
        for (Class<?> mixin : commonMixins) if (target.getName().equals(mixinTarget(mixin))) mine.add(mixin);
        if (mine.isEmpty()) return target;
        String self = Type.getInternalName(target) + "$Mixed";
        String superName = Type.getInternalName(target);
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, self, null, superName,
                mine.stream().map(Type::getInternalName).toArray(String[]::new));
        for (Constructor<?> c : target.getConstructors()) {
            String desc = Type.getConstructorDescriptor(c);
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", desc, null, null);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            int slot = 1;
            for (Type arg : Type.getArgumentTypes(desc)) {
                mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                slot += arg.getSize();
            }
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", desc, false);
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        for (Class<?> mixin : mine) {
            for (Method m : mixin.getDeclaredMethods()) {
                Accessor accessor = m.getAnnotation(Accessor.class);
                Invoker invoker = m.getAnnotation(Invoker.class);
                if (accessor == null && invoker == null) continue;
                // Mixin itself also makes setters, getters of primitives and invokers that take
                // arguments.
                if (m.getParameterCount() > 0 || m.getReturnType().isPrimitive()) {
                    throw new IllegalStateException(m + ": only getters of objects are made here");
                }
                MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, m.getName(), Type.getMethodDescriptor(m), null, null);
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                // The annotation's value is used as the name as it stands; Mixin infers the field
                // or method from the accessor's own name when no value is given.
                mv.visitLdcInsn(accessor != null ? accessor.value() : invoker.value());
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "host/Loader", accessor != null ? "field" : "call",
                        "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
                mv.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(m.getReturnType()));
                mv.visitInsn(Opcodes.ARETURN);
                mv.visitMaxs(0, 0);
                mv.visitEnd();
            }
        }
        cw.visitEnd();
        return (Class<? extends T>) MethodHandles.privateLookupIn(target, MethodHandles.lookup()).defineClass(cw.toByteArray());
    }

    // @Accessor: reads the named field of the target.
    public static Object field(Object self, String name) throws ReflectiveOperationException {
        for (Class<?> c = self.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(self);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // @Invoker: calls the named method of the target.
    public static Object call(Object self, String name) throws Throwable {
        for (Class<?> c = self.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(self);
            } catch (NoSuchMethodException next) {
                // look in the superclass
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        throw new NoSuchMethodException(name);
    }

    // @Mixin keeps its target only in the class file, so it is read from there.
    private static String mixinTarget(Class<?> mixin) throws IOException {
        String[] target = new String[1];
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(Type.getInternalName(mixin) + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (!desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return !name.equals("value") ? null : new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) {
                                    target[0] = ((Type) value).getClassName();
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return target[0];
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, Loader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class " + name + " named by a mod is not on the class path", e);
        }
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (in) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
