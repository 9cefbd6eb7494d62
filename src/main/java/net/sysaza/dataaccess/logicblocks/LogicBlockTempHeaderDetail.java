/*
 * Holds the temporary state of a header-detail pair while a logic block runs: a header document,
 * its schema names, and one LogicBlockTempDocumentList per detail schema, keyed by that schema
 * name. Each instance gets a random unique id at construction, which setUniqueId can override.
 * getDetailDocs creates an empty, table-named list on first request, so callers always get a list
 * to add to, while setDetailDocs replaces whatever list is held under that name. hdDetailsDirty is
 * only stored and returned here.
 */
package net.sysaza.dataaccess.logicblocks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.logicblocks.LogicBlocks;

import org.bson.Document;

/**
 * LogicBlock HD PairContainer
 * Temporary context container for a HD pair
 *
 */
@LogicBlocks
public class LogicBlockTempHeaderDetail  {

  private String uniqueId = null;

  private String hdTableSchema;

  private String headerTableSchema;

  /**
   * The live map is handed out by getAllDetailDocs, so changes callers make to it alter this
   * container.
   */
  private final Map<String, LogicBlockTempDocumentList> detailDocs = new HashMap<>();
  private Document headerDoc = null;

  private boolean hdDetailsDirty = false;

  @LogicBlocks
  public LogicBlockTempHeaderDetail(String hdTableSchema, Document headerDoc) {
    init(hdTableSchema, headerDoc);
  }
  @LogicBlocks
  public LogicBlockTempHeaderDetail(String hdTableSchema, String headerTableSchema, Document headerDoc) {
    // The two-argument constructor leaves headerTableSchema null; this one sets it after init.
    init(hdTableSchema, headerDoc);
    this.headerTableSchema = headerTableSchema;
  }

  private void init( String hdTableSchema, Document headerDoc ) {
    this.uniqueId = DataUtils.getUUID();
    this.hdTableSchema = hdTableSchema;
    this.headerDoc = headerDoc;
  }

  @LogicBlocks
  public String getUniqueId() {
    return uniqueId;
  }

  @LogicBlocks
  public void setUniqueId(String tempUniqueId) {
    this.uniqueId = tempUniqueId;
  }

  @LogicBlocks
  public String getHdTableSchema() {
    return hdTableSchema;
  }

  @LogicBlocks
  public void setHdTableSchema(String hdTableSchema) {
    this.hdTableSchema = hdTableSchema;
  }

  @LogicBlocks
  public Document getHeaderDoc() {
    return headerDoc;
  }

  @LogicBlocks
  public void setHeaderDoc(Document headerDoc) {
    this.headerDoc = headerDoc;
  }

  @LogicBlocks
  public Map<String, LogicBlockTempDocumentList> getAllDetailDocs(){
    return detailDocs;
  }

  @LogicBlocks
  public LogicBlockTempDocumentList getDetailDocs(String detailTableSchemaName) {
    // The constructor reference receives the key as table name, which the list's fetch operations
    // need, since they throw when no table name is set.
    return detailDocs.computeIfAbsent(detailTableSchemaName, LogicBlockTempDocumentList::new);
  }

  @LogicBlocks
  public void setDetailDocs( String detailTableSchemaName, List<Document> iDetailDocs) {
    LogicBlockTempDocumentList detailDocsSource = new LogicBlockTempDocumentList(detailTableSchemaName);
    // setTempDocumentList stamps an nwLBTempId on each document lacking one, changing the given
    // documents and keeping the caller's list rather than copying it.
    detailDocsSource.setTempDocumentList(iDetailDocs);
    setDetailDocs(detailTableSchemaName, detailDocsSource);
  }

  @LogicBlocks
  public void setDetailDocs( String detailTableSchemaName, LogicBlockTempDocumentList detailDocs) {
    this.detailDocs.put(detailTableSchemaName, detailDocs);
  }

  @LogicBlocks
  public String getHeaderTableSchema() {
    return headerTableSchema;
  }

  @LogicBlocks
  public void setHeaderTableSchema(String headerTableSchema) {
    this.headerTableSchema = headerTableSchema;
  }

  @LogicBlocks
  public boolean isHdDetailsDirty() {
    return hdDetailsDirty;
  }

  @LogicBlocks
  public void setHdDetailsDirty(boolean hdDetailsDirty) {
    this.hdDetailsDirty = hdDetailsDirty;
  }
}
