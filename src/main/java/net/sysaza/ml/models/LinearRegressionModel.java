/*
 * Regression model backed by Weka's LinearRegression; not updatable, so new records change it only
 * through retraining.
 */
package net.sysaza.ml.models;

import weka.classifiers.functions.LinearRegression;

public class LinearRegressionModel extends ClassifierModel {

  public LinearRegressionModel() {
    super();
    isUpdatable = false;
  }

  @Override
  public void createModelImpl() {
    modelImpl = new LinearRegression();
  }

}
