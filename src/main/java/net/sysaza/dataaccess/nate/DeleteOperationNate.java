/*
 * Records the delete of a record in a NATE container as a pending change, and removes a
 * pending-only row outright only in some cases. execute checks the container is open and validates
 * the record, then executeDelete redirects join tables to their primary table and calls
 * deleteRecord. deleteRecord picks a path from the record's current container disposition: insert
 * a pending DELETED row, update the existing pending row, or delete the row and drop it from
 * pending. Each pending path records a RecordSummary on the container, and cascading deletes
 * recurse through executeDelete for detail rows fetched by nwHeaderId. Every deleted record,
 * children included, sends a DELETE change notification.
 */
package net.sysaza.dataaccess.nate;

import java.util.AbstractMap;
import java.util.Set;
import java.util.function.Supplier;

import net.sysaza.authorization.NwSysAuthorizationException;
import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * NATE variant of the delete operation: it supplies the pending-based delete flow and overrides
 * two base hooks, a no-op optionalRemoveFromPending and a security check that records failures on
 * the container instead of always throwing.
 */
class DeleteOperationNate
    extends DeleteOperationBase
{

    DeleteOperationNate( NwContext ctx, NateRecord record, boolean cascade)
    {
        super( ctx, record, cascade);
    }


    @Override
    public NateRecord execute() throws NwException
    {
        // The executed flag is set before any work, so a run that fails partway still counts as
        // executed and the operation cannot be retried on the same instance.
        checkExecuted();
        setExecuted();

        NateContainerImpl container = NateContainerImpl.getContainer( getNwContext());
        // The container must be open before any disposition lookup or database write below.
        container.verifyOpen();
        
        NateRecord nateRec = getNateRecord();
        NwServerLogger.trace( () -> String.format( "Processing NATE delete of record %s from table %s",
                                                    nateRec.getNwId(), nateRec.getTable()));
        


        BdmProcessor tableBdm = BdmProcessor.createBdmProcessor( getNwContext(), getNateRecord().getTable());     
        // Validation uses the BDM of the table as requested, before any join redirection, and runs
        // before anything is written.
        validateForDelete( tableBdm, nateRec);


        // isChildRecord decides whether the top-level summary is tagged as a detail; recursive
        // child deletes always pass true.
        return executeDelete( nateRec, tableBdm, isChildRecord());
    }


    NateRecord executeDelete( NateRecord deleteRec, BdmProcessor tableBdm, boolean isDetail) throws NwException
    {
        // A join table has no rows of its own, so the delete falls to the first entry of its join
        // table list; for example, a join over ["Orders", "Customers"] deletes from Orders only.
        if ( tableBdm.isJoin())
        {
            String joinTableName    = tableBdm.getbdmName();
            String primaryTableName = tableBdm.getJoinTables().get( 0);
            NwServerLogger.trace( () -> String.format( 
                       "Delete requested on join table %s, defaulting to primary table %s", joinTableName, primaryTableName));
           
            tableBdm = BdmProcessor.createBdmProcessor( getNwContext(), primaryTableName);
        }

        NateRecord result = deleteRecord( deleteRec, tableBdm, isDetail).getResultRecord();
                
        // The notification carries the result record, so listeners see the DELETED disposition;
        // each recursive child delete sends its own.
        notifyOfChange( getNwContext(), DataChangeListener.DataChangeType.DELETE, result);
        return result;
    }

    private MutationOperationBase.MutationResult deleteRecord( NateRecord deleteRec, BdmProcessor tableBdm, boolean isDetail)
        throws NwException
    {
        NwContext nwCtx = getNwContext();

        // Header-detail tables: detail records are processed with the header table (HD table) name and security profile.
        boolean isHd           = tableBdm.getHeaderDetail();       
        String  realTableName  = isHd ? tableBdm.getHeaderSchema(): tableBdm.getbdmName(); 
        // The BDM is rebuilt for the header schema so security, database type and the pending key
        // all come from the HD table rather than the detail table.
        BdmProcessor realTableBdm = isHd ? BdmProcessor.createBdmProcessor( getNwContext(), realTableName) : tableBdm;

        MutationOperationBase.MutationResult result = null; 

        NateContainerImpl container = NateContainerImpl.getContainer( nwCtx);
        // A null disposition means the container holds no entry for this nwId under the real table
        // name, and it is handled the same as PRISTINE.
        NateDisposition currentDisposition = getDisposition( nwCtx, container, realTableName, deleteRec.getNwId());

        // In this class the hook does nothing, so no pending entry is removed before the branch
        // below is chosen.
        optionalRemoveFromPending( nwCtx, realTableBdm, realTableName, deleteRec);

        if ( currentDisposition == null || currentDisposition == NateDisposition.PRISTINE)
        {
            // Base record with no pending changes
            result = insertPendingDelete( container, realTableName, realTableBdm, deleteRec, isHd, isDetail);
 
            NateRecord resultRecord = result.getResultRecord();
            // In this branch cascading depends on the children already loaded on deleteRec rather
            // than on the detail schema list, and each child's result is attached to the returned
            // record; the other branches do not attach children.
            if ( isCascade() && ( isHd || !deleteRec.getChildren().isEmpty()))
            {
                String headerNwId = resultRecord.getNwId();
                for( String childTable: tableBdm.getDetailSchemaList())
                {               
                    BdmProcessor childBdm = BdmProcessor.createBdmProcessor( nwCtx, childTable);
                    try ( ResultSet resultSet = fetchDetailRecords( container, childTable, headerNwId))
                    {
                        while( resultSet.hasNext())
                        {
                            NateRecord childNate = resultSet.next();
                            NateRecord childResult = executeDelete( childNate, childBdm, true);
                            result.getResultRecord().addChild( childNate.getTable(), childResult);
                        }
                    }
                }
            }
        }
        else if ( currentDisposition != NateDisposition.INSERTED && !deleteRec.isDeleteOfPendingInsert())
        {
            // This branch covers records with pending changes other than an insert (for example
            // UPDATED) that are not flagged as a delete of a pending insert. An existing pending
            // row is rewritten as DELETED, and if no row is pending a new one is inserted.
            if ( container.isRecordPending( nwCtx, deleteRec))
            {
                result = updatePendingDelete( container, isHd, realTableName, realTableBdm, deleteRec);
                // The operation is keyed by realTableName, while hdTableName keeps the record's
                // own table, which differs for header-detail details.
                RecordSummary sum = new RecordSummary().setDisposition( NateDisposition.DELETED).setValidated( false)
                                                       .setSecurityProfile( result.getSecurityProfile())
                                                       .setBaseVersion( result.getResultRecord().getBaseVersion())
                                                       .setIsHeader( isHd)
                                                       .setHdTableName( deleteRec.getTable());
                if ( isDetail)
                {
                    sum.setIsDetail( true);
                    // The header id is read from the data document that updatePendingDelete has
                    // just rewritten.
                    sum.setHeaderNwId( result.getResultRecord().getDataDocument().getString( "nwHeaderId"));
                }

                container.recordOperation( nwCtx, deleteRec.getNwId(), realTableName, sum);               
            }
            else
            {
               result = insertPendingDelete( container, realTableName, realTableBdm, deleteRec, isHd, isDetail);
            }
        }
        else
        {           
            // This branch covers records with an INSERTED disposition or the
            // delete-of-pending-insert flag. In a nested container the parent chain decides the
            // path: if the record is pending there, a pending delete masks it; otherwise the row
            // is deleted and dropped from pending.
            if ( container.isNestedContainer())
            {
                boolean usePendingDel;
                // The Switcher is a try-with-resources, so the context returns to the nested
                // container when the block ends, even on an exception.
                try ( NateContainerImpl.Switcher switcher = new NateContainerImpl.Switcher( nwCtx
                                                  , container.getNestedContainerParentId()))
                {
                    NateContainerImpl parentContainer = NateContainerImpl.getContainer( nwCtx);
                    usePendingDel = NateUtils.isRecordPendingInNestedHierarchy( nwCtx, parentContainer, deleteRec);
                }

                result = usePendingDel 
                               ? putRecordInPending( nwCtx, container, deleteRec, realTableName, realTableBdm, isHd, isDetail)
                               : deleteAndRemoveRecordFromPending( nwCtx, realTableBdm, deleteRec);
            }
            else if ( container.isRecordPending( nwCtx, deleteRec))
            {
                result = deleteAndRemoveRecordFromPending( nwCtx, realTableBdm, deleteRec);
            }

            // The result is still null when the container is not nested and the record is not
            // pending, so a pending DELETED row is inserted instead.
            if ( result == null)
            {
                result = insertPendingDelete( container, realTableName, realTableBdm, deleteRec, isHd, isDetail);
            }


            // putRecordInPending may have turned cascading off, and it is read again here, so an
            // already pending record in a nested container does not cascade. Children are found
            // through the detail schema list and keyed by deleteRec's nwId, and their results are
            // not attached.
            if ( isCascade() && ( isHd || !tableBdm.getDetailSchemaList().isEmpty()))
            {
                String headerNwId = deleteRec.getNwId();
                for( String childTable: tableBdm.getDetailSchemaList())
                {               
                    BdmProcessor childBdm = BdmProcessor.createBdmProcessor( nwCtx, childTable);
                    try ( ResultSet resultSet = fetchDetailRecords( container, childTable, headerNwId))
                    {
                        while( resultSet.hasNext())
                        {
                            NateRecord childNate = resultSet.next();
                            executeDelete( childNate, childBdm, true);
                        }
                    }
                }
            }
        }
       
        return result;
    }


    /**
     * Writes a new pending row marked DELETED under the record's nwId into tableName, which is the
     * HD table for details, and then records the summary on the container. The caller's data
     * document is changed in place and reused as the result's document.
     */
    private MutationOperationBase.MutationResult insertPendingDelete( NateContainerImpl container, String tableName, BdmProcessor tableBdm, NateRecord nateRec, boolean isHd, boolean isDetail)
        throws NwException
    {
        NwContext nwCtx = getNwContext();
        
        SecurityProfile secProfile = getSecurityProfile( container, tableName, nateRec.getNwId());

        // A delete of a pending insert skips the security check.
        boolean skipChecks = nateRec.getDataDocument().getBoolean( "DeleteOfPendingInsert", false);
        if ( !skipChecks)
        {
            processSecurityAccess( nwCtx, container, secProfile, tableBdm, nateRec.getNwId());
        }
        
        // The data document of the NateRecord passed in is modified in place.
        Document dataDoc = nateRec.getDataDocument();
        dataDoc.put( "nwNateDisposition", NateDisposition.DELETED.toString());
        dataDoc.put( "nwBaseVersion", nateRec.getBaseVersion());    
        // The pending time is stored only in the inserted row and is removed after the insert, so
        // the returned document does not carry it.
        dataDoc.put( "nwNatePendingTime", NwDateUtils.toISODateTimeNow());

        // Insert into the table (the HD table if the input table was a detail)
        try ( NwDbConnection conn = NwDbConnection.getConnection( nwCtx, tableBdm.getBdmType(), nwCtx.getZoneData()))
        {
            // The stored document is first passed through NateUtils.obscureDataDocument, while the
            // in-memory dataDoc kept for the result is the unprocessed one.
            new NwDbInsertStatementLowLevelBuilder( nwCtx, 
                                                    new AbstractMap.SimpleEntry( tableName, tableBdm.getBdmType()),
                                                    NateUtils.obscureDataDocument( dataDoc))
                    .setNwId( nateRec.getNwId())
                    .build()
                    .execute( conn);

            dataDoc.remove( "nwNatePendingTime");
            dataDoc.put( "nwId", nateRec.getNwId());
            // Pending sub-table records are removed on the same connection right after the insert.
            NateUtils.deletePendingSubTableRecord( nwCtx, conn, tableBdm, nateRec);
        }
       
        NateRecord resultRecord = new NateRecord.Builder()
                .nwId( nateRec.getNwId())
                .table( nateRec.getTable())
                .dataDocument( dataDoc)
                .disposition( NateDisposition.DELETED)
                .baseVersion( nateRec.getBaseVersion())
                .build();
        
        RecordSummary sum = new RecordSummary().setDisposition( NateDisposition.DELETED)
                                               .setValidated( false)
                                               .setIsHeader( isHd)
                                               .setSecurityProfile( secProfile)
                                               .setBaseVersion( resultRecord.getBaseVersion())
                                               .setHdTableName( resultRecord.getTable());
        if ( isDetail)
        {
            sum.setIsDetail( true);
            sum.setHeaderNwId( resultRecord.getDataDocument().getString( "nwHeaderId"));
        }
        // The summary carries the security profile found before the check, so later steps reuse it
        // without another lookup.
        container.recordOperation( nwCtx, resultRecord.getNwId(), tableName, sum);

        return new MutationOperationBase.MutationResult( resultRecord, secProfile);
    }


    /**
     * All dispositions are requested so the fetch includes pending inserted, updated and deleted
     * children as well as pristine ones. Template mode adds the template-fetch flag. Callers close
     * the returned ResultSet through try-with-resources.
     */
    private ResultSet fetchDetailRecords( NateContainer container, String childTable, String headerNwId) throws NwException
    {
        NwContext     nwCtx     = getNwContext();
        Document      queryDoc  = new Document( "nwHeaderId", headerNwId);

        FetchSpecification fetchSpec;
        if ( container.isTemplateMode())
        {
            fetchSpec = new FetchSpecification.Builder()
                                              .setTable( childTable)
                                              .setFilterCriteria( queryDoc)
                                              .setIsTemplateFetch( true)
                                              .setDispositions( Set.of( NateDisposition.values()))
                                              .build(); 
        }
        else
        {
            fetchSpec = new FetchSpecification.Builder()
                                              .setTable( childTable)
                                              .setFilterCriteria( queryDoc)
                                              .setDispositions( Set.of( NateDisposition.values()))
                                              .build();
        }

        FetchOperation fetchOp = NateService.getService().createFetchOperation( nwCtx, fetchSpec);
        return fetchOp.execute();
    }

    /**
     * Rewrites an existing pending row as DELETED by nwId, with patch mode off, and then cascades
     * to its details itself. Unlike insertPendingDelete, it records no RecordSummary, so both
     * callers record one afterwards.
     */
    private MutationOperationBase.MutationResult updatePendingDelete( NateContainerImpl container, boolean isHd, String tableName, BdmProcessor tableBdm, NateRecord nateRec) throws NwException
    {
        NwContext nwCtx = getNwContext();
        SecurityProfile secProfile = getSecurityProfile( container, tableName, nateRec.getNwId());

        // A delete of a pending insert skips the security check.
        boolean skipChecks = nateRec.getDataDocument().getBoolean( "DeleteOfPendingInsert", false);
        if ( !skipChecks)
        {
            processSecurityAccess( nwCtx, container, secProfile, tableBdm, nateRec.getNwId());
        }
        
        // The data document of the NateRecord passed in is modified in place.
        Document dataDoc = nateRec.getDataDocument();      
        // Unlike the insert path, no pending time is set, so the row keeps whatever the document
        // already holds.
        dataDoc.put( "nwNateDisposition", NateDisposition.DELETED.toString());
        dataDoc.put( "nwBaseVersion", nateRec.getBaseVersion());
        NateRecord resultRecord;
        try ( NwDbConnection conn = NwDbConnection.getConnection( nwCtx, tableBdm.getBdmType(), nwCtx.getZoneData()))
        {
            new NwDbUpdateStatementLowLevelBuilder( nwCtx, 
                                                 new AbstractMap.SimpleEntry( tableName, tableBdm.getBdmType()),
                                                 NateUtils.obscureDataDocument( dataDoc))
                    .setNwIdFilterCriteria( nateRec.getNwId())
                    .setPatchMode( false)
                    .setSkipNateProcessing( false)
                    .build()
                    .execute( conn);

            resultRecord = new NateRecord.Builder()
                    .nwId( nateRec.getNwId())
                    .table( nateRec.getTable())
                    .dataDocument( dataDoc)
                    .disposition( NateDisposition.DELETED)
                    .baseVersion( nateRec.getBaseVersion())
                    .build();

            NateUtils.deletePendingSubTableRecord( nwCtx, conn, tableBdm, nateRec);
        }

        MutationOperationBase.MutationResult result = new MutationOperationBase.MutationResult( resultRecord, secProfile);

        // Detail rows reached here are deleted through executeDelete, and each records and
        // notifies on its own; their results are not attached to this result.
        if ( isCascade() && ( isHd || !tableBdm.getDetailSchemaList().isEmpty()))
        {
            String headerNwId = resultRecord.getNwId();
            for( String childTable: tableBdm.getDetailSchemaList())
            {               
                BdmProcessor childBdm = BdmProcessor.createBdmProcessor( getNwContext(), childTable);
                try ( ResultSet resultSet = fetchDetailRecords( container, childTable, headerNwId))
                {
                    while( resultSet.hasNext())
                    {
                        NateRecord childNate = resultSet.next();
                        executeDelete( childNate, childBdm, true);
                    }
                }
            }
        }

        return result;       
    }


    /**
     * Removes a row that exists only as a pending change: the row is deleted by nwId from the real
     * table, and the entry is then dropped from the container. No security check runs, no summary
     * is recorded, and the result has a null security profile and is flagged as removed from
     * pending.
     */
    private static MutationOperationBase.MutationResult deleteAndRemoveRecordFromPending( @NonNull NwContext nwCtx, @NonNull BdmProcessor realTableBdm, @NonNull NateRecord deleteRec)
         throws NwException
    {

        try( NwDbConnection conn = NwDbConnection.getConnection( nwCtx, realTableBdm.getBdmType(), nwCtx.getZoneData()))
        {
            new NwDbDeleteStatementLowLevelBuilder( nwCtx, 
                                                 new AbstractMap.SimpleEntry( realTableBdm.getbdmName(), realTableBdm.getBdmType()))
                    .setNwIdFilterCriteria( deleteRec.getNwId())
                    .build()
                    .execute( conn);
        }

        NateRecord deleteResult = new NateRecord.Builder()
                        .nwId( deleteRec.getNwId())
                        .table( deleteRec.getTable())
                        .dataDocument( deleteRec.getDataDocument())
                        .disposition( NateDisposition.DELETED)
                        .baseVersion( deleteRec.getBaseVersion())
                        .build();

        MutationOperationBase.MutationResult result = new MutationOperationBase.MutationResult( deleteResult, null);

        NateContainerImpl.removeFromPending( nwCtx, realTableBdm, realTableBdm.getbdmName(), deleteResult);
        result.setRemovedFromPending( true);
        return result;
    }
    
   
    /**
     * Sets DeleteOfPendingInsert on the document so the insert or update below skips the security
     * check. An already pending record is rewritten and summarised in place, and cascading is
     * turned off for the rest of this operation.
     */
    private MutationOperationBase.MutationResult  putRecordInPending( NwContext nwCtx, NateContainerImpl container
                                                                    , NateRecord deleteRec, String realTableName
                                                                    , BdmProcessor realTableBdm, boolean isHd
                                                                    , boolean isDetail) throws NwException
    {
        deleteRec.dataDocumentPut( "DeleteOfPendingInsert", true);
        MutationOperationBase.MutationResult result;

        if ( container.isRecordPending( nwCtx, deleteRec))
        {
            // The record is already pending, so the existing entry is updated.
            result = updatePendingDelete( container, isHd, realTableName, realTableBdm, deleteRec);
            RecordSummary sum = new RecordSummary().setDisposition( NateDisposition.DELETED)
                                                   .setValidated( false)
                                                   .setSecurityProfile( result.getSecurityProfile())
                                                   .setBaseVersion( result.getResultRecord().getBaseVersion())
                                                   .setIsHeader( isHd)
                                                   .setHdTableName( deleteRec.getTable());

            if ( isDetail)
            {
                sum.setIsDetail( true);
                sum.setHeaderNwId( result.getResultRecord().getDataDocument().getString( "nwHeaderId"));
            }

            container.recordOperation( nwCtx, deleteRec.getNwId(), realTableName, sum);
            // Don't cascade this operation further
            setIsCascade( false);
        }
        else
        {
            result = insertPendingDelete( container, realTableName, realTableBdm, deleteRec, isHd, isDetail);
        }

        // The result is flagged on both paths so callers can tell this delete only masks an insert
        // from a parent container.
        result.getResultRecord().setDeleteOfPendingInsert( true);

        return result;
    }


    /**
     * An authorization failure is thrown again only when the context property nateCommitInProgress
     * is true; a missing property defaults to false. Otherwise the failure and the exception's
     * arguments are stored on the container under DELETED, and the delete goes on.
     */
    private static void hasDeleteAccess(@NonNull NwContext ctx, @NonNull NateContainerImpl container
                                       , @NonNull SecurityProfile secProfile
                                       , @NonNull BdmProcessor bdm
                                       , @NonNull Supplier<Document> liveRecordSupplier
                                       ) throws NwException
    {
        try
        {
            secProfile.hasDeleteAccess( ctx, bdm, liveRecordSupplier);
        }
        catch (NwSysAuthorizationException ex)
        {
            // Rethrow during a NATE commit; otherwise record the failure on the container
            if ( ctx.getProperty( Boolean.class, "nateCommitInProgress", Boolean.valueOf( false)).booleanValue())
            {
                throw ex;
            }
            container.setAuthorizationFailed( NateDisposition.DELETED, ex.getOriginalArgs());           
        }        
    }
    
    
    /**
     * Left empty so that deleteRecord chooses its branch from the pending state as it stood before
     * this delete.
     */
    @Override
    void optionalRemoveFromPending( NwContext nwCtx, BdmProcessor bdm, String tableName, NateRecord record) 
        throws NwException
    {           
    }

    /**
     * The live record is supplied lazily, so hasDeleteAccess reads it only if the profile needs
     * it. In template mode the supplier reads the template record.
     */
    @Override
    void processSecurityAccess( NwContext nwCtx, NateContainerImpl container, SecurityProfile secProfile
                              , BdmProcessor tableBdm, String nwId) throws NwException
    {
        MutationOperationBase.LiveRecordSupplier recordSupplier = 
                new MutationOperationBase.LiveRecordSupplier( nwCtx, tableBdm, nwId);

        if ( container.isTemplateMode())
        {
            recordSupplier.setIsTemplate();
        }

        DeleteOperationNate.hasDeleteAccess( nwCtx, container, secProfile, tableBdm, recordSupplier);
    }

}
