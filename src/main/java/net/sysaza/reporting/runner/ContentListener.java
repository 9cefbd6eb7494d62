package net.sysaza.reporting.runner;

/**
 * Template Pattern + Listener interface to support report processing
 */
interface ContentListener<T> {

    /**
     * Every callback defaults to doing nothing, so a listener overrides only the events it needs.
     */
    default void pageStart() {}
    
    default void pageEnd() {}
    
    default void exportStart() {}
    
    default void exportEnd() {}
    
    default void handleContent(T content) {}
}
