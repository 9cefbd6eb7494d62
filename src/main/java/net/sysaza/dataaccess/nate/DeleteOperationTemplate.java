/*
 * Deletes template records directly instead of recording pending changes, by overriding the hooks
 * of DeleteOperationLiveBase so each step targets template rows. Delete statements carry
 * TEMPLATE_NATE_ID, child and translation lookups use template fetches and filters, and the
 * security check always reads the template record. doDeleteOperation removes the row, its
 * main-list sub-table entries and, for RECURRING templates, the job compositions owned by the
 * template.
 */
package net.sysaza.dataaccess.nate;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.SubTableMainExpansion;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbDeleteResult;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

class DeleteOperationTemplate
    extends DeleteOperationLiveBase
{
    
    /**
     * Field type map for the TranslationBaseTableNwId filter, so the nwId is matched as text.
     */
    private static final Map<String, NwDataFieldType> TRANSLATION_BASE_TABLE_NWID_TYPE_MAP =
            Map.of( "TranslationBaseTableNwId", NwDataFieldType.TEXT);

    /**
     * The JobCompositions table in CLOUDCOREADMIN, which holds the recurrence schedules owned by
     * templates.
     */
    private static final NwDbTableTypeEntry JOB_COMPOSER_ENTRY = new NwDbTableTypeEntry( "JobCompositions", BdmType.CLOUDCOREADMIN);
    private static final Map<String, NwDataFieldType> JOB_COMPOSER_FIELD_MAP =
            Map.of( "JobCompositionOwningRecordNwId", NwDataFieldType.TEXT);


    DeleteOperationTemplate( NwContext ctx, NateRecord record, boolean cascade)
    {
        super( ctx, record, cascade);
    }

    @Override
    NateRecord executeDelete( NwContext nwCtx, BdmProcessor tableBdm, NateRecord deleteRec) throws NwException
    {
        return doDirectDelete( nwCtx, tableBdm, deleteRec);
    }

    @Override
    protected void doDeleteOperation( NwContext nwCtx, String realTableName, NateRecord nateRec, BdmProcessor bdm, Document dataDoc) throws NwException
    {
        // Unlike the NATE delete, the connection is opened without zone data.
        try ( NwDbConnection conn = NwDbConnection.getConnection( nwCtx, bdm.getBdmType()))
        {
            NwDbDeleteResult delete = new NwDbDeleteStatementLowLevelBuilder( nwCtx, 
                                        new AbstractMap.SimpleEntry( realTableName, bdm.getBdmType()))
                    .setNwIdFilterCriteria( nateRec.getNwId())
                    .setNateRecordTypeId( NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID)
                    .build()
                    .execute( conn);
            
            NwServerLogger.trace( () -> String.format( "Deleted %s record(s) from %s table. NwId: %s. Tenant %s."
                                            , delete.getNumberOfRecordsDeleted(), realTableName, nateRec.getNwId(), nwCtx.getTenant()));
        }

        // Sub-table entries are removed after the main row, keyed by the same nwId.
        processSubtables( nwCtx, bdm, nateRec.getNwId());
        
        Document templateDoc = nateRec.getDataDocument();
        // The check is case-insensitive, so "recurring" also matches. Templates without
        // TemplateRecordInformation skip the schedule delete.
        if ( templateDoc.containsKey( "TemplateRecordInformation")
                &&  StringUtils.equalsIgnoreCase( "RECURRING"
                                                , templateDoc.getDocument( "TemplateRecordInformation")
                                                        .getString( "TemplateType")))
        {
            deleteRecurrenceSchedule( nwCtx, nateRec.getNwId());
        }
    }

    private static void processSubtables( NwContext nwCtx, BdmProcessor bdm, String nwId) throws NwException
    {
        // process sub-tables
        if( bdm.getHasMainList())
        {
            for( String subtable: bdm.getMainList())
            {
                // Each sub-table gets a fresh empty set.
                SubTableMainExpansion.deleteTemplateSubtableEntries( nwCtx, bdm.getBdmType(), subtable, nwId, new HashSet<>());
            }
        }
    }

    private static void deleteRecurrenceSchedule( NwContext nwCtx, String templateNwId) throws NwException
    {
        try (NwDbConnection conn = NwDbConnection.getConnection( nwCtx, BdmType.CLOUDCOREADMIN))
        {
            // Every JobCompositions row whose owning-record field equals the template nwId is
            // deleted. When none match, the trace logs a count of zero.
            NwDbDeleteResult result = new NwDbDeleteStatementLowLevelBuilder( nwCtx, JOB_COMPOSER_ENTRY)
                    .setFilterCriteriaAndFieldTypeMap( new Document( "JobCompositionOwningRecordNwId", templateNwId)
                            , JOB_COMPOSER_FIELD_MAP).build()
                    .execute( conn);

            NwServerLogger.trace( () -> String.format( "Deleted %s recurrence schedule associated with template %s",
                    result.getNumberOfRecordsDeleted(), templateNwId));
        }
    }

    @Override
    void processSecurityAccess( NwContext nwCtx, NateContainerImpl container, SecurityProfile secProfile, BdmProcessor realTableBdm,
                                           String nwId) throws NwException
    {
        MutationOperationBase.LiveRecordSupplier recordSupplier = new MutationOperationBase.LiveRecordSupplier( nwCtx
                                                                      , realTableBdm, nwId);
        recordSupplier.setIsTemplate();

        // Unlike the NATE variant, an authorization failure here is never stored on a container
        // and always reaches the caller.
        secProfile.hasDeleteAccess( nwCtx, realTableBdm, recordSupplier);
    }

    @Override
    protected ResultSet getChildRecordsResultsSet( NwContext nwCtx, BdmProcessor childTableBdm, String headerId) throws NwException
    {
	// Children are matched by nwHeaderId, read as template rows, and fetched without UI hints.
	FetchSpecification fetchSpec = new FetchSpecification.Builder()
	     .setTable( childTableBdm.getbdmName())
	     .setFilterCriteria( new Document( "nwHeaderId", headerId))
	     .setSkipUiHints( true)
	     .setIsTemplateFetch( true)
	     .build();
		
	FetchOperation fetch = NateService.getService().createFetchOperation( nwCtx, fetchSpec);
		
	return fetch.execute( true);
    }
    
    @Override
    void deleteTranslationRecords( BdmProcessor bdm, String nwId) throws NwException
    {       
        // Tables with no translatable fields have no translation rows, so no connection is opened.
        if( !bdm.getTranslatableFields().isEmpty())
        { 
            BdmType translationTableType = GlobalizationUtils.getTranslationTableType( bdm);
            try ( NwDbConnection connection = NwDbConnection.getConnection( getNwContext(), translationTableType))
            {
                new NwDbDeleteStatementLowLevelBuilder( getNwContext(), GlobalizationUtils.getTranslationTableEntry( bdm))
                        .setFilterCriteriaAndFieldTypeMap( new Document( "TranslationBaseTableNwId", nwId), 
                                                           TRANSLATION_BASE_TABLE_NWID_TYPE_MAP)
                        .setNateRecordTypeId( NateRecordType.NateRecordTypeId.TEMPLATE_NATE_ID)
                        .build()
                        .execute( connection);
            }                        
        }
    }

}
