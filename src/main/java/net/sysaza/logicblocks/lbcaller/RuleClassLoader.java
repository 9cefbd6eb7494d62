package net.sysaza.logicblocks.lbcaller;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

/**
 * Loads the classes of a generated logic block from their bytes (keyed by binary class name);
 * every other class comes from the server's own class loader.
 */
public class RuleClassLoader extends URLClassLoader {

    static {
        // Called in the static initializer, so loadClass locks per class name rather than on the
        // whole loader.
        ClassLoader.registerAsParallelCapable();
    }

    private final Map<String, byte[]> classes;

    public RuleClassLoader(Map<String, byte[]> classes) {
        // The parent is asked first, so a class it can load wins over bytes of the same name in
        // the map.
        super(new URL[0], RuleClassLoader.class.getClassLoader());
        // Map.copyOf makes an unmodifiable copy and rejects null keys or values.
        this.classes = Map.copyOf(classes);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classes.get(name);
        if (bytes == null) {
            // With no URLs, this throws ClassNotFoundException.
            return super.findClass(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
