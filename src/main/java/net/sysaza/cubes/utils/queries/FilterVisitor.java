/*
 * Walks a BSON filter depth-first and hands its parts to a caller-supplied consumer.
 * visitDocuments reports the root with no key or parent, then each Document-valued entry with its
 * parsed QueryKey and parent. visitEachKey reports every entry's value with its QueryKey and
 * containing document. In both walks, list elements are taken as Documents, reported with null key
 * and parent, and descended into. Each reported key goes through QueryKey.fromString, so an empty
 * key or one starting with "-" or "@" aborts the walk with FilterVisitorRuntimeException.
 */
package net.sysaza.cubes.utils.queries;

import java.util.List;
import java.util.Objects;

import net.sysaza.utilities.NwDocumentUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class FilterVisitor {

    private static final String PATH_DELIMITER = "/";

    private FilterVisitor() {
       // hidden ctor
    }

    public static void visitDocuments(@NonNull Document nwFilter, @NonNull FilterDocConsumer consumer) {
        consumer.accept(nwFilter, null, null);
        visitDocuments(nwFilter, consumer, PATH_DELIMITER);
    }

    private static void visitDocuments(@NonNull Document nwFilter, @NonNull FilterDocConsumer consumer, @NonNull String currentPath) {
        String path = Objects.requireNonNullElse(currentPath, "");

        nwFilter.forEach((key, val) -> {
            String nextPath = path + PATH_DELIMITER + key;

            if (val instanceof Document) {
                consumer.accept((Document) val, QueryKey.fromString(key), nwFilter);
                // The consumer sees a nested document before the walk descends into it, so changes
                // it makes to that document are seen by the descent.
                visitDocuments((Document) val, consumer, nextPath);
            } else if (val instanceof List) {
                List<Document> actualVal = NwDocumentUtils.safeTypeList(val, Document.class);
                actualVal.forEach(doc -> {
                    consumer.accept(doc, null, null);
                    visitDocuments(doc, consumer, nextPath);
                });
            }
        });
    }

    public static void visitEachKey(@NonNull Document nwFilter, @NonNull FilterObjConsumer consumer) {
        visitEachKeyInDoc(nwFilter, consumer, PATH_DELIMITER);
    }

    private static void visitEachKeyInDoc(@NonNull Document currentDoc, @NonNull FilterObjConsumer consumer, @NonNull String currentPath) {
        String path = Objects.requireNonNullElse(currentPath, "");

        currentDoc.forEach((key, val) -> {
            // Every entry is reported, scalars included, and a list is reported itself before its
            // elements, so the consumer must handle any value type.
            consumer.accept(val, QueryKey.fromString(key), currentDoc);

            String nextPath = path + PATH_DELIMITER + key;

            if (val instanceof Document) {
                visitEachKeyInDoc((Document) val, consumer, nextPath);
            } else if (val instanceof List) {
                List<Document> actualVal = NwDocumentUtils.safeTypeList(val, Document.class);
                actualVal.forEach(doc -> {
                    consumer.accept(doc, null, null);
                    visitEachKeyInDoc(doc, consumer, nextPath);
                });
            }
        });
    }

}
