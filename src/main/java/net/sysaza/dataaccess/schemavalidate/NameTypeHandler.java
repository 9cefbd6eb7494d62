/*
 * Validates a name value stored as a document and rebuilds it in its canonical formatted form.
 * validate resolves a NAME format definition from the document's FormatUsed entry and rejects the
 * value when any subfield required by that format is empty. It then round-trips the document
 * through NameObject so FormatDefinitions can build the formatted name. A single shared instance
 * is served by getInstance.
 */
package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.dataaccess.FormatDefinitions;
import net.sysaza.metadata.dataitemtypes.NameObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.utilities.DbUtilities;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A composite field handler for name objects.
 */
public class NameTypeHandler implements BaseTypeHandler {
    private static final NameTypeHandler INSTANCE = new NameTypeHandler();

    private NameTypeHandler() { }

    @Override
    public Object validate(@NonNull NwContext nwCtx, @NonNull DataDictBuilder ddDict,
            @Nullable Object value, @Nullable Document parentDoc) throws NwException {
        if (value == null) {
            return null;
        } else if (!(value instanceof Document)) {
            throw new NwSysCompositeHandlerException(
                    NwSysCompositeHandlerException.ErrorCode.INVALID_DATA_TYPE_COMPOSITE, ddDict.getName());
        }

        Document nameDoc = (Document) value;

        // A missing FormatUsed is looked up as an empty key; the definition's own key is written
        // back below, so the result always names the format actually applied.
        FormatDefinitions formatDefinition = FormatDefinitions.getDefinition(nwCtx,
            nameDoc.getString("FormatUsed", ""), "NAME");

        // check subfields required by format
        for (String requiredField : formatDefinition.getRequiredFields()) {
            if (DbUtilities.isObjectEmpty(nameDoc.get(requiredField))) {
                throw new NwSysCompositeHandlerException(
                    NwSysCompositeHandlerException.ErrorCode.REQUIRED_FIELD_IN_COMPOSITE_MISSING,
                    "name", ddDict.getName(), requiredField);
            }
        }

        // This also changes the incoming document before conversion, so the NameObject carries the
        // resolved format key; the returned document is a fresh conversion, and parentDoc is never
        // touched.
        nameDoc.put("FormatUsed", formatDefinition.getKey());
        NameObject nameObject = NwDataUtils.documentToObject(NameObject.class, nameDoc);
        FormatDefinitions.buildNameFormat(nameObject, formatDefinition);
        nameDoc = NwDataUtils.objectToDocument(nameObject);

        return nameDoc;
    }

    @Override
    public Object checkDefault(Document doc) {
        // No default for name fields
        return null;
    }

    public static NameTypeHandler getInstance() {
        return INSTANCE;
    }
}
