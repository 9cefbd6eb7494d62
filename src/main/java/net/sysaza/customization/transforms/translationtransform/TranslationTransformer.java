/*
 * For each translation field, replaces the customized record's value with the prepared base
 * translation when the custom value is missing or is a document, and logs each change. String
 * translations are left as they are. A record with any change gets its object delta updated with
 * the base identity and is passed once to the update handler.
 */
package net.sysaza.customization.transforms.translationtransform;

import static net.sysaza.customization.utils.CustomizationConstants.OBJECT_DELTA;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.dataaccess.objectlifecycle.ObjectLifecycleTranslationHandler;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.function.NwConsumer;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class TranslationTransformer {
    private final NwConsumer<Document> updateHandler;
    private final Consumer<String> messageHandler;

    TranslationTransformer(NwConsumer<Document> updateHandler, Consumer<String> messageHandler) {
        this.updateHandler = updateHandler;
        this.messageHandler = messageHandler;
    }

    void transformCustomTranslation(@NonNull TransformContext tcx,
                                    @Nullable Document base,
                                    @NonNull Document custom)
            throws NwException {
        // The per-field lambda cannot assign a local variable, so an AtomicBoolean carries the
        // changed flag out of the loop.
        AtomicBoolean sendBack = new AtomicBoolean(false);
        for (String field : tcx.getFields()) {
            Object baseTranslation = base == null ? null : base.get(field);
            Object customizedTranslation = custom.get(field);
            transformCustomTranslation(baseTranslation, customizedTranslation,
                    transformedCustomTranslation -> {
                        custom.put(field, transformedCustomTranslation);
                        sendBack.set(true);
                    });
        }
        // Nothing is written when no field changed, so unchanged records cause no update.
        if (sendBack.get()) {
            custom.put(OBJECT_DELTA, new CustomizationDelta(custom.getDocument(OBJECT_DELTA))
                    .withBaseIdentity(base)
                    .asDocument());
            updateHandler.accept(custom);
        }
    }

    /**
     * Runs the callback with the prepared base translation only when the custom value is null or a
     * Document. A custom String value leaves the field untouched even when the base has a
     * translation.
     */
    private void transformCustomTranslation(@Nullable Object baseTranslation,
                                            @Nullable Object customizedTranslation,
                                            Consumer<Document> callback) {
        Document prepared = prepareBaseTranslation(baseTranslation);
        needToCheckBaseObjectForTranslation(customizedTranslation,
                () -> {
                    // Skipped when both sides are null. If the custom value is a document but the
                    // base gives no document, the field is overwritten with null.
                    if (customizedTranslation == null && prepared == null) {
                        return;
                    }
                    messageHandler.accept("Transformed From: " + stringify(customizedTranslation));
                    messageHandler.accept("Transformed To: " + stringify(prepared));
                    callback.accept(prepared);
                });
    }

    /**
     * A base value that is not a Document is treated like a missing one and yields null.
     */
    private static @Nullable Document prepareBaseTranslation(@Nullable Object baseTranslation) {
        if (baseTranslation == null) {
            return null;
        }
        if (baseTranslation instanceof Document) {
            return ObjectLifecycleTranslationHandler.prepareTranslationForInsert((Document) baseTranslation);
        }
        return null;
    }

    /**
     * Renders values for the log messages; null becomes the text "null".
     */
    private static String stringify(@Nullable Object object) {
        if (object == null) {
            return "null";
        }
        if (object instanceof Document) {
            return ((Document) object).toJson();
        }
        if (object instanceof String) {
            return (String) object;
        }
        return object.toString();
    }

    private static void needToCheckBaseObjectForTranslation(@Nullable Object customTranslation,
                                                            @NonNull Runnable runTransform) {
        // if custom translation is missing or is a document, we need to
        // check our base or default translation
        if (customTranslation == null || customTranslation instanceof Document) {
            runTransform.run();
        }
    }
}
