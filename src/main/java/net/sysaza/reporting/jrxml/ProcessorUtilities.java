/*
 * Static helpers for the JRXML preprocessor. They read data item definitions and map data item
 * types to the Java class names used for JRXML fields. They also build the table-qualified and
 * label names that PreprocessorContext uses as keys, resolve system values and BDM processors, and
 * turn a BDM join definition into a primary shape with nested data shapes. Checked NwException
 * failures are rethrown as NwReportingRuntimeException with an error code and the offending name.
 * The constants describe the currency subfields and their classes, and list the composite data
 * item types that cannot be selected.
 */
package net.sysaza.reporting.jrxml;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.utilities.DataItemUtilities;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.query.NwReportDataShape;
import net.sysaza.reporting.query.NwReportDataShapeJoinDetail;
import net.sysaza.reporting.query.NwReportDataShapeJoinKeypair;
import net.sysaza.reporting.query.NwReportQueryFieldObject;
import net.sysaza.reporting.query.NwReportQueryJoinType;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ProcessorUtilities {
    /**
     * Each currency subfield name maps to the Java class name of its value.
     */
    static final String CURRENCY_DECIMALS = "CurrencyDecimals";
    static final String CURRENCY_DECIMALS_CLASS = Integer.class.getName();
    static final String CURRENCY_BIG_DEC_VALUE_CLASS = BigDecimal.class.getName();
    static final String PREPROCESSOR_PARAMETER_PLACEHOLDER = "___PARAM___";
    static final Map<String, String> CURRENCY_SUBFIELD_CLASSES = Collections.unmodifiableMap(Map.of("CurrencyCode",
            String.class.getName(), "CurrencyValue", Long.class.getName(), CURRENCY_DECIMALS,
            CURRENCY_DECIMALS_CLASS, "CurrencyBigDecimalValue", CURRENCY_BIG_DEC_VALUE_CLASS));

    /**
     * Map.of has no defined iteration order, so the order of this list is unspecified.
     */
    static final List<String> CURRENCY_SUBFIELDS = Collections.unmodifiableList(List.copyOf(CURRENCY_SUBFIELD_CLASSES.keySet()));

    /**
     * Composite data item types that cannot be selected directly.
     */
    static final Set<String> COMPOSITES_NOT_SELECTABLE = Collections.unmodifiableSet(Set.of(
            DataItemType.Name.getValue(),
            DataItemType.Address.getValue(),
            DataItemType.ZnwWorkflowInstance.getValue()
    ));

    private ProcessorUtilities() {
        // Static methods only
    }

    /**
     * Reads through the context's lifecycle. A missing data item is logged at trace level and
     * returns null, while a read failure is logged and thrown as a runtime exception.
     */
    public static @Nullable Document readDataItem(@NonNull final NwContext nwCtx,
                                                  @NonNull final String dataItemName) {
        try {
            final Document dataItem = DataItemUtilities.readDataItemIfExists(nwCtx, dataItemName, nwCtx.getLifecycle());
            if (dataItem != null) {
                return dataItem;
            }
        } catch (final NwException ex) {
            throw new NwReportingRuntimeException(ex, ReportingErrorCode.ERROR_QUERYING_FOR_PROCESSOR_DATA_ITEM,
                    dataItemName).writeToLog();
        }
        NwServerLogger.trace(() -> String.format(
                "DataItem queried for in report builder processor cannot be found [%s]", dataItemName));
        return null;
    }

    /**
     * Returns null for a null document; otherwise whatever DataItemType.getEnum gives for the
     * document's DataItemType string.
     */
    public static DataItemType getDataItemType(final Document dataItemDoc) {
        DataItemType dataItemType = null;
        if (dataItemDoc != null) {
            final String dataItemTypeString = dataItemDoc.getString("DataItemType");
            dataItemType = DataItemType.getEnum(dataItemTypeString);
        }
        return dataItemType;
    }

    /**
     * ("Orders", "Amount") gives "Orders_Amount"; a null or empty table gives just "Amount".
     */
    static @NonNull String getFieldNameWithTable(@Nullable final String table, @NonNull final String fieldName) {
        if (StringUtils.isEmpty(table)) {
            return fieldName;
        }

        return table + "_" + fieldName;
    }

    /**
     * "Orders_Cust_Name" gives "Name", a name with no underscore comes back unchanged, and a
     * trailing underscore gives "".
     */
    static @NonNull String getLastFieldReference(@NonNull final String fullFieldName) {
        if (!fullFieldName.contains("_")) {
            return fullFieldName;
        }

        return fullFieldName.substring(fullFieldName.lastIndexOf('_') + 1);
    }

    /**
     * Must match the names that addParameterCalcVariableDeclaration declares for label variables.
     */
    static String getLabelVarName(@NonNull final String dataItemName, @NonNull final String calculation) {
        return dataItemName + "_rb" + calculation;
    }

    static String getFieldClass(@NonNull final DataDictBuilder tableField) {
        Objects.requireNonNull(tableField, "tableField should never be null.");
        return getFieldClass(tableField.getType(), tableField.getDataPrecision(), tableField.isPercent());
    }

    /**
     * Number maps to Long only when precision is 0 or less and the value is not a percent. So
     * precision 2 gives Double, and a percent with precision 0 also gives Double. Types not listed
     * map to String. The type string must resolve to an enum constant, because switching on a null
     * enum throws NullPointerException.
     */
    static String getFieldClass(@NonNull final String dataItemType, final int precision, final boolean isPercent) {
        Objects.requireNonNull(dataItemType, "dataItemType should never be null.");

        final String fieldClass;
        final DataItemType type = DataItemType.getEnum(dataItemType);
        switch (type) {
            case TrueFalse:
                fieldClass = Boolean.class.getName();
                break;
            case Date:
                fieldClass = java.sql.Date.class.getName();
                break;
            case Time:
                fieldClass = Long.class.getName();
                break;
            case DateTime:
                fieldClass = Timestamp.class.getName();
                break;
            case Number:
                if (precision <= 0 && !isPercent) {
                    fieldClass = Long.class.getName();
                } else {
                    fieldClass = Double.class.getName();
                }
                break;
            default:
                fieldClass = String.class.getName();
                break;
        }
        return fieldClass;
    }

    /**
     * Casts the stored value to String; on failure it logs the key and throws with the key's enum
     * name.
     */
    @SuppressWarnings("PMD.PreserveStackTrace")
    static String resolveSystemValue(@NonNull final NwContext nwCtx,
                                     @NonNull final SystemValueKey systemValueKey) {
        try {
            return (String) SystemValueManager.get(nwCtx, systemValueKey);
        } catch (final NwException e) {
            NwServerLogger.error(() -> "Error resolving system value [" + systemValueKey + "]", e);
            throw new NwReportingRuntimeException(e,
                    ReportBuilderErrorCode.FAILED_TO_RESOLVE_SYSTEM_VALUE, systemValueKey.name());
        }
    }

    static BdmProcessor createBdmProcessor(final NwContext nwCtx, final String bdmName) {
        try {
            return BdmProcessor.createBdmProcessor(nwCtx, bdmName);
        } catch (final NwException ex) {
            throw new NwReportingRuntimeException(ex, ReportingErrorCode.BDM_ERROR, bdmName);
        }
    }

    /**
     * Given the primary BDM query object and the associated query DataShape object, converts the BDM
     * join definition into a primary/nested DataShape representation.
     *
     * @param bdm        BdmProcessor
     * @param dataShape  Query DataShape
     */
    static void convertQueryObjectDataShapeToJoin(@NonNull final BdmProcessor bdm, @NonNull final NwReportDataShape dataShape) {
        // The container keeps the BDM name while the shape itself is renamed to the primary join
        // table.
        dataShape.setJoinContainerTableName(bdm.getbdmName());
        dataShape.setName(bdm.getPrimaryJoinTable());

        // One join type from the BDM schema applies to every nested shape created below.
        final NwReportQueryJoinType joinType = NwReportQueryJoinType.getEnum(bdm.getjoinSchema());
        final List<NwReportDataShapeJoinDetail> newDetails = new ArrayList<>();
        final Map<String, NwReportDataShape> newShapes = new HashMap<>();
        // Each mapping row joins Table1Fields on the primary shape to Table2Fields on
        // TableSchemaForJoins2. The primary key field is added only when the field list does not
        // already contain an equal field object.
        bdm.getJoinFields().forEach(mappingDoc -> {
            final NwReportQueryFieldObject newPrimaryField = new NwReportQueryFieldObject(
                    mappingDoc.getString("Table1Fields"),
                    dataShape.getDataShapeId());
            final List<NwReportQueryFieldObject> primaryShapeFieldList = dataShape.getFieldList();
            if (!primaryShapeFieldList.contains(newPrimaryField)) {
                primaryShapeFieldList.add(newPrimaryField);
            }

            final String secondaryTable = mappingDoc.getString("TableSchemaForJoins2");
            // Later rows for a known secondary table extend its shape and detail, so composite
            // keys stay together. Two Items rows (OrderId→OrderId, Region→Region) give one nested
            // Items shape with two fields and one detail holding two key pairs.
            if (newShapes.containsKey(secondaryTable)) {
                final NwReportQueryFieldObject newForeignField = new NwReportQueryFieldObject(
                        mappingDoc.getString("Table2Fields"),
                        secondaryTable
                );
                final List<NwReportQueryFieldObject> secondaryShapeFieldList = newShapes.get(secondaryTable).getFieldList();
                if (!secondaryShapeFieldList.contains(newForeignField)) {
                    secondaryShapeFieldList.add(newForeignField);
                }

                for (final NwReportDataShapeJoinDetail newDetail : newDetails) {
                    if (newDetail.getDataShapeId().equals(secondaryTable)) {
                        newDetail.getPrimaryForeignKeyPairs().add(
                                new NwReportDataShapeJoinKeypair(
                                        mappingDoc.getString("Table1Fields"),
                                        mappingDoc.getString("Table2Fields")
                                )
                        );
                    }
                }
            } else {
                // The first row for a secondary table creates both its shape and its join detail.
                final List<NwReportQueryFieldObject> newFieldList = new ArrayList<>();
                newFieldList.add(
                        new NwReportQueryFieldObject(
                                mappingDoc.getString("Table2Fields"),
                                secondaryTable
                        )
                );
                newShapes.put(secondaryTable, new NwReportDataShape(secondaryTable, newFieldList));

                final List<NwReportDataShapeJoinKeypair> newKeyPairList = new ArrayList<>();
                newKeyPairList.add(
                        new NwReportDataShapeJoinKeypair(
                                mappingDoc.getString("Table1Fields"),
                                mappingDoc.getString("Table2Fields")
                        )
                );
                newDetails.add(new NwReportDataShapeJoinDetail(secondaryTable, joinType, newKeyPairList));
            }
        });

        // Nested shapes are attached in the order their tables first appear; the HashMap is used
        // only for lookup.
        for (final NwReportDataShapeJoinDetail detail : newDetails) {
            dataShape.addNestedShape(newShapes.get(detail.getDataShapeId()), detail);
        }
    }

    /**
     * The -1 default is the same value that addFieldCalcVariableDeclaration and
     * getFieldVariableName in PreprocessorContext treat as "no bucket".
     */
    static int getBucketIndex(final Document doc) {
        // Bucket column index stored on the document, or -1 if the field does not come from a bucket.
        return doc.getInteger("BucketColumnIndex", -1);
    }
}
