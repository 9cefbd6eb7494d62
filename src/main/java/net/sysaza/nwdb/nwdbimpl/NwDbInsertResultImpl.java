/*
 * Holds the values returned by one insert: record id, tenant stripe, created and last-modified
 * timestamps with their users, the version id and the inserted-record count. The constructor
 * checks the four object values for null and the three user and tenant strings for emptiness, so a
 * built instance always has them. Getters convert the Postgres objects and timestamps to strings
 * on each call.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.sql.Timestamp;
import java.util.Objects;

import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PGobject;

public class NwDbInsertResultImpl implements NwDbInsertResult {

    private final PGobject nwId;
    private final String nwTenantStripe;
    private final Timestamp nwCreatedDate;
    private final String nwCreatedByUser;
    private final Timestamp nwLastModifiedDate;
    private final String nwLastModifiedByUser;
    private final PGobject nwNateId;
    private final int numberOfRecordsInserted;

    /**
     * Null objects fail with NullPointerException. Empty strings fail with NwSysDBException naming
     * the field. numberOfRecordsInserted takes any int unchecked.
     */
    public NwDbInsertResultImpl(final PGobject nwId, final String nwTenantStripe, final Timestamp nwCreatedDate, final String nwCreatedByUser,
                                final Timestamp nwLastModifiedDate, final String nwLastModifiedByUser, PGobject nwNateId,
                                final int numberOfRecordsInserted) throws NwException {
        Objects.requireNonNull(nwId, "Error : nwId null in NwDbInsertResultImpl constructor!");
        Objects.requireNonNull(nwCreatedDate, "Error : nwCreatedDate null in NwDbInsertResultImpl constructor!");
        Objects.requireNonNull(nwLastModifiedDate, "Error : nwLastModifiedDate null in NwDbInsertResultImpl constructor!");
        Objects.requireNonNull(nwNateId, "Error : nwNateId null in NwDbInsertResultImpl constructor!");
        // StringUtils.isEmpty treats null and "" alike, so both are refused.
        if (StringUtils.isEmpty(nwTenantStripe)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "nwTenantStripe");
        }
        if (StringUtils.isEmpty(nwCreatedByUser)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "nwCreatedByUser");
        }
        if (StringUtils.isEmpty(nwLastModifiedByUser)) {
            throw new NwSysDBException(NwSysDBException.ErrorCode.DB_INSERT_STATEMENT_ERROR, "nwLastModifiedByUser");
        }
        this.nwId = nwId;
        this.nwTenantStripe = nwTenantStripe;
        this.nwCreatedDate = nwCreatedDate;
        this.nwCreatedByUser = nwCreatedByUser;
        this.nwLastModifiedDate = nwLastModifiedDate;
        this.nwLastModifiedByUser = nwLastModifiedByUser;
        this.nwNateId = nwNateId;
        this.numberOfRecordsInserted = numberOfRecordsInserted;
    }

    @Override
    public String getNwId() {
        Objects.requireNonNull(nwId, "Error : nwId is null in getNwNateId!");
        // PGobject.toString yields the stored value text, not an object description.
        return nwId.toString();
    }

    @Override
    public String getNwTenantStripe() {
        return nwTenantStripe;
    }

    @Override
    public String getNwCreatedDate() {
        // The timestamp is formatted afresh by NwDateUtils on every call. No string is cached.
        return NwDateUtils.toISODateTimeMicro(nwCreatedDate);
    }

    @Override
    public String getNwCreatedByUser() {
        return nwCreatedByUser;
    }

    @Override
    public String getNwLastModifiedDate() {
        return NwDateUtils.toISODateTimeMicro(nwLastModifiedDate);
    }

    @Override
    public String getNwLastModifiedByUser() {
        return nwLastModifiedByUser;
    }

    @Override
    public String getNwNateId() {
        Objects.requireNonNull(nwNateId, "Error : nwNateId is null in getNwNateId!");
        return nwNateId.toString();
    }

    @Override
    public int getNumberOfRecordsInserted() {
        return numberOfRecordsInserted;
    }
}
