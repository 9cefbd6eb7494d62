package net.sysaza.specializations.authorizationverification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class represents a record from the LocalizationAuthorizationDetail table, which is used to store individual
 * authorizations for Localization Specializations within a
 * {@link net.sysaza.specializations.authorizationverification.SpecializationAuthorizationHeader}.
 */
@NwDataEnabled(table = LocalizationAuthorizationDetail.TABLE_NAME)
class LocalizationAuthorizationDetail extends NwGenericObject {

    /**
     * Table name for this entity
     */
    public static final String TABLE_NAME = "LocalizationAuthorizationDetail";

    /**
     * Bdm type for this entity
     */
    public static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;

    /**
     * Table entry for localization authorization detail table
     */
    public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);

    /**
     * Localization authorization detail field type map
     */
    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
            NwDataUtils.getFieldsTypeMap(LocalizationAuthorizationDetail.class);

    /**
     * Constant for Localization field name
     */
    public static final String LOCALIZATION_KEY = "LocalizationDefinition";

    /**
     * Constant for status field name
     */
    public static final String STATUS_KEY = "SpecializationAuthorizationStatus";

    /**
     * Stored under the key LocalizationDefinition, and the header matches this value against the
     * specialization name, so it must hold the same spelling as that name.
     */
    @NwDataField(key = LOCALIZATION_KEY, type = NwDataFieldType.TEXT, required = true)
    private String localizationName;

    /**
     * Compared case-sensitively with the ACTIVE enum value "Active"; any other text, including
     * "ACTIVE" or null, counts as not authorized.
     */
    @NwDataField(key = STATUS_KEY, type = NwDataFieldType.TEXT, required = true)
    private String status;

    /**
     * Load a list of all authorization detail records from the database for the provided header id.
     *
     * @param headerNwId Nw Id for the active authorization header being loaded.
     * @return List of LocalizationAuthorizationDetail objects (possibly empty)
     * @throws NwException If a database error occurs
     */
    static List<LocalizationAuthorizationDetail> getByHeaderId(@NonNull String headerNwId) throws NwException {
        // Details are linked to their header only through nwHeaderId, so this loads every detail
        // row of that header whatever its status.
        Document filterCriteria = new Document("nwHeaderId", headerNwId);
        List<Document> localizationAuthDocs = new ArrayList<>();

        // The connection is closed before the documents are converted, so conversion works only on
        // the buffered documents and never holds the connection.
        try (NwDbConnection conn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(), TABLE_TYPE)) {
            NwDbQueryStatement statement = new NwDbQueryStatementLowLevelBuilder(NwSystemContext.getSysCtx(),
                    TABLE_ENTRY)
                    .setFieldTypeMap(FIELD_TYPE_MAP)
                    .setFilterCriteria(filterCriteria)
                    .setStreamMode(true)
                    .build();

            // In stream mode rows arrive one at a time through the callback; they are collected
            // first so that a conversion failure cannot leave the stream half read.
            statement.executeForEach(conn, localizationAuthDocs::add);
        }

        List<LocalizationAuthorizationDetail> localizationAuthRecords = new ArrayList<>();
        for (Document doc : localizationAuthDocs) {
            localizationAuthRecords.add(NwDataUtils.documentToObject(LocalizationAuthorizationDetail.class, doc));
        }

        // The caller gets a read-only list; an empty list, never null, means the header has no
        // localization details.
        return Collections.unmodifiableList(localizationAuthRecords);
    }

    /**
     * Constructor - used only by the serialisation classes and should be not used anywhere else.
     */
    public LocalizationAuthorizationDetail() {
    }

    // ----------------------------------------------------------------------------
    // Getter methods
    // ----------------------------------------------------------------------------

    /**
     * @return Localization Definition
     */
    public String getLocalizationName() {
        return localizationName;
    }

    /**
     * @return true if detail is authorized, meaning status is ACTIVE
     */
    public boolean isAuthorized() {
        // StringUtils.equals is null-safe, so a record with no status is reported as not
        // authorized instead of throwing.
        return StringUtils.equals(status, SpecializationAuthorizationUtils
                .SpecializationAuthorizationStatus.ACTIVE.getValue());
    }

    /**
     * @return Status of record (ACTIVE or INACTIVE)
     */
    public String getStatus() {
        return status;
    }


    // ----------------------------------------------------------------------------
    // Setter methods
    // ----------------------------------------------------------------------------

    /**
     * Set status for record (ACTIVE or INACTIVE)
     *
     * @param status to set
     */
    void setStatus(String status) {
        this.status = status;
    }

    /**
     * @param localizationName localization name to set.
     */
    void setLocalizationName(String localizationName) {
        this.localizationName = localizationName;
    }
}
