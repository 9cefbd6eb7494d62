/*
 * Reads a logic block's values for a data source name and can widen them to the full stored
 * record. When the full record is requested and the data source narrows its fields, the record is
 * fetched by its nwId from the data source's table, the block's own values are laid over it, and
 * absent keys are filled in for that table.
 */
package net.sysaza.debugging;

import java.util.Optional;

import net.sysaza.dataaccess.logicblocks.LogicBlockDSN;
import net.sysaza.dataaccess.logicblocks.LogicBlockRunTimeHelpers;
import net.sysaza.dataaccess.logicblocks.executor.MetadataDrivenLogicBlock;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.debugging.exceptions.NwDebuggerException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

final class DebuggerLBIntrospectionHelpers
{
    private DebuggerLBIntrospectionHelpers()
    {
    }

    /**
     * Returns null when the block has no values for dsName, and returns the block's values
     * unchanged when the full record is not requested or the fields are not narrowed. Example: a
     * stored record {nwId:x, a:1, b:2} with block values {nwId:x, b:3} yields a:1, b:3.
     */
    static @Nullable Document getAllDocSourceValues( @NonNull MetadataDrivenLogicBlock lb,
                                                     @Nullable String dsName,
                                                     boolean retrieveFullDSNRecord ) throws NwException
    {
        final Document dsData = lb.getAllDocSourceValues( dsName );
        if ( dsData == null )
        {
            return null;
        }
        final LogicBlockDSN dsObject = lb.getDsnProvider().getDSN( dsName );
        if ( retrieveFullDSNRecord && dsObject.areFieldsNarrowed() )
        {
            String nwId = dsData.getString( "nwId" );
            if ( StringUtils.isEmpty( nwId ) )
            {
                throw new NwDebuggerException( NwDebuggerException.ErrorCode.DSN_NW_ID_EMPTY, dsName );
            }
            String table = dsObject.getTableSchema();
            final NwContext context = lb.getNwContext();
            // Only the first record returned by the identity fetch is used.
            final Optional<NateRecord> optionalNateRecord = NateService.getService().createIdentityFetchOperation( context, table, nwId, null ).findFirst();
            if ( optionalNateRecord.isPresent() )
            {
                final Document nateDoc = optionalNateRecord.get().getDataDocument();
                final Document overlaidDoc = new Document( nateDoc);
                // putAll runs after copying the stored record, so the block's current values win
                // over stored ones for shared keys.
                overlaidDoc.putAll( dsData );
                LogicBlockRunTimeHelpers.populateAbsentKeys(context, table, overlaidDoc );
                return overlaidDoc;
            }
            // Reached only when no record with that nwId exists in the table; the error carries
            // the id, the table and the data source name.
            throw new NwDebuggerException( NwDebuggerException.ErrorCode.DSN_RECORD_NOT_FOUND, nwId, table, dsName );
        }

        return dsData;
    }
}
