/*
 * Extends a data mapper with report source information and turns it into a string that can sit
 * inside a double-quoted literal. getDataMapperObjectForReport converts the object to a BSON
 * Document with NwDataUtils. When the attached ReportInfo type is not OTHER, it replaces the
 * source with a constant marker. It then escapes the result and wraps it in quotes.
 * ReportSourceType.getSourceType classifies a mapper by its source type string and source value.
 */
package net.sysaza.reporting.jrxml;

import java.io.Serializable;
import java.util.Set;

import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class NwReportDataMapperObject extends DataMapperObject {
    @SuppressWarnings("unused")
    ReportInfo reportInfo;

    /**
     * Joins value and related value with an underscore: destination "Order" with related "Id"
     * gives "Order_Id". Without a related value only the value is returned, and a null value
     * becomes "null" through String.valueOf.
     */
    String getFullDestination() {
        return getDestinationValueRelated() == null ?
            String.valueOf(getDestinationValue())
            :
            getDestinationValue() + "_" + getDestinationValueRelated();
    }

    /**
     * Builds the source the same way as getFullDestination: source "Cust" with related "Name"
     * gives "Cust_Name".
     */
    String getFullSource() {
        return getSourceValueRelated() == null ?
            String.valueOf(getSourceValue())
            :
            getSourceValue() + "_" + getSourceValueRelated();
    }

    public ReportInfo getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(ReportInfo reportInfo) {
        this.reportInfo = reportInfo;
    }

    public String getDataMapperObjectForReport() throws NwSysDataUtilsException {
        Document dataMapperDoc = NwDataUtils.objectToDocument(this);
        // reportInfo must be set before this call, since its type is read directly.
        if (reportInfo.type != ReportSourceType.OTHER) {
            dataMapperDoc.remove("sourceValue");
            dataMapperDoc.remove("sourceValueRelated");
            //todo: make this more elegant
            dataMapperDoc.put("sourceType", "constant");
        }
        // The replacement string is a regex replacement meaning a literal backslash then a quote,
        // so every double quote in the document text becomes backslash-quote before the whole text
        // is wrapped in quotes.
        return "\"" + dataMapperDoc.toString().replaceAll("\"", "\\\\\"") +
            "\"";
    }

    @NwDataEnabled
    static class ReportInfo implements Serializable {
        @NwDataField(key = "type")
        private ReportSourceType type;
        @NwDataField(key = "reference")
        private String reference;
        @NwDataField(key = "table")
        private String table;

        public ReportInfo(ReportSourceType type, String reference,
            String table) {
            this.type = type;
            this.reference = reference;
            this.table = table;
        }

        public ReportSourceType getType() {
            return type;
        }

        public ReportInfo setType(
            ReportSourceType type) {
            this.type = type; return this;
        }

        public String getReference() {
            return reference;
        }

        public ReportInfo setReference(String reference) {
            this.reference = reference; return this;
        }

        public String getTable() {
            return table;
        }

        public ReportInfo setTable(String table) {
            this.table = table; return this;
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    enum ReportSourceType {
        FIELD,
        PARAMETER,
        SYSTEM,
        OTHER;

        /**
         * nwId and nwHeaderId count as fields only when the source type string equals the value
         * itself.
         */
        private static final Set<String> IMPLICIT_FIELD_NAMES = Set.of("nwId",
            "nwHeaderId");
        private static final String INPUT = "input";
        private static final String RESERVED = "reserved";

        /**
         * Checks run in a fixed order: "field" or an implicit field name gives FIELD, "input" or
         * "parameter" gives PARAMETER, "reserved" gives SYSTEM, and anything else, including a
         * null source type, gives OTHER. For example, source type "nwId" with value "nwId" is
         * FIELD, while type "nwId" with value "x" is OTHER.
         */
        static @NonNull ReportSourceType getSourceType(
            @NonNull NwReportDataMapperObject mapperObject){
            String sourceType = mapperObject.getSourceType();
            String sourceValue = String.valueOf(mapperObject.getSourceValue());
            if (StringUtils.equals("field", sourceType) ||
                (IMPLICIT_FIELD_NAMES.contains(sourceValue) &&
                    StringUtils.equals(sourceValue, sourceType))) {
                return FIELD;
            } else if (StringUtils.equals(INPUT, sourceType)||
                StringUtils.equals("parameter", sourceType)) {
                return PARAMETER;
            } else if (StringUtils.equals(RESERVED, sourceType)) {
                return SYSTEM;
            } else {
                return OTHER;
            }
        }
    }
}
