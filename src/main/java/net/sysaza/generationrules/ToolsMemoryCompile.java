package net.sysaza.generationrules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Compiles the source of a built logic block in memory with the JDK's compiler, against the
 * server's class path.
 */
public final class ToolsMemoryCompile {

    /** The package of built logic blocks, where the runtime loads them from. */
    private static final String LOGIC_BLOCK_PACKAGE = "net.sysaza.br.";

    private ToolsMemoryCompile() {
    }

    /**
     * Compiles the class net.sysaza.br.&lt;name&gt;. The compiler's messages go to the
     * BuildMessage of the result, and on success the class file, Base64 encoded, to its ClassBytes.
     *
     * @param name the logic block name, the simple name of the class
     * @param source the source of the class
     * @param resDoc the generation result to fill
     * @return whether the class compiled
     */
    public static boolean compileFile(@NonNull String name, @NonNull String source, @NonNull Document resDoc) {
        // This is null when the runtime has no compiler module, such as a JRE.
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            resDoc.put("BuildMessage", "No Java compiler in this runtime: a JDK is required to build logic blocks.");
            return false;
        }
        final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        final Map<String, ByteArrayOutputStream> classFiles = new HashMap<>();
        final JavaFileObject sourceFile = new SimpleJavaFileObject(
                URI.create("string:///" + (LOGIC_BLOCK_PACKAGE + name).replace('.', '/') + JavaFileObject.Kind.SOURCE.extension),
                JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        try (StandardJavaFileManager standardManager = compiler.getStandardFileManager(diagnostics, Locale.ROOT, StandardCharsets.UTF_8);
             JavaFileManager memoryManager = new ForwardingJavaFileManager<>(standardManager) {
                 @Override
                 public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind,
                                                            FileObject sibling) {
                     // No class file touches the disk. Each class, nested and anonymous ones
                     // included (for example net.sysaza.br.Foo$1), gets its own in-memory entry
                     // under its binary name. Only the top class is returned.
                     return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
                         @Override
                         public OutputStream openOutputStream() {
                             return classFiles.computeIfAbsent(className, k -> new ByteArrayOutputStream());
                         }
                     };
                 }
             }) {
            // The server's class path lets the block refer to server classes. -nowarn keeps
            // warnings out of the diagnostics, so BuildMessage carries mostly errors.
            final boolean compiled = compiler.getTask(null, memoryManager, diagnostics,
                    List.of("-classpath", System.getProperty("java.class.path"), "-nowarn"), null, List.of(sourceFile)).call();
            resDoc.put("BuildMessage", diagnostics.getDiagnostics().stream()
                    .map(diagnostic -> diagnostic.getKind() + " line " + diagnostic.getLineNumber() + ": " + diagnostic.getMessage(Locale.ROOT))
                    .collect(Collectors.joining("\n")));
            // The key is the binary name, for example net.sysaza.br.Foo. A source declaring
            // another class or package leaves this null.
            final ByteArrayOutputStream classFile = classFiles.get(LOGIC_BLOCK_PACKAGE + name);
            // A successful build still fails here when it produced no class under the expected
            // name.
            if (!compiled || classFile == null) {
                return false;
            }
            resDoc.put("ClassBytes", Base64.getEncoder().encodeToString(classFile.toByteArray()));
            return true;
        } catch (IOException ex) {
            // This replaces any diagnostics written above, including when closing the managers
            // fails.
            resDoc.put("BuildMessage", ex.getMessage());
            return false;
        }
    }
}
