/*
 * Checks that the data-migration refresh scripts stored in the MigrationUtility table are
 * configured consistently for the context's zone and tenant. validate() loads six named scripts in
 * a fixed order. For every data-copy entry it runs up to two checks: one on the Clear Target, Copy
 * Data and Replace Tenant Stripe flags, and one on the source table's BDM type or sparse
 * (metadata) status. A missing script, or any check that returns a non-empty message, ends the run
 * with an AssertionError naming the script, so later scripts are not checked.
 */
package net.sysaza.dataaccess.testsuite;

import java.util.Set;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.migration.metadata.DataCopySub;
import net.sysaza.migration.metadata.MigrationUtilityMain;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.function.NwFunction;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class ValidateMigrationRefreshScriptTests {
	
	/**
	 * Each name must match a MigrationName value in the MigrationUtility table, and each is
	 * checked by one validate method below.
	 */
	static final String TENANT_SCRIPT = "Server Test Run Load Script A (Tenant)";
	static final String CORE_SCRIPT = "Server Test Run Load Script A (Core)";
	static final String CLOUD_SCRIPT = "Server Test Run Load Script A (Cloud)";
	static final String METADATA_SCRIPT = "Server Test Run Load Script A (Metadata)";
	static final String CLEAN_SCRIPT = "Server Test Run Load Script A (Clean)";
	static final String BASE_SCRIPT = "Server Test Run Load Script A (Base Only)";
	
	/**
	 * Accepted BDM types for the Core and Cloud scripts; a table whose type is outside the set
	 * gets WRONG_TYPE_MESSAGE.
	 */
	private static final Set<BdmType> CORE_TABLES = Set.of(BdmType.TENANTCORE, BdmType.COREADMIN, BdmType.TENANTCOREADMIN); 
	private static final Set<BdmType> CLOUD_TABLES = Set.of(BdmType.CLOUDAUTH, BdmType.CLOUDCOREADMIN, BdmType.CLOUDTENANTADMIN, BdmType.CLOUDADMIN);
	/**
	 * Arguments are the table name, the type the script expects, and the table's actual type.
	 */
	private static final String WRONG_TYPE_MESSAGE = "Table %1$s is not a %2$s Table. Please add the table to the correct refresh script for type %3$s.";

	private final NwContext nwCtx;

	ValidateMigrationRefreshScriptTests(NwContext nwCtx)
	{
		this.nwCtx = nwCtx;
	}
	/**
	 * Validate data migration scripts.
	 * @throws NwException
	 */
	public void validate() throws NwException
	{
		// Each failure throws, so the first bad script stops the run and the scripts after it are
		// not validated.
		validateTenant();
		validateCore();
		validateCloud();
		validateMetadata();
		validateClear();
		validateBaseOnly();
	}

	private void validateTenant() throws NwException
	{
		// Tenant entries need all three copy flags and a source table of exactly TENANT type;
		// returning null means the table passes.
		validate(TENANT_SCRIPT, this::validateDefaultDataCopyFlags, bdm -> 
			(bdm.getBdmType() == BdmType.TENANT) ? null : String.format(WRONG_TYPE_MESSAGE, bdm.getbdmName(), "TENANT", bdm.getBdmType()));
	}
	
	private void validateCore() throws NwException
	{
		validate(CORE_SCRIPT, this::validateDefaultDataCopyFlags, bdm -> {
			// Type is checked before sparseness, so a sparse table of a non-core type gets the
			// wrong-type message, not the metadata one.
			if (!CORE_TABLES.contains(bdm.getBdmType()))
				return String.format(WRONG_TYPE_MESSAGE, bdm.getbdmName(), "CORE", bdm.getBdmType());
			else if (bdm.isSparseTable())
				return "Table "+bdm.getbdmName()+" is metadata and must be added to the Metadata script.";
			return null;
		});
	}

	private void validateCloud() throws NwException
	{
		validate(CLOUD_SCRIPT, this::validateDefaultDataCopyFlags, bdm -> {
			// Uses the same two-step check as the Core script, but against CLOUD_TABLES.
			if (!CLOUD_TABLES.contains(bdm.getBdmType()))
				return String.format(WRONG_TYPE_MESSAGE, bdm.getbdmName(), "CLOUD", bdm.getBdmType());
			else if (bdm.isSparseTable())
				return "Table "+bdm.getbdmName()+" is metadata and must be added to the Metadata script.";
			return null;
		});
	}

	private void validateMetadata() throws NwException
	{
		validate(METADATA_SCRIPT, this::validateDefaultDataCopyFlags, bdm -> {
			// Any BDM type is accepted here as long as the table is sparse; the type appears only
			// in the error text.
			return (bdm.isSparseTable()) ? null: "Table "+bdm.getbdmName()+" is not metadata. Please add to correct refresh script for type "+bdm.getBdmType()+".";
		});
	}

	private void validateClear() throws NwException
	{
		// Only the flags are checked and no table validator is passed, so no BdmProcessor is
		// built. For example, Clear Target true with the other two false passes, while Copy Data
		// true fails before Clear Target is looked at.
		validate(CLEAN_SCRIPT, dataCopy -> {
				if (dataCopy.getCopyData() || dataCopy.getReplaceStripe())
					return "Table "+dataCopy.getFromTable()+" has Copy Data or Replace Tenant Stripe selected. Clean Script can only have Clear Target selected.";
				else if (!dataCopy.getClearTarget())
					return "Table "+dataCopy.getFromTable()+" does not have Clear Target selected.";
				return null;
			}, null);
	}

	private void validateBaseOnly() throws NwException
	{
		validate(BASE_SCRIPT, dataCopy -> {
				// Needs Clear Target and Copy Data true with Replace Tenant Stripe false. For
				// example, true/true/false passes, while true/true/true fails on the second
				// branch.
				if (!dataCopy.getClearTarget() || !dataCopy.getCopyData() )
					return "Table "+dataCopy.getFromTable()+" does not have Clear Target or Copy Data set to true.";
				else if (dataCopy.getReplaceStripe())
					return "Table "+dataCopy.getFromTable()+" has Replace Tenant Stripe selected.";
				return null;
			}, null);
	}

	private MigrationUtilityMain getMigration(String migrationName) throws NwException 
	{
	     // Only the first record matching MigrationName is used; any further records with the same
	     // name are not read.
	     NateRecord nateRecord = NateService.getService().createFetchOperation(nwCtx, new FetchSpecification.Builder()
	                .setTable("MigrationUtility")
	                .setFilterCriteria(new Document("MigrationName", migrationName))
	                .build()).findFirst().orElse(null);
	     // A missing script is reported as an AssertionError, the same way as a bad table.
	     if (nateRecord == null)
	     {
	    	throw new AssertionError("Refresh Script "+migrationName+" does not exist in "+nwCtx.getZone()+" for tenant "+nwCtx.getTenant());  
	     }
	     return MigrationUtilityMain.fromDoc(nateRecord.getDataDocument());     
	}
	
	/**
	 * Either validator may be null to skip that check. For each entry the flag check runs before
	 * the table check, and a BdmProcessor is created only when bdmVal is given.
	 */
	private void validate(String scriptName, NwFunction<DataCopySub, String> dataCopyVal, NwFunction<BdmProcessor, String> bdmVal) throws NwException
	{
		for (DataCopySub dataCopy : getMigration(scriptName).getDataCopy())
		{
			if (dataCopyVal != null)
			{
				validateMessage(scriptName, dataCopyVal.apply(dataCopy));
			}
			if (bdmVal != null)
			{
				BdmProcessor bdm  = BdmProcessor.createBdmProcessor(nwCtx, dataCopy.getFromTable());
				validateMessage(scriptName, bdmVal.apply(bdm));
			}				
		}
	}

	private void validateMessage(String scriptName, String message) throws NwRuntimeException {
		// A null or empty message means the check passed; any other message becomes an
		// AssertionError prefixed with the script name.
		if (StringUtils.isNotEmpty(message))
		throw new AssertionError("Invalid table in refresh script "+scriptName+". "+message);
	}
	/*Clear Target, Copy Data, and Replace Tenant Stripe must all be selected.
	 * */
	private String validateDefaultDataCopyFlags(DataCopySub dataCopy) {
		// Returns the message if any one of the three flags is false. For example, Clear Target
		// and Copy Data true with Replace Tenant Stripe false fails.
		if (!dataCopy.getReplaceStripe() || !dataCopy.getClearTarget() || !dataCopy.getCopyData())
		return "Table "+dataCopy.getFromTable()+" does not have Clear Target, Copy Data, and Replace Tenant Stripe selected.";
		return null;
	}
	
	
}
