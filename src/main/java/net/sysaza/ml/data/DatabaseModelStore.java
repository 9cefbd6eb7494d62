/*
 * Persists a trained Weka model and its Instances as Base64 text in one row of the tenant table
 * MLModelStore, identified by MLModelId. The context constructor inserts a row holding only the
 * model id and keeps the new row's nwId in storeId, while loadStore rebuilds an object from an
 * existing row and reads its nwId. Either path must run before save. save gzips and serializes the
 * model, writes the Instances through a Weka DataSink, Base64-encodes both, and updates the row
 * selected by storeId. getModel and getInsts reverse those steps from the held fields.
 */
package net.sysaza.ml.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.ml.system.MLException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertResult;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

import weka.core.Instances;
import weka.core.SerializationHelper;
import weka.core.converters.ConverterUtils;

@NwDataEnabled(table = DatabaseModelStore.STORE_TABLE_NAME, uniqueKey = DatabaseModelStore.MODEL_ID_KEY)
public class DatabaseModelStore {

    // Fields (Constants)
    static final String MODEL_ID_KEY       = "MLModelId";
    static final String MODEL_STORE_KEY    = "MLModelBytes";
    static final String INSTS_STORE_KEY    = "MLInstsBytes";
    static final String STORE_TABLE_NAME   = "MLModelStore";

    /**
     * Type map passed to the single-row lookup in loadStore; it lists only the id key.
     */
    static final Map<String, NwDataFieldType> STORE_FIELD_MAP = Map.of(MODEL_ID_KEY, NwDataFieldType.TEXT);
    /**
     * Table name paired with the tenant BDM type, used by both the insert and the update builders.
     */
    static final Map.Entry<String, BdmType> STORE_TABLE_ENTRY = Map.entry(STORE_TABLE_NAME, BdmType.TENANT);

    // Fields
    @NwDataField(key = MODEL_ID_KEY, type = NwDataFieldType.TEXT)
    protected String modelId;
    /**
     * Base64 text of the gzip-compressed serialized model, set by save and read by getModel.
     */
    @NwDataField(key = MODEL_STORE_KEY, type = NwDataFieldType.BINARY)
    protected String modelStore;
    /**
     * Base64 text of the Instances as written by the DataSink, without compression.
     */
    @NwDataField(key = INSTS_STORE_KEY, type = NwDataFieldType.BINARY)
    protected String instsStore;
    /**
     * Not annotated, so it is set by hand: from the insert result here, or from the nwId of the
     * loaded document.
     */
    private String storeId;

    // Constructor
    public DatabaseModelStore() { }

    /**
     * The new row starts with modelId set and both binary fields null, so getModel fails until
     * save has run.
     */
    public DatabaseModelStore(NwContext nwCtx, String modelId) throws NwException {
        // Create new store
        this.modelId = modelId;
        try (var conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
            var insDoc = NwDataUtils.objectToDocument(this);
            NwDbInsertResult result = new NwDbInsertStatementLowLevelBuilder(nwCtx, STORE_TABLE_ENTRY, insDoc)
                    .setSkipNateProcessing(true)
                    .build()
                    .execute(conn);
            // Committed explicitly before the try block closes the uncached connection.
            conn.commit();
            storeId = result.getNwId();
        }
    }

    // Static ------------------------------------------------------------

    public static DatabaseModelStore loadStore(NwContext nwCtx, String modelId) throws NwException {
        // Stays null when no row matches modelId.
        DatabaseModelStore o = null;
        try (var query = new MetadataQuery()) {
            query.loadSingleData(nwCtx, nwCtx.getLifecycle(), STORE_TABLE_NAME, MODEL_ID_KEY, modelId, BdmType.TENANT, STORE_FIELD_MAP);
            // Only the first matching document is used.
            if (query.hasNext()) {
                Document doc = query.getNextDocument();
                o = (DatabaseModelStore) NwDataUtils.documentToObject(DatabaseModelStore.class, doc);
                o.storeId = doc.getString("nwId");
            }
        }
        return o;
    }

    // Save / Get ----------------------------------------------------------

    public void save(NwContext nwCtx, Serializable modelImpl, Serializable instances) throws Exception {

        var byteStream = new ByteArrayOutputStream();
        // The model bytes go through gzip before Base64 encoding, and getModel undoes them in
        // reverse order.
        var gzipStream = new GZIPOutputStream(byteStream);
        SerializationHelper.write(gzipStream, modelImpl);
        modelStore = Base64.getEncoder().encodeToString(byteStream.toByteArray());

        byteStream = new ByteArrayOutputStream();
        var converter = new ConverterUtils.DataSink(byteStream);
        // The cast needs an Instances object; any other Serializable throws ClassCastException.
        converter.write((Instances) instances);
        instsStore = Base64.getEncoder().encodeToString(byteStream.toByteArray());

        // Update Database
        try (var conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
            var updateDoc = NwDataUtils.objectToDocument(this);
            // Writes the full object document, including both Base64 fields, to the row whose nwId
            // equals storeId.
            new NwDbUpdateStatementLowLevelBuilder(nwCtx, STORE_TABLE_ENTRY, updateDoc)
                    .setNwIdFilterCriteria(storeId)
                    .setSkipNateProcessing(true)
                    .setPatchMode(false)
                    .build()
                    .execute(conn);

            conn.commit();
        }

    }

    public Object getModel() throws NwException {
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            // A store that was never saved has a null modelStore, so decode throws; the catch
            // below wraps that as STORE_LOAD_ERROR with the model id.
            byte[] decoded = decoder.decode(modelStore);
            var byteStream = new ByteArrayInputStream(decoded);
            var gzipStream = new GZIPInputStream(byteStream);
            return SerializationHelper.read(gzipStream);
        } catch (Exception e) {
            throw new MLException(e, MLException.MLErrorCode.STORE_LOAD_ERROR, modelId);
        }
    }

    public Instances getInsts() throws NwException {
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] decoded = decoder.decode(instsStore);
            var byteStream = new ByteArrayInputStream(decoded);
            // Reads the Instances back from the same bytes the DataSink wrote in save.
            var converter = new ConverterUtils.DataSource(byteStream);
            return converter.getDataSet();
        } catch (Exception e) {
            throw new MLException(e, MLException.MLErrorCode.STORE_LOAD_ERROR, modelId);
        }
    }

}
