/*
 * Persisted, tenant-scoped definition of a report bucket, stored in the ReportBucketDefinitions
 * table and unique by bucket name. When loading, the data layer calls supplyImplementationClass to
 * turn the stored type string into the concrete subclass. A subclass then fills the in-memory
 * column list from a bucket document through seedBucketColumns and reports its comparator fields.
 * Column order is the order in which columns were added, and the column count is the size of that
 * list.
 */
package net.sysaza.reporting.bucketing;

import static net.sysaza.utilities.data.NwDataFieldType.TEXT;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.metadata.objects.NwLoadableTenantCoreAdminObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.bucketing.definitions.BucketDefinitionRelativeDate;
import net.sysaza.reporting.bucketing.definitions.BucketDefinitionRelativePeriod;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataImplementationClassSupplier;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled(
    table = BucketDefinition.REPORT_BUCKET_DEFINITIONS_TABLE,
    uniqueKey = BucketDefinition.REPORT_BUCKET_NAME_KEY
)
public abstract class BucketDefinition extends NwLoadableTenantCoreAdminObject<BucketDefinition> implements Serializable {

    public static final String REPORT_BUCKET_DEFINITIONS_TABLE = "ReportBucketDefinitions";

    public static final String REPORT_BUCKET_NAME_KEY = "ReportBucketName";
    public static final String REPORT_BUCKET_TYPE_KEY = "ReportBucketType";

    /**
     * Field key to field type map, built once when the class is initialised from
     * BucketDefinition's annotated fields.
     */
    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(BucketDefinition.class);

    @SuppressWarnings("unused")
    @NwDataField(key = REPORT_BUCKET_NAME_KEY, required = true, type = TEXT)
    private String bucketName;

    @SuppressWarnings("unused")
    @NwDataField(key = REPORT_BUCKET_TYPE_KEY, required = true, type = TEXT)
    private BucketType bucketType;

    @NwDataImplementationClassSupplier
    public static Class<? extends BucketDefinition> supplyImplementationClass(final Document doc) {

        // A missing type reads as "", which matches no lookup key and so ends in the
        // unsupported-type exception. For example, "RelativeDate" selects
        // BucketDefinitionRelativeDate.
        final String bucketType = doc.getString(REPORT_BUCKET_TYPE_KEY, "");

        if (StringUtils.equals(BucketType.RELATIVE_PERIOD.getLookupKey(), bucketType)) {
            return BucketDefinitionRelativePeriod.class;
        }

        if (StringUtils.equals(BucketType.RELATIVE_DATE.getLookupKey(), bucketType)) {
            return BucketDefinitionRelativeDate.class;
        }

        throw new NwReportingRuntimeException(ReportingErrorCode.UNSUPPORTED_BUCKET_TYPE, bucketType);
    }

    /**
     * In-memory columns of this definition, held in insertion order; addBucketColumn appends to
     * this list and getColumnCount reads its size.
     */
    private final List<BucketColumn> seededBucketColumns = new ArrayList<>();

    public String getBucketName() {
        return bucketName;
    }

    public BucketType getBucketType() {
        return bucketType;
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it also changes this
     * definition's columns.
     */
    public List<BucketColumn> getSeededBucketColumns() {
        return seededBucketColumns;
    }

    public int getColumnCount() {
        return this.seededBucketColumns.size();
    }

    public void addBucketColumn(final BucketColumn bucketColumn) {
        this.seededBucketColumns.add(bucketColumn);
    }

    /**
     * Builds this definition's columns from the bucket document; the column count and the column
     * getters reflect whatever this has added.
     */
    public abstract void seedBucketColumns(NwContext nwCtx, Document bucketDoc);

    public abstract List<String> getComparatorFieldReferences();
}
