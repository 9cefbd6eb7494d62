/*
 * Tests NwDataUtils, which maps BSON Documents to Java objects and back by each class's field
 * mappings. Each test reads a document with documentToObject, checks the fields, and writes the
 * object back with objectToDocument, covering a class hierarchy with hooks and null persistence, a
 * base type built as a subclass, records built through their constructor, value conversion, and
 * hooks given extra arguments. Failures are checked by their error code and by the ordered list of
 * fields that caused them, which shows the mapper collects every faulty field before throwing.
 */
package net.sysaza.utilities.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import net.sysaza.applications.api.metadata.applications.DataMapperObject;
import net.sysaza.authentication.BlackListedUser;
import net.sysaza.authorization.AllowedMenus;
import net.sysaza.authorization.Role;
import net.sysaza.cubes.model.CubeActivationStatus;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.dataaccess.applications.AppSettings;
import net.sysaza.reporting.bucketing.BucketDefinition;
import net.sysaza.reporting.bucketing.BucketType;
import net.sysaza.reporting.bucketing.definitions.BucketColumnRelativePeriod;
import net.sysaza.reporting.bucketing.definitions.BucketDefinitionRelativeDate;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.textinterpolation.MergeText;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException.ErrorCode;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.junit.jupiter.api.Test;

class NwDataUtilsTest {

    /**
     * Returns the exception that reading the document must raise, so the caller can check its code
     * and failing fields.
     */
    private static NwSysDataUtilsException failure(Class<?> type, Document doc) {
        return assertThrows(NwSysDataUtilsException.class, () -> NwDataUtils.documentToObject(type, doc));
    }

    @Test
    void cubeStatusMapsOverItsClassHierarchyWithHooksAndPersistedNulls() throws Exception {
        // CubeVersion is given as a string and CubeFinishedLoading is left out, so the read relies
        // on the field's initial value.
        final Document doc = new Document("nwId", "n1").append("Cube", "Sales").append("CubeStatus", "READY")
                .append("CubeInitStart", "2024-03-07T10:15:30.123Z").append("CubeVersion", "2");
        final CubeActivationStatus status = NwDataUtils.documentToObject(CubeActivationStatus.class, doc);
        assertEquals("n1", status.getNwId());
        assertEquals(CubeStatus.READY, status.getStatus());
        assertEquals(ZonedDateTime.parse("2024-03-07T10:15:30.123Z"), status.getInitStart());
        assertTrue(status.isFinishedLoadingData(), "an absent key keeps the field's initial value");

        status.setInitStart(null);
        final Document written = NwDataUtils.objectToDocument(status);
        assertTrue(written.containsKey("CubeInitStart"), "ALWAYS_PERSIST_NULL writes the cleared start time");
        assertNull(written.get("CubeInitStart"));
        // CubePerformedLoaderAction is null as well, but unlike CubeInitStart it is not marked to
        // persist nulls, so its key is omitted.
        assertFalse(written.containsKey("CubePerformedLoaderAction"), "other nulls are left out");
        assertEquals("READY", written.get("CubeStatus"));
        assertEquals("n1", written.get("nwId"));
        assertEquals(true, written.get("CubeFinishedLoading"));
        // The table and unique key come from the class's persistence settings, not from the
        // document: CubeStatus and Cube.
        assertEquals("CubeStatus", NwDataUtils.getPersistenceTable(CubeActivationStatus.class));
        assertEquals("Cube", NwDataUtils.getPersistenceUniqueKey(CubeActivationStatus.class));
        assertEquals("nwId", NwDataUtils.getKeyOfField(CubeActivationStatus.class, "nwId"));

        // Both required fields are missing and both are reported in one exception, in order, so a
        // caller sees every missing field at once.
        NwSysDataUtilsException ex = failure(CubeActivationStatus.class, new Document("CubeVersion", "2"));
        assertEquals(ErrorCode.DESERIALIZATION__MISSING_FIELD, ex.getErrorCode());
        assertEquals(List.of("Cube", "CubeStatus"), ex.getFieldsCausingFailure());
        // A key present with null differs from an absent key: Cube here gives ILLEGALLY_NULL_FIELD
        // rather than MISSING_FIELD, and only Cube is listed.
        ex = failure(CubeActivationStatus.class, new Document("Cube", null).append("CubeStatus", "NEW"));
        assertEquals(ErrorCode.DESERIALIZATION__ILLEGALLY_NULL_FIELD, ex.getErrorCode());
        assertEquals(List.of("Cube"), ex.getFieldsCausingFailure());
        // "BOGUS" is no CubeStatus constant and "yes" is no boolean; both are reported together,
        // in document order.
        ex = failure(CubeActivationStatus.class, new Document("Cube", "Sales").append("CubeStatus", "BOGUS")
                .append("CubeFinishedLoading", "yes"));
        assertEquals(ErrorCode.DESERIALIZATION__UNSUPPORTED_DATA_TYPE, ex.getErrorCode());
        assertEquals(List.of("CubeStatus", "CubeFinishedLoading"), ex.getFieldsCausingFailure());
    }

    @Test
    void bucketDefinitionIsBuiltAsTheSuppliedSubclassWithLookupKeyEnumsAndSubtableHooks() throws Exception {
        // ReportBucketType "RelativeDate" picks the subclass, and "Weeks" is a lookup key read
        // into an enum and written back as the same key.
        final Document doc = new Document("ReportBucketName", "Aging").append("ReportBucketType", "RelativeDate")
                .append("ReportBucketStartDateInput", "AsOf").append("ReportBucketDateField", "DueDate")
                .append("ReportBucketDateUnit", "Weeks")
                .append("BucketByRelativeDateSubtable", List.of(new Document("BucketRelativeDateLow", -2)
                        .append("BucketActualDateLow", "2024-01-01")));
        final BucketDefinition bucket = NwDataUtils.documentToObject(BucketDefinition.class, doc);
        assertInstanceOf(BucketDefinitionRelativeDate.class, bucket);
        assertEquals(BucketType.RELATIVE_DATE, bucket.getBucketType());
        // The comparator fields come from ReportBucketDateField.
        assertEquals(List.of("DueDate"), bucket.getComparatorFieldReferences());

        final Document written = NwDataUtils.objectToDocument(bucket);
        assertEquals("RelativeDate", written.get("ReportBucketType"));
        assertEquals("Weeks", written.get("ReportBucketDateUnit"));
        // BucketInvertTime was not in the input yet is written as false, while the absent
        // BucketRelativeDateHigh in the subtable row below is left out.
        assertEquals(false, written.get("BucketInvertTime"));
        final Document column = written.getDocumentList("BucketByRelativeDateSubtable").get(0);
        assertEquals(-2, column.get("BucketRelativeDateLow"));
        assertEquals("2024-01-01", column.get("BucketActualDateLow"), "read into a LocalDate and written back by the hooks");
        assertFalse(column.containsKey("BucketRelativeDateHigh"));
        // The subclass keeps the persistence table of the bucket definitions.
        assertEquals("ReportBucketDefinitions", NwDataUtils.getPersistenceTable(bucket.getClass()));

        // Without ReportBucketType no subclass can be chosen, and the failure is the reporting
        // exception, not NwSysDataUtilsException.
        final NwReportingRuntimeException ex = assertThrows(NwReportingRuntimeException.class,
                () -> NwDataUtils.documentToObject(BucketDefinition.class, new Document("ReportBucketName", "X")));
        assertEquals(ReportingErrorCode.UNSUPPORTED_BUCKET_TYPE, ex.getErrorCode());
    }

    @Test
    void recordsAreBuiltThroughTheirCanonicalConstructorWithNestedRecordLists() throws Exception {
        // new String makes a separate instance of "Fin", so the assertSame below passes only if
        // the mapper interns the value.
        final Document doc = new Document("Role", "Clerk").append("PermissionsList", List.of(new Document("Permission", "P1")))
                .append("MenuRole", List.of(new Document("MenuFamily", new String("Fin")).append("MenuModule", "GL")
                        .append("MenuCategory2", "Post")));
        final Role role = NwDataUtils.documentToObject(Role.class, doc);
        assertEquals("Clerk", role.roleName());
        // An absent key gives null for a record component, and that null is not written back, as
        // the znwServerZones check shows.
        assertNull(role.zones());
        assertEquals(List.of(new Document("Permission", "P1")), role.permissions());
        assertEquals(List.of(new AllowedMenus("Fin", "GL", "Post")), role.allowedMenus());
        assertSame("Fin", role.allowedMenus().get(0).family(), "intern = true");

        final Document written = NwDataUtils.objectToDocument(role);
        assertFalse(written.containsKey("znwServerZones"));
        // The nested list of AllowedMenus records is written back equal to the input subtable.
        assertEquals(doc.get("MenuRole"), written.get("MenuRole"));
        assertEquals(new BlackListedUser("ann"), NwDataUtils.documentToObject(BlackListedUser.class, new Document("UserName", "ann")));
        // An empty document lists UserName as its failing field.
        assertEquals(List.of("UserName"), failure(BlackListedUser.class, new Document()).getFieldsCausingFailure());
    }

    @Test
    void valuesAreConvertedOnlyWhereTheFieldAttemptsConversion() throws Exception {
        // The inputs are a string, a long and a Decimal128, three types the fields do not hold
        // directly.
        final Document doc = new Document("BucketFiscalYearStart", "2024").append("BucketRelativePeriodLow", 3L)
                .append("BucketActualPeriodHigh", new Decimal128(new BigDecimal("12")));
        final Document written = NwDataUtils.objectToDocument(NwDataUtils.documentToObject(BucketColumnRelativePeriod.class, doc));
        // All three come back as ints: "2024" becomes 2024, 3L becomes 3 and the Decimal128 12
        // becomes 12.
        assertEquals(2024, written.get("BucketFiscalYearStart"));
        assertEquals(3, written.get("BucketRelativePeriodLow"));
        assertEquals(12, written.get("BucketActualPeriodHigh"));

        // The string "3" is refused for BucketRelativePeriodLow and true for
        // BucketRelativePeriodHigh, so these fields do not attempt conversion, while
        // BucketFiscalYearStart above does.
        NwSysDataUtilsException ex = failure(BucketColumnRelativePeriod.class,
                new Document("BucketRelativePeriodLow", "3").append("BucketRelativePeriodHigh", true));
        assertEquals(ErrorCode.DESERIALIZATION__UNSUPPORTED_DATA_TYPE, ex.getErrorCode());
        assertEquals(List.of("BucketRelativePeriodLow", "BucketRelativePeriodHigh"), ex.getFieldsCausingFailure());
        // BucketFiscalYearStart attempts conversion, but "next year" is no number, so it fails
        // with the same code.
        ex = failure(BucketColumnRelativePeriod.class, new Document("BucketFiscalYearStart", "next year"));
        assertEquals(ErrorCode.DESERIALIZATION__UNSUPPORTED_DATA_TYPE, ex.getErrorCode());
        assertEquals(List.of("BucketFiscalYearStart"), ex.getFieldsCausingFailure());

        // BigDecimal equality counts scale, so "12.50" keeps two decimals, and the double 1.1
        // becomes exactly 1.1, not its binary expansion.
        assertEquals(new BigDecimal("12.50"), NwDataConversionUtils.attemptConversion(BigDecimal.class, "12.50"));
        assertEquals(new BigDecimal("1.1"), NwDataConversionUtils.attemptConversion(BigDecimal.class, 1.1d));
        assertEquals(7, NwDataConversionUtils.attemptConversion(Integer.class, "7"));
        assertEquals("2.5", NwDataConversionUtils.attemptConversion(String.class, new Decimal128(new BigDecimal("2.5"))));
        assertNull(NwDataConversionUtils.attemptConversion(Integer.class, null));
        // A comma as decimal separator is not parsed and fails with CONVERSION_FAILED.
        assertEquals(ErrorCode.CONVERSION_FAILED, assertThrows(NwSysDataUtilsException.class,
                () -> NwDataConversionUtils.attemptConversion(BigDecimal.class, "12,5")).getErrorCode());
    }

    @Test
    void hooksReceiveTheExtraArgumentsByTypeAndNestedObjectsAreMapped() throws Exception {
        final Document doc = new Document("AppSettingName", "Orders")
                .append("DataMapperObject", List.of(new Document("sourceTranslationId", "t1")));
        // The extra arguments null and doc are passed to the hooks by type; assertSame shows
        // AppSettings receives the very document instance.
        final AppSettings settings = NwDataUtils.documentToObject(AppSettings.class, doc, null, doc);
        assertSame(doc, settings.getAppSettingsDoc());
        final DataMapperObject mapper = settings.getDataMapperObject().get(0);
        // The nested DataMapperObject, read from a list of documents, writes back only the key it
        // was read with.
        assertEquals(new Document("sourceTranslationId", "t1"), NwDataUtils.objectToDocument(mapper));

        // The field type map keeps a fixed key order, checked here as a list, and marks the
        // translatable text area and the subtable among the fields.
        final Map<String, NwDataFieldType> types = NwDataUtils.getFieldsTypeMap(MergeText.class);
        assertEquals(List.of("MergeTextTemplateName", "MergeTextTemplateType", "MergeTextTemplateText",
                "MergeTextTemplateTextArea", "MergeTextTemplateTextEditor", "MergeTextTemplateTypeHints"), List.copyOf(types.keySet()));
        assertEquals(NwDataFieldType.TRANSLATABLE_TEXT_AREA, types.get("MergeTextTemplateTextArea"));
        assertEquals(NwDataFieldType.SUBTABLE, types.get("MergeTextTemplateTypeHints"));
    }
}
