package net.sysaza.customization.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.context.NwBasicContext;
import net.sysaza.customization.CustomizationDriver;
import net.sysaza.customization.deltaengine.CustomizationDelta;
import net.sysaza.customization.deltaengine.objectdefinitions.CustomizableWorkflow;
import net.sysaza.customization.deltaengine.objectdefinitions.ObjectDefinition;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.pattern.CustomizationUIHints;
import net.sysaza.customization.unconforming.CustomizationRoleRelationships;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A class for util methods to help the line changes for the customization
 * merge.
 **/
public class CustomizationUtils {

  /**
   * Instantiation is refused even through reflection, so the class is only a holder for static
   * helpers.
   */
  private CustomizationUtils() {
    throw new AssertionError("Utilities Class");
  }

  /**
   * Returns true when the value holds a type the merge cannot compare: null and the scalar types
   * pass, an ArrayList passes only if every element is a String or Integer, and a Document passes
   * only if each value passes recursively.
   */
  public static boolean isNotValidType(Object object) {

    if (null == object) {
      return false;
    }

    if (object instanceof String || object instanceof Integer
        || object instanceof Long || object instanceof Double
        || object instanceof Boolean) {

      return false;
    } else if (object instanceof ArrayList) {

      // An empty list passes because the loop never runs.
      for (Object o : (ArrayList<?>) object) {
        if (!(o instanceof String) && !(o instanceof Integer)) {
          return true;
        }
      }

      return false;
    } else if (object instanceof Document) {

      for (Map.Entry<String, Object> entry : ((Document) object).entrySet()) {
        if (null == entry.getKey()) {
          return true;
        } else if (isNotValidType(entry.getValue())) {
          return true;
        }
      }
      return false;
    }

    return true;
  }

  /**
   * Given two object compare them.
   *
   * @param value1
   *        first object to compare.
   * @param value2
   *        second object to compare.
   * @return true if two objects are same, otherwise false.
   * @throws NwException
   *         if there are any other exception.
   */
  public static Boolean areEqual(@Nullable Object value1,
      @Nullable Object value2) throws NwException {

    // Same reference or both null counts as equal, including two Boolean or Document values that
    // are the same instance.
    if (value1 == value2) {
      return true;
    }

    if ((value1 == null && value2 != null)
        || (value1 != null && value2 == null)) {
      return false;
    }

    // Both values are non-null here because the branch above handles every mixed-null case.
    Class<?> cast1 = value1.getClass();
    Class<?> cast2 = value2.getClass();

    // An Integer and a Long holding the same number are unequal because the classes must match
    // exactly.
    if (!cast1.equals(cast2)) {
      return false;
    }

    try {
      if (Number.class.isAssignableFrom(cast1)) {
        if (Integer.class.isAssignableFrom(cast1)) {
          return (int) value1 == (int) value2;

        } else if (Long.class.isAssignableFrom(cast1)) {

          return (long) value1 == (long) value2;

        } else if (Double.class.isAssignableFrom(cast1)) {
          // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
          return Double.compare((double) value1, (double) value2) == 0;
        }

      } else if (String.class.isAssignableFrom(cast1)) {
        return StringUtils.equals((String) value1, (String) value2);

      } else if (Boolean.class.isAssignableFrom(cast1)) {
        // Distinct Boolean instances are not compared by value
        return false;
      } else if (ArrayList.class.isAssignableFrom(cast1)) {
        return areListsEqual((List) value1, (List) value2);
      } else if (Document.class.isAssignableFrom(cast1)) {
        // Documents are compared by content
        return value1.equals(value2);
      }
    } catch (NwException ex) {
      throw new NwSysCustomizationException(ex, true,
          NwSysCustomizationException.ErrorCode.INVALID_CAST_TYPES);
    }

    // Reached for any class without a branch above, such as Float or a Number subclass other than
    // Integer, Long or Double, so an unsupported type raises instead of returning false.
    throw new NwSysCustomizationException(
        NwSysCustomizationException.ErrorCode.INVALID_CASTS_COULD_NOT_COMPARE_OBJECTS,
        cast1.toString(), cast2.toString());
  }

  /**
   * Compare two lists of objects, order does not matter.
   *
   * @param list1
   *        first list of objects to compare.
   * @param list2
   *        second list of objects to compare.
   * @return true if the two lists are equal otherwise false.
   * @throws NwException
   *         if there are any other exception.
   */
  public static Boolean areListsEqual(List<?> list1, List<?> list2)
      throws NwException {
    // A null list is never equal to anything here, even another null list.
    if (list1 == null || list2 == null || list1.size() != list2.size()) {
      return false;
    }

    // Sizes already match, so checking both lists is the same as checking one.
    if (CollectionUtils.isEmpty(list1) && CollectionUtils.isEmpty(list2)) {
      return true;
    }

    // Only the first elements decide the element type; later elements are assumed to share it.
    Object paramOne = list1.get(0);
    Object paramTwo = list2.get(0);

    // A null first element would throw here.
    Class<?> paramOneCast = paramOne.getClass();
    Class<?> paramTwoCast = paramTwo.getClass();
    if (!paramOneCast.equals(paramTwoCast)) {

      NwServerLogger.info(
          () -> "Arrays contain different casts. One ["
              + paramOneCast.toString() + "], Two ["
              + paramTwoCast.toString() + "].");
      throw new NwSysCustomizationException(
          NwSysCustomizationException.ErrorCode.ARRAYS_HAVE_DIFFERENT_CASTS,
          paramOneCast.toString(), paramTwoCast.toString());
    }

    // Sorting copies makes the comparison order-insensitive: [2, 1] equals [1, 2]. Duplicates
    // still count, so [1, 1, 2] differs from [1, 2, 2]. Mixed String and Integer elements would
    // make Arrays.sort throw ClassCastException.
    if ((paramOne instanceof String || paramOne instanceof Integer)
        && (paramTwo instanceof String || paramTwo instanceof Integer)) {

      Object[] array1 = list1.toArray();
      Object[] array2 = list2.toArray();
      Arrays.sort(array1);
      Arrays.sort(array2);

      return Arrays.equals(array1, array2);
    } else {

      // Lists of Documents are comparable only when both first elements carry a WorkflowLogicBlock
      // key; any other element type raises.
      if (isWorkflowLogicBlockList(paramOne, paramTwo)) {
        return areWorkflowLogicBlockListsEqual(list1, list2);
      }

      NwServerLogger.info(() -> "Arrays contain invalid casts. One ["
          + paramOneCast.toString() + "], Two [" + paramTwoCast.toString()
          + "].");
      throw new NwSysCustomizationException(
          NwSysCustomizationException.ErrorCode.ARRAYS_HAVE_INVALID_CASTS,
          paramOneCast.toString(), paramTwoCast.toString());
    }
  }

  private static boolean isWorkflowLogicBlockList(Object paramOne, Object paramTwo) {
    return paramOne instanceof Document && paramTwo instanceof Document
        && ((Document) paramOne).containsKey("WorkflowLogicBlock")
        && ((Document) paramTwo).containsKey("WorkflowLogicBlock");
  }

  /**
   * The subtable objects are sorted by their natural order, then compared pairwise, so order in
   * the stored lists does not matter. Every element must be a Document or the cast throws.
   */
  private static boolean areWorkflowLogicBlockListsEqual(List<?> list1, List<?> list2) {

    if(list1.size() != list2.size()) {
      return false;
    }

    final int length = list1.size();
    List<CustomizableWorkflow.PostRunLogicBlocksSubtable> list1Objs = new ArrayList<>();
    List<CustomizableWorkflow.PostRunLogicBlocksSubtable> list2Objs = new ArrayList<>();

    for (int i = 0; i < length; i++) {
      Document entry1 = (Document) list1.get(i);
      Document entry2 = (Document) list2.get(i);

      CustomizableWorkflow.PostRunLogicBlocksSubtable entry1Obj =
          new CustomizableWorkflow.PostRunLogicBlocksSubtable(entry1);
      CustomizableWorkflow.PostRunLogicBlocksSubtable entry2Obj =
          new CustomizableWorkflow.PostRunLogicBlocksSubtable(entry2);

      list1Objs.add(entry1Obj);
      list2Objs.add(entry2Obj);
    }

    // A null comparator means the natural ordering of PostRunLogicBlocksSubtable is used.
    list1Objs.sort(null);
    list2Objs.sort(null);

    for (int i = 0; i < length; i++) {
      CustomizableWorkflow.PostRunLogicBlocksSubtable entry1Obj = list1Objs.get(i);
      CustomizableWorkflow.PostRunLogicBlocksSubtable entry2Obj = list2Objs.get(i);

      if(!entry1Obj.equals(entry2Obj)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Check to see if the given object is a list of documents.
   *
   * @param object
   *        the object to validate.
   * @return if list of doc, true, else false.
   */
  public static boolean isListOfDocs(Object object) {

    if (object == null) {
      return false;
    }

    // Only the first element is checked, so a list whose later elements are not Documents still
    // counts.
    if (ArrayList.class.isAssignableFrom(object.getClass())) {
      ArrayList<?> list = (ArrayList) object;

      // An empty list is not treated as a list of documents.
      if (list.isEmpty()) {
        return false;
      }

      Object firstElement = list.get(0);
      return firstElement instanceof Document;
    }

    return false;
  }

  /**
   * Check to see if a versions are different given two docs, work and live.
   *
   * @param base
   *        - work doc.
   * @param custom
   *        database doc which matches the keys of the delta.
   * @return true, version are different, false otherwise
   */
  public static boolean versionsAreDifferent(Document base,
      Document custom) {

    // The custom document must hold an nwObjectDelta sub-document; a null result is passed
    // straight to the CustomizationDelta constructor.
    CustomizationDelta customDelta = new CustomizationDelta(
        custom.getDocument("nwObjectDelta"));

    String customStamp = customDelta.getVersion();
    String baseStamp = DataUtils.getDocString(base,
        "ObjectStamp",
        "");

    // Both stamps empty counts as the same version; only one empty counts as different.
    if (StringUtils.isAllEmpty(baseStamp, customStamp)) {
      return false;
    }

    return !StringUtils.equals(baseStamp, customStamp);
  }

  /**
   * Check to see if a base record should be merged or merge into the existing
   * customization/delta
   *
   * @param base
   *        - work doc.
   * @param custom
   *        database doc which matches the keys of the delta.
   * @return true, should be merged, false otherwise
   */
  public static boolean shouldBeMerged(Document base, Document custom) {

    String baseStamp = DataUtils.getDocString(base,
        "ObjectStamp",
        "");

    // A base without an ObjectStamp is always merged.
    if (StringUtils.isEmpty(baseStamp)) {
      return true;
    }

    @NonNull Document oldDelta = DataUtils.getDocument(custom,
        "nwObjectDelta",
        new Document());

    // The stamp comparison is made only for a delta that has a Base Identity and no ObjectStamp of
    // its own; any other delta shape is merged.
    if (!oldDelta.containsKey("ObjectStamp")
        && oldDelta.containsKey("Base Identity")) {
      CustomizationDelta customDelta = new CustomizationDelta(oldDelta);
      String customStamp = customDelta.getVersion();
      return !StringUtils.equals(baseStamp, customStamp);
    }
    return true;
  }

  /**
   * Check to see if a record has no delta.
   *
   * @param custom
   *        - custom Tables document.
   * @return boolean, true if document is empty.
   * Document empty {}
   */
  public static boolean hasNoDelta(Document custom) {
    Document delta = custom.getDocument(
        "nwObjectDelta");
    return delta == null || delta.isEmpty();
  }

  /**
   * Check to see if a record's delta has no base identity.
   *
   * @param custom
   *        - custom Tables document.
   * @return boolean, false if document has a BASE Identity object with data.
   */
  public static boolean hasLegacyId(Document custom) {
    // The delta must exist; a missing nwObjectDelta makes the next line throw
    // NullPointerException.
    Document delta = custom.getDocument(
        "nwObjectDelta");

    Document baseId = delta.getDocument("Base Identity");

    return baseId == null || baseId.isEmpty();
  }

  /**
   * check the conditions of the record to see if it is a sparse request
   *
   * @param nwCtx - the request context
   * @param bdm - the bdm for the table being used
   * @param doc - the record being sent with sparse.
   * @return if a sparse request, true, otherwise false.
   */
  public static boolean isSparseRequest(NwContext nwCtx,
      BdmProcessor bdm, Document doc) {
    if (doc == null) {
      return false;
    }

    // isOwned also writes ObjectStatusWork OPEN into the document when it returns true.
    if (CustomizationUtils.isOwned(nwCtx, doc)) {
      return false;
    }

    return bdm.isSparseTable();
  }

  /**
   * Determine if a record is sparse and if so, apply sparse -
   * customization/inheritance/ui hints.
   *
   * @param nwCtx - the request context.
   * @param table - the table the record belongs to.
   * @param record - the record being edited or created.
   * @throws NwException - system and data exceptions.
   */
  public static @NonNull List<InterfaceHints> buildSparseHints(
      @NonNull NwContext nwCtx, @NonNull String table,
      @NonNull Document record)
      throws NwException {

    BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
    List<InterfaceHints> hints = new ArrayList<>();

    // The locked check comes first, so a locked record is forced to BASE status and never reaches
    // the sparse customization path.
    if (CustomizationUtils.isLockedForTenant(nwCtx, record, table)) {

      if (StringUtils.equals(table, "Roles")) {
        hints.addAll(CustomizationRoleRelationships.disableGeneralFields(bdm));
      } else {
        hints.add(CustomizationUIHints.createDisableAppHint());
      }

      // This overwrites any status set earlier on the record.
      record.put("ObjectStatusWork", "BASE");

    } else if (CustomizationUtils.isSparseRequest(nwCtx, bdm, record)) {
      List<InterfaceHints> customizationUIHints =
          CustomizationDriver.processObject(nwCtx, table, null, record, bdm);

      hints.addAll(customizationUIHints);
    }
    return hints;
  }

  /**
   * A check to determine if a user should be editing the record or if
   * the record can be modified.
   *
   * @param nwCtx - the request context.
   * @param doc - the record
   * @return true, if editable, otherwise false.
   */
  public static boolean isOwned(NwContext nwCtx, Document doc) {

    if (!isBaseUser(nwCtx) && !isTenantOwned(nwCtx, doc)) {
      return false;
    }

    // Side effect: an owned record is marked OPEN.
    doc.put("ObjectStatusWork", "OPEN");

    return true;
  }

  /**
   * A check to see if a user is the master (Base) tenant user.
   *
   * @param nwCtx - the request context.
   * @return true, if user is base tenant, otherwise false
   */
  public static boolean isBaseUser(NwBasicContext nwCtx) {
    return StringUtils.equals(nwCtx.getTenant(), nwCtx.getBaseTenant());
  }

  /**
   * A check to determine if the record itself is editable by this tenant user.
   *
   * @param nwCtx - the request context
   * @param doc - the record;
   * @return true, if tenant user owns the record, otherwise false
   */
  public static boolean isTenantOwned(NwBasicContext nwCtx, Document doc) {

    // Both the sparse owner and the tenant stripe must equal the caller's tenant; a missing field
    // makes this false.
    return StringUtils.equals(
        doc.getString("znwSparseOwner"), nwCtx.getTenant())
        && StringUtils.equals(
        doc.getString("nwTenantStripe"), nwCtx.getTenant());
  }

  /**
   * Determines if a record is a customization base on a field.
   * IsCustomization.
   *
   * @param doc - the record
   * @return if the record should be customized
   */
  public static boolean isCustomize(Document doc) {
    return doc.getBoolean("IsCustomization", false);
  }

  /**
   * Determine if a record is locked for the tenant/
   *
   * @param nwCtx - The request context.
   * @param doc - the record
   * @return true, if locked, otherwise false.
   * @throws NwException - system and data exceptions.
   */
  public static boolean isLockedForTenant(NwContext nwCtx, Document doc,
      String table) throws NwException {

    if (doc == null) {
      return false;
    }

    String nwNateId = doc.getString("nwNateId");
    String tenant = doc.getString("nwTenantStripe");

    // Records outside the live and template NATEs take the tenant of their live identity
    if (!StringUtils.equalsAny(nwNateId, NateRecordType.LIVE_NATE_ID,
        NateRecordType.TEMPLATE_NATE_ID)) {

      String nwId = doc.getString("nwId");

      if (StringUtils.isEmpty(nwId)) {

        throw new NwSysCustomizationException(
            NwSysCustomizationException.ErrorCode.INVALID_NWID);
      }

      NateService service = NateService.getService();

      FetchOperation fetchOp = service.createLiveIdentityFetchOperation(nwCtx,
          table,
          nwId, null,
          null);

      // The try-with-resources closes the result set even when fetching the record throws.
      try (ResultSet resultSet = fetchOp.execute()) {

        if (resultSet.hasNext()) {

          NateRecord fetchedRecord = resultSet.next();
          Document docToCheck = fetchedRecord.getDataDocument();

          tenant = docToCheck.getString("nwTenantStripe");

        }
      }
    }

    // A null stripe counts as locked for any caller with a tenant.
    return !StringUtils.equals(nwCtx.getTenant(), tenant);
  }

  /**
   * given a record list, determine if the tables are valid.
   *
   * @param handler - the object definition for the bdm
   * @param subtable the subtable that is being validated.
   * @param records - the records of the subtable.
   * @throws NwException - system and data exceptions.
   */
  public static void validateDuplicateRecords(ObjectDefinition handler,
      String subtable,
      List<Document> records) throws NwException {

    // Each record is counted against the whole list, so this is quadratic in the list size; the
    // first duplicate found raises.
    for (Document record : records) {

      if (handler.numberOfMatchingRecords(subtable,
          record, records) > 1) {

        String keyFields = handler.getKeysFor(subtable).toString();
        String values = handler.getKeyId(subtable, record);

        throw new NwSysCustomizationException(
            NwSysCustomizationException.ErrorCode.DUPLICATE_SUBTABLE_RECORDS,
            subtable, keyFields, values);
      }
    }
  }

  /**
   * Add the Sparse mode to a record.
   *
   * @param nwCtx - The context.
   * @param doc - the doc being added to..
   * @param fetchSpec - The FetchSpecificaiton of the record being edited or fetched.
   */
  public static void addSparseMode(@NonNull NwContext nwCtx,
      @NonNull Document doc, FetchSpecification fetchSpec) {
    Objects.requireNonNull(nwCtx, "The NwContext can't be null when adding sparse mode to a record.");
    Objects.requireNonNull(doc, "The record can't be null when adding sparse mode to it.");

    String sparseOwner = doc.getString("znwSparseOwner");
    String tenantStripe = doc.getString("nwTenantStripe");
    String usersTenant = nwCtx.getTenant();
    String baseTenant = nwCtx.getBaseTenant();

    // A base user seeing a record striped to another tenant is marked INVALID, and the fetch
    // details are logged for diagnosis. This check must stay first, because the later branches
    // would otherwise classify such a record.
    if (isBaseUser(nwCtx) && !StringUtils.equals(tenantStripe, baseTenant)) {
      String errorReporting = "";

      if (fetchSpec != null) {
        errorReporting = "Fields to be queried: " + writeListToString(fetchSpec.getFields())
            + " Table Name: " + writeListToString(Collections.singletonList(fetchSpec.getTable()))
            + " Group by fields: " + writeListToString(fetchSpec.getGroupBy());
      }
      doc.put("SparseMode", SparseMode.INVALID.toString());
      NwServerLogger.warning(String.format(
          "Invalid sparse mode for record, due to sparse handling: %s, in tenant: %s "
              + "Additional information: %s",
          doc.toJson(), usersTenant, errorReporting));
    } else if (isCustomize(doc)) {
      doc.put("SparseMode", SparseMode.CUSTOMIZE.toString());
    } else if (!StringUtils.equals(sparseOwner, tenantStripe)) {
      doc.put("SparseMode", SparseMode.PARTNER.toString());
    } else if (isBaseUser(nwCtx) || isTenantOwned(nwCtx, doc)) {
      doc.put("SparseMode", SparseMode.OWNED.toString());
    } else if (!StringUtils.equals(tenantStripe, usersTenant)) {
      doc.put("SparseMode", SparseMode.BASE.toString());
    } else {
      doc.put("SparseMode", SparseMode.INVALID.toString());
      NwServerLogger.warning(String.format(
          "Invalid sparse mode for record: %s, in tenant: %s", doc,
          usersTenant));
    }
  }

  /**
   * Utilty for building an Error string with items in an array
   *
   * @param arrayToWriteToString the Array to put into the exception string
   * @return the string to put into the exception, otherwise blank.
   */
  private static String writeListToString(List<String> arrayToWriteToString) {
    if (CollectionUtils.isEmpty(arrayToWriteToString)) {
      return "";
    }

    StringBuilder errorString = new StringBuilder();

    for (String stringToWrite : arrayToWriteToString) {
      errorString.append(stringToWrite).append(",");
    }

    // Drops the trailing comma; the list is known to be non-empty here.
    errorString.deleteCharAt(errorString.length() - 1);
    return errorString.toString();
  }

  /**
   * For the base record, check if the there is a reason the update needs to be skipped.
   * Currently only support Roles.
   *
   * @param nwCtx - The context.
   * @param table - the table the record came from.
   * @param doc - the doc being updated.
   * @return if the doc's update should be skipped.
   */
  public static boolean skipUpdate(NwContext nwCtx, String table,
      Document doc) throws NwException {
    // Only Roles updates are ever skipped.
    return StringUtils.equals(table, "Roles")
        && CustomizationUtils.isLockedForTenant(nwCtx, doc, table);
  }
}
