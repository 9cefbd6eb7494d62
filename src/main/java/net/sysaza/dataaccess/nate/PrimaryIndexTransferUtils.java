/*
 * Copies each table's primary index onto the applications built over it as a default sort.
 * transferSort limits the run to the caller's tenant and hands off to loopApps. loopApps streams
 * the matching application records and loads each one's table schema from the same lifecycle. It
 * then asks getSortsFromTableDoc for the primary index fields, in order, as Sort objects. When the
 * table has such fields and the app has no SortChoice, the fields are joined into one sort string,
 * appended to the app's SortSubTable and selected as its SortChoice through a separate update, and
 * an info or warning message is added to the active transform.
 */
package net.sysaza.dataaccess.nate;

import com.amazonaws.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sysaza.applications.api.metadata.applications.ApplicationDefinition;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.TableSchemaUtils;
import net.sysaza.dataaccess.logicblocks.DataTransformConstants;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.metadata.listlookups.ApplicationType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This class is for looping apps and finding the associated tables and seeing if the table has a primary index and then transferring that to the SortSubTable of the application.
 */
public final class PrimaryIndexTransferUtils {

  private PrimaryIndexTransferUtils()
  {
    // Utils only.
  }

  /**
   * Keys read from the table schema document: one Indexes entry is flagged as primary and carries
   * an IndexId, and IndexFields rows point back to their index through the same IndexId key.
   */
  public static final String INDEX_SUB = "Indexes";
  public static final String INDEX_ID = "IndexId";
  public static final String INDEX_PRIMARY = "PrimaryIndex";
  public static final String INDEX_FIELDS_SUB = "IndexFields";
  public static final String INDEX_FIELD_NAME = "IndexFieldName";
  public static final String INDEX_FIELD_TYPE = "IndexType";

  /**
   * Keys written on the application document; each SortSubTable row pairs a SortName label with a
   * SortString of comma-separated fields.
   */
  public static final String SORT_CHOICE_KEY = "SortChoice";
  public static final String SORT_SUBTABLE_KEY = "SortSubTable";
  public static final String SORT_SUBTABLE_FIELD_NAME_KEY = "SortString";
  public static final String SORT_SUBTABLE_CHOICE_NAME_KEY = "SortName";


  /**
   * Field types handed to the application query builder; every listed field is read as text.
   */
  public static final Map<String, NwDataFieldType> APPLICATION_FIELD_TYPE_MAP = Map.of(
      "nwId", NwDataFieldType.TEXT,
      "ApplicationName", NwDataFieldType.TEXT,
      "ProductModule", NwDataFieldType.TEXT,
      "SystemGroup", NwDataFieldType.TEXT,
      "nwTenantStripe", NwDataFieldType.TEXT,
      "TableSchema", NwDataFieldType.TEXT,
      "SortChoice", NwDataFieldType.TEXT,
      "ApplicationType", NwDataFieldType.TEXT);

  public static void transferSort(NwContext nwCtx) throws NwException
  {
    // The tenant filter is the only tenant restriction, since loopApps runs its query with tenancy
    // skipping turned on.
    Document tenantFilterDoc = new Document("nwTenantStripe", nwCtx.getTenant());
    loopApps(nwCtx, tenantFilterDoc, null);
  }

  /**
   * @param nwCtx The NwContext
   * @param tenantFilterDoc Tenant filter for the context and tenant on apps to move across
   * @param additionalFilterDoc pass in null or pass in a record filter that comes from the app, the fields should then be correct as found on the APPLICATION document! (try to convert any bdm fields to their header property equivalent)
   * @throws NwException if querying or updating the applications fails
   */
  public static void loopApps(NwContext nwCtx, Document tenantFilterDoc, Document additionalFilterDoc) throws NwException
  {
    Document filterCriteriaDoc = new Document();
    // Selects only apps whose SortChoice matches the $empty operator; the loop below still checks
    // SortChoice itself before writing anything.
    filterCriteriaDoc.append(PrimaryIndexTransferUtils.SORT_CHOICE_KEY, new Document("$empty", ""));
    // Restricts the run to the eight listed application types; apps of any other type are never
    // read or updated.
    filterCriteriaDoc.append("ApplicationType", new Document("$in", List.of(ApplicationType.STANDARD.getValue(), ApplicationType.ADVANCED_LIST.getValue(),
        ApplicationType.MODULE_SETTINGS.getValue(),ApplicationType.REPORT.getValue(), ApplicationType.LIST_ONLY.getValue(), ApplicationType.BACKGROUND.getValue(), ApplicationType.DATA_TABLE_VIEW.getValue(), ApplicationType.CUBE.getValue())));
    Document allFilterDoc = new Document();
    allFilterDoc.putAll(filterCriteriaDoc);
    // Later putAll calls overwrite keys of the same name, so a tenant or additional filter on
    // SortChoice or ApplicationType replaces the defaults above.
    allFilterDoc.putAll(tenantFilterDoc);
    // additional filter doc for specific apps to transfer
    if (additionalFilterDoc != null && !additionalFilterDoc.isEmpty())
    {
      allFilterDoc.putAll(additionalFilterDoc);
    }

    // The query streams its results and skips built-in tenancy, relying on nwTenantStripe in the
    // merged filter; both resources close when the loop ends or an exception escapes.
    try (NwDbConnection connect = NwDbConnection.getConnection(nwCtx, ApplicationDefinition.getTableType());
        NwDbQueryResultSet result = new NwDbQueryStatementLowLevelBuilder(nwCtx, ApplicationDefinition.getTableEntry())
        .setSkipTenancy(true).setFilterCriteria(allFilterDoc).setFieldTypeMap(APPLICATION_FIELD_TYPE_MAP)
        .setStreamMode(true).build().execute(connect) ) {
      while(result.hasNext())
      {
        Document appDoc = result.next();
        String lifecycleOfApp = appDoc.getString("Lifecycle");
        String appName = appDoc.getString("ApplicationName");
        String tableAppIsBuiltOver = appDoc.getString(TableSchemaUtils.getKeyField());
        // Existing subtable rows are kept and the new row is appended after them; a missing list
        // starts empty.
        List<Document> sortSubtablePrior = appDoc.getDocumentList(PrimaryIndexTransferUtils.SORT_SUBTABLE_KEY);
        if (sortSubtablePrior == null)
        {
          sortSubtablePrior = new ArrayList<>();
        }
        Document filterCriteria = new Document(TableSchemaUtils.getKeyField(), tableAppIsBuiltOver);
        Document tableDoc = null;
        try ( MetadataQuery query = new MetadataQuery() )
        {
          // The table schema is looked up in the app's own lifecycle by the key field value stored
          // on the app, and only the first match is used.
          query.loadSingleData(nwCtx
              , lifecycleOfApp, TableSchemaUtils.getTableName()
              , filterCriteria
              , null
              , TableSchemaUtils.getTableType(), null
              , TableSchemaUtils.getFieldTypeMap());
          if ( query.hasNext() )
          {
            tableDoc = query.getNextDocument();
            List<Sort> sortsFromTable = getSortsFromTableDoc(tableDoc);
            boolean appHasNoSort = StringUtils.isNullOrEmpty(appDoc.getString(PrimaryIndexTransferUtils.SORT_CHOICE_KEY));
            // A null result (no primary index) or an empty one (no usable fields) leaves the app
            // unchanged with no message, as does an app that already has a SortChoice.
            if (sortsFromTable != null && !sortsFromTable.isEmpty() && appHasNoSort)
            {
              // The label comes from the first sort only, while the db string covers every field;
              // for fields Name ASC and Date DESC, sortLabel is NameAscSort and sortDbString is
              // Name,-Date.
              String sortLabel = sortsFromTable.get(0).getSortLabelString();
              String sortDbString = "";
              boolean isFirstSort = true;
              for(Sort s : sortsFromTable)
              {
                if (isFirstSort)
                {
                  sortDbString = sortDbString + s.getSortDbString();
                  isFirstSort = false;
                } else {
                  sortDbString = sortDbString + "," + s.getSortDbString();
                }
              }
              Document updateDoc = new Document();
              Document entryInSubtable = new Document();
              entryInSubtable.put(PrimaryIndexTransferUtils.SORT_SUBTABLE_CHOICE_NAME_KEY, sortLabel);
              entryInSubtable.put(PrimaryIndexTransferUtils.SORT_SUBTABLE_FIELD_NAME_KEY, sortDbString);
              sortSubtablePrior.add(entryInSubtable);
              updateDoc.put(PrimaryIndexTransferUtils.SORT_SUBTABLE_KEY, sortSubtablePrior);
              // SortChoice gets the same label as the new row's SortName, so the selection points
              // at that row.
              updateDoc.put(PrimaryIndexTransferUtils.SORT_CHOICE_KEY, sortLabel);

              // A second connection is opened for each updated app while the streaming query keeps
              // its own connection open.
              try (NwDbConnection connectForUpdate = NwDbConnection.getConnection(nwCtx, ApplicationDefinition.getTableType()))
              {
                new NwDbUpdateStatementLowLevelBuilder(nwCtx, ApplicationDefinition.getTableEntry(),updateDoc)
                    .setNwIdFilterCriteria(appDoc.getString("nwId")).build().execute(connectForUpdate);
                NwServerLogger.verbose(() -> "Primary Index Transform updated app: " + appName + " with index from associated table name: " + tableAppIsBuiltOver + " called: " + sortLabel );
                DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
                message.setSeverity(DataTransformConstants.INFO_SEVERITY);
                message.setDescription(NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(),
                    "nwsysbusinessdataglobalizationexception", "PRIM-IND-00003",
                    new String[] { appName, tableAppIsBuiltOver, sortLabel }));
                message.insertToActiveTransform(nwCtx);
              }
            }
          } else {
            // Reached when no table schema matches in the app's lifecycle; the app is skipped and
            // the loop carries on with the next one.
            NwServerLogger.warning( () -> "Primary Index Transform could not find table the app is built over. App: " + appName + " Associated table name: " + tableAppIsBuiltOver  );
            DataTransformExecutionDetailMessage message = new DataTransformExecutionDetailMessage();
            message.setSeverity(DataTransformConstants.WARNING_SEVERITY);
            message.setDescription(NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(),
                "nwsysbusinessdataglobalizationexception", "PRIM-IND-00002",
                new String[] { appName, tableAppIsBuiltOver }));
            message.insertToActiveTransform(nwCtx);
          }
        }
      }
    }
  }

  /**
   * One primary index field together with its sort order, as read from an IndexFields row.
   */
  private static class Sort
  {
    private final String sortAscOrDesc;
    private final String sortFieldName;
    private static final String ASC_KEY = "ASC";
    private static final String DESC_KEY = "DESC";
    private static final String ACS_TEXT_READABLE = "AscSort";
    private static final String DESC_TEXT_READABLE = "DescSort";

    public Sort(String sortAscOrDesc, String sortFieldName) throws NwException
    {
      // Validate the sort order and assign field values here
      boolean valid = false;
      if (sortAscOrDesc.equals(ASC_KEY) || sortAscOrDesc.equals("DESC"))
      {
        valid = true;
      }

      if (!valid )
      {
        // The order must be exactly ASC or DESC, case-sensitive; anything else throws here, and
        // when called from getSortsFromTableDoc the exception propagates out of loopApps and stops
        // the remaining apps.
        throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.INVALID_SORT_ORDER, sortAscOrDesc);
      }

      this.sortAscOrDesc = sortAscOrDesc;
      this.sortFieldName = sortFieldName;
    }

    public String getSortFieldName(){
      return this.sortFieldName;
    }

    public String getSortAscOrDesc(){
      return this.sortAscOrDesc;
    }

    /**
     * A leading minus marks descending: Date with DESC gives -Date, and with ASC just Date.
     */
    public String getSortDbString(){
      String orderPrefix = "";
      if (sortAscOrDesc.equals(ASC_KEY))
      {
        orderPrefix = "";
      } else if (sortAscOrDesc.equals(DESC_KEY))
      {
        orderPrefix = "-";
      }
      return orderPrefix + sortFieldName;
    }

    /**
     * Appends AscSort or DescSort to the field name, so Name with ASC gives NameAscSort.
     */
    public String getSortLabelString()
    {
      String readableOrder = "";
      if (sortAscOrDesc.equals(ASC_KEY))
      {
        readableOrder = ACS_TEXT_READABLE;
      } else if (sortAscOrDesc.equals(DESC_KEY))
      {
        readableOrder = DESC_TEXT_READABLE;
      }
      return sortFieldName + readableOrder;
    }

  }


  /**
   * Returns null when the table has no Indexes list, no entry flagged PrimaryIndex, or an empty
   * IndexId on that entry. Returns an empty list when IndexFields is missing. Otherwise it returns
   * the primary index fields in their stored order.
   */
  public static @Nullable
  List<Sort> getSortsFromTableDoc(Document tableDoc)  throws NwException
  {

    String sortIndexAscOrDesc = null;
    String sortIndexFieldName = null;
    List<Document> indexList = tableDoc.getDocumentList(PrimaryIndexTransferUtils.INDEX_SUB);
    String idOfPrimaryIndex = null;
    ArrayList<Sort> sorts = new ArrayList<>();

    if (indexList != null)
    {
      for (Document doc : indexList)
      {
        boolean isPrimaryIndex = doc.getBoolean(INDEX_PRIMARY, false);
        if (isPrimaryIndex)
        {
          // Only the first flagged index counts; any later entry also flagged primary is ignored.
          idOfPrimaryIndex = doc.getString(INDEX_ID);
          break;
        }
      }

    }

    if (!com.amazonaws.util.StringUtils.isNullOrEmpty(idOfPrimaryIndex))
    {
      List<Document> indexFieldList = tableDoc.getDocumentList(PrimaryIndexTransferUtils.INDEX_FIELDS_SUB);
      if (indexFieldList == null)
      {
        return sorts;
      }
      for (Document fieldDoc : indexFieldList)
      {
        // Fields are matched to the primary index by IndexId, ignoring case.
        if(fieldDoc.getString(INDEX_ID).equalsIgnoreCase(idOfPrimaryIndex))
        {
          sortIndexAscOrDesc = fieldDoc.getString(PrimaryIndexTransferUtils.INDEX_FIELD_TYPE);
          sortIndexFieldName = fieldDoc.getString(PrimaryIndexTransferUtils.INDEX_FIELD_NAME);
          if (StringUtils.isNullOrEmpty(sortIndexAscOrDesc))
          {
            // A blank IndexType defaults to ascending.
            sortIndexAscOrDesc = Sort.ASC_KEY;
          }
          // Rows without a field name are skipped rather than rejected.
          if (!StringUtils.isNullOrEmpty(sortIndexFieldName))
          {
            sorts.add(new Sort(sortIndexAscOrDesc, sortIndexFieldName));
          }
        }
      }
      return sorts;
    }
    return null;
  }
}
