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
 * This class represents a record from the SolutionAuthorizationDetail table, which is used to store individual
 * authorizations for Solution Specializations within a
 * {@link net.sysaza.specializations.authorizationverification.SpecializationAuthorizationHeader}.
 */
@NwDataEnabled(table = SolutionAuthorizationDetail.TABLE_NAME)
class SolutionAuthorizationDetail extends NwGenericObject {

    /**
     * Table name for this entity.
     */
    public static final String TABLE_NAME = "SolutionAuthorizationDetail";

    /**
     * Bdm type for this entity
     */
    public static final BdmType TABLE_TYPE = BdmType.CLOUDAUTH;

    /**
     * Table entry for solution authorization detail table
     */
    public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(TABLE_NAME, TABLE_TYPE);

    /**
     * Constant for solution authorization detail field type map
     */
    static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(
            SolutionAuthorizationDetail.class);

    /**
     * Constant for Solution name field
     */
    public static final String SOLUTION_KEY = "SolutionName";

    /**
     * Constant for authorization status field
     */
    public static final String STATUS_KEY = "SpecializationAuthorizationStatus";


    /**
     * The header matches this value against the specialization name, so it must hold the same
     * spelling as that name.
     */
    @NwDataField(key = SOLUTION_KEY, type = NwDataFieldType.TEXT, required = true)
    private String solutionName;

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
     * @return List of SolutionAuthorizationDetail objects (possibly empty)
     * @throws NwException If a database error occurs
     */
    static List<SolutionAuthorizationDetail> getByHeaderId(@NonNull String headerNwId) throws NwException {
        // Details are linked to their header only through nwHeaderId, so this loads every detail
        // row of that header whatever its status.
        Document filterCriteria = new Document("nwHeaderId", headerNwId);
        List<Document> solutionAuthDocs = new ArrayList<>();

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
            statement.executeForEach(conn, solutionAuthDocs::add);
        }

        List<SolutionAuthorizationDetail> solutionAuthRecords = new ArrayList<>();
        for (Document doc : solutionAuthDocs) {
            solutionAuthRecords.add(NwDataUtils.documentToObject(SolutionAuthorizationDetail.class, doc));
        }

        // The caller gets a read-only list; an empty list, never null, means the header has no
        // solution details.
        return Collections.unmodifiableList(solutionAuthRecords);
    }

    /**
     * Constructor - used only by the serialisation classes and should be not used anywhere else.
     */
    public SolutionAuthorizationDetail() {
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Getter methods
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Is the detail record authorized? whether its status is ACTIVE or not.
     *
     * @return boolean authorized
     */
    public boolean isAuthorized() {
        // StringUtils.equals is null-safe, so a record with no status is reported as not
        // authorized instead of throwing.
        return StringUtils.equals(status, SpecializationAuthorizationUtils.SpecializationAuthorizationStatus.ACTIVE
                .getValue());
    }

    /**
     * @return solution name to be used for authorizations
     */
    public String getSolutionName() {
        return solutionName;
    }

    /**
     * @return Status of record (ACTIVE or INACTIVE)
     */
    public String getStatus() {
        return status;
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Setter methods
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Set status for record (ACTIVE or INACTIVE)
     *
     * @param status to set
     */
    void setStatus(String status) {
        this.status = status;
    }

    /**
     * Set solution name for record
     *
     * @param solutionName to set
     */
    void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }
}
