/*
 * Routes a named system library call from a logic block to the Java code that carries it out,
 * passing a BSON Document in and returning a Document out. When the class loads, the static block
 * collects SystemLibraryMethod providers through ServiceLoader into an unmodifiable EnumMap keyed
 * by method type. callDocumentLibraryFunction first checks that the context permits system
 * call-outs unless running in test mode, then lower-cases the type and prefers a registered
 * provider. Only when no provider is mapped does it fall back to a switch over lower-case type
 * strings, each branch handing the context and document to a service. The private helpers back the
 * dataitemusage, sleep and throwclassdefnotfound branches.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import net.sysaza.authorization.AccessVisualization;
import net.sysaza.cloudadmin.CloudZonesReset;
import net.sysaza.customization.mergeutility.CustomizationMergeBatchService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.ServerNotification;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.applications.ApplicationsSchemaLoader;
import net.sysaza.dataaccess.testsuite.TestSuitePrep;
import net.sysaza.dataaccess.utilities.SecurityGroupSync;
import net.sysaza.externalaccounts.NwMailHandler;
import net.sysaza.migration.MigrationBatchService;
import net.sysaza.migration.ZoneMaintenance;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQuery;
import net.sysaza.nwdb.utilities.TableSchemaDDLSync;
import net.sysaza.systemactionvalidation.AppSettingsValidation;
import net.sysaza.systemactionvalidation.CustomizationPatternConfigValidation;
import net.sysaza.systemactionvalidation.TableSchemaValidation;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;

/**
 * Dispatcher for system library calls made from logic blocks
 *
 */
@LogicBlocks
public class LogicBlockSystemLibraryCall {

  public static final String NW_TABLESCHEMA = "TableSchema";

  /**
   * Registry filled once in the static block and only read afterwards; every call to
   * callDocumentLibraryFunction consults it before the switch.
   */
  private static final Map<SystemLibraryMethod.MethodType, SystemLibraryMethod> methods;
  static {
    Map<SystemLibraryMethod.MethodType, SystemLibraryMethod> tempMethods = new EnumMap<>(SystemLibraryMethod.MethodType.class);
    ServiceLoader<SystemLibraryMethod> loader = ServiceLoader.load(SystemLibraryMethod.class);
    Iterator<SystemLibraryMethod> iterator = loader.iterator();

    // One provider may claim several types; if two providers claim the same type, put keeps the
    // one iterated later.
    iterator.forEachRemaining( method -> method.getTypes().forEach( type -> tempMethods.put(type, method)));
    // Wrapping it as unmodifiable stops later code from adding or removing entries after loading.
    methods = Collections.unmodifiableMap(tempMethods);

  }


  /**
   * Only static members are used, so no instances are made.
   */
  private LogicBlockSystemLibraryCall() {
  }


  /**
   * Calls a java function of a system library with document input/output
   *
   * @param type           a case-insensitive string identifying the type of operation
   * @param nwCtx          a context information; not mutable
   * @param inDoc          the document to be processed
   * @return the modified document
   * @exception NwException if database problem or unauthorized
   */
  @SuppressWarnings("squid:S3776")
  // ignore sonar "Refactor this method to reduce its Cognitive Complexity"
  @LogicBlocks
  public static Document callDocumentLibraryFunction(String type, NwContext nwCtx, Document inDoc) throws NwException {

    // Refusal happens before any work is done; test configuration bypasses the permission flag
    // entirely.
    if (!nwCtx.isAllowSystemCallOut() && !ConfigProperties.getIsTest()) {
      // The lambda needs an effectively final copy because type is reassigned below.
      String finalType = type;
      NwServerLogger.info(()->"System library call forbidden: " + finalType + " Tenant: " + nwCtx.getTenant());
      throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.UNAUTHORIZED_SYSTEM_CALL_OUT, type, nwCtx.getTenant());
    }

    // Most branches change this document in place and return it; dataitemusage and nwmail replace
    // it with a different document.
    Document doc = inDoc;

    // Lower-casing makes the type case-insensitive for both the provider lookup and the switch,
    // whose labels are all lower case; a null type throws NullPointerException here.
    type = type.toLowerCase();

    final SystemLibraryMethod.MethodType methodType = SystemLibraryMethod.MethodType.getType( type );

    // A missing entry yields null, which sends the call to the legacy switch.
    SystemLibraryMethod method = LogicBlockSystemLibraryCall.methods.get( methodType );

    if ( method != null ) {
      // The provider gets the resolved methodType so one implementation serving several types can
      // tell which was requested; its result replaces doc.
      doc = method.execute(methodType, nwCtx, inDoc);
    } else {
      // Start Original Solution Code. New Solutions need the SystemLibraryMethod impl.
      // See: methods map above

      switch (type) {
        case "syncsec":
          SecurityGroupSync.syncGroup(nwCtx, doc);
          break;
        case "lbvalidation":
          LogicBlockValidation validator = new LogicBlockValidation(nwCtx);
          // Validate incoming logic block
          validator.validateLogicBlock(nwCtx, doc);
          // Validation errors are collected first and thrown together as one NwException; with no
          // errors the input document is returned unchanged.
          if (validator.hasErrors()) {
            throw new NwException(validator.getFinalErrorMessage());
          }
          break;
        case "dataitemusage":
          // Returns a new document holding only DataItemAllowChange, the inverse of the usage
          // check: if any table schema field uses the item, the check is true and the flag is
          // false.
          doc = new Document();
          doc.put("DataItemAllowChange", !dataItemUsageCheck(nwCtx, inDoc) );
          break;
        case "visualize":
          // Builds a separate user context from UserName, nwTenantStripe and DefaultZone in the
          // document, with caching off; try-with-resources closes it once visualization ends.
          try( NwContext nwUserCtx = new NwUserContextBuilder(doc.getString("UserName")).setTenant(doc.getString("nwTenantStripe"))
              .setZone(doc.getString("DefaultZone"))
              .setCacheMode(false).build()) {

            AccessVisualization.visualize(nwUserCtx, doc);
          }
          break;
        case "populatedetailarray":
          TableSchemaUtils.populateDetailMultiSelect(nwCtx, doc);
          break;
        case "migrationrun":
          MigrationBatchService migrationService = MigrationBatchService.getService();
          // Queues a migration batch job for the record whose nwId is given in the document.
          migrationService.queueMigrationBatchJob(nwCtx, doc.getString("nwId") , true, null, null);
          break;
          
        case "customizationmergerun":

          CustomizationMergeBatchService service = CustomizationMergeBatchService.getService(nwCtx);
          String jobId = service.submit(nwCtx, doc.getString("nwId"));
          // The submitted job id is written back so the caller can follow the job.
          doc.put( "JobId", jobId);
          break;
          
        case "zoneupdate":
          ZoneMaintenance zoneM = new ZoneMaintenance(nwCtx);
          zoneM.submitMigrationJobs(doc);
          break;
        case "createruntestsuite":
          TestSuitePrep testC = new TestSuitePrep(nwCtx, nwCtx.getUser());
          // The false flag makes a shared run; the personal variant below passes true.
          testC.createRun(doc.getString("ServerTestSuite"), false);
          break;
        case "assigntestsuite":
          TestSuitePrep testA = new TestSuitePrep(nwCtx, nwCtx.getUser());
          testA.autoCreateRun(doc);
          break;
        case "createruntestsuitepersonal":
          TestSuitePrep testCP = new TestSuitePrep(nwCtx, nwCtx.getUser());
          testCP.createRun(doc.getString("ServerTestSuite"), true);
          break;
        case "cleantest":
          TestSuitePrep test = new TestSuitePrep(nwCtx, nwCtx.getUser());
          test.cleanRunTestSuite(doc.getString("nwId"));
          break;
        case "destroytest":
          TestSuitePrep testD = new TestSuitePrep(nwCtx, nwCtx.getUser());
          testD.destroyRunTestSuite(doc.getString("nwId"));
          break;
        case "testexpire":
          TestSuitePrep.processExpired(nwCtx);
          break;
        case "reservetest":
          TestSuitePrep.reserveTestSuite(nwCtx, doc.getString("nwId"));
          break;
        case "releasetest":
          TestSuitePrep.releaseTestSuite(nwCtx, doc.getString("nwId"));
          break;
        // All three sync types share one call, which receives the type string itself to know the
        // operation.
        case "tssync_delete":
        case "tssync_insert":
        case "tssync_update":
          TableSchemaDDLSync.process(nwCtx, doc, type);
          break;
        case "notify":
          ServerNotification.sendMessage(doc);
          break;
        case "reloadfields":
          ApplicationsSchemaLoader appLoader = new ApplicationsSchemaLoader();
          appLoader.loadSchema(nwCtx, doc, false);
          break;
        case "sleep":
          sleep(inDoc);
          break;
        case "nwmail":
          NwMailHandler nwMail = new NwMailHandler(nwCtx);
          // The handler's response document replaces the input as the result.
          doc = nwMail.executeAndReturnResponse(inDoc);
          break;
        case "throwclassdefnotfound":
          //LOGIC BLOCK DOES NOT get erros for compiler
          throwClassDefNotFound();
          break;
        case "updateversion":
          TestSuitePrep.updateAllBaseVersion(nwCtx);
          break;
        case "log":
          // doc is reassigned elsewhere in this method, so the lambda needs this effectively final
          // copy.
          Document logDoc = doc;
          NwServerLogger.info(()->"Logic block log entry: " + logDoc.toJson());
          break;
        case "get_zone":
          // Adds the caller's zone from the context to the returned document.
          doc.put( "Zone", nwCtx.getZone());
          break;
        case "tableschemavalidation":
          TableSchemaValidation tableValidator = new TableSchemaValidation(nwCtx, doc);
          tableValidator.validate();
          break;
        case "customizationdefinitionvalidation":
          CustomizationPatternConfigValidation.validatePatternTableCombo(nwCtx, doc);
          break;
        case "customizationpatternvalidation":
          CustomizationPatternConfigValidation.validateDefaultPattern(nwCtx, doc);
          break;
        case "appsettingsvalidation":
          AppSettingsValidation.validate(doc);
          break;
        case "zonegen":
          CloudZonesReset.reset(nwCtx, doc, false);
          break;
        case "zoneblockgen":
          // zoneblockgen differs from zonegen only by the true flag passed to reset.
          CloudZonesReset.reset(nwCtx, doc, true);
          break;
        // checkuser and every unrecognised type do nothing and return the document unchanged.
        case "checkuser":
        default:
          break;
      }
    }

    return doc;
  }




  /**
   * Returns true when at least one TableSchemas row has a Fields entry whose Field equals DataItem
   * (empty string when absent); the connection and query are closed by try-with-resources.
   */
  private static boolean dataItemUsageCheck(NwContext nwCtx, Document inDoc) {

    try(
      NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCORE);
      NwDbQuery existingDocQuery = NwDbQuery.getQuery(conn, "TableSchemas", BdmType.TENANTCORE)) {

      // The fields are a subtable (a JSON array), so they are matched by an array query; only
      // whether one row is found matters here.
      existingDocQuery.setQuery(new Document());
      existingDocQuery.addArrayQuery("Fields", new Document("Field", DataUtils.getDocString(inDoc, "DataItem", "")));
      existingDocQuery.executeQuery();

      return existingDocQuery.getNextRow();
    } catch( NwException ex) {
      // A database failure counts as "in use", so dataitemusage then reports that the change is
      // not allowed.
      return true;
    }
  }


  /**
   * Waits for the number of milliseconds in TestNum1, dropping any fraction: "250.7" parses to
   * 250.7 and sleeps 250 ms; a null document gives 0 and no wait.
   */
  private static void sleep(Document inDoc) {
    final String TEST_NUM = "TestNum1";
    Object value = 0;
    if(inDoc != null) {
      value = inDoc.get(TEST_NUM);
    }
    double sleepTime = Double.parseDouble(value.toString());
    try {
      Thread.sleep((long) sleepTime);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it; the sleep ends early without
      // throwing.
      Thread.currentThread().interrupt();
      NwServerLogger.info(()->"sleep interrupted: " + e.getMessage(), e);
    }
  }


  /**
   * Function to throw NoClassDefFoundError for testing purpose.
   * Logic block compilation is not parsing error from this.
   */
  private static void throwClassDefNotFound() {
    throw new NoClassDefFoundError();
  }
}
