/*
 * Base of the persisted models. A metadata row in MLModels holds name, type, algorithm, status and
 * training dates, while a model store holds the serialized implementation and its training
 * instances. from() reads the row, picks the subclass, and then either restores from the store or
 * starts an untrained implementation. train() gathers records into a capped Weka instance set, has
 * the subclass build the model, marks it ACTIVE and saves, and updateModel() folds single records
 * in afterwards. Status changes are written straight to the row, and failures mark it ERROR.
 */
package net.sysaza.ml.models;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.ml.data.DataProvider;
import net.sysaza.ml.data.DatabaseDataProvider;
import net.sysaza.ml.data.DatabaseModelStore;
import net.sysaza.ml.meta.AttributeDefinition;
import net.sysaza.ml.meta.DataSourceDefinition;
import net.sysaza.ml.meta.JoinDefinition;
import net.sysaza.ml.meta.ModelDefinition;
import net.sysaza.ml.meta.ModelDefinition.Algorithm;
import net.sysaza.ml.meta.ModelDefinition.Type;
import net.sysaza.ml.system.MLException;
import net.sysaza.ml.system.MLException.MLErrorCode;
import net.sysaza.ml.utils.DataUtils;
import net.sysaza.ml.utils.ModelUtils;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections.CollectionUtils;
import org.bson.Document;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.StringToNominal;

@NwDataEnabled(table = Model.MODEL_TABLE_NAME, uniqueKey = Model.MODEL_DEF_KEY)
public abstract class Model {
  /**
   * Cap on kept instances; generateInstances and updateModel stop adding new records once the set
   * reaches it.
   */
  static final int MAX_TRAINING_SET = 100000;
  static final String MODEL_TABLE_NAME = "MLModels";
  static final String MODEL_DEF_KEY = "MLModelDefName";
  static final String TYPE_KEY = "MLModelType";
  static final String ALGO_KEY = "MLModelAlgo";
  static final String STATUS_KEY = "MLModelStatus";
  static final String LAST_TRAINED_KEY = "MLModelLastTrainedDate";
  public static enum Status {
    NEW, TRAINING, ACTIVE, ERROR, NEEDS_TRAINING
  };

  @NwDataField(key = MODEL_DEF_KEY, type = NwDataFieldType.TEXT)
  protected String modelDefName;
  @NwDataField(key = "MLModelShouldUpdate", type = NwDataFieldType.TRUEFALSE)
  protected boolean shouldUpdate;
  @NwDataField(key = TYPE_KEY, type = NwDataFieldType.TEXT)
  protected Type type;
  @NwDataField(key = ALGO_KEY, type = NwDataFieldType.TEXT)
  protected Algorithm algorithm;
  @NwDataField(key = STATUS_KEY, type = NwDataFieldType.TEXT)
  protected Status status;
  @NwDataField(key = LAST_TRAINED_KEY, type = NwDataFieldType.DATETIME)
  protected String lastTrainedDate;
  @NwDataField(key = "MLModelOldestInstCreatedDate", type = NwDataFieldType.DATETIME)
  protected Timestamp oldestInstCreatedDate;
  protected DatabaseModelStore modelStore;
  protected Map<String, AttributeDefinition> attributeDefs;
  protected String classAttrField;
  protected Instances insts;
  protected String modelId;
  protected Object modelImpl;
  protected boolean isUpdatable;
  protected Filter filter;

  /**
   * Fields handed to the metadata query in load(): the definition name as text and the row id.
   */
  public static final Map<String, NwDataFieldType> MODEL_FIELD_MAP =
      Map.of(MODEL_DEF_KEY, NwDataFieldType.TEXT, "nwId", NwDataFieldType.ID);
  /**
   * Target of the status update: the MLModels table at tenant level.
   */
  public static final Map.Entry<String, BdmType> MODEL_TABLE_ENTRY =
      Map.entry(MODEL_TABLE_NAME, BdmType.TENANT);

  /**
   * Status decides how the model comes back. ACTIVE with no store is recorded as ERROR and then
   * thrown. Any other status restores model and instances from the store (TRAINING,
   * NEEDS_TRAINING, or ACTIVE with a store). Attributes are loaded first because the restore
   * branch reads attributeDefs and classAttrField.
   */
  public static Model from(NwContext nwCtx, ModelDefinition modelDef) throws NwException {
    Model o = load(nwCtx, modelDef.getName());
    if (o != null) {
      o.loadAttributes(modelDef);
      o.modelStore = DatabaseModelStore.loadStore(nwCtx, o.modelId);
      if (o.status == Status.ACTIVE && o.modelStore == null) {
        o.updateStatus(nwCtx, Status.ERROR);
        throw new MLException(MLErrorCode.MISSING_STORE, o.modelId);
      } else if (o.modelStore == null || o.status == Status.ERROR || o.status == Status.NEW) {
        // Missing store, an earlier error or a model never trained (NEW, whose store holds no model
        // yet) starts from a fresh, untrained implementation.
        o.initializeModel(nwCtx, modelDef);
      } else {
        try {
          o.modelImpl = o.modelStore.getModel();
          o.insts = o.modelStore.getInsts();
          // Definitions whose field is absent from the stored header keep their own attribute; the
          // class column is marked so classification knows what to predict.
          o.attributeDefs.forEach((key, def) -> {
            Attribute attribute = o.insts.attribute(key);
            if (attribute != null) {
              def.setAttribute(o.insts.attribute(key));
            }
            if (key.equals(o.classAttrField)) {
              o.insts.setClass(def.getAttribute());
            }
          });
        } catch (NwException e) {
          // An unreadable store leaves the row in ERROR, so the next from() call takes the
          // fresh-start branch.
          o.updateStatus(nwCtx, Status.ERROR);
          throw e;
        }
      }
      return o;
    }
    // Reached when no row exists or its type and algorithm match no known subclass.
    throw new MLException(MLErrorCode.MODEL_LOAD_ERROR, modelDef.getName());
  }

  /**
   * An existing store is reused; a new one keyed by modelId is created only when none was found.
   */
  protected void initializeModel(NwContext nwCtx, ModelDefinition modelDef) throws NwException {
    if (modelStore == null) {
      modelStore = new DatabaseModelStore(nwCtx, modelId);
    }
    createModelImpl();
  }

  /*
   * Subclasses supply the implementation for their type and algorithm; any other combination
   * raises an exception here.
   */
  public void createModelImpl() throws MLException {
    throw new MLException(MLErrorCode.INVALID_MODEL_TYPE, type.toString(), algorithm.toString());
  }

  public void train(NwContext nwCtx, String primaryTable,
      Iterable<DataSourceDefinition> dataSources, List<JoinDefinition> joinDefs, boolean rebuild)
      throws NwException {
    train(nwCtx, primaryTable, dataSources, joinDefs, rebuild, new Document());

  }

  /**
   * Criteria passed in are extended in place, so the caller's Document comes back with the
   * class-field and any date conditions appended.
   */
  public void train(NwContext nwCtx, String primaryTable,
      Iterable<DataSourceDefinition> dataSources, List<JoinDefinition> joinDefs, boolean rebuild,
      Document filterCriteria) throws NwException {
    try {
      updateStatus(nwCtx, Status.TRAINING);
      // One-class SVM trains only on records whose class field is empty or false; every other
      // algorithm needs a labelled record.
      if (algorithm == Algorithm.ONE_CLASS_SVM) {
        filterCriteria.append("$or", List.of(new Document(classAttrField, new Document("$empty", "")),
            new Document(classAttrField, false)));
      } else {
        filterCriteria.append(classAttrField, new Document("$notempty", ""));
      }
      // Incremental run: with a non-empty existing set, only records modified after the last
      // ACTIVE stamp are fetched and merged in.
      if (!rebuild && CollectionUtils.isNotEmpty(insts)) {
        filterCriteria.append("nwLastModifiedDate", new Document("$gt", lastTrainedDate));
      }
      try (DatabaseDataProvider dataProvider = new DatabaseDataProvider(nwCtx, primaryTable,
          dataSources, joinDefs, filterCriteria)) {
        generateInstances(dataProvider, rebuild);
      }
      // A first run whose query matched nothing fails here; an incremental run with no new records
      // still rebuilds from the kept set.
      if (insts.isEmpty()) {
        throw new MLException(MLErrorCode.EMPTY_DATA_SOURCE, modelDefName);
      }
      // The ACTIVE update stamps lastTrainedDate, which the next incremental run filters on, and
      // the store is saved only after building succeeds.
      buildModel();
      updateStatus(nwCtx, Status.ACTIVE);
      save(nwCtx);
    } catch (NwException ex) {
      updateStatus(nwCtx, Status.ERROR);
      throw ex;
    }
  }

  protected abstract void buildModel() throws NwException;

  public abstract String runModel(Map<String, String> inputRecord) throws NwException;

  /**
   * Flattens the document to string values and delegates to the subclass's map-based runModel.
   */
  public String runModel(Document inputRecord) throws NwException {
    Map<String, String> map = DataUtils.convertToMap(inputRecord);
    return runModel(map);
  }

  /**
   * Returns null when no row matches or when type and algorithm fit none of CLASSIFIER with KNN or
   * ONE_CLASS_SVM, or REGRESSION with LINEAR_REG. A second row for the name throws even if the
   * first matched nothing.
   */
  public static Model load(NwContext nwCtx, String modelDefName) throws NwException {
    Model o = null;
    try (MetadataQuery query = new MetadataQuery()) {
      query.loadSingleData(nwCtx, nwCtx.getLifecycle(), MODEL_TABLE_NAME, MODEL_DEF_KEY,
          modelDefName, BdmType.TENANT, MODEL_FIELD_MAP);
      if (query.hasNext()) {
        Document doc = query.getNextDocument();
        String modelType = doc.getString(TYPE_KEY);
        String modelAlgo = doc.getString(ALGO_KEY);
        if (modelType.equals(Type.CLASSIFIER.toString())) {
          if (modelAlgo.equals(Algorithm.KNN.toString())) {
            o = (Model) NwDataUtils.documentToObject(KNNModel.class, doc);
          } else if (modelAlgo.equals(Algorithm.ONE_CLASS_SVM.toString())) {
            o = (Model) NwDataUtils.documentToObject(OneClassSVMModel.class, doc);
          }
        } else if (modelType.equals(Type.REGRESSION.toString())) {
          if (modelAlgo.equals(Algorithm.LINEAR_REG.toString())) {
            o = (Model) NwDataUtils.documentToObject(LinearRegressionModel.class, doc);
          }
        }
        if (o != null) {
          // The row id becomes modelId, which keys the model store and the status updates.
          o.modelId = doc.getString("nwId");
        }
        if (query.hasNext()) {
          throw new MLException(MLErrorCode.MULTIPLE_MODELS, modelDefName);
        }
      }
    }
    return o;
  }

  /**
   * Column order follows the iteration order of attributeDefs.
   */
  protected ArrayList<Attribute> generateAttributes() {
    ArrayList<Attribute> attributes = new ArrayList<>();
    attributeDefs.forEach((key, def) -> {
      attributes.add(def.getAttribute());
    });
    return attributes;
  }

  /**
   * Three cases start a new set sized to the incoming count: no set yet, a rebuild, or more
   * incoming records than the cap. Otherwise, if kept plus incoming would pass the cap, the oldest
   * dataSize instances are dropped. E.g. 99,000 kept and 2,000 incoming gives 101,000, so 2,000 go
   * and 97,000 remain.
   */
  protected void generateInstances(DataProvider data, boolean rebuild) throws NwException {
    int dataSize = data.size();
    if (insts == null || rebuild || dataSize > MAX_TRAINING_SET) {
      insts = new Instances(data.getName(), generateAttributes(), dataSize);
      insts.setClass(insts.attribute(classAttrField));
    } else if ((insts.size() + dataSize) > MAX_TRAINING_SET) {
      removeOldInstances(dataSize);
    }
    // The loop adds records only until the set holds MAX_TRAINING_SET; with 150,000 incoming on a
    // new set, the first 100,000 are kept.
    int instCount = insts.size();
    while (data.hasNext() && instCount < MAX_TRAINING_SET) {
      Map<String, String> instRecord = data.nextRecord();
      String recordId = instRecord.get("nwId");
      Instance inst = generateInstance(instRecord, insts);
      // A record whose nwId is already in the set replaces that instance in place and does not
      // count toward the cap.
      int recordIndex = ModelUtils.getInstanceIndex(insts, recordId);
      if (recordIndex != -1) {
        insts.set(recordIndex, inst);
      } else {
        insts.add(inst);
        instCount++;
      }
    }
    // Set again after loading so the class column is marked whichever branch created or kept the
    // set.
    insts.setClass(insts.attribute(classAttrField));
  }

  /**
   * Values start missing and each definition fills its column from the same-keyed record field.
   * Every record parsed here can move oldestInstCreatedDate earlier when it yields a non-null
   * nwCreatedDate, including records only scored through runModel.
   */
  protected Instance generateInstance(Map<String, String> instRecord, Instances dataSet)
      throws NwException {
    try {
      Instance inst = new DenseInstance(dataSet.numAttributes());
      inst.setDataset(dataSet);
      attributeDefs.forEach((key, def) -> {
        def.parseAttributeValue(inst, instRecord.get(key));
      });
      Timestamp recordCreatedDate = NwDateUtils.toSQLDateTime(instRecord.get("nwCreatedDate"));
      if (recordCreatedDate != null
          && (oldestInstCreatedDate == null || oldestInstCreatedDate.after(recordCreatedDate))) {
        oldestInstCreatedDate = recordCreatedDate;
      }
      return inst;
    } catch (Exception e) {
      // Any parse failure is wrapped with the offending record's text.
      throw new MLException(e, MLErrorCode.INSTANCE_PARSE_ERROR, instRecord.toString());
    }
  }

  public abstract void addInstance(Instance inst) throws NwException;

  /**
   * The in-memory status changes before the write, so it holds the new value even if the update
   * fails. ACTIVE also stamps lastTrainedDate with the current time. The row whose id is modelId
   * is updated and committed on its own uncached connection.
   */
  public void updateStatus(NwContext nwCtx, Status status) throws NwException {
    try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
      this.status = status;
      Document updateDoc = new Document(STATUS_KEY, status.toString());
      if (status == Status.ACTIVE) {
        lastTrainedDate = NwDateUtils.toISODateTimeNow();
        updateDoc.append(LAST_TRAINED_KEY, lastTrainedDate);
      }
      new NwDbUpdateStatementLowLevelBuilder(nwCtx, conn.getDbDataBase(), MODEL_TABLE_ENTRY,
          updateDoc).setNwIdFilterCriteria(modelId).setSkipNateProcessing(true).setPatchMode(true)
              .build().execute(conn);
      conn.commit();
    }
  }

  protected void save(NwContext nwCtx) throws NwException {
    try {
      // The implementation must be Serializable; a failed cast is reported like any other store
      // failure.
      modelStore.save(nwCtx, (Serializable) modelImpl, insts);
    } catch (Exception ex) {
      throw new MLException(ex, MLErrorCode.STORE_SAVE_ERROR, modelId);
    }
  }

  public Status getStatus() {
    return status;
  }

  public String getId() {
    return modelId;
  }

  public Object getModelObject() {
    return modelImpl;
  }

  public Instances getInstances() {
    return insts;
  }

  public String getModelDefName() {
    return modelDefName;
  }

  public String getLastTrainedDate() {
    return lastTrainedDate;
  }

  public boolean isUpdatable() {
    return isUpdatable;
  }

  public boolean shouldUpdate() {
    return shouldUpdate;
  }

  public Attribute getAttribute(String attributeName) {
    return attributeDefs.get(attributeName).getAttribute();
  }

  public Timestamp getOldestInstCreatedDate() {
    return oldestInstCreatedDate;
  }

  @Override
  public String toString() {
    return modelImpl == null ? null : modelImpl.toString();
  }

  /**
   * Must run before training, scoring or restoring, since those read classAttrField and
   * attributeDefs.
   */
  public void loadAttributes(ModelDefinition modelDef) {
    classAttrField = modelDef.getClassAttribute().getField();
    attributeDefs = AttributeDefinition.getAttributeMap(modelDef.getAttributes());
  }

  protected void setFilter() {
    filter = new StringToNominal();
    ((StringToNominal) filter).setAttributeRange(ModelUtils.getFilterRange(insts));
  }

  private void removeOldInstances(int numToRemove) {
    // Removes from the front, where the earliest-added instances sit; asking for more than exist
    // empties the set.
    insts.subList(0, Math.min(numToRemove, insts.size())).clear();
  }

  public void updateModel(NwContext nwCtx, Document newRecord) throws NwException {
    updateModel(nwCtx, DataUtils.convertToMap(newRecord));
  }

  /**
   * An existing nwId is replaced in the stored set, and a new one is appended only while under the
   * cap, otherwise skipped. Updatable models also receive the record, built against the id-free
   * header they were trained on, and ACTIVE refreshes lastTrainedDate. Other models change only in
   * their stored instances until retrained. The set is saved either way.
   */
  public void updateModel(NwContext nwCtx, Map<String, String> newRecord) throws NwException {
    try {
      Instance inst = generateInstance(newRecord, insts);
      int recordIndex = ModelUtils.getInstanceIndex(insts, newRecord.get("nwId"));
      if (recordIndex >= 0) {
        insts.set(recordIndex, inst);
      } else if (insts.size() < MAX_TRAINING_SET) {
        insts.add(inst);
      }
      if (isUpdatable) {
        addInstance(generateInstance(newRecord, ModelUtils.removeIdFromInstances(insts)));
        updateStatus(nwCtx, Status.ACTIVE);
      }
      save(nwCtx);
    } catch (NwException e) {
      updateStatus(nwCtx, Status.ERROR);
      throw e;
    }
  }

}
