/*
 * Holds one pending translation entry whose fields are filled from a document by the key in each
 * NwDataField annotation, as PendingTranslationRecords does through NwDataUtils.documentToObject;
 * every key except nwBaseVersion is marked required.
 */
package net.sysaza.dataaccess.nate;

import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;

@NwDataEnabled
public class PendingTranslationField {

  /**
   * The only field not marked required, so it may be absent from the document; getBaseVersion is
   * where that absence is caught.
   */
  @NwDataField(key = "nwBaseVersion")
  private String baseVersion;

  @NwDataField(key = "TranslationDirty", required = true)
  private boolean dirty;

  @NwDataField(key = "TranslationValueCham", required = true)
  private NwChameleonObject value;

  @NwDataField(key = "TranslationLanguage", required = true)
  private String language;

  @NwDataField(key = "TranslationId", required = true)
  private String translationId;

  @NwDataField(key = "TranslationBaseTableField", required = true)
  private String field;

  @NwDataField(key = "TranslationBaseTable", required = true)
  private String table;

  @NwDataField(key = "TranslationBaseTableNwId", required = true)
  private String baseTableNwId;

  /**
   * Kept as text; PendingTranslationRecords compares it with the string form of
   * NateDisposition.DELETED.
   */
  @NwDataField(key = "nwNateDisposition", required = true)
  private String disposition;

  @NwDataField(key = "nwId", required = true)
  private String nwId;

  /**
   * Treats both null and the empty string as no version and throws VERSION_EMPTY_IN_GET_VERSION
   * instead of returning either.
   */
  public String getBaseVersion() throws NwSysBusinessDataGlobalizationException {
    if (StringUtils.isEmpty(baseVersion)) {
      throw new NwSysBusinessDataGlobalizationException(NwSysBusinessDataGlobalizationException.ErrorCode.VERSION_EMPTY_IN_GET_VERSION);
    }
    return baseVersion;
  }

  public void setBaseVersion(final String baseVersion) {
    this.baseVersion = baseVersion;
  }

  public boolean isDirty() {
    return dirty;
  }

  /**
   * Returns the chameleon value converted to text, not the stored object itself.
   */
  public String getValue() {
    return value.getValueAsString();
  }

  public String getLanguage() {
    return language;
  }

  public String getTranslationId() {
    return translationId;
  }

  public String getField() {
    return field;
  }

  public String getTable() {
    return table;
  }

  public String getBaseTableNwId() {
    return baseTableNwId;
  }

  public String getDisposition() {
    return disposition;
  }

  public String getNwId() {
    return nwId;
  }
}
