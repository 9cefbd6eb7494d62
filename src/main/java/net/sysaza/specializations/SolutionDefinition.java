package net.sysaza.specializations;

import java.util.Collection;
import java.util.Map;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Represents solution configuration and other related details. */
public interface SolutionDefinition {

  /**
   * Returns whether the solution is the default solution.
   *
   * @return whether the solution is the default solution.
   */
  boolean isDefault();

  /**
   * Returns solution name.
   *
   * @return solution name
   */
  String getName();

  /**
   * Returns activation email.
   *
   * @return the activation email
   */
  String getActivationEmail();

  /** Returns all solution families of this Solution. */
  Collection<String> getSolutionFamilies();

  /** Returns all menu pages of this Solution. */
  Collection<String> getMenuPages();

  /** Returns the tenant that owns the Solution metadata. */
  String getTenant();

  /** Returns the system group of the solution. */
  String getSystemGroup();

  /** Returns the product module of the solution. */
  String getProductModule();

  /**
   * Converts a Document into a SolutionDefinition object.
   *
   * @param nwCtx nwContext of the caller
   * @param solutionDoc The Document to be converted.
   * @return SolutionDefinition the final object.
   * @exception NwSysDataUtilsException Any problems with the conversion
   */
  static SolutionDefinition documentToObject(@NonNull NwContext nwCtx, @NonNull Document solutionDoc)
      throws NwSysDataUtilsException {
    // Delegates to the implementation, which runs the post-deserialization hook so families and
    // menu pages are filled.
    return SolutionDefinitionImpl.documentToObject(nwCtx, solutionDoc);
  }

  /**
   * Convenience method to load a solution for interactions.
   *
   * @param ctx the NwContext
   * @param name the name of the solution to retrieve
   * @return the requested {@link SolutionDefinition} or null if not found
   */
  static @Nullable SolutionDefinition getSolution(@NonNull NwContext ctx, @NonNull String name) {
    // Same lookup as loadViaName; both go through the per-tenant, per-core-schema cache and return
    // null when loading fails.
    return SolutionDefinitionImpl.loadViaName(ctx, name);
  }

  /**
   * Returns all default solutions.
   *
   * @param ctx the context of the user
   * @return the default solutions
   */
  static Collection<SolutionDefinition> getDefaultSolutions(@NonNull NwContext ctx) {
    // Result is cached per core schema only, so every tenant on the same core schema gets the same
    // set.
    return SolutionDefinitionImpl.getDefaultSolutions(ctx);
  }

  /**
   * Queries and returns the tenants explicit Solution Definitions. These may exist within other tenants.
   *
   * @param tenantCtx the tenant context
   * @return the solutions owned by the provided tenant
   * @throws NwException if code cannot retrieve the solution information correctly
   */
  static Collection<SolutionDefinition> getTenantOwnedSolutions(@NonNull NwBasicContext tenantCtx)
      throws NwException {
    // Always queries the table directly, bypassing the cache, and keeps only rows whose tenant
    // stripe equals the caller's tenant.
    return SolutionDefinitionImpl.getTenantOwnedSolutions(tenantCtx);
  }

  /**
   * Drops both the per-name cache and the default-solutions cache.
   */
  static void clearCache() {
    SolutionDefinitionImpl.clearAll();
  }

  /** Returns the table name of the database table used to store the metadata for this class. */
  static String getTableName() {
    return SolutionDefinitionImpl.getTableName();
  }

  /** Returns the table type of the database table used to store the metadata for this class. */
  static BdmType getTableType() {
    return SolutionDefinitionImpl.getTableType();
  }

  /**
   * Returns the table, table type entry for the database table used to store the metadata for this class.
   */
  static Map.Entry<String, BdmType> getTableEntry() {
    return SolutionDefinitionImpl.getTableEntry();
  }

  /** Returns the map of field keys to data types for this data class. */
  static Map<String, NwDataFieldType> getFieldTypeMap() {
    // Built once by reflection over the data-field annotations of the implementation class.
    return SolutionDefinitionImpl.getFieldTypeMap();
  }

  /**
   * Convenience method to load a solution for interactions.
   *
   * @param ctx the NwContext
   * @param name the name of the solution to retrieve
   * @return the requested {@link SolutionDefinition} or null if not found
   */
  static @Nullable SolutionDefinition loadViaName(@NonNull NwContext ctx, @NonNull String name) {
    return SolutionDefinitionImpl.loadViaName(ctx, name);
  }
}
