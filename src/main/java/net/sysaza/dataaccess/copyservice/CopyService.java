package net.sysaza.dataaccess.copyservice;

import java.util.Set;

import net.sysaza.dataaccess.copyservice.exceptions.NwAppCopyException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Entry point for record copy operations.
 */
public interface CopyService {

  /**
   * Each call builds a new implementation instance; nothing is cached.
   */
  static CopyService getService() {
    return new CopyServiceImpl();
  }

  /**
   * Performs copy operation for a single record
   *
   * @param ctx NwContext context
   * @param appName Application Name of the copy operation
   * @param tableName Table of the record that needs to be copied
   * @param recordId Mongo ID of the record that needs to be copied
   * @param detailTables Names of the details apps that need to be copied
   * @param triggerLbs flag to enable the LBs
   * @param options A document specifying copy options. Some blueprints may not have the necessary
   * available fields. This must be checked beforehand through a call to
   * {@link #isLiveCopy(NwContext, String, Set, int)}
   * @return the id of the newly created record
   * @throws NwException in case of error during copy
   */
  @NonNull String executeCopy(
      @NonNull final NwContext ctx,
      final String appName,
      @NonNull final String tableName,
      @NonNull final String recordId,
      final Set<String> detailTables,
      final boolean triggerLbs,
      final Document options)
      throws NwException;

  /**
   * Validates the details of a copy request.
   *
   * @param ctx NwContext context
   * @param appName Application Name of the copy operation
   * @param tableName Table of the copy operation
   * @param options A document specifying copy options
   * @return A set of fields that will not be included in copy operations
   * @throws NwException in case of error during copy validations
   */
  @NonNull Set<String> validateCopyRequest(
      @NonNull final NwContext ctx,
      final String appName,
      @NonNull final String tableName,
      final Document options)
      throws NwException;

  /**
   * Returns true if copying the blueprint (specified by the blueprint ID) is a live vs a template
   * operation.
   *
   * @param ctx NwContext context
   * @param blueprintId blueprint to check
   * @param unavailableFields fields that will not be processed by the copy
   * @param copyType type of the copy
   * @return true in case of a live copy operation
   * @throws NwAppCopyException in case of error
   */
  boolean isLiveCopy(
      NwContext ctx, String blueprintId, Set<String> unavailableFields, int copyType)
      throws NwAppCopyException;

  /**
   * Clears the "clear-on-copy" fields on a record. If an error is encountered, a {@link NwException}
   * is thrown
   *
   * @param ctx context object
   * @param appName the application that we're clearing the fields for
   * @param tableName the table of the record
   * @param recordId id of the record
   * @param recordToCopy record to read the settings fields
   * @throws NwException in case of any error
   */
  void clearOnCopy(
      @NonNull NwContext ctx,
      @NonNull String appName,
      @NonNull String tableName,
      @NonNull String recordId,
      Document recordToCopy)
      throws NwException;

  /**
   * Creates a copy of an existing record as per the Recurring type
   *
   * @param ctx NwContext context
   * @param appName Application Name of the copy operation
   * @param tableName Table of the record that needs to be copied
   * @param recordToCopy the record that needs to be copied
   * @throws NwException in case of error during copy
   * @return the results of the template instantiation
   */
  TemplateInstantiationResults copyForRecurringTemplates(
      @NonNull final NwContext ctx,
      @NonNull final String appName,
      @NonNull final String tableName,
      final Document recordToCopy)
      throws NwException;
}
