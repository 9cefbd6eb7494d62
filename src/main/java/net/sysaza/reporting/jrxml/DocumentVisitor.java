package net.sysaza.reporting.jrxml;

import java.util.Collection;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Allows a consumer to visit every sub-Document(s) of the specified
 * root document.  Note that the root document itself is also
 * visited.
 *
 */
@SuppressWarnings({"ClassCanBeRecord", "java:S1610"})
public class DocumentVisitor {
    private static final String PATH_DELIMITER = "/";

    private final Document json;
    private final PreprocessorContext context;

    /**
     * @param context PreprocessorContext containing the information needed to process the specified Document json
     * @param json    Document or JSON containing contents to visit
     */
    public DocumentVisitor(@NonNull PreprocessorContext context, Document json) {
        this.json = json;
        this.context = context;
    }

    public void visit(@NonNull BiConsumer<Document, String> visitor) {
        visitDocument(context, json, visitor, "");
    }

    // Walks the document depth first, calling the visitor on each document before its children.
    // Documents inside collections are visited with the collection key's path, so list elements
    // have no index in the path.
    private static void visitDocument(@NonNull PreprocessorContext context, @NonNull Document doc, @NonNull BiConsumer<Document, String> visitor, String currentPath) {
        String path = Objects.requireNonNullElse(currentPath, "");

        // Keep track of the current section, for reference by the XML preprocessor
        var currentSection = CalculationScopeMapping.Section.getSectionFromPath(path);
        // The section, group name and header flag are set on the shared context before the visitor
        // runs, and are overwritten at every step, so the visitor sees only the state for the
        // current document.
        context.setCurrentSection(currentSection);

        if (currentSection == CalculationScopeMapping.Section.GROUP) {
            // Only a document directly under /groups sets the group name; deeper documents in the
            // group section keep the last one, and a group without a name keeps the previous name.
            if ("/groups".equals(path)) {
                String currentGroupName = doc.getString("name", context.getCurrentGroupName());
                context.setCurrentGroupName(currentGroupName);
            }
        } else {
            context.setCurrentGroupName(null);
        }

        // Any path containing "/header" counts, so this includes keys such as "/headers" or
        // "/headerX".
        context.setInHeader(currentPath != null && currentPath.contains("/header"));

        visitor.accept(doc, path);

        doc.forEach((key, val) -> {
            String nextPath = path + PATH_DELIMITER + key;

            if (val instanceof Document) {
                visitDocument(context, (Document) val, visitor, nextPath);
            } else if (val instanceof Collection<?>) {
                ((Collection<?>) val).forEach(obj -> {
                    if (obj instanceof Document) {
                        visitDocument(context, (Document) obj, visitor, nextPath);
                    }
                });
            }
        });
    }
}
