package net.sysaza.metadata.tables;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Map;

import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of the objects mapped from a table's records: carries the system fields that every record
 * has (nwId, the header nwId of a detail record, tenant stripe, creation and last modification, the
 * dates kept as stored), and the NATE base version and disposition that NateDataUtils puts into the
 * document before mapping and reads back after.
 */
@NwDataEnabled
public class NwGenericObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The types of the system fields of a record, for queries on them.
     */
    public static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = Map.of(
        "nwId", NwDataFieldType.ID,
        "nwHeaderId", NwDataFieldType.ID,
        "nwNateId", NwDataFieldType.ID,
        "nwTenantStripe", NwDataFieldType.TEXT,
        "nwCreatedDate", NwDataFieldType.DATETIME,
        "nwCreatedByUser", NwDataFieldType.TEXT,
        "nwLastModifiedDate", NwDataFieldType.DATETIME,
        "nwLastModifiedByUser", NwDataFieldType.TEXT);

    @NwDataField(key = "nwId", type = NwDataFieldType.ID)
    private String nwId;

    @NwDataField(key = "nwHeaderId", type = NwDataFieldType.ID)
    private String headerId;

    /** Mapped so that queries built from a class's field types can filter on it. */
    @NwDataField(key = "nwNateId", type = NwDataFieldType.ID)
    private String nateId;

    @NwDataField(key = "nwTenantStripe", type = NwDataFieldType.TEXT)
    private String tenantStripe;

    /**
     * Mapped as TEXT, unlike the DATETIME in FIELD_TYPE_MAP, so the date string is kept exactly as
     * stored. getCreatedDate parses it on each call.
     */
    @NwDataField(key = "nwCreatedDate", type = NwDataFieldType.TEXT)
    private String createdDateRaw;

    @NwDataField(key = "nwCreatedByUser", type = NwDataFieldType.TEXT)
    private String createdByUser;

    @NwDataField(key = "nwLastModifiedDate", type = NwDataFieldType.TEXT)
    private String lastModifiedDateRaw;

    @NwDataField(key = "nwLastModifiedByUser", type = NwDataFieldType.TEXT)
    private String lastModifiedByUser;

    /**
     * This field and nwNateDisposition are missing from FIELD_TYPE_MAP, so queries built from that
     * map cannot filter on them.
     */
    @NwDataField(key = "nwBaseVersion", type = NwDataFieldType.TEXT)
    private String baseVersion;

    @NwDataField(key = "nwNateDisposition", type = NwDataFieldType.TEXT)
    private String nateDisposition;

    public @Nullable String getNwId() {
        return nwId;
    }

    public void setNwId(@Nullable String nwId) {
        this.nwId = nwId;
    }

    /**
     * @return the nwId of the header record of a detail record.
     */
    public @Nullable String getHeaderId() {
        return headerId;
    }

    public void setHeaderId(@Nullable String headerId) {
        this.headerId = headerId;
    }

    public @Nullable String getTenantStripe() {
        return tenantStripe;
    }

    public void setTenantStripe(@Nullable String tenantStripe) {
        this.tenantStripe = tenantStripe;
    }

    public @Nullable ZonedDateTime getCreatedDate() {
        // Parsed from the stored text on every call, so a change to the raw value shows at once.
        return NwDateUtils.toZonedDateTime(createdDateRaw);
    }

    /**
     * @return the creation date as stored (ISO date-time).
     */
    public @Nullable String getCreatedDateRaw() {
        return createdDateRaw;
    }

    public @Nullable ZonedDateTime getLastModifiedDate() {
        return NwDateUtils.toZonedDateTime(lastModifiedDateRaw);
    }

    /**
     * @return the last modification date as stored (ISO date-time).
     */
    public @Nullable String getLastModifiedDateRaw() {
        return lastModifiedDateRaw;
    }

    public @Nullable String getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    /**
     * Takes the values that the database sets on a write: the nwId and the last modification.
     */
    public void refreshFields(@NonNull String nwId, @Nullable ZonedDateTime lastModifiedDate, @Nullable String lastModifiedByUser) {
        // Only these three fields change. Creation fields, header id, tenant stripe and the NATE
        // values keep what they held.
        this.nwId = nwId;
        // Kept as text, like a loaded value, so getLastModifiedDateRaw returns an ISO string after
        // a save as well.
        this.lastModifiedDateRaw = NwDateUtils.toISODateTime(lastModifiedDate);
        this.lastModifiedByUser = lastModifiedByUser;
    }

    /**
     * Takes all the system fields of another object, e.g. of the same record freshly loaded after a
     * save. Subclasses carrying more system fields extend this.
     */
    protected void consumeFields(@NonNull NwGenericObject other) {
        this.nwId = other.nwId;
        this.headerId = other.headerId;
        this.tenantStripe = other.tenantStripe;
        this.createdDateRaw = other.createdDateRaw;
        this.createdByUser = other.createdByUser;
        this.lastModifiedDateRaw = other.lastModifiedDateRaw;
        this.lastModifiedByUser = other.lastModifiedByUser;
        this.baseVersion = other.baseVersion;
        this.nateDisposition = other.nateDisposition;
    }

    /**
     * Empties the system fields, so that the object saves as a new record.
     */
    protected void clearFields() {
        // The NATE values are cleared too, so none of the source record's identity goes with the
        // copy.
        this.nwId = null;
        this.headerId = null;
        this.nateId = null;
        this.tenantStripe = null;
        this.createdDateRaw = null;
        this.createdByUser = null;
        this.lastModifiedDateRaw = null;
        this.lastModifiedByUser = null;
        this.baseVersion = null;
        this.nateDisposition = null;
    }
}
