/*
 * Holds a tenant's stored report options (setting and report names, watermark, paper size,
 * currency options, an app-link flag and per-section formats), loads them by setting name or by
 * report name, and merges two of them into one. Formats exist in two forms: the stored list
 * reportSettingFormats and the in-memory map formatsBySection, keyed by section and selector. The
 * serialization hooks copy one form into the other, so the map is the working copy and the list is
 * what gets stored. merge reads both settings through their getters and builds the result through
 * Builder, whose build copies each field into a new instance.
 */
package net.sysaza.reporting.executions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled(table = ReportSetting.TABLE_NAME, uniqueKey = ReportSetting.UNIQUE_REPORT_SETTING_NAME)
public class ReportSetting extends NwLoadableTenantObject<ReportSetting> {
    /**
     * Setting name given to each result of merge that combines two settings; a merge with a null
     * secondary keeps the primary's own name.
     */
    static final String MERGED_SETTING = "MergedSetting";
    public static final String TABLE_NAME = "ReportSettings";
    public static final String REPORT_NAME = "ReportNameTextTL";
    public static final String UNIQUE_REPORT_SETTING_NAME = "ReportSettingName";

    @NwDataField(key = UNIQUE_REPORT_SETTING_NAME, required = true, type = NwDataFieldType.TEXT)
    private String settingName;
    @NwDataField(key = REPORT_NAME, nullable = true, type = NwDataFieldType.TEXT)
    private String reportName;
    @NwDataField(key = "ReportSettingWatermark", nullable = true, type = NwDataFieldType.TEXT)
    private String watermark;
    @NwDataField(key = "ReportSettingPaperSize", nullable = true, type = NwDataFieldType.TEXT)
    private String paperSize;
    @NwDataField(key = "ReportSettingCurrencyOptions", nullable = true, type = NwDataFieldType.TEXT)
    private List<String> currencyFormat;
    @NwDataField(key = "DisableAppLinks", type = NwDataFieldType.TRUEFALSE)
    private boolean disableAppLinks = false;
    /**
     * Stored form of the formats; it is kept in step with formatsBySection only by the two
     * serialization hooks and by Builder.
     */
    @NwDataField(key = "ReportContentFormats", nullable = true)
    private final List<ReportSettingFormat> reportSettingFormats = new ArrayList<>();
    /**
     * Working lookup of formats by section and selector; it has no data field annotation, so it is
     * rebuilt from the list after loading rather than stored.
     */
    private final Map<ReportFormatKey, ReportSettingFormat> formatsBySection = new HashMap<>();

    @NwDataPreSerialization
    public void preSerialization(){
        // Clearing first makes the list an exact image of the map's values, so formats added or
        // replaced through the map are what get stored, with no stale entries left over.
        reportSettingFormats.clear();
        reportSettingFormats.addAll(formatsBySection.values());
    }

    @NwDataPostDeserialization
    public void postDeserialization(){
        // Rebuilds the lookup from the loaded list; when two entries share a section and selector,
        // the later one in the list replaces the earlier.
        reportSettingFormats.forEach(format -> formatsBySection.put(new ReportFormatKey(format.getReportSection(), format.getSelector()), format));
    }

    /**
     * This method is used to merge two report settings.
     * @param primarySetting This is the primary report setting that has highest precedence.
     * @param secondarySetting This is the backup/second priority report setting.
     * @return merged ReportSetting.
     */
    public static ReportSetting merge(@NonNull ReportSetting primarySetting, @Nullable ReportSetting secondarySetting){
        Objects.requireNonNull(primarySetting, "primary reportSetting can not be null when merging two reportSettings");
        // A null secondary returns the primary instance itself, not a copy, so it also keeps its
        // own setting name.
        if (secondarySetting == null) {
            return primarySetting;
        }

        // Each text field takes the primary's value unless it is null or empty, e.g. a primary
        // watermark of "" and a secondary of "Draft" gives "Draft".
        final String reportName = StringUtils.isNotEmpty(primarySetting.getReportName()) ? primarySetting.getReportName() : secondarySetting.getReportName();
        final String watermark = StringUtils.isNotEmpty(primarySetting.getWatermark()) ? primarySetting.getWatermark() : secondarySetting.getWatermark();
        final String paperSize = StringUtils.isNotEmpty(primarySetting.getPaperSize()) ? primarySetting.getPaperSize() : secondarySetting.getPaperSize();
        // The result is true when either setting has the flag set: a true primary yields true, and
        // a false primary defers to the secondary's value.
        final boolean disableAppLinks = primarySetting.isDisableAppLinks() ? primarySetting.disableAppLinks : secondarySetting.disableAppLinks;
        // getCurrencyFormat returns null for an empty list, so an empty primary list also falls
        // back to the secondary's list.
        final List<String> currencyFormat = primarySetting.getCurrencyFormat() != null ? primarySetting.getCurrencyFormat() : secondarySetting.getCurrencyFormat();
        // The result gets the fixed MERGED_SETTING name and receives the merged formats through
        // the map overload of populateFormats.
        return new Builder(MERGED_SETTING, reportName)
                .setWatermark(watermark)
                .setPaperSize(paperSize)
                .setCurrencyFormat(currencyFormat)
                .setDisableAppLinks(disableAppLinks)
                .populateFormats(mergeReportFormats(primarySetting.getFormatsBySection(), secondarySetting.getFormatsBySection()))
                .build();

    }

    /**
     * When one side is empty, the other map is returned unchanged; otherwise the primary map is
     * copied and each secondary entry is folded into the copy.
     */
    private static Map<ReportFormatKey, ReportSettingFormat> mergeReportFormats(@NonNull Map<ReportFormatKey, ReportSettingFormat> primaryFormatMap, @NonNull Map<ReportFormatKey, ReportSettingFormat> secondaryFormatMap) {
        if (primaryFormatMap.isEmpty()) {
            return secondaryFormatMap;
        }
        if (secondaryFormatMap.isEmpty()) {
            return primaryFormatMap;
        }
        final Map<ReportFormatKey, ReportSettingFormat> mergedFormat = new HashMap<>(primaryFormatMap);
        secondaryFormatMap.forEach((key, value) -> {
            if (mergedFormat.containsKey(key)){
                // On a shared section and selector, the primary format's mergeFormat fills its
                // unset parts from the secondary; keys found only in the secondary are added
                // unchanged.
                mergedFormat.put(key, mergedFormat.get(key).mergeFormat(value));
            } else {
                mergedFormat.put(key, value);
            }
        });
        return mergedFormat;
    }

    public static @NonNull ReportSetting fetchBySettingName(@NonNull NwContext nwContext, @NonNull String settingName) throws NwReportingException {
        Objects.requireNonNull(settingName, "ReportSetting name must not be null");
        Objects.requireNonNull(nwContext, "NwContext can not be null");
        try {
            return loadAsUserViaName(ReportSetting.class, nwContext, settingName);
        } catch (NwException ex) {
            // Any NwException from the load is wrapped together with the setting name, so callers
            // handle only NwReportingException.
            throw new NwReportingException(ex, ReportingErrorCode.ERROR_FETCHING_REPORT_SETTING_BY_SETTING_NAME,
                    String.format("fetching report setting by setting name: %s", settingName));
        }
    }

    public static @Nullable ReportSetting fetchByReportName(final NwContext nwCtx, final String reportName) throws NwReportingException {
        try {
            final FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
            specBuilder.setTable(TABLE_NAME);
            // Matches records whose report name field exactly equals reportName, using a
            // single-condition $and filter.
            specBuilder.setFilterCriteria(new Document("$and", List.of(
                new Document(REPORT_NAME, reportName)
            )));
            final FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());
            // The result set is closed on return; only the first matching record is converted, and
            // no match yields null.
            try (final ResultSet resultSet = fetch.execute()) {
                return resultSet.hasNext() ?
                    NwDataUtils.documentToObject(ReportSetting.class, resultSet.next().getDataDocument()) : null;
            }

        } catch (NwException ex) {
            // The failure is logged with the report name before it is rethrown under the
            // fetch-by-report-name error code.
            NwServerLogger.error(() -> String.format("Failed to fetch report setting by report name: %s", reportName), ex);
            throw new NwReportingException(ex, ReportingErrorCode.ERROR_FETCHING_REPORT_SETTING_BY_REPORT_NAME, reportName);
        }
    }

    public @NonNull String getSettingName() {
        return settingName;
    }

    public @Nullable String getReportName() {
        return reportName;
    }

    public @Nullable String getWatermark() {
        return watermark;
    }

    public @Nullable String getPaperSize() {
        return paperSize;
    }

    public boolean isDisableAppLinks() {
        return disableAppLinks;
    }

    public @Nullable List<String> getCurrencyFormat() {
        // An empty list is reported as null, so merge treats an empty list and a missing one
        // alike; otherwise a read-only view is returned.
        return (currencyFormat == null || currencyFormat.isEmpty()) ? null : Collections.unmodifiableList(currencyFormat);
    }

    public Map<ReportFormatKey, ReportSettingFormat> getFormatsBySection(){
        // Read-only view of the lookup; merge passes it to mergeReportFormats.
        return Collections.unmodifiableMap(formatsBySection);
    }

    public List<ReportSettingFormat> getReportSettingFormats(){
        return Collections.unmodifiableList(reportSettingFormats);
    }

    /**
     * Collects values for a new ReportSetting; the setting name is fixed at construction, and
     * every other field is optional.
     */
    public static class Builder {
        private final String settingName;
        private final String reportName;
        private String watermark;
        private String paperSize;
        private boolean disableAppLinks = false;
        private List<String> currencyFormat;
        private final List<ReportSettingFormat> reportSettingFormats = new ArrayList<>();
        private final Map<ReportFormatKey, ReportSettingFormat> formatsBySection = new HashMap<>();


        public Builder(@NonNull String settingName, String reportName) {
            // settingName is the required unique key of the stored record, so it must be non-null;
            // reportName may be null.
            Objects.requireNonNull(settingName, "SettingName is required field in ReportSetting. Can not be null");
            this.settingName = settingName;
            this.reportName = reportName;
        }

        public Builder setWatermark(String watermark) {
            this.watermark = watermark;
            return this;
        }

        public Builder setPaperSize(String paperSize) {
            this.paperSize = paperSize;
            return this;
        }

        public Builder setDisableAppLinks(boolean disableAppLinks) {
            this.disableAppLinks = disableAppLinks;
            return this;
        }

        public Builder setCurrencyFormat(List<String> currencyFormat) {
            this.currencyFormat = currencyFormat;
            return this;
        }

        /**
         * Appends the formats and then re-keys the whole list, including entries added by earlier
         * calls; a later format with the same section and selector wins in the map.
         */
        public Builder populateFormats(List<ReportSettingFormat> formats){
            reportSettingFormats.addAll(formats);
            reportSettingFormats.forEach(format -> formatsBySection.put(new ReportFormatKey(format.getReportSection(), format.getSelector()), format));
            return this;
        }

        /**
         * Copies the map entries and appends their values to the list, so both forms are filled
         * when build runs.
         */
        public Builder populateFormats(Map<ReportFormatKey, ReportSettingFormat> formatsBySection){
            this.formatsBySection.putAll(formatsBySection);
            reportSettingFormats.addAll(formatsBySection.values());
            return this;
        }

        public ReportSetting build(){
            final ReportSetting newSetting = new ReportSetting();
            newSetting.settingName = this.settingName;
            newSetting.reportName = this.reportName;
            newSetting.watermark = this.watermark;
            newSetting.paperSize = this.paperSize;
            newSetting.disableAppLinks = this.disableAppLinks;
            // The currency list reference is stored as given rather than copied, while the format
            // list and map are copied into the new instance's own collections.
            newSetting.currencyFormat = this.currencyFormat;
            newSetting.reportSettingFormats.addAll(this.reportSettingFormats);
            newSetting.formatsBySection.putAll(this.formatsBySection);
            return newSetting;
        }
    }
}
