/*
 * Describes a table for the metadata describe flow. It chooses the description builder by describe
 * type, checks read access and checks that the table exists. Checked lookup failures are rethrown
 * as NwMetadataRuntimeException.
 */
package net.sysaza.metadata.describe;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.exceptions.NwSysBdmException;
import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_FETCHING_TABLE;
import static net.sysaza.metadata.exceptions.NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNKNOWN_ERROR;

class TableDescriber extends MetadataDescriber {

    private final TableDescribeOptions tableDescribeOptions;

    TableDescriber(@NonNull final MetadataDescribeType type,
                   @NonNull final String metadataUniqueKey,
                   @NonNull final NwContext nwUserCtx,
                   @NonNull final TableDescribeOptions describeOptions) {
        super(type, metadataUniqueKey, nwUserCtx);
        this.tableDescribeOptions = describeOptions;
    }

    @Override
    MetadataDescription getDescriptionForType() {
        // TABLE_V1 is built without the describe options; every other type passes them on to
        // TableDescription.
        if (type == MetadataDescribeType.TABLE_V1) {
            return TableDescriptionV1.getDescriptionForType(nwCtx, metadataUniqueKey);
        }
        return TableDescription.getDescriptionForType(nwCtx, metadataUniqueKey, tableDescribeOptions);
    }

    @Override
    public boolean isAuthorized() {

        try {
            // Access is checked against the fixed TableSchemas table, not the table named by
            // metadataUniqueKey; any read access on it authorizes the describe.
            final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, "TableSchemas");
            return nwCtx.getPermRole().hasAnyReadAccess(nwCtx, bdm);
        } catch (NwException ex) {
            // An NwException while building the processor or checking access becomes an
            // unknown-error exception carrying the type, key and lifecycle.
            throw new NwMetadataRuntimeException(DESCRIBE_ERROR_UNKNOWN_ERROR, String.valueOf(type), metadataUniqueKey, nwCtx.getLifecycle());
        }
    }

    @Override
    public boolean objectExists() {
        try {
            // metadataUniqueKey is used as the table name here; a lookup failure throws instead of
            // returning false.
            return BdmProcessor.bdmExists(nwCtx, metadataUniqueKey);
        } catch (NwSysBdmException ex) {
            throw new NwMetadataRuntimeException(DESCRIBE_ERROR_FETCHING_TABLE, metadataUniqueKey);
        }
    }
}
