/*
 * Holds the details of a published report as a tenant-scoped data object for the
 * ReportPublishContent table, with each field bound to a storage key by its NwDataField
 * annotation. Instances come either from the no-argument constructor, for the data framework, or
 * from ReportPublishContentBuilder, whose build passes itself to the builder constructor to copy
 * every value across. After that, plain getters and setters read and replace single fields with no
 * checks.
 */
package net.sysaza.reporting.publishing;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.managedStructures.NextworldCacheUtils;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Class object to hold the published report details
 */
@NwDataEnabled(table="ReportPublishContent", uniqueKey="ReportPublishContent")
public class ReportPublishContent extends NwLoadableTenantObject<ReportPublishContent> {
    /**
     * Computed once when the class loads, from this class, by
     * NextworldCacheUtils.generateDeepVersionUId.
     */
    static final long CLASS_VERSION = NextworldCacheUtils.generateDeepVersionUId(ReportPublishContent.class);

    /**
     * Pairs the table name with BdmType.TENANT; getTableEntry returns this same immutable entry to
     * every caller.
     */
    static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry("ReportPublishContent", BdmType.TENANT);

    public static Map.Entry<String, BdmType> getTableEntry() { return TABLE_ENTRY; }

    /**
     * The only field marked required; neither the builder nor the setters check it, so an object
     * can still hold null here.
     */
    @NwDataField(key="ReportPublishName", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION, required=true)
    private String reportPublishName;

    @NwDataField(key="ReportPublishDescription", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String reportPublishDescription;

    @NwDataField(key="ReportExecutionId", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String reportExecutionId;

    /**
     * Stored with the ID type, while every other field in this class is TEXT.
     */
    @NwDataField(key="OrganizationalUnit", type=NwDataFieldType.ID, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String organizationalUnit;

    @NwDataField(key="ReportVersion", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String reportVersion;

    @NwDataField(key="ReportName", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String reportName;

    /**
     * The Java name family differs from its storage key SystemGroup, so stored documents use
     * SystemGroup while code uses family.
     */
    @NwDataField(key="SystemGroup", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String family;

    @NwDataField(key="ProductModule", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String productModule;

    /**
     * Both dates are kept as TEXT, so this class does no date parsing or ordering; note the
     * publish date's key is ReportPublishedDate, not ReportPublishDate.
     */
    @NwDataField(key="ReportExecutionDate", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String reportExecutionDate;

    @NwDataField(key="ReportPublishedDate", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String reportPublishDate;

    @NwDataField(key="ReportPublishedBy", type=NwDataFieldType.TEXT, 
    mismatch=NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private String reportPublishedBy;

    /**
     * For dataObjectBuilder usage
     */
    @SuppressWarnings("unused")
    public ReportPublishContent() {
        // Leaves every field null until the data framework or the setters fill it.
        super();
    }

    /**
     * Copies all eleven builder fields one to one with no defaults or validation; any value not
     * set on the builder stays null.
     */
    public ReportPublishContent(ReportPublishContentBuilder builder) {
        this.reportPublishName = builder.reportPublishName;
        this.reportPublishDescription = builder.reportPublishDescription;
        this.reportExecutionId = builder.reportExecutionId;
        this.organizationalUnit = builder.organizationalUnit;
        this.reportVersion = builder.reportVersion;
        this.reportName = builder.reportName;
        this.family = builder.family;
        this.productModule = builder.productModule;
        this.reportPublishDate = builder.reportPublishDate;
        this.reportExecutionDate = builder.reportExecutionDate;
        this.reportPublishedBy = builder.reportPublishedBy;

    }

    public String getReportPublishName() {
        return reportPublishName;
    }

    public void setReportPublishName(final String reportPublishName) {
        this.reportPublishName = reportPublishName;
    }

    public String getReportPublishDescription() {
        return reportPublishDescription;
    }

    public void setReportPublishDescription(final String reportPublishDescription) {
        this.reportPublishDescription = reportPublishDescription;
    }

    public String getReportExecutionId() {
        return reportExecutionId;
    }

    public void setReportExecutionId(final String reportExecutionId) {
        this.reportExecutionId = reportExecutionId;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(final String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public String getReportVersion() {
        return reportVersion;
    }

    public void setReportVersion(final String reportVersion) {
        this.reportVersion = reportVersion;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(final String reportName) {
        this.reportName = reportName;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(final String family) {
        this.family = family;
    }

    public String getProductModule() {
        return productModule;
    }

    public void setProductModule(final String productModule) { this.productModule = productModule; }

    public String getReportExecutionDate() {
        return reportExecutionDate;
    }

    public void setReportExecutionDate(final String reportExecutionDate) { this.reportExecutionDate = reportExecutionDate; }

    public String getReportPublishDate() {
        return reportPublishDate;
    }

    public void setReportPublishDate(final String reportPublishDate) { this.reportPublishDate = reportPublishDate; }

    public String getReportPublishedBy() { return reportPublishedBy; }

    public void setReportPublishedBy(final String reportPublishedBy) { this.reportPublishedBy = reportPublishedBy; }

    /**
     * Fluent builder: each setter stores one value and returns this, so calls can be chained and
     * finished with build, and calling a setter twice keeps the last value.
     */
    public static class ReportPublishContentBuilder  {
        private String reportPublishName;
        private String reportPublishDescription;
        private String reportExecutionId;
        private String reportVersion;
        private String reportName;
        private String family;
        private String productModule;
        private String organizationalUnit;
        private String reportPublishDate;
        private String reportExecutionDate;
        private String reportPublishedBy;

        /**
         * Each call makes a new ReportPublishContent, so one builder can yield several objects,
         * each holding the builder's values as they were at that call.
         */
        public ReportPublishContent build() {
            return new ReportPublishContent(this);
        }

        public ReportPublishContentBuilder setReportPublishName(final String reportPublishName) {
            this.reportPublishName= reportPublishName;
            return this;
        }

        public ReportPublishContentBuilder setReportPublishDescription(final String reportPublishDescription) {
            this.reportPublishDescription = reportPublishDescription;
            return this;
        }

        public ReportPublishContentBuilder setReportExecutionId(final String reportExecutionId) {
            this.reportExecutionId = reportExecutionId;
            return this;
        }

        public ReportPublishContentBuilder setOrganizationalUnit(final String organizationalUnit) {
            this.organizationalUnit = organizationalUnit;
            return this;
        }

        public ReportPublishContentBuilder setReportVersion(final String reportVersion) {
            this.reportVersion = reportVersion;
            return this;
        }

        public ReportPublishContentBuilder setReportName(final String reportName) {
            this.reportName = reportName;
            return this;
        }

        public ReportPublishContentBuilder setFamily(final String family) {
            this.family = family;
            return this;
        }

        public ReportPublishContentBuilder setProductModule(final String productModule) {
            this.productModule= productModule;
            return this;
        }

        public ReportPublishContentBuilder setReportPublishDate(final String reportPublishDate) {
            this.reportPublishDate = reportPublishDate;
            return this;
        }

        public ReportPublishContentBuilder setReportExecutionDate(final String reportExecutionDate) {
            this.reportExecutionDate = reportExecutionDate;
            return this;
        }

        public ReportPublishContentBuilder setReportPublishedBy(final String reportPublishedBy) {
            this.reportPublishedBy = reportPublishedBy;
            return this;
        }


    }
}
