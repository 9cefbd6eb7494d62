package net.sysaza.utilities;

import java.io.File;
import java.util.Arrays;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reads the build of a jar on the class path from its file name, which has the form
 * &lt;prefix&gt;&lt;branch&gt;-&lt;build number&gt;.jar (e.g. nw-apiserver-main-1234.jar).
 */
public final class NwJarUtils {

    private NwJarUtils() {
    }

    public static @NonNull String getBuildBranch(@NonNull String jarPrefix) throws NwException {
        final String build = getBuild(jarPrefix);
        // Only the last dash splits, so a branch may hold dashes. "feature-x-77" gives branch
        // "feature-x" and number "77".
        final int dash = build.lastIndexOf('-');
        return dash < 0 ? build : build.substring(0, dash);
    }

    public static @NonNull String getBuildNumber(@NonNull String jarPrefix) throws NwException {
        final String build = getBuild(jarPrefix);
        // With no dash, lastIndexOf gives -1, so the whole build text comes back here, and also
        // from getBuildBranch.
        return build.substring(build.lastIndexOf('-') + 1);
    }

    /**
     * @return the part of the jar's name between the prefix and ".jar"
     * @throws NwSysUtilException when no jar on the class path has a name starting with the prefix
     */
    private static String getBuild(String jarPrefix) throws NwException {
        // The first match in class path order wins. Only the file name is compared, so the jar's
        // directory does not matter.
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> new File(entry).getName())
                .filter(name -> name.startsWith(jarPrefix) && name.endsWith(".jar"))
                .map(name -> name.substring(jarPrefix.length(), name.length() - ".jar".length()))
                .findFirst()
                .orElseThrow(() -> new NwSysUtilException(NwSysUtilErrorCode.JAR_NOT_FOUND, jarPrefix));
    }
}
