package net.sysaza.nwdb.jdbc;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * Determines which schema to use when generating SQL statements
 */
public class SchemaFinder {

  /**
   * Static helpers only; the private constructor prevents instances.
   */
  private SchemaFinder() {

  }

  /**
   * Generate the audit or archive schemas based on the current schema name and table type
   * @param schema the original schema
   * @param type table type
   * @return schema
   */
  private static String getSchemaFromGive(String schema, BdmType type) {
    // Only the suffix is chosen here; the base schema was already picked by type in getSchema.
    // Types not listed, including the CLOUDNATE types, get no suffix. Example: base "acme" with
    // TENANT_AUDIT gives "acme_audit".
    switch (type) {
      case CLOUDAUTH_AUDIT:
      case CLOUDAUTHCORE_AUDIT:
      case TENANT_AUDIT:
      case CLOUDADMIN_AUDIT:
      case CLOUDTENANTADMIN_AUDIT:
      case CLOUDCOREADMIN_AUDIT:
      case COREADMIN_AUDIT:
      case TENANTCORE_AUDIT:
      case TENANTCOREADMIN_AUDIT:
        return schema + "_audit";
        
      case CLOUDAUTH_ARCHIVE:
      case CLOUDAUTHCORE_ARCHIVE:
      case TENANT_ARCHIVE:
      case CLOUDADMIN_ARCHIVE:
      case CLOUDTENANTADMIN_ARCHIVE:
      case CLOUDCOREADMIN_ARCHIVE:
      case COREADMIN_ARCHIVE:
      case TENANTCORE_ARCHIVE:
      case TENANTCOREADMIN_ARCHIVE:
        return schema + "_archive";
      default:
        return schema;
    }
  }
  
  /**
   * Generates the appropriate schema name for specific table type
   * 
   * @param nwCtx nwCtx current nw context
   * @param type table type
   * @return String schema name
   * @throws NwException sys if the type is null
   */
  public static String getSchema(NwContext nwCtx, BdmType type) throws NwException {
    
   // Every call to getZoneData() and its detail getters must return non-null, or this throws a
   // NullPointerException before the type is checked.
   return getSchema(nwCtx.getZoneData().getDbDetlsCloudAuth().getCloudAuthSchema(), 
       nwCtx.getZoneData().getDbDetlsCloudRelease().getCloudSchema(),
        nwCtx.getZoneData().getDbDetls().getDbSchema(), 
        nwCtx.getZoneData().getDbDetls().getCoreSchema(), 
        nwCtx.getZoneData().getDbDetls().getCloudCentral(), type);
    
  }

  /**
   * Generates the appropriate schema name for specific table type
   * 
   * @param connIn
   *          NwDBConnection
   * @param type
   *          table type
   * @return String return appropriate schema
   * @throws NwException
   *           if the type is null
   */
  public static String getSchema(NwDbConnection connIn, BdmType type) throws NwException {
    
    return getSchema(connIn.getCloudAuthSchema(), connIn.getCloudSchema(), connIn.getMainDbSchema(), connIn.getCoreDbSchema(),
        connIn.getCloudCentralSchema(), type);
    
  }

  /**
   * Picks the schema for the table type from the given schema names; returns "INVALID_SCHEMA" when
   * the picked schema is empty
   */
  public static String getSchema(String cloudAuthSchema, String cloudReleaseSchema, String mainSchema, String coreSchema, String centralSchema,
      BdmType type) throws NwException {
    String schema;

    // Type is checked first so a null type gives INVALID_NULL_TYPE rather than a
    // NullPointerException from the switch in getSchemaFromGive.
    if (type == null) {
      throw new NwSysJDBCException(NwSysJDBCException.ErrorCode.INVALID_NULL_TYPE);
    } 
    
    // CLOUDNATE types return early and add their own suffix, skipping the empty check below, so an
    // empty central schema comes back as "", "_audit" or "_archive" rather than "INVALID_SCHEMA".
    if (type == BdmType.CLOUDNATE) {
      return centralSchema;
    }else if (type == BdmType.CLOUDNATE_AUDIT) {
      return centralSchema + "_audit";
    }else if (type == BdmType.CLOUDNATE_ARCHIVE) {
      return centralSchema + "_archive";
    }
    

    if (type == BdmType.TENANTCORE || type == BdmType.TENANTCOREADMIN || type == BdmType.COREADMIN 
    		|| type == BdmType.TENANTCORE_AUDIT || type == BdmType.TENANTCOREADMIN_AUDIT || type == BdmType.COREADMIN_AUDIT
    		|| type == BdmType.TENANTCORE_ARCHIVE || type == BdmType.TENANTCOREADMIN_ARCHIVE || type == BdmType.COREADMIN_ARCHIVE) {
      // Core types fall back to the main schema when no core schema is configured; null and ""
      // both count as empty.
      if (!StringUtils.isEmpty(coreSchema)) {
        schema = coreSchema;
      } else {
        schema = mainSchema;
      }

    } else if (type == BdmType.TENANT || type == BdmType.TENANT_AUDIT || type == BdmType.TENANT_ARCHIVE || type == BdmType.NOTYPE){

        // NOTYPE shares the main schema with TENANT; getSchemaFromGive leaves it unsuffixed.
        schema = mainSchema;
    }else if (type == BdmType.CLOUDAUTH || type == BdmType.CLOUDAUTH_AUDIT || type == BdmType.CLOUDAUTH_ARCHIVE || type == BdmType.CLOUDAUTHCORE || type == BdmType.CLOUDAUTHCORE_AUDIT || type == BdmType.CLOUDAUTHCORE_ARCHIVE) {
      schema = cloudAuthSchema;
    } else{
    	//All other types use the cloud release schema
    	schema = cloudReleaseSchema;
    }

    // An empty picked schema yields the literal "INVALID_SCHEMA" rather than an exception, so the
    // SQL built from it fails later at the database.
    if (!StringUtils.isEmpty(schema)) {
      return getSchemaFromGive(schema, type);
    } else {
      return "INVALID_SCHEMA";
    }

  }
}
