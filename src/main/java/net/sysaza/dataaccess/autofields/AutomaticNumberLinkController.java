/*
 * A system library method for UPDATE_LINK_STATUS that marks an automatic number value record "Not
 * Used" when no automatic number definition matches it. execute passes the incoming document to
 * updateDeleteActionLinkStatus and returns that same document, which has been changed in place
 * only when no definition matched. The definition lookup uses a filter that
 * AutoNumberValidations.setQueryDoc builds from the document, and the status update patches the
 * value record by the document's nwId.
 */
package net.sysaza.dataaccess.autofields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.autofields.validation.AutoNumberValidations;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbTableTypeEntry;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class AutomaticNumberLinkController implements SystemLibraryMethod {

  /**
   * Field types from the definition class, used to interpret the definition query's filter and
   * results.
   */
  private static final Map<String, NwDataFieldType> AUTO_DEF_FIELD_TYPE_MAP =
      NwDataUtils.getFieldsTypeMap(AutomaticNumberDefinition.class);

  /**
   * Definition table entry under the tenant core type, queried through a tenant core admin
   * connection below.
   */
  private static final NwDbTableTypeEntry AUTO_DEF_TABLE_ENTRY =
      new NwDbTableTypeEntry("AutomaticNumberDefinition", BdmType.TENANTCORE);

  private static final NwDbTableTypeEntry AUTO_VALUE_TABLE_ENTRY =
      new NwDbTableTypeEntry(AutomaticNumberDefinition.AUTOMATIC_VALUE, BdmType.TENANT);

  public AutomaticNumberLinkController() {
  }

  @Override
  public Collection<MethodType> getTypes() {
    // Registers only the link-status method type, so execute treats every call as that type.
    List<MethodType> result = new ArrayList<>(1);
    result.add(MethodType.UPDATE_LINK_STATUS);
    return result;
  }

  @Override
  public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
    // The type argument is not consulted; every call runs the link-status update.
    updateDeleteActionLinkStatus(nwCtx, inDoc);
    return inDoc;
  }

  public void updateDeleteActionLinkStatus(NwContext nwCtx, Document currentDoc) throws NwException {
    try (NwDbConnection defConnect = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN);
        NwDbQueryResultSet autoDefQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx, AUTO_DEF_TABLE_ENTRY)
            .setFilterCriteria(AutoNumberValidations.setQueryDoc(currentDoc))
            .setFieldTypeMap(AUTO_DEF_FIELD_TYPE_MAP)
            .setStreamMode(true)
            .build().execute(defConnect)
    ) {
      // When at least one definition still matches, the value record is left untouched.
      if (!autoDefQuery.hasNext()) {
        String nwId = currentDoc.getString("nwId");
        // The status is written into the caller's document, which is also the returned document
        // and the patch content.
        currentDoc.put(AutomaticNumberDefinition.AUTOMATIC_STATUS, "Not Used");
        try (NwDbConnection valConnect = NwDbConnection.getConnection(nwCtx, BdmType.TENANT)) {
          // Patch mode with the whole current document as content, filtered to the record carrying
          // this nwId.
          new NwDbUpdateStatementLowLevelBuilder(nwCtx, AUTO_VALUE_TABLE_ENTRY, currentDoc)
              .setPatchMode(true)
              .setNwIdFilterCriteria(nwId)
              .build().execute(valConnect);
          // The update is committed on its own tenant connection, independent of the definition
          // query's connection.
          valConnect.commit();
        }
      }
    }
  }
}
