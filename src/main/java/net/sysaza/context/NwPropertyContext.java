package net.sysaza.context;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A context that carries named properties (values kept for the life of the context).
 */
public interface NwPropertyContext {

    /**
     * Values are read back through getProperty with the type to cast to, so store them as the type
     * readers ask for.
     */
    void setProperty(String name, Object value);

    /**
     * @return the property cast to type, or null when it is absent.
     */
    <T> @Nullable T getProperty(Class<T> type, String name);

    /**
     * @return the property cast to type, or defaultValue when the name is absent.
     */
    <T> T getProperty(Class<T> type, String name, T defaultValue);

    boolean hasProperty(String name);

    void removeProperty(String name);
}
