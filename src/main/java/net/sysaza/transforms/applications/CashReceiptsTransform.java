/*
 * Re-baselines workflow data on cash-receipt header and detail records in the tenant database, run
 * as a logic block that returns its input record unchanged. execute hands the context to
 * executeTransform, which runs three passes by receipt type (misc, advanced deposits, customer
 * credits) and then one pass over live headers and one over live details. Each type pass streams
 * matching headers and, for each one, streams the details whose nwHeaderId equals the header's
 * nwId on the same connection. It edits each detail's znwWorkflowInstance subdocument in memory
 * and patches it back, filtered to the live row with that nwId. Every pass opens its own
 * connection and has its own catch, so an NwException in one pass logs a warning, adds an error
 * message to the active transform and lets the next pass run.
 */
package net.sysaza.transforms.applications;

import java.util.Arrays;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.extensions.ExtensionTableMessages;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The class declares no fields, so the only state between passes is what the database holds and
 * what each loop reads per record.
 */
@SuppressWarnings({"checkstyle:emptylineseparator","checkstyle:linelength","checkstyle:rightcurly"})
  public class CashReceiptsTransform extends LogicBlockBase {

	  // The driver record is only passed through: all the work is database writes made as side
	  // effects, and executeTransform returns the same document as the output record data.
	  @Override
	  
	  public @NonNull LogicBlockOutput execute(final LogicBlockInput logicBlockInput) {
	    final Document driverDoc = logicBlockInput.getInputRecordData();

	    // The context from getNwContext supplies the tenant connection for every query and update,
	    // plus the locale and tenant name used in the error messages.
	    return new LogicBlockOutputDefault.Builder()
	        .setOutputRecordData(executeTransform(this.getNwContext(), driverDoc)).build();
	  }
	  
	  // The order of calls matters. The type passes set WorkflowType and state on details first.
	  // The two live-table passes then re-query the tables, overwrite the workflow table and
	  // names, and clear instance ids on whatever the earlier passes left. Each pass catches only
	  // NwException, so any other exception leaves this method and skips every pass after it.
	  // inDoc is never read or changed.
	  public static Document executeTransform(final NwContext nwCtx, final Document inDoc) {

	        miscCashReceiptsTransform(nwCtx);
	        advancedDepositsCashReceiptsTransform(nwCtx);
	        customerCreditCashReceiptsTransform(nwCtx);
	        
	        // Re-point live header workflow instances at CashReceiptsHeader and clear their instance ids
	        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
	             NwDbQueryResultSet resultSetHeader = new NwDbQueryStatementHighLevelBuilder
	                        (nwCtx, "CashReceiptsHeader").setStreamMode(true)
	                        .setFilterCriteria(
	                                new Document("nwNateId", NateRecordType.LIVE_NATE_ID))
	                        .build()
	                        .execute(conn)) {
	           
	            // Only headers whose nwNateId is the live marker are streamed, and a header
	            // without a znwWorkflowInstance subdocument is left untouched.
	            while (resultSetHeader.hasNext()) {
	                final Document cashReceiptsHeaderRecord = resultSetHeader.next(); 
	                
	                if(cashReceiptsHeaderRecord.getDocument("znwWorkflowInstance") != null) {
	                    // The nwId is captured so the update below targets only this record's live
	                    // row.
	                    final String headerNwId = cashReceiptsHeaderRecord.getString("nwId");
	                    final Document headerZnwWorkflowInstance = 
	                            cashReceiptsHeaderRecord.getDocument("znwWorkflowInstance");
	                    
	                    // A header with no id key keeps no key. A present string id is overwritten
	                    // with null rather than removed, because Document.append stores the key
	                    // with a null value.
	                    if(headerZnwWorkflowInstance.getString("WorkflowInstanceId") != null) {
	                        headerZnwWorkflowInstance.append("WorkflowInstanceId", null);
	                    }
	                    
	                    // This is set unconditionally, so every live header that has a workflow
	                    // instance ends up naming CashReceiptsHeader as its workflow table.
	                    headerZnwWorkflowInstance.append("WorkflowTable", "CashReceiptsHeader");
	                    
	                    // getDocument returns the nested document the record already holds, so the
	                    // edits above are already in the record; re-appending puts the same object
	                    // back under the same key.
	                    cashReceiptsHeaderRecord.append("znwWorkflowInstance", headerZnwWorkflowInstance);
	                    
	                    // The whole record is sent in patch mode. The $and filter needs both the
	                    // live nwNateId and this nwId, so a non-live row with the same nwId does
	                    // not match.
	                    final NwDbUpdateStatementHighLevelBuilder builderHeader =
	                            new NwDbUpdateStatementHighLevelBuilder(nwCtx, 
	                                    "CashReceiptsHeader", cashReceiptsHeaderRecord)
	                                .setPatchMode(true)
	                                .setFilterCriteria(
	                                        new Document("$and",
	                                            Arrays.asList(
	                                                new Document("nwNateId", NateRecordType.LIVE_NATE_ID), 
	                                                new Document("nwId", headerNwId))));
	                
	                    // One update per header is issued while the header stream is still open on
	                    // the same connection.
	                    builderHeader.build().execute(conn);
	                }
	                
	            }
	            
	        } catch (NwException ex) {
	            // Logging and reporting end only this pass. Control then goes on to the live
	            // detail pass below, and inDoc is still returned.
	            NwServerLogger.warning(
	                    () -> "Error executing Data Transform: CashReceiptsTransform. ", ex);
	            // The message is written to the running transform, as in every catch block in this
	            // class.
	            DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
	            message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
	            message.setTableName("Applications");
	            // The description is localized for the context's locale, with two arguments: the
	            // tenant name and the exception's localized text.
	            message.setDescription(NwMessageUtils.getLocalizedMessage(
	                    nwCtx.getLocale(), 
	                    ExtensionTableMessages.ERROR_FETCHING_TENANT_ZONES.getErrorType(),
	                    ExtensionTableMessages.ERROR_FETCHING_EXT_APPS.getResourceBundleKey(), 
	                    new String[] {nwCtx.getTenant(), ex.getLocalizedMessage()}));
	            message.insertToActiveTransform(nwCtx);
	        }
	        
	        // Point live detail workflow instances at the detail workflow and reset stale state
	        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
	             NwDbQueryResultSet resultSetHeader = new NwDbQueryStatementHighLevelBuilder
	                        (nwCtx, "AppliedCashReceiptsDetail").setStreamMode(true)
	                        .setFilterCriteria(
	                                new Document("nwNateId", NateRecordType.LIVE_NATE_ID))
	                        .build()
	                        .execute(conn)) {
	           
	            // This pass streams live AppliedCashReceiptsDetail rows, although the resource
	            // variable reuses the header pass's name. Details without a workflow instance are
	            // skipped.
	            while (resultSetHeader.hasNext()) {
	                final Document cashReceiptsDetailRecord = resultSetHeader.next(); 
	                
	                if(cashReceiptsDetailRecord.getDocument("znwWorkflowInstance") != null) {
	                    // The nwId keys the patch filter, as it does for headers.
	                    final String detailNwId = cashReceiptsDetailRecord.getString("nwId");
	                    final Document detailZnwWorkflowInstance = 
	                            cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");
	                    // These four keys are overwritten on every live detail that has a workflow
	                    // instance, whatever WorkflowType the type passes gave it.
	                    detailZnwWorkflowInstance.append("WorkflowTable", "AppliedCashReceiptsDetail");
	                    detailZnwWorkflowInstance.append("WorkflowName", "AppliedCashReceiptsDetailWF");
	                    detailZnwWorkflowInstance.append("WorkflowStateLookup", "Cash Receipts Detail Workflow Status");
	                    detailZnwWorkflowInstance.append("WorkflowStateTypeLookup", "Cash Receipts Detail Workflow State Types");
	                    
	                    // A stored error object is dropped only when the state is neither ERR nor
	                    // the state type ACTIVE; a null state or state type counts as neither.
	                    if(detailZnwWorkflowInstance.getDocument("WorkflowErrorObject") != null
	                            && !"ERR".equals(detailZnwWorkflowInstance.getString("WorkflowCurrentState"))
	                            && !"ACTIVE".equals(detailZnwWorkflowInstance.getString("WorkflowCurrentStateType"))) {
	                        // For example, a detail in state NEW with type INIT loses its error
	                        // object. State ERR keeps it whatever the type, and type ACTIVE keeps
	                        // it whatever the state.
	                        detailZnwWorkflowInstance.append("WorkflowErrorObject", null);
	                    }
	                    
	                    // This runs after the error-object check and follows the header rule: only
	                    // a present string id is replaced with null.
	                    if(detailZnwWorkflowInstance.getString("WorkflowInstanceId") != null) {
	                        detailZnwWorkflowInstance.append("WorkflowInstanceId", null);
	                    }
	                    
	                    // The nested document is already the record's own, so this append keeps
	                    // the edits above in the record that gets sent.
	                    cashReceiptsDetailRecord.append("znwWorkflowInstance", detailZnwWorkflowInstance);
	                    
	                    // The patch is keyed on the live nwNateId plus nwId, the same filter shape
	                    // as in the header pass.
	                    final NwDbUpdateStatementHighLevelBuilder builderHeader =
	                            new NwDbUpdateStatementHighLevelBuilder(nwCtx, 
	                                    "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
	                                .setPatchMode(true)
	                                .setFilterCriteria(
	                                        new Document("$and",
	                                            Arrays.asList(
	                                                new Document("nwNateId", NateRecordType.LIVE_NATE_ID), 
	                                                new Document("nwId", detailNwId))));
	                
	                    // Each matching detail gets exactly one write in this pass, made while the
	                    // detail stream is still open.
	                    builderHeader.build().execute(conn);
	                }
	                
	            }
	            
	        } catch (NwException ex) {
	            // This is the last pass, so after the warning and message only the return below
	            // remains.
	            NwServerLogger.warning(
	                    () -> "Error executing Data Transform: CashReceiptsTransform. ", ex);
	            DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
	            message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
	            message.setTableName("Applications");
	            message.setDescription(NwMessageUtils.getLocalizedMessage(
	                    nwCtx.getLocale(), 
	                    ExtensionTableMessages.ERROR_FETCHING_TENANT_ZONES.getErrorType(),
	                    ExtensionTableMessages.ERROR_FETCHING_EXT_APPS.getResourceBundleKey(), 
	                    new String[] {nwCtx.getTenant(), ex.getLocalizedMessage()}));
	            message.insertToActiveTransform(nwCtx);
	        }
	        
	      // The input document is returned as received, whether or not any pass failed.
	      return inDoc;
	  }

	  /**
	   * Base-lining Misc Cash Receipts workflow
	   * @param nwCtx - nw context that holds tenant name/id etc
	   */
  public static void miscCashReceiptsTransform(final NwContext nwCtx) {
      
      // The header query filters only on CashReceiptType CRMisc, with no live nwNateId condition,
      // so every stored header of that type is visited.
      try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
           NwDbQueryResultSet resultSetHeader = new NwDbQueryStatementHighLevelBuilder
                      (nwCtx, "CashReceiptsHeader")
                      .setStreamMode(true)
                      .setFilterCriteria(
                              new Document("CashReceiptType", "CRMisc"))
                      .build()
                      .execute(conn)) {
          
          // Headers are processed one at a time, and each header's details are fully handled
          // before the next header is read.
          while (resultSetHeader.hasNext()) { 
              final Document cashReceiptsHeaderRecord = resultSetHeader.next();
              // This value is read before the workflow check because it keys the detail query
              // below.
              final String headerNwId = cashReceiptsHeaderRecord.getString("nwId");  
             
              // The type test repeats the query filter. The null test skips headers without a
              // workflow instance, whose details then stay unchanged.
              if(cashReceiptsHeaderRecord.getString("CashReceiptType").equals("CRMisc")
                      && cashReceiptsHeaderRecord.getDocument("znwWorkflowInstance") != null ) {
                  // Header state and state type are copied as read, null included. A header with
                  // no WorkflowCurrentState gives its details a null state rather than leaving
                  // theirs as they were.
                  final String headerCurrentState = cashReceiptsHeaderRecord.getDocument("znwWorkflowInstance").getString("WorkflowCurrentState");
                  final String headerCurrentStateType = cashReceiptsHeaderRecord.getDocument("znwWorkflowInstance").getString("WorkflowCurrentStateType");
                  
                  // This nested query runs on the same connection while the header stream is still
                  // open. It matches details only by nwHeaderId equal to the header's nwId, again
                  // with no live filter.
                  try (NwDbQueryResultSet resultSetDetail = new NwDbQueryStatementHighLevelBuilder
                      (nwCtx, "AppliedCashReceiptsDetail")
                      .setStreamMode(true)
                      .setFilterCriteria(
                              new Document("nwHeaderId", headerNwId))
                      .build()
                      .execute(conn)) {
                  
                  // As in the other passes, a detail without a workflow instance is skipped.
                  while (resultSetDetail.hasNext()) {
                      
                      final Document cashReceiptsDetailRecord = resultSetDetail.next();
                      if(cashReceiptsDetailRecord.getDocument("znwWorkflowInstance") == null) {
                          continue;
                      }
                      // The detail's nwId keys the patch below.
                      final String cashReceiptsDetailNwId = cashReceiptsDetailRecord.getString("nwId");
                      final Document znwWorkflowInstanceDetail =
                              cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");
                      // Every misc detail gets the same type and mirrors its header. For example,
                      // a header in state APP with type APPLIED sets each of its details to APP
                      // and APPLIED.
                      znwWorkflowInstanceDetail.append("WorkflowType", "CashReceiptsDetailMisc");
                      znwWorkflowInstanceDetail.append("WorkflowCurrentState", headerCurrentState);
                      znwWorkflowInstanceDetail.append("WorkflowCurrentStateType", headerCurrentStateType);
                      // The subdocument is put back on the record so the patch carries the three
                      // new values.
                      cashReceiptsDetailRecord.append("znwWorkflowInstance", znwWorkflowInstanceDetail);
                      
                      // The update filter, unlike the query, requires the live nwNateId, so only
                      // the live row with this nwId receives the patch.
                      final NwDbUpdateStatementHighLevelBuilder builder = new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                              "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
                          .setPatchMode(true)
                          .setFilterCriteria(new Document("$and",
                              Arrays.asList(new Document("nwNateId", NateRecordType.LIVE_NATE_ID), 
                                  new Document("nwId", cashReceiptsDetailNwId))));
                  
                  // One write is made per detail, inside both the detail loop and the header loop.
                  builder.build().execute(conn);
                      
                  }
                  }
                  
              }
             
          }
          
      } catch (NwException ex) {
          // A failure ends only the misc pass; executeTransform still runs the advanced deposits
          // pass next.
          NwServerLogger.warning(
                  () -> "Error executing Data Transform: CashReceiptsTransform. ", ex);
          DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
          message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
          message.setTableName("Applications");
          message.setDescription(NwMessageUtils.getLocalizedMessage(
                  nwCtx.getLocale(), 
                  ExtensionTableMessages.ERROR_FETCHING_TENANT_ZONES.getErrorType(),
                  ExtensionTableMessages.ERROR_FETCHING_EXT_APPS.getResourceBundleKey(), 
                  new String[] {nwCtx.getTenant(), ex.getLocalizedMessage()}));
          message.insertToActiveTransform(nwCtx);
      }
      
      // All of this method's effect is in the writes above; it reports failure only through the
      // logged warning and the transform message.
      return;
      
  }
  
  /**
   * Base-lining Advanced Deposits workflow
   * @param nwCtx - nw context that holds tenant name/id etc
   */
  public static void advancedDepositsCashReceiptsTransform(final NwContext nwCtx) {
      
      // The $or matches headers of type ADDR or CRAR. Headers of any other type, or with no type,
      // are not visited.
      Document advancedDepositFilter = new Document("$or", Arrays.asList(
          new Document("CashReceiptType", "ADDR"),
          new Document("CashReceiptType", "CRAR")));
      
      // As in the misc pass, the header query has no live nwNateId condition.
      try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
           NwDbQueryResultSet resultSetHeader = new NwDbQueryStatementHighLevelBuilder
                      (nwCtx, "CashReceiptsHeader")
                      .setStreamMode(true)
                      .setFilterCriteria(
                              advancedDepositFilter
                      )
                      .build()
                      .execute(conn)) {
 
          // Each header's details are read and patched before the next header is streamed.
          while (resultSetHeader.hasNext()) {
              final Document cashReceiptsHeaderRecord = resultSetHeader.next();
            
              // GLWritten must be present because the state branches below call equals on it
              // directly. A header lacking GLWritten, nwId or a workflow instance is skipped, and
              // its details keep their values.
              if(cashReceiptsHeaderRecord.getDocument("znwWorkflowInstance") != null
                      && cashReceiptsHeaderRecord.getBoolean("GLWritten") != null
                      && cashReceiptsHeaderRecord.getString("nwId") != null) {
                  final String headerNwId = cashReceiptsHeaderRecord.getString("nwId");  
                  
                  // This nested detail query uses the same connection and matches on nwHeaderId
                  // only.
                  try (NwDbQueryResultSet resultSetDetail = new NwDbQueryStatementHighLevelBuilder
                          (nwCtx, "AppliedCashReceiptsDetail")
                          .setStreamMode(true)
                          .setFilterCriteria(
                                  new Document("nwHeaderId", headerNwId))
                          .build()
                          .execute(conn)) {
                  
                  while (resultSetDetail.hasNext()) {
                      // Details without a workflow instance are passed over without any write.
                      final Document cashReceiptsDetailRecord = resultSetDetail.next();

                      if(cashReceiptsDetailRecord.getDocument("znwWorkflowInstance") != null) {
                              
                              // A missing flag defaults to false in the in-memory record. The
                              // defaults then travel with the record in the patches below, and the
                              // equals calls further down never see null.
                              if (cashReceiptsDetailRecord.getBoolean("IncludeInPayment") == null) {
                                  cashReceiptsDetailRecord.append("IncludeInPayment", false);
                              }
                              if (cashReceiptsDetailRecord.getBoolean("Unapplied") == null) {
                                  cashReceiptsDetailRecord.append("Unapplied", false);
                              }
                              
                              final String cashReceiptsDetailNwId = 
                                      cashReceiptsDetailRecord.getString("nwId");
                              final Document znwWorkflowInstanceDetail =
                                      cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");
                              // Every detail that reaches this line gets WorkflowType
                              // CashReceiptsDetailGL before any state is chosen.
                              znwWorkflowInstanceDetail.append("WorkflowType", "CashReceiptsDetailGL");
                              cashReceiptsDetailRecord.append("znwWorkflowInstance", znwWorkflowInstanceDetail);
                              
                              // The patch filter is again the live nwNateId plus this detail's
                              // nwId.
                              final NwDbUpdateStatementHighLevelBuilder builderType = 
                                      new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                                      "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
                                  .setPatchMode(true)
                                  .setFilterCriteria(
                                          new Document("$and",
                                              Arrays.asList(
                                                  new Document("nwNateId", 
                                                          NateRecordType.LIVE_NATE_ID), 
                                                  new Document("nwId", cashReceiptsDetailNwId))));
                          
                              // This first write stores the type and any defaulted flags, even
                              // when none of the state branches below applies.
                              builderType.build().execute(conn);
                              
                              // The branches test GLWritten, IncludeInPayment and Unapplied:
                              // true/true/false gives APP and APPLIED, true/false/true gives UNAPP
                              // and CLOSED, and GLWritten false gives NEW and INIT whatever the
                              // flags. For example, a detail with neither flag under a header with
                              // GLWritten true becomes false/false, matches no state branch, is
                              // only logged, and keeps its earlier state.
                              if( cashReceiptsHeaderRecord.getBoolean("GLWritten").equals(true) 
                                      && cashReceiptsDetailRecord.getBoolean("IncludeInPayment").equals(true)
                                      && cashReceiptsDetailRecord.getBoolean("Unapplied").equals(false)) {                             
                      
                                  // This is the same nested document as before, so the
                                  // WorkflowType set above stays in it.
                                  final Document znwWorkflowInstanceDetailGLTrue =
                                          cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");
                      
                                  znwWorkflowInstanceDetailGLTrue.append("WorkflowCurrentState", "APP");
                                  znwWorkflowInstanceDetailGLTrue.append("WorkflowCurrentStateType", "APPLIED");
                      
                                  cashReceiptsDetailRecord.append("znwWorkflowInstance", znwWorkflowInstanceDetailGLTrue);
                      
                                  // Only this state write sets skip-Nate processing; every other
                                  // update in this class leaves that setting alone.
                                  final NwDbUpdateStatementHighLevelBuilder builderWF = 
                                          new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                                          "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
                                      .setPatchMode(true)
                                      .setSkipNateProcessing(true)
                                      .setFilterCriteria(
                                          new Document("$and",
                                              Arrays.asList(
                                                  new Document("nwNateId", 
                                                          NateRecordType.LIVE_NATE_ID), 
                                                      new Document("nwId", cashReceiptsDetailNwId))));
                      
                                  builderWF.build().execute(conn);
                      
                              } 
                              // This branch cannot also match the one above, because the two need
                              // opposite values of both flags.
                              if( cashReceiptsHeaderRecord.getBoolean("GLWritten").equals(true) 
                                  && cashReceiptsDetailRecord.getBoolean("IncludeInPayment").equals(false)
                                  && cashReceiptsDetailRecord.getBoolean("Unapplied").equals(true)) {                             
                  
                                  final Document znwWorkflowInstanceDetailGLTrue =
                                          cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");
                  
                                  // A detail under a header with GLWritten true that is not in the
                                  // payment and is unapplied is closed as UNAPP.
                                  znwWorkflowInstanceDetailGLTrue.append("WorkflowCurrentState", "UNAPP");
                                  znwWorkflowInstanceDetailGLTrue.append("WorkflowCurrentStateType", "CLOSED");
                  
                                  cashReceiptsDetailRecord.append("znwWorkflowInstance", znwWorkflowInstanceDetailGLTrue);
                  
                                  final NwDbUpdateStatementHighLevelBuilder builderWF = 
                                      new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                                          "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
                                      .setPatchMode(true)
                                      .setFilterCriteria(
                                          new Document("$and",
                                              Arrays.asList(
                                                  new Document("nwNateId", 
                                                      NateRecordType.LIVE_NATE_ID), 
                                                  new Document("nwId", cashReceiptsDetailNwId))));
                  
                                  builderWF.build().execute(conn);
                                  
                              }
                              // Because && binds tighter than ||, this reads as both flags false
                              // or both flags true. Those combinations get no state change and are
                              // only written to the info log with the detail and header ids.
                              if (cashReceiptsDetailRecord.getBoolean("IncludeInPayment").equals(false)
                                      && cashReceiptsDetailRecord.getBoolean("Unapplied").equals(false)
                                      || cashReceiptsDetailRecord.getBoolean("IncludeInPayment").equals(true)
                                      && cashReceiptsDetailRecord.getBoolean("Unapplied").equals(true)
                                      ) {
                                  NwServerLogger.info(
                                          () -> "Cash Receipts detail record with NwId= "
                                                  + cashReceiptsDetailNwId
                                                  + "and header record with NwId="  +headerNwId);
                              }
                              // This test runs after the flag branches, but neither of them can
                              // match alongside it since both need GLWritten true. It ignores the
                              // flags, so a true/false detail under a header with GLWritten false
                              // still becomes NEW and INIT.
                              if( cashReceiptsHeaderRecord.getBoolean("GLWritten").equals(false)) {

                                  final Document znwWorkflowInstanceDetailGLFalse =
                                          cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");
                      
                                  znwWorkflowInstanceDetailGLFalse.append("WorkflowCurrentState", "NEW");
                                  znwWorkflowInstanceDetailGLFalse.append("WorkflowCurrentStateType", "INIT");
                      
                                  cashReceiptsDetailRecord.append("znwWorkflowInstance", znwWorkflowInstanceDetailGLFalse);
                      
                                  final NwDbUpdateStatementHighLevelBuilder builderWF = 
                                      new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                                          "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
                                      .setPatchMode(true)
                                      .setFilterCriteria(
                                          new Document("$and",
                                              Arrays.asList(
                                                  new Document("nwNateId", 
                                                      NateRecordType.LIVE_NATE_ID), 
                                                  new Document("nwId", cashReceiptsDetailNwId))));
                                                      
                                  // This is the last of up to two writes per detail in this pass:
                                  // the type write plus at most one state write.
                                  builderWF.build().execute(conn);
                                  
                              }
                                  
                          
                      }
                      
                  }
                  }
                  
              }
             
          }
          
      } catch (NwException ex) {
          // A failure ends only this pass; the customer credit pass still runs afterwards.
          NwServerLogger.warning(
                  () -> "Error executing Data Transform: CashReceiptsTransform. ", ex);
          DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
          message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
          message.setTableName("Applications");
          message.setDescription(NwMessageUtils.getLocalizedMessage(
                  nwCtx.getLocale(), 
                  ExtensionTableMessages.ERROR_FETCHING_TENANT_ZONES.getErrorType(),
                  ExtensionTableMessages.ERROR_FETCHING_EXT_APPS.getResourceBundleKey(), 
                  new String[] {nwCtx.getTenant(), ex.getLocalizedMessage()}));
          message.insertToActiveTransform(nwCtx);
      }
      
      // The method's whole effect is in the per-detail writes above.
      return;
      
  }
  
  /**
   * Base-lining Customer Credits workflow
   * @param nwCtx - nw context that holds tenant name/id etc
   */
  public static void customerCreditCashReceiptsTransform(final NwContext nwCtx) {
      
      // Only CRCC headers are streamed, again without a live nwNateId condition.
      try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANT);
           NwDbQueryResultSet resultSetHeader = new NwDbQueryStatementHighLevelBuilder
                      (nwCtx, "CashReceiptsHeader")
                      .setStreamMode(true)
                      .setFilterCriteria(
                              new Document("CashReceiptType", "CRCC"))
                      .build()
                      .execute(conn)) {
         
          // As in the other type passes, each header's details are finished before the next header
          // is read.
          while (resultSetHeader.hasNext()) {
              final Document cashReceiptsHeaderRecord = resultSetHeader.next();
              // The nwId is read here for the detail query, even for headers that the workflow
              // check below then skips.
              final String headerNwId = cashReceiptsHeaderRecord.getString("nwId");  
             
              if(cashReceiptsHeaderRecord.getDocument("znwWorkflowInstance") != null ) {
                  // A null header state type counts as not CLOSED, and a null CashReceiptStatus as
                  // not voided.
                  final String headerCurrentStateType = cashReceiptsHeaderRecord.getDocument("znwWorkflowInstance").getString("WorkflowCurrentStateType");
                  
                  // This nested query on the same connection finds the header's details by
                  // nwHeaderId.
                  try (NwDbQueryResultSet resultSetDetail = new NwDbQueryStatementHighLevelBuilder
                      (nwCtx, "AppliedCashReceiptsDetail")
                      .setStreamMode(true)
                      .setFilterCriteria(
                              new Document("nwHeaderId", headerNwId))
                      .build()
                      .execute(conn)) {
                  
                  while (resultSetDetail.hasNext()) {
                      
                      final Document cashReceiptsDetailRecord = resultSetDetail.next();
                      if(cashReceiptsDetailRecord.getDocument("znwWorkflowInstance") != null) {
                          
                          // The detail's nwId keys both writes below.
                          final String cashReceiptsDetailNwId = cashReceiptsDetailRecord.getString("nwId");
                          final Document znwWorkflowInstanceDetail =
                                  cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");
                          // Each detail with a workflow instance gets WorkflowType
                          // CashReceiptsDetailCustomer. The write follows at once, whatever state
                          // branch runs afterwards.
                          znwWorkflowInstanceDetail.append("WorkflowType", "CashReceiptsDetailCustomer");
                          cashReceiptsDetailRecord.append("znwWorkflowInstance", znwWorkflowInstanceDetail);

                          final NwDbUpdateStatementHighLevelBuilder builderType = 
                                  new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                                  "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
                              .setPatchMode(true)
                              .setFilterCriteria(
                                      new Document("$and", 
                                          Arrays.asList(new Document("nwNateId", 
                                                  NateRecordType.LIVE_NATE_ID), 
                                              new Document("nwId", cashReceiptsDetailNwId))));
                                                      
                          // This type write happens before the state is chosen, so the type is
                          // stored even if a later state write fails.
                          builderType.build().execute(conn);
                          
                          //status is APP when the closed header is not voided
                          if( "CLOSED".equals(headerCurrentStateType) 
                                  && !"VOI".equals(cashReceiptsHeaderRecord.getString("CashReceiptStatus"))
                                  ) {                             
                                  
                              final Document znwWorkflowInstanceDetailClosedVOI =
                                          cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");
                      
                              // A closed header that is not voided marks each of its details as
                              // applied.
                              znwWorkflowInstanceDetailClosedVOI.append("WorkflowCurrentState", "APP");
                              znwWorkflowInstanceDetailClosedVOI.append("WorkflowCurrentStateType", "APPLIED");
                      
                              cashReceiptsDetailRecord.append("znwWorkflowInstance", znwWorkflowInstanceDetailClosedVOI);
                      
                              final NwDbUpdateStatementHighLevelBuilder builderWF = 
                                      new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                                          "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
                                      .setPatchMode(true)
                                      .setFilterCriteria(
                                          new Document("$and",
                                              Arrays.asList(
                                                  new Document("nwNateId", 
                                                      NateRecordType.LIVE_NATE_ID), 
                                                  new Document("nwId", cashReceiptsDetailNwId))));
                      
                              // The state is patched to the same live row as the type write above.
                              builderWF.build().execute(conn);
                              
                          } 
                          
                          // This branch mirrors the one above on CashReceiptStatus, so a CLOSED
                          // header sends its details down exactly one of the two. For example, a
                          // header of type CLOSED with status VOI moves its details to UNAPP and
                          // CLOSED.
                          if( "CLOSED".equals(headerCurrentStateType) 
                                  && "VOI".equals(cashReceiptsHeaderRecord.getString("CashReceiptStatus"))) {                             
                                  
                              final Document znwWorkflowInstanceDetailClosedVOI =
                                                cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");
                                
                              // A voided closed header leaves its details unapplied and closed.
                              znwWorkflowInstanceDetailClosedVOI.append("WorkflowCurrentState", "UNAPP");
                              znwWorkflowInstanceDetailClosedVOI.append("WorkflowCurrentStateType", "CLOSED");
                                
                              cashReceiptsDetailRecord.append("znwWorkflowInstance", znwWorkflowInstanceDetailClosedVOI);
                                
                              final NwDbUpdateStatementHighLevelBuilder builderWF = 
                                      new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                                          "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
                                      .setPatchMode(true)
                                      .setFilterCriteria(
                                          new Document("$and",
                                              Arrays.asList(
                                                  new Document("nwNateId", 
                                                      NateRecordType.LIVE_NATE_ID), 
                                                  new Document("nwId", cashReceiptsDetailNwId))));
                                  
                              builderWF.build().execute(conn);
                                      
                          } 

                          // This covers every header state type other than CLOSED, null included.
                          // Across the three branches, exactly one state write happens for each
                          // detail.
                          if(!"CLOSED".equals(headerCurrentStateType)){
                              final Document znwWorkflowInstanceDetailNotClosed =
                                              cashReceiptsDetailRecord.getDocument("znwWorkflowInstance");

                              // The detail is reset to the starting state whenever its header is
                              // not closed.
                              znwWorkflowInstanceDetailNotClosed.append("WorkflowCurrentState", "NEW");
                              znwWorkflowInstanceDetailNotClosed.append("WorkflowCurrentStateType", "INIT");

                              cashReceiptsDetailRecord.append("znwWorkflowInstance", znwWorkflowInstanceDetailNotClosed);

                              final NwDbUpdateStatementHighLevelBuilder builderWF =
                                      new NwDbUpdateStatementHighLevelBuilder(nwCtx,
                                              "AppliedCashReceiptsDetail", cashReceiptsDetailRecord)
                                              .setPatchMode(true)
                                              .setFilterCriteria(
                                                      new Document("$and",
                                                              Arrays.asList(
                                                                      new Document("nwNateId",
                                                                              NateRecordType.LIVE_NATE_ID),
                                                                      new Document("nwId", cashReceiptsDetailNwId))));

                              // Together with the type write, each detail gets exactly two updates
                              // in this pass.
                              builderWF.build().execute(conn);

                          }
                      }
                      
                  }
                  }
                  
              }
             
          }
          
      } catch (NwException ex) {
          // A failure ends this pass; executeTransform then goes on to the live header pass.
          NwServerLogger.warning(
                  () -> "Error executing Data Transform: CashReceiptsTransform. ", ex);
          DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
          message.setSeverity(DataTransformConstants.ERROR_SEVERITY);
          message.setTableName("Applications");
          message.setDescription(NwMessageUtils.getLocalizedMessage(
                  nwCtx.getLocale(), 
                  ExtensionTableMessages.ERROR_FETCHING_TENANT_ZONES.getErrorType(),
                  ExtensionTableMessages.ERROR_FETCHING_EXT_APPS.getResourceBundleKey(), 
                  new String[] {nwCtx.getTenant(), ex.getLocalizedMessage()}));
          message.insertToActiveTransform(nwCtx);
      }
  
      // The method's effect lies entirely in the database writes above; it returns nothing to
      // executeTransform.
      return;
      
  
  }
}
