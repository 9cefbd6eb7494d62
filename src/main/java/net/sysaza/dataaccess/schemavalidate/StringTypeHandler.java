/*
 * Builds a string validator for one field from a definition Document. Its MinSize, MaxSize,
 * DataItem, DataItemType, DynamicLookup and Validation entries become size limits, a multi-value
 * flag and an optional ValidationHandler. validate checks the value's type; for single-value
 * fields it then checks length and the rule through validateDetails. A limit of zero means that
 * bound is not checked.
 */
package net.sysaza.dataaccess.schemavalidate;

import java.io.Serializable;
import java.util.ArrayList;

import net.sysaza.cache.NwCacheRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Validates string values against size limits and an optional validation rule.
 */
public class StringTypeHandler implements BaseTypeHandler, Serializable {

    // Upper bound for string sizes, except for a few large data items.
    public static final int DEFAULT_MAX_SIZE = 3000;

    /**
     * Record whether the definition supplied MinSize or MaxSize, even if the stored size is later
     * clamped to zero.
     */
    private boolean hasMinSize = false;
    private boolean hasMaxSize = false;
    private int minSize = 0;
    private int maxSize = 0;
    private ValidationHandler vh = null;
    private boolean isMulti = false;

    /**
     * A null definition leaves both sizes at zero, so no length checks apply.
     */
    StringTypeHandler(NwContext nwCtx, Document doc) {

        if (doc == null) {
            return;
        }

        // A non-empty DynamicLookup lets the field accept lists as well as single strings.
        if (!StringUtils.isEmpty(doc.getString("DynamicLookup"))) {
            isMulti = true;
        }

        Integer minSizeFromDoc = doc.getInteger("MinSize");
        if (minSizeFromDoc == null) {
            minSizeFromDoc = 0;
        } else {
            hasMinSize = true;
        }
        minSize = minSizeFromDoc;

        Integer maxSizeFromDoc = doc.getInteger("MaxSize");
        if (maxSizeFromDoc == null) {
            maxSizeFromDoc = 0;
        } else {
            hasMaxSize = true;
        }
        maxSize = maxSizeFromDoc;

        // Negative sizes become zero, which turns that bound off.
        if (minSize < 0) {
            minSize = 0;
        }

        if (maxSize < 0) {
            maxSize = 0;
        }

        // Example: MaxSize 5000 on DataItem "Notes" becomes 3000. On "PictureLarge" it stays 5000,
        // and 2000000 there becomes 1000000.
        if (maxSize > DEFAULT_MAX_SIZE) {
            // only these data items may exceed the default maximum, up to 1000000
            if (!StringUtils.equalsAny(doc.getString("DataItem"),
                    "PictureLarge","ExternalReportJrxml","ACHDocument")) {
                maxSize = DEFAULT_MAX_SIZE;
            } else if (maxSize > 1000000) {
                maxSize = 1000000;
            }
        }
        // These defaults apply only when no positive MaxSize remains, so a MaxSize of -5 on a
        // TextArea ends up as 3000.
        if (StringUtils.equals("TextArea", doc.getString("DataItemType")) && (maxSize == 0)) {
            maxSize = DEFAULT_MAX_SIZE;
        }

        if ("TextEditor".equals(doc.getString("DataItemType")) && (maxSize == 0)) {
            maxSize = 1000000;
        }

        // If building the rule handler fails with NwCacheRuntimeException, the rule text is logged
        // and vh stays null, so no rule check runs.
        if (!StringUtils.isEmpty(doc.getString("Validation"))) {
            try {
                vh = new ValidationHandler(nwCtx, doc.getString("Validation"));
            } catch (NwCacheRuntimeException e) {
                NwServerLogger.error(doc.getString("Validation"));
            }
        }
    }

    @Override
    public Object validate(NwContext nwCtx, DataDictBuilder ddDict, Object value, Document parentDoc) throws NwException {

        // Multi-value fields accept a String or an ArrayList of Strings, and skip the size and
        // rule checks. Other List types fall into the string-or-list error.
        if (ddDict.getMultipleLookup() || isMulti) {
            if (value instanceof ArrayList) {
                for (Object obj : (ArrayList) value) {
                    if (!(obj instanceof String)) {
                        throw new NwSysStringTypeHandlerException(NwSysStringTypeHandlerException.ErrorCode.INVALID_DATA_TYPE_STRING, ddDict.getName());
                    }
                }

            } else if (!(value instanceof String)) {
                throw new NwSysStringTypeHandlerException(NwSysStringTypeHandlerException.ErrorCode.INVALID_DATA_TYPE_STRING_OR_LIST, ddDict.getName());
            }

        } else {

            if (!(value instanceof String)) {
                throw new NwSysStringTypeHandlerException(NwSysStringTypeHandlerException.ErrorCode.INVALID_DATA_TYPE_STRING, ddDict.getName());
            }

            // Reached only after the value is known to be a String, which the casts in
            // validateDetails depend on.
            validateDetails(ddDict, value);
        }

        return value;
    }

    void validateDetails(DataDictBuilder ddDict, Object value) throws NwException {
        // Length counts UTF-16 chars. The minimum is checked first, so at most one size error is
        // raised, and the rule check runs only after both bounds pass.
        if (minSize != 0 && ((String) value).length() < minSize) {
            throw new NwSysStringTypeHandlerException(NwSysStringTypeHandlerException.ErrorCode.INVALID_DATA_TYPE_STRING_TOO_SHORT, ddDict.getName(), Integer.toString(minSize));

        } else if (maxSize != 0 && ((String) value).length() > maxSize) {
            // The argument is maxSize + 1, e.g. "3001" for a limit of 3000.
            throw new NwSysStringTypeHandlerException(NwSysStringTypeHandlerException.ErrorCode.INVALID_DATA_TYPE_STRING_TOO_LONG, ddDict.getName(), Integer.toString(maxSize + 1));
        }

        if (vh != null) {
            vh.validate(ddDict, value);
        }
    }

    public boolean isHasMinSize() {
        return hasMinSize;
    }

    public boolean isHasMaxSize() {
        return hasMaxSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public Object checkDefault(Document doc) {
        if (doc == null) {
            return null;
        }
        return doc.get("DefaultText");
    }

}
