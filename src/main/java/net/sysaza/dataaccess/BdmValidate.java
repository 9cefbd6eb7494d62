/*
 * Checks and normalizes a record Document against the data dictionary of a BdmProcessor before it
 * is saved, changing the document in place. A Builder collects the context, the dictionary holder,
 * the document and the flags (update, skipStrip, internalHardCopy, query, unset list, depth).
 * validate() then runs fixed steps in order: drop keys not in the dictionary, assign reverse
 * lookups, check one-to-one cardinality, validate each dictionary field, recurse into component
 * and sub-table documents at depth + 1, assign automatic numbers, and finally check dependent
 * lookups. Lookup, relationship and cardinality checks read lookup data, a table lookup cache and
 * the database, and failures surface as NwAppBdmValidateException or NwSysBdmValidateException.
 */
package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.appdatacache.tablelookupcache.NwContextTableLookupCache;
import net.sysaza.dataaccess.autofields.AutomaticNumberProcessor;
import net.sysaza.dataaccess.exceptions.NwAppBdmValidateException;
import net.sysaza.dataaccess.exceptions.NwSysBdmValidateException;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.schemavalidate.AddressTypeHandler;
import net.sysaza.dataaccess.schemavalidate.BaseTypeHandler;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.dataaccess.schemavalidate.NameTypeHandler;
import net.sysaza.dataaccess.schemavalidate.ObjectIdTypeHandler;
import net.sysaza.dataaccess.schemavalidate.SchemaLookupHandler;
import net.sysaza.dataaccess.schemavalidate.StringTypeHandler;
import net.sysaza.dataaccess.schemavalidate.filteredlookups.Condition;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.optin.OptInUtility;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class performs validations of the fields in the given {@link Document} as per the
 * {@link BdmProcessor}
 * It will be performed generally before a record is inserted or updated.
 */
public class BdmValidate {

  /**
   * Largest row count a sub-table list may hold in validate() unless
   * shouldSubTableRecordMaxBeValidated exempts the field; 700 rows pass, while 701 fail with
   * SUBTABLE_SIZE_LIMIT_EXCEEDED.
   */
  public static final int SUBTABLE_MAX_LIST_SIZE = 700;

  public static final int SUBTABLE_MAX_LIST_SIZE_SPECIAL = 1000;

  /**
   * When true, locked fields are validated even on update, and booleans absent from the document
   * stay absent instead of being set to false; the value is passed unchanged to nested validators.
   */
  private boolean skipStrip = false;

  /**
   * Selects update rather than insert behaviour. On update, absent required top-level fields are
   * tolerated, automatic numbers are not assigned, locked fields with values are skipped, and a
   * disabled lookup value may stay if the stored record already has it.
   */
  private boolean update = false;

  /**
   * When true, validate() returns right after the depth checks and leaves the document as it is.
   */
  private boolean internalHardCopy = false;

  /**
   * Filter for the stored record; checkListLookupValueChanged merges it into its own query, so it
   * is expected to be non-null when a disabled lookup value is checked on a main-table update.
   */
  private Document query = null;

  // Insert $unset fields into this doc
  private List<String> unsetDoc = null;

  /**
   * Context handed to the lookup, cache, opt-in, database and type-handler calls.
   */
  private NwContext nwCtx = null;

  /**
   * Dictionary of the table being validated: field definitions, reverse and dependent lookup maps,
   * automatic-number fields and table flags.
   */
  private BdmProcessor bdm = null;

  /**
   * Record under validation; validate() removes, defaults and replaces its values directly.
   */
  private Document doc = null;

  /**
   * Nesting level. Level 1 is the top record and must belong to a main table, nested validators
   * get depth + 1, and anything above 4 is rejected.
   */
  private int depth = 1;

  /**
   * This is the builder of the BdmValidate instance.
   */
  public static class Builder {

    /**
     * These fields mirror the BdmValidate fields one to one, with the same defaults, and the
     * private constructor copies them across.
     */
    private boolean skipStripBuilder = false;

    private boolean internalHardCopyBuilder = false;

    private boolean updateBuilder = false;

    private Document queryBuilder = null;

    private List<String> unsetDocBuilder = null;

    private NwContext nwCtxBuilder = null;

    private BdmProcessor bdmBuilder = null;

    private Document docBuilder = null;

    /**
     * Defaults to 1, so a builder without setDepth yields a top-level validator that demands a
     * main table.
     */
    private int depthBuilder = 1;

    /**
     * Create an instance of Builder of BdmValidate.
     *
     * @param nwCtxIn
     * @param bdmIn
     * @param docIn
     */
    public Builder(NwContext nwCtxIn, BdmProcessor bdmIn, Document docIn) {
      // bdm and doc are dereferenced by validate() without null checks, so they are expected
      // non-null; every setter is optional.
      nwCtxBuilder = nwCtxIn;
      bdmBuilder = bdmIn;
      docBuilder = docIn;
    }

    /**
     * Controls insert or update handling for this record and for every nested validator built from
     * it.
     */
    public Builder setUpdate(boolean update) {
      this.updateBuilder = update;
      return this;
    }

    /**
     * Nested validators inherit this value.
     */
    public Builder setSkipStrip(boolean skipStrip) {
      this.skipStripBuilder = skipStrip;
      return this;
    }

    /**
     * A true value makes validate() skip all field handling.
     */
    public Builder setInternalHardCopy(boolean internalHardCopy) {
      this.internalHardCopyBuilder = internalHardCopy;
      return this;
    }

    /**
     * Nested validators receive the same query object.
     */
    public Builder setQuery(Document query) {
      this.queryBuilder = query;
      return this;
    }

    /**
     * The list is stored as given and later appended to; nested validators are built with null, so
     * only the top-level record collects unset keys.
     */
    public Builder setUnsetDoc(List<String> unsetDoc) {
      this.unsetDocBuilder = unsetDoc;
      return this;
    }

    /**
     * validate() passes depth + 1 here when it recurses.
     */
    public Builder setDepth(int depthIn)  {
      this.depthBuilder = depthIn;
      return this;
    }

    /**
     * Build an instance of BdmValidate.
     *
     * @return {@link BdmValidate}
     */
    public BdmValidate build() {
      return new BdmValidate(this);
    }
  }

  /*
   * Private Constructor.
   * Deserialize the Builder to its equivalent instance of BdmValidate.
   */
  private BdmValidate(BdmValidate.Builder builder) {
    // References are copied, so the document, query and unset list stay shared with the caller.
    this.nwCtx = builder.nwCtxBuilder;
    this.bdm = builder.bdmBuilder;
    this.doc = builder.docBuilder;
    this.unsetDoc = builder.unsetDocBuilder;
    this.query = builder.queryBuilder;
    this.internalHardCopy = builder.internalHardCopyBuilder;
    this.skipStrip = builder.skipStripBuilder;
    this.update = builder.updateBuilder;
    this.depth = builder.depthBuilder;
  }

  /**
   * All validation rules-tests should be placed into this method to ensure all validation rules are
   * run before saving to db.
   *
   * @throws NwException
   */
  public void validate() throws NwException {
    // Only a main table may be validated at the top level; component and sub-table validators
    // arrive with depth 2 or more.
    if (depth == 1 && !bdm.getIsMain()) {
      throw new NwSysBdmValidateException(
          NwSysBdmValidateException.ErrorCode.VALIDATIONS_ON_TOP_LEVEL_MAIN_ONLY, bdm.getbdmName());
    }
    // Depth 5 would be a record nested four levels below the top, so this bounds recursion through
    // nested tables.
    if (depth > 4) {
      throw new NwSysBdmValidateException(
          NwSysBdmValidateException.ErrorCode.RECURSIVE_TABLE_LIMIT, bdm.getbdmName());
    }
    // Hard copies bypass every later check and change.
    if (internalHardCopy) {
      return;
    }
    //Remove any fields which never existed in the DBM
    Set<String> keyset = doc.keySet();
    // Keys are collected first and removed afterwards because keySet is a live view; removing
    // while streaming it would raise a ConcurrentModificationException.
    List<String> list =
        keyset.stream().filter(key1 -> !bdm.getDictItems().containsKey(key1))
            .collect(Collectors.toList());
    if (!list.isEmpty()) {
      for (String entry : list) {
        doc.remove(entry);
      }
    }
    //Assign all the reverse lookups. This should be before validate lookup
    if (!bdm.getReverseLookupList().isEmpty()) {
      // assignReverseLookups overwrites controlling fields, so the per-field loop below validates
      // the derived values.
      assignReverseLookups();
    }

    //if one to one, validate the cardinality of the primary field
    if (bdm.isOneToOne()) {
      // Cardinality is checked only when both names are non-empty, and validateCardinality then
      // queries by the primary field value alone.
      String primaryField = bdm.getPrimaryField();
      String parentField = bdm.getParentField();
      if (!StringUtils.isAnyEmpty(primaryField, parentField)) {
        validateCardinality(primaryField);
      }
    }

    // Iterates the dictionary rather than the document, so defined fields absent from the document
    // are visited too and read as null.
    for (Map.Entry<String, DataDictBuilder> entry : bdm.getDictItems().entrySet()) {
      Object value = null;
      String key = entry.getKey();
      value = doc.get(key);

      // On update without skipStrip, a locked field that has a value passes through with no
      // validation at all.
      if (entry.getValue().isLocked() && value != null && update && !skipStrip) {
        continue;
      }

      // Plain fields take this branch; fields whose definition is itself a table (isBdm) go to the
      // recursive branch below.
      if (!entry.getValue().isBdm()) {
        // if assume existing or create next we dont validate
        if (entry.getValue().isNextNumber() && entry.getValue().getAutoNumber() != null
            && !update) {
          // Fields numbered automatically on insert are skipped here and filled by
          // assignAutoNumbers after the loop.
          continue;
        }

        // Null, the empty string and an empty list all count as empty; for example, "" for a
        // required text field throws REQUIRED_FIELD_IS_MISSING.
        if (value == null || (value instanceof String && StringUtils.isEmpty((String) value))
            || (value instanceof List && ((List<?>) value).isEmpty())) {

          // A boolean key absent from a skipStrip or update document stays absent. A boolean that
          // is present but empty, or missing on a full insert, is set to false below.
          if (entry.getValue().getIsBoolean() && (skipStrip || update) && !doc.containsKey(key)) {

          } else if (entry.getValue().getIsBoolean()) {
            value = false;
            doc.put(key, value);

          } else if (entry.getValue().isRequired()) {
            //Do not flag Required field missing if update and not present
            if (update && !doc.containsKey(key) && depth <= 1) {

            } else {
              // On a top-level update an absent key is tolerated, but a key that is present with
              // an empty value, or any empty required field in a nested record, throws.
              throw new NwAppBdmValidateException(
                  NwAppBdmValidateException.ErrorCode.REQUIRED_FIELD_IS_MISSING, key,
                  bdm.getbdmName());
            }

          } else if (!entry.getValue().isUniqueKey() || (!doc.containsKey(key) && update)) {
            // Reached by non-unique fields, or by unique fields absent on update. When the caller
            // supplied an unset list, a present but empty key is moved into it and dropped from
            // the document.
            if (unsetDoc != null && doc.containsKey(key)) {
              // An empty (not required) field present in db need to be removed
              unsetDoc.add(key);
              doc.remove(key);
            }
          } else {
            // A unique-key field that is present but empty is normalized to the empty string for
            // string, schema-lookup and object-id validators; other types keep their empty value.
            BaseTypeHandler typeCheck = entry.getValue().getValidator();
            if (typeCheck != null && ((typeCheck instanceof StringTypeHandler)
                    || (typeCheck instanceof SchemaLookupHandler)
                    || (typeCheck instanceof ObjectIdTypeHandler))) {
              doc.put(entry.getKey(), "");
            }
          }
          // Empty values never reach the type, lookup or relationship checks.
          continue;
        }

        // An empty embedded document is removed rather than validated; the exact class comparison
        // means Document subclasses are not caught by this check.
        if (value.getClass() == Document.class) {
          Document docValue = (Document) value;
          if (docValue.isEmpty()) {
            doc.remove(key);
            continue;
          }
        }
        BaseTypeHandler val = entry.getValue().getValidator();
        if (val != null) {
          try {
            // The validator may return a converted value, and the lookup and relationship checks
            // below use that result; this method does not put it back into doc.
            value = val.validate(nwCtx, entry.getValue(), value, doc);
          } catch (NwException ex) {
            // The assignment above has not completed when this runs, so the original value is
            // reported, rendered as JSON when it is a Document.
            String valueStr = value instanceof Document ? ((Document) value).toJson()
                : String.valueOf(value);
            throw new NwAppBdmValidateException(ex, true,
                NwAppBdmValidateException.ErrorCode.CORE_FIELD_VALIDATION_FAILED, key, valueStr);
          }
          // TLU Relationship
          if (entry.getValue().getType().equals("Currency")) {
            // Currency values are documents whose CurrencyCode must match a CurrencyConfig record
            // in a tenant table; passing all three arguments overrides the dictionary's own
            // relationship settings.
            String code = ((Document) value).getString("CurrencyCode");
            checkRelationship(entry.getValue(), code, "CurrencyConfig", "CurrencyCode",
                BdmType.TENANT);
          }
        }

        if (entry.getValue().getHasLookup()) {
          // An ArrayList is always passed on, and checkLookup finds nothing to check when it is
          // empty; other values are skipped when their string form is empty.
          if (value instanceof ArrayList || !value.toString().isEmpty()) {
            //Skip lookup check for empty fields
            checkLookup(entry.getValue(), value);
          }

        } else if (entry.getValue().getBdmRelationship()
            && ((entry.getValue().getType().equals("Text")
            && !((String) value).isEmpty())
            || entry.getValue().getType().equals("Schema Lookup"))) {

          // Text relationships with a non-empty value and Schema Lookup fields are checked against
          // the related table named by the dictionary entry.
          Object valueTest = value;
          checkRelationship(entry.getValue(), valueTest, null, null, null);
        }

      } else {
        // For a table-typed field, a dictionary is built from the entry, and the value must be
        // either one component document or a list of row documents.
        BdmProcessor bdmFromCache = BdmProcessor
            .createBdmProcessorFromDdb(nwCtx, entry.getValue());
        Object bdmValue = doc.get(key);
        // An absent or empty sub-table fails only when it is required and the record is either an
        // insert or sent the key explicitly on update.
        if (bdmValue == null || (bdmValue instanceof List && ((List<?>) bdmValue).isEmpty())) {
          if (entry.getValue().isRequired() && (!update || doc.containsKey(key))) {
            throw new NwAppBdmValidateException(
                NwAppBdmValidateException.ErrorCode.MISSING_REQUIRED_FIELD_FROM_SUBTABLE,
                key, bdm.getbdmName());
          }
          continue;
        }
        // A component table stored as one document is validated recursively with the same flags
        // and no unset list, then passed to the address or name handler.
        if (bdmFromCache.getTableType() == NwTableType.Component && bdmValue instanceof Document) {
          //validate a single composite field object
          BdmValidate val = new BdmValidate.Builder(nwCtx, bdmFromCache, (Document) bdmValue)
              .setDepth(depth + 1).setUpdate(update).setSkipStrip(skipStrip)
              .setInternalHardCopy(internalHardCopy)
              .setQuery(query).setUnsetDoc(null).build();
          //We skip this validation for znwWorkflowInstance
          if (!StringUtils.equals(entry.getKey(), "znwWorkflowInstance")) {
            val.validate();
          }
          validateCompositeObject(entry, (Document) bdmValue, key);
          continue;
        }
        // Any other value must be a list, so a lone document for a non-component table is
        // rejected.
        if (!(bdmValue instanceof List)) {
          throw new NwAppBdmValidateException(
              NwAppBdmValidateException.ErrorCode.NON_LIST_TYPE_ERROR, bdmFromCache.getbdmName(),
              key);
        }
        @SuppressWarnings("unchecked")
        List<Document> bdmArray = (List<Document>) bdmValue;
        if (bdmArray.size() > SUBTABLE_MAX_LIST_SIZE
            && shouldSubTableRecordMaxBeValidated(doc, key)) {
          throw new NwAppBdmValidateException(
              NwAppBdmValidateException.ErrorCode.SUBTABLE_SIZE_LIMIT_EXCEEDED,
              String.valueOf(SUBTABLE_MAX_LIST_SIZE), bdmFromCache.getbdmName(), entry.getKey());
        }
        for (Document bdmData : bdmArray) {
          // In sparse tables, each row lacking nwSubTableRecordId gets a fresh UUID before it is
          // validated, so every row leaves with an id.
          if (bdm.isSparseTable() && StringUtils.isEmpty(bdmData.getString("nwSubTableRecordId"))) {
            bdmData.put("nwSubTableRecordId", DataUtils.getUUID());
          }
          // Rows of a main table are not validated here; only rows of non-main tables recurse at
          // depth + 1.
          if (!bdmFromCache.getIsMain()) {
            BdmValidate val = new BdmValidate.Builder(nwCtx, bdmFromCache, bdmData)
                .setDepth(depth + 1).setUpdate(update)
                .setSkipStrip(skipStrip).setInternalHardCopy(internalHardCopy)
                .setQuery(query).setUnsetDoc(null).build();
            val.validate();
            validateCompositeObject(entry, bdmData, key);
          }
        }
      }
    }

    // Automatic numbers are assigned only after every field check has passed without throwing.
    assignAutoNumbers();
    //Validate dependent lookups. This should be after validate lookup
    if (!bdm.getDependentLookupList().isEmpty()) {
      // Dependent lookups run last, so controlling values assigned by assignReverseLookups are
      // already in the document.
      validateDependentLookups();
    }
  }

  /**
   * On insert, fills each next-number field that has an automatic-number definition with the
   * processor's result; on update it writes nothing. The rule mirrors the skip in the validate()
   * loop.
   */
  void assignAutoNumbers() throws NwException {
    for (Map.Entry<String, DataDictBuilder> autoNumberField : bdm.getAutoNumbers().entrySet()) {
      if (autoNumberField.getValue().isNextNumber() && autoNumberField.getValue().getAutoNumber()
          != null && !update) {
        Object autoNumValue = AutomaticNumberProcessor
            .process(nwCtx, doc, autoNumberField.getValue());
        doc.put(autoNumberField.getKey(), autoNumValue);
      }
    }
  }


  /**
   * Enforces one record per primary-field value for one-to-one tables. The query fetches at most
   * one row but reads the reported total: more than one match fails outright, and exactly one
   * match fails unless its nwId equals this document's, so a record may keep its own value. For
   * example, inserting a value that one stored row already holds throws
   * RELATION_PRIMARY_KEY_VALUE_ALREADY_EXISTS; zero matches pass.
   */
  private void validateCardinality(String primaryField) throws NwException {
    String primaryFieldValue = doc.getString(primaryField);
    long rowCount = 0;
    try (NwDbConnection fromConn = NwDbConnection
        .getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
        NwDbQueryResultSet resultSet =
            new NwDbQueryStatementLowLevelBuilder(nwCtx,
                Map.entry(bdm.getbdmName(), bdm.getBdmType()))
                .setFilterCriteria(new Document(primaryField, primaryFieldValue))
                .setFieldTypeMap(Map.of(primaryField, NwDataFieldType.TEXT))
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build().execute(fromConn)) {

      rowCount = resultSet.getTotalRecordCount();
      if (rowCount > 1) {
        throw new NwAppBdmValidateException(
            NwAppBdmValidateException.ErrorCode.RELATION_PRIMARY_KEY_VALUE_ALREADY_EXISTS,
            primaryField,
            bdm.getbdmName());
      }
      if (rowCount == 1 && resultSet.hasNext()) {
        Document foundRelationshipDoc = resultSet.next();
        String foundNwId = foundRelationshipDoc.getString("nwId");
        if (!StringUtils.equals(doc.getString("nwId"), foundNwId)) {
          throw new NwAppBdmValidateException(
              NwAppBdmValidateException.ErrorCode.RELATION_PRIMARY_KEY_VALUE_ALREADY_EXISTS,
              primaryField,
              bdm.getbdmName());
        }
      }
    }
  }

  /**
   * Assign all the reverse lookups.
   */
  private void assignReverseLookups() throws NwException {
    // Each entry maps a dependent field to its controlling field. When the dependent field is
    // present, the DependentValue entries of all its selected lookup records are merged, without
    // duplicates, into the controlling field: a list for multi-select, otherwise one of them or ""
    // when there are none. An explicit null dependent sets the controlling field to null; an
    // absent one leaves it untouched.
    for (Map.Entry<String, String> entry : bdm.getReverseLookupList().entrySet()) {
      String dependentFieldName = entry.getKey();
      String controllingFieldName = entry.getValue();
      if (!doc.containsKey(dependentFieldName)) {
        continue;
      }
      if (doc.get(dependentFieldName) == null) {
        doc.put(controllingFieldName, null);
        continue;
      }

      Object dependentFieldSelection = doc.get(dependentFieldName);

      boolean isMultipleLookupDependent = bdm.getDictItems().get(dependentFieldName)
          .getMultipleLookup();
      // Enforces the dependent field's selection count and turns its value into a list of
      // selections.
      List<Object> dependentFieldValues = validateFilteredLookupFields(dependentFieldName,
          isMultipleLookupDependent, dependentFieldSelection);

      Set<Object> dependentValues = new HashSet<>();
      for (Object depFieldValue : dependentFieldValues) {
        Document dependentDoc = LookupProcessor.getLookup(this.nwCtx,
            bdm.getDictItems().get(dependentFieldName).getLookup(), depFieldValue.toString());
        if (dependentDoc != null) {
          Object dependentVal = dependentDoc.get("DependentValue");
          if (dependentVal != null) {
            dependentValues.addAll(convertToList(dependentVal));
          }
        }
      }

      boolean isMultipleLookup = bdm.getDictItems().get(controllingFieldName).getMultipleLookup();
      List<Object> list = new ArrayList<>(dependentValues);
      if (isMultipleLookup) {
        int minimumNumber = bdm.getDictItems().get(controllingFieldName).getLookupMinimumSelection();
        // For example, a minimum of 2 with merged values {X} throws INVALID_NUMBER_OF_SELECTIONS,
        // while {X, Y} stores both as a list.
        if (minimumNumber <= dependentValues.size()) {
          minimumNumber = bdm.getDictItems().get(controllingFieldName).getLookupMinimumSelection();
          doc.put(controllingFieldName,
              list);
        } else {
          throw new NwAppBdmValidateException(
              NwAppBdmValidateException.ErrorCode.INVALID_NUMBER_OF_SELECTIONS,
              controllingFieldName,
              bdm.getbdmName(), String.valueOf(minimumNumber));
        }
      } else {
        doc.put(controllingFieldName, list.isEmpty() ? "" : list.get(0));
      }
    }
  }

  /*
   * validates dependent lookup field input
   */
  private void validateDependentLookups()
      throws NwException {
    // For each controlling field and each non-empty dependent field, checks selection counts on
    // both fields and requires every dependent selection to share a DependentValue with the
    // controlling selections. A null controlling field is allowed only if the dependent lookup
    // shows all options.
    for (Map.Entry<String, List<String>> entry : bdm.getDependentLookupList().entrySet()) {
      String controllingFieldName = entry.getKey();
      List<String> dependentFieldNames = entry.getValue();
      if (dependentFieldNames == null || dependentFieldNames.isEmpty()) {
        continue;
      }
      for (String dependentFieldName : dependentFieldNames) {
        Object dependentFieldValues = doc.get(dependentFieldName);
        if (dependentFieldValues == null || (dependentFieldValues instanceof String
            && StringUtils.isEmpty(
            (String) dependentFieldValues))) {
          continue;
        }

        Object controlFieldValues = doc.get(controllingFieldName);
        if (controlFieldValues == null) { // bail out if the controlling field is null
          nullControlField(dependentFieldName);
          continue;
        }
        boolean isMultipleLookupDependent = bdm.getDictItems().get(dependentFieldName)
            .getMultipleLookup();
        List<Object> dependentFieldValuesList = validateFilteredLookupFields(dependentFieldName,
            isMultipleLookupDependent, dependentFieldValues);
        boolean isMultipleLookupControlling = bdm.getDictItems().get(controllingFieldName)
            .getMultipleLookup();
        List<Object> controllingFieldValuesList = validateFilteredLookupFields(controllingFieldName,
            isMultipleLookupControlling, controlFieldValues);
        checkDependents(dependentFieldValuesList, dependentFieldName, controllingFieldValuesList,
            controllingFieldName);
      }
    }
  }

  /**
   * Example: with controlling values [A, B], a dependent selection whose DependentValue is [C] is
   * disjoint and throws, while [B, C] passes. Selections with no lookup record or no
   * DependentValue are not checked.
   */
  private void checkDependents(List<Object> dependentFieldValuesList, String dependentFieldName,
      List<Object> controllingFieldValuesList, String controllingFieldName) throws NwException {

    for (Object depFieldValue : dependentFieldValuesList) {
      Document dependentDoc = LookupProcessor.getLookup(this.nwCtx,
          bdm.getDictItems().get(dependentFieldName).getLookup(), depFieldValue.toString());
      if (dependentDoc != null) {
        Object dependentVal = dependentDoc.get("DependentValue");
        if (dependentVal != null
            && Collections.disjoint(controllingFieldValuesList, convertToList(dependentVal))) {
          throw new NwAppBdmValidateException(
              NwAppBdmValidateException.ErrorCode.INCORRECT_DEPENDENT_VALUES_IN_LIST_LOOKUPS,
              controllingFieldName, dependentFieldName, bdm.getbdmName());
        }
      }
    }
  }

  /**
   * With the controlling field null, a dependent value is accepted only when the dependent
   * lookup's main record is missing or has LookupShowAll true; a missing flag counts as false.
   */
  private void nullControlField(
      String dependentFieldName) throws NwException {
    if (StringUtils.isEmpty(dependentFieldName)) {
      return;
    }
    Document dependentDoc = LookupProcessor.getMainLookup(this.nwCtx,
        bdm.getDictItems().get(dependentFieldName).getLookup());
    if (dependentDoc != null && !dependentDoc.getBoolean("LookupShowAll", false)) {
      throw new NwAppBdmValidateException(
          NwAppBdmValidateException.ErrorCode.SHOW_ALL_OPTIONS_NOT_SET, dependentFieldName,
          bdm.getbdmName());
    }
  }

  /**
   * Turns a selection into a list and enforces its count. Multi-select needs at least the
   * configured minimum, so a minimum of 2 with one value throws, and single-select allows at most
   * one value; an empty list passes single-select.
   */
  private List<Object> validateFilteredLookupFields(String fieldName,
      boolean isMultiple, Object values) throws NwException {
    List<Object> fieldValues = convertToList(values);
    if (isMultiple) {
      int minimumNumber = bdm.getDictItems().get(fieldName).getLookupMinimumSelection();
      if (minimumNumber > fieldValues.size()) {
        throw new NwAppBdmValidateException(
            NwAppBdmValidateException.ErrorCode.INVALID_NUMBER_OF_SELECTIONS,
            fieldName, bdm.getbdmName(),
            String.valueOf(minimumNumber));
      }
    } else {
      if (fieldValues.size() > 1) {
        throw new NwAppBdmValidateException(
            NwAppBdmValidateException.ErrorCode.INVALID_NUMBER_OF_SELECTIONS_SINGLE,
            fieldName, bdm.getbdmName());
      }
    }
    return fieldValues;
  }


  /**
   * Returns a new list on each call: a List is copied element by element, any other non-null value
   * becomes a one-element list, and null gives an empty list. The argument itself is not modified.
   */
  public static List<Object> convertToList(Object dependentVal) {
    if (dependentVal == null) {
      return new ArrayList<>();
    }
    List<Object> listValues = new ArrayList<>();
    int index = 0;
    if (dependentVal instanceof List<?>) {
      while (index < ((List<?>) dependentVal).size()) {
        // Any List implementation is read through the List interface.
        listValues.add(((List<?>) dependentVal).get(index));
        index++;
      }
    } else { // single value
      listValues.add(dependentVal);
    }
    return listValues;
  }

  /**
   * Takes the target table, field and type from the arguments when all three are given, otherwise
   * from the dictionary entry. It then fetches the related record, and when enforcement applies it
   * runs the entry's table lookup filter against this document and that record. Any returned
   * condition, or any filter error, fails as INVALID_FILTERED_TLU, labelled insert or update.
   */
  private void checkRelationship(DataDictBuilder ddict, Object value, String schema, String field,
      BdmType type) throws NwException {
    String relSchema = null;
    String relField;
    BdmType relType;

    //if schema, field and type are all not empty we want to use that instead of one on DDB object.
    if (StringUtils.isAnyEmpty(schema, field) || type == null) {
      relSchema = ddict.getBdmReference();
      relField = ddict.getBdmField();
      relType = (BdmType) ddict.getBdmRelType();
    } else {
      relSchema = schema;
      relField = field;
      relType = type;
    }

    // The fetch happens even when no filter is enforced, so a missing related record always fails
    // validation.
    Document record = getTLRecord(nwCtx, ddict, relSchema, relField, value, relType);
    if (shouldEnforceTLUS(ddict, value)) {
      List<Condition> results;
      try {
        results = ddict
            .getTableLookupFilter()
            .pass(nwCtx, bdm.getbdmName(), ddict.getBdmReference(), doc, record);
      } catch (NwException ex) {
        String inertOrUpdate = update ? "update" : "insert";
        throw new NwAppBdmValidateException(ex, true,
            NwAppBdmValidateException.ErrorCode.INVALID_FILTERED_TLU,
            inertOrUpdate, bdm.getbdmName(), ddict.getName(),
            ddict.getTableLookupFilter().toString());
      }
      if (CollectionUtils.isNotEmpty(results)) {
        String inertOrUpdate = update ? "update" : "insert";
        throw new NwAppBdmValidateException(
            NwAppBdmValidateException.ErrorCode.INVALID_FILTERED_TLU,
            inertOrUpdate, bdm.getbdmName(), ddict.getName(), results.toString());
      }
    }
  }

  /**
   * Looks up the record in the context's table lookup cache, keyed by table, value string and nate
   * id. On a miss it queries relField = value for one row, caches the hit, and throws
   * RELATED_TABLE_RECORD_DOES_NOT_EXIST when nothing matches. Null arguments fail fast with
   * NullPointerException before any lookup.
   */
  public static Document getTLRecord(NwContext nwCtx, DataDictBuilder ddict, String relTable,
      String relField, Object value, BdmType bdmRelType) throws NwException {
    Objects.requireNonNull(nwCtx, "Cannot fetch table lookup record. nwCtx is null.");
    Objects.requireNonNull(ddict, "Cannot fetch table lookup record. No table lookup data item");
    Objects.requireNonNull(relTable,
        "Cannot fetch table lookup record. Related table is null. Data item: " + ddict.getName()
            + ", should have a related table.");
    Objects.requireNonNull(bdmRelType,
        "Cannot fetch table lookup record. Need bdm type of table " + relTable);
    Objects.requireNonNull(relField,
        "Cannot fetch table lookup record. Need related field to uniquely identify record in table: "
            + relTable);
    Objects.requireNonNull(value,
        "Cannot fetch table lookup record. Need value for related field " + relField
            + " to fetch record in table: " + relTable);
    Document record = NwContextTableLookupCache.getTLCacheInstance(nwCtx).getTLCacheDocument(
        relTable, value.toString(), nwCtx.getNateId());
    if (record == null) {
      Document queryMap = new Document(relField, value);
      try (NwDbConnection conn = NwDbConnection
          .getConnection(nwCtx, bdmRelType, nwCtx.getZoneData());
          NwDbQueryResultSet resultSet =
              new NwDbQueryStatementHighLevelBuilder(nwCtx, relTable)
                  .setFilterCriteria(queryMap).setPaging(Paging.LIMIT_ONE_OFFSET_ZERO).build()
                  .execute(conn);) {
        if (!resultSet.hasNext()) {
          throw new NwAppBdmValidateException(
              NwAppBdmValidateException.ErrorCode.RELATED_TABLE_RECORD_DOES_NOT_EXIST,
              relTable, relField, ddict.getName(), value.toString());
        } else {
          record = resultSet.next();
          NwContextTableLookupCache.getTLCacheInstance(nwCtx).putTLCacheDocument(relTable,
              value.toString(),
              nwCtx.getNateId(), record);
        }
      }
    }
    return record;
  }

  /**
   * checking if TLUS should be enforced.
   */
  public boolean shouldEnforceTLUS(@NonNull DataDictBuilder ddict, @NonNull Object value)
      throws NwException {
    // Check whether record is historical.
    boolean isHistorical = doc.getBoolean("znwHistorical", false);

    // Historical records should not be checked against TLUS on insert.
    if (isHistorical && !update) {
      // Historical records are still subject to the filter on update.
      return false;
    }

    // Whether EnforceFilteredTableLookups config is enabled or EFL opt-in is enabled
    boolean enforceTLU =
        ConfigProperties
            .getProperty(Boolean.class, "EnforceFilteredTableLookups", false)
            || OptInUtility.isFeatureEnabled(nwCtx, "EFL");
    if (!enforceTLU) {
      return false;
    }

    // If TLU for given lookup doesn't have filters, there is no need for validation
    if (!tableLookupHasFilters(ddict)) {
      return false;
    }

    // Fetch the nwId
    String nwId = doc.getString("nwId");

    // On update, ONLY validate if value has changed
    return !update || hasTLUChangedOnUpdate(nwId, value, ddict);
  }

  /**
   * Only the presence of a filter object is tested.
   */
  boolean tableLookupHasFilters(@NonNull DataDictBuilder dict) {
    return dict.getTableLookupFilter() != null;
  }

  /**
   * Compares the new value's string form with the same field in the stored live record. With no
   * nwId or no live record it reports a change, so the filter is enforced. For example, a stored
   * "10" and a new Integer 10 count as unchanged.
   */
  boolean hasTLUChangedOnUpdate(
      @NonNull String nwId, @NonNull Object value, @NonNull DataDictBuilder ddict)
      throws NwException {
    boolean updatedTLU = true;
    if (StringUtils.isNotEmpty(nwId)) {
      Document liveRecord = fetchLiveRecord(nwId);
      if (liveRecord != null) {
        // Checking if TLU value for this attempted update has changed or not.
        updatedTLU = !StringUtils.equals(value.toString(), liveRecord.getString(ddict.getName()));
      }
    }
    return updatedTLU;
  }

  /**
   * Checks a single value, or each list element in turn, against the lookup and requires a record
   * for each; the znwTagLookup lookup is exempt. A disabled value fails on insert or in a nested
   * table, but on a main-table update it passes only if the stored record already holds it. A null
   * element ends the walk.
   */
  public void checkLookup(DataDictBuilder ddict, Object value) throws NwException {
    String lookup = ddict.getLookup();
    if(StringUtils.equals(lookup, "znwTagLookup")) return;
    Object val = null;
    int index = 0;
    if (value instanceof List) {
      if (!((List<?>) value).isEmpty()) {
        val = ((List<?>) value).get(index);
      }
    } else {
      val = value;
    }
    while (!(val == null || val == StringUtils.EMPTY)) {
      Document lookDoc = LookupProcessor.getLookup(this.nwCtx, lookup, val.toString());
      if (lookDoc == null) {
        throw new NwAppBdmValidateException(
            NwAppBdmValidateException.ErrorCode.INVALID_LOOKUP_VALUE, val.toString(),
            ddict.getLookup(), ddict.getName(), bdm.getbdmName());
      }
      if (lookDoc.getBoolean("LookupValueDisabled", false)) {
        if ((!update || !bdm.getIsMain())) {
          throw new NwAppBdmValidateException(
              NwAppBdmValidateException.ErrorCode.INVALID_LOOKUP_VALUE, val.toString(),
              ddict.getLookup(), ddict.getName(), bdm.getbdmName());
        } else {
          checkListLookupValueChanged(ddict, val);
        }
      }
      if (value instanceof List) {
        index++;
        val = index < ((List<?>) value).size() ? ((List<?>) value).get(index) : null;
      } else {
        val = null;
      }
    }
  }

  /**
   * Accepts a disabled value only when a live record matches the tenant, the live nate id, the
   * caller's query and field = value. Query entries override the tenant and nate keys where they
   * overlap, and the field value overrides both.
   */
  private void checkListLookupValueChanged(DataDictBuilder ddict, Object value)
      throws NwException {

    validateListLookupValueAndDataItemType(ddict, value);

    Document newQuery = new Document("nwTenantStripe", nwCtx.getTenant())
        .append("nwNateId", NateRecordType.LIVE_NATE_ID);
    newQuery.putAll(this.query);
    newQuery.put(ddict.getName(), value);

    try (NwDbConnection conn = NwDbConnection
        .getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
        NwDbQueryResultSet resultSet =
            new NwDbQueryStatementHighLevelBuilder(nwCtx, bdm.getbdmName())
                .setFilterCriteria(newQuery)
                .setSkipTenancy(true)
                .setSkipNateProcessing(true)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build()
                .execute(conn)) {

      if (resultSet.getTotalRecordCount() == 0) {
        throw new NwAppBdmValidateException(
            NwAppBdmValidateException.ErrorCode.INVALID_LOOKUP_VALUE,
            value.toString(), ddict.getLookup(), ddict.getName(), bdm.getbdmName());
      }
    }
  }

  /**
   * A String value is allowed only for Text fields and a Number only for Number fields; any other
   * value type is rejected as UNSUPPORTED_FIELD_TYPE.
   */
  void validateListLookupValueAndDataItemType(DataDictBuilder ddict, Object value)
      throws NwAppBdmValidateException {
    String dataItemType = ddict.getType();

    if (!(value instanceof Number) && !(value instanceof String)) {
      throw new NwAppBdmValidateException(
          NwAppBdmValidateException.ErrorCode.UNSUPPORTED_FIELD_TYPE, dataItemType);
    }

    if (value instanceof String && !StringUtils
        .equals(dataItemType, DataItemType.Text.toString())) {
      throw new NwAppBdmValidateException(
          NwAppBdmValidateException.ErrorCode.INVALID_LOOKUP_VALUE_TYPE, value.getClass()
          .toString(), dataItemType);
    }

    if (value instanceof Number && !StringUtils
        .equals(dataItemType, DataItemType.Number.toString())) {
      throw new NwAppBdmValidateException(
          NwAppBdmValidateException.ErrorCode.INVALID_LOOKUP_VALUE_TYPE, value.getClass()
          .toString(), dataItemType);
    }
  }

  /**
   * Loads the live copy of this record by tenant, live nate id and nwId, with the builder's own
   * tenancy and nate handling turned off; returns null when none exists.
   */
  private Document fetchLiveRecord(String nwId)
      throws NwException {
    Document newQuery = new Document("nwTenantStripe", nwCtx.getTenant())
        .append("nwNateId", NateRecordType.LIVE_NATE_ID);
    newQuery.put("nwId", nwId);

    try (NwDbConnection conn = NwDbConnection
        .getConnection(nwCtx, bdm.getBdmType(), nwCtx.getZoneData());
        NwDbQueryResultSet resultSet =
            new NwDbQueryStatementHighLevelBuilder(nwCtx, bdm.getbdmName())
                .setFilterCriteria(newQuery)
                .setSkipTenancy(true)
                .setSkipNateProcessing(true)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build()
                .execute(conn)) {
      if (resultSet.hasNext()) {
        return resultSet.next();
      }
    }
    return null;
  }

  /*
  这个方法用于验证复合对象（Composite Object），特别是对于地址（Address）和名称（Name）类型的字段。
  它首先检查是否需要验证复合对象，然后根据字段类型和数据进行验证，并将结果放入相应的文档字段中。
  */
  private void validateCompositeObject(Map.Entry<String, DataDictBuilder> entry, Document bdmData,
      String key)
      throws NwException {
    // Other validator types leave both documents untouched; the handler's returned document is
    // written into the parent document at key, after any nested validate() call.
    BaseTypeHandler compositeVal = entry.getValue().getValidator();
    if (compositeVal instanceof AddressTypeHandler || compositeVal instanceof NameTypeHandler) {
      bdmData = (Document) compositeVal.validate(nwCtx, entry.getValue(), bdmData, this.doc);
      doc.put(key, bdmData);
    }
  }

  /**
   * Whether the sub table size limit should be checked for the given field.
   *
   * @param doc the record holding the sub table
   * @param key the sub table field name
   * @return true if the limit applies
   */
  public static boolean shouldSubTableRecordMaxBeValidated(Document doc, String key) {
    // The limit is waived when the record is a lookup, having both LookupKeys and LookupName,
    // whose name is in SubTableMainExpansion.SPECIAL_LOOKUPS, or when the field is one of the
    // listed selection and mapping fields; for example, key ViewFields returns false.
    boolean isLookup = doc.containsKey("LookupKeys") && doc.containsKey("LookupName");
    return (!(isLookup && SubTableMainExpansion.SPECIAL_LOOKUPS
        .contains(doc.getString("LookupName")))
        && !StringUtils.equalsAny(key,
        "ListFieldSelection", "FieldSelection", "SchemaListFieldSelection",
        "ReportFieldMappings",
        "ViewFields", "CardLayoutFieldSelection", "CubeDimensionRelatedFieldsST"));
  }
}
