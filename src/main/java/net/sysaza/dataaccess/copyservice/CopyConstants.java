/*
 * Holds the document keys, fixed values and allowed-type sets that the copy code reads from
 * application and record documents; the class cannot be instantiated.
 */
package net.sysaza.dataaccess.copyservice;

import java.util.EnumSet;

import net.sysaza.metadata.listlookups.ApplicationType;
import net.sysaza.metadata.listlookups.NwTableType;

final class CopyConstants {

  private CopyConstants() {}

  static final String NW_HEADER_ID_KEY = "nwHeaderId";
  /**
   * Keys read from each FieldSelection entry, whose list lives under FIELD_SELECTION in the
   * application document.
   */
  static final String FIELD = "Field";
  static final String TABLE_SCHEMA = "TableSchema";
  static final String FIELD_SELECTION = "FieldSelection";
  static final String CLEAR_ON_COPY = "ClearOnCopy";
  static final String FIELD_TYPE = "FieldType";
  static final String SCHEMA_LIST_FIELD_SELECTION = "SchemaListFieldSelection";
  /**
   * The key text equals the FieldType value that AppInfoToClearOnCopy compares to mark a field as
   * a subtable.
   */
  static final String SUBTABLE = "SchemaList";

  /**
   * Only these application types are listed as copyable.
   */
  static final EnumSet<ApplicationType> APP_TYPES_ALLOW_FOR_COPY =
      EnumSet.of(
          ApplicationType.HEADER_DETAIL,
          ApplicationType.STANDARD,
          ApplicationType.MODULE_SETTINGS,
          ApplicationType.REPORT,
          ApplicationType.ADVANCED_LIST);
  static final String APPLICATION_TYPE = "ApplicationType";
  static final String READ_ONLY_APP = "ReadOnlyApplication";
  static final String COPY_EVENT_TYPE_KEY = "CopyEventType";
  /**
   * A CopyEventType of this value, in any case, keeps an action in the regular copy list as well
   * as the template list.
   */
  static final String BOTH = "BOTH";
  /**
   * Only these table types are listed as copyable.
   */
  static final EnumSet<NwTableType> TABLETYPES_ALLOWED_FOR_COPY =
      EnumSet.of(
          NwTableType.Detail,
          NwTableType.Header,
          NwTableType.HeaderDetail,
          NwTableType.Main,
          NwTableType.Settings);
  /**
   * Key of the list of action entries, each naming its block under LOGIC_BLOCK_NAME.
   */
  static final String COPY_LBS = "CopyActions";
  static final String LOGIC_BLOCK_NAME = "LogicBlockLookup";
  static final String TEMPLATE_COPIED_FROM_ID = "znwCopiedFromTemplateId";
  static final String TEMPLATE_INFO_KEY = "TemplateRecordInformation";
  static final String TEMPLATE_TYPE = "TemplateType";
  static final String TEMPLATE_NAME = "TemplateName";
  static final String RECURRING = "RECURRING";
}
