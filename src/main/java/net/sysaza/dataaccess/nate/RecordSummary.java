package net.sysaza.dataaccess.nate;

import java.util.Objects;

import net.sysaza.authorization.datasecurity.SecurityProfile;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents a record summary object, used to store metadata information about records sent to NATE.
 * the record summary can contain information that is used during the execution of NATE operations or
 * to control which algorithm is executed during the SAVE process.
 */
class RecordSummary
{
  /** String id for disposition state */
  private static final String DISPOSITION_KEY = "disposition";
  /** String id for is header flag */
  private static final String IS_HEADER_KEY = "isHeader";
  /** String id for is detail flag */
  private static final String IS_DETAIL_KEY = "isDetail";
  /** String id for is sub table data */
  private static final String IS_SUB_TABLE_MAIN = "isSubTableMain";
  /** String id for name of the table */
  private static final String HD_TABLE_KEY = "hdTableName";
  /** String id for nw id of the header record, of a detail set */
  private static final String HEADER_NW_ID_KEY = "headerNwId";
  /** String id client operation flag */
  private static final String IS_CLIENT_OP_KEY = "isClientOp";
  /** String id for security profile */
  private static final String SECURITY_PROFILE_KEY = "securityProfile";
  /** String id for base version */
  private static final String BASE_VERSION_KEY = "baseVersion";
  /** String id to indicate if it is a translation table **/
  private static final String IS_TRANSLATION_TABLE = "isTranslationTable";
  /** String id for base table nwId **/
  private static final String BASE_TABLE_NWID = "baseTableNwId";
  /** String id for translation id **/
  private static final String TRANSLATION_ID = "translationId";
  /** String id for validated flag */
  private static final String VALIDATED = "validated";
  /** The data document representing the record summary */
  private final Document dataDocument;
  /** Security profile for the record */
  private @Nullable SecurityProfile securityProfile = null;

  /**
   * Record Summary constructor fr provided data document.
   * @param data The data document
   */
  RecordSummary(@NonNull Document data)
  {
    // The given document is kept, not copied, so changes through this summary are seen by its
    // owner and the other way round.
    Objects.requireNonNull(data, "RecordSummary data document can not be null");
    dataDocument = data;
  }

  /**
   * Record Summary constructor for newly build data.
   */
  RecordSummary()
  {
    dataDocument = new Document();
  }

  /**
   * Get the disposition state
   * @return The disposition state
   */
  @Nullable
  NateDisposition getDisposition()
  {
    String value = dataDocument.getString(DISPOSITION_KEY);
    // The stored text must be a NateDisposition constant name; any other value makes valueOf
    // throw.
    return value != null ? NateDisposition.valueOf(value) : null;
  }

  /**
   * Set the disposition state
   * @param disposition The disposition state
   * @return this instance.
   */
  @NonNull
  RecordSummary setDisposition(@NonNull NateDisposition disposition)
  {
    Objects.requireNonNull(disposition, "record summary disposition can not be null");
    dataDocument.put(DISPOSITION_KEY, disposition.toString());
    return this;
  }

  /**
   * Check if this is a header record
   * @return True if the record is a header record.
   */
  boolean isHeader()
  {
    // Flags missing from the document read as false.
    return dataDocument.getBoolean(IS_HEADER_KEY, false);
  }

  /**
   * Set the header flag
   * @param header is record header
   * @return this instance.
   */
  @NonNull
  RecordSummary setIsHeader(boolean header)
  {
    dataDocument.put(IS_HEADER_KEY, header);
    return this;
  }

  /**
   * Get the detail flag
   * @return Detail flag
   */
  boolean isDetail()
  {
    return dataDocument.getBoolean(IS_DETAIL_KEY, false);
  }

  /**
   * Set if the record represents data in a sub table
   * @param value The sub table flag value
   * @return Self.
   */
  @NonNull
  RecordSummary setIsSubTable(boolean value)
  {
    dataDocument.put(IS_SUB_TABLE_MAIN, value);
    return this;
  }

  /**
   * Check if the data record represents the main data of a sub table
   * @return True if the record represents the main sub data of a sub table.
   */
  boolean isSubTableMain()
  {
    return dataDocument.getBoolean(IS_SUB_TABLE_MAIN, false);
  }

  /**
   *  Set if the table is a translation table
   * @param value true if translation table
   * @return Self.
   */
  @NonNull RecordSummary setIsTranslationTable(boolean value)
  {
    dataDocument.put(IS_TRANSLATION_TABLE, value);
    return this;
  }

  /**
   *  Check if the table is a translation table
   * @return true if translation table.
   */
  boolean isTranslationTable()
  {
    return dataDocument.getBoolean(IS_TRANSLATION_TABLE,false);
  }


  /**
   *  Set the base table nwId if the table is a translation table
   * @param value base table nwId
   * @return Self.
   */
  @NonNull RecordSummary setBaseTableNwId(String value)
  {
    // A null value is stored as an explicit null entry rather than removing the key.
    dataDocument.put(BASE_TABLE_NWID, value);
    return this;
  }

  /**
   *  Get the base table nwId if the table is a translation table
   * @return base table nwId.
   */
  String getBaseTableNwId()
  {
    return dataDocument.getString(BASE_TABLE_NWID);
  }

  /**
   *  Set the translation id if the table is a translation table
   * @param value translation id
   * @return Self.
   */
  @NonNull RecordSummary setTranslationId(String value)
  {
    dataDocument.put(TRANSLATION_ID, value);
    return this;
  }

  /**
   *  Get the translation id if the table is a translation table
   * @return translation id
   */
  String getTranslationId()
  {
    return dataDocument.getString(TRANSLATION_ID);
  }

  /**
   * Set the validated flag
   * @param value The validated flag value
   * @return Self.
   */
  @NonNull RecordSummary setValidated(boolean value)
  {
    dataDocument.put(VALIDATED, value);
    return this;
  }

  /**
   * Get the validated flag
   * @return validated flag
   */
  boolean isValidated()
  {
    return dataDocument.getBoolean(VALIDATED, Boolean.FALSE);
  }

  /**
   * Set the detail flag
   * @param detail is a detail record
   * @return Self.
   */
  @NonNull RecordSummary setIsDetail(boolean detail)
  {
    dataDocument.put(IS_DETAIL_KEY, detail);
    return this;
  }

  /**
   * Get the name of the table representing the record data.
   * @return The table name.
   */
  String getHdTableName()
  {
    return dataDocument.getString(HD_TABLE_KEY);
  }

  /**
   * Set the header table name
   * @param name The name to set.
   * @return Self.
   */
  @NonNull RecordSummary setHdTableName(@NonNull String name)
  {
    Objects.requireNonNull(name, "table name can not be null");
    dataDocument.put(HD_TABLE_KEY, name);
    return this;
  }

  /**
   * Get the nwId of the header. (Returns null for header records)
   * @return The headers nwId.
   */
  String getHeaderNwId()
  {
    return dataDocument.getString(HEADER_NW_ID_KEY);
  }

  /**
   * Set the nwId of the header record connected to this detail
   * @param nwId The header nwId.
   * @return Self.
   */
  @NonNull RecordSummary setHeaderNwId(@NonNull String nwId)
  {
    Objects.requireNonNull(nwId, "nwId can not be null");
    dataDocument.put(HEADER_NW_ID_KEY, nwId);
    return this;
  }

  /**
   * Check if this record is a client operation
   * return true if client op
   */
  boolean isClientOperation()
  {
    return dataDocument.getBoolean(IS_CLIENT_OP_KEY, Boolean.FALSE);
  }

  /**
   * Set the client operation flag
   * @param flag The client op value
   * @return Self.
   */
  @NonNull RecordSummary setIsClientOperation(boolean flag)
  {
    dataDocument.put(IS_CLIENT_OP_KEY, flag);
    return this;
  }

  /**
   * Sets the security profile
   * @param secProfile The security profile to set.
   * @return Self.
   */
  RecordSummary setSecurityProfile(@NonNull SecurityProfile secProfile)
      throws NwSysDataUtilsException
  {
    Objects.requireNonNull(secProfile, "SecurityProfile can not be null");
    securityProfile = secProfile;
    // The profile is kept both as an object and as a document, so a summary rebuilt from the
    // document can restore it.
    dataDocument.put(SECURITY_PROFILE_KEY, secProfile.toDocument());
    return this;
  }

  /**
   * Get the security profile
   * @return the security profile
   */
  @Nullable
  SecurityProfile getSecurityProfile() throws NwSysDataUtilsException
  {
    // The profile is built from the document on first use and cached; a later change to the stored
    // document is not seen once cached.
    if (securityProfile == null)
    {
      Document secProfileDoc = dataDocument.getDocument(SECURITY_PROFILE_KEY);
      if (secProfileDoc != null)
      {
        securityProfile = SecurityProfile.buildSecurityProfile(secProfileDoc);
      } else {
        securityProfile = null;
      }
    }
    return securityProfile;
  }

  /**
   * Set the base version scrape for this record, if running on scrape.
   * @param baseVersion The base version to set.
   * @return Self.
   */
  RecordSummary setBaseVersion(String baseVersion)
  {
    dataDocument.put(BASE_VERSION_KEY, baseVersion);
    return this;
  }

  /**
   * Gets the base version scrape for this record, if running on scrape.
   * @return the base version.
   */
  String getBaseVersion()
  {
    return dataDocument.getString(BASE_VERSION_KEY);
  }

}
