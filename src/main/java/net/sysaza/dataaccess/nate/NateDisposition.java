package net.sysaza.dataaccess.nate;

import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.utilities.data.NwDataEnumValueOf;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

@Schema(name = "nateDisposition", description = "Disposition of the pending record relative to live. For example, a record inserted into container that does not exist in live is 'inserted'. A record deleted is deleted. Updated is updated. Unmodified vis a vis live is pristine. When the container is committed, then live is synchronized with container pending records.")
public enum NateDisposition {
    /**
     * Record has not been created or changed in the container.
     */
    PRISTINE,
    /**
     * Record was inserted as a pending new record.
     */
    INSERTED,
    /**
     * Record has been updated.
     */
    UPDATED,
    /**
     * Record is deleted, will not be added to live.
     */
    DELETED;

    /**
     * Marks this as the lookup used for data conversion. Null or empty labels map to null instead
     * of throwing, but any other label must match a constant name exactly.
     */
    @NwDataEnumValueOf
    public static NateDisposition valueOfLabel(@NonNull String label) {
        if (StringUtils.isEmpty(label)) {
            return null;
        }
        return valueOf(label);
    }

}
