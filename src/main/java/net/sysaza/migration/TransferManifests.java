/*
 * Reads a migration definition document into one list of transfer documents per key, then counts
 * how many transfers there are in total. The constructor calls buildManifests, which fills each
 * list and then calls trackAllTransfers; that method puts the lists into allTransfers and sums
 * their sizes into totalNumOfTransfers. After construction, other code can change the total with
 * the add and set methods. Fields that buildManifests does not assign start empty, and they are
 * not part of the starting total.
 */
package net.sysaza.migration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.sysaza.utilities.DataUtils;

import org.bson.Document;

/**
 * Entities that need migration are categorized into different lists. These lists are built here.
 */

public class TransferManifests {

  /**
   * Transfer manifests.
   */
  List<Document> menus;
  /**
   * Like most of the list fields below, this one has no initializer and is assigned only by
   * buildManifests, so it is null until the constructor has run.
   */
  List<Document> contentItemCollections;
  /**
   * This empty list is replaced by the LookupTransfer list in buildManifests. Field initializers
   * run before the constructor body, so the initial list is discarded.
   */
  List<Document> lookups = new ArrayList<>();
  List<Document> apps;
  List<Document> tables;
  List<Document> blocks;
  List<Document> settings;
  List<Document> items;
  List<Document> autoNumbers;
  List<Document> cardList;
  List<Document> themeList;
  List<Document> dashboardList;
  List<Document> exportList;
  List<Document> importList;
  List<Document> formatList;
  List<Document> approvalList;
  List<Document> workflowList;
  List<Document> workflowOrchList;
  List<Document> decisionsList;
  List<Document> workflowTypeList;
  List<Document> plannerList;
  List<Document> reports;
  List<Document> calendars;
  List<Document> externalEndpoints;
  List<Document> jobComposition;
  List<Document> cubes;
  List<Document> dataMarts;
  List<Document> migrations;
  List<Document> roles;
  List<Document> docUnits;
  List<Document> docAuthContent;
  List<Document> solutionDefinitions;
  List<Document> businessEvents;
  List<Document> restrictedFields;
  List<Document> workflowSecurity;
  List<Document> workflowRestrictedFields;
  List<Document> notificationChannels;
  List<Document> dataGenerators;
  List<Document> recordGenerators;
  List<Document> fieldValueGenerators;
  List<Document> dataGenSubDetailConfigs;
  List<Document> mergeTextTemplates;
  List<Document> siteBuilders;
  /**
   * This field and the collections after it, up to subTableMains, are not read from the definition
   * and are not in allTransfers. Documents added to them later do not change the total unless the
   * caller also adjusts it.
   */
  List<Document> validations = new ArrayList<>();
  List<Document> formats = new ArrayList<>();
  List<Document> referentialList = new ArrayList<>();
  List<Document> permissions = new ArrayList<>();
  /**
   * A LinkedList, unlike the ArrayList used for the other lists.
   */
  List<Document> translations = new LinkedList<>();
  /**
   * These three collections are HashSets, so a document equal to one already present is not added
   * again.
   */
  Set<Document> secGroups = new HashSet<>();
  Set<Document> roleRelationships = new HashSet<>();
  Set<Document> docRelationships = new HashSet<>();
  List<Document> dataCopyTables;
  List<Document> subTableMains = new ArrayList<>();
  /**
   * Final sets of String values, not documents. The references can't be reassigned, but the
   * contents can change.
   */
  final Set<String> blocksToGen = new HashSet<>();
  final Set<String> appsToGen = new HashSet<>();

  /**
   * Holds references to the list objects as they were when trackAllTransfers ran. Assigning a new
   * list to a field later would not update this collection.
   */
  private final List<List<Document>> allTransfers = new ArrayList<>();
  /**
   * Stored as an int even though getTotalTransfers returns a long.
   */
  private int totalNumOfTransfers;

  /**
   * Instantiates a new transfer manifests.
   *
   * @param migDef the migration definition
   */
  TransferManifests(Document migDef) {
    // Runs during construction, so the lists and the total are ready as soon as the constructor
    // returns.
    buildManifests(migDef);
  }

  /**
   * Builds the manifests.
   *
   * @param migDef the migration definition document
   */
  private void buildManifests(Document migDef) {
    // Each call passes a new empty ArrayList as the default for its key, so no two fields share
    // the same default list object.
    apps = DataUtils.getDocList(migDef, "ApplicationTransfer", new ArrayList<>());
    tables = DataUtils.getDocList(migDef, "TableTransfer", new ArrayList<>());
    blocks = DataUtils.getDocList(migDef, "LogicBlockTransfer", new ArrayList<>());
    settings = DataUtils.getDocList(migDef, "AppSettingTransfer", new ArrayList<>());
    items = DataUtils.getDocList(migDef, "DataItemTransfer", new ArrayList<>());
    reports = DataUtils.getDocList(migDef, "ReportTransfer", new ArrayList<>());
    lookups = DataUtils.getDocList(migDef, "LookupTransfer", new ArrayList<>());
    menus = DataUtils.getDocList(migDef, "MenuTransfer", new ArrayList<>());
    contentItemCollections = DataUtils.getDocList(migDef, "ContentItemCollectionTransfer",
        new ArrayList<>());
    autoNumbers = DataUtils.getDocList(migDef, "AutoNumberV2Transfer", new ArrayList<>());
    cardList = DataUtils.getDocList(migDef, "CardList", new ArrayList<>());
    themeList = DataUtils.getDocList(migDef, "ThemeList", new ArrayList<>());
    dashboardList = DataUtils.getDocList(migDef, "DashboardList", new ArrayList<>());
    exportList = DataUtils.getDocList(migDef, "ExportList", new ArrayList<>());
    importList = DataUtils.getDocList(migDef, "ImportList", new ArrayList<>());
    formatList = DataUtils.getDocList(migDef, "FormatList", new ArrayList<>());
    approvalList = DataUtils.getDocList(migDef, "ApprovalList", new ArrayList<>());
    workflowList = DataUtils.getDocList(migDef, "WorkflowList", new ArrayList<>());
    workflowTypeList = DataUtils.getDocList(migDef, "WorkflowTypeMig", new ArrayList<>());
    workflowOrchList = DataUtils.getDocList(migDef,
        "WorkflowOrchestrationTransfer", new ArrayList<>());
    decisionsList = DataUtils.getDocList(migDef,
        "DecisionsTransfer", new ArrayList<>());
    plannerList = DataUtils.getDocList(migDef,
        "PlannerDefinitionTransfer", new ArrayList<>());
    calendars = DataUtils.getDocList(migDef, "CalendarTransfer", new ArrayList<>());
    externalEndpoints = DataUtils.getDocList(migDef, "EndpointConfigTransfer", new ArrayList<>());
    jobComposition = DataUtils.getDocList(migDef, "JobCompositionTransfer", new ArrayList<>());
    cubes = DataUtils.getDocList(migDef, "CubeDefinitionTransfer", new ArrayList<>());
    dataMarts = DataUtils.getDocList(migDef, "DataMartDefinitionTransfer", new ArrayList<>());
    migrations = DataUtils.getDocList(migDef, "MigrationTransfer", new ArrayList<>());
    roles = DataUtils.getDocList(migDef, "RolesTransfer", new ArrayList<>());
    docUnits = DataUtils.getDocList(migDef, "DocsTransfer", new ArrayList<>());
    docAuthContent = DataUtils.getDocList(migDef, "DocAuthoredContentTransfer", new ArrayList<>());
    solutionDefinitions = DataUtils.getDocList(migDef,
        "SolutionDefinitionsTransfer", new ArrayList<>());
    businessEvents = DataUtils.getDocList(migDef, "BusinessEventTransfer", new ArrayList<>());
    restrictedFields = DataUtils.getDocList(migDef,
        "RestrictedFieldsTransfer", new ArrayList<>());
    workflowSecurity = DataUtils.getDocList(migDef,
        "WorkflowSecurityTransfer", new ArrayList<>());
    workflowRestrictedFields = DataUtils.getDocList(migDef,
        "WorkflowRestrictedFieldsTransfer", new ArrayList<>());
    notificationChannels = DataUtils.getDocList(migDef,
        "NotificationTransfer", new ArrayList<>());
    dataGenerators = DataUtils.getDocList(migDef, "DataGeneratorsTransfer", new ArrayList<>());
    recordGenerators = DataUtils.getDocList(migDef,
        "RecordGeneratorsTransfer", new ArrayList<>());
    fieldValueGenerators = DataUtils.getDocList(migDef,
        "FieldValueGeneratorsTransfer", new ArrayList<>());
    dataGenSubDetailConfigs = DataUtils.getDocList(migDef,
        "DataGenSubDetailConfigsTransfer", new ArrayList<>());
    mergeTextTemplates = DataUtils.getDocList(migDef,
        "MergeTextTemplateTransfer", new ArrayList<>());
    siteBuilders = DataUtils.getDocList(migDef, "SiteBuilderTransfer", new ArrayList<>());
    dataCopyTables = DataUtils.getDocList(migDef, "DataCopy", new ArrayList<>());
    // This must come after every assignment above. It captures the current list objects, and a
    // list assigned after this point would be left out of the total.
    trackAllTransfers();
  }

  /**
   * Tracks all manifests to determine the total number
   * of transfers.
   *
   */
  private void trackAllTransfers() {
    // The order here only decides the order in allTransfers. Because it is a plain sum, the order
    // does not change the total.
    allTransfers.add(this.apps);
    allTransfers.add(this.tables);
    allTransfers.add(this.blocks);
    allTransfers.add(this.settings);
    allTransfers.add(this.items);
    allTransfers.add(this.reports);
    allTransfers.add(this.cubes);
    allTransfers.add(this.dataMarts);
    allTransfers.add(this.menus);
    allTransfers.add(this.contentItemCollections);
    allTransfers.add(this.autoNumbers);
    allTransfers.add(this.cardList);
    allTransfers.add(this.themeList);
    allTransfers.add(this.dashboardList);
    allTransfers.add(this.exportList);
    allTransfers.add(this.importList);
    allTransfers.add(this.formatList);
    allTransfers.add(this.approvalList);
    allTransfers.add(this.workflowList);
    allTransfers.add(this.workflowTypeList);
    allTransfers.add(this.workflowOrchList);
    allTransfers.add(this.decisionsList);
    allTransfers.add(this.plannerList);
    allTransfers.add(this.calendars);
    allTransfers.add(this.externalEndpoints);
    allTransfers.add(this.jobComposition);
    allTransfers.add(this.migrations);
    allTransfers.add(this.roles);
    allTransfers.add(this.docUnits);
    allTransfers.add(this.docAuthContent);
    allTransfers.add(this.solutionDefinitions);
    allTransfers.add(this.businessEvents);
    allTransfers.add(this.restrictedFields);
    allTransfers.add(this.workflowSecurity);
    allTransfers.add(this.workflowRestrictedFields);
    allTransfers.add(this.notificationChannels);
    allTransfers.add(this.dataGenerators);
    allTransfers.add(this.recordGenerators);
    allTransfers.add(this.fieldValueGenerators);
    allTransfers.add(this.dataGenSubDetailConfigs);
    allTransfers.add(this.mergeTextTemplates);
    allTransfers.add(this.siteBuilders);
    allTransfers.add(this.dataCopyTables);
    // Despite its name, this accumulates the total rather than returning it. It is called only
    // here, once per instance, so the sizes are not added twice.
    getTotalNumOfTransfers();
  }

  /**
   * Track the sum of all transfers to get the
   * total number of transfers.
   *
   */
  private void getTotalNumOfTransfers() {
    // Example: three ApplicationTransfer documents, two TableTransfer documents and every other
    // list empty give a starting total of 5.
    for (List<Document> transfer : allTransfers) {
      // A list that is null adds nothing, so it cannot cause an exception here.
      if (transfer != null) {
        // This adds the size at construction time. Documents added to a list later are counted
        // only through addToTotalTransfers or setTotalNumOfTransfers.
        totalNumOfTransfers += transfer.size();
      }
    }
  }

  /**
   * Gets the total transfers.
   *
   * @return the total transfers
   */
  public long getTotalTransfers() {
    // The int field is widened to long on return.
    return this.totalNumOfTransfers;
  }

  /**
   * Adds the int i to total transfers.
   *
   * @param i the int to add
   */
  public void addToTotalTransfers(int i) {
    // Adds to the existing total, whether that total came from the constructor or from earlier
    // adjustments.
    this.totalNumOfTransfers += i;
  }

  /**
   * Adds the long i to total transfers.
   *
   * @param i the long to add
   */
  public void addToTotalTransfers(long i) {
    // A compound assignment to an int field casts the long result back to int.
    this.totalNumOfTransfers += i;
  }

  /**
   * Sets the total transfers.
   *
   * @param i the total number of transfers
   */
  public void setTotalNumOfTransfers(int i) {
    // Replaces the total, including the value computed from the lists at construction.
    this.totalNumOfTransfers = i;
  }
}
