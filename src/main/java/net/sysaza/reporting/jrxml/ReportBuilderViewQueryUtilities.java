package net.sysaza.reporting.jrxml;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.ViewFieldStr;
import net.sysaza.dataaccess.ViewInformation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.query.NwReportDataShape;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * View specific helpers for report builder query generation.
 */
public class ReportBuilderViewQueryUtilities {

  private ReportBuilderViewQueryUtilities() {
  }
  
  public static boolean checkIfView(final NwContext nwCtx, final String reportTable) {
    final BdmProcessor bdm = ProcessorUtilities.createBdmProcessor(nwCtx, reportTable);
    return bdm.isView();
  }

  /**
   * Stores on each report field, under "ViewSourceTable", the source table of the view that the field comes from.
   * If the view's source table is a join, each field is matched by its base name against the view's fields.
   */
  static void assignViewFieldsToTables(final NwContext nwCtx, final String viewName, @NonNull final ReportBuilderGenerator<?> generator) {
    final BdmProcessor viewBdm = ProcessorUtilities.createBdmProcessor(nwCtx, viewName);
    final ViewInformation viewInformation = viewBdm.getViewInformation();
    // Nothing is assigned when the table is not a view or has no view information; callers then
    // find no "ViewSourceTable" on the fields.
    if (!viewBdm.isView() || viewInformation == null) {
      return;
    }
    final Collection<Document> reportFields = generator.getFields();
    final BdmProcessor viewSourceTableBdm = ProcessorUtilities.createBdmProcessor(nwCtx, viewInformation.getSourceTable());
    if (!viewSourceTableBdm.isJoin()) {
      // With a single source table every field comes from that table.
      reportFields.forEach(field -> field.put("ViewSourceTable", viewSourceTableBdm.getbdmName()));
    } else {
      final List<ViewFieldStr> viewFieldStrs;
      try {
        viewFieldStrs = viewInformation.expandViewFieldDataItemGroups(nwCtx);
      } catch (final NwException ex) {
        throw new NwReportingRuntimeException(ex, ReportBuilderErrorCode.ERROR_BUILDING_VIEW_FIELDS, viewBdm.getbdmName());
      }
      // Match the fields that are being requested (defined in generator.getFields()) with the fields defined in the view.
      for (final Document field : reportFields) {
        @SuppressWarnings("null")
        final String baseFieldName = field.getString("name").split("_")[0];
        // When several view fields share the base name, the first in the expanded list wins.
        final Optional<ViewFieldStr> sourceFieldStr = viewFieldStrs.stream().filter(vf -> StringUtils.equals(vf.getField(), baseFieldName)).findFirst();
        if (sourceFieldStr.isEmpty()) {
          // A field with no matching view field fails the whole report instead of being skipped.
          throw new NwReportingRuntimeException(ReportBuilderErrorCode.VIEW_FIELD_REFERENCE_NOT_IN_TABLE, field.getString("name", ""), viewName);
        }
        field.put("ViewSourceTable", sourceFieldStr.get().getTable());
      }
    }
  }
  
  /**
   * Adds the view's data shape, filter and sort to the report json.
   *  
   * @throws NwSysDataUtilsException if the data shape cannot be converted
   */
  static void preProcessView(final NwContext nwCtx, final ViewInformation viewInformation, final Document reportJson) throws NwSysDataUtilsException {
    // No view information means nothing is added, and "nwQueryObjectView" stays absent.
    if (viewInformation == null) {
      return;
    }
    
    final String viewSourceTableName = viewInformation.getSourceTable();
    final BdmProcessor viewSourceBdm = ProcessorUtilities.createBdmProcessor(nwCtx, viewSourceTableName);
    // The view shape is derived from "nwQueryObject", which must be present; a missing document
    // fails with a NullPointerException here.
    final NwReportDataShape dataShape = NwDataUtils.documentToObject(NwReportDataShape.class, reportJson.getDocument("nwQueryObject").getDocument("dataShape"));
    if(viewSourceBdm.isJoin()){
      ProcessorUtilities.convertQueryObjectDataShapeToJoin(viewSourceBdm, dataShape);
    } else{
      dataShape.setName(viewSourceTableName);
    }
    
    final Document viewDataShape = NwDataUtils.objectToDocument(dataShape);
    reportJson.put("nwQueryObjectView", new Document("dataShape", viewDataShape));
  
    final Document viewFilter = viewInformation.getFilter();
    // Assumes getFilter never returns null; only a non-empty filter is stored.
    if (!viewFilter.isEmpty()) {
      reportJson.put("ViewFilter", viewFilter);
    }
    final List<String> viewSort = viewInformation.getSort();
    if(CollectionUtils.isNotEmpty(viewSort)){
      reportJson.put("ViewSort", viewSort);
    }
  }
  
  /**
   * Returns the name of the data shape stored under "nwQueryObjectView".
   */
  static String getPrimarySourceTableForView(final ReportBuilderGenerator<?> generator) {
    final Document json = generator.getJson();
    // Requires preProcessView to have stored "nwQueryObjectView"; otherwise this throws a
    // NullPointerException.
    final Document dataShape = json.getDocument("nwQueryObjectView").getDocument("dataShape");
    return dataShape.getString("name");
  }
}
