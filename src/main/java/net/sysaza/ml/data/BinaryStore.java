/*
 * Defines saving a serializable object under a string reference and loading it back by that
 * reference.
 */
package net.sysaza.ml.data;

import java.io.Serializable;

public abstract class BinaryStore {

    public abstract void save(Serializable obj, String ref) throws Exception;

    public abstract Object load(String ref) throws Exception;

}
