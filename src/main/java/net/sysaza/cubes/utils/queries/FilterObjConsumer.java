/*
 * Callback that FilterVisitor.visitEachKey invokes for each filter value, with its key and
 * containing document when known.
 */
package net.sysaza.cubes.utils.queries;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface FilterObjConsumer {
    void accept(@NonNull Object val, @Nullable QueryKey key, @Nullable Document currentDoc);
}
