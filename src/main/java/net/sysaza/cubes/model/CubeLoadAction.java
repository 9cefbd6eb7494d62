/*
 * Models a cube together with the loader-specific data stored in the Cubes table under the Cube
 * key: a loader action, a confirmed flag and a subtable of historical-availability documents.
 * loadViaName fetches the stored record by name through the metadata fetching service. It fails
 * with a no-such-record error when nothing is found, and otherwise attaches the cube's activation
 * status loaded under the same name. fromCubeLoader starts from that stored record and overlays a
 * loader document's keys on its document form. It then rebuilds the object, keeping the stored
 * version and taking the activation status from the loader document.
 */
package net.sysaza.cubes.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.exceptions.NwAppLoadException;
import net.sysaza.metadata.framework.MetadataFetchingService;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This object represents an action that is taken by the cube loader task. This object also comes
 * with a subtable of historical data availability records.
 */

@NwDataEnabled(table = "Cubes", uniqueKey = "Cube")
public class CubeLoadAction extends Cube {

  public static final String ACTION_KEY = "CubeLoaderAction";
  public static final String CONFIRMED_KEY = "CubeLoaderActionIsConfirmed";
  public static final String HISTORICAL_KEY =
      "CubeLoaderHistoricalDataAvailableFrom";

  protected static final Map<String, NwDataFieldType> FIELD_TYPE_MAP =
      NwDataUtils.getFieldsTypeMap(CubeLoadAction.class);

  @NwDataField(key = HISTORICAL_KEY, type = NwDataFieldType.SUBTABLE)
  private List<Document> historicalDataAvailableFrom;

  @NwDataField(key = ACTION_KEY, type = NwDataFieldType.TEXT,
      nullable = true,
      persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL)
  private CubeLoaderActionType action;

  /**
   * A primitive boolean, so despite nullable = true the in-memory value can never be null and
   * defaults to false.
   */
  @NwDataField(key = CONFIRMED_KEY, type = NwDataFieldType.TRUEFALSE,
      nullable = true,
      persist = NwDataField.PersistMode.ALWAYS_PERSIST_NULL)
  private boolean confirmed;

  /**
   * Instantiates cube using cube name.
   */
  public static CubeLoadAction loadViaName(@NonNull NwContext nwContext,
      @NonNull String name) throws NwException {

    MetadataFetchingService fetchService = MetadataService.getFetchingService();
    CubeLoadAction loadAction =
        fetchService.findObjectByName(nwContext, CubeLoadAction.class, name);
    // A null result means no record under this name; the error names the persistence table and the
    // lookup as "Cube = <name>".
    if (loadAction == null) {
      final String tableName = NwDataUtils.getPersistenceTable(CubeLoadAction.class);
      throw NwAppLoadException.forNoSuchRecord(tableName,
          String.format("%s = %s", "Cube", name));
    }
    // Activation status is loaded separately, keyed by the same cube name, and set before
    // returning so callers receive it with the definition.
    CubeActivationStatus status = CubeActivationStatus.load(nwContext, name);
    loadAction.setActivationStatus(status);
    return loadAction;
  }

  
  /**
   * loaderDoc must carry the cube name under "Cube"; loadViaName throws if that cube has no stored
   * record.
   */
  public static CubeLoadAction fromCubeLoader(NwContext nwCtx, Document loaderDoc) throws NwException {
    CubeLoadAction cubeLoadAction = CubeLoadAction.loadViaName(nwCtx, loaderDoc.getString("Cube"));
    Document cubeDef = NwDataUtils.objectToDocument(cubeLoadAction);
    // putAll lets loader keys win: if the stored document has CubeLoaderAction = A and loaderDoc
    // has B, the rebuilt object gets B, while keys absent from loaderDoc keep their stored values.
    cubeDef.putAll(loaderDoc);
    CubeLoadAction completeLoadAction = NwDataUtils.documentToObject(CubeLoadAction.class, cubeDef);
    CubeActivationStatus activationStatus =  CubeActivationStatus.fromDocument(loaderDoc);
    
    // Runs after the rebuild, so the stored record's version replaces any version that came in
    // through loaderDoc.
    completeLoadAction.setVersion(cubeLoadAction.getVersion());
    // Uses the status parsed from loaderDoc, replacing the one loadViaName attached from storage.
    completeLoadAction.setActivationStatus(activationStatus);
    
    return completeLoadAction;
  }
  
  public CubeLoaderActionType getAction() {
    return action;
  }

  public void setAction(CubeLoaderActionType action) {
    this.action = action;
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  public void setConfirmed(final boolean confirmed) {
    this.confirmed = confirmed;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Cube equality must hold first; then only action and confirmed are compared, so two actions
    // differing only in historicalDataAvailableFrom are equal.
    if (!super.equals(o)) return false;
    CubeLoadAction that = (CubeLoadAction) o;
    return confirmed == that.confirmed && action == that.action;
  }

  @Override
  public int hashCode() {
    // Mixes the same fields that equals compares, on top of the Cube hash, keeping equal objects'
    // hashes equal.
    return Objects.hash(super.hashCode(), action, confirmed);
  }
}
