/*
 * Keeps one status record per cube in the CubeStatus table, unique by cube name, holding its
 * status, last load action, finished flag, version and init start time. load reads the live record
 * for a cube, or returns a fresh object with status NEW when none is stored. saveAsSystem updates
 * the matching record by its nwId or inserts a new one, and in both cases reloads the saved record
 * by nwId and consumes its fields. The init start time is kept as a ZonedDateTime in memory and
 * converted to and from its raw text form by the post-deserialization and pre-serialization hooks.
 */
package net.sysaza.cubes.model;

import java.time.ZonedDateTime;
import java.util.Map;

import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.cubes.model.lookups.CubeStatus;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.objects.NwLoadableTenantObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbUpdateStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled(table = "CubeStatus", uniqueKey = "Cube")
public class CubeActivationStatus extends NwLoadableTenantObject<CubeActivationStatus> {

   public static final String STATUS_KEY = "CubeStatus";
   public static final String INIT_KEY = "CubeInitStart";
   /**
    * Table name paired with the inherited TABLE_TYPE; this entry is passed to the query, insert
    * and update builders in this class.
    */
   public static final Map.Entry<String, BdmType> TABLE_ENTRY = Map.entry(STATUS_KEY, TABLE_TYPE);

   @NwDataField(key = "Cube", type = NwDataFieldType.TEXT, required = true)
   private String cubeName;

   @NwDataField(key = STATUS_KEY, type = NwDataFieldType.TEXT, required = true)
   private CubeStatus status = CubeStatus.NEW;

   /**
    * Raw text form of initStart; init and deinit convert between the two, so callers should work
    * with initStart and not this field.
    */
   @NwDataField(key = INIT_KEY, type = NwDataFieldType.DATETIME, nullable = true,
      persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL)
   private String initStartRaw;

   /**
    * Transient in-memory value; it reaches storage only when deinit copies it into initStartRaw
    * before serialization.
    */
   private transient ZonedDateTime initStart;

   @NwDataField(key = "CubePerformedLoaderAction", type = NwDataFieldType.TEXT)
   private CubeLoaderActionType performedLoadAction;

   /**
    * Defaults to true, so a newly created status reads as finished until a load action sets it
    * otherwise.
    */
   @NwDataField(key = "CubeFinishedLoading", type = NwDataFieldType.TRUEFALSE)
   private boolean finishedLoadingData = true;

   @NwDataField(key = "CubeVersion", type = NwDataFieldType.TEXT)
   private String version;

   /**
    * Field types taken from this class's annotations, handed to every status query built by
    * getQuery.
    */
   private static final Map<String, NwDataFieldType> FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(CubeActivationStatus.class);

   @NwDataPostDeserialization
   private void init() {
      this.initStart = NwDateUtils.toZonedDateTime(this.initStartRaw);
   }

   @NwDataPreSerialization
   private void deinit() {
      this.initStartRaw = NwDateUtils.toISODateTime(this.initStart);
   }

   public static CubeActivationStatus load(final NwContext nwCtx, final String cubeName) throws NwException {

      // Opens its own connection for TABLE_TYPE; the connection and result set are both closed
      // when the try block ends, including on the early return.
      try (final NwDbConnection conn = NwDbConnection.getConnection(nwCtx, TABLE_TYPE);
         final NwDbQueryResultSet results = getQuery(nwCtx, cubeName).build().execute(conn)) {
         // The query is limited to one row, so only the first matching live record is considered.
         if (results.hasNext()) {
            // Status exists, convert it to object and return
            Document record = results.next();
            return NwDataUtils.documentToObject(CubeActivationStatus.class, record);
         }
         // No status exists, return new
         return new CubeActivationStatus(cubeName);
      }
   }

   public static CubeActivationStatus fromDocument(final Document doc) throws NwSysDataUtilsException {
      return NwDataUtils.documentToObject(CubeActivationStatus.class, doc);
   }

   public CubeActivationStatus() {}

   public CubeActivationStatus(String cubeName) {
      this.cubeName = cubeName;
   }

   /**
    * The record is found by cube name on the caller's connection, not by this object's id, so a
    * status created with new for a cube that is already stored updates that record instead of
    * inserting a second one.
    */
   @Override
   public String saveAsSystem(@NonNull final NwContext nwCtx,
      @NonNull final NwDbConnection conn) throws NwException {
      // Run a query to find status record
      try (final NwDbQueryResultSet results = getQuery(nwCtx, this.cubeName).build().execute(conn)) {
         if (results.hasNext()) {
            // Status exists, update it and return
            String nwId = results.next().getString("nwId");
            // The found nwId is put into the data document and also used as the update's filter,
            // so the existing record keeps its identity.
            Document dataDoc = NwDataUtils.objectToDocument(this);
            dataDoc.put("nwId", nwId);

            final NwDbUpdateStatement update = new NwDbUpdateStatementLowLevelBuilder(
               nwCtx, TABLE_ENTRY, dataDoc)
               .setNwIdFilterCriteria(nwId)
               .build();
            update.execute(conn);

            // Update fields consumed during an update
            CubeActivationStatus newStatus = loadAsSystemViaNwId(CubeActivationStatus.class, nwCtx, conn, nwId);
            consumeFields(newStatus);
            return nwId;
         }

         // No status exists, insert new
         return insertStatusRecord(nwCtx, conn);
      }
   }

   /**
    * Sets name and version from the cube along with the load outcome in one call; status must be
    * non-empty because setStatus checks it, while startTime may be null and is then saved as a
    * null init start.
    */
   public void setStatusFieldsFromLoadAction(Cube cube, CubeStatus status,
      CubeLoaderActionType action, ZonedDateTime startTime, boolean finishedLoading) {
      this.cubeName = cube.getName();
      this.version = cube.getVersion();
      this.setStatus(status);
      this.setPerformedLoadAction(action);
      this.setFinishedLoadingData(finishedLoading);
      this.setInitStart(startTime);
   }

   public CubeStatus getStatus() {
      return this.status;
   }

   public void setStatus(@NonNull final CubeStatus status) {
      NwDebugUtils.requireNonEmpty(status, "A new status for the Cube must be provided.");
      this.status = status;
   }

   public @Nullable ZonedDateTime getInitStart() {
      return this.initStart;
   }

   public void setInitStart(final ZonedDateTime initStart) {
      this.initStart = initStart;
   }

   public @Nullable CubeLoaderActionType getPerformedLoadAction() {
      return this.performedLoadAction;
   }

   public void setPerformedLoadAction(final CubeLoaderActionType performedLoadAction) {
      this.performedLoadAction = performedLoadAction;
   }

   public boolean isFinishedLoadingData() {
      return this.finishedLoadingData;
   }

   public void setFinishedLoadingData(final boolean finishedLoadingData) {
      this.finishedLoadingData = finishedLoadingData;
   }

   public @Nullable String getVersion() {
      return this.version;
   }

   /**
    * Inserts this object as a new record, then reloads it by the returned nwId and consumes its
    * fields, mirroring the update path.
    */
   private String insertStatusRecord(final NwContext nwCtx, final NwDbConnection conn) throws NwException {
      Document dataDoc = NwDataUtils.objectToDocument(this);
      final NwDbInsertStatement insert = new NwDbInsertStatementLowLevelBuilder(
         nwCtx, TABLE_ENTRY, dataDoc)
         .build();
      String nwId = insert.execute(conn).getNwId();

      // Update fields consumed during an insert
      CubeActivationStatus newStatus = loadAsSystemViaNwId(CubeActivationStatus.class, nwCtx, conn, nwId);
      consumeFields(newStatus);

      return nwId;
   }

   /**
    * Filters on the cube name and nwNateId equal to LIVE_NATE_ID, returns at most one row from
    * offset zero and skips Nate processing; load and saveAsSystem both use it so they locate the
    * same record.
    */
   private static NwDbQueryStatementLowLevelBuilder getQuery(NwContext nwCtx, String cubeName)
      throws NwException {
      final NwDbQueryStatementLowLevelBuilder query = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_ENTRY);
      Document filterCriteria = new Document("Cube", cubeName).append("nwNateId",
         NateRecordType.LIVE_NATE_ID);
      query.setFilterCriteria(filterCriteria);
      query.setFieldTypeMap(FIELD_TYPE_MAP);
      query.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO);
      query.setSkipNateProcessing(true);

      return query;
   }

}
