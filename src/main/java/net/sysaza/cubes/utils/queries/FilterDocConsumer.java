/*
 * Callback that FilterVisitor.visitDocuments invokes for each filter document, with its key and
 * parent when known.
 */
package net.sysaza.cubes.utils.queries;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface FilterDocConsumer {
    void accept(@NonNull Document doc, @Nullable QueryKey key, @Nullable Document parent);
}
