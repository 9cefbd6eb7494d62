/*
 * Classifier model backed by LibSVM. Model.train feeds it only records whose class field is empty
 * or false, all labelled with the single nominal value "false". Nu comes from an explicit value or
 * else the chosen sensitivity, and kernel and normalisation come from their settings; all of them
 * are read when the implementation is created. Training first turns dates into numbers and strings
 * into nominal values.
 */
package net.sysaza.ml.models;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.ml.utils.ModelUtils;

import weka.classifiers.functions.LibSVM;
import weka.core.Attribute;
import weka.core.SelectedTag;
import weka.filters.Filter;
import weka.filters.MultiFilter;
import weka.filters.unsupervised.attribute.DateToNumeric;
import weka.filters.unsupervised.attribute.StringToNominal;

public class OneClassSVMModel extends ClassifierModel {

  /**
   * Each level maps to a nu value, e.g. MEDIUM gives 0.1; it applies only when no explicit nuValue
   * is set.
   */
  public static enum Sensitivity {
    LOW(0.05), MEDIUM(0.1), HIGH(0.15);

    private final double nuValue;

    Sensitivity(double nuValue) {
      this.nuValue = nuValue;
    }

    public double getNuValue() {
      return nuValue;
    }
  };

  /**
   * Each kernel carries the tag value passed to LibSVM's kernel-type selection.
   */
  public static enum KernelType {
    LINEAR(0), POLYNOMIAL(1), RBF(2), SIGMOID(3);

    private final int libSvmTag;

    KernelType(int libSvmTag) {
      this.libSvmTag = libSvmTag;
    }

    public int getLibSvmTag() {
      return libSvmTag;
    }
  };

  protected Sensitivity sensitivity;
  protected boolean shouldNormalize;
  protected KernelType kernelType;
  /**
   * Boxed so null means unset, in which case the sensitivity's nu applies.
   */
  protected Double nuValue;

  public OneClassSVMModel() {
    super();
    sensitivity = Sensitivity.MEDIUM;
    shouldNormalize = true;
    kernelType = KernelType.RBF;
  }

  /**
   * Settings are copied into the new LibSVM here, so setters called later take effect only when
   * the implementation is created again. With the defaults, nu is 0.1 and the kernel tag is 2.
   */
  @Override
  public void createModelImpl() {
    modelImpl = new LibSVM();
    ((LibSVM) modelImpl).setSVMType(new SelectedTag(2, LibSVM.TAGS_SVMTYPE));
    ((LibSVM) modelImpl).setKernelType(new SelectedTag(kernelType.getLibSvmTag(),
        LibSVM.TAGS_KERNELTYPE));
    ((LibSVM) modelImpl).setNu(nuValue == null ? sensitivity.getNuValue() : nuValue);
    ((LibSVM) modelImpl).setNormalize(shouldNormalize);
  }

  @Override
  protected ArrayList<Attribute> generateAttributes() {
    ArrayList<Attribute> attributes = new ArrayList<>();
    attributeDefs.forEach((key, def) -> {
      if (key.equals(classAttrField)) {
        // The class column is rebuilt as a nominal attribute whose only value is "false", and the
        // definition is repointed at it so parsing uses this same object.
        Attribute attr = new Attribute(key, List.of("false"));
        def.setAttribute(attr);
        attributes.add(attr);
      } else {
        attributes.add(def.getAttribute());
      }
    });
    return attributes;
  }

  /**
   * MultiFilter runs its filters in array order, so dates become numeric before strings become
   * nominal; the string range is computed from the set before either runs.
   */
  @Override
  protected void setFilter() {
    StringToNominal stringFilter = new StringToNominal();
    stringFilter.setAttributeRange(ModelUtils.getFilterRange(insts));
    filter = new MultiFilter();
    ((MultiFilter) filter)
        .setFilters(new Filter[] {new DateToNumeric(), stringFilter});
  }

  public void setNuValue(Double nuValue) {
    this.nuValue = nuValue;
  }

  public void setSensitivity(Sensitivity sensitivity) {
    this.sensitivity = sensitivity;
  }

  public void setShouldNormalize(boolean shouldNormalize) {
    this.shouldNormalize = shouldNormalize;
  }

  public void setKernelType(KernelType kernelType) {
    this.kernelType = kernelType;
  }

}
