/*
 * Training, scoring and incremental updates for models whose implementation is a Weka Classifier;
 * the KNN, linear regression and one-class SVM models build on it. Training filters the collected
 * instances and repoints each attribute definition at its filtered attribute. It then builds the
 * classifier on a copy without the id attribute. Scoring builds its instance against that same
 * id-free header.
 */
package net.sysaza.ml.models;

import java.util.Map;

import net.sysaza.ml.system.MLException;
import net.sysaza.ml.system.MLException.MLErrorCode;
import net.sysaza.ml.utils.ModelUtils;
import net.sysaza.utilities.exceptions.NwException;

import weka.classifiers.Classifier;
import weka.classifiers.UpdateableClassifier;
import weka.core.Instance;
import weka.filters.Filter;

public class ClassifierModel extends Model {

  public ClassifierModel() {
    super();
  }

  @Override
  protected void buildModel() throws NwException {
    try {
      setFilter();
      // The input format must be set before useFilter runs, and setFilter derives the
      // string-to-nominal range from the current instances.
      filter.setInputFormat(insts);
      insts = Filter.useFilter(insts, filter);
      // Filtering replaces converted attributes with new objects, so each definition is repointed
      // at them; later parsing and class-value lookup then use the filtered attributes.
      attributeDefs.forEach((key, def) -> {
        def.setAttribute(insts.attribute(key));
      });
      ((Classifier) modelImpl).buildClassifier(ModelUtils.removeIdFromInstances(insts));
    } catch (Exception e) {
      throw new MLException(e, MLErrorCode.TRAIN_MODEL_ERROR, modelId);
    }
  }

  @Override
  public String runModel(Map<String, String> inputRecord) throws NwException {
    if (status != Status.ACTIVE) {
      throw new MLException(MLErrorCode.INACTIVE_MODEL_ERROR, status.toString());
    }
    try {
      Instance inst = generateInstance(inputRecord, ModelUtils.removeIdFromInstances(insts));
      // For a nominal class this is the index of the predicted value, and for a numeric class the
      // predicted number; getValue turns it back into text.
      double classification = ((Classifier) modelImpl).classifyInstance(inst);
      return attributeDefs.get(classAttrField).getValue(classification);
    } catch (Exception e) {
      throw new MLException(e, MLErrorCode.RUN_MODEL_ERROR, modelDefName);
    }
  }

  @Override
  public void addInstance(Instance inst) throws NwException {
    // Only UpdateableClassifier implementations get past this cast, and any other is reported as
    // an update error. Model.updateModel calls this only when isUpdatable is set.
    try {
      ((UpdateableClassifier) modelImpl).updateClassifier(inst);
    } catch (Exception e) {
      throw new MLException(e, MLErrorCode.UPDATE_MODEL_ERROR, modelDefName);
    }
  }

}
