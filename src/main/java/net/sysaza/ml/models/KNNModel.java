/*
 * Classifier backed by Weka's IBk, marked updatable so new records feed it incrementally.
 */
package net.sysaza.ml.models;

import weka.classifiers.lazy.IBk;

public class KNNModel extends ClassifierModel {

  public KNNModel() {
    super();
    isUpdatable = true;
  }

  @Override
  public void createModelImpl() {
    modelImpl = new IBk();
  }

}
