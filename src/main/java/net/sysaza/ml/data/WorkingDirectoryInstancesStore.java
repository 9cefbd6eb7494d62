/*
 * Writes objects with Weka serialization to files under an out folder in the JVM working
 * directory. save and load build the path the same way, so an object saved under a reference loads
 * back under that same reference.
 */
package net.sysaza.ml.data;

import java.io.Serializable;

import weka.core.SerializationHelper;

public class WorkingDirectoryInstancesStore extends BinaryStore {

    private static final String WORKING_DIR = System.getProperty("user.dir");
    private static final String ROOT = (WORKING_DIR + "/out/");
    private static final String EXT  = ".insts";

    // Storage methods
    @Override
    public void save(Serializable obj, String ref) throws Exception {
        SerializationHelper.write(generateFilePath(ref), obj);
    }

    @Override
    public Object load(String ref) throws Exception {
        return SerializationHelper.read(generateFilePath(ref));
    }

    // Helpers
    private String generateFilePath(String ref) {
        // For example, the reference iris becomes the working directory followed by
        // /out/iris.insts.
        return (ROOT + ref + EXT);
    }

}
