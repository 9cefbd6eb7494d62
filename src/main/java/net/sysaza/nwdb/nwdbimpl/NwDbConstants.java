/*
 * Holds the shared constants and enums used when building database statements. A field type name
 * is mapped to an NwDataFieldType by getNwFieldTypeFromNwFieldTypeString, and buildDbFieldType
 * then maps that to a DbFieldType whose toString gives the column type keyword. The operator,
 * sort, collation and index enums carry the SQL text they stand for, padded with spaces where they
 * sit between operands, so callers can concatenate them directly. The string lists and sets name
 * system and audit fields to hide or strip, and tables that get special storage treatment.
 * removeAudit strips the system keys from a Document in place.
 */
package net.sysaza.nwdb.nwdbimpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.jdbc.NwSysJDBCException;
import net.sysaza.nwdb.jdbc.NwSysJDBCException.ErrorCode;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class NwDbConstants {

  public static final String NATE_ID_KEY = "nwNateId";

  public static final String NW_ID = "nwId";

  //System fields that should not be returned
  public static final List<String> SYSTEM_FIELDS_NOT_RETURNED = Collections.unmodifiableList(
      Arrays.asList("Action",
          "nwDiff",
          "nwTransactionId",
          "AuditNwId",
          "DiffHighlightsAll"));

  /**
   * Only these four values give true; any other value gives false, and so does null, since == on a
   * null reference does not throw.
   */
  public static boolean isBaseBdmType(BdmType inBdmType) {
    return inBdmType == BdmType.TENANTCORE || inBdmType == BdmType.TENANTCOREADMIN
        || inBdmType == BdmType.CLOUDCOREADMIN
        || inBdmType == BdmType.CLOUDAUTHCORE;
  }

  /**
   * Switching on a null enum throws NullPointerException. For example, NUMBER gives
   * DOUBLE_PRECISION, whose toString is "DOUBLE PRECISION", and TRUEFALSE gives BOOLEAN.
   */
  public static DbFieldType buildDbFieldType(NwDataFieldType nwFieldType) {
    switch (nwFieldType) {
      case TEXT:
      case LABEL:
      case TEXTAREA:
      case TEXTEDITOR:
      case EMAIL:
      case PHONE:
      case LINK:
      case COLOR:
      case DATE:
      case DATETIME:
      case ID:
      case SCHEMA_LOOKUP:
      case CALENDAR:
      case BINARY:
        return DbFieldType.TEXT;
      case TIME:
      case NUMBER:
        return DbFieldType.DOUBLE_PRECISION;
      case TRUEFALSE:
        return DbFieldType.BOOLEAN;
      // These cases fall through to default, so they and any enum constant not listed above are
      // stored as TEXT.
      case EXPRESSION:
      case OBJECT:
      case SUBTABLE:
      case MULTISELECT_NUMBER:
      case MULTISELECT_TEXT:
      case TRANSLATABLE_TEXT:
      case TRANSLATABLE_TEXT_AREA:
      case TRANSLATABLE_TEXT_EDITOR:
      default:
        return DbFieldType.TEXT;
    }
  }

  public static NwDataFieldType getNwFieldTypeFromNwFieldTypeString(String nwFieldTypeString,
      boolean multiselect)
      throws NwException {
    // StringUtils.isEmpty is true for null as well as for "", so both cases throw
    // FIELD_TYPE_STRING_EMPTY rather than a NullPointerException.
    if (StringUtils.isEmpty(nwFieldTypeString)) {
      throw new NwSysJDBCException(ErrorCode.FIELD_TYPE_STRING_EMPTY);
    }
    // In multiselect mode only text and number are accepted. Every other name throws here, even
    // one the single-value switch below would accept.
    if (multiselect) {
      switch (nwFieldTypeString.toLowerCase()) {
        case "text":
          return NwDataFieldType.MULTISELECT_TEXT;
        case "number":
          return NwDataFieldType.MULTISELECT_NUMBER;
        default:
          throw new NwSysJDBCException(ErrorCode.UNSUPPORTED_MULTI_SELECT_TYPE,
              nwFieldTypeString);
      }
    }
    // Matching ignores case because the input is lowercased, so "Schema Lookup" becomes "schema
    // lookup" and gives SCHEMA_LOOKUP. The inner space must still be present.
    switch (nwFieldTypeString.toLowerCase()) {
      case "text":
        return NwDataFieldType.TEXT;
      case "label":
        return NwDataFieldType.LABEL;
      case "textarea":
        return NwDataFieldType.TEXTAREA;
      case "texteditor":
        return NwDataFieldType.TEXTEDITOR;
      case "email":
        return NwDataFieldType.EMAIL;
      case "phone":
        return NwDataFieldType.PHONE;
      case "link":
        return NwDataFieldType.LINK;
      case "color":
        return NwDataFieldType.COLOR;
      case "date":
        return NwDataFieldType.DATE;
      case "datetime":
        return NwDataFieldType.DATETIME;
      case "id":
        return NwDataFieldType.ID;
      case "schema lookup":
        return NwDataFieldType.SCHEMA_LOOKUP;
      case "calendar":
        return NwDataFieldType.CALENDAR;
      case "number":
        return NwDataFieldType.NUMBER;
      case "time":
        return NwDataFieldType.TIME;
      case "truefalse":
        return NwDataFieldType.TRUEFALSE;
      case "binary":
        return NwDataFieldType.BINARY;
      // Both spellings give the same SUBTABLE type.
      case "subtable":
      case "schemalist":
        return NwDataFieldType.SUBTABLE;
      case "expression":
        return NwDataFieldType.EXPRESSION;
      case "translatabletext":
        return NwDataFieldType.TRANSLATABLE_TEXT;
      case "translatabletextarea":
        return NwDataFieldType.TRANSLATABLE_TEXT_AREA;
      case "translatabletexteditor":
        return NwDataFieldType.TRANSLATABLE_TEXT_EDITOR;

      // All remaining types map to OBJECT
      case "json":
      case "comment":
      case "rawhtml":
      case "address":
      case "template":
      case "attachment":
      case "definedvalues":
      case "notifications":
      case "jsonviewconfig":
      // Unknown names do not throw: "foo" falls to default and becomes OBJECT, the same as the
      // listed names above.
      default:
        return NwDataFieldType.OBJECT;
    }
  }

  /**
   * Each of these nineteen lowercase names matches a case in the single-value switch above that
   * yields a type other than OBJECT. binary, subtable, expression and the OBJECT names are not in
   * this list.
   */
  public static final List<String> DATA_ITEM_TYPES = Collections.unmodifiableList(
      Arrays.asList("text",
          "label",
          "textarea",
          "texteditor",
          "email",
          "link",
          "color",
          "number",
          "truefalse",
          "date",
          "time",
          "datetime",
          "schema lookup",
          "id",
          "phone",
          "calendar",
          "translatabletext",
          "translatabletextarea",
          "translatabletexteditor"
      ));

  /**
   * The text is padded with spaces, so "a" + AND + "b" gives "a AND b" without adding separators.
   */
  public static enum LogicalOperator {
    AND(" AND "),
    OR(" OR ");

    private String value;

    LogicalOperator(String inValue) {
      value = inValue;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  public static enum NotOperator {
    NOT(" NOT ");

    private String value;

    NotOperator(String inValue) {
      value = inValue;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * There is no toString override here, so toString gives the constant name, which is the same
   * text as the stored value.
   */
  public static enum OperandType {
    field("field"),
    constant("constant");

    private String type;

    OperandType(String type) {
      this.type = type;
    }
  }

  /**
   * Each constant's toString gives its SQL operator text. Several constants share text: NO_CASE
   * and EQUAL, MULTI and MULTI_NOT_IN. Code that needs to tell them apart must compare the enum,
   * not the string. In JDBC SQL the doubled question mark escapes a literal ?, so " ??| " and "
   * ??& " reach PostgreSQL as the ?| and ?& operators.
   */
  public static enum ComparisonOperator {
    EQUAL(" = "),
    NOT_EQUAL(" != "),
    GREATER_THAN(" > "),
    GREATER_THAN_OR_EQUAL(" >= "),
    LESS_THAN(" < "),
    LESS_THAN_OR_EQUAL(" <= "),
    LIKE(" LIKE "),
    IN(" IN "),
    NOT_IN(" NOT IN "),
    EMPTY(" ERROR : SHOULD NOT BE CALLED "),
    NOT_EMPTY(" ERROR : SHOULD NOT BE CALLED "),
    NO_CASE(" = "),
    MULTI(" ??| "),
    MULTI_NOT_IN(" ??| "),
    MULTI_AND(" ??& "),
    FUZZY_MATCH(" @@ ");

    private String value;

    ComparisonOperator(String inValue) {
      value = inValue;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * EnumSet gives fast membership checks for the two less-than forms. The equality and
   * greater-than forms are not included.
   */
  protected static final Set<ComparisonOperator> LESS_THAN_OPERATORS =
      EnumSet
          .of(ComparisonOperator.LESS_THAN, ComparisonOperator.LESS_THAN_OR_EQUAL);

  /**
   * This has no custom text, so toString gives the bare names INNER and LEFTOUTER.
   */
  public static enum JoinType {
    INNER,
    LEFTOUTER,
  }

  public static enum SortOrder {
    DESC("DESC"),
    ASC("ASC");

    private String order;

    SortOrder(String inOrder) {
      order = inOrder;
    }

    @Override
    public String toString() {
      return order;
    }
  }

  /**
   * toString gives the column type keyword; DOUBLE_PRECISION maps to the two-word "DOUBLE
   * PRECISION".
   */
  public static enum DbFieldType {
    TEXT("TEXT"),
    BOOLEAN("BOOLEAN"),
    DOUBLE_PRECISION("DOUBLE PRECISION");

    private String dbFieldType;

    DbFieldType(String inDbFieldType) {
      dbFieldType = inDbFieldType;
    }

    @Override
    public String toString() {
      return dbFieldType;
    }
  }

  /**
   * None maps to the empty string, so appending it adds nothing to the statement.
   */
  public static enum Collate {
    nwEnglish("nwEnglish"),
    None("");

    private String value;

    Collate(String inCollate) {
      value = inCollate;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * These are lowercase index method names, as written after USING in PostgreSQL.
   */
  public static enum IndexType {
    BTREE("btree"),
    GIN("gin");

    private String value;

    IndexType(String inIndexType) {
      value = inIndexType;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * All eleven names are lowercase, so comparisons against this list only match names that are
   * lowercased first. The list below uses mixed case instead.
   */
  public static final List<String> NW_AUDIT_FIELD_LIST = Collections.unmodifiableList(Arrays
      .asList("nwid", "nwcreateddate", "nwcreatedbyuser", "nwlastmodifieddate", "nwlastmodifiedbyuser", "nwtenantstripe",
          "nwnateid", "action", "auditnwid", "nwdiff", "nwtransactionid"));

  /**
   * Unlike the lowercase audit list above, these four names keep their mixed case, so matching
   * against them is case-sensitive.
   */
  public static final List<String> NW_AUDIT_FIELD_REMOVE_FROM_FETCH_LIST = List
      .of("AuditNwId", "Action", "nwTransactionId", "nwDiff");

  public static enum AggregateOperation {SUM, MAX, MIN, AVG, COUNT}


  /**
   * Convert a String representation of the Aggregate Operation to its Enum equivalent value
   */
  public static AggregateOperation getAggregateOpFromString(String aggregateOpString)
      throws NwException {
    // equalsIgnoreCase accepts "avg" or "Avg" as AVG. A null argument matches no branch and
    // reaches the UNSUPPORTED_AGGREGATE_OP throw.
    if (StringUtils.equalsIgnoreCase(aggregateOpString, "SUM")) {
      return AggregateOperation.SUM;
    } else if (StringUtils.equalsIgnoreCase(aggregateOpString, "MAX")) {
      return AggregateOperation.MAX;
    } else if (StringUtils.equalsIgnoreCase(aggregateOpString, "MIN")) {
      return AggregateOperation.MIN;
    } else if (StringUtils.equalsIgnoreCase(aggregateOpString, "COUNT")) {
      return AggregateOperation.COUNT;
    } else if (StringUtils.equalsIgnoreCase(aggregateOpString, "AVG")) {
      return AggregateOperation.AVG;
    } else {
      throw new NwSysJDBCException(ErrorCode.UNSUPPORTED_AGGREGATE_OP, aggregateOpString);
    }
  }

  /**
   * This mutates the caller's Document and removes eight system keys by exact, case-sensitive
   * name. Keys that are absent are simply skipped. A null doc throws NullPointerException with the
   * message below.
   */
  protected static void removeAudit(Document doc) {
    Objects.requireNonNull(doc, "Error : doc is null in removeAudit!");
    doc.remove("nwLastModifiedByUser");
    doc.remove("nwLastModifiedDate");
    doc.remove("nwCreatedByUser");
    doc.remove("nwCreatedDate");
    doc.remove("nwNateLock");
    doc.remove("nwTenantStripe");
    doc.remove("nwNateId");
    doc.remove("nwId");
  }

  // These tables should not have record size limit
  public static final Set<String> TABLES_WITHOUT_RECORD_SIZE_LIMIT = Set
      .of("LogicBlocksGenerations",
          "znwAsyncJobs",
          "ViewConfiguration",
          "ReportExecutions",
          "NateContainers",
          "Applications",
          "ReportEngineArtifacts",
          "SystemLevelAudit",
          "MLModelStore",
          "ApplicationsGeneration",
          "DocAuthoredContentTranslation"
      );

  //Tables that have customized autovacuum setting.
  public static final Set<String> AUTO_VACUUM_CUSTOM_SETTINGS_LIST = Set
      .of("TableSchemas", "DataItems", "Applications",
          "LogicBlocksGenerations", "LogicBlocks", "UserSettings");

}
