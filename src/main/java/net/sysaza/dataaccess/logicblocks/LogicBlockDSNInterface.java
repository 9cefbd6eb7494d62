package net.sysaza.dataaccess.logicblocks;

import java.util.List;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Field access to the data document of a data source name (DSN). **/
public interface LogicBlockDSNInterface {

  /**
   * Gets a String field.
   *
   * @param fieldName the name of the field, assumed to hold a String
   * @return the value at the given field
   * @throws NwSysLBRunTimeException an exception occurred
   * @see #put
   */
  String getString(String fieldName) throws NwSysLBRunTimeException;

  /**
   * Get document field.
   *
   * @param fieldName the field to retrieve.
   * @return the Object found at this field.
   * @throws NwException exception thrown
   */
  Object get(String fieldName) throws NwException;

  /**
   * Gets a boolean field.
   *
   * @param fieldName The field name of the boolean to retrieve
   * @return the boolean
   * @throws NwException an exception occurred
   * @see #put
   */
  boolean getBoolean(String fieldName) throws NwException;

  /**
   * Returns the embedded document list stored under the given field name.
   */
  List<Document> getListOfDocuments(String fieldName) throws NwException;

  void put(String fieldName, Object value) throws NwSysLBRunTimeException;

  /**
   * True when the DSN holds no data document.
   */
  boolean isEmpty() throws NwException;

  /**
   * May be null when no data has been set.
   */
  Document getDataDocument();

  /**
   * @return the nwId of the document associated with this data store.
   */
  @Nullable String getNwId();

}
