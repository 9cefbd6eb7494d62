package net.sysaza.managedStructures;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Helpers for the users of NextworldCaches.
 */
public final class NextworldCacheUtils {

    /**
     * The trailing dot keeps a package such as "net.sysazaX" out. Classes outside the project add
     * only their name, not their fields.
     */
    private static final String PROJECT_PACKAGE = "net.sysaza.";

    private NextworldCacheUtils() {
    }

    /**
     * Derives a version from the structure of a class: the names and types of its instance fields and
     * those of its superclasses, and, in turn, of the project classes those fields hold. A change to
     * any of them changes the version, so a cache built with it never serves values of an older shape.
     *
     * @return a 64-bit hash of the structure.
     */
    public static long generateDeepVersionUId(@NonNull Class<?> clazz) {
        // The seed is fixed, so the same class structure gives the same version on every run and
        // server.
        return hash(clazz, new HashSet<>(), 1125899906842597L);
    }

    private static long hash(Class<?> clazz, Set<Class<?>> seen, long seed) {
        long h = mix(seed, clazz.getName());
        // A class already in seen adds only its name. This ends the walk on cycles, such as a
        // field of the class's own type. seen spans the whole walk, so a class used twice is
        // expanded only the first time.
        if (!clazz.getName().startsWith(PROJECT_PACKAGE) || !seen.add(clazz)) {
            return h;
        }
        // Superclasses are mixed from the class upward, stopping before Object.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            h = mix(h, c.getName());
            for (Field field : c.getDeclaredFields()) {
                // Static fields are left out, so adding or changing a constant does not change the
                // version.
                if (!Modifier.isStatic(field.getModifiers())) {
                    // E.g. a field "items" declared List<String> mixes
                    // "items:java.util.List<java.lang.String>".
                    h = mix(h, field.getName() + ':' + field.getGenericType().getTypeName());
                    h = hash(field.getType(), seen, h);
                    // Type arguments and array components are walked too, so a change to a project
                    // class held in a List or array changes the version.
                    h = hashNested(field.getGenericType(), seen, h);
                }
            }
        }
        return h;
    }

    private static long hashNested(Type type, Set<Class<?>> seen, long h) {
        Type[] inner;
        if (type instanceof Class<?> && ((Class<?>) type).isArray()) {
            inner = new Type[] {((Class<?>) type).getComponentType()};
        } else if (type instanceof GenericArrayType) {
            inner = new Type[] {((GenericArrayType) type).getGenericComponentType()};
        } else if (type instanceof ParameterizedType) {
            inner = ((ParameterizedType) type).getActualTypeArguments();
        } else if (type instanceof WildcardType) {
            // Only upper bounds are walked. The class of a "? super X" lower bound is not mixed
            // in.
            inner = ((WildcardType) type).getUpperBounds();
        } else {
            // Type variables and other types add nothing.
            return h;
        }
        for (Type t : inner) {
            if (t instanceof Class<?>) {
                h = hash((Class<?>) t, seen, h);
            } else if (t instanceof ParameterizedType) {
                // For a nested generic the raw class is hashed, and the recursion below walks its
                // own arguments.
                h = hash((Class<?>) ((ParameterizedType) t).getRawType(), seen, h);
            }
            h = hashNested(t, seen, h);
        }
        return h;
    }

    /**
     * A base-31 polynomial over the chars, like String.hashCode but on a long, which wraps on
     * overflow. E.g. mix(0, "ab") = 97 * 31 + 98 = 3105.
     */
    private static long mix(long h, String s) {
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }
}
