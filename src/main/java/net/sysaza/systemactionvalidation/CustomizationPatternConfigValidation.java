package net.sysaza.systemactionvalidation;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemactionvalidation.exceptions.NwSysCustomizationPatternValidationExceptions;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Static helper class; the constructor throws to stop instantiation.
 */
public class CustomizationPatternConfigValidation {

    /**
     * Private Constructor.
     */
    private CustomizationPatternConfigValidation() {
        throw new AssertionError("Static Class");
    }

    /** Data fields need by class */
    private static final Map<String, NwDataFieldType> customizationFieldTypes = Map.of(
            "TableSchema", NwDataFieldType.TEXT);

    /**
     * Function to make sure that only one default pattern combination exists for a given generic table.
     *
     * @param nwCtx Context for processing data
     * @param doc document to validate
     * @throws NwException an exception with information on the issue
     */
    public static void validateDefaultPattern(NwContext nwCtx, Document doc) throws NwException {
        String tableName = doc.getString("TableSchema");
        String patternName = doc.getString("CustomPatternName");

        // getBoolean returns null when IsDefaultPattern is absent, and unboxing that null in the
        // if throws a NullPointerException, so the flag must be present.
        if (doc.getBoolean("IsDefaultPattern")) {
            try (MetadataQuery nwquery = new MetadataQuery()) {
                // Tenancy is skipped so that patterns saved under other tenants also count against
                // the single-default rule.
                nwquery.setSkipTenancy(true);
                nwquery.loadSingleData(nwCtx, null,
                        "CustomizationPatterns", "TableSchema", tableName, BdmType.CLOUDADMIN, customizationFieldTypes);

                while (nwquery.hasNext()) {
                    final Document patternDoc = nwquery.getNextDocument();
                    String patternDocName = patternDoc.getString("CustomPatternName");
                    // A record with the same pattern name is treated as the document being saved
                    // and is not counted as a second default.
                    if (patternDoc.getBoolean("IsDefaultPattern") && !StringUtils.equals(patternDocName, patternName)) {
                        throw new NwSysCustomizationPatternValidationExceptions(
                                NwSysCustomizationPatternValidationExceptions.ErrorCode.MULTIPLE_DEFAULT_PATTERNS,
                                tableName, patternDocName);
                    }
                }
            }
        }
    }

    /**
     * Function to make sure only valid combinations of pattern and generic tables can be created.
     *
     * @param nwCtx Context for processing data
     * @param doc document to validate
     * @throws NwException an exception with information on the issue
     */
    public static void validatePatternTableCombo(NwContext nwCtx, Document doc) throws NwException {
        String tableName = doc.getString("CustomDefTable");
        String patternName = doc.getString("CustomDefName");
        // This stays false when no pattern rows exist for the table, or when the table name is
        // null, so either case is rejected.
        boolean patternExists = false;
        try (MetadataQuery nwquery = new MetadataQuery()) {
            nwquery.setSkipTenancy(true);
            nwquery.loadSingleData(nwCtx, null,
                    "CustomizationPatterns", "TableSchema", tableName, BdmType.CLOUDADMIN, customizationFieldTypes);

            while (nwquery.hasNext()) {
                final Document patternDoc = nwquery.getNextDocument();
                String patternDocName = patternDoc.getString("CustomPatternName");
                // The loop stops at the first name match; with StringUtils.equals, two nulls also
                // count as a match.
                if (StringUtils.equals(patternName, patternDocName)) {
                    patternExists = true;
                    break;
                }
            }
        }
        if (!patternExists) {
            throw new NwSysCustomizationPatternValidationExceptions(
                    NwSysCustomizationPatternValidationExceptions.ErrorCode.PATTERN_AND_TABLE_INVALID);
        }
    }
}
