/*
 * Walks every object in the S3 attachments bucket and deletes those whose key no longer maps to a
 * known zone path, tenant or table. Each key is split on "/" into zone path, tenant and table, and
 * these are checked in that order. The result for each level is cached in a visited set paired
 * with a delete list, so later keys under the same prefix are decided without another query. A
 * table missing from TableSchemas is not removed from S3; instead its attachment rows are patched
 * to DeleteMark. In draft mode no object is deleted and no row is updated, but the same lists are
 * built and reported. All caches are instance fields, so reusing an instance carries earlier
 * decisions into the next crawl.
 */
package net.sysaza.dataaccess;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.dataaccess.attachment.AttachmentConstants;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class AttachmentAwsCrawl
{
    /**
     * Zone path segments already checked against the AttachmentPath column of znwZones;
     * zoneAttachmentPathDeleteList holds those found missing.
     */
    private Set<String> visitedZoneAttachmentPaths = new HashSet<>();
    private Set<String> zoneAttachmentPathDeleteList = new HashSet<>();
    /**
     * Zone ids read from object metadata that had no znwZones match; later tables carrying one of
     * them are deleted without querying.
     */
    private Set<String> zoneDeleteList = new HashSet<>();
    /**
     * Entries are the zone and tenant strings concatenated, recorded when that tenant's allowed
     * zones do not include the zone.
     */
    private Set<String> badZoneTenantCombo = new HashSet<>();
    private Set<String> visitedTenants = new HashSet<>();
    private Set<String> tenantDeleteList = new HashSet<>();
    /**
     * Keys are zone path, tenant and table concatenated, so only the first object seen under each
     * such prefix has its metadata read and checked.
     */
    private Set<String> visitedTables = new HashSet<>();
    private Set<String> tablePathDeleteList = new HashSet<>();
    /**
     * Leading segments of keys with three or fewer parts, so each such prefix is reported once in
     * errors.
     */
    private Set<String> badPaths = new HashSet<>();
    private NwContext nwSysUserCtx;
    private String bucket;
    private AmazonS3 s3client;
    /**
     * Summary lines returned to the caller, filled only by processResultsList; errors is folded
     * into it at the end.
     */
    private List<String> results = new ArrayList<>();
    private List<String> errors = new ArrayList<>();
    private boolean draftMode;

    /**
     * Table name and database type pairs handed to the low-level query builders.
     */
    private static final Map.Entry<String, BdmType> tenantTableEntry = Map.entry("znwTenants", BdmType.CLOUDAUTH);
    private static final Map.Entry<String, BdmType> zoneTableEntry = Map.entry("znwZones", BdmType.CLOUDAUTH);
    private static final Map.Entry<String, BdmType> schemaTableEntry = Map.entry("TableSchemas", BdmType.TENANTCORE);

    /**
     * Crawls the attachments bucket in AWS.
     *
     * @param draftModeIn if true only build the delete list but DON'T actually delete anything
     * @return the list of result and error lines describing what was (or would be) deleted.
     * @throws NwException if anything goes wrong
     */
    List<String> crawlAWSForAttachmentDelete(boolean draftModeIn) throws NwException
    {       
        // The finally block builds the summary even when the crawl stops partway, so it reflects
        // only the keys seen so far, and it also closes the system context; an exception still
        // propagates, so results are returned only on success.
        try
        {
        	this.draftMode = draftModeIn;
            CloudServers server = CloudServers.createSvrDetails(ConfigProperties.getServerId());
            String systemUser = server.getSystemUser();
            this.nwSysUserCtx = new NwUserContextBuilder(systemUser).setAsyncType(true)
                    .cancelLongRunningLb(false).build();
                        
            // The S3 server registered for the system user's zone determines which bucket is
            // crawled.
            CloudServers svr = CloudServers.createSvrDetails(nwSysUserCtx.getZoneData().getServerByType("S3"));
            bucket = svr.getS3Bucket();
            s3client = S3Handler.getS3Credentials(svr);

            // listObjects returns one page at a time; the loop follows isTruncated to the last
            // page, and each key is checked, and possibly deleted, as soon as its page is read.
            ObjectListing rootObjectListing = s3client.listObjects(bucket);
            while (true)
            {
                for (Iterator<?> iterator = rootObjectListing.getObjectSummaries().iterator(); iterator.hasNext();)
                {
                    S3ObjectSummary current = (S3ObjectSummary)iterator.next();
                    String fullAttachmentPath = current.getKey();
                    checkAttachmentPathParts(fullAttachmentPath);
                }
                if (rootObjectListing.isTruncated())
                {
                    rootObjectListing = s3client.listNextBatchOfObjects(rootObjectListing);
                    continue;
                }
                break;
            }
        }
        finally
        {
        	processResultsList();
        	if (nwSysUserCtx != null)
        		nwSysUserCtx.close();
        }

        return results;
    }

    /**
     * A key like "zp/t1/Orders/a.pdf" splits into four parts and passes through the zone, tenant
     * and table checks, with each check stopping the rest once it deletes the object; a key like
     * "zp/t1/a.pdf" has only three parts and is deleted outright.
     */
    private void checkAttachmentPathParts(String attachmentPath) throws NwException
    {
        String[] splitPath = attachmentPath.split("/");
        // only dive deep when there are more than 3 parts (zone/tenant/table/...)
        if (splitPath.length > 3)
        {
        	String zonePath = splitPath[0];
        	String tenant = splitPath[1];
        	String table = splitPath[2];
        	
        	if (!validZoneAttachmentPath(attachmentPath, zonePath))
        		return;
        	
        	if (!validTenant(attachmentPath, tenant))
        		return;
        	
         	validateTable(attachmentPath, zonePath, tenant, table);
        }
        else
        // just delete this, it's a garbage attachment
        {
        	deleteObject(attachmentPath);
        	// Only the first bad key per leading segment is logged, although every such key is
        	// deleted.
        	if (badPaths.add(splitPath[0]))
        		errors.add("Attachment path - " + attachmentPath + " - was deleted because it is an invalid path");
        }
    }

	/**
	 * Reads the object's "zone" user metadata and confirms it in znwZones. It then opens a context
	 * for that zone and tenant to look for the table in TableSchemas, and marks the table's
	 * attachment rows when the table is absent.
	 */
	private void validateTable(String attachmentPath, String zonePath, String tenant, String table) throws NwException
	{
		if (visitedTables.add(zonePath + tenant + table))
		{
			ObjectMetadata attachmentMeta = s3client.getObjectMetadata(bucket, attachmentPath);
			Map<String, String> data = attachmentMeta.getUserMetadata();
			
			String zone = data.get("zone"); 
			// short circuit to skip the zone, it's tenant and table in one trip
			if (zoneDeleteList.contains(zone))
			{
				deleteObject(attachmentPath);
				return;
			}
			
			// refetch the zone from CloudAuth
			zone = refetchZone(zone);
			// The metadata zone has no matching row; the original metadata value is recorded so
			// the next table carrying it is deleted by the earlier short circuit.
			if (StringUtils.isEmpty(zone))
			{
				deleteObject(attachmentPath);
				// there isn't a matching zone for the zone id in CloudAuth so delete the attachment 
				// and mark the original zone as invalid
				zoneDeleteList.add(data.get("zone"));
				return;								
			}
			
			// Combinations recorded by the catch below after an earlier context failure, so they
			// skip opening a context again.
			if (badZoneTenantCombo.contains(zone + tenant))
			{
				deleteObject(attachmentPath);
				return;
			}
			

	        // Any NwException from building this context or from markForDelete lands in the catch
	        // below, whereas query failures in tableExists are only logged and end the check.
	        try (NwContext specificContext = new NwUserContextBuilder(nwSysUserCtx.getUser()).setZone(zone)
                    .setTenant(tenant).setAsyncType(true).cancelLongRunningLb(false).build())
			{
				boolean tableExists;
				try
				{
					tableExists = tableExists(specificContext, table);
				}
				catch (Exception ex)
				{
					errors.add("Table Query Error - Zone: " + zone + ", Tenant: " + tenant + ", Table: " + table + " - Exception: " + ex.getMessage());
					return;
				}

				// The S3 object itself is kept; only rows in the tenant's attachments table whose
				// OwningSchema equals this table are marked.
				if (!tableExists)
				{
					markForDelete(specificContext, table);
					tablePathDeleteList.add(zonePath + tenant + table);	
				}					
			}			 
			catch (NwException ex)
			{
				// When the tenant does not list this zone, the object is deleted and the pair is
				// remembered; otherwise the error is only logged and the object stays.
				if (!inAllowedZones(tenant, zone))
				{
					badZoneTenantCombo.add(zone + tenant);
					deleteObject(attachmentPath);
					errors.add("Context Error - The Tenant (" + tenant + ") doesn't have (" + zone + ") as on of its allowed zones");	
					return;
				}
				else
					errors.add("Unknown error occurred: " + ex.getMessage());					
			}
		}
	}

	/**
	 * The tenant existence query runs only the first time a tenant appears; a missing tenant is
	 * cached in tenantDeleteList, so later keys under it are deleted without querying.
	 */
	private boolean validTenant(String attachmentPath, String tenant) throws NwException
	{
		if (visitedTenants.add(tenant) && !tenantExists(tenant))
			tenantDeleteList.add(tenant);
			
		if (tenantDeleteList.contains(tenant))
		{
			deleteObject(attachmentPath);
			return false;
		}
		return true;
	}

	/**
	 * Matches the leading key segment against the AttachmentPath column of znwZones, not the Zone
	 * column; a missing path is cached the same way as a missing tenant.
	 */
	private boolean validZoneAttachmentPath(String attachmentPath, String zonePath) throws NwException
	{
		if (visitedZoneAttachmentPaths.add(zonePath) && !zoneExists(zonePath))
			zoneAttachmentPathDeleteList.add(zonePath);
		
		if (zoneAttachmentPathDeleteList.contains(zonePath))
		{
			deleteObject(attachmentPath);
			return false;
		}
		return true;
	}

	/**
	 * Reads the first znwTenants row for the tenant and scans its znwTenantZones list for a Zone
	 * equal to the given zone; a missing tenant row or a missing list yields false.
	 */
	private boolean inAllowedZones(String tenant, String zone) throws NwException
	{
		try (NwDbConnection conn = NwDbConnection.getConnection(nwSysUserCtx, BdmType.CLOUDAUTH, nwSysUserCtx.getZoneData()))
		{
			try (NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwSysUserCtx, tenantTableEntry)
				.setFilterCriteria(new Document("TenantID", tenant))
				.setFieldTypeMap(Map.of("TenantID", NwDataFieldType.TEXT))
				.setStreamMode(true).build().execute(conn))
			{
				if (resultSet.hasNext())
				{
					Document doc = resultSet.next();
					List<Document> allowedZones = doc.getDocumentList("znwTenantZones"); 
					if (allowedZones != null)
						for (Document tenantZone : allowedZones)
							if (StringUtils.equals(tenantZone.getString("Zone"), zone))
								return true;
				}
				return false;
			}
		}
	}

	/**
	 * Patches every attachments row whose OwningSchema equals the table to Status DeleteMark with
	 * the current date, then commits; in draft mode it does nothing, though the caller still lists
	 * the table path in results.
	 */
	private void markForDelete(NwContext specificContext, String table) throws NwException
    {
		if (!draftMode)
		{
			Document updateDoc = new Document("Status", "DeleteMark")
	        		.append("AttachmentDeleteDate", NwDateUtils.toISOSimpleDateNow());
	        Map<String, NwDataFieldType> fieldMap = Map.of("OwningSchema", NwDataFieldType.TEXT);
	        							
			try (NwDbConnection updateConn = NwDbConnection.getConnection(specificContext, AttachmentConstants.ATTACHMENTS_TABLE_ENTRY.getValue(), specificContext.getZoneData()))
	        {
				new NwDbUpdateStatementLowLevelBuilder(specificContext, AttachmentConstants.ATTACHMENTS_TABLE_ENTRY, updateDoc)
	        	.setPatchMode(true).setFilterCriteriaAndFieldMap(new Document("OwningSchema", table), fieldMap)
	        	.build().execute(updateConn);
				updateConn.commit();
	        }
		}
    }

    /**
     * Every S3 deletion in the crawl goes through this method, so draft mode skips all of them.
     */
    private void deleteObject(String path)
    {
    	if (!draftMode)
    		s3client.deleteObject(bucket, path);
    }

    /**
     * Returns the Zone value of the first znwZones row whose Zone matches, or null when there is
     * none; the caller treats null and empty alike.
     */
    private String refetchZone(String zonePath) throws NwException
    {
    	Document zoneQuery = new Document("Zone", zonePath);
    	try (NwDbConnection conn = NwDbConnection.getConnection(nwSysUserCtx, BdmType.CLOUDAUTH,
                nwSysUserCtx.getZoneData()); NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwSysUserCtx, zoneTableEntry)
            .setFilterCriteria(zoneQuery)
            .setFieldTypeMap(Map.of("Zone", NwDataFieldType.TEXT))
            .setStreamMode(true)
            .build().execute(conn))
        {
            if (resultSet.hasNext())
            {
                Document doc = resultSet.next();
                return doc.getString("Zone"); 
            }
            else
                return null;
        }
    }
    
    
    /**
     * Queries the tenant core TableSchemas table in the tenant's own context; any row for the
     * table counts as existing.
     */
    private static boolean tableExists(NwContext specificContext, String table) throws NwException
    {
        try (NwDbConnection conn = NwDbConnection.getConnection(specificContext, BdmType.TENANTCORE, specificContext.getZoneData());
        		NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(specificContext, schemaTableEntry)
											    	.setFilterCriteria(new Document("TableSchema", table))
											        .setFieldTypeMap(Map.of("TableSchema", NwDataFieldType.TEXT))
											        .setStreamMode(true)
											        .build().execute(conn))
        {
            return resultSet.hasNext();
        }
    }

    /**
     * Any znwTenants row with this TenantID counts as existing.
     */
    private boolean tenantExists(String tenant) throws NwException
    {
        try (NwDbConnection conn = NwDbConnection.getConnection(nwSysUserCtx, BdmType.CLOUDAUTH,
                nwSysUserCtx.getZoneData()); NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwSysUserCtx, tenantTableEntry)
            .setFilterCriteria(new Document("TenantID", tenant))
            .setFieldTypeMap(Map.of("TenantID", NwDataFieldType.TEXT))
            .setStreamMode(true)
            .build().execute(conn))
        {
            return resultSet.hasNext();
        }
    }

    private boolean zoneExists(String zone) throws NwException
    {
        Document zoneQuery = new Document("AttachmentPath", zone);
        try (NwDbConnection conn = NwDbConnection.getConnection(nwSysUserCtx, BdmType.CLOUDAUTH,
                nwSysUserCtx.getZoneData()); NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwSysUserCtx, zoneTableEntry)
            .setFilterCriteria(zoneQuery)
            .setFieldTypeMap(Map.of("AttachmentPath", NwDataFieldType.TEXT))
            .setStreamMode(true)
            .build().execute(conn))
        {
            return resultSet.hasNext();
        }
    }

    /**
     * Output order is the draft marker, zone paths, tenants, table paths, bad zones and then
     * errors; order within each group follows HashSet iteration and is unspecified, except that
     * errors keep insertion order.
     */
    private void processResultsList()
    {
        if (draftMode)
        	results.add("Draft mode: " + draftMode);
    	
    	for (String zone : zoneAttachmentPathDeleteList)
    		results.add("Zone Attachment Path - " + zone);
        
        for (String tenant : tenantDeleteList)
        	results.add("Tenant - " + tenant);
    	
        for (String tablePath : tablePathDeleteList)
        	results.add("Table Path - " + tablePath);
        
        for (String zone : zoneDeleteList)
        	results.add("Bad Zone - " + zone);

        for (String error : errors)
        	results.add("Error - " + error);
    }
}
